package MILE;

// ================================================================
// GAME ENGINE CORE
// ================================================================

class GameEngine {

    static int state = 0;
    static int gameOver = 0;
    static int mode = 0;
    static int endingPhase = 0;
    static int nextPhase = 0;
    static int failed = 0;
    static int next = 0;
    static int cameraTileX = 0;
    static int cameraTileY = 0;

    // -- Tank Array --
    // Basically contains the set of Tank objects.
    static int playerCount = 13;
    static int blockCount = 5;
    static Tank[] sprites;

    // -- Boss Array --
    static Enemy[] bosses;

    // Bullet table: per bullet position, size, type, timer and velocity
    static int[][] bullets;
    static int[][] blocks;
    /**
     * Target rectangle in fixed point (x, y, width, height), then hit points in slot 4. Heavy
     * bullets take 5 and others 1, so 15 lasts three heavy or fifteen light hits.
     */
    static int[] frameSchedule = {28672, 290816, 12800, 10496, 15, 0};
    static int[][] targets;
    static int[][] colorMaps;
    static int bossDirection = 49152;
    static byte[] flags = {0, 0, 0, 0, 0};
    /**
     * Squared blast radius in pixels for timed type 1 explosions: 576 is 24 px, 256 is 16 px.
     */
    static int frameDelay = 576;
    static int activeIndex = 0;
    static int dirtyCount = 0;
    static int bombTimer = 0;

    // Sine table in 16 steps, scaled to 16-bit signed
    static final short[] sinTable = {
        0, 12539, 23170, 30273, 32767, 30273, 23170, 12539, 
        -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540
    };
    static int diggerCooldown = 4;

    static void triggerSpawners() {
        int dx, dy, i;
        // Only the first 7 targets are checked. A target is armed when slot 5 is non-zero and slot
        // 6 is 1.
        for(i = 0; i < 7; ++i) {
            if (targets[i][5] == 0 || targets[i][6] != 1) continue;
            // Positions carry 8 fractional bits. Subtraction binds tighter than the shift, so this
            // is a pixel distance.
            dx = sprites[activeIndex].x - targets[i][0] >> 8;
            dy = sprites[activeIndex].y - targets[i][1] >> 8;
            // 1024 is a 32 px radius; 28 is a little over 5 px.
            if (dx * dx + dy * dy < 1024 && targets[i][4] == 9) {
                targets[i][5] = 1;
            }
            
            if ((dx * dx + dy * dy) < 28) {
                // In mode 3 only kind 16 targets react; others stay armed.
                if (mode == 3) {
                    if (targets[i][4] == 16) {
                        targets[i][5] = 1;
                        targets[i][6] = 0;
                        bossDirection = -4096;
                        // For a target right of 96 px, boss 1 enters from 192 px, otherwise from
                        // -16 px. It starts 48 px below the target, and its path ends 48 px above
                        // it.
                        if (targets[i][0] > 24576) {
                            bossDirection = 49152;
                        }
                        bosses[1].x = bossDirection;
                        bosses[1].y = targets[i][1] + 12288;
                        bosses[1].pathX[0] = targets[i][0];
                        bosses[1].pathX[1] = bossDirection;
                        bosses[1].pathY[0] = targets[i][1];
                        bosses[1].pathY[1] = targets[i][1] - 12288;
                        bosses[1].active = 1;
                        bosses[1].phase = 0;
                        bosses[1].step = 0;
                    }
                }
                else {
                    // The target's kind indexes defeated, so it must fit that array. Kind 8 is
                    // recorded but leaves the sprite's kind unchanged. The target is then
                    // consumed.
                    sprites[activeIndex].defeated[targets[i][4]] = 1;
                    if (targets[i][4] != 8) {
                        sprites[activeIndex].kind = (byte)targets[i][4];
                    }
                    targets[i][5] = 0;
                }
                // In mode 1, reaching any target ends the stage, on top of the handling above.
                if (mode == 1) {
                    flags[0] = 1;
                    nextPhase = 1;
                    endingPhase = 1;
                }
            }
        }
    }

