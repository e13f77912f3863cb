package MILE;

// Static game state, menus and rendering.
class GameEngine {
    static GameCanvas canvas;
    static byte inputReady = 1;
    static byte hitFlag = 0;
    static int scoreTotal = 0;
    static int lastKey = 0;
    static int frameCounter = 0;
    static int scrollX = 0;
    static int nextState = -1;
    static int nextPhase2 = -1;
    static int choiceFlag = 0;
    static int spawnTimer = 0;
    static int cursor = 0;
    static int frameCount;
    static int bonusCount = 0;
    static int levelIndex = 0;
    static int frameOffset = 0;
    static int hintCount = 0;
    static int hitCount2 = 0;
    static int endingPhase = 0;
    static int mode = 0;
    static int bossFlag2 = 0;
    static int evadeTimer = 0;
    static String[] labelNames;
    static int scrollY = 0;
    static int bestScore2 = 0;
    static SoundChannel[] sprites;
    static RotationState[] slots;
    static PlayerState[] bosses;
    static BitBuffer[] cells;
    static int targetX = 51200;
    /**
     * There are five flags; showStatus pairs each one with labelNames[10..14].
     */
    static byte[] flags = {0, 0, 0, 0, 0};
    static long timeLeft = 0L;
    static long startTime = 0L;
    static long timeLimit = 30L;
    static int menuIndex = 0;
    static byte[][] mapData;
    static int saveSlot = 0;
    static int dirtyCount = 0;
    static int bombTimer = 0;
    static int gridCols = 25;
    static int targetY = 25;
    static int[] hitWidths;
    static int mapIndex = 0;
    static int hitCount = 0;
    static int nextPhase = 0;
    static int gameMode = 0;
    static String[][] labels;
    static int difficulty = 1;
    static int activeCount2 = 0;
    static int bigLimit = 4096;
    static int maxHeight = 1024;
    static int lastIndex = -1;
    /**
     * There are 13 paths, one for each image slot that reloadImages frees. Slots 2, 10 and 11 are
     * the glyph sheets used by drawText.
     */
    static String[] imagePaths = new String[]{"/G/p", "/G/o", "/F/new_w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i", "/F/q", "/G/v"};
    /**
     * These are eight (x, y) pairs made of 0 and ±32, going round in 45-degree steps starting from
     * (32, 0).
     */
    static final short[] cosTable = new short[]{32, 0, 32, 32, 0, 32, -32, 32, -32, 0, -32, -32, 0, -32, 32, -32};
    static Sprite[] tileSprites;
    static Sprite[] images;
    static Sprite renderer;
    static Sprite cursorImage;
    static int selected = 0;
    static int speed = 4;
    static int exitStage = 0;
    static int iconCount = 0;

