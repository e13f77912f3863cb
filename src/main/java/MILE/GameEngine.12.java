package MILE;

class GameEngine {
    static GameCanvas canvas;
    static Sprite renderer;
    static byte soundFlag = 1;
    static byte firstFrame = 1;
    static int tickCounter = 0;
    static byte levelFlag = 0;
    static int scrollX = 0;
    static int stageTimer = 0;
    static int nextState = -1;
    static int nextPhase2 = -1;
    static int choiceFlag = 0;
    static int menuIndex = 0;
    static int cursorIndex = 0;
    static int frameCount;
    static int mode = 0;
    static int frameOffset = 0;
    static int bonus = 0;
    static int killCount = 0;
    static int endingPhase = 0;
    static int bossFlag2 = 0;
    static int effectTimer = 0;
    static int lastKeyCode = 0;
    static int alertCode = 0;
    static int focusY = 0;
    static int targetIndex = 1;
    static int spawnTimer = 0;
    static int playerCount = 13;
    static int blockCount = 5;
    static Tank[] sprites;
    static Slot[] slots;
    static Boss[] bosses;
    static int[][] bullets;
    static int[][] blocks;
    static int[] frameSchedule = {28672, 290816, 12800, 10496, 15, 0};
    static int[][] targets;
    static int[][] colorMaps;
    static Cell[] cells;
    static int targetX = 0xC800;
    static int targetY = 0x10000;
    static int difficulty2 = 1;
    static int pickupCount = 0;
    static byte[] flags = {0, 0, 0, 0, 0}; // 游戏状态标志
    static long timeLeft = 0L;//剩余时间
    static long startTime = 0L;
    static long timeLimit = 30L;//时间分配量
    static int activeIndex = 0;
    static byte[][] mapData;
    static int fallSpeed = 0x19;
    static int comboCount2 = 0;
    static final int[] cornerTable = {0, 1, 1, 2, 2, 1, 1, 0};
    static final short[] sinTable = {0, 0x30FB, 0x5A82, 0x7641, 0x7FFF, 0x7641, 0x5A82, 0x30FB, -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540};//正弦波表
    static int[][] bstable = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {0, 0}, {3, 1}, {2, 1}, {1, 1}};// 方向映射表
    static int bestScore = 0;
    static int shotY = 0;
    static int fadeTimer = 0;
    static int saveSlot = 0;
    static int screenHeight = 0;
    static String[][] labels;// 文本标签
    static int textIndex = 0;
    static String[] img = {"/G/p", "/G/o", "/F/new_w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i",
            "/F/q", "/G/v"};
    static final short[] directionOffsets = {32, 0, 32, 32, 0, 32, -32, 32, -32, 0, -32, -32, 0, -32, 32, -32};
    static Sprite[] images;
    static int respawnTimer = 0;
    static int livesLeft = 4;
    static int exitStage = 0;


    static void paintFrame() {
        int top = 0;
        int bottom = 0;// 底部坐标
        int left = 0;
        int right = 0;
        String text = ""; // 显示文本

        // The level clock starts on the first painted frame, not when the state is set up.
        if (firstFrame == 1) {
            firstFrame = 0;
            startTime = System.currentTimeMillis();
        }


        canvas.yieldCpu();


        drawMap(canvas.cameraX, canvas.cameraY, 0);

        // The condition holds only in mode 0.
        if ((mode == 0 || mode == 1 || mode == 5 || mode == 4) && mode == 0) {
            for (int idx = 0; idx < blockCount; idx++) {
                if (blocks[idx][5] > 0 && blocks[idx][5] < 20) {
                    // Sheet lookup used throughout: a pixel offset t maps to column (t/128)*16 and
                    // row t&0x7F. Example: blocks[idx][4] = 3 gives t = 256, so column 32, row 0.
                    canvas.drawSpriteWorld(images[1], blocks[idx][0] >> 8, blocks[idx][1] >> 8, 16, 16, (304 - blocks[idx][4] * 16) / 128 * 16, 304 - blocks[idx][4] * 16 & 0x7F, 0);
                }
            }
        }


        for (int idx = 0; idx < 7; idx++) {

            if (targets[idx][5] == 1) {

                if (targets[idx][4] >= 40 && targets[idx][4] <= 43) {

                    canvas.drawSpriteWorld(images[1], (targets[idx][0] >> 8) - 8, (targets[idx][1] >> 8) - 8, 16, 16, 16, 96, 0);

                } else {

                    // Kind 9 gives tile 144, so the frame is taken from column 16, row 16.
                    int tile = targets[idx][4] << 4;

                    canvas.drawSpriteWorld(images[1], (targets[idx][0] >> 8) - 8, (targets[idx][1] >> 8) - 8, 16, 16, tile / 128 * 16, tile & 0x7F, 0);

                }

            }

        }


        if (mode == 5) {

            canvas.drawSpriteWorld(images[1], (targetX >> 8) - 8, (targetY >> 8) - 8, 16, 16, 16, 112, 0);

        }


        if (mode == 4) {

            drawTileGrid();

        }


        if (mode == 2 && bosses[1].y >> 8 > 396) {

            canvas.drawSpriteWorld(images[7], 96, 400, 48, 16, 0, 16, 0);

        }


        // 敌方实体绘制

        if (mode == 4 || mode == 2 || mode == 6 || mode == 0) {

            drawMonsters(1);

        }


        //子弹绘制
        for (int idx = 0; idx < 16; idx++) {
            // Positions are 8.8 fixed point; >>8 gives pixels, e.g. 0xC800 becomes 200. bullets
            // and colorMaps must hold at least 16 rows.
            if (bullets[idx][5] != 0) {

                if (bullets[idx][4] == 0 || bullets[idx][4] == 4) {

                    // bstable[(dir+2)&7] gives the frame column and the flip. Example: dir 3 uses
                    // entry 5 {3,1}, so column 80 with flip 1.
                    canvas.drawSpriteWorld(images[0], (bullets[idx][0] >> 8) - 4, (bullets[idx][1] >> 8) - 4, 8, 8, 56 + (bstable[(bullets[idx][6] + 2) & 7][0] << 3), 36, bstable[(bullets[idx][6] + 2) & 7][1]);

                }


                if (bullets[idx][4] == 2) {

                    canvas.drawSpriteWorld(images[0], (bullets[idx][0] >> 8) - 4, (bullets[idx][1] >> 8) - 4, 8, 8, 56 + (bstable[(bullets[idx][6] + 2) & 7][0] << 3), 44, bstable[(bullets[idx][6] + 2) & 7][1]);

                }

            }


            if (colorMaps[idx][2] != 0) {

                if (colorMaps[idx][3] == 0 || colorMaps[idx][3] == 4) {

                    // colorMaps[][2] counts down and picks the frame. For type 0, 8 gives frame 0
                    // and 2 gives frame 3, and the image is lifted by half that step.
                    canvas.drawSpriteWorld(images[7], colorMaps[idx][0] - 4, colorMaps[idx][1] - ((8 - colorMaps[idx][2]) >> 1), 8, 8, 48, ((8 - colorMaps[idx][2]) >> 1) << 3, 0);

                }


                if (colorMaps[idx][3] == 1) {

                    // Type 1 frames assume the counter stays within 1..4.
                    canvas.drawSpriteWorld(images[8], (colorMaps[idx][0] - 16) + 5, colorMaps[idx][1] - 8, 22, 16, 0, (4 - colorMaps[idx][2]) << 4, 0);

                }


                if (colorMaps[idx][3] == 2) {

                    canvas.drawSpriteWorld(images[12], colorMaps[idx][0] - 4, colorMaps[idx][1] - 4, 8, 8, (6 - colorMaps[idx][2]) >> 1 << 3, 0, 0);

                }

            }

        }

        if (mode == 1 || mode == 5 && flags[1] == 1) {

            // lastKeyCode counts down once per paint. Above 15 it focuses target 1, 11..15 target
            // 2 and 6..10 target 3; at 5 or below it focuses the active tank.
            if (lastKeyCode > 0) {

                if (lastKeyCode > 5) {

                    targetIndex = 3;

                }


                if (lastKeyCode > 10) {

                    targetIndex = 2;

                }


                if (lastKeyCode > 15) {

                    targetIndex = 1;

                }


                if (flags[3] == 1) {

                    // Both player tanks get timer 4 for the whole countdown.
                    sprites[activeIndex].timer = 4;

                    sprites[activeIndex ^ 1].timer = 4;

                }


                if (lastKeyCode > 5) {

                    alertCode = (targets[targetIndex][0] >> 8) - canvas.cameraX;

                    focusY = (targets[targetIndex][1] >> 8) - canvas.cameraY;

                } else {

                    alertCode = (sprites[activeIndex].posX >> 8) - canvas.cameraX;

                    focusY = (sprites[activeIndex].posY >> 8) - canvas.cameraY;

                }


                // An effect fires at each multiple of 5, e.g. 15, 10 and 5, so a target hit is
                // shown before the focus moves on.
                if (lastKeyCode % 5 == 0) {

                    if (lastKeyCode > 5) {

                        spawnEffect(targets[targetIndex][0] >> 8, targets[targetIndex][1] >> 8, 1);

                        targets[targetIndex][5] = 2;

                        // A target kind of 40..43 names a partner at index kind-37, e.g. kind 41
                        // is index 4, so both are marked 2 together. Kinds outside that range
                        // would index outside targets.
                        targets[targets[targetIndex][4] + 3 - 40][5] = 2;

                    } else {

                        spawnEffect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8, 1);

                    }

                }


                lastKeyCode--;


                // The countdown ends here. flags[3] decides between advancing mode and loading the
                // next level, or going back to state 1.
                if (lastKeyCode == 0) {

                    if (flags[3] == 1) {
                        mode++;

                        resetTank();
                        // 初始化游戏状态
                        frameOffset = 0;
                        flags[0] = 0;
                        flags[1] = 0;
                        flags[2] = 0;
                        flags[3] = 0;
                        flags[4] = 0;
                        // 触发新关卡加载
                        choiceFlag = 1;
                        nextPhase2 = 2;
                        nextState = 3;
                        canvas.flushScreen();

                        exitStage = 1;

                        // images[2] and images[11] are loaded after reloadImages, so these two
                        // come from img[2] and img[11] for the new stage.
                        reloadImages();

                        images[2] = canvas.loadSprite(images[2], img[2]);

                        images[11] = canvas.loadSprite(images[11], img[11]);

                    } else {

                        flags[0] = 0;

                        flags[1] = 0;

                        flags[2] = 0;

                        flags[3] = 0;

                        flags[4] = 0;


                        reloadImages();

                        loadMenuImages();

                        nextState = 1;

                        exitStage = 0;

                    }

                }

            } else {

                alertCode = (sprites[activeIndex].posX >> 8) - canvas.cameraX;

                int centerY = (sprites[activeIndex].posY >> 8) - canvas.cameraY;

                // Adds the top bar height so the spotlight lines up with the letterboxed view.
                focusY = centerY + (canvas.screenHeight - canvas.viewHeight >> 1);

            }


            // 84x84 spotlight window around (alertCode, focusY). right is +41 because the right
            // corners are drawn from alertCode-1 and are 42 wide.
            top = focusY - 42;

            bottom = focusY + 42;

            left = alertCode - 42;

            right = alertCode + 41;

        }



        for (int idx = 0; idx < playerCount; idx++) {

            // Only tanks whose pixel position falls on screen are drawn. A timer of 4 hides a
            // tank, except in mode 1 and except for the two player tanks in mode 6.
            if (sprites[idx].timer > 0 && inRect((sprites[idx].posX >> 8) - canvas.cameraX, (sprites[idx].posY >> 8) - canvas.cameraY, 0, 0, canvas.screenWidth, canvas.screenHeight) == 1) {

                if (mode == 6) {

                    if (idx < 2) {

                        if (bosses[0].blink == 0) {

                            drawPiece((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                        }

                    } else if (sprites[idx].timer != 4) {

                        drawPiece((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                    }

                } else if (mode == 1) {

                    drawPiece((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                } else if (sprites[idx].timer != 4) {

                    drawPiece((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                }


            } else if (idx >= 2 && sprites[idx].timer > -6 && sprites[idx].timer < 0) {

                canvas.drawSpriteWorld(images[1], (sprites[idx].posX >> 8) - 8, ((sprites[idx].posY >> 8) - 4) - 8, 16, 16, 32, 16, 0);

            }

        }


        if (mode == 6 || mode == 3 || mode == 5) {

            drawMonsters(2);

            for (int idx = 0; idx < 16; idx++) {

                if (colorMaps[idx][2] != 0) {

                    if (colorMaps[idx][3] == 2) {

                        canvas.drawSpriteWorld(images[12], colorMaps[idx][0] - 4, colorMaps[idx][1] - 4, 8, 8, (6 - colorMaps[idx][2]) >> 1 << 3, 0, 0);

                    } else if (colorMaps[idx][3] == 1) {

                        canvas.drawSpriteWorld(images[8], (colorMaps[idx][0] - 16) + 5, colorMaps[idx][1] - 8, 22, 16, 0, (4 - colorMaps[idx][2]) << 4, 0);

                    }

                }

            }

        }



        for (int idx = 0; idx < 6; idx++) {

            // Toggles once per paint, so it alternates every frame.
            bosses[idx].frameFlip = bosses[idx].frameFlip ^ 1;

        }



        if (mode == 1 || mode == 5 && flags[1] == 1) {

            if (difficulty2 == 1) {

                canvas.drawSpriteWorld(images[1], (targetX >> 8) - 8, (targetY >> 8) - 8, 16, 16, 16, 80, 0);

            }


            // 聚光灯以外的区域涂黑
            canvas.fillRect(0, 0, canvas.screenWidth, top, -16777216);

            canvas.fillRect(0, bottom, canvas.screenWidth, canvas.screenHeight - bottom, -16777216);

            canvas.fillRect(0, top, left, bottom - top, -16777216);

            canvas.fillRect(right, top, canvas.screenWidth - right, bottom - top, -16777216);

            canvas.drawSpriteFlipped(images[3], alertCode - 42, focusY - 42, 42, 42, 0, 0, 0);

            canvas.drawSpriteFlipped(images[3], alertCode - 42, focusY, 42, 42, 0, 0, 2);

            canvas.drawSpriteFlipped(images[3], alertCode - 1, focusY - 42, 42, 42, 0, 0, 1);

            canvas.drawSpriteFlipped(images[3], alertCode - 1, focusY, 42, 42, 0, 0, 3);

        }



        for (int idx = 0; idx < 16; idx++) {

            if (bullets[idx][5] != 0 && bullets[idx][4] == 1) {

                // cornerTable[7 - state] needs bullets[idx][5] in 0..7, which gives frames
                // 0,1,1,2,2,1,1,0.
                int tile = (bullets[idx][9] / 3) >> 11;

                canvas.drawSpriteWorld(images[7], (bullets[idx][0] >> 8) - 8, ((bullets[idx][1] >> 8) - tile) - 8, 16, 16, cornerTable[7 - bullets[idx][5]] << 4, 0, 0);

            }

        }



        if (sprites[activeIndex].targetId != -1 && sprites[activeIndex].state == 4) {

            canvas.drawSpriteFlipped(images[1], bestScore - 8, shotY - 8, 16, 16, 0, 48, 0);

        }


        // Letterbox bars of (screenHeight - viewHeight)/2 each. Example: 320 and 288 give 16-pixel
        // bars. The HUD is drawn after them, so it stays on top.
        canvas.fillRect(0, 0, canvas.screenWidth, (canvas.screenHeight - canvas.viewHeight) >> 1, -16777216);

        canvas.fillRect(0, canvas.screenHeight - ((canvas.screenHeight - canvas.viewHeight) >> 1), canvas.screenWidth, (canvas.screenHeight - canvas.viewHeight) >> 1, -16777216);



        if ((mode == 0 || mode == 1 || mode == 5 || mode == 4) && mode == 0) {

            if (endingPhase == 0) {

                // Whole seconds left, truncated. Example: 30 - 12500/1000 = 18. Nothing is drawn
                // once it goes negative.
                timeLeft = timeLimit - ((System.currentTimeMillis() - startTime) / 1000L);

            }


            if (timeLeft >= 0L && endingPhase == 0 && flags[1] != 1) {

                drawText("" + timeLeft, canvas.screenWidth >> 1, 5, 2);

            }

        }


        if (mode == 5 && flags[2] == 1) {

            if (endingPhase == 0 && lastKeyCode == 0) {

                timeLeft = timeLimit - ((System.currentTimeMillis() - startTime) / 1000L);

            }


            if (timeLeft >= 0L && endingPhase == 0) {

                drawText("" + timeLeft, canvas.screenWidth >> 1, 5, 2);

            }

        }



        if (soundFlag == 0) {

            int iconFrame;

            if (sprites[activeIndex].state < 20) {

                iconFrame = sprites[activeIndex].state << 4;

            } else {

                iconFrame = 0;

            }


            canvas.drawSpriteFlipped(images[1], canvas.screenWidth - 1 - 16, 1, 16, 16, 16, 64, 0);

            // The icon slot background is drawn first and the item frame over it. Example: state 3
            // gives 48, so column 0, row 48.
            canvas.drawSpriteFlipped(images[1], canvas.screenWidth - 1 - 16, 1, 16, 16, (iconFrame / 128) * 16, iconFrame & 0x7F, 0);

            int iconFrame2;

            if (sprites[activeIndex].itemType == 0) {

                iconFrame2 = 160;

            } else {

                iconFrame2 = 176;

            }


            canvas.drawSpriteFlipped(images[1], canvas.screenWidth - 1 - 32, 1, 16, 16, 16, 64, 0);

            canvas.drawSpriteFlipped(images[1], canvas.screenWidth - 1 - 32, 1, 16, 16, (iconFrame2 / 128) * 16, iconFrame2 & 0x7F, 0);



            // The inactive tank's frame is drawn first at (9,5), so the active one at (1,1)
            // overlaps it.
            if (activeIndex == 0) {

                if (bossFlag2 == 1) {

                    drawFrame(9, 5, 1, sprites[1].health);

                }

                drawFrame(1, 1, 0, sprites[0].health);

            } else {

                drawFrame(9, 5, 0, sprites[0].health);

                if (bossFlag2 == 1) {
                    drawFrame(1, 1, 1, sprites[1].health);

                }

            }


            if (activeIndex == 1) {

                drawText("JUNIOR", 1, 28, 1);

                if (sprites[1].state < 4) {

                    drawText("" + sprites[1].ammo[sprites[1].state], canvas.screenWidth - 1 - 16, 20, 1);

                }

            } else {

                drawText("RAGMAN", 1, 28, 1);

                if (sprites[0].state < 4 || sprites[0].state == 6) {

                    drawText("" + sprites[0].ammo[sprites[0].state], canvas.screenWidth - 1 - 16, 20, 1);

                }

            }

        } else {

            if (bossFlag2 == 1) {

                drawFrame(-14, (canvas.screenHeight - ((canvas.screenHeight - canvas.viewHeight) >> 1)) - 23, 1, sprites[1].health);

            }

            drawFrame(-22, (canvas.screenHeight - ((canvas.screenHeight - canvas.viewHeight) >> 1)) - 27, 0, sprites[0].health);

        }



        if (sprites[activeIndex].state < 4) {

            drawText("" + sprites[activeIndex].ammo[sprites[activeIndex].state], canvas.screenWidth - 1 - 16, 20, 1);

        }


        // Blinks every other frame while either player tank has health below 5.
        if (mode != 0 && (sprites[activeIndex].health < 5 || sprites[activeIndex ^ 1].health < 5) && frameCount % 2 == 0) {

            text = labels[4][4] + "!";

            // Centres the text, assuming glyphs 8 wide: length*4 is half its width.
            drawText(text, (canvas.screenWidth >> 1) - (text.length() << 2), canvas.screenHeight - 25, 1);

        }



        if (comboCount2 > 1 && frameCount % 2 == 0) {

            drawText(labels[4][2], (canvas.screenWidth >> 1) - (labels[4][2].length() << 2), canvas.screenHeight - 17, 1);

            drawText(labels[4][7], (canvas.screenWidth >> 1) - (labels[4][7].length() << 2), canvas.screenHeight - 9, 1);

        } else if (comboCount2 == 1 && frameCount % 2 == 0) {

            drawText(labels[4][3], (canvas.screenWidth >> 1) - (labels[4][3].length() << 2), canvas.screenHeight - 17, 1);

            drawText(labels[4][8], (canvas.screenWidth >> 1) - (labels[4][8].length() << 2), canvas.screenHeight - 9, 1);

        }

    }



    /**
     * pass 1 draws kind 4 and pass 2 draws kind 0; kinds 1 to 3 are drawn on either pass. Each
     * body is a left half plus its mirror, flip 1.
     */
    static void drawMonsters(int pass) {

        int spare2 = 0;

        int spare3 = 0;

        int spare4 = 0;

        int spare5 = 0;

        int spare6 = 0;

        int spare7 = 0;

        int spare8 = 0;

        int spare9 = 0;

        int spare10 = 0;

        int spare11 = 0;

        int spare12 = 0;


        for (int boss = 0; boss < 6; boss++) {

            if (bosses[boss].alive != 0) {

                if (bosses[boss].kind == 0 && pass == 2) {

                    if (mode == 3) {

                        if ((distanceSquared(bosses[1].x, bosses[1].y, bosses[1].targetX[0], bosses[1].targetY[0]) >> 8) != 0) {

                            saveSlot = 16;

                            screenHeight = 8;

                        } else {

                            saveSlot = 4;

                            screenHeight = 2;

                        }

                    } else {

                        // Offset grows with stage progress. Example: a difference of 3 gives 24
                        // and 12; 4 or more gives 16 and 8.
                        int stageDiff = bosses[boss].stage - bosses[boss].baseStage;

                        if (stageDiff < 4) {

                            saveSlot = stageDiff << 3;

                            screenHeight = stageDiff << 2;

                        } else {

                            saveSlot = 16;

                            screenHeight = 8;

                        }

                    }


                    // This draw routine writes state: it keeps the timer at 5 or above while the
                    // boss is drawn.
                    if (bosses[boss].timer < 5) {

                        bosses[boss].timer = 7;

                    }


                    if (bosses[boss].blink == 1) {

                        canvas.drawSpriteWorld(images[6], ((bosses[boss].x >> 8) - 8) - saveSlot, ((bosses[boss].y >> 8) - 13) + screenHeight, 8, 26, 0, 71, 0);

                        canvas.drawSpriteWorld(images[6], (bosses[boss].x >> 8) - saveSlot, ((bosses[boss].y >> 8) - 13) + screenHeight, 8, 26, 0, 71, 1);

                    }


                    canvas.drawSpriteWorld(images[6], (bosses[boss].x >> 8) - 14, (bosses[boss].y >> 8) - 20, 14, 41, 0, 0, 0);

                    canvas.drawSpriteWorld(images[6], bosses[boss].x >> 8, (bosses[boss].y >> 8) - 20, 14, 41, 0, 0, 1);

                    if (bosses[boss].blink == 1 && frameCount % 2 == 0) {

                        canvas.drawSpriteWorld(images[6], (bosses[boss].x >> 8) - 14, (bosses[boss].y >> 8) - 22, 14, 40, 0, 41, 0);

                        canvas.drawSpriteWorld(images[6], bosses[boss].x >> 8, (bosses[boss].y >> 8) - 22, 14, 40, 0, 41, 1);

                    }

                }



                if (bosses[boss].kind == 1) {

                    canvas.drawSpriteWorld(images[5], (bosses[boss].x >> 8) - 13, (bosses[boss].y >> 8) - 19, 13, 36, 0, 0, 0);

                    canvas.drawSpriteWorld(images[5], bosses[boss].x >> 8, (bosses[boss].y >> 8) - 19, 13, 36, 0, 0, 1);

                }



                if (bosses[boss].kind == 2) {

                    canvas.drawSpriteWorld(images[5], bosses[boss].x >> 8, bosses[boss].y >> 8, 5, 38, 13, 0, 0);

                    canvas.drawSpriteWorld(images[5], (bosses[boss].x >> 8) + 5, bosses[boss].y >> 8, 5, 38, 13, 0, 1);

                }



                if (bosses[boss].kind == 3) {

                    canvas.drawSpriteWorld(images[4], (bosses[boss].x >> 8) - 11, (bosses[boss].y >> 8) - 13, 11, 26, 0, 0, 0);

                    canvas.drawSpriteWorld(images[4], bosses[boss].x >> 8, (bosses[boss].y >> 8) - 13, 11, 26, 0, 0, 1);

                }



                if (bosses[boss].kind == 4 && pass == 1) {

                    canvas.drawSpriteWorld(images[4], (bosses[boss].x >> 8) - 14, (bosses[boss].y >> 8) - 19, 14, 34, 0, 26, 0);

                    canvas.drawSpriteWorld(images[4], bosses[boss].x >> 8, (bosses[boss].y >> 8) - 19, 14, 34, 0, 26, 1);

                }



                if (slots[0].active != 0) {

                    // Pairs of 8.8 offsets, x at angle*2 and y at angle*2+1. The 72 entries allow
                    // angle values 0..35 only.
                    int[] offsets = {0x8200, 0, 0x8000, 0x1600, 0x7A00, 0x2C00,

                            0x7000, 0x4100, 0x6300, 0x5300, 0x5300, 0x6300,

                            0x4100, 0x7000, 0x2C00, 0x7A00, 0x1600, 0x8000,

                            0, 0x8200, -5632, 0x8000, -11264, 0x7A00, -16640, 0x7000,

                            -21248, 0x6300, -25344, 0x5300, -28672, 0x4100, -31232, 0x2C00,

                            -32768, 0x1600, -33280, 0, -32768, -5632, -31232, -11264,

                            -28672, -16640, -25344, -21248, -21248, -25344, -16640, -28672,

                            -11264, -31232, -5632, -32768, 0, -33280, 5632, -32768,

                            11264, -31232, 16640, -28672, 21248, -25344, 25344, -21248,

                            28672, -16640, 31232, -11264, 32768, -5632};

                    bestScore = ((slots[0].x >> 8) - canvas.cameraX) + (offsets[slots[0].angle << 1] >> 8);

                    shotY = ((slots[0].y >> 8) - canvas.cameraY) + (offsets[(slots[0].angle << 1) + 1] >> 8);


                    // 指示器超出可视区域时沿连线裁剪到边界
                    if (bestScore > canvas.viewWidth) {

                        int slotX = (slots[0].x >> 8) - canvas.cameraX;

                        int slotY = (slots[0].y >> 8) - canvas.cameraY;

                        int prevX = bestScore;

                        int prevY = shotY;

                        int viewW = canvas.viewWidth;

                        int viewTop = canvas.offsetY;

                        int viewW2 = canvas.viewWidth;

                        int viewBottom = canvas.offsetY + canvas.viewHeight;

                        // With viewW equal to viewW2 the edge is the vertical line x = viewWidth,
                        // and ratio is the 8.8 fraction of the slot-to-marker segment that lies
                        // before that edge. Example: slotX 100, prevX 300, viewWidth 240 gives
                        // ratio (140<<8)/200 = 179, so bestScore = 100 + (179*200 >> 8) = 239.
                        int ratio = (((viewW2 - viewW) * (slotY - viewTop) - ((viewBottom - viewTop) * (slotX - viewW))) << 8) / (((viewBottom - viewTop) * (prevX - slotX)) - ((viewW2 - viewW) * (prevY - slotY)));

                        bestScore = slotX + ((ratio * (prevX - slotX)) >> 8);

                        shotY = slotY + ((ratio * (prevY - slotY)) >> 8);

                    }



                    if (bestScore <= 0) {

                        int slotX = (slots[0].x >> 8) - canvas.cameraX;

                        int slotY = (slots[0].y >> 8) - canvas.cameraY;

                        int prevX = bestScore;

                        int prevY = shotY;

                        int zeroX = 0;

                        int viewTop2 = canvas.offsetY;

                        int zeroY = 0;

                        int viewBottom2 = canvas.offsetY + canvas.viewHeight;

                        // Same clip against the left edge x = 0, where ratio2 reduces to (-slotX
                        // << 8) / (prevX - slotX). Y is scaled by the same fraction so the marker
                        // stays on the line toward the slot.
                        int ratio2 = (((zeroY - zeroX) * (slotY - viewTop2) - ((viewBottom2 - viewTop2) * (slotX - zeroX))) << 8) / (((viewBottom2 - viewTop2) * (prevX - slotX)) - ((zeroY - zeroX) * (prevY - slotY)));

                        bestScore = slotX + ((ratio2 * (prevX - slotX)) >> 8);

                        shotY = slotY + ((ratio2 * (prevY - slotY)) >> 8);

                    }



                    int shotYNow = shotY;

                    // Clamping Y by 8 keeps the 16x16 marker, drawn later at bestScore-8, shotY-8,
                    // inside the view band. X is not clamped here.
                    if (shotYNow > (canvas.offsetY + canvas.viewHeight) - 8) {

                        shotY = (canvas.offsetY + canvas.viewHeight) - 8;

                    }


                    int shotY3 = shotY;

                    if (shotY3 < canvas.offsetY + 8) {

                        shotY = canvas.offsetY + 8;

                    }

                }

            }

        }

    }



    /**
     * frameSchedule[4] == 0 runs once: it spawns twelve effects on a 3x4 grid spaced 14 by 9, then
     * sets -1 so it never repeats. A positive value draws the grid each frame, switching between
     * rows 39 and 48.
     */
    static void drawTileGrid() {

        if (frameSchedule[4] == 0) {

            if (frameCount % 4 == 0) {

                frameSchedule[5]++;

            }


            // Capped at 2.
            if (frameSchedule[5] > 2) {

                frameSchedule[5] = 2;

            }


            for (int row = 0; row < 4; row++) {

                for (int col = 0; col < 3; col++) {

                    spawnEffect((frameSchedule[0] >> 8) + (col * 14), (frameSchedule[1] >> 8) + (row * 9), 1);

                }

            }


            frameSchedule[4] = -1;

        }


        if (frameSchedule[4] > 0) {

            int frameRow;

            if (frameCount % 2 == 0) {

                frameRow = 39;

            } else {

                frameRow = 48;

            }


            for (int row = 0; row < 4; row++) {

                for (int col = 0; col < 3; col++) {

                    canvas.drawSpriteWorld(images[5], (frameSchedule[0] >> 8) + (col * 14), (frameSchedule[1] >> 8) + (row * 9), 14, 9, 0, frameRow, 0);

                }

            }

        }

    }
}
