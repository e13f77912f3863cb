package MILE;

class GameEngine {
    static int levelIndex = 0;
    static int evadeTimer = 0;
    static int spawnTimer = 0;
    /**
     * Eight (dx, dy) pairs in 8.8 fixed point; direction d uses indices 2d and 2d+1. Odd
     * directions are the diagonals, the only pairs with both parts nonzero. A straight step of 768
     * moves 3 whole units after the >> 8 used by the tile lookups.
     */
    static int[] bulletVelocities = {768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443};
    static byte[] mapCodes;
    static int speed = 4;

    // Pushes two overlapping tanks apart, checking each corner of the moving tank; returns 1 on overlap.
    static int resolveCollision(int tankX, int tankY, int otherX, int otherY, Tank other, Tank tank) {
        // Only the moving tank's corners are tested against the other's box, top-left first, and
        // the first match decides the push. Bounds are inclusive, so merely touching edges already
        // counts as overlap.
        int left = tankX + tank.hitOffset;
        int top = tankY + tank.hitOffset;
        int otherLeft = otherX + other.hitOffset;
        int otherTop = otherY + other.hitOffset;
        if (left >= otherLeft && left <= otherLeft + other.size && top >= otherTop && top <= otherTop + other.size) {
            // Comparing posX/posY with targetX/targetY gives the direction of motion. The tank is
            // snapped back to its target on one axis and nudged one 768 step on the other. The
            // other tank is pushed the opposite way when its new tiles are free, otherwise along a
            // diagonal. Earlier branches win where these conditions overlap.
            if (tank.posX < tank.targetX && tank.posY == tank.targetY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.targetX;
                // isBlocked looks only at map tiles, not at other tanks. The diagonal fallback in
                // the else branch is applied without any tile check.
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX == tank.targetX && tank.posY < tank.targetY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.targetY;
                } else {
                    other.posX += bulletVelocities[2];
                    other.posY += bulletVelocities[3];
                }
            } else if (tank.posX >= tank.targetX && tank.posY <= tank.targetY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.targetY;
                } else {
                    other.posX += bulletVelocities[2];
                    other.posY += bulletVelocities[3];
                }
            } else if (tank.posX <= tank.targetX && tank.posY >= tank.targetY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX <= tank.targetX && tank.posY <= tank.targetY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            }

