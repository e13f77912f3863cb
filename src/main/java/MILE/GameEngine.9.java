package MILE;

class GameEngine
{
    static int frameCount;
    static int mode = 0;

    static int speed = 4;

    /**
     * Fixed point with 8 fraction bits: 51200 and 65536 are 200 and 256 units, the point tested in
     * mode 5.
     */
    static int xmv = 51200;
    static int Y = 65536;

    static int activeCount2 = 0;
    static int bonus = 0;

    static Sprite[] sprites;
    static Slot[] slots;

    static int[][] blocks;

    static Cell[] cells;

    static int ttone = 3;

    static byte[] flags = {0, 0, 0, 0, 0};
    static int killCount = 0;
    static int nextPhase = 0;
    static int endingPhase = 0;
    static int bx1 = 0;

    static long timeLeft = 0;

    static byte[][] mapData;

    static int[][] targets;

    static Boss[] bosses;

    static int autoScroll = 1;

    static int activeIndex = 0;

    static int dirtyCount = 0;
    static int cooldown = 0;

    static byte bossFlag = 0;

    static int[][] bullets;

    static int gridCols = 25;
    static int fallSpeed = 25;

    static int mapIndex = 0;
    static int animStep = 0;
    /**
     * Indexed (dy+1)*3 + (dx+1) by directionTo.
     */
    static byte[] directionTable = {5, 6, 7, 4, 0, 0, 3, 2, 1};
    /**
     * Eight (x, y) pairs, read two entries at a time.
     */
    static int[] DirX = {768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443};
    static int[] reload = {28672, 290816, 12800, 10496, 15, 0};
    static int screenHeight = 0;

    static String[][] titlee;

    final static short FR[] = {32, 0, 32, 32, 0, 32, -32, 32, -32, 0, -32, -32, 0, -32, 32, -32};
    static byte soundFlag = 1;

    static int tickCounter = 0;

    static int bonusFlag = 0;
    static int frameCounter = 0;

    static int choiceFlag = 0;
    static int levelIndex = 0;

    static Renderer renderer;

    static int evadeTimer = 0;

    static int bonusCount2 = 0;
    static int lastX = 0;

    static int waveCount = 0;
    static int shotCount = 0;

    static int playerCount = 13;


