package MILE;

class GameEngine {
    static Config canvas;
    static byte weaponSwitchLocked = 1;
    static int menuIndex = 0;
    static int frameCount = 0;
    static int score = 0;
    static int screenState = -1;
    static int stageIndex = 0;
    static int cameraLiftY = 0;
    static int cameraLeadX = 0;
    static int cameraLeadY = 0;
    static int missionType = 0;
    static int lives = 3;
    static int levelNumber = 0;
    static int resultState = 0;
    static int resultCode = 0;
    static int canSwitchPlayer = 0;
    static int flashTimer = 0;
    static int cutsceneTimer = 0;
    static int focusTarget = 1;
    static int controlEnabled = 1;
    static int bonusCount = 0;
    static int mapWidth = 0;
    static int mapHeight = 0;
    static int unitCount = 13;
    static int markerCount = 5;
    static Unit[] units;
    static Vehicle[] vehicles;
    static MapObject[] mapObjects;
    static int[][] markers;
    static int[] startParams = {28672, 290816, 12800, 10496, 15, 0};
    static int[][] checkpoints;
    static Particle[] particles;
    static int itemX = 51200;
    static int itemY = 65536;
    static int itemPresent = 1;
    static int menuTimer = 0;
    static byte[] missionFlags = {0, 0, 0, 0, 0};
    static long timeLeft = 0L;
    static int activePlayer = 0;
    static int waveIndex = 0;
    static int frameDelay = 25;
    static int markerHint = 0;
    // Per-direction step offsets (x, y) in 8.8 fixed point.
    static int[] stepTable = {768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443};
    static final short[] sineTable = {0, 12539, 23170, 30273, 32767, 30273, 23170, 12539, -1, -12540, -23171, -30274,
            -32768, -30274, -23171, -12540};
    static int savedX = 0;
    static int savedY = 0;
    static int loadProgress = 0;
    static int ticker = 0;
    static String[][] texts;
    static int textIndex = 0;
    static int levelHeight = 512;
    static int comboCount = 0;
    // Per-direction camera lead offsets (x, y) in pixels.
    static final short[] cameraLeadTable = {32, 0, 32, 32, 0, 32, -32, 32, -32, 0, -32, -32, 0, -32, 32, -32};
    static Audio audio;
    static int menuCursor = 0;
    static int volume = 4;
    static int menuItemCount = 0;