            // Returns 1 for any corner overlap, even when none of the motion cases matched and
            // nothing was moved.
            return 1;
        } else if (left + tank.size >= otherLeft && left + tank.size <= otherLeft + other.size && top >= otherTop && top <= otherTop + other.size) {
            if (tank.posX > tank.targetX && tank.posY == tank.targetY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX == tank.targetX && tank.posY < tank.targetY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.targetY;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            } else if (tank.posX <= tank.targetX && tank.posY <= tank.targetY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.targetY;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            } else if (tank.posX >= tank.targetX && tank.posY >= tank.targetY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX >= tank.targetX && tank.posY <= tank.targetY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[3];
                    other.posX += bulletVelocities[2];
                }
            }

            return 1;
        } else if (left >= otherLeft && left <= otherLeft + other.size && top + tank.size >= otherTop && top + tank.size <= otherTop + other.size) {
            if (tank.posX < tank.targetX && tank.posY == tank.targetY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                    // This is the only push that also changes the other tank's direction; all
                    // other pushes leave it as it was.
                    other.direction = 3;
                }
            } else if (tank.posX == tank.targetX && tank.posY > tank.targetY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.targetY;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX <= tank.targetX && tank.posY <= tank.targetY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX >= tank.targetX && tank.posY >= tank.targetY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.targetY;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            } else if (tank.posX <= tank.targetX && tank.posY >= tank.targetY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            }

            return 1;
        } else if (left + tank.size >= otherLeft && left + tank.size <= otherLeft + other.size && top + tank.size >= otherTop && top + tank.size <= otherTop + other.size) {
            if (tank.posX > tank.targetX && tank.posY == tank.targetY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[3];
                    other.posX += bulletVelocities[2];
                }
            } else if (tank.posX == tank.targetX && tank.posY > tank.targetY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.targetY;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX <= tank.targetX && tank.posY >= tank.targetY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.targetY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.targetY;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX >= tank.targetX && tank.posY <= tank.targetY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[3];
                    other.posX += bulletVelocities[2];
                }
            } else if (tank.posX >= tank.targetX && tank.posY >= tank.targetY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.targetX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.targetX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            }

            return 1;
        } else {
            return 0;
        }
    }

    // Returns 1 if any of the four map tiles under the corners of a tank at (x, y) is solid.
    static int isBlocked(int x, int y) {
        // Positions are 8.8 fixed point and tiles are 8 units square on a grid 32 wide, so index =
        // row * 32 + column. Corners sit 5 units either side of x and 3 either side of y. Example:
        // x >> 8 = 40 and y >> 8 = 16 give rows 1 and 2 and columns 4 and 5, so indices 36, 37, 68
        // and 69. Java parses "a - 3 >> 3 << 5" as ((a - 3) >> 3) << 5. The arithmetic shift
        // floors, so x >> 8 below 5 yields column -1, which lands on the previous row's index.
        int topLeft = ((y >> 8) - 3 >> 3 << 5) + ((x >> 8) - 5 >> 3);
        int topRight = ((y >> 8) - 3 >> 3 << 5) + ((x >> 8) + 5 >> 3);
        int bottomLeft = ((y >> 8) + 3 >> 3 << 5) + ((x >> 8) - 5 >> 3);
        int bottomRight = ((y >> 8) + 3 >> 3 << 5) + ((x >> 8) + 5 >> 3);
        if (mapCell(topLeft) != 0) {
            return 1;
        } else if (mapCell(topRight) != 0) {
            return 1;
        } else if (mapCell(bottomLeft) != 0) {
            return 1;
        } else {
            return mapCell(bottomRight) != 0 ? 1 : 0;
        }
    }

    // Slides the tank around a blocking tile corner; returns 1 if a solid tile was hit without changing direction.
    static int redirectAtTile(int axis, Tank tank) {
        // Corner indices are computed once from the entry position, so later corner checks still
        // test the old tiles even after a slide has moved posX or posY. Corners are checked in the
        // order top-left, top-right, bottom-left, bottom-right. A corner whose handling leaves the
        // direction unchanged returns 1 at once, while one that turned the tank falls through to
        // the next corner.
        int oldDirection = tank.direction;
        int topLeft = ((tank.posY >> 8) - 3 >> 3 << 5) + ((tank.posX >> 8) - 5 >> 3);
        int topRight = ((tank.posY >> 8) - 3 >> 3 << 5) + ((tank.posX >> 8) + 5 >> 3);
        int bottomLeft = ((tank.posY >> 8) + 3 >> 3 << 5) + ((tank.posX >> 8) - 5 >> 3);
        int bottomRight = ((tank.posY >> 8) + 3 >> 3 << 5) + ((tank.posX >> 8) + 5 >> 3);
        if (mapCell(topLeft) != 0) {
            // Only straight directions are slid around the corner. A diagonal mover just has the
            // blocked axis restored, so its direction stays the same and the call returns 1.
            if (tank.direction != 1 && tank.direction != 3 && tank.direction != 5 && tank.direction != 7) {
                // Axis 0 restores posX from targetX; any other value restores posY from targetY.
                // The slide always nudges along the axis that is not restored.
                if (axis == 0) {
                    // topLeft + 1 == topRight when the 10-unit span covers two tile columns, and +
                    // 2 when it covers three. Three happens when ((posX >> 8) - 5) & 7 is 6 or 7;
                    // for example, posX >> 8 = 43 gives columns 4 and 6. Offsets of -32 and -64
                    // probe one and two rows up, +32 and +64 down, and ±1 the neighbouring column.
                    // Each slide sets a diagonal direction whose velocity sign on the nudged axis
                    // matches the nudge.
                    if (topLeft + 1 == topRight && mapCell(topLeft - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft - 32) == 0 || mapCell(topLeft - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 5;
                    } else if (topLeft + 1 == topRight && mapCell(bottomLeft + 32) == 0) {
                        tank.posY += bulletVelocities[5];
                        tank.direction = 3;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomLeft + 32) == 0 || mapCell(bottomLeft + 64) == 0)) {
                        tank.posY += bulletVelocities[5];
                        tank.direction = 3;
                    }

                    // Runs whether or not a slide was found. If none matched, the direction is
                    // unchanged and this corner returns 1.
                    tank.posX = tank.targetX;
                } else {
                    if (topLeft + 1 == topRight && mapCell(topRight + 1) == 0) {
                        tank.posX += bulletVelocities[0];
                        tank.direction = 7;
                    } else if (topLeft + 2 == topRight && (mapCell(topRight) == 0 || mapCell(topRight + 1) == 0)) {
                        tank.posX += bulletVelocities[0];
                        tank.direction = 7;
                    } else if (topLeft + 1 == topRight && (mapCell(topLeft - 1) == 0 || mapCell(topLeft - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft) == 0 || mapCell(topLeft - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 5;
                    }

                    tank.posY = tank.targetY;
                }
            } else if (axis == 0) {
                tank.posX = tank.targetX;
            } else {
                tank.posY = tank.targetY;
            }

            if (oldDirection == tank.direction) {
                return 1;
            }
        }

        if (mapCell(topRight) != 0) {
            if (tank.direction != 1 && tank.direction != 3 && tank.direction != 5 && tank.direction != 7) {
                if (axis == 0) {
                    if (topLeft + 1 == topRight && mapCell(bottomRight - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 7;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight - 32) == 0 || mapCell(bottomRight - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 7;
                    } else if (bottomRight + 64 < mapCodes.length) {
                        if (topLeft + 1 == topRight && mapCell(bottomRight + 32) == 0) {
                            tank.posY += bulletVelocities[5];
                            tank.direction = 1;
                        } else if (topLeft + 2 == topRight && (mapCell(bottomRight + 32) == 0 || mapCell(bottomRight + 64) == 0)) {
                            tank.posY += bulletVelocities[5];
                            tank.direction = 1;
                        }
                    }

                    tank.posX = tank.targetX;
                } else {
                    if (topLeft + 1 == topRight && (mapCell(topLeft - 1) == 0 || mapCell(topLeft - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft) == 0 || mapCell(topLeft - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 5;
                    }

                    tank.posY = tank.targetY;
                }
            } else if (axis == 0) {
                tank.posX = tank.targetX;
            } else {
                tank.posY = tank.targetY;
            }

            if (oldDirection == tank.direction) {
                return 1;
            }
        }

        if (mapCell(bottomLeft) != 0) {
            if (tank.direction != 1 && tank.direction != 3 && tank.direction != 5 && tank.direction != 7) {
                if (axis == 0) {
                    if (topLeft + 1 == topRight && mapCell(topLeft - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft - 32) == 0 || mapCell(topLeft - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 5;
                    }

                    tank.posX = tank.targetX;
                } else {
                    if (topLeft + 1 == topRight && mapCell(bottomRight + 1) == 0) {
                        tank.posX += bulletVelocities[0];
                        tank.direction = 1;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight) == 0 || mapCell(bottomRight + 1) == 0)) {
                        tank.posX += bulletVelocities[0];
                        tank.direction = 1;
                    } else if (topLeft + 1 == topRight && (mapCell(bottomRight - 1) == 0 || mapCell(bottomRight - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 3;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight) == 0 || mapCell(bottomRight - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 3;
                    }

                    tank.posY = tank.targetY;
                }
            } else if (axis == 0) {
                tank.posX = tank.targetX;
            } else {
                tank.posY = tank.targetY;
            }

            if (oldDirection == tank.direction) {
                return 1;
            }
        }

        if (mapCell(bottomRight) != 0) {
            if (tank.direction != 1 && tank.direction != 3 && tank.direction != 5 && tank.direction != 7) {
                if (axis == 0) {
                    if (topLeft + 1 == topRight && mapCell(bottomRight - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 7;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight - 32) == 0 || mapCell(bottomRight - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.direction = 7;
                    }

                    tank.posX = tank.targetX;
                } else {
                    if (topLeft + 1 == topRight && (mapCell(bottomLeft - 1) == 0 || mapCell(bottomLeft - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 3;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomLeft) == 0 || mapCell(bottomLeft - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.direction = 3;
                    }

                    tank.posY = tank.targetY;
                }
            } else if (axis == 0) {
                tank.posX = tank.targetX;
            } else {
                tank.posY = tank.targetY;
            }

            if (oldDirection == tank.direction) {
                return 1;
            }
        }

        return 0;
    }
}