    static void initLevelData() {
        evadeTimer = 1;
        bosses[0].left = 22528;
        bosses[0].top = 700416;
        bosses[0].right = 7680;
        bosses[0].bottom = 10240;
        bosses[0].width = 2;
        bosses[0].height = 6;
        bosses[0].speed = 0;
        // Animation slot 0 starts 2048 above boss 0.
        setAnimFrame(0, bosses[0].left, bosses[0].top - 2048, 16, 2, 27, 1, 1);
        setSpriteState(0, slots[0].tempA, slots[0].tempB, 2, 6, 4, 10);
        sprites[0].lastNote = 0;
        sprites[0].wavetable[4] = 1;
        bossFlag2 = 1;
        setSpriteState(1, sprites[0].volume, sprites[0].pitch + 4096, 1, 6, 0, 10);
        bosses[0].lives = 9;
        // history and weights are sized from lives, so lives must stay at least 9 for the nine
        // writes below.
        bosses[0].history = new int[bosses[0].lives];
        bosses[0].history[0] = 22528;
        bosses[0].history[1] = 22528;
        bosses[0].history[2] = 22528;
        bosses[0].history[3] = 24576;
        bosses[0].history[4] = 20480;
        bosses[0].history[5] = 16384;
        bosses[0].history[6] = 20480;
        bosses[0].history[7] = 20480;
        bosses[0].history[8] = 16384;
        bosses[0].weights = new int[bosses[0].lives];
        bosses[0].weights[0] = 409600;
        bosses[0].weights[1] = 204800;
        bosses[0].weights[2] = 163840;
        bosses[0].weights[3] = 135168;
        bosses[0].weights[4] = 122880;
        bosses[0].weights[5] = 110592;
        bosses[0].weights[6] = 98304;
        bosses[0].weights[7] = 90112;
        bosses[0].weights[8] = 73728;
        bosses[0].direction = 1;
        bosses[0].score = 0;
        bosses[0].coins = 0;
        setAnimFrame(1, 43008, 583680, 7, 27, 18, 1, 1);
        setAnimFrame(2, 34816, 485376, 7, 27, 18, 1, 1);
        setAnimFrame(3, 14336, 456704, 0, 18, 9, 1, 1);
        setAnimFrame(4, 38912, 362496, 7, 27, 18, 1, 1);
        setAnimFrame(5, 38912, 247808, 7, 27, 18, 1, 1);
        setAnimFrame(6, 10240, 100352, 27, 9, 0, 1, 1);
        setAnimFrame(7, 6144, 26624, 27, 9, 0, 1, 1);
        setAnimFrame(8, 22528, 34816, 7, 27, 18, 1, 1);
        setAnimFrame(9, 38912, 30720, 0, 18, 9, 1, 1);
        for (int i = 1; i < 10; i++) {
            // Sprites 2-10 take their positions from animation slots 1-9, and lastNote keeps the
            // slot index.
            setSpriteState(i + 1, slots[i].tempA, slots[i].tempB, 2, 0, 4, 2);
            sprites[i + 1].lastNote = i;
            sprites[i + 1].wavetable[4] = 1;
        }
        // These overrides must come after the loop, because setSpriteState writes the channel
        // field and would overwrite them.
        sprites[2].channel = 4;
        sprites[3].channel = 4;
        sprites[4].channel = 2;
        sprites[5].channel = 4;
        sprites[6].channel = 4;
        sprites[8].channel = 2;
        sprites[9].channel = 2;
        sprites[10].channel = 2;
        setSpriteState(11, 10240, 677888, 1, 0, 0, 1);
        setSpriteState(12, 38912, 657408, 1, 4, 0, 1);
        setSpriteState(13, 6144, 653312, 1, 0, 0, 1);
        setSpriteState(14, 6144, 641024, 1, 0, 0, 1);
        setSpriteState(15, 38912, 624640, 1, 4, 0, 1);
        setSpriteState(16, 6144, 604160, 1, 1, 0, 1);
        setSpriteState(17, 38912, 567296, 1, 4, 0, 1);
        mapIndex = 0;
        hitCount = 56;
        // hitCount must equal the number of entries written below. Entries come in pairs: even
        // entries lie between 2048 and 43008, and odd entries decrease from 542720.
        hitWidths = new int[hitCount];
        hitWidths[0] = 34816;
        hitWidths[1] = 542720;
        hitWidths[2] = 10240;
        hitWidths[3] = 530432;
        hitWidths[4] = 14336;
        hitWidths[5] = 518144;
        hitWidths[6] = 38912;
        hitWidths[7] = 497664;
        hitWidths[8] = 34816;
        hitWidths[9] = 468992;
        hitWidths[10] = 10240;
        hitWidths[11] = 444416;
        hitWidths[12] = 22528;
        hitWidths[13] = 432128;
        hitWidths[14] = 22528;
        hitWidths[15] = 411648;
        hitWidths[16] = 43008;
        hitWidths[17] = 403456;
        hitWidths[18] = 10240;
        hitWidths[19] = 395264;
        hitWidths[20] = 38912;
        hitWidths[21] = 387072;
        hitWidths[22] = 34816;
        hitWidths[23] = 346112;
        hitWidths[24] = 34816;
        hitWidths[25] = 329728;
        hitWidths[26] = 6144;
        hitWidths[27] = 305152;
        hitWidths[28] = 43008;
        hitWidths[29] = 292864;
        hitWidths[30] = 43008;
        hitWidths[31] = 264192;
        hitWidths[32] = 6144;
        hitWidths[33] = 260096;
        hitWidths[34] = 10240;
        hitWidths[35] = 215040;
        hitWidths[36] = 38912;
        hitWidths[37] = 202752;
        hitWidths[38] = 2048;
        hitWidths[39] = 182272;
        hitWidths[40] = 2048;
        hitWidths[41] = 169984;
        hitWidths[42] = 34816;
        hitWidths[43] = 120832;
        hitWidths[44] = 38912;
        hitWidths[45] = 92160;
        hitWidths[46] = 14336;
        hitWidths[47] = 18432;
        hitWidths[48] = 34816;
        hitWidths[49] = 18432;
        hitWidths[50] = 18432;
        hitWidths[51] = 10240;
        hitWidths[52] = 30720;
        hitWidths[53] = 10240;
        hitWidths[54] = 10240;
        hitWidths[55] = 2048;
        dirtyCount = 15;
        bosses[1].width = 1;
        bosses[1].height = 6;
        bosses[1].speed = 4;
        bosses[1].right = 6144;
        bosses[1].bottom = 7168;
        bosses[1].direction = 0;
        bosses[1].score = 0;
        bosses[1].coins = 0;
        bombTimer = 15;
        bosses[2].width = 1;
        bosses[2].height = 6;
        bosses[2].speed = 4;
        bosses[2].right = 6144;
        bosses[2].bottom = 7168;
        bosses[2].direction = 0;
        bosses[2].score = 0;
        bosses[2].coins = 0;
        // Bosses 1 and 2 differ only in their left position.
        bosses[1].left = 16384;
        bosses[1].top = 22528;
        bosses[2].left = 32768;
        bosses[2].top = 22528;
        gridCols = 25;
        targetY = 25;
    }

