package MILE;

/**
 * Field record; lives starts at 5 and the counters at 0.
 */
class PlayerState {
    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height = 0;
    int speed;
    int jumpPower;
    int gravity;
    int frame = 0;
    int timer = 0;
    int hits = 0;
    byte direction = 0;
    int lives = 5;
    int score = 0;
    int coins = 0;
    int history[];
    int weights[];
    int level;
    int pathStart = 0;
    int targetX;
    int targetY;
}
