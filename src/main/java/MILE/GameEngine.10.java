package MILE;

/**
 * Shared static state for shots, effects, sprites and the 70-node path graph. Positions are fixed
 * point with 8 fraction bits, so x >> 8 is a pixel and 256 is one pixel.
 */
class GameEngine {
    SoundHolder[] slots2 = {null, null, null, null};
    static String[][] labels;
    static Enemy[] bosses;
    /**
     * Eight directions as (vx, vy) pairs, read at dir << 1: 0 is +x, 2 is +y, 4 is -x, 6 is -y,
     * and odd values are the diagonals. 768 moves 3 pixels per step.
     */
    static int[] bulletVelocities = { 768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443 };
    static final short[] cosTable = { 32, 0, 32, 32, 0, 32, -32, 32, -32, 0, -32, -32, 0, -32, 32, -32 };
    static int[][] blocks;
    static Tank[] sprites;
    static byte[][] tileData;
    static Cell[] cells;
    static int levelIndex = 0;
    static int activeIndex = 0;
    static int playerCount = 13;
    static int killCount = 0;
    static int frameCounter = 0;
    static int spawnTimer = 0;
    static int speed = 4;
    static byte[][] mapData;
    static int cursor = 0;
    static int activeCount2 = 0;
    static Slot[] slots;
    static int mode = 0;
    static int cooldown = 0;
    static int endingPhase = 0;
    static int hitCount2 = 0;
    /**
     * Effect slots: [0],[1] position, [2] is 8 or 4 while in use and 0 when free, [3] type.
     */
    static int[][] colorMaps;
    static int scrollX = 0;
    static int evadeTimer = 0;
    static int frameCount;
    static int bonus = 0;
    static int bestScore = 0;
    static int bonusTimer = 0;
    /**
     * One shot per row: [0],[1] position, [2],[3] set to 2 or 4 by kind, [4] type, [5] lifetime (0
     * means free), [6] direction, [10],[11] velocity, [12] owner.
     */
    static int[][] bullets;