    /**
     * Per-mode stage script. flags entries are set one after another and never cleared here. Each
     * stage records nextPhase and loads endingPhase, and most later stages are checked only while
     * endingPhase is 0.
     */
    static void updatePhase()
    {
        int upgradeImg = 0;
        int idx = 0;

        if(mode == 0)
        {
            if(flags[0] == 0)
            {
                if((blocks[0][5] == 0 && blocks[1][5] == 0 && blocks[2][5] == 0 && blocks[3][5] == 0 && blocks[4][5] == 0)
                        || timeLeft < 0)
                {
                    // The next stage waits until rows 5..10 of column 4 are all zero again, so
                    // blocks needs at least 11 rows.
                    flags[0] = 1;
                    nextPhase = 1;
                    endingPhase = 5;
                    for(idx = 5; idx < 11; idx++)
                    {

                        blocks[idx][5] = 20;
                        blocks[idx][4] = 1;
                    }
                }
            }
            else if(flags[0] != 0 && flags[1] == 0 && endingPhase == 0)
            {
                if((blocks[5][4] == 0 && blocks[6][4] == 0 && blocks[7][4] == 0 && blocks[8][4] == 0 && blocks[9][4] == 0 && blocks[10][4] == 0)
                        || timeLeft < 0)
                {

                    timeLeft = -1;
                    flags[1] = 1;
                    nextPhase = 2;
                    endingPhase = 5;
                }
            }
            else if(flags[0] != 0 && flags[1] != 0 && flags[2] == 0 && endingPhase == 0)
            {
                if(sprites[activeIndex].state == 1 && sprites[activeIndex].powerUps[1] == 0)
                {
                    flags[2] = 1;
                    nextPhase = 3;
                    endingPhase = 20;
                }
            }
            else if(flags[0] != 0 && flags[1] != 0 && flags[2] != 0 && flags[3] == 0 && endingPhase == 0)
            {
                if(bosses[0].active == 0 && bosses[0].y < 4096 * 2)
                {
                    flags[3] = 1;
                    nextPhase = 4;
                    endingPhase = 1;
                    // Boss 0 moves to tile column 10, one tile above 0, and sprite 0 takes the
                    // same y.
                    bosses[0].x = 4096 * 10;
                    bosses[0].y = -1 * 4096;
                    sprites[0].y = bosses[0].y;
                }
            }
            else if(flags[0] != 0 && flags[1] != 0 && flags[2] != 0 && flags[3] != 0 && flags[4] == 0 && endingPhase == 0)
            {
                if(bosses[0].active == 0 && bosses[0].y < 4096 * 7)
                {
                    flags[4] = 1;
                    nextPhase = 5;
                    endingPhase = 1;
                    autoScroll = 0;
                }

            }

            if(flags[0] == 0)
            {
                idx = 0;
                upgradeImg = 5;
            }
            else if(flags[2] == 1 && flags[3] == 0)
            {
                idx = 26 + 3;
                upgradeImg = 29 + 5;
            }
            else if(flags[3] == 1)
            {
                idx = 31 + 3;
                upgradeImg = 34 + 5;
            }
        }
        else if(mode == 2)
        {

            // mapIndex 0..9, 10..19 and 20..29 give 0, 1 and 2. At 30 or more, the previous value
            // is kept.
            if(mapIndex < 10)
            {
                bonusCount2 = 0;
            }
            else if(mapIndex < 20)
            {
                bonusCount2 = 1;
            }
            else if(mapIndex < 30)
            {
                bonusCount2 = 2;
            }

            // This stage goes straight to nextPhase 2.
            if(bonusCount2 == 2 && mapIndex == animStep && sprites[2].hp <= 0 && sprites[3].hp <= 0 && sprites[4].hp <= 0 && sprites[5].hp <= 0 && sprites[6].hp <= 0 && flags[0] == 0)
            {
                flags[0] = 1;
                nextPhase = 2;
                endingPhase = 5;
            }

            if(flags[0] != 0 && flags[1] == 0 && flags[2] == 0 && dirtyCount <= 0)
            {
                // 512*200 is 400 units.
                if(bosses[1].y < 512*200)
                {
                    bosses[1].pathIndex = bosses[1].pathStart;
                    bosses[1].active = 0;
                    sprites[0].state = 0;
                    sprites[0].moveFlags[4] = 0;
                    sprites[0].moveFlags[5] = 0;
                    flags[1] = 1;
                    flags[2] = 1;
                    nextPhase = 3;
                    endingPhase = 25;
                    autoScroll = 0;
                }
            }

            if(flags[2] == 1)
            {
                // Same five-burst pattern as in mode 6, keyed here to the endingPhase countdown,
                // with offsets of 5 units around boss 1.
                if(endingPhase == 23)spawnEffect(bosses[1].x>>8, bosses[1].y>>8, 1);
                if(endingPhase == 21)spawnEffect((bosses[1].x>>8) - 5, (bosses[1].y>>8) - 5, 1);
                if(endingPhase == 17)spawnEffect((bosses[1].x>>8) + 5, (bosses[1].y>>8) + 5, 1);
                if(endingPhase == 14)spawnEffect((bosses[1].x>>8) - 5, (bosses[1].y>>8) + 5, 1);
                if(endingPhase == 10)spawnEffect((bosses[1].x>>8) + 5, (bosses[1].y>>8) - 5, 1);
            }

            if(endingPhase == 0 && (bosses[1].y>>8) > 404 && bosses[1].active == 1)
            {
                bosses[1].active = 0;
                nextPhase = 5;
                endingPhase = 5;
            }

        }
        else if(mode == 3)
        {
            if(bosses[1].active == 1 && bosses[1].pathIndex == 1)
            {
                // targets needs at least 7 rows, though only 6 are tested below.
                for(idx = 0; idx < 0+7; idx++)
                {
                    if(bosses[1].pathX[0] == targets[idx][0] && bosses[1].pathY[0] == targets[idx][1] && targets[idx][5] != 0)
                    {
                        targets[idx][5] = 0;
                    }
                }
            }
            if(targets[0][6] == 0 && targets[1][6] == 0 && targets[2][6] == 0 && targets[3][6] == 0 && targets[4][6] == 0 && targets[5][6] == 0 && flags[0] == 0)
            {
                flags[0] = 1;
                nextPhase = 1;
                endingPhase = 5;
            }

            // Both player sprites must be inside the box from (48, 0) to (144, 64).
            if(inRect(sprites[0].x>>8, sprites[0].y>>8, 1*48, 0, 1*48+(32*3), 32*2) == 1 &&
                    inRect(sprites[1].x>>8, sprites[1].y>>8, 1*48, 0, 1*48+(32*3), 32*2) == 1 && flags[0] == 1 && flags[1] == 0)
            {
                flags[1] = 1;
                flags[2] = 1;
                nextPhase = 3;
                endingPhase = 5;
                autoScroll = 0;
            }

            // effects around boss 2 while it is inside the view
            if(inRect((bosses[2].x>>8) - TempConstants.viewX, (bosses[2].y>>8) - TempConstants.viewY, 0, 0, TempConstants.viewWidth, TempConstants.viewHeight) == 1)
            {

                // nextRandom()&5 only yields 0, 1, 4 or 5. So the modulus is 2, 3, 6 or 7, and
                // every jitter offset is one of those four values.
                if(frameCount%(2 + (nextRandom()&5)) == 0)
                {
                    spawnEffect((bosses[2].x>>8), (bosses[2].y>>8) + (10+(nextRandom()&5)), 2);
                }
                spawnEffect((bosses[2].x>>8)+(nextRandom()&5), (bosses[2].y>>8)+(2+(nextRandom()&5)), 2);
                spawnEffect((bosses[2].x>>8)-(nextRandom()&5), (bosses[2].y>>8)-(2+(nextRandom()&5)), 2);

            }
        }
        else if(mode == 4)
        {
            // bossFlag latches here and is not cleared in this method, so path points 19..24 are
            // rewritten on every later call. pathX and pathY need 25 entries. The points sit at
            // column 10, with y going from tile 70 up to 49.
            if(bosses[0].pathIndex < 19 && reload[4] <= 0)
            {
                bossFlag = (byte) 1;
            }
            if(bossFlag == 1)
            {

                bosses[0].pathX[19] = 4096*10;
                bosses[0].pathX[20] = 4096*10;
                bosses[0].pathX[21] = 4096*10;
                bosses[0].pathX[22] = 4096*10;
                bosses[0].pathX[23] = 4096*10;
                bosses[0].pathX[24] = 4096*10;

                bosses[0].pathY[19] = 4096*70;
                bosses[0].pathY[20] = 4096*67;
                bosses[0].pathY[21] = 4096*63;
                bosses[0].pathY[22] = 4096*59;
                bosses[0].pathY[23] = 4096*54;
                bosses[0].pathY[24] = 4096*49;
            }
        }
        else if(mode == 5)
        {
            if(flags[0] == 0 && (sprites[0].moveFlags[6] == 1 || sprites[1].moveFlags[6] == 1))
            {
                flags[0] = 1;
                nextPhase = 1;
                endingPhase = 5;
                sprites[0].powerUps[6] = 3;
            }
            // activeCount2 acts as a one-shot latch. Both sprites must be within 32 units (1024
            // squared) of (xmv, Y).
            if(flags[0] == 1 && activeCount2 == 0)
            {

                int tdis = distanceSquared(sprites[activeIndex].x,sprites[activeIndex].y, xmv, Y);
                int tdis2 = distanceSquared(sprites[activeIndex ^ 1].x,sprites[activeIndex ^ 1].y, xmv, Y);

                if(tdis < 1024 && tdis2 < 1024)
                {
                    activeCount2 = 1;
                    nextPhase = 2;
                    endingPhase = 1;
                }
            }
        }
        else if(mode == 6)
        {
            if(flags[0] == 0 && flags[1] == 0 && bosses[0].active == 0)
            {
                flags[0] = 1;
                flags[1] = 1;
                nextPhase = 2;
                endingPhase = 5;
                // Stage 3 below waits for cooldown to be 0.
                cooldown = 1;
                slots[0].active = 0;
                soundFlag = 0;
            }
            if(flags[0] != 0 && flags[1] != 0 && flags[2] == 0 && dirtyCount <= 0 && (bx1 <= 0) && cooldown == 0)
            {
                flags[2] = 1;
                nextPhase = 3;
                endingPhase = 5;
                autoScroll = 0;
            }

            if(dirtyCount <= 0 && gridCols > 0)
            {
                // gridCols starts at 25 and drops once per call here. That gives bursts at 23, 21,
                // 17, 14 and 10. Below 10, boss 1 enters state 5, and the counter stops at 0.
                if(gridCols == 23)spawnEffect(bosses[1].x>>8, bosses[1].y>>8, 1);
                if(gridCols == 21)spawnEffect((bosses[1].x>>8) - 5, (bosses[1].y>>8) - 5, 1);
                if(gridCols == 17)spawnEffect((bosses[1].x>>8) + 5, (bosses[1].y>>8) + 5, 1);
                if(gridCols == 14)spawnEffect((bosses[1].x>>8) - 5, (bosses[1].y>>8) + 5, 1);
                if(gridCols == 10)spawnEffect((bosses[1].x>>8) + 5, (bosses[1].y>>8) - 5, 1);

                gridCols--;
                if(gridCols < 10)
                {
                    bosses[1].state = 5;

                }

            }
            else if(bx1 <= 0 && fallSpeed > 0)
            {
                if(fallSpeed == 23)spawnEffect(bosses[2].x>>8, bosses[2].y>>8, 1);
                if(fallSpeed == 21)spawnEffect((bosses[2].x>>8) - 5, (bosses[2].y>>8) - 5, 1);
                if(fallSpeed == 17)spawnEffect((bosses[2].x>>8) + 5, (bosses[2].y>>8) + 5, 1);
                if(fallSpeed == 14)spawnEffect((bosses[2].x>>8) - 5, (bosses[2].y>>8) + 5, 1);
                if(fallSpeed == 10)spawnEffect((bosses[2].x>>8) + 5, (bosses[2].y>>8) - 5, 1);

                fallSpeed--;
                if(fallSpeed < 10)
                {
                    bosses[2].state = 5;
                }
            }


            for(idx = 0; idx < 3; idx++)
            {
                if(bosses[idx].state == 5)
                {
                    if(frameCount%(2 + (nextRandom()&5)) == 0)
                    {
                        if(idx > 0)
                        {
                            spawnEffect((bosses[idx].x>>8)+(nextRandom()&5), (bosses[idx].y>>8)+(nextRandom()&5), 2);
                            spawnEffect((bosses[idx].x>>8)-(nextRandom()&5), (bosses[idx].y>>8)-(nextRandom()&5), 2);
                            spawnEffect((bosses[idx].x>>8)+(nextRandom()&5), (bosses[idx].y>>8)-(nextRandom()&5), 2);
                            spawnEffect((bosses[idx].x>>8)-(nextRandom()&5), (bosses[idx].y>>8)+(nextRandom()&5), 2);
                        }
                        else
                        {
                            spawnEffect((bosses[idx].x>>8), (bosses[idx].y>>8) + (10+(nextRandom()&5)), 2);
                        }

                    }
                    if(endingPhase > 1 && flags[1] == 1)
                    {
                        spawnEffect((bosses[idx].x>>8)+(nextRandom()&5), (bosses[idx].y>>8)+(2+(nextRandom()&5)), 2);
                    }
                }
            }


            //bosses shoot
            if(dirtyCount > 0 && flags[0] == 1 && flags[1] == 1 && endingPhase == 0)
            {

                for(idx = 0; idx < 16; idx++)
                {
                    // A slot with [5] == 0 is free. Filling it writes 128 there.
                    if(frameCount%75 == 0 && bullets[idx][5] == 0)
                    {
                        bullets[idx][12] = playerCount - 1;
                        bullets[idx][6] = 2;
                        bullets[idx][0] = bosses[1].x;
                        bullets[idx][1] = bosses[1].y + bosses[1].shotOffsetY;
                        bullets[idx][5] = 128;
                        // This is direction pair 2 of DirX, (0, 768), scaled by 4 to (0, 3072).
                        bullets[idx][10] = DirX[4] << 2;
                        bullets[idx][11] = DirX[4+1] << 2;
                        bullets[idx][8] = 1;
                        bullets[idx][9] = 0;
                        bullets[idx][2] = 4;
                        bullets[idx][3] = 4;
                        bullets[idx][4] = 2;
                        // Bumping frameCount after a shot makes the modulus test fail for the rest
                        // of the loop. So at most one bullet spawns per call, and later
                        // frame-based timing is shifted by one.
                        frameCount++;
                    }
                }
            }
            if(bx1 > 0 && flags[0] == 1 && flags[1] == 1 && endingPhase == 0)
            {

                for(idx = 0; idx < 16; idx++)
                {
                    // If boss 1 fired this call, frameCount is already one past a multiple of 75.
                    // On a frame that is a multiple of both 75 and 100, such as 300, only boss 1
                    // fires.
                    if(frameCount%100 == 0 && bullets[idx][5] == 0)
                    {
                        bullets[idx][12] = playerCount - 1;
                        bullets[idx][6] = 2;
                        bullets[idx][0] = bosses[2].x;
                        bullets[idx][1] = bosses[2].y + bosses[2].shotOffsetY;
                        bullets[idx][5] = 128;
                        bullets[idx][10] = DirX[4] << 2;
                        bullets[idx][11] = DirX[4+1] << 2;
                        bullets[idx][8] = 1;
                        bullets[idx][9] = 0;
                        bullets[idx][2] = 4;
                        bullets[idx][3] = 4;
                        bullets[idx][4] = 2;
                        frameCount++;
                    }
                }
            }


        }

        if(mode == 4 || mode == 6 || mode == 3 || mode == 2 || mode == 0)
        {
            // bosses needs at least 6 entries. Proximity activation within 200 units happens only
            // in modes 0 and 4, and never for boss 0. Active bosses then pass their current path
            // point to updateShot.
            for(idx = 0; idx < 6; idx++)
            {

                if(bosses[idx].state != 0 )
                {
                    if(idx > 0 && (mode != 2) && (mode != 3) && (mode != 5) && (mode != 6) &&
                            distanceSquared(sprites[0].x, sprites[0].y, bosses[idx].x, bosses[idx].y) < 200*200)
                    {
                        bosses[idx].active = 1;
                    }
                    if(bosses[idx].active == 1)
                    {
                        updateShot(bosses[idx].pathX[bosses[idx].pathIndex], bosses[idx].pathY[bosses[idx].pathIndex], idx);
                    }
                }
            }
        }

    }

