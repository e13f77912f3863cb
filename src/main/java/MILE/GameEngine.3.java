package MILE;

/**
 * Level setup lives in static state here. sprites, slots, bosses, targets and hitMasks must be
 * allocated before any initializer runs, or these writes throw. Sizes needed: at least 18 sprites,
 * 10 slots, 6 bosses, 7 targets, and blockCount rows of 7 in hitMasks.
 */
class GameEngine {
    SoundHolder[] slots2 = {null, null, null, null};

    static int scrollX = 0;

    static int levelIndex = 0;

    static int frameCount;

    static int awardFlag = 0;
    static int activeCount = 0;
    static int difficulty = 1;
    static int awardCount = 0;
    static int gridSize = 13;
    static int blockCount = 5;
    static Tank[] sprites;

    static Slot[] slots;

    static Enemy[] bosses;
    static int[][] hitMasks;        // [block][7] regions
    static int[] frameSchedule = { 28672, 290816, 12800, 10496, 15, 0 };

    static int[][] targets;         // [target][7]
    static int baseX = 0xc800;
    static int baseY = 0x10000;
    static int choice = 1;
    static byte[] flags = {0, 0, 0, 0, 0};

    static int dirtyCount = 0;

    static int[] hitX;
    static int[] hitY;
    static int[] routePoints;       // alternating x and y values, hitCount entries

    static int mapIndex = 0;
    static int hitCount = 0;
    static int animStep = 0;

    static int curX = 0;

    static int speed = 4;

    static void initLevel1() {
        setSpriteState(0, 0x5000, 0x1b000, 1, 6, 0, 10);
        // Every setup sets awardFlag to 1 after sprite 0 is placed and before sprite 1.
        awardFlag = 1;
        setSpriteState(1, 0x9000, 0x1e000, 1, 6, 0, 10);

        setSpriteState(2, 0x1000, 0x16000, 1, 2, 0, 2);
        setSpriteState(3, 0x2000, 0x17000, 1, 2, 0, 2);
        setSpriteState(4, 0x1000, 0x17000, 1, 2, 0, 2);
        setSpriteState(5, 0x9000, 0x18000, 1, 2, 0, 2);
        setSpriteState(6, 0xa000, 0x17000, 1, 2, 0, 2);

        awardCount = 0;
        mapIndex = 0;
        hitCount = 34;
        animStep = 30;
        // hitCount is the length of routePoints, so this route has 34 / 2 = 17 points. The first
        // five points repeat the start positions of sprites 2..6, in that order.
        routePoints = new int[hitCount];
        routePoints[0]=0x1000; routePoints[1]=0x16000; routePoints[2]=0x2000; routePoints[3]=0x17000;
        routePoints[4]=0x1000; routePoints[5]=0x17000; routePoints[6]=0x9000; routePoints[7]=0x18000;
        routePoints[8]=0xa000; routePoints[9]=0x17000; routePoints[10]=0x1000; routePoints[11]=0x16000;
        routePoints[12]=0x2000; routePoints[13]=0x17000; routePoints[14]=0x1000; routePoints[15]=0x17000;
        routePoints[16]=0x9000; routePoints[17]=0x18000; routePoints[18]=0xa000; routePoints[19]=0x16000;
        routePoints[20]=0x1000; routePoints[21]=0x16000; routePoints[22]=0x2000; routePoints[23]=0x17000;
        routePoints[24]=0x1000; routePoints[25]=0x17000; routePoints[26]=0x9000; routePoints[27]=0x18000;
        routePoints[28]=0xa000; routePoints[29]=0x16000; routePoints[30]=0x1000; routePoints[31]=0x16000;
        routePoints[32]=0x2000; routePoints[33]=0x17000;

        dirtyCount = 50;

        bosses[1].kind = 0;
        bosses[1].rate = 6;
        bosses[1].facing = 4;
        bosses[1].type2 = 0x1800;
        bosses[1].type3 = 0x1c00;
        bosses[1].state7 = 0;
        bosses[1].stage = 0;
        bosses[1].state8 = 0;
        bosses[1].posX = 0x7000;
        bosses[1].posY = 0x11000;
        bosses[1].timer1 = 2;
        // icon2 and icon1 are sized from timer1, so timer1 must be set first. Both path points
        // share x 0x7000, the boss's posX.
        bosses[1].icon2 = new int[bosses[1].timer1];
        bosses[1].icon2[0] = 0x7000;
        bosses[1].icon2[1] = 0x7000;
        bosses[1].icon1 = new int[bosses[1].timer1];
        bosses[1].icon1[0] = 0x14000;
        bosses[1].icon1[1] = 0x1c000;

        // With gridSize 13 each array has (13 - 2) * 4 = 44 entries. Only the first 15 are filled;
        // the rest stay 0.
        hitX = new int[(gridSize - 2) * 4];
        hitY = new int[(gridSize - 2) * 4];
        hitX[0]=0x1000; hitX[1]=0x3000; hitX[2]=0x5000; hitX[3]=0x7000; hitX[4]=0x9000;
        hitX[5]=0x1000; hitX[6]=0x3000; hitX[7]=0x5000; hitX[8]=0x7000; hitX[9]=0x9000;
        hitX[10]=0x1000; hitX[11]=0x3000; hitX[12]=0x5000; hitX[13]=0x7000; hitX[14]=0x9000;
        hitY[0]=0x18000; hitY[1]=0x17000; hitY[2]=0x18000; hitY[3]=0x17000; hitY[4]=0x18000;
        hitY[5]=0x18000; hitY[6]=0x17000; hitY[7]=0x18000; hitY[8]=0x17000; hitY[9]=0x18000;
        hitY[10]=0x18000; hitY[11]=0x17000; hitY[12]=0x18000; hitY[13]=0x17000; hitY[14]=0x18000;
    }

