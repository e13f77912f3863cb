package MILE;

/**
 * Holds the state of the running level in static fields. setupLevel expects mode, flags[1] and
 * canvas to be set before it runs.
 */
class GameEngine {

    static final short[] sinTable = {0, 12539, 23170, 30273, 32767,
        30273, 23170, 12539, -1, -12540, -23171, -30274, -32768, -30274,
        -23171, -12540};
    static String[][] labels;
    static int levelIndex = 0;
    static int frameCounter = 0;
    static byte[] flags = {0, 0, 0, 0, 0};
    static int frameDelay = 576;
    static int frameCount;
    static int killCount = 0;
    static int spawnTimer = 0;
    static int cameraTileX = 0;
    static int cameraTileY = 0;
    static byte soundFlag = 1;
    static int choiceFlag = 0;
    static int tickCounter = 0;
    static byte hitFlag = 0;
    static int bonusFlag = 0;
    static int mode = 0;
    static int comboCount = 0;
    static int levelType = 3;
    static int saveSlot = 0;
    static int pauseTimer = 0;
    static int cursorIndex = -1;
    static int scoreLimit = 2048;
    static int fogLimit = 512;
    static int bigLimit = 4096;
    static int maxHeight = 1024;
    static int curX = 0;
    static int curY = 0;
    static byte[] levelBuffer;
    static byte[][] mapData;
    static byte[] mapCodes;
    static int[][] blocks;
    static int[][] bullets;
    static Tank[] sprites;
    static Slot[] slots;
    static Enemy[] bosses;
    static int[][] targets;
    static Cell[] cells;
    static int[][] colorMaps;
    SoundHolder[] slots2 = {null, null, null, null};
    static int timeTick = 0;
    static long timeLeft = 0;
    static int playerCount = 13;
    static int blockCount = 5;
    static int gridCols = 25;
    static int bossFlag2 = 0;
    static byte bossFlag = 0;
    static int evadeTimer = 0;
    static byte firstFrame = 1;
    static int activeIndex = 0;
    static int activeCount = 1;
    static int hitCount2 = 0;
    static int comboTimer = 0;
    static int pauseTicks = 0;
    static int lastIndex = -1;
    static long timeLimit = 30;
    static long startTime = 0;
    static int speed = 4;
    static int difficulty = 1;
    static int difficulty2 = 1;
    static int targetX = 51200;
    static int targetY = 65536;
    static int bossStage = 0;
    static int idleTimer = 0;
    static int bonusTimer = 0;

    static int bufferSize = 0;

    static int elapsedFrames = 0;
    static byte[] fileBuffer;
    static Canvas2 renderer;
    static GameCanvas canvas;

