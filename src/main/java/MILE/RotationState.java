package MILE;

/**
 * Angle runs 0..35 and wraps at both ends; each step method stops once angle equals its target.
 */
class RotationState {
    int posX;
    int posY;
    int present = 0;
    int savedAngle = 0;
    int angle = 0;
    int count = 0;
    int limit = 6;
    int lowerTarget;
    int upperTarget;
    int occupied = 0;

    void triggerFire() {
         count = 0;
         savedAngle = angle;
    }
    int readyToFire() {
        //returns 1 until the counter reaches the limit
        count++;
        // With limit 6, the sixth call returns 0.
        if (count >= limit) {
            return 0;
        }
        return 1;
    }
    int turnLeft() { //turn one step down towards lowerTarget, returns one of 8 directions
        if (angle != lowerTarget) {
            angle--;
            if (angle < 0) {
                angle = 35;
            }
        }

        // Maps 36 steps to 8 directions: angle 9 gives 72/36 = 2, angle 35 gives 280/36 = 7.
        return ( angle << 3) / 36;

    }
    int turnRight()  { //turn one step up towards upperTarget, returns one of 8 directions
        if (angle != upperTarget) {
            angle++;
            if (angle > 35) {
                angle = 0;
            }
        }
        return (angle << 3) / 36;
    }
}