    static void initLevel2() {
        setSpriteState(0, 0x5000, 0x2e000, 1, 0, 0, 10);
        awardFlag = 1;
        setSpriteState(1, 0x4000, 0x2f000, 1, 0, 0, 10);

        // Fields 4, 5 and 6 get the same values for targets 0..6 before their positions are set.
        for (int i = 0; i < 7; i++) {
            targets[i][5] = 1;
            targets[i][4] = 0x10;
            targets[i][6] = 1;
        }
        targets[0][0] = 0x8000; targets[0][1] = 0x2f400;
        targets[1][0] = 0x800;  targets[1][1] = 0x27800;
        targets[2][0] = 0x7800; targets[2][1] = 0x26800;
        targets[3][0] = 0x4800; targets[3][1] = 0x20800;
        targets[4][0] = 0xa800; targets[4][1] = 0x1f800;
        targets[5][0] = 0x1800; targets[5][1] = 0x1e800;
        targets[6][0] = 0xa800; targets[6][1] = 0x29800;

        setSpriteState(2, 0xa000, 0x2e800, 4, 4, 0, 2);
        setSpriteState(3, 0x800, 0x2b000, 4, 4, 0, 2);
        setSpriteState(4, 0x6000, 0x2b000, 4, 4, 0, 2);
        setSpriteState(5, 0x9800, 0x2b000, 4, 4, 0, 2);
        setSpriteState(6, 0x5800, 0x28000, 4, 4, 0, 2);
        setSpriteState(7, 0xa800, 0x26000, 4, 4, 0, 2);
        setSpriteState(8, 0x1800, 0x23000, 4, 4, 0, 2);
        setSpriteState(9,  0x6000, 0x22000, 4, 4, 0, 2);
        setSpriteState(10, 0x1800, 0x20000, 4, 4, 0, 2);
        setSpriteState(11, 0x5000, 0x1d000, 4, 4, 0, 2);

        setSpriteState(12, 0x4800, 0x14000, 1, 4, 0, 2);
        setSpriteState(13, 0x8800, 0x14000, 1, 4, 0, 2);
        setSpriteState(14, 0x8800, 0x18000, 1, 4, 0, 2);

        mapIndex = 0;
        hitCount = 16;
        // 16 entries make 8 x,y points.
        routePoints = new int[hitCount];
        routePoints[0]=0x800; routePoints[1]=0xf800; routePoints[2]=0x4800; routePoints[3]=0xb800;
        routePoints[4]=0x9800; routePoints[5]=0x7800; routePoints[6]=0x2800; routePoints[7]=0x7800;
        routePoints[8]=0x6000; routePoints[9]=0x4800; routePoints[10]=0x2800; routePoints[11]=0x3800;
        routePoints[12]=0x5000; routePoints[13]=0x3800; routePoints[14]=0x6000; routePoints[15]=0x1800;

        bosses[2].posX = 0x2800; bosses[2].posY = 0x2f000;
        bosses[2].type2 = 0x1e00; bosses[2].type3 = 0x2800;
        bosses[2].kind = 5; bosses[2].rate = 6; bosses[2].facing = 0;

        bosses[1].posX = 0xc000; bosses[1].posY = 0x31000;
        bosses[1].type2 = 0x1e00; bosses[1].type3 = 0x2800;
        bosses[1].kind = 1; bosses[1].rate = 6; bosses[1].facing = 0;
        bosses[1].timer1 = 2;
        // Both arrays take their length from timer1 and are left at zero.
        bosses[1].icon2 = new int[bosses[1].timer1];
        bosses[1].icon1 = new int[bosses[1].timer1];
        bosses[1].state7 = 0; bosses[1].stage = 0; bosses[1].state8 = 0;
    }