    static void loadMapTiles(int type) {
        // fileBuffer exists only while the map file is read and is released right after.
        fileBuffer = new byte[20000];
        loadMapFile("/M/map");
        fileBuffer = null;
        if (mode == 6) {
            int[][] patterns = {{-1, 21, 1, 22}, {21,  1,  1,  2}, { 5,  6,  2}, {21,  1}, { 5,  1}, {-1, 16}, {-1,  5}, {22}, { 8}, {8, 3, 3}, {1, 22, 21, 1, 22}, {1,  1,  1,  6,  2}, {1,  1,  8}, {1,  1,  2}, {1,  8}, {1,  1, 22}, {6,  1,  8}, {-1, 16,  8}, {-1,  5,  2}, {-1, -1,  3}, {-1, -1,  3,  3}, {-1,  3,  3,  3}, {3, 3}, {3}, {3, 3}, {22}, {1, 22}, {1,  1, 22}, {16,  1,  2},
                {1,  1, 22}, {1, 6,  2}, {2, -1}, {21, 22}, {5,  2}, {21, 22}, {16,  8}, { 5,  2}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, {22}, { 8},  {2}, {3}, {3}, {3, 3}, {3, 3}, {21}, {16}, { 5}, {3, 3, 3}, {3, 3,  3}, {3,  3,  3}, { 1, 22, -1}, { 1,  1,  1,  1, 22}, {16,  1,  6,  6,  2}, {5,  2}, {-1, -1, -1, -1, -1, -1, -1, 21}, {-1, -1, -1, -1, -1, -1, -1, 16}, {-1, -1, -1,  3, 21, 22, -1, 16},
                {-1, -1, -1,  3, 16,  1,  1,  1}, {-1, -1,  3,  3, 16,  1,  6,  1}, {21, 22, 21,  1,  1,  8,  3, 16}, {16,  1,  1,  1,  1,  8,  3, 16}, { 5,  6,  6,  2,  5,  2, -1,  5}, {-1, -1, -1,  3,  3}, {3, 3, 3, 3}, {-1, -1, 3}, {-1, -1, 3}, {3, 3, 3, 3,  3}, {3, 3, 3, 3,  3}, {-1, 3, -1, -1,  3}, {-1, -1, -1, -1,  3,  3}, {}, {-1, -1, -1,  3,  3}, {-1, -1, -1, 3, 3}, {}, {-1, 3, 3}, {-1, 3, 3, 3}, { -1, 3, 3, 3, 3, 3}, {-1, 3, 3, 3, 3, 3}, {-1, -1, 3, 3, 3, 3}, {-1, -1, -1, 3, 3}, {-1, -1, -1, 3, 3},   {-1, -1, -1, 3, 3},
                {-1, -1, -1, 3, 3}, {-1, 3, 3, 3, 3}, {}, {-1, 3}, {-1, 3}, {3, 3}, {-1, 3, 3}, {3, 3, 3}, {3, 3}, {-1, 3}, {-1, 3}, {-1, -1, 3, 3}, {3, -1, -1, 3}, {3, 3, 3, 3}, {3, 3, 3}, {}, {-1, -1, 3, 3}, {-1, -1, 3, 3}, {-1, -1, 3, 3}, {3, -1, 3, 3}};
            int[][] origins = {{0, 168}, {2, 153}, {4, 139}, {4, 91}, {3, 75}, {4, 47}, {7, 19}, {9, 130}, {9, 91}, {9, 46}, {9, 12}, {0, 76}, {1, 161}, {7, 112}, {5, 77}, {6, 70}, {6, 57}, {1, 44}, {4, 30}, {3, 17}, {6, 165}, {1, 155}, {5, 144}, {4, 115}, {5, 88}, {4, 66}, {8, 53}, {1, 51}, {9, 44}, {9, 33}, {7, 9}, {1, 3}, {0, 88}, {0, 67}, {0, 11},
                {5, 175}, {2, 166},  {7, 164},  {5, 146}, {5, 123}, {6, 125}, {9, 128}, {4, 117}, {9, 115}, {0, 109}, {6, 82}, {7, 75}, {5, 70}, {4, 54}, {8, 51}, {9, 170}, {7, 150}, {0, 148}, {6, 130}, {7, 122}, {0, 118}, {9, 24}, {5, 14}, {0, 103}, {0, 95}, {0, 2}, {0, 8}, {7, 171}, {8, 170}, {8, 146},
                {8, 138}, {4, 130}, {5, 125}, {9, 124}, {3, 116}, {9, 110}, {8, 101}, {2, 88}, {4, 84}, {0, 74}, {2, 66}, {3, 55}, {10, 50}, {5, 26}, {9, 22}, {7, 16}, {3, 7}, {9, 4}, {8, 136}, {0, 114}, {4, 103}, {5, 101}, {1, 94}, {2, 50}, {2, 2}, { 5,  1}, {8, 2}, {10, 148}, {10, 125}, {10, 95}, {10, 65}, {10, 68}, {10, 31},
                {10, 21}, {10, 16}, {10, 9}, {7, 117}, {2, 110}, {8, 87}, {8, 60}, {0,  5}, {4,  7}, {8, 6}, {0, 98}, {0, 59}, {0, 36}, {3, 153}, {3, 101}, {3, 36},
                {4, 149}, {7, 121}, {6, 98}, {5, 69}, {2, 22}, {5, 13}, {3, 4}, {0,  0}, {6, 0}};
            // each entry: first and last origin index, first and last pattern index
            int[][] ranges = {{0, 6, 0, 2}, {7, 10, 3, 6}, {11, 11, 7, 18}, {12, 19, 19, 22}, {20, 31, 23, 24}, {32, 34, 25, 31}, {35, 49, 32, 33}, {50, 57, 34, 36}, {58, 58, 37, 40}, {59, 61, 41, 43}, {62, 82, 44, 45}, {83, 91, 46, 47}, {92, 100, 48, 50}, {101, 107, 51, 53}, {108, 110, 54, 57}, {111, 113, 58, 66}, {114, 120, 67, 69}, {121, 121, 70, 87}, {122, 122, 88, 105}};
            int rowOffset = 0;
            for (int r = 0; r < ranges.length; r++) {
                // Each origin in range r receives every pattern in range r, one pattern per row,
                // starting at the origin's row. origins[i][0] is the column and origins[i][1] the
                // row. For range {0, 6, 0, 2} and origin {0, 168}, pattern 0 {-1, 21, 1, 22}
                // writes 21, 1 and 22 to row 168, columns 1 to 3. Patterns 1 and 2 land on rows
                // 169 and 170.
                for (int originIdx = ranges[r][0]; originIdx <= ranges[r][1]; originIdx++) {
                    for (int patternIdx = ranges[r][2]; patternIdx <= ranges[r][3]; patternIdx++) {
                        for (int col = 0; col < patterns[patternIdx].length; col++) {
                            // A -1 leaves the tile loaded from the map file in place. An empty
                            // pattern writes nothing but still uses up a row. Every written cell
                            // must fall inside mapData, or an ArrayIndexOutOfBoundsException is
                            // thrown.
                            if (patterns[patternIdx][col] != -1) {
                                mapData[rowOffset + origins[originIdx][1]][col + origins[originIdx][0]] = (byte) (patterns[patternIdx][col]);
                            }
                        }
                        rowOffset++;
                    }
                    // Resetting here makes each origin start at its own row rather than below the
                    // previous origin's rows.
                    rowOffset = 0;
                }
                rowOffset = 0;
            }
            // This pass runs after the stamping and covers cameraTileY rows by cameraTileX
            // columns, so setupLevel has to set both before calling this. Codes 30–32, 36–49,
            // 58–59 and 82–83 become 3.
            for (int row = 0; row < cameraTileY; row++) {
                for (int col = 0; col < cameraTileX; col++) {
                    if ((mapData[row][col] >= 30 && mapData[row][col] <= 32) || (mapData[row][col] >= 36 && mapData[row][col] <= 49) || (mapData[row][col] >= 58 && mapData[row][col] <= 59) || (mapData[row][col] >= 82 && mapData[row][col] <= 83)) {
                        mapData[row][col] = 3;
                    }
                }
            }
            patterns = null;
            origins = null;
            ranges = null;
        }
    }