    /**
     * Runs one game frame. The step order matters: positions are snapshotted first so that later
     * code in the frame can undo a move, and the result countdown at the end runs after
     * updateMission.
     */
    static void update() {
        // The previous position is restored at line 489 when a player on foot walks into an
        // occupied vehicle. It must be saved before any movement this frame.
        for (int i = 0; i < unitCount; i++) {
            units[i].prevX = units[i].x;
            units[i].prevY = units[i].y;
        }
        updatePlayer();
        updateProjectiles();
        updateEffects();
        if (resultState == 0) {
            updateEnemies();
        }
        updateVehicles();
        // This fires only while resultState is 0. A loss therefore schedules its result once, even
        // though health stays at or below zero afterwards.
        if (missionType != 0 && (units[0].health <= 0 || units[1].health <= 0) && resultState == 0) {
            if (missionType == 5) {
                if (missionFlags[1] == 1) {
                    resultState = 5;
                } else {
                    resultState = 1;
                }
                resultCode = 5;
            } else {
                resultCode = 4;
                // A value above 1 is a delay, not a result. Lines 141-144 count it down once per
                // frame, starting this frame, so 5 reaches 1 and shows the result on the fourth
                // frame after this one.
                resultState = 5;
            }
            // Only an exact 0 is rewritten to -1. Values already below zero are left as they are.
            if (units[0].health == 0) {
                units[0].health = -1;
            }
            if (units[1].health == 0) {
                units[1].health = -1;
            }
        }
        if (Config.keyPressed[17] != 0) {
            screenState = 5;
            menuItemCount = 3;
            menuCursor = 0;
        }
        if (missionType == 4 && mapObjects[0].state == 1 || missionType == 6 && mapObjects[0].state == 1
                || missionType == 0 && mapObjects[0].state == 1) {
            // Eases cameraLiftY towards -40 in steps of 4. Starting from 0 it lands on -40 exactly
            // (ten steps) and then stays there.
            if (cameraLiftY < -40) {
                cameraLiftY += 4;
            }
            if (cameraLiftY > -40) {
                cameraLiftY -= 4;
            }
            canvas.scrollTo((units[activePlayer].x >> 8) - 8, (units[activePlayer].y >> 8) - 8 + cameraLiftY, 1);
        } else {
            // Ease the camera towards a point ahead of the player's facing.
            if (cameraLeadX > cameraLeadTable[units[activePlayer].direction * 2]) {
                cameraLeadX -= 8;
            } else if (cameraLeadX < cameraLeadTable[units[activePlayer].direction * 2]) {
                cameraLeadX += 8;
            }
            if (cameraLeadY > cameraLeadTable[units[activePlayer].direction * 2 + 1]) {
                cameraLeadY -= 8;
            } else if (cameraLeadY < cameraLeadTable[units[activePlayer].direction * 2 + 1]) {
                cameraLeadY += 8;
            }
            canvas.scrollTo((units[activePlayer].x >> 8) - 8 + cameraLeadX,
                    (units[activePlayer].y >> 8) - 8 + cameraLeadY, 1);
        }
        // The clamp runs after scrollTo, so it overrides the player-centred camera. It keeps the
        // view between y=112 and levelHeight - screenHeight - 320.
        if (missionType == 5 && missionFlags[1] == 0 && (resultState == 0 || resultState == 1)) {
            if (Config.cameraY < 112) {
                Config.cameraY = 112;
            }
            if (Config.cameraY > levelHeight - (Config.screenHeight + 320)) {
                Config.cameraY = levelHeight - (Config.screenHeight + 320);
            }
        }
        // This runs last among the camera updates, so while the cutscene timer is above 5 it wins
        // over every other scroll. It centres the view on the focused checkpoint.
        if (cutsceneTimer > 5) {
            canvas.scrollTo((checkpoints[focusTarget][0] >> 8) - (Config.screenWidth >> 1),
                    (checkpoints[focusTarget][1] >> 8) - (Config.screenHeight >> 1), 1);
        }
        // While resultState is 1, mission logic is paused and only the result screen is updated.
        if (resultState != 1) {
            updateMission();
        }
        if (resultState == 1) {
            showResult();
        } else if (resultState > 1) {
            resultState--;
        }
    }