    /**
     * Does nothing while endingPhase is set. Only the first free slot is filled; with all 16 busy
     * the shot is dropped. Kinds other than 0 to 4 and 20 leave index 5 at 0, so the slot stays
     * free.
     */
    static void spawnShot(final Tank tank, final int owner) {
        if (GameEngine.endingPhase != 0) {
            return;
        }
        final int shiftX = tank.x - tank.offsetX;
        final int shiftY = tank.y - tank.offsetY;
        // Shots start 1024 (4 pixels) above the tank, except for directions 1 to 3, whose velocity
        // has +y.
        int lift = 1024;
        // Take the first free bullet slot (index 5 holds the remaining lifetime).
        for (int i = 0; i < 16; ++i) {
            if (GameEngine.bullets[i][5] == 0) {
                GameEngine.bullets[i][6] = tank.dir;
                GameEngine.bullets[i][12] = owner;
                if (GameEngine.bullets[i][6] > 0 && GameEngine.bullets[i][6] < 4) {
                    lift = 0;
                }
                byte type = tank.kind;
                if (tank.kind == 0) {
                    GameEngine.bullets[i][0] = tank.x;
                    GameEngine.bullets[i][1] = tank.y - lift;
                    if (tank.target == -1) {
                        // The spread term (frameCount * 13 & 0x7F) - 64 lies in -64..63 and is
                        // added equally to both axes; frameCount 5 gives 65 - 64 = +1. The base
                        // speed is 768 << 2 = 3072.
                        GameEngine.bullets[i][10] = (GameEngine.bulletVelocities[tank.dir << 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                        GameEngine.bullets[i][11] = (GameEngine.bulletVelocities[(tank.dir << 1) + 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                    }
                    else {
                        // Aim at the target: a block (>= 20), the boss (-10) or another sprite.
                        int dx;
                        int dy;
                        // Block targets are aimed 2048 (8 pixels) in from the block origin on both
                        // axes; the boss and sprites are aimed 512 (2 pixels) below their origin.
                        if (tank.target >= 20) {
                            dx = GameEngine.blocks[tank.target - 20][0] + 2048 - tank.x >> 8;
                            dy = GameEngine.blocks[tank.target - 20][1] + 2048 - tank.y >> 8;
                        }
                        else if (tank.target == -10) {
                            dx = GameEngine.bosses[1].x - tank.x >> 8;
                            dy = GameEngine.bosses[1].y + 512 - tank.y >> 8;
                        }
                        else {
                            dx = GameEngine.sprites[tank.target].x - tank.x >> 8;
                            dy = GameEngine.sprites[tank.target].y + 512 - tank.y >> 8;
                        }
                        final int length = isqrt(dx * dx + dy * dy);
                        // Zero length means the target sits on the shooter. Returning before index
                        // 5 is set keeps the slot free; fields 6 and 12 written above get
                        // overwritten by the next shot.
                        if (length == 0) {
                            return;
                        }
                        // Scales the direction to 3072, the speed of an unaimed shot: dx 30 and dy
                        // 40 give length 50, vx 1843 and vy 2457.
                        final int vx = (dx << 10) * 3 / length;
                        final int vy = (dy << 10) * 3 / length;
                        GameEngine.bullets[i][10] = vx;
                        GameEngine.bullets[i][11] = vy;
                    }
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][5] = 48;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 2;
                    GameEngine.bullets[i][3] = 2;
                }
                if (tank.kind == 1) {
                    GameEngine.bullets[i][0] = tank.x;
                    GameEngine.bullets[i][1] = tank.y - lift;
                    // Lifetime 8 at half the kind 0 speed (1536), with no spread.
                    GameEngine.bullets[i][5] = 8;
                    GameEngine.bullets[i][10] = GameEngine.bulletVelocities[tank.dir << 1] << 1;
                    GameEngine.bullets[i][11] = GameEngine.bulletVelocities[(tank.dir << 1) + 1] << 1;
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 4;
                    GameEngine.bullets[i][3] = 4;
                }
                if (tank.kind == 2) {
                    GameEngine.bullets[i][0] = tank.x;
                    GameEngine.bullets[i][1] = tank.y - lift;
                    // Lifetime 128 at 3072, with no spread.
                    GameEngine.bullets[i][5] = 128;
                    GameEngine.bullets[i][10] = GameEngine.bulletVelocities[tank.dir << 1] << 2;
                    GameEngine.bullets[i][11] = GameEngine.bulletVelocities[(tank.dir << 1) + 1] << 2;
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 4;
                    GameEngine.bullets[i][3] = 4;
                }
                if (tank.kind == 3) {
                    // Aims at the point held in bestScore and bonusTimer; the shot is stored as
                    // type 0.
                    final int dx = GameEngine.bestScore - tank.x >> 8;
                    final int dy = GameEngine.bonusTimer - tank.y >> 8;
                    final int length = isqrt(dx * dx + dy * dy);
                    if (length == 0) {
                        return;
                    }
                    final int vx = (dx << 10) * 3 / length;
                    final int vy = (dy << 10) * 3 / length;
                    GameEngine.bullets[i][0] = tank.x;
                    GameEngine.bullets[i][1] = tank.y - lift;
                    GameEngine.bullets[i][5] = 128;
                    type = 0;
                    GameEngine.bullets[i][10] = vx;
                    GameEngine.bullets[i][11] = vy;
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 2;
                    GameEngine.bullets[i][3] = 2;
                }
                if (tank.kind == 4) {
                    final int[] offsets = { 320, 0, 304, 48, 288, 112, 272, 160, 240, 192, 192, 240, 160, 272, 112, 288, 48, 304, 0, 320, -48, 304, -112, 288, -160, 272, -192, 240, -240, 192, -272, 160, -288, 112, -304, 48, -320, 0, -304, -48, -288, -112, -272, -160, -240, -192, -192, -240, -160, -272, -112, -288, -48, -304, 0, -320, 48, -304, 112, -288, 160, -272, 192, -240, 240, -192, 272, -160, 288, -112, 304, -48 };
                    final int angle = GameEngine.slots[tank.slot].angle;
                    // angle indexes 36 table entries and must stay in 0..35. angle * 8 / 36 folds
                    // it into the eight directions: angle 9 gives 2, and 35 gives 7.
                    GameEngine.bullets[i][6] = (angle << 3) / 36;
                    // The shot starts offsets << 4 from the tank position (320 << 4 is 20 pixels),
                    // and no lift is applied.
                    GameEngine.bullets[i][0] = tank.x + (offsets[angle << 1] << 4);
                    GameEngine.bullets[i][1] = tank.y + (offsets[(angle << 1) + 1] << 4);
                    if (tank.target == -1) {
                        final int[] velocities = { 768, 0, 756, 133, 721, 262, 665, 384, 588, 493, 493, 588, 384, 665, 262, 721, 133, 756, 0, 768, -133, 756, -262, 721, -384, 665, -493, 588, -588, 493, -665, 384, -721, 262, -756, 133, -768, 0, -756, -133, -721, -262, -665, -384, -588, -493, -493, -588, -384, -665, -262, -721, -133, -756, 0, -768, 133, -756, 262, -721, 384, -665, 493, -588, 588, -493, 665, -384, 721, -262, 756, -133 };
                        GameEngine.bullets[i][10] = (velocities[angle << 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                        GameEngine.bullets[i][11] = (velocities[(angle << 1) + 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                    }
                    else {
                        final int dx = GameEngine.sprites[tank.target].x - tank.x >> 8;
                        final int dy = GameEngine.sprites[tank.target].y + 512 - tank.y >> 8;
                        final int length = isqrt(dx * dx + dy * dy);
                        if (length == 0) {
                            return;
                        }
                        final int vx = (dx << 10) * 3 / length;
                        final int vy = (dy << 10) * 3 / length;
                        GameEngine.bullets[i][10] = vx;
                        GameEngine.bullets[i][11] = vy;
                    }
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][5] = 48;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 2;
                    GameEngine.bullets[i][3] = 2;
                    type = 4;
                }
                // Fixed direction 2 at 1536 for 3 frames. Unlike the other kinds, it is not moved
                // by the offsetX and offsetY shift.
                if (tank.kind == 20) {
                    GameEngine.bullets[i][0] = tank.x;
                    GameEngine.bullets[i][1] = tank.y - lift;
                    GameEngine.bullets[i][5] = 3;
                    GameEngine.bullets[i][10] = GameEngine.bulletVelocities[4] << 1;
                    GameEngine.bullets[i][11] = GameEngine.bulletVelocities[5] << 1;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 4;
                    GameEngine.bullets[i][3] = 4;
                }
                // Stores tank.kind, except that kind 3 is stored as 0.
                GameEngine.bullets[i][4] = type;
                break;
            }
        }
    }

    /**
     * Each pair is handled once, from its lower index, and dead sprites are skipped on both sides.
     * After separation, both sprites are checked against tiles on each axis.
     */
    static void resolveCollisions(final int index) {
        if (GameEngine.sprites[index].health > 0) {
            for (int other = 0; other < GameEngine.playerCount; ++other) {
                if (index != other) {
                    if (index < other) {
                        if (GameEngine.sprites[other].health > 0) {
                            if (distanceSquared(GameEngine.sprites[index].x, GameEngine.sprites[index].y, GameEngine.sprites[other].x, GameEngine.sprites[other].y) < 400) {
                                resolveCollision(GameEngine.sprites[index].x >> 8, GameEngine.sprites[index].y >> 8, GameEngine.sprites[other].x >> 8, GameEngine.sprites[other].y >> 8, GameEngine.sprites[other], GameEngine.sprites[index]);
                                redirectAtTile(0, GameEngine.sprites[index]);
                                redirectAtTile(1, GameEngine.sprites[index]);
                                redirectAtTile(0, GameEngine.sprites[other]);
                                redirectAtTile(1, GameEngine.sprites[other]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first call, with locked and planned both 0, stores the goal and its node. Later calls
     * replace the stored goal only when it changed and the sprite is more than distanceSquared 400
     * from the new one.
     */
    static void updateTarget(final int index, final int goalX, final int goalY, final byte priority) {
        if (GameEngine.sprites[index].locked == 0) {
            if (GameEngine.sprites[index].planned == 0) {
                GameEngine.sprites[index].goalX = goalX;
                GameEngine.sprites[index].goalY = goalY;
                GameEngine.sprites[index].candidates = nodesNear(goalX, goalY, GameEngine.sprites[index].route[0]);
                GameEngine.sprites[index].primaryTile = GameEngine.sprites[index].candidates[0];
                GameEngine.sprites[index].locked = 1;
                GameEngine.sprites[index].priority = priority;
            }
        }
        else {
            if (distanceSquared(GameEngine.sprites[index].x, GameEngine.sprites[index].y, goalX, goalY) > 400) {
                if (GameEngine.sprites[index].goalX != goalX || GameEngine.sprites[index].goalY != goalY) {
                    GameEngine.sprites[index].goalX = goalX;
                    GameEngine.sprites[index].goalY = goalY;
                    GameEngine.sprites[index].priority = priority;
                }
            }
            // Order matters here. primaryTile takes the old nearest node before candidates is
            // recomputed, so the test below compares old against new. Candidates use the passed
            // goal even when it was not stored.
            GameEngine.sprites[index].primaryTile = GameEngine.sprites[index].candidates[0];
            GameEngine.sprites[index].candidates = nodesNear(goalX, goalY, GameEngine.sprites[index].route[0]);
            // The goal moved to another node: force a new path plan.
            if (GameEngine.sprites[index].candidates[0] != GameEngine.sprites[index].primaryTile) {
                GameEngine.sprites[index].locked = 0;
                GameEngine.sprites[index].planned = 0;
            }
        }
    }

    /**
     * Starts at index 2, so sprites 0 and 1 are never picked. Picks the living, armed, on-screen
     * sprite with the smallest distance below 16384 that lies exactly in the active sprite's
     * facing direction. target stays -1 when none qualifies.
     */
    static void findNearestTarget() {
        int distance = 16384;
        GameEngine.sprites[GameEngine.activeIndex].target = -1;
        for (int i = 2; i < GameEngine.playerCount; ++i) {
            if (GameEngine.sprites[i].health > 0) {
                if (GameEngine.sprites[i].armed != 0) {
                    if (inRect((GameEngine.sprites[i].x >> 8) - Config.cameraX, (GameEngine.sprites[i].y >> 8) - Config.cameraY, 0, 0, Config.viewWidth, Config.viewHeight) != 0) {
                        if (GameEngine.sprites[i].distance < distance) {
                            if (GameEngine.sprites[GameEngine.activeIndex].dir == directionBetween(GameEngine.sprites[i], GameEngine.sprites[GameEngine.activeIndex])) {
                                GameEngine.sprites[GameEngine.activeIndex].target = i;
                                distance = GameEngine.sprites[i].distance;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when the point is on screen, no map cell >= 2 lies on the line to the tank, and
     * the point is in the facing direction. A point on the tank itself passes at once.
     */
    static int canSee(final int x, final int y, final Tank tank) {
        if (inRect((x >> 8) - Config.cameraX, (y >> 8) - Config.cameraY, 0, 0, Config.viewWidth, Config.viewHeight) == 0) {
            return 0;
        }
        final int dx = tank.x - x >> 8;
        final int dy = tank.y - y >> 8;
        final int length = isqrt(dx * dx + dy * dy);
        if (length == 0) {
            return 1;
        }
        // Walk the line of sight and stop at the first solid map cell.
        final int stepX = (dx << 4) / length;
        final int stepY = (dy << 4) / length;
        // The walk covers length / 16 whole steps of about 16 pixels, so the last partial step is
        // never tested.
        int steps = length >> 4;
        int px = x >> 8;
        int py = y >> 8;
        int travelled = 0;
        while (steps != 0) {
            px += stepX;
            py += stepY;
            // Map cells are 8 pixels square, 32 per row: pixel (100, 50) reads cell 6 * 32 + 12 =
            // 204.
            if (mapCell((py >> 3 << 5) + (px >> 3)) >= 2) {
                return 0;
            }
            --steps;
            ++travelled;
        }
        int absX = x - tank.x << 8;
        int absY = y - tank.y << 8;
        if (absX < 0) {
            absX *= -1;
        }
        if (absY < 0) {
            absY *= -1;
        }
        int slopeY = 0;
        if (absX != 0) {
            // Slopes are tenfold ratios, so the threshold 20 means one axis is more than twice the
            // other. dx 30 and dy 10 pixels give slopeX 30 and slopeY 3, so only dir 0 or 4 sees
            // the point.
            slopeY = absY * 10 / absX;
        }
        int slopeX = 0;
        if (absY != 0) {
            slopeX = absX * 10 / absY;
        }
        // The tank only sees what lies in the direction it faces.
        final int threshold = 20;
        // dir 6 sees points with smaller y and dir 2 points with larger y. The diagonals need both
        // ratios at most 2.
        if (tank.y > y) {
            if (slopeY > threshold) {
                if (tank.dir == 6) {
                    return 1;
                }
            }
        }
        if (tank.y < y && slopeY > threshold && tank.dir == 2) {
            return 1;
        }
        if (tank.x < x && slopeX > threshold && tank.dir == 0) {
            return 1;
        }
        if (tank.x > x && slopeX > threshold && tank.dir == 4) {
            return 1;
        }
        if (tank.x > x && tank.y > y && slopeY <= threshold && slopeX <= threshold && tank.dir == 5) {
            return 1;
        }
        if (tank.x < x && tank.y > y && slopeY <= threshold && slopeX <= threshold && tank.dir == 7) {
            return 1;
        }
        if (tank.x > x && tank.y < y && slopeY <= threshold && slopeX <= threshold && tank.dir == 3) {
            return 1;
        }
        if (tank.x < x && tank.y < y && slopeY <= threshold && slopeX <= threshold && tank.dir == 1) {
            return 1;
        }
        // In a nonzero mode a transparent tank sees in every direction, still subject to the
        // screen and wall checks above.
        if (GameEngine.mode != 0 && tank.transparent == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Uses the first slot whose [2] is 0; with all 16 busy nothing spawns. Any type other than 0,
     * 1 and 2 leaves [2] at 0, so the slot stays free.
     */
    static void spawnEffect(final int x, final int y, final int type) {
        for (int i = 0; i < 16; ++i) {
            if (GameEngine.colorMaps[i][2] == 0) {
                GameEngine.colorMaps[i][3] = type;
                if (type == 0) {
                    GameEngine.colorMaps[i][2] = 8;
                }
                if (type == 1) {
                    GameEngine.colorMaps[i][2] = 4;
                }
                if (type == 2) {
                    GameEngine.colorMaps[i][2] = 4;
                }
                GameEngine.colorMaps[i][0] = x;
                GameEngine.colorMaps[i][1] = y;
                break;
            }
        }
    }

    /**
     * Breadth-first search over the 70 nodes, then traces and picks a route. When start and goal
     * share a node, the path is a single -1 waypoint, so stepAlongPath heads straight for the
     * goal.
     */
    static void planPath(final Tank tank) {
        final int startX = tank.x;
        final int startY = tank.y;
        final byte goalNode = nodesNear(tank.goalX, tank.goalY, tank.route[0])[0];
        final byte startNode = nodesNear(startX, startY, tank.route[0])[0];
        for (int i = 0; i < 70; ++i) {
            GameEngine.cells[i].dist = -1;
        }
        tank.depth = 0;
        int found = 0;
        GameEngine.cells[startNode].dist = tank.depth;
        if (startNode != goalNode) {
            int attempts = 0;
            while (found != 1) {
                found = expandFrontier(goalNode, tank);
                ++attempts;
                // No route found: lower the priority and start the search again.
                if (found == 0 && attempts == 70) {
                    for (int j = 0; j < 70; ++j) {
                        GameEngine.cells[j].dist = -1;
                    }
                    --tank.priority;
                    tank.depth = 0;
                    GameEngine.cells[startNode].dist = tank.depth;
                    attempts = 0;
                }
            }
            buildPath(startNode, goalNode, tank);
        }
        else {
            tank.pathX = new int[2];
            tank.pathY = new int[2];
            tank.pathX[0] = -1;
            tank.pathY[0] = -1;
        }
        tank.planned = 1;
    }

    /**
     * Returns up to two nodes whose rectangle holds (x, y); no point may lie in more than two
     * rectangles. When none match, the first entry is fallback, so a sprite between nodes keeps
     * its last node.
     */
    static byte[] nodesNear(final int x, final int y, final byte fallback) {
        final byte[] nodes = { -1, -1 };
        int count = 0;
        byte node = 0;
        while (node < 70) {
            final int packedX = GameEngine.cells[node].packedX;
            final int packedY = GameEngine.cells[node].packedY;
            // Rectangles are packed in 16-pixel units (4096 fixed point). Left is bits 1 to 4 of
            // packedX and top is packedX >> 6. Right is bits 1 to 5 of packedY minus 15, and
            // bottom is (packedY >> 6) + 1. packedX 70 and packedY 170 give left 48, top 16, right
            // 96 and bottom 48 pixels.
            if (inRect(x, y, (packedX - (packedX >> 5 << 5) >> 1 << 8) << 4, packedX >> 6 << 8 << 4, ((packedY - (packedY >> 6 << 6) >> 1) - 16 + 1 << 8) << 4, (packedY >> 6) + 1 << 8 << 4) > 0) {
                nodes[count++] = node;
            }
            ++node;
        }
        if (nodes[0] == -1) {
            nodes[0] = fallback;
        }
        return nodes;
    }

    // One breadth-first step: marks the free neighbours of the current frontier.
    static int expandFrontier(final int goal, final Tank tank) {
        int i = 0;
        while (i < 70) {
            if (GameEngine.cells[i].dist == tank.depth) {
                final int cell = i;
                for (int count = countFrames(cell), k = 0; k < count; ++k) {
                    if (GameEngine.cells[GameEngine.cells[cell].neighbors[k]].dist != -1 || (GameEngine.cells[GameEngine.cells[cell].neighbors[k]].cost <= tank.priority && GameEngine.cells[cell].neighbors[k] != goal)) {
                        if (cell == goal) {
                            return 1;
                        }
                    }
                    else {
                        GameEngine.cells[GameEngine.cells[cell].neighbors[k]].dist = tank.depth + 1;
                        if (cell == goal) {
                            return 1;
                        }
                    }
                }
            }
            ++i;
        }
        ++tank.depth;
        return 0;
    }

    /**
     * tileData holds up to five candidate routes of 128 nodes, padded with -1, each with start in
     * column 0. There is one row per neighbour of start that reaches the goal.
     */
    static void buildPath(final byte start, final byte goal, final Tank tank) {
        GameEngine.tileData = new byte[5][128];
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 128; ++j) {
                GameEngine.tileData[i][j] = -1;
            }
        }
        GameEngine.tileData[0][0] = start;
        int row = 0;
        int column = 1;
        final int count = countFrames(start);
        final int depth = 0;
        for (int k = 0; k < count; ++k) {
            // A successful trace closes its row: start is written into column 0 and row moves on.
            if (tracePath(GameEngine.cells[start].neighbors[k], row, column, goal, depth + 1, tank) == 1) {
                column = 0;
                GameEngine.tileData[row][column] = start;
                ++row;
                ++column;
            }
        }
        choosePath(row, tank);
    }

    /**
     * column is a local, so each recursive call writes one column further along the same row. Only
     * next-layer neighbours nearer than the goal, or the goal itself, are followed, and the trace
     * stops at the first route.
     */
    static int tracePath(final byte cell, int row, int column, final int goal, final int depth, final Tank tank) {
        if (GameEngine.cells[cell].cost <= tank.priority && cell != goal) {
            return 0;
        }
        GameEngine.tileData[row][column] = cell;
        ++column;
        int found = 0;
        final int count = countFrames(cell);
        if (cell == goal) {
            found = 1;
        }
        else {
            for (int i = 0; i < count; ++i) {
                if (GameEngine.cells[GameEngine.cells[cell].neighbors[i]].dist == depth + 1 || GameEngine.cells[cell].neighbors[i] == goal) {
                    if (GameEngine.cells[cell].neighbors[i] == goal) {
                        found = 1;
                        GameEngine.tileData[row][column] = GameEngine.cells[cell].neighbors[i];
                        ++column;
                        return found;
                    }
                    if (GameEngine.cells[GameEngine.cells[cell].neighbors[i]].dist < GameEngine.cells[goal].dist) {
                        found = tracePath(GameEngine.cells[cell].neighbors[i], row, column, goal, depth + 1, tank);
                    }
                    if (found == 1) {
                        column = 0;
                        ++row;
                        return found;
                    }
                }
            }
        }
        return found;
    }

    // Picks the traced path with the lowest total weight.
    static void choosePath(final int rowCount, final Tank tank) {
        int chosen = 0;
        int best = 0;
        for (int i = 0; i < rowCount; ++i) {
            int sum = 0;
            for (int j = 0; j < 128; ++j) {
                if (GameEngine.tileData[i][j] != -1) {
                    sum += GameEngine.cells[GameEngine.tileData[i][j]].weight;
                }
            }
            if (i == 0) {
                best = sum;
            }
            if (sum < best) {
                chosen = i;
                best = sum;
            }
        }
        int length = 0;
        for (int k = 0; k < 128; ++k) {
            if (GameEngine.tileData[chosen][k] != -1) {
                ++length;
            }
        }
        smoothPath(chosen, length, tank);
    }

    // Turns a row of nodes into waypoints: node centres and the passages between nodes.
    static void smoothPath(final int row, final int length, final Tank tank) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        final int size = length << 1;
        tank.pathX = null;
        tank.pathY = null;
        tank.pathX = new int[size];
        tank.pathY = new int[size];
        for (int i = 0; i < size; ++i) {
            tank.pathX[i] = -1;
            tank.pathY[i] = -1;
        }
        int written = 0;
        for (int j = 0; j < length; ++j) {
            if (j > 0) {
                if (j < length - 1) {
                    final int packedX = GameEngine.cells[GameEngine.tileData[row][j]].packedX;
                    final int packedY = GameEngine.cells[GameEngine.tileData[row][j]].packedY;
                    left = (packedX - (packedX >> 5 << 5) >> 1 << 8) << 4;
                    top = packedX >> 6 << 8 << 4;
                    right = ((packedY - (packedY >> 6 << 6) >> 1) - 16 + 1 << 8) << 4;
                    bottom = (packedY >> 6) + 1 << 8 << 4;
                    // Left 48 and right 96 pixels give a centre x of 72.
                    final int centerX = left + (right - left >> 1);
                    final int centerY = top + (bottom - top >> 1);
                    tank.pathX[written] = centerX >> 8;
                    tank.pathY[written] = centerY >> 8;
                    ++written;
                }
            }
            if (j < length - 1) {
                final byte from = GameEngine.tileData[row][j];
                final byte to = GameEngine.tileData[row][j + 1];
                for (int count = countFrames(from), k = 0; k < count; ++k) {
                    if (GameEngine.cells[from].neighbors[k] == to) {
                        final int[] midpoint = midpointOf(from, to);
                        tank.pathX[written] = midpoint[0] >> 8;
                        tank.pathY[written] = midpoint[1] >> 8;
                        ++written;
                    }
                }
            }
        }
    }

    /**
     * Moves on to the next waypoint once within 2 pixels on both axes; the x and y arguments are
     * not read. Each call moves one table step (768 straight, 443 diagonal), checking tiles after
     * each axis so the two axes resolve separately.
     */
    static void stepAlongPath(final int x, final int y, final Tank tank) {
        int targetX = tank.pathX[tank.pathIndex] - Config.cameraX;
        int targetY = tank.pathY[tank.pathIndex] - Config.cameraY;
        final int currentX = (tank.x >> 8) - Config.cameraX;
        final int currentY = (tank.y >> 8) - Config.cameraY;
        // A waypoint of -1/-1 means the path is done: head for the goal itself.
        if (tank.pathX[tank.pathIndex] == -1 && tank.pathY[tank.pathIndex] == -1) {
            targetX = (tank.goalX >> 8) - Config.cameraX;
            targetY = (tank.goalY >> 8) - Config.cameraY;
        }
        if (currentX >= targetX - 2) {
            if (currentX <= targetX + 2) {
                if (currentY >= targetY - 2) {
                    if (currentY <= targetY + 2) {
                        ++tank.pathIndex;
                        targetX = tank.pathX[tank.pathIndex] - Config.cameraX;
                        targetY = tank.pathY[tank.pathIndex] - Config.cameraY;
                        if (tank.pathX[tank.pathIndex] == -1 && tank.pathY[tank.pathIndex] == -1) {
                            targetX = (tank.goalX >> 8) - Config.cameraX;
                            targetY = (tank.goalY >> 8) - Config.cameraY;
                        }
                    }
                }
            }
        }
        tank.dir = directionOf(targetX, targetY, currentX, currentY);
        ++tank.animFrame;
        if (tank.animFrame == 5) {
            tank.animFrame = 1;
        }
        tank.x += GameEngine.bulletVelocities[(tank.dir << 1) + 0];
        redirectAtTile(0, tank);
        tank.y += GameEngine.bulletVelocities[(tank.dir << 1) + 1];
        redirectAtTile(1, tank);
        // lastRoute keeps the previous node before route is recomputed, and route[0] is the
        // fallback when the tank leaves every rectangle.
        tank.lastRoute = tank.route[0];
        tank.route = nodesNear(tank.x, tank.y, tank.route[0]);
    }

    /**
     * Works in pixels. Vertical directions allow x within 2 of the target. Tests run in order, so
     * earlier ones win overlaps: y < targetY with x > targetX returns 3 before 4 is tried.
     * Anything left over, including being on the target, returns 0.
     */
    static byte directionOf(final int targetX, final int targetY, final int x, final int y) {
        if (x == targetX - 2 || x == targetX - 1 || x == targetX + 2 || x == targetX + 1 || x == targetX) {
            if (y > targetY) {
                return 6;
            }
        }
        if (x < targetX) {
            if (y > targetY) {
                return 7;
            }
        }
        if (x < targetX) {
            if (y < targetY) {
                return 1;
            }
        }
        if (x == targetX - 2 || x == targetX - 1 || x == targetX + 2 || x == targetX + 1 || x == targetX) {
            if (y < targetY) {
                return 2;
            }
        }
        if (x > targetX) {
            if (y < targetY) {
                return 3;
            }
        }
        if (x > targetX) {
            if (y == targetY - 2 || y == targetY - 1 || y == targetY + 2 || y == targetY + 1 || y == targetY) {
                return 4;
            }
        }
        if (x > targetX) {
            if (y > targetY) {
                return 5;
            }
        }
        return 0;
    }

    static byte directionWithTolerance(final int targetX, final int targetY, final int x, final int y, final int tolerance) {
        // tolerance is in pixels while the coordinates are fixed point: tolerance 3 gives a margin
        // of 768.
        final int margin = tolerance << 8;
        if (x >= targetX - margin) {
            if (x <= targetX + margin) {
                if (y > targetY) {
                    return 6;
                }
            }
        }
        if (x > targetX) {
            if (y > targetY) {
                return 5;
            }
        }
        if (x < targetX) {
            if (y > targetY) {
                return 7;
            }
        }
        if (x < targetX) {
            if (y < targetY) {
                return 1;
            }
        }
        if (x <= targetX - margin) {
            if (x <= targetX + margin) {
                if (y < targetY) {
                    return 2;
                }
            }
        }
        if (x > targetX) {
            if (y < targetY) {
                return 3;
            }
        }
        if (x > targetX) {
            if (y <= targetY - margin) {
                if (y <= targetY + margin) {
                    return 4;
                }
            }
        }
        return 0;
    }

    /**
     * Sets a boss velocity of 512 (2 pixels) toward (x, y); dx 30 and dy 40 give vx 307 and vy
     * 409. A zero distance keeps the previous velocity.
     */
    static void setVelocity(final int x, final int y, final int fromX, final int fromY, final int index) {
        final int dx = x - fromX >> 8;
        final int dy = y - fromY >> 8;
        final int length = isqrt(dx * dx + dy * dy);
        if (length == 0) {
            return;
        }
        GameEngine.bosses[index].vx = (dx << 9) / length;
        GameEngine.bosses[index].vy = (dy << 9) / length;
    }
}