    static void initLevel3() {
        activeCount = 1;
        // position chosen by frameCount % 4
        int rot = frameCount % 4;
        targets[0][0] = 0x3800; targets[0][1] = 0x6800;
        if (rot == 1) { targets[0][0] = 0x9800; targets[0][1] = 0xb800; }
        if (rot == 2) { targets[0][0] = 0x9800; targets[0][1] = 0x8800; }
        if (rot == 3) { targets[0][0] = 0x7800; targets[0][1] = 0x1800; }
        targets[0][5] = 2; targets[0][4] = 9; targets[0][6] = 1;

        bosses[0].posX = 0x7000; bosses[0].posY = 0xab000;
        bosses[0].type2 = 0x1800; bosses[0].type3 = 0x1e00;
        // This reads bosses[0].posX and posY, so it must stay after they are set. Its y is 0x800
        // less than the boss's: 0xab000 - 0x800 = 0xaa800.
        setAnimFrame(0, bosses[0].posX, bosses[0].posY - 0x800, 16, 2, 0x1b, 1, 1);
        bosses[0].kind = 2; bosses[0].rate = 6; bosses[0].facing = 1;

        setSpriteState(0, slots[0].x, slots[0].y, 2, 6, 4, 10);
        sprites[0].slotIndex = 0;
        sprites[0].states[4] = 1;

        // Sprite 1 takes sprite 0's position as it stands after sprite 0 was placed just above,
        // moved 0x1000 in y. Keep this call after that one.
        setSpriteState(1, sprites[0].posX, sprites[0].posY + 0x1000, 1, 6, 0, 10);
        awardFlag = 1;

        bosses[0].timer1 = 30;
        bosses[0].icon2 = new int[bosses[0].timer1];
        int[] sp = {0x4800, 0x4000, 0x4000, 0x4000, 0x4800, 0x6000, 0x7000, 0x9000, 0x8000, 0x6000,
                     0x2000, 0x3000, 0x5000, 0x6000, 0x6000, 0x6000, 0x6000, 0x7000, 0x7000, 0x5000,
                     0x3000, 0x3000, 0x3800, 0x3800, 0x4000, 0x5800, 0x5800, 0x6800, 0x6800, 0x6000};
        // icon2 and icon1 must each hold timer1 entries. sp and cy list 30 values each, to match
        // timer1 = 30. The clone keeps the boss from sharing these local arrays.
        bosses[0].icon2 = sp.clone();
        bosses[0].icon1 = new int[bosses[0].timer1];
        // These y values fall strictly from 0xa7000 to 0x13800, all below the start posY of
        // 0xab000.
        int[] cy = {0xa7000, 0xa3000, 0xa0000, 0x9a000, 0x94000, 0x8f000, 0x8b000, 0x87000, 0x82000, 0x7b000,
                     0x75000, 0x6d000, 0x69000, 0x5f000, 0x59000, 0x50000, 0x4e000, 0x4a000, 0x49000, 0x47000,
                     0x43000, 0x3f000, 0x3b000, 0x36000, 0x31000, 0x2c000, 0x27000, 0x1e000, 0x1c000, 0x13800};
        bosses[0].icon1 = cy.clone();
        bosses[0].state7 = 1; bosses[0].stage = 0; bosses[0].state8 = 0;

        // Only this initializer rewrites frameSchedule. Entries 2 and 3 become 12544 and 9984
        // instead of the initial 12800 and 10496, and stay that way afterwards.
        frameSchedule[0] = 28672; frameSchedule[1] = 290816;
        frameSchedule[2] = 12544; frameSchedule[3] = 9984;
        frameSchedule[4] = 0xf; frameSchedule[5] = 0;

        setAnimFrame(1, 0xa000, 0x8e000, 7, 0x1b, 0x12, 1, 1);
        setAnimFrame(2, 0x6000, 0x85000, 27, 9, 0, 1, 1);
        setAnimFrame(3, 0x8000, 0x4c000, 7, 0x22, 0x12, 1, 1);
        setAnimFrame(4, 0, 0x3f000, 21, 12, 0, 1, 1);
        setAnimFrame(5, 0, 0x39800, 21, 12, 0, 1, 1);
        setAnimFrame(6, 0x2000, 0x2b000, 21, 12, 0, 1, 1);
        setAnimFrame(7, 0x2000, 0x18000, 21, 12, 0, 1, 1);

        // Slots 1..9 go to sprites 2..10 (sprite = slot + 1). The explicit calls further down for
        // sprites 9 and 10 run later and replace this placement.
        for (int i = 1; i < 10; i++) {
            setSpriteState(i + 1, slots[i].x, slots[i].y, 2, 0, 4, 2);
            sprites[i + 1].slotIndex = i;
            sprites[i + 1].states[4] = 1;
        }
        sprites[5].armor = 2;
        sprites[6].armor = 2;
        sprites[2].facing = 4;
        sprites[4].facing = 4;

        setSpriteState(9, 0x800, 0x3b000, 1, 1, 2, 3);
        setSpriteState(10, 0xa800, 0xa3800, 1, 4, 0, 2);
        sprites[10].states[4] = 0;
        setSpriteState(11, 0x800, 0x9f800, 1, 0, 0, 2);
        sprites[11].states[4] = 0;
        setSpriteState(12, 0x9800, 0x92800, 1, 4, 0, 2);
        sprites[12].states[4] = 0;

        mapIndex = 0;
        hitCount = 38;
        // 38 entries make 19 x,y points.
        routePoints = new int[hitCount];
        routePoints[0]=0x800; routePoints[1]=0x93800; routePoints[2]=0xa800; routePoints[3]=0x89800;
        routePoints[4]=0x3800; routePoints[5]=0x7c800; routePoints[6]=0x4800; routePoints[7]=0x72800;
        routePoints[8]=0x6800; routePoints[9]=0x70800; routePoints[10]=0xa000; routePoints[11]=0x57000;
        routePoints[12]=0x9800; routePoints[13]=0x52800; routePoints[14]=0x6800; routePoints[15]=0x3f800;
        routePoints[16]=0x6800; routePoints[17]=0x3a800; routePoints[18]=0x7800; routePoints[19]=0x33800;
        routePoints[20]=0x3800; routePoints[21]=0x1f800; routePoints[22]=0x9800; routePoints[23]=0x1c800;
        routePoints[24]=0xa800; routePoints[25]=0x17800; routePoints[26]=0x2800; routePoints[27]=0xe800;
        routePoints[28]=0xa000; routePoints[29]=0xe800; routePoints[30]=0x3800; routePoints[31]=0x7000;
        routePoints[32]=0x6000; routePoints[33]=0x7800; routePoints[34]=0x9800; routePoints[35]=0x2000;
        routePoints[36]=0x1800; routePoints[37]=0x1800;

        for (int i = 1; i < 6; i++) {
            bosses[i].kind = 1; bosses[i].rate = 2; bosses[i].facing = 2;
            bosses[i].type2 = 0xc00; bosses[i].type3 = 0x2f00;
            bosses[i].state7 = 0; bosses[i].stage = 0; bosses[i].state8 = 0;
            // count runs 13..17 for bosses 1..5. Each value equals the sprite index that boss is
            // placed with below, from boss 1 with sprite 13 to boss 5 with sprite 17.
            bosses[i].count = 12 + i;
        }
        // Boss 1
        bosses[1].posX = 0x9000; bosses[1].posY = 0x78000;
        bosses[1].timer1 = 2;
        bosses[1].icon2 = new int[2]; bosses[1].icon2[0] = 0x9000; bosses[1].icon2[1] = 0x9000;
        // The two path points sit 0x5000 and 0xa000 past posY at the same x: 0x78000 gives 0x7d000
        // and 0x82000.
        bosses[1].icon1 = new int[2]; bosses[1].icon1[0] = 0x7d000; bosses[1].icon1[1] = 0x82000;
        setSpriteState(13, bosses[1].posX, bosses[1].posY, 1, 2, 0, 2);
        // Boss 2
        bosses[2].posX = 0x9000; bosses[2].posY = 0x64000;
        bosses[2].timer1 = 2;
        bosses[2].icon2 = new int[2]; bosses[2].icon2[0] = 0x9000; bosses[2].icon2[1] = 0x9000;
        bosses[2].icon1 = new int[2]; bosses[2].icon1[0] = 0x69000; bosses[2].icon1[1] = 0x6e000;
        setSpriteState(14, bosses[2].posX, bosses[2].posY, 1, 2, 0, 2);
        // Boss 3
        bosses[3].posX = 0x1000; bosses[3].posY = 0x5a000;
        bosses[3].timer1 = 2;
        bosses[3].icon2 = new int[2]; bosses[3].icon2[0] = 0x1000; bosses[3].icon2[1] = 0x1000;
        bosses[3].icon1 = new int[2]; bosses[3].icon1[0] = 0x5f000; bosses[3].icon1[1] = 0x64000;
        setSpriteState(15, bosses[3].posX, bosses[3].posY, 1, 2, 0, 2);
        // Boss 4
        bosses[4].posX = 0x8000; bosses[4].posY = 0x55000;
        bosses[4].timer1 = 2;
        bosses[4].icon2 = new int[2]; bosses[4].icon2[0] = 0x7000; bosses[4].icon2[1] = 0x7000;
        bosses[4].icon1 = new int[2]; bosses[4].icon1[0] = 0x5a000; bosses[4].icon1[1] = 0x5f000;
        setSpriteState(16, bosses[4].posX, bosses[4].posY, 1, 2, 0, 2);

        // Boss 5
        bosses[5].posX = 0x9000; bosses[5].posY = 0x23000;
        bosses[5].timer1 = 2;
        bosses[5].icon2 = new int[2]; bosses[5].icon2[0] = 0x9000; bosses[5].icon2[1] = 0xa000;
        bosses[5].icon1 = new int[2]; bosses[5].icon1[0] = 0x25000; bosses[5].icon1[1] = 0x2b000;
        setSpriteState(17, bosses[5].posX, bosses[5].posY, 1, 2, 0, 2);

        // Only blocks 0..3 are filled here, while applyOptions fills blockCount (5) rows.
        for (int _bi = 0; _bi < 4; _bi++) {
            hitMasks[_bi][2] = 0x1000; hitMasks[_bi][3] = 0x1000;
            hitMasks[_bi][5] = 20; hitMasks[_bi][4] = 1;
            hitMasks[_bi][6] = 0;
        }
        hitMasks[0][0] = 0x5000; hitMasks[0][1] = 0x3000;
        hitMasks[1][0] = 0x4000; hitMasks[1][1] = 0xa000;
        hitMasks[2][0] = 0x9000; hitMasks[2][1] = 0xc000;
        hitMasks[3][0] = 0x1000; hitMasks[3][1] = 0x5000;
    }