    // integer square root
    static int isqrt(int x)
    {
        int qp2;
        int nextIndex;
        // Bit-by-bit square root giving floor(sqrt(x)). qp2 starts at the largest power of four
        // not above x. Example: x = 10 steps qp2 through 4 and 1 and returns 3. x = 0 returns 0.
        qp2 = 1 << 30;

        while(qp2 > x) qp2 >>= 2;

        nextIndex = 0;

        while(qp2 != 0)
        {
            if(x >= nextIndex + qp2)
            {
                x -= nextIndex + qp2;
                nextIndex += qp2 << 1;
            }
            nextIndex >>= 1;
            qp2 >>= 2;
        }
        return nextIndex;
    }


    /* ------------------------------------------------------------

			common functions

	------------------------------------------------------------ */

    // center of the overlap of the areas of two cells
    static int[] midpointOf(int p1, int p2)
    {
        int[] midPoint = {0, 0};

        int x2 = cells[p2].start;
        int j2 = cells[p2].end;
        // Cell bounds are packed ints. In start, the low bits give the column, halved, and the
        // bits from 6 up give the row. Shifting by 8 and then 4 turns a tile index into fixed
        // point with 8 fraction bits and 16 units per tile. Example: start 70 gives column
        // (70&31)>>1 = 3, so x is 12288, and row 70>>6 = 1, so y is 4096.
        int xm2a = ((x2) - ((x2>>5)<<5))>>1<<8<<4;
        int j2a = (((x2>>6)<<8)<<4);
        // The right edge takes end's low 6 bits, halved, minus 15. The bottom edge is one row past
        // end's row.
        int xm2b = ((((j2) - ((j2>>6)<<6))>>1) - 16 + 1)<<8<<4;
        int j2b = ((((j2>>6) + 1)<<8)<<4);

        int x1 = cells[p1].start;
        int j1 = cells[p1].end;
        int xm1a = ((x1) - ((x1>>5)<<5))>>1<<8<<4;
        int j1a = (((x1>>6)<<8)<<4);
        int xm1b = ((((j1) - ((j1>>6)<<6))>>1) - 16 + 1)<<8<<4;
        int j1b = ((((j1>>6) + 1)<<8)<<4);

        // There is no overlap test. If the two areas are disjoint, left exceeds right and the
        // result lands midway between the facing edges.
        int left = Math.max(xm2a, xm1a);
        int right = Math.min(xm2b, xm1b);
        int top = Math.max(j2a, j1a);
        int bottom = Math.min(j2b, j1b);

        midPoint[0] = (left + right)>>1;
        midPoint[1] = (top + bottom)>>1;
        return midPoint;
    }