    static void setupLevel() {
        killCount = 1;
        int i;
        if (mode == 4 || mode == 6) {
            if (mode == 6) {
                levelType = 8;
            } else {
                levelType = 5;
            }
            cameraTileY = 178;
            cameraTileX = 11;
            playerCount = 18;
        } else if (mode == 1 || (mode == 5 && flags[1] == 1)) {
            levelType = 2;
            cameraTileY = 32;
            cameraTileX = 16;
            playerCount = 15;
            blockCount = 5;
        } else if (mode == 3 || mode == 5) {
            bonusFlag = 0;
            levelType = 4;
            cameraTileY = 12 * 4;
            cameraTileX = 11;
            playerCount = 15;
        } else {
            if (mode == 0) {
                levelType = 1;
                cameraTileY = 32;
                cameraTileX = 11;
                playerCount = 13;
                blockCount = 39;
            } else if (mode == 2) {
                levelType = 1;
                cameraTileY = 32;
                cameraTileX = 11;
                playerCount = 7;
            } else if (mode == 1) {
                levelType = 2;
                cameraTileY = 32;
                cameraTileX = 16;
                playerCount = 15;
                blockCount = 5;
            }
        }
        // In mode 5 with flags[1] == 1 the previous sprites array is reused, so it must already
        // hold at least 15 entries. Its elements are still replaced below.
        if (mode != 5 || flags[1] != 1) {
            sprites = new Tank[playerCount];
        }
        blocks = new int[blockCount][7];
        loadMapTiles(levelType);

        cells = new Cell[70];
        for (i = 0; i < 70; i++) {
            cells[i] = new Cell();
        }
        targets = new int[7][7];
        int col;
        for (int row = 0; row < 7; row++) {

            for (col = 0; col < 7; col++) {
                targets[row][col] = 0;
            }
        }

        bullets = new int[16][13];
        colorMaps = new int[16][4];
        for (int row = 0; row < 16; row++) {
            for (col = 0; col < 13; col++) {
                bullets[row][col] = 0;
            }
            for (col = 0; col < 4; col++) {
                colorMaps[row][col] = 0;
            }
        }

        slots = new Slot[10];
        for (i = 0; i < 10; i++) {
            slots[i] = new Slot();
            slots[i].state = 0;
        }
        bosses = new Enemy[6];
        for (i = 0; i < 6; i++) {
            bosses[i] = new Enemy();
            bosses[i].active = 0;
        }
        // cursorIndex remembers the levelType whose Z data is in levelBuffer, so the buffer and
        // buildAdjacency are redone only when levelType changes. Its starting value of -1 forces
        // the first load.
        if (cursorIndex != levelType) {
            if (mode == 1 || (mode == 5 && flags[1] == 1)) {
                // Mode 1 gives 16 * 2 * (32 * 2) = 2048 bytes. Modes 0 and 2 also give 16 * 2 * 64
                // = 2048, and modes 3 and 5 give 16 * 2 * 96 = 3072.
                bufferSize = cameraTileX * 2 * (cameraTileY * 2);
            } else if (mode == 2 || mode == 0 || mode == 3 || mode == 5) {
                bufferSize = (cameraTileX + 5) * 2 * (cameraTileY * 2);
            } else if (mode == 6 || mode == 4) {
                // This uses a fixed 64 rather than cameraTileY, so modes 4 and 6 get 2048 bytes
                // though their maps are 178 tiles tall.
                bufferSize = (cameraTileX + 5) * 2 * 64;
            }
            // Dropping the old buffer and requesting a collection before the new allocation keeps
            // both buffers from being held at once.
            if (levelBuffer != null) {
                levelBuffer = null;
                System.gc();
            }
            levelBuffer = new byte[bufferSize];

            //load Z data from file
            if (mode == 5 && flags[1] == 1) {
                canvas.readResource("/M/Z2", levelBuffer);
            } else if (mode == 5) {
                canvas.readResource("/M/Z4", levelBuffer);
            } else {
                canvas.readResource("/M/Z" + (mode + 1), levelBuffer);
            }
            // Called only after levelBuffer has been filled for the new levelType.
            buildAdjacency();
        }
        // This evaluates as (32 * (cameraTileY << 1)) >> 2, which is 16 bytes per tile row: 512
        // for 32 rows and 2848 for 178. Unlike levelBuffer, it is reallocated and reread on every
        // call.
        mapCodes = new byte[32 * (cameraTileY << 1) >> 2];
        // A tile spans 16 units, so mode 0 gives 176 by 512, with the doubled values 352 and 1024.
        scoreLimit = cameraTileX << 4;
        fogLimit = cameraTileY << 4;
        bigLimit = scoreLimit << 1;
        maxHeight = fogLimit << 1;
        //load C data from file
        if (mode == 2) {
            canvas.readResource("/M/C1", mapCodes);
        } else if (mode == 5 && flags[1] == 1) {
            canvas.readResource("/M/C2", mapCodes);
        } else if (mode == 5) {
            canvas.readResource("/M/C4", mapCodes);
        } else {
            canvas.readResource("/M/C" + levelType, mapCodes);
        }
        cursorIndex = levelType;
        frameDelay = 576;
        for (i = 0; i < playerCount; i++) {
            sprites[i] = new Tank();
            // Every sprite starts at -128 on both axes until a per-mode init places it.
            sprites[i].x = -128;
            sprites[i].prevX = -128;
            sprites[i].y = -128;
            sprites[i].prevY = -128;
            sprites[i].type = 2;
            sprites[i].targetIndex = 0;
            sprites[i].pathIndex = 0;
            sprites[i].maxSpeed = 4096;
            sprites[i].waypoints[0] = 0;
            sprites[i].waypoints[1] = -1;
            sprites[i].pathStep = 0;
            sprites[i].target = -1;
            sprites[i].waitTime = 0;
            sprites[i].fireTimer = 0;
            // Sprites 0 and 1 get 10 ammo and the three cooldowns. The rest get 3 ammo, reload 10
            // and burst 3.
            if (i < 2) {
                sprites[i].ammo = 10;
            } else {
                sprites[i].ammo = 3;
                sprites[i].reload = 10;
                sprites[i].burst = 3;
            }
            sprites[i].flashTimer = 0;
            sprites[i].abilities[0] = 1;
            sprites[i].abilities[1] = 1;
            sprites[i].abilities[2] = 1;
            sprites[i].abilities[3] = 0;
            sprites[i].abilities[4] = 0;
            sprites[i].abilities[5] = 1;
            sprites[i].abilities[6] = 0;
            sprites[i].abilities[7] = 0;
            sprites[i].abilities[8] = 0;
            sprites[i].abilities[9] = 0;
            if (i < 2) {
                sprites[i].cooldowns[0] = 50;
                sprites[i].cooldowns[1] = 3;
                sprites[i].cooldowns[2] = 5;
            }
        }

        for (col = 0; col < 6; col++) {
            bosses[col].active = 0;
        }
        for (i = 0; i < 7; i++) {
            targets[i][5] = 0;
        }
        if (mode == 0 || mode == 1 || mode == 5 || mode == 4) {
            for (i = 0; i < blockCount; i++) {
                for (col = 0; col < 7; col++) {
                    blocks[i][col] = 0;
                }
            }
        }
        bossFlag = 0;
        // flags[0] and flags[1] are kept in this case, since flags[1] selected this layout. Every
        // other case clears all five.
        if (mode == 5 && flags[1] == 1) {
            flags[2] = 0;
            flags[3] = 0;
            flags[4] = 0;
            timeLimit = 30;
            timeLeft = timeLimit;
        } else {
            flags[0] = 0;
            flags[1] = 0;
            flags[2] = 0;
            flags[3] = 0;
            flags[4] = 0;
        }
        timeLeft = timeLimit;

        // Modes 4 and 6 turn soundFlag back on after their init, and all other modes leave it 0.
        soundFlag = 0;

        // The per-mode setup runs after the generic reset, so its values override the defaults
        // above.
        if (mode == 0) {
            initLevel0();
        }
        if (mode == 1) {
            initLevelSpecial();
        }
        if (mode == 2) {
            initLevel1();
        }
        if (mode == 3) {
            initLevel2();
        }
        if (mode == 4) {
            initLevel3();
            soundFlag = (byte) 1;
        }
        if (mode == 5) {
            initLevel4();
        }
        if (mode == 6) {
            initLevelData();
            soundFlag = (byte) 1;
        }
        bossStage = 0;

        activeIndex = 0;
        short firstSine = sinTable[0];
        killCount = 0;
        canvas.setBounds(0, 0, scoreLimit, fogLimit);
        comboCount = 0;
        pauseTicks = 0;
        curX = scoreLimit;
        curY = fogLimit;
        // Positions are fixed point with 8 fraction bits, so x >> 8 gives units, and stepping back
        // 8 units is half a tile.
        canvas.updateCamera((sprites[0].x >> 8) - 8, (sprites[0].y >> 8) - 8, 1);
        GameCanvas.keyJustPressed[18] = 0;
        pauseTimer = 0;
        hitCount2 = 1;
        GameCanvas.clearKeys();
    }