    /**
     * Handles the active player's input, movement, weapons and vehicles, plus the partner's
     * automatic behaviour. Positions are 8.8 fixed point, so >> 8 gives pixels.
     */
    static void updatePlayer() {
        // With missionFlags[2] set, everything below is frozen, including partner AI, for every
        // mission type except 0 and 5. Mission 0 uses missionFlags[4] for the same purpose.
        if (missionType != 0 && missionType != 5 && missionFlags[2] == 1) {
            return;
        }
        if (missionType == 0 && missionFlags[4] == 1) {
            return;
        }
        if (missionType == 2) {
            // The hit box is centred on mapObjects[1]. Width and height are converted to pixels
            // and halved, so a 32 px wide object covers x-16 to x+16.
            int playerHit = inRect(units[activePlayer].x >> 8, units[activePlayer].y >> 8,
                    (mapObjects[1].x >> 8) - (mapObjects[1].width >> 8 >> 1),
                    (mapObjects[1].y >> 8) - (mapObjects[1].height >> 8 >> 1),
                    (mapObjects[1].x >> 8) + (mapObjects[1].width >> 8 >> 1),
                    (mapObjects[1].y >> 8) + (mapObjects[1].height >> 8 >> 1));
            int partnerHit = inRect(units[activePlayer ^ 1].x >> 8, units[activePlayer ^ 1].y >> 8,
                    (mapObjects[1].x >> 8) - (mapObjects[1].width >> 8 >> 1),
                    (mapObjects[1].y >> 8) - (mapObjects[1].height >> 8 >> 1),
                    (mapObjects[1].x >> 8) + (mapObjects[1].width >> 8 >> 1),
                    (mapObjects[1].y >> 8) + (mapObjects[1].height >> 8 >> 1));
            if (mapObjects[1].state == 1 && (playerHit == 1 || partnerHit == 1)) {
                // If both players are inside, only the active player is hit this frame.
                if (playerHit == 1) {
                    units[activePlayer].health = 0;
                } else if (partnerHit == 1) {
                    units[activePlayer ^ 1].health = 0;
                }
            }
        } else if (missionType == 1 || missionType == 5 && missionFlags[2] == 1) {
            // Push the player back out of the item's area.
            if (itemPresent == 1 && inRect(units[activePlayer].x >> 8, units[activePlayer].y >> 8, (itemX >> 8) - 8,
                    itemY >> 8, (itemX >> 8) + 8, (itemY >> 8) + 20) == 1) {
                units[activePlayer].walkFrame++;
                int direction = units[activePlayer].direction;
                // There are 8 directions, so adding 4 gives the opposite facing, e.g. 6 becomes
                // 10, then wraps to 2. The player takes one step backwards, and the original
                // facing is restored afterwards.
                units[activePlayer].direction += 4;
                if (units[activePlayer].direction > 7) {
                    units[activePlayer].direction -= 8;
                }
                units[activePlayer].x += stepTable[(units[activePlayer].direction << 1) + 0];
                units[activePlayer].y += stepTable[(units[activePlayer].direction << 1) + 1];
                units[activePlayer].direction = direction;
            }
            if (missionFlags[0] == 1 && missionFlags[1] == 1) {
                // These bounds are raw 8.8 values: x 160-224 px, y 16-32 px. Both players must
                // stand in this area.
                if (inRect(units[activePlayer].x, units[activePlayer].y, 40960, 4096, 57344, 8192) == 1
                        && inRect(units[activePlayer ^ 1].x, units[activePlayer ^ 1].y, 40960, 4096, 57344, 8192) == 1
                        && resultState == 0) {
                    // When timeLeft is exactly 0, neither this branch nor the failure at line 205
                    // fires.
                    if (missionType == 5 && timeLeft > 0L) {
                        if (cutsceneTimer == 0) {
                            missionFlags[3] = 1;
                            resultCode = 4;
                            resultState = 1;
                            controlEnabled = 0;
                        }
                    } else {
                        resultCode = 3;
                        missionFlags[2] = 1;
                        resultState = 1;
                        controlEnabled = 0;
                    }
                }
                if (missionType == 5 && timeLeft < 0L && cutsceneTimer == 0) {
                    resultCode = 6;
                    resultState = 1;
                }
            }
        }
        if (missionType == 1 || missionType == 0 || missionType == 5 || missionType == 4) {
            int found = 0;
            markerHint = 0;
            for (int i = 0; i < markerCount; i++) {
                // Kind 20 marks an active marker. It is changed to 21 below once its trigger
                // fires, so each marker triggers at most once.
                if (markers[i][5] == 20) {
                    // The hint area extends 16 px before and 32 px past the marker's position.
                    // markerHint keeps the largest value returned across all markers.
                    if (inRect(units[activePlayer].x >> 8, units[activePlayer].y >> 8, (markers[i][0] >> 8) - 16,
                            (markers[i][1] >> 8) - 16, (markers[i][0] >> 8) + 32, (markers[i][1] >> 8) + 32) == 1
                            && markers[i][4] == 1) {
                        int hint = markerArrow(units[activePlayer].direction,
                                (units[activePlayer].x >> 8) - Config.cameraX,
                                (units[activePlayer].y >> 8) - Config.cameraY,
                                (markers[i][0] >> 8) - Config.cameraX, (markers[i][1] >> 8) - Config.cameraY, i);
                        if (hint > markerHint) {
                            markerHint = hint;
                        }
                    }
                    // Entering the marker's 16 px square fires weapon 20 once and deactivates the
                    // marker. The player's weapon is left set to 20.
                    if (inRect(units[activePlayer].x >> 8, units[activePlayer].y >> 8, markers[i][0] >> 8,
                            markers[i][1] >> 8, (markers[i][0] >> 8) + 16, (markers[i][1] >> 8) + 16) == 1
                            && markers[i][4] == 1) {
                        units[activePlayer].weapon = 20;
                        attack(units[activePlayer], activePlayer);
                        markers[i][5] = 21;
                        markers[i][4] = 0;
                    }
                }
            }
        }
        if (resultState == 0) {
            if (Config.keyPressed[18] != 0) {
                if (units[activePlayer].weapon < 4) {
                    if (units[activePlayer].ammo[units[activePlayer].weapon] > 0) {
                        if (units[activePlayer].weapon == 0) {}
                        // In mission 0, before missionFlags[0] is set, a shot aimed at a visible
                        // kind-1 marker targets it as 20 + index. Such a shot costs no ammo.
                        // Setting i = 5 ends the search at the first match.
                        if (missionType == 0 && missionFlags[0] == 0) {
                            int targeted = 0;
                            for (int i = 0; i < 5; i++) {
                                if (inSight(markers[i][0], markers[i][1], units[activePlayer]) == 1
                                        && markers[i][5] == 1) {
                                    units[activePlayer].target = 20 + i;
                                    attack(units[activePlayer], activePlayer);
                                    i = 5;
                                    targeted = 1;
                                }
                            }
                            if (targeted == 0) {
                                attack(units[activePlayer], activePlayer);
                                units[activePlayer].ammo[units[activePlayer].weapon]--;
                            }
                        } else {
                            attack(units[activePlayer], activePlayer);
                            units[activePlayer].ammo[units[activePlayer].weapon]--;
                        }
                    }
                    // Weapon 0 is refilled as soon as it runs empty, so it never stays out of
                    // ammo.
                    if (units[activePlayer].weapon == 0 && units[activePlayer].ammo[0] == 0) {
                        units[activePlayer].ammo[0] = 50;
                    }
                } else if (units[activePlayer].weapon == 4) {
                    vehicles[units[activePlayer].vehicleIndex].triggerFire();
                } else if (units[activePlayer].weapon == 8) {
                    if (distanceSq(units[activePlayer].x, units[activePlayer].y, itemX, itemY) < 1024) {
                        itemPresent = 0;
                        units[activePlayer].ownedWeapons[8] = 0;
                        units[activePlayer].weapon = 0;
                        if (missionType == 1) {
                            missionFlags[1] = 1;
                            resultCode = 2;
                            resultState = 1;
                        }
                    }
                } else if (units[activePlayer].weapon == 6) {
                    if (missionType == 5 && missionFlags[1] == 1) {
                        int checkpoint = 0;
                        // If several checkpoints are in range, the highest index among 1-3 wins.
                        // Only checkpoints still at state 40 qualify.
                        for (int i = 1; i < 4; i++) {
                            if (distanceSq(units[activePlayer].x, units[activePlayer].y, checkpoints[i][0],
                                    checkpoints[i][1]) < 900 && checkpoints[i][4] == 40) {
                                checkpoint = i;
                            }
                        }
                        if (checkpoint > 0) {
                            units[0].ammo[6]--;
                            // Slots 4, 5 and 6 are filled in that order; 2 marks a free slot and 1
                            // a used one. The chosen checkpoint records which slot it got (41-43).
                            // Filling the third slot ends the mission.
                            if (checkpoints[4][5] == 2) {
                                checkpoints[4][5] = 1;
                                checkpoints[4][0] = units[activePlayer].x;
                                checkpoints[4][1] = units[activePlayer].y;
                                checkpoints[checkpoint][4] = 41;
                            } else if (checkpoints[5][5] == 2) {
                                checkpoints[5][5] = 1;
                                checkpoints[5][0] = units[activePlayer].x;
                                checkpoints[5][1] = units[activePlayer].y;
                                checkpoints[checkpoint][4] = 42;
                            } else if (checkpoints[6][5] == 2) {
                                checkpoints[6][5] = 1;
                                checkpoints[6][0] = units[activePlayer].x;
                                checkpoints[6][1] = units[activePlayer].y;
                                checkpoints[checkpoint][4] = 43;
                                units[activePlayer].ownedWeapons[6] = 0;
                                units[activePlayer].weapon++;
                                // This cycle uses % 8, so weapon 8 is never selected here. Like
                                // line 366, it needs at least one owned weapon in 0-7, or the loop
                                // never ends.
                                units[activePlayer].weapon %= 8;
                                while (units[activePlayer].ownedWeapons[units[activePlayer].weapon] == 0) {
                                    units[activePlayer].weapon++;
                                    units[activePlayer].weapon %= 8;
                                }
                                missionFlags[2] = 1;
                                resultCode = 3;
                                resultState = 1;
                            }
                        }
                    }
                } else if (units[activePlayer].weapon == 5) {
                    if (distanceSq(units[0].x, units[0].y, units[1].x, units[1].y) < 400) {
                        // The two units are turned to face each other, and the partner's health is
                        // set to 10. Weapon 5 is used up; the player falls back to weapon 0 if
                        // owned, else gets weapon 7.
                        units[activePlayer ^ 1].direction = directionBetween(units[activePlayer],
                                units[activePlayer ^ 1]);
                        units[activePlayer].direction = directionBetween(units[activePlayer ^ 1],
                                units[activePlayer]);
                        units[activePlayer ^ 1].health = 10;
                        units[activePlayer].ownedWeapons[5] = 0;
                        if (units[activePlayer].ownedWeapons[0] == 1) {
                            units[activePlayer].weapon = 0;
                        } else {
                            units[activePlayer].ownedWeapons[7] = 1;
                            units[activePlayer].weapon = 7;
                        }
                    }
                } else if (units[activePlayer].weapon == 7) {
                    for (int i = 0; i < markerCount; i++) {
                        // markerHint holds marker index + 2, so a value above 1 means some marker
                        // is hinted. This acts only on the marker whose index matches.
                        if (markers[i][5] == 20 && markers[i][4] == 1 && markerHint > 1
                                && inRect(units[activePlayer].x >> 8, units[activePlayer].y >> 8,
                                        (markers[i][0] >> 8) - 16, (markers[i][1] >> 8) - 16,
                                        (markers[i][0] >> 8) + 32, (markers[i][1] >> 8) + 32) == 1
                                && markerHint - 2 == i) {
                            markers[i][4] = 0;
                            markers[i][6] = 1;
                            if (missionType == 1) {
                                units[activePlayer].weapon = 0;
                            }
                        }
                    }
                }
            }
            if (Config.keyPressed[15] != 0 && ((missionType == 6 || missionType == 4) && mapObjects[0].state == 0
                    || missionType == 3 || missionType == 5 || missionType == 1 || missionType == 2)) {
                // Following is exclusive. Turning it on for one player turns it off for the other,
                // and both players' auto-move paths are cleared.
                units[activePlayer].following ^= 1;
                if (units[activePlayer].following == 1) {
                    units[activePlayer ^ 1].following = 0;
                    units[activePlayer ^ 1].autoMove = 0;
                    units[activePlayer ^ 1].pathReady = 0;
                    units[activePlayer].autoMove = 0;
                    units[activePlayer].pathReady = 0;
                } else {
                    units[activePlayer ^ 1].autoMove = 0;
                    units[activePlayer ^ 1].pathReady = 0;
                }
            }
            if (Config.keyPressed[14] != 0) {
                if (weaponSwitchLocked == 0) {
                    units[activePlayer].weapon++;
                    // Cycles through weapons 0-8, skipping any not owned. At least one entry of
                    // ownedWeapons must be set, or the loop never ends.
                    units[activePlayer].weapon %= 9;
                    while (units[activePlayer].ownedWeapons[units[activePlayer].weapon] == 0) {
                        units[activePlayer].weapon++;
                        units[activePlayer].weapon %= 9;
                    }
                }
                // The position at the moment weapon 3 is selected is stored in savedX/savedY.
                if (units[activePlayer].weapon == 3) {
                    savedX = units[activePlayer].x;
                    savedY = units[activePlayer].y;
                }
            }
            if (units[activePlayer].state == 2 && units[activePlayer].weapon == 4) {
                // Steering a vehicle.
                if (Config.keyHeld[4] != 0 || Config.keyHeld[21] != 0) {
                    // While in a vehicle, left/right rotate the vehicle, and the player's facing
                    // follows the returned heading.
                    units[activePlayer].direction = vehicles[units[activePlayer].vehicleIndex].turnLeft();
                } else if (Config.keyHeld[5] != 0 || Config.keyHeld[22] != 0) {
                    units[activePlayer].direction = vehicles[units[activePlayer].vehicleIndex].turnRight();
                }
                if (Config.keyPressed[6] != 0 && units[activePlayer].weapon == 4) {
                    vehicles[units[activePlayer].vehicleIndex].triggerFire();
                }
                if (vehicles[units[activePlayer].vehicleIndex].readyToFire() == 1) {
                    attack(units[activePlayer], activePlayer);
                }
            } else {
                // -1: no input, 1: diagonal key, 0: arrow key.
                int moveInput = -1;
                // The diagonal checks run in order, so a later match overwrites an earlier
                // direction. Directions go 0 = +x, 2 = +y, 4 = -x, 6 = -y, with odd values
                // between.
                if (Config.keyHeld[4] != 0 || Config.keyHeld[21] != 0 && Config.keyHeld[19] != 0) {
                    moveInput = 1;
                    units[activePlayer].direction = 5;
                }
                if (Config.keyHeld[6] != 0 || Config.keyHeld[22] != 0 && Config.keyHeld[19] != 0) {
                    moveInput = 1;
                    units[activePlayer].direction = 7;
                }
                if (Config.keyHeld[12] != 0 || Config.keyHeld[22] != 0 && Config.keyHeld[20] != 0) {
                    moveInput = 1;
                    units[activePlayer].direction = 1;
                }
                if (Config.keyHeld[10] != 0 || Config.keyHeld[21] != 0 && Config.keyHeld[20] != 0) {
                    moveInput = 1;
                    units[activePlayer].direction = 3;
                }
                // Any arrow key switches to arrow handling. Among arrows, the up/down keys (19/20)
                // are checked last and win over left/right.
                if (Config.keyHeld[21] != 0 || Config.keyHeld[22] != 0 || Config.keyHeld[19] != 0
                        || Config.keyHeld[20] != 0) {
                    moveInput = 0;
                }
                if (moveInput == 0) {
                    if (Config.keyHeld[21] != 0) {
                        units[activePlayer].direction = 4;
                    }
                    if (Config.keyHeld[22] != 0) {
                        units[activePlayer].direction = 0;
                    }
                    if (Config.keyHeld[19] != 0) {
                        units[activePlayer].direction = 6;
                    }
                    if (Config.keyHeld[20] != 0) {
                        units[activePlayer].direction = 2;
                    }
                }
                // walkFrame 0 means standing still; moving cycles it through 1-4. Units under
                // auto-move keep their frame so the path walker can animate them.
                if (moveInput == -1) {
                    if (units[activePlayer].autoMove != 1) {
                        units[activePlayer].walkFrame = 0;
                    }
                } else {
                    playFootstep();
                    units[activePlayer].walkFrame++;
                }
                if (units[activePlayer].walkFrame == 5) {
                    units[activePlayer].walkFrame = 1;
                }
            }
            if (units[activePlayer].walkFrame != 0 && units[activePlayer].autoMove == 0) {
                int blocked = 0;
                // Movement is applied one axis at a time, so a blocked axis still lets the other
                // slide. Only a collision on the y axis stops the walk cycle.
                units[activePlayer].x += stepTable[(units[activePlayer].direction << 1) + 0];
                collide(0, units[activePlayer]);
                units[activePlayer].y += stepTable[(units[activePlayer].direction << 1) + 1];
                if (collide(1, units[activePlayer]) == 1) {
                    units[activePlayer].walkFrame = 0;
                }
            }
            // Keep both players inside the map.
            if (units[activePlayer].y > (mapHeight << 4) - 8 << 8) {
                units[activePlayer].y = (mapHeight << 4) - 8 << 8;
            }
            if (units[activePlayer].x > (mapWidth << 4) - 8 << 8) {
                units[activePlayer].x = (mapWidth << 4) - 8 << 8;
            }
            if (units[activePlayer].y < 2048) {
                units[activePlayer].y = 2048;
            }
            if (units[activePlayer].x < 2048) {
                units[activePlayer].x = 2048;
            }
            if (units[activePlayer ^ 1].y < 2048) {
                units[activePlayer ^ 1].y = 2048;
            }
            if (units[activePlayer ^ 1].x < 2048) {
                units[activePlayer ^ 1].x = 2048;
            }
            if (units[activePlayer ^ 1].y > (mapHeight << 4) - 8 << 8) {
                units[activePlayer ^ 1].y = (mapHeight << 4) - 8 << 8;
            }
            if (units[activePlayer ^ 1].x > (mapWidth << 4) - 8 << 8) {
                units[activePlayer ^ 1].x = (mapWidth << 4) - 8 << 8;
            }
            int nearVehicle = 0;
            // Ten vehicle slots are always scanned. Only player 0 can use vehicles; entering snaps
            // the player to the vehicle and aligns the turret with the hull.
            for (int i = 0; i < 10; i++) {
                if (vehicles[i].active != 0 && activePlayer == 0
                        && inRect(units[activePlayer].x >> 8, units[activePlayer].y >> 8, (vehicles[i].x >> 8) - 12,
                                (vehicles[i].y >> 8) - 12, (vehicles[i].x >> 8) + 12,
                                (vehicles[i].y >> 8) + 12) == 1) {
                    if (vehicles[i].occupied == 0 && units[activePlayer].weapon == 4) {
                        units[activePlayer].x = vehicles[i].x;
                        units[activePlayer].y = vehicles[i].y;
                        vehicles[i].occupied = 1;
                        units[activePlayer].state = 2;
                        units[activePlayer].vehicleIndex = i;
                        vehicles[i].turretHeading = vehicles[i].heading;
                    }
                    nearVehicle = 1;
                    if (vehicles[i].occupied == 1 && units[activePlayer].state == 1) {
                        units[activePlayer].x = units[activePlayer].prevX;
                        units[activePlayer].y = units[activePlayer].prevY;
                    }
                    if (vehicles[i].occupied == 1 && units[activePlayer].state == 2
                            && units[activePlayer].weapon != 4) {
                        vehicles[i].occupied = 0;
                        units[activePlayer].state = 1;
                    }
                    units[activePlayer].ownedWeapons[4] = 1;
                }
            }
            // Whatever happened above, the final state is 2 whenever player 0 is within 12 px of
            // any active vehicle, and 1 otherwise. Weapon 4 is owned only while near one.
            if (nearVehicle == 0) {
                units[activePlayer].vehicleIndex = -1;
                units[activePlayer].ownedWeapons[4] = 0;
                units[activePlayer].state = 1;
            } else {
                units[activePlayer].state = 2;
                units[activePlayer].ownedWeapons[4] = 1;
            }
            if (units[activePlayer].following == 1) {
                followLeader(activePlayer ^ 1, units[activePlayer].x, units[activePlayer].y, (byte) 1);
            }
            for (int i = 0; i < 2; i++) {
                // A path is computed only when none is ready. Walking stops once the squared
                // distance to the destination is 400 or less.
                if (units[i].state > 0 && units[i].autoMove == 1
                        && distanceSq(units[i].x, units[i].y, units[i].destX, units[i].destY) > 400) {
                    if (units[i].pathReady == 0) {
                        findPath(units[i]);
                        units[i].pathStep = 0;
                    }
                    moveAlongPath(Config.cameraX, Config.cameraY, units[i]);
                }
                if (units[i].state > 0) {
                    // A unit whose health is at or below zero gets state 0 and is no longer moved
                    // or drawn here.
                    if (units[i].health <= 0) {
                        units[i].state = 0;
                    }
                    if (inRect((units[i].x >> 8) - Config.cameraX, (units[i].y >> 8) - Config.cameraY, 0, 0,
                            Config.screenWidth, Config.screenHeight) == 1) {
                        showUnit(i);
                    }
                }
            }
            if (missionType != 4 && missionType != 6 && missionType != 2 && missionType != 0) {
                updateCompanion();
            } else if (mapObjects[0].state != 1 && units[activePlayer].weapon != 4) {
                updateCompanion();
            }
        }
        if (canSwitchPlayer == 1) {
            if (Config.keyPressed[13] != 0 && resultState == 0 && mapObjects[0].state == 0) {
                activePlayer ^= 1;
                // The player just left behind gets weapon 0 if owned, otherwise 5, otherwise 7.
                if (units[activePlayer ^ 1].ownedWeapons[0] == 1) {
                    units[activePlayer ^ 1].weapon = 0;
                } else if (units[activePlayer ^ 1].ownedWeapons[5] == 1) {
                    units[activePlayer ^ 1].weapon = 5;
                } else {
                    units[activePlayer ^ 1].weapon = 7;
                }
            }
        }
        // The partner turns to and sometimes shoots at enemies it can see.
        if (missionType != 0 && mapObjects[0].state == 0) {
            // Indexes 0 and 1 are the players, so enemies start at 2.
            for (int i = 2; i < unitCount; i++) {
                if (inSight(units[i].x, units[i].y, units[activePlayer ^ 1]) == 1 && units[i].state == 1) {
                    units[activePlayer ^ 1].alerted = 1;
                    units[activePlayer ^ 1].direction = directionBetween(units[i], units[activePlayer ^ 1]);
                    if (distanceSq(units[activePlayer ^ 1].x, units[activePlayer ^ 1].y, units[i].x,
                            units[i].y) < 9216 && (random() & 0x19) == 1) {
                        units[activePlayer ^ 1].target = i;
                        attack(units[activePlayer ^ 1], activePlayer ^ 1);
                    }
                }
            }
        }
        if (missionType == 2 && missionFlags[0] == 1 && resultState == 0 && (random() & 0x19) == 1) {
            // Target -10 makes the partner fire at mapObjects[1], with the same 1-in-8 chance per
            // frame.
            units[activePlayer ^ 1].target = -10;
            units[activePlayer ^ 1].direction = directionTo(mapObjects[1].x, mapObjects[1].y,
                    units[activePlayer ^ 1]);
            attack(units[activePlayer ^ 1], activePlayer ^ 1);
        }
    }
}