    /**
     * The other sprite's dead state and images are cleared. The active sprite's holding and
     * released reset together, only when both are 1.
     */
    static void releaseSpriteSlots()
    {
        if(sprites[activeIndex^1].dead == 1)
        {
            sprites[activeIndex^1].dead = 0;
            sprites[activeIndex^1].holding = 0;
            sprites[activeIndex^1].released = 0;
            sprites[activeIndex^1].image = null;
            sprites[activeIndex^1].altImage = null;
        }
        if(sprites[activeIndex].holding == 1 && sprites[activeIndex].released == 1)
        {
            sprites[activeIndex].holding = 0;
            sprites[activeIndex].released = 0;
        }

    }


    /**
     * Tests only the 16-unit box on side dir of the cell at (M3X, M3Y). 0 is left, 2 above, 4
     * right, 6 below, and odd values are the diagonals. Returns 2 + entityType on a hit, and 1
     * otherwise, including for any other dir.
     */
    static int checkAdjacent(int dir, int proBX, int proBY, int M3X, int M3Y, int entityType)
    {
        int targetFlag = 1;
        if(dir == 0 && inRect(proBX, proBY, M3X - 16, M3Y, M3X, M3Y + 16) == 1)
        {
            targetFlag = 2 + entityType;
        }
        else if(dir == 2 && inRect(proBX, proBY, M3X, M3Y - 16, M3X + 16, M3Y) == 1)
        {
            targetFlag = 2 + entityType;
        }
        else if(dir == 4 && inRect(proBX, proBY, M3X + 16, M3Y, M3X + 16 + 16, M3Y + 16) == 1)
        {
            targetFlag = 2 + entityType;
        }
        else if(dir == 6 && inRect(proBX, proBY, M3X, M3Y + 16, M3X + 16, M3Y + 16 + 16) == 1)
        {
            targetFlag = 2 + entityType;
        }
        else if(dir == 1 && inRect(proBX, proBY, M3X - 16, M3Y - 16, M3X, M3Y) == 1)
        {
            targetFlag = 2 + entityType;
        }
        else if(dir == 3 && inRect(proBX, proBY, M3X + 16, M3Y - 16, M3X + 16 + 16, M3Y) == 1)
        {
            targetFlag = 2 + entityType;
        }
        else if(dir == 5 && inRect(proBX, proBY, M3X + 16, M3Y + 16, M3X + 16 + 16, M3Y + 16 + 16) == 1)
        {
            targetFlag = 2 + entityType;
        }
        else if(dir == 7 && inRect(proBX, proBY, M3X - 16, M3Y + 16, M3X, M3Y + 16 + 16) == 1)
        {
            targetFlag = 2 + entityType;
        }

        return targetFlag;
    }