    static void initLevel0() {

        firstFrame = 1;
        setSpriteState(0, 12288, 104 * 1024, 1, 6, 0, 10);
        sprites[0].abilities[1] = 0;
        sprites[0].abilities[2] = 0;
        sprites[0].abilities[5] = 0;
        sprites[0].abilities[7] = 1;
        sprites[0].cooldowns[1] = 0;
        bossFlag2 = 0;
        bosses[0].x = 36 * 1024;
        bosses[0].y = 92 * 1024;
        bosses[0].animWidth = 5 * 1024;
        bosses[0].animHeight = 5 * 1024;
        bosses[0].r = 3;
        bosses[0].active = 0;
        bosses[0].hp = 6;
        bosses[0].dx = 0;
        bosses[0].dy = 0;
        bosses[0].targetTank = 0;
        setAnimFrame(0, bosses[0].x, bosses[0].y - 2 * 1024, 12, 6, 27, 1, 1);

        bosses[0].frameTotal = 7;
        // frameX and frameTimes are sized from frameTotal, so the seven assignments to each must
        // match it.
        bosses[0].frameX = new int[bosses[0].frameTotal];
        int idx = 0;
        bosses[0].frameX[idx++] = 36 * 1024;
        bosses[0].frameX[idx++] = 40 * 1024;
        bosses[0].frameX[idx++] = 40 * 1024;
        bosses[0].frameX[idx++] = 36 * 1024;
        bosses[0].frameX[idx++] = 36 * 1024;
        bosses[0].frameX[idx++] = 40 * 1024;
        bosses[0].frameX[idx++] = 40 * 1024;

        bosses[0].frameTimes = new int[bosses[0].frameTotal];
        idx = 0;
        bosses[0].frameTimes[idx++] = 8 * 10 * 1024;
        bosses[0].frameTimes[idx++] = 68 * 1024;
        bosses[0].frameTimes[idx++] = 52 * 1024;
        bosses[0].frameTimes[idx++] = 44 * 1024;
        bosses[0].frameTimes[idx++] = 20 * 1024;
        bosses[0].frameTimes[idx++] = 12 * 1024;
        bosses[0].frameTimes[idx++] = 0;
        // tile x, y pairs of the blocks
        int[] blockPositions = new int[]{1, 20, 5, 22, 10, 19, 9, 23, 6, 18, 5, 12, 6, 12, 4, 14,
            6, 14, 6, 16, 3, 16, 4, 4, 5, 4, 6, 4, 4, 5, 5, 5, 6, 5, 4, 6,
            5, 6, 6, 6, 5, 0, 6, 0, 7, 0, 5, 1, 6, 1, 7, 1, 5, 2, 6, 2, 7, 2,
            8, 3, 10, 6, 7, 8, 10, 12, 8, 18, 2, 3, 2, 7, 0, 10, 2, 12, 2, 17};
        int i;
        // The 78 values give exactly 39 pairs, matching the blockCount of 39 that mode 0 sets.
        // Fewer pairs than blockCount would throw.
        for (i = 0; i < blockCount; i++) {
            // Tile coordinates go to fixed point by << 4 for 16 units per tile and << 8 for the
            // fraction. The pair (1, 20) gives 4096 and 81920.
            blocks[i][0] = blockPositions[i * 2] << 4 << 8;
            blocks[i][1] = blockPositions[i * 2 + 1] << 4 << 8;
            // 1 << 12 is one tile in the same fixed point.
            blocks[i][2] = 1 << 12;
            blocks[i][3] = 1 << 12;
            blocks[i][4] = 0;
            blocks[i][5] = -1;
            blocks[i][6] = 0;
        }
        blockPositions = null;
        // Blocks 0–4 get kind 1 with [4] set, 5–10 keep -1, 11–28 get 2 and 29–38 get 9. These
        // loops assume blockCount is at least 39.
        for (i = 0; i < 5; i++) {
            blocks[i][5] = 1;
            blocks[i][4] = 1;
        }
        for (i = 11; i < 29; i++) {
            blocks[i][5] = 2;
        }
        for (i = 29; i < 39; i++) {
            blocks[i][5] = 9;
        }
        startTime = System.currentTimeMillis();
        elapsedFrames = 0;
        timeLimit = 30;
        timeLeft = timeLimit;
    }

