/*
 * Plain record of mutable fields: position and spawn point, movement and alert flags, hit box
 * values, per-slot weapon ownership and ammo, path-following state and timers. It has no methods,
 * so every rule about these values lives in the code that reads them; pathX and pathY start null
 * and need allocating before use.
 */
package MILE;

/**
 * Field record; ownedWeapons and ammo hold 10 entries, currentNodes and goalNodes 2, and slotIndex starts
 * at -1.
 */
class SoundChannel {
    int posX;
    int posY;
    int patrolPoint;
    int spawnX;
    int spawnY;
    int heading;
    byte walkFrame;
    byte alerted;
    byte status;
    byte halted;
    byte hitOffset = 6;
    byte hitSize = 6;
    byte sustain = 0;
    byte weapon;
    byte ownedWeapons[] = new byte[10];
    int ammo[] = new int[10];
    int slotIndex = -1;
    int health;
    int lastX;
    int lastY;
    int playerDistanceSq;
    int destX = 0;
    int destY = 0;
    int aimTarget;
    byte currentNodes[] = new byte[2];
    byte lastNode;
    byte goalNodes[] = new byte[2];
    byte lastGoalNode;
    byte autoMove = 0;
    byte pathReady = 0;
    byte pathPriority = 0;
    int searchDepth = 0;
    int pathX[];
    int pathY[];
    int pathStep = 0;
    int step = 1;
    byte following = 0;
    byte transparent = 0;
    int type;
    int targetIndex;
    int pathIndex;
    int maxSpeed;
    int waitTime;
    int fireTimer;
    int reload;
    int burst;
    int flashTimer;
}