    static void applyOptions() {
        // flags[1] chooses between two layouts.
        if (flags[1] == 1) {
            // These decimal values are of the same kind as the hex ones used elsewhere: 30720 =
            // 0x7800, 129024 = 0x1f800, 55296 = 0xd800.
            baseX = 30720; baseY = 129024;
            setSpriteState(0, 55296, 124928, 1, 0, 7, 10);
            awardFlag = 1;
            setSpriteState(1, 47104, 124928, 1, 0, 7, 10);

            // This raises armor to at least 5 and never lowers a higher value.
            if (sprites[0].armor < 5) sprites[0].armor = 5;
            if (sprites[1].armor < 5) sprites[1].armor = 5;

            sprites[2].states[4] = 0; sprites[3].states[4] = 0; sprites[4].states[4] = 0;
            sprites[5].states[4] = 0; sprites[6].states[4] = 0; sprites[7].states[4] = 0;

            targets[0][5] = 1; targets[0][4] = 0; targets[0][6] = 1;
            targets[0][0] = 59392; targets[0][1] = 120832;
            targets[1][5] = 1; targets[1][4] = 40; targets[1][6] = 0;
            targets[1][0] = 6144; targets[1][1] = 14336;
            targets[2][5] = 1; targets[2][4] = 40; targets[2][6] = 0;
            targets[2][0] = 6144; targets[2][1] = 30720;
            targets[3][5] = 1; targets[3][4] = 40; targets[3][6] = 0;
            targets[3][0] = 22528; targets[3][1] = 30720;
            targets[4][5] = 2; targets[4][4] = 6; targets[4][6] = 0;
            // Targets 4..6 all start at -12288, that is -0x3000, on both axes.
            targets[4][0] = -12288; targets[4][1] = -12288;
            targets[5][5] = 2; targets[5][4] = 6; targets[5][6] = 0;
            targets[5][0] = -12288; targets[5][1] = -12288;
            targets[6][5] = 2; targets[6][4] = 6; targets[6][6] = 0;
            targets[6][0] = -12288; targets[6][1] = -12288;

            sprites[0].states[0] = 0; sprites[1].states[0] = 0;
            sprites[0].states[1] = 0; sprites[1].states[1] = 0;
            sprites[0].states[2] = 0; sprites[1].states[2] = 0;
            sprites[0].states[6] = 1;
            sprites[0].levels[6] = 3;

            setSpriteState(2, 0x2800, 0x1a800, 1, 0, 0, 2);
            setSpriteState(3, 0x8800, 0x16800, 1, 4, 0, 2);
            setSpriteState(4, 0xa800, 0x19800, 1, 6, 0, 2);
            setSpriteState(5, 0xe800, 0x17800, 1, 0, 0, 2);
            setSpriteState(6, 0x1800, 0x14800, 1, 2, 0, 2);
            setSpriteState(7, 0x4800, 0x11800, 1, 0, 0, 2);
            setSpriteState(8, 0xe800, 0x12800, 1, 2, 0, 2);
            setSpriteState(9, 0x1800, 0x8800, 1, 2, 0, 2);
            setSpriteState(10, 0x5800, 0x9800, 1, 0, 0, 2);
            setSpriteState(11, 0xc800, 0x8800, 1, 0, 0, 2);
            setSpriteState(12, 0x1800, 0x1800, 1, 0, 0, 2);
            setSpriteState(13, 0x5800, 0x3800, 1, 0, 0, 2);
            setSpriteState(14, 0xc800, 0x1800, 1, 4, 0, 2);

            choice = 0;
            // This fills blockCount rows, so hitMasks needs at least 5. Each row's position is set
            // below.
            for (int i = 0; i < blockCount; i++) {
                hitMasks[i][2] = 0x1000; hitMasks[i][3] = 0x1000;
                hitMasks[i][5] = 20; hitMasks[i][4] = 1;
                hitMasks[i][6] = 0;
            }
            // region 0
            hitMasks[0][0] = 4096; hitMasks[0][1] = 106496;
            // region 1
            hitMasks[1][0] = 16384; hitMasks[1][1] = 53248;
            // region 2
            hitMasks[2][0] = 32768; hitMasks[2][1] = 90112;
            // region 3
            hitMasks[3][0] = 36864; hitMasks[3][1] = 12288;
            // region 4
            hitMasks[4][0] = 49152; hitMasks[4][1] = 73728;

            sprites[0].states[7] = 1; sprites[1].states[7] = 1;
        } else {
            setSpriteState(0, 0x3800, 0x18000, 1, 6, 5, 10);
            awardFlag = 1;
            setSpriteState(1, 0x2800, 0x18000, 1, 6, 5, 10);

            sprites[0].states[0] = 0; sprites[1].states[0] = 0;
            sprites[0].states[1] = 0; sprites[1].states[1] = 0;
            sprites[0].states[2] = 0; sprites[1].states[2] = 0;

            targets[0][5] = 1; targets[0][4] = 6; targets[0][6] = 1;
            targets[0][0] = 43008; targets[0][1] = 67584;

            baseX = 0x4800; baseY = 0x8000;
            setSpriteState(2, 18432, 83968, 1, 0, 0, 2);
            setSpriteState(3, 22528, 63488, 1, 6, 0, 2);

            sprites[2].mode = 0; sprites[3].mode = 0;
            // This branch replaces hitX and hitY with 4-entry arrays and leaves hitCount, hitMasks
            // and choice as they were.
            hitX = new int[4]; hitY = new int[4];
            hitX[0]=38912; hitY[0]=83968; hitX[1]=10240; hitY[1]=83968;
            hitX[2]=22528; hitY[2]=47104; hitX[3]=22528; hitY[3]=63488;
            sprites[0].states[7] = 1; sprites[1].states[7] = 1;
        }
    }
}