    /**
     * Bullet columns: 0 and 1 are position with 8 fractional bits, 2 and 3 size in pixels, 4 type,
     * 5 timer (0 is inactive), 7 age, 8 base layer, 9 arc, 10 and 11 velocity, 12 owner side.
     * colorMaps and bullets both need at least 16 rows.
     */
    static void updateBullets() {
        int sx, sy;
        for (int i = 0; i < 16; i++) {
            if (colorMaps[i][2] != 0) {
                colorMaps[i][2]--;
            }
            if (bullets[i][5] != 0) {
                bullets[i][5]--;
                // Type 4 bullets burn out after 11 updates, even with time left.
                if (bullets[i][4] == 4) {
                    bullets[i][7]++;
                    if (bullets[i][7] > 10) {
                        bullets[i][5] = 0;
                        bullets[i][7] = 0;
                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                    }
                }
                if (bullets[i][4] == 2 && mode == 6) {
                    if (flags[1] == 1 && bullets[i][12] > 1 && (bullets[i][0] >> 8) > (sprites[activeIndex].y >> 8) - 16) {
                        if (sprites[activeIndex].y > bosses[1].x + bosses[1].height + 12288) {
                            bullets[i][5] = 0;
                            bullets[i][4] = 1;
                            // The bullet becomes type 1 with an expired timer, so the blast check
                            // just below fires on this same pass. The blast radius drops to 16 px
                            // and stays there, since nothing here restores frameDelay.
                            frameDelay = 256;
                        }
                    }
                }
                // Timed blast at the bullet's next position. Any living sprite within the blast
                // radius loses all lives, and in mode 0 blocks 11 to 28 in range are cleared.
                if (bullets[i][5] == 0 && bullets[i][4] == 1) {
                    spawnEffect((bullets[i][0] + bullets[i][10]) >> 8, (bullets[i][1] + bullets[i][11]) >> 8, 1);
                    for(int e = 0; e < playerCount; e++){
                        if(sprites[e].health > 0){
                            int dx = (sprites[e].x - bullets[i][0]) >> 8;
                            int dy = (sprites[e].y - bullets[i][1]) >> 8;
                            if(dx*dx + dy*dy < frameDelay){
                                sprites[e].lives = 0;
                            }
                        }
                    }
                    if (mode == 0) {
                        for (int l = 11; l < 29; l++) {
                            if (blocks[l][5] == 0 && blocks[l][4] == 1) {
                                continue;
                            }
                            int dx = (blocks[l][0] + (blocks[l][2] >> 1) - bullets[i][0]) >> 8;
                            int dy = (blocks[l][1] + (blocks[l][3] >> 1) - bullets[i][1]) >> 8;
                            if (dx * dx + dy * dy < frameDelay) {
                                blocks[l][5] = 0;
                                blocks[l][4] = 0;
                                blocks[l][6] = 1;
                            }
                        }
                    }
                }
                if (bullets[i][4] == 2) {
                    spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 2);
                }
                if (bullets[i][4] == 1) {
                    // The index is the timer after its decrement, so a type 1 timer must start at
                    // 16 or less. The sine times 3 gives the arc height. Shifted right by 15, it
                    // becomes a layer offset from -3 to 2. Divided by 3 and shifted right by 11,
                    // it gives the drawn lift, up to 15 px at the peak.
                    bullets[i][9] = sinTable[bullets[i][5]] * 3;
                }
                bullets[i][0] += bullets[i][10];
                bullets[i][1] += bullets[i][11];
                sy = cameraTileY << 4;
                sx = cameraTileX << 4;
                // Bounds are in pixels, with cameraTileX and cameraTileY shifted left by 4 as the
                // far edges. A bullet must stay at least its own size inside every edge. Leaving
                // only zeroes the timer, and the timed blast runs only when the timer is counted
                // down to zero, so a type 1 bullet that leaves never explodes.
                if (((bullets[i][1] >> 8) < (sy - bullets[i][3]))) {
                    if (((bullets[i][0] >> 8) < (sx - bullets[i][2]))) {
                        if (((bullets[i][1] >> 8) >= (bullets[i][3]))) {
                            if (((bullets[i][0] >> 8) >= (bullets[i][2]))) {
                                if (collides((bullets[i][0] >> 8), (bullets[i][1] >> 8), bullets[i][2], bullets[i][3], bullets[i][8] + (bullets[i][9] >> 15)) == 1) {
                                    bullets[i][5] = 0;
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        int offset = (bullets[i][9] / 3 >> 11);
                                        colorMaps[0][2] = 0;
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8) - offset, 1);
                                        for (int t = 0; t < playerCount; t++) {
                                            if (sprites[t].health > 0) {
                                                int dx = (sprites[t].x - bullets[i][0]) >> 8;
                                                int dy = (sprites[t].y - bullets[i][1]) >> 8;
                                                if ((dx * dx + dy * dy) < 1024) {
                                                    // Outside mode 0, every sprite within 32 px of the
                                                    // impact dies. In mode 0 the same hit ends the stage
                                                    // through phases 6 and 5 instead.
                                                    if (mode != 0) {
                                                        sprites[t].lives = 0;
                                                        continue;
                                                    }
                                                    nextPhase = 6;
                                                    endingPhase = 5;
                                                    sprites[activeIndex].kind = 0;
                                                }
                                            }
                                        }
                                    } else {
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                    }
                                }
                                // This is not an else of the terrain test, so one bullet can hit
                                // terrain, this rectangle and sprites on the same frame.
                                if (frameSchedule[4] > 0 && inRect(bullets[i][0],
                                        bullets[i][1],
                                        frameSchedule[0],
                                        frameSchedule[1],
                                        frameSchedule[0] + frameSchedule[2],
                                        frameSchedule[1] + frameSchedule[3]) == 1) {
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        int offset = (bullets[i][9] / 3 >> 11);
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8)
                                                - offset, 1);
                                    } else {
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                    }
                                    bullets[i][5] = 0;
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        frameSchedule[4] -= 5;
                                    } else {
                                        frameSchedule[4]--;
                                    }
                                }
                                for (int t = 0; t < playerCount; t++) {
                                    // Only a bullet whose layer (base plus arc offset) is 1 or
                                    // lower can hit sprites, so a lobbed shot passes over them
                                    // near the top of its arc.
                                    if (sprites[t].health > 0 && bullets[i][8] + (bullets[i][9] >> 15) <= 1
                                            && inRange(bullets[i][0], bullets[i][1], sprites[t].x, sprites[t].y) == 1) {
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            int offset = (bullets[i][9] / 3 >> 11);
                                            colorMaps[0][2] = 0;
                                            spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8) - offset, 1);
                                        }
                                        else {
                                            if(t < 2 && bullets[i][12] > 1){
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8),0);
                                            }
                                            if(t > 1 && bullets[i][12] < 2){
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8),0);
                                            }
                                            if(t < 2 && bullets[i][12] < 2 || t > 1 && bullets[i][12] > 1){
                                                // A same-side hit by a type 0 or 4 bullet returns
                                                // from the whole method. The bullet stays alive, and
                                                // every bullet after index i skips its update this
                                                // frame.
                                                return;
                                            }
                                        }
                                        bullets[i][5] = 0;
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            if (bullets[i][4] == 20) {
                                                if (mode != 0) {
                                                    sprites[t].lives = 0;
                                                } else {
                                                    nextPhase = 6;
                                                    endingPhase = 5;
                                                    sprites[activeIndex].kind = 0;
                                                }
                                            } else {
                                                // Outside mode 6, a heavy bullet kills any sprite it
                                                // touches, whatever its side. In mode 6, sprites 0
                                                // and 1 are spared while boss 0 is active, and boss
                                                // 0 moves to state 5 instead.
                                                if(mode != 6 && t < 2){
                                                    sprites[t].lives = 0;
                                                }
                                                if(mode == 6){
                                                    if(t >= 2){
                                                        sprites[t].lives = 0;
                                                    } else if(bosses[0].active == 1) {
                                                        bosses[0].state = 5;
                                                        bullets[i][5] = 0;
                                                    } else {
                                                        sprites[t].lives = 0;
                                                    }
                                                }
                                                else if(t >= 2) {
                                                    sprites[t].lives = 0;
                                                }
                                            }
                                        }
                                        else{
                                            // Light bullets cost a life only against the opposite
                                            // side: sprites 0 and 1 against owners 2 and up, and
                                            // the reverse.
                                            if(t < 2 && bullets[i][12] > 1) sprites[t].lives--;
                                            if(t > 1 && bullets[i][12] < 2) sprites[t].lives--;
                                        }
                                    }
                                }
                                if (mode == 0) {
                                    for (int b = 0; b < blockCount; b++) {
                                        // Blocks with slot 5 at 0 or 20 ignore bullets. Type 0
                                        // breaks blocks 0 to 4, and type 4 breaks 29 to 38. Other
                                        // pairs leave both the block and the bullet untouched.
                                        if ((b < 5 || b > 28) && blocks[b][4] != 0 && blocks[b][5] != 0 && blocks[b][5] != 20
                                                && bullets[i][8] + (bullets[i][9] >> 15) <= 1
                                                && inRect(bullets[i][0],
                                                bullets[i][1],
                                                blocks[b][0],
                                                blocks[b][1],
                                                blocks[b][0] + blocks[b][2],
                                                blocks[b][1]
                                                + blocks[b][3]) == 1) {
                                            if (bullets[i][4] == 0 && b >= 0 && b <= 4) {
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                            }
                                            if (bullets[i][4] == 4 && (b == 7 || b == 8 || b == 9)) {
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                            }
                                            if (bullets[i][4] == 0 && b >= 0 && b <= 4) {
                                                blocks[b][5] = 0;
                                                blocks[b][6] = 1;
                                                bullets[i][5] = 0;
                                            }
                                            if (bullets[i][4] == 4 && b >= 29 && b <= 38) {
                                                blocks[b][5] = 0;
                                                blocks[b][6] = 1;
                                                bullets[i][5] = 0;
                                            }
                                        }
                                    }
                                } else if ((mode == 2 || mode == 6) && flags[0] == 1) {
                                    for (int b = 1; b < 3; b++) {
                                        if (bosses[b].state > 0 && inRect(bullets[i][0],
                                                bullets[i][1],
                                                bosses[b].x - (bosses[b].width >> 1),
                                                bosses[b].y - (bosses[b].height >> 1),
                                                bosses[b].x + (bosses[b].width >> 1),
                                                bosses[b].y + (bosses[b].height >> 1)) == 1
                                                && bosses[b].y < 102396
                                                && inRect((bosses[b].x >> 8) - GameCanvas.cameraX,
                                                ((bosses[b].y + (bosses[b].height >> 1)) >> 8) - GameCanvas.cameraY,
                                                0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight) == 1) {
                                            // Boss 1's health is dirtyCount and boss 2's is
                                            // bombTimer. Types 1 and 2 take 5 and type 0 takes 1.
                                            // Higher types do no damage, but the bullet still
                                            // ends.
                                            if (bullets[i][4] < 3) {
                                                if (b < 2) {
                                                    if (bullets[i][4] > 0) {
                                                        dirtyCount -= 5;
                                                    } else {
                                                        dirtyCount--;
                                                    }
                                                } else if (bullets[i][4] > 0) {
                                                    bombTimer -= 5;
                                                } else {
                                                    bombTimer--;
                                                }
                                            }
                                            if (bullets[i][4] != 1 && bullets[i][4] != 2) {
                                                // Light hits show the large effect on every fifth
                                                // point, in step with heavy hits.
                                                if (dirtyCount % 5 == 0 && b == 1 || bombTimer % 5 == 0 && b == 2) {
                                                    spawnEffect((bosses[b].x >> 8), (bosses[b].y >> 8),
                                                            1);
                                                } else {
                                                    spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8),
                                                            0);
                                                }
                                            } else {
                                                spawnEffect((bosses[b].x >> 8), (bosses[b].y >> 8),
                                                        1);
                                            }
                                            bullets[i][5] = 0;
                                        }
                                    }
                                }
                            } else {
                                bullets[i][5] = 0;
                            }
                        } else {
                            bullets[i][5] = 0;
                        }
                    } else {
                        bullets[i][5] = 0;
                    }
                } else {
                    bullets[i][5] = 0;
                }
            }
        }
    }
}