    static int distanceSquared(int X1, int Y1, int X2, int Y2)
    {
        // Positions carry 8 fraction bits, so the result is in whole units squared; 200*200 means
        // 200 units. Shifting before squaring keeps the sum in int range for deltas up to about
        // 32000 units per axis.
        int dx = (X1 - X2)>>8;
        int dy = (Y1 - Y2)>>8;
        return (dx*dx) + (dy*dy);
    }

    /**
     * Points from `to` toward `from`, because from's position is passed as the target point.
     */
    static byte directionBetween(Sprite from, Sprite to)
    {
        return directionTo(from.x, from.y, to);
    }

    /**
     * Direction from sprite toward (X, Y), looked up in a 3x3 table indexed (dy+1)*3 + (dx+1).
     */
    static byte directionTo(int X, int Y, Sprite sprite)
    {
        int diffX, diffY, rng;
        byte fid;

        // Normalize based on distance to target
        diffX = (X - sprite.x)>>8;
        diffY = (Y - sprite.y)>>8;
        rng = isqrt(diffX*diffX + diffY*diffY);
        if(rng == 0)//cant get dir if too close
        {
            return 0;
        }
        // Integer division leaves each component in -2..2. A value of 2 means that axis carries
        // the whole distance, so it is folded to 1. A component is nonzero only when it is at
        // least half the distance. Example: diff (3, 4) gives rng 5, both components 1, index 8.
        // Diff (10, 0) gives 20/10 = 2, folded to 1, index 5.
        diffX = (diffX << 1)/rng;
        diffY = (diffY << 1)/rng;
        if(diffX == -2)diffX = -1;
        if(diffX == 2)diffX = 1;
        if(diffY == -2)diffY = -1;
        if(diffY == 2)diffY = 1;

        diffX += 1;
        diffY += 1;

        fid = directionTable[(diffY * 3) + diffX];
        return fid;
    }

}