    static void setSpriteState(int channel, int velocity, int releaseTime, int pitch, int wave2, int wave1, int sampleRate) {
        SoundChannel entry = sprites[channel];
        // The start and current values begin equal: velocity goes into both envelope and volume,
        // and releaseTime into both phase and pitch. pitch and wave1 are cut to a byte.
        sprites[channel].envelope = velocity;
        entry.volume = velocity;
        entry = sprites[channel];
        sprites[channel].phase = releaseTime;
        entry.pitch = releaseTime;
        sprites[channel].pan = (byte) pitch;
        sprites[channel].channel = wave2;
        sprites[channel].release = (byte) wave1;
        sprites[channel].sampleRate = sampleRate;
    }

    static void setAnimFrame(int frameId, int width, int height, int waveLimit, int funcLimit, int repeats, int frequency, int durationFraction) {
        slots[frameId].tempA = width;
        slots[frameId].tempB = height;
        slots[frameId].lowerTarget = waveLimit;
        slots[frameId].upperTarget = funcLimit;
        slots[frameId].angle = repeats;
        slots[frameId].spareB = frequency;
        slots[frameId].spareF = durationFraction;
        // count is reset from limit, so limit must be set before this is called.
        slots[frameId].count = slots[frameId].limit;
    }

    // Returns 1 when the cell's packed range overlaps the range packed in width/height, else 0.
    static int overlapsView(int frameIndex, int width, int height) {
        // The packed values hold two fields: for the minimum, bits 0-4 halved and bits 6 and up;
        // for the maximum, bits 0-5 halved minus 15 and bits 6 and up plus one. Each step is 4096
        // units. For example, width 70 gives lowMin 3*4096 = 12288 and highMin 1*4096 = 4096.
        // Height 100 gives lowMax (18-15)*4096 = 12288 and highMax 2*4096 = 8192.
        int lowMin = (width - (width >> 5 << 5) >> 1 << 8) * 16;
        int highMin = (width >> 6 << 8) * 16;
        int lowMax = (height - (height >> 6 << 6) >> 1) - 16 + 1 << 8;
        int highMax = (height >> 6) + 1 << 8;
        lowMax *= 16;
        highMax *= 16;
        int cellPos = cells[frameIndex].bitPos;
        int cellCount = cells[frameIndex].bitCount;
        int cellLowMin = (cellPos - (cellPos >> 5 << 5) >> 1 << 8) * 16;
        int cellLowMax = (cellCount - (cellCount >> 6 << 6) >> 1) - 16 + 1 << 8;
        int cellHighMin = (cellPos >> 6) << 8;
        int cellHighMax = (cellCount >> 6) + 1 << 8;
        cellLowMax *= 16;
        cellHighMin *= 16;
        cellHighMax *= 16;
        // The comparisons are strict, so ranges that only touch at an edge still count as
        // overlapping. A miss on either axis alone returns 0.
        return cellLowMin > lowMax || cellLowMax < lowMin || cellHighMin > highMax || cellHighMax < highMin ? 0 : 1;
    }