    static void initLevelSpecial() {
        setSpriteState(0, 22 * 1024, 100 * 1024, 1, 6, 0, 10);

        setSpriteState(1, 22 * 1024, 108 * 1024, 1, 6, 0, 10);

        sprites[0].abilities[1] = 0;
        sprites[0].abilities[2] = 0;
        sprites[0].abilities[5] = 1;
        sprites[0].abilities[7] = 1;
        sprites[1].abilities[1] = 0;
        sprites[1].abilities[2] = 0;
        sprites[1].abilities[5] = 1;
        sprites[1].abilities[7] = 1;

        bossFlag2 = 1;
        targets[0][5] = 1;
        targets[0][4] = 8;
        targets[0][6] = 1;
        // The parity of frameCount picks one of two start rows for target 0: odd gives 86 * 1024
        // and even gives 34 * 1024.
        if (frameCount % 2 == 1) {
            targets[0][0] = 6 * 1024;
            targets[0][1] = 86 * 1024;
        } else {
            targets[0][0] = 6 * 1024;
            targets[0][1] = 34 * 1024;
        }
        difficulty2 = 1;
        // Only blocks 0 to 4 get positions below, so this relies on blockCount being 5, as mode 1
        // sets it.
        for (int i = 0; i < blockCount; i++) {
            blocks[i][2] = 1 << 12;
            blocks[i][3] = 1 << 12;
            blocks[i][5] = 20;
            blocks[i][4] = 1;
            blocks[i][6] = 0;
        }
        blocks[0][0] = 4 * 1024;
        blocks[0][1] = 104 * 1024;
        blocks[1][0] = 16 * 1024;
        blocks[1][1] = 52 * 1024;
        blocks[2][0] = 32 * 1024;
        blocks[2][1] = 88 * 1024;
        blocks[3][0] = 36 * 1024;
        blocks[3][1] = 12 * 1024;
        blocks[4][0] = 48 * 1024;
        blocks[4][1] = 72 * 1024;

        // Sprite 2 is not placed and stays at -128 from setupLevel. Sprites 3 to 14 fill out the
        // 15-entry array.
        setSpriteState(3, 42 * 1024, 90 * 1024, 1, 4, 0, 2);

        setSpriteState(4, 42 * 1024, 102 * 1024, 1, 6, 0, 2);

        setSpriteState(5, 50 * 1024, 122 * 1024, 1, 0, 0, 2);

        setSpriteState(6, 6 * 1024, 82 * 1024, 1, 2, 0, 2);

        setSpriteState(7, 18 * 1024, 70 * 1024, 1, 0, 0, 2);

        setSpriteState(8, 58 * 1024, 74 * 1024, 1, 2, 0, 2);

        setSpriteState(9, 6 * 1024, 34 * 1024, 1, 2, 0, 2);

        setSpriteState(10, 22 * 1024, 38 * 1024, 1, 0, 0, 2);

        setSpriteState(11, 50 * 1024, 34 * 1024, 1, 0, 0, 2);

        setSpriteState(12, 6 * 1024, 6 * 1024, 1, 0, 0, 2);

        setSpriteState(13, 22 * 1024, 14 * 1024, 1, 0, 0, 2);

        setSpriteState(14, 50 * 1024, 6 * 1024, 1, 4, 0, 2);

        bosses[0].dx = 0;
        targetX = 50 * 1024;
        targetY = 64 * 1024;
    }

}
