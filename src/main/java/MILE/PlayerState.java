/*
 * Plain mutable fields for a position, bounding box, velocity, animation counters and a waypoint
 * list; the waypoint arrays start null and must be allocated before use.
 */
package MILE;

/**
 * Field record; waypointCount starts at 5 and the counters at 0.
 */
class PlayerState {
    int posX;
    int posY;
    int boxWidth;
    int boxHeight;
    int status;
    int heading = 0;
    int kind;
    int velX;
    int velY;
    int frame = 0;
    int timer = 0;
    int hits = 0;
    byte moving = 0;
    int waypointCount = 5;
    int waypointIndex = 0;
    int aimWaypoint = 0;
    int waypointX[];
    int waypointY[];
    int riderIndex;
    int pathStart = 0;
    int targetX;
    int targetY;
}