    // Returns 1 when (x, y) lies inside the inclusive rectangle, else 0.
    static int pointInRect(int x, int y, int left, int top, int right, int bottom) {
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return 1;
        }
        return 0;
    }

    static int countFrames(int index) {
        int count = 0;
        for (int i = 0; i < 7; i++) {
            // -1 marks an empty entry; only the first 7 bytes are checked.
            if (cells[index].bytes[i] != -1) {
                count++;
            }
        }
        return count;
    }

    static void reloadImages() {
        for (int i = 0; i < 13; i++) {
            images[i] = canvas.freeSprite(images[i]);
        }
        // Tile sprites are freed only when hitFlag is 0. Each slot takes the value freeSprite
        // returns.
        if (hitFlag == 0) {
            for (int i = 0; i < iconCount; i++) {
                tileSprites[i] = canvas.freeSprite(tileSprites[i]);
            }
            tileSprites = null;
        }
    }

    static void drawMap(int width, int height, int rotation) {
        int tileWidth = 0;
        int tileHeight = 0;
        scoreTotal = width >> 4;
        lastKey = height >> 4;
        frameCounter = scoreTotal + GameCanvas.viewWidth / 16 + 2;
        scrollX = lastKey + GameCanvas.viewHeight / 16 + 2;
        // The column and row ends are clamped to the map size: with the defaults, 4096>>5 = 128
        // columns and 1024>>5 = 32 rows. The +2 above covers partly visible tiles at both edges.
        if (frameCounter > bigLimit >> 5) {
            frameCounter = bigLimit >> 5;
        }
        if (scrollX > maxHeight >> 5) {
            scrollX = maxHeight >> 5;
        }
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        int active = 0;
        for (int i = scoreTotal; i < frameCounter; i++) {
            int rowY = 0;
            for (int j = lastKey; j < scrollX; j++) {
                // mapData is indexed by row first, then column.
                byte tile = mapData[j][i];
                if (tile < iconCount) {
                    // Subtracting the low 4 bits shifts everything by the sub-tile scroll. For
                    // example, width 40 starts at column 2, drawn 8 px left of the view origin.
                    // Tile values at or above iconCount are not drawn.
                    canvas.drawSprite(tileSprites[tile], active - (width & 15) + GameCanvas.offsetX, rowY - (height & 15) + GameCanvas.offsetY);
                }
                rowY += 16;
            }
            active += 16;
        }
    }

    // Draws text from the glyph sheets; letters, digits and punctuation share one sheet,
    // other characters use the extended sheet for that character only.
    static void drawText(String text, int x, int y, int fontType) {
        int originalFont = fontType;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            int glyph = 0;
            if (ch > 64 && ch <= 90) {
                glyph = ch - 65 + 10;
            } else if (ch < 48 || ch >= 58) {
                String punctuation = ",./:;()-+@*'%?!\"#~";
                int p;
                for (p = 0; p < punctuation.length(); p++) {
                    if ((char) ch == punctuation.charAt(p)) {
                        glyph = p + 36;
                        p = 999;
                        break;
                    }
                }
                // p is 999 only when a punctuation glyph matched. Any other character except space
                // goes to the extended sheet for this one character. It keeps glyph 0 if it is not
                // in the table.
                if (p != 999 && ch != 32) {
                    fontType = 3;
                    byte[] extended = new byte[]{71, 41, 73, 72, 76, 81, 80, 85, 84, 89, 91, 94, 98, 97, 100, 90};
                    ch -= 65400;
                    for (int k = 0; k < extended.length; k++) {
                        if (ch == extended[k]) {
                            glyph = k;
                        }
                    }
                }
            } else {
                glyph = ch - 48;
            }
            if (ch != 32) {
                if (fontType == 2) {
                    canvas.drawSpriteFlipped(images[10], x, y, 6, 16, glyph * 6, 0, 0);
                } else if (fontType == 3) {
                    canvas.drawSpriteFlipped(images[11], x, y, 6, 8, glyph * 6, 0, 0);
                    // The extended sheet applies to a single character, so the caller's font is
                    // restored straight after.
                    fontType = originalFont;
                } else {
                    // The default sheet has 21 glyphs of 6x8 px per row. For example, 'Z' is glyph
                    // 35, at x 84 and y 8. Digits are 0-9, capital letters 10-35 and punctuation
                    // 36 onward.
                    canvas.drawSpriteFlipped(images[2], x, y, 6, 8, glyph % 21 * 6, glyph / 21 * 8, 0);
                }
                // Each glyph advances 7 px and a space advances 4 px.
                x += 7;
            } else {
                x += 4;
            }
        }
    }

    // Draws the menu items centred near the bottom of the screen; the selected item blinks.
    static void drawMenu(String[] items, int menuType) {
        // speed is the item count, so items must hold at least speed entries.
        for (int i = 0; i < speed; i++) {
            // Item 0 is left out only for menuType 1 while levelIndex is 0.
            if (menuType != 1 || levelIndex != 0 || i != 0) {
                if (i == selected) {
                    if (frameCount % 4 == 0) {
                        // Items are centred as if each character were 8 px wide. The selected item
                        // is drawn only on every fourth frame, which makes it blink. The last item
                        // sits 12 px above the bottom.
                        drawText(items[i], (GameCanvas.screenWidth >> 1) - (items[i].length() << 2), GameCanvas.screenHeight - (speed - i << 3) - 4, 1);
                    }
                } else {
                    drawText(items[i], (GameCanvas.screenWidth >> 1) - (items[i].length() << 2), GameCanvas.screenHeight - (speed - i << 3) - 4, 1);
                }
            }
        }
    }

    static void drawMenuFrame() {
        int gap = 5;
        int itemWidth = 31;
        int itemHeight = 20;
        // Five items of 31x20 px with 5 px gaps are centred vertically: top = (screenHeight - 120)
        // / 2.
        int top = GameCanvas.screenHeight - 4 * gap - 5 * itemHeight >> 1;
        if (1 > 1) {
            top += 32;
        }
        int left = GameCanvas.screenWidth - itemWidth >> 1;
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
        for (int i = 0; i < speed; i++) {
            if (i == selected) {
                GameCanvas.fillRect(left - 2, top + (gap + itemHeight) * i - 2, itemWidth + 4, itemHeight + 4, -65536);
                GameCanvas.drawRect(left - 3, top + (gap + itemHeight) * i - 3, itemWidth + 5, itemHeight + 5, -65536);
            }
            if (1 == 3) {
                if (i == 1) {
                    canvas.drawSpriteFlipped(cursorImage, left, top + (gap + itemHeight) * 3, itemWidth, itemHeight, i * itemWidth, 0, 0);
                } else if (i == 2) {
                    canvas.drawSpriteFlipped(cursorImage, left, top + (gap + itemHeight) * 4, itemWidth, itemHeight, i * itemWidth, 0, 0);
                } else {
                    canvas.drawSpriteFlipped(cursorImage, left, top + (gap + itemHeight) * i, itemWidth, itemHeight, i * itemWidth, 0, 0);
                }
            } else {
                // The cursor sheet lays the items side by side, so item i is read from x = i*31.
                canvas.drawSpriteFlipped(cursorImage, left, top + (gap + itemHeight) * i, itemWidth, itemHeight, i * itemWidth, 0, 0);
            }
            GameCanvas.drawRect(left - 1, top + (gap + itemHeight) * i - 1, itemWidth + 1, itemHeight + 1, -1);
        }
    }

    static void handleStartMenu() {
        // frameOffset makes the level text load once per visit. It is reset on leaving, so the
        // next visit reloads it.
        if (frameOffset == 0) {
            loadLevel(levelIndex + 1, 1);
            frameOffset = 1;
        }

        mode = 0;
        endingPhase = 1;
        drawTextPage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            // The key flag is cleared so the same press is not handled again on the next frame.
            GameCanvas.keyJustPressed[18] = 0;
            canvas.requestSound(0);
            inputReady = 1;
            endingPhase = 0;
            choiceFlag = 0;
            nextPhase2 = 2;
            nextState = 3;
            canvas.flushScreen();
            initLevel2();
            frameOffset = 0;
        }
    }

    static void handleOptionsMenu() {
        // hintCount makes this page load once. The settings and confirm menus reset it to 0 to
        // force a reload.
        if (hintCount == 0) {
            if (1 != 0) {
                loadLevel(bestScore2, 0);
            } else {
                loadLevel(0, 0);
            }
            hintCount = 1;
        }

        mode = 0;
        endingPhase = 1;
        drawTextPage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            GameCanvas.keyJustPressed[18] = 0;
            inputReady = 1;
            endingPhase = 0;
            if (hitFlag == 1) {
                restoreGame();
                // The time limit grows by timeLeft minus the seconds still left, so after this the
                // remaining time equals timeLeft again. For example, with timeLeft 20 and 12
                // seconds left, the limit grows by 8 and the 8 seconds spent here are not lost.
                long remaining = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
                timeLimit += timeLeft - remaining;
                nextState = 2;
                loadLevel(levelIndex + 1, 1);
            } else {
                nextState = 1;
                exitStage = 0;
            }
            hitFlag = 0;
        }
    }

    static void handleHelpMenu() {
        // hitCount2 makes this page load once. The settings menu resets it to 0.
        if (hitCount2 == 0) {
            if (1 != 0) {
                loadLevel(bestScore2, 3);
            } else {
                loadLevel(0, 3);
            }
            hitCount2 = 1;
        }

        mode = 0;
        endingPhase = 1;
        drawTextPage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            GameCanvas.keyJustPressed[18] = 0;
            inputReady = 1;
            endingPhase = 0;
            nextState = 1;
            exitStage = 0;
        }
    }

    static void handleMainMenu() {
        if (1 == 1) {
            speed = 5;
        } else {
            speed = 3;
        }
        // -1 is turned into 0 so the options and help pages always get a valid page for loadLevel.
        if (bestScore2 == -1) {
            bestScore2 = 0;
        }

        drawMenuFrame();

        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            if (selected == 0) {
                bestScore2 = 0;
            } else if (selected == 1) {
                bestScore2 = 1;
                if (1 == 3) {
                    bestScore2 = 3;
                }
            } else if (selected == 2) {
                bestScore2 = 2;
                if (1 == 3) {
                    bestScore2 = 4;
                }
            } else if (selected == 3) {
                bestScore2 = 3;
            } else if (selected == 4) {
                bestScore2 = 4;
            }
            activeCount2 = 1;
            resetSelection();
            choiceFlag = 1;
            nextState = 3;
            canvas.flushScreen();
            // nextState is 3 while flushScreen and loadGameData run, and only then becomes 1.
            loadGameData();
            nextState = 1;
            exitStage = 0;
        }
    }

    static void handleConfirmMenu() {
        speed = 5;
        drawMenu(labels[2], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            if (selected == 0) {
                canvas.requestSound(0);
                // This uses the same rule as the options menu: after the update, the remaining
                // time equals timeLeft, so time spent in this menu is not charged.
                long remaining = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
                timeLimit += timeLeft - remaining;
                nextState = 2;
            }
            if (selected == 1) {
                exitStage = 4;
            }
            if (selected == 2) {
                // difficulty switches between 0 and 1 and is passed on as the sound setting.
                difficulty ^= 1;
                canvas.setSoundEnabled(difficulty);
                canvas.requestSound(0);
                // Swapping the two labels makes the toggle show its other state. The copy into
                // labels[1][1] keeps the settings menu in step.
                String previous = "" + labels[2][2];
                labels[2][2] = labels[2][5];
                labels[2][5] = previous;
                if (1 != 0) {
                    labels[1][1] = labels[2][2];
                } else {
                    labels[1][0] = labels[2][2];
                }
            }
            if (selected == 3) {
                hintCount = 0;
                exitStage = 8;
                choiceFlag = 1;
                nextState = 3;
                canvas.flushScreen();
                hitFlag = 1;
                // hitFlag is set first so reloadImages keeps the tile sprites; the options menu
                // then sees hitFlag 1 and restores the game. Only the two sheets drawText needs
                // are loaded back.
                reloadImages();
                images[2] = canvas.loadSprite(images[2], imagePaths[2]);
                images[11] = canvas.loadSprite(images[11], imagePaths[11]);
            }
            if (selected == 4) {
                exitStage = 20;
                nextState = 5;
                choiceFlag = 0;
            }
        }
    }

    static void handleLevelMenu() {
        speed = 2;
        drawText(labels[5][2], (GameCanvas.screenWidth >> 1) - (labels[5][2].length() << 2), GameCanvas.screenHeight - (speed + 1 << 3) - 4, 1);
        drawMenu(labels[5], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            if (selected == 0) {
                // choiceFlag is 1 or 0 depending on how this menu was entered, and selects what
                // each item does.
                if (choiceFlag == 1) {
                    nextState = 1;
                    exitStage = 0;
                    if (levelIndex == 0) {
                        // This keeps the cursor off item 0, which drawMenu hides for menuType 1
                        // while levelIndex is 0.
                        selected = 1;
                    }
                }
                if (choiceFlag == 0) {
                    nextState = 5;
                    exitStage = 3;
                }
            } else if (selected == 1) {
                if (choiceFlag == 1) {
                    resetSelection();
                    // Both flags are set, which ends the scene and quits.
                    GameCanvas.sceneDone = 1;
                    GameCanvas.quit = 1;
                }
                if (choiceFlag == 0) {
                    nextState = 1;
                    flags[0] = 0;
                    flags[1] = 0;
                    flags[2] = 0;
                    flags[3] = 0;
                    flags[4] = 0;
                    reloadImages();
                    loadMenuImages();
                }
            }
        }
    }

    static void handleSettingsMenu() {
        if (1 != 0) {
            speed = 5;
        } else {
            speed = 4;
        }
        drawMenu(labels[1], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            if (1 != 0) {
                if (selected == 0) {
                    selected = 0;
                    exitStage = 5;
                    choiceFlag = 1;
                    nextState = 3;
                    canvas.flushScreen();
                } else if (selected == 1) {
                    difficulty ^= 1;
                    canvas.setSoundEnabled(difficulty);
                    canvas.requestSound(0);
                    String previous = "" + labels[2][2];
                    labels[2][2] = labels[2][5];
                    labels[2][5] = previous;
                    if (1 != 0) {
                        labels[1][1] = labels[2][2];
                    } else {
                        labels[1][0] = labels[2][2];
                    }
                } else if (selected == 2) {
                    hitCount2 = 0;
                    exitStage = 7;
                    choiceFlag = 1;
                    nextState = 3;
                    canvas.flushScreen();
                } else if (selected == 3) {
                    hintCount = 0;
                    exitStage = 8;
                    choiceFlag = 1;
                    nextState = 3;
                    canvas.flushScreen();
                } else if (selected == 4) {
                    exitStage = 0;
                } else if (selected == 5) {
                    exitStage = 0;
                }
            } else {
                if (selected == 0) {
                    difficulty ^= 1;
                    canvas.setSoundEnabled(difficulty);
                    canvas.requestSound(0);
                    String previous = "" + labels[2][2];
                    labels[2][2] = labels[2][5];
                    labels[2][5] = previous;
                    if (1 != 0) {
                        labels[1][1] = labels[2][2];
                    } else {
                        labels[1][0] = labels[2][2];
                    }
                }
                if (selected == 1) {
                    hitCount2 = 0;
                    exitStage = 7;
                    choiceFlag = 1;
                    nextState = 3;
                    canvas.flushScreen();
                }
                if (selected == 2) {
                    hintCount = 0;
                    exitStage = 8;
                    choiceFlag = 1;
                    nextState = 3;
                    canvas.flushScreen();
                }
                if (selected == 3) {
                    exitStage = 0;
                }
                if (selected == 4) {
                    exitStage = 0;
                }
            }
        }
    }

    static void showStatus() {
        mode = 9;
        endingPhase = 1;
        // The text is rebuilt from labels[4][9] every frame, so it does not grow.
        labelNames[9] = labels[4][9];

        for (int i = 0; i < flags.length; ++i) {
            if (labelNames[i + 10].length() > 2) {
                // Only names longer than 2 characters are listed. Each one gets labels[4][0] when
                // its flag is 1 or labels[4][1] when it is 0, so flags must stay 0 or 1.
                // labelNames needs entries 9 to 14.
                labelNames[9] = labelNames[9] + labelNames[i + 10];
                labelNames[9] = labelNames[9] + labels[4][1 - flags[i]];
            }
        }

        drawTextPage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            GameCanvas.keyJustPressed[18] = 0;
            canvas.requestSound(0);
            inputReady = 1;
            endingPhase = 0;
            exitStage = 3;
        }
    }

    static void handlePauseMenu() {
        speed = 8;
        drawMenu(labels[3], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            // Item 7 leaves this menu, and items 0-6 set levelIndex directly.
            if (selected == 7) {
                exitStage = 0;
            } else {
                levelIndex = selected;
                exitStage = 1;
                choiceFlag = 1;
                nextState = 3;
                canvas.flushScreen();
                resetSelection();
            }
        }
    }

}
