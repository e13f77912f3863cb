/*
 * Tracks a position on a 36-step wrapping dial, 0 to 35, and maps it to one of eight sectors. Each
 * step call moves one place, towards lowTarget or highTarget, and stops on reaching it. It then
 * returns the sector reached. reset stores the current position as basePos and clears the step
 * count. advanceSteps counts that step total up against maxSteps.
 */
package MILE;

class RotaryDial
{
    int spin, lastSector, mode;
    int basePos, steps, maxSteps, position;
    int lowTarget, highTarget, pulse;

    RotaryDial()
    {
        mode = 0;
        lastSector = 0;
        spin = 0;
        basePos = 0;
        position = 0;
        steps = 0;
        maxSteps = 6;
        pulse = 0;
    }

    void reset()
    {
        // Call before a new run of advanceSteps so the count starts again from 0.
        steps = 0;
        basePos = position;
    }

    int advanceSteps()
    {
        // With maxSteps 6, calls one to five return 1 and the sixth and later return 0.
        steps++;
        return (steps < maxSteps) ? 1 : 0;
    }

    // Moves one position (0-35, wrapping) towards lowTarget and returns the sector (0-7) now reached.
    int stepBackward()
    {
        // Stops moving once lowTarget is reached, so repeated calls hold there; going below 0
        // wraps to 35.
        if (position != lowTarget)
        {
            position--;
            if (position < 0)
            {
                position = 35;
            }
        }
        // Sectors: 3-6 is 1, 7-11 is 2, 12-15 is 3, 16-20 is 4, 21-24 is 5, 25-29 is 6 and 30-33
        // is 7.
        if (position >= 3 && position <= 6)
        {
            return 1;
        }
        if (position >= 7 && position <= 11)
        {
            return 2;
        }
        if (position >= 12 && position <= 15)
        {
            return 3;
        }
        if (position >= 16 && position <= 20)
        {
            return 4;
        }
        if (position >= 21 && position <= 24)
        {
            return 5;
        }
        if (position >= 25 && position <= 29)
        {
            return 6;
        }
        if (position >= 30 && position <= 33)
        {
            return 7;
        }
        // Positions 34, 35, 0, 1 and 2 fall in sector 0.
        return 0;
    }

    // Moves one position (0-35, wrapping) towards highTarget and returns the sector (0-7) now reached.
    int stepForward()
    {
        // Example: from 35 with highTarget 4 the dial wraps to 0 and returns 0; two calls later it
        // reaches 2, and the next call reaches 3 and returns 1.
        if (position != highTarget)
        {
            position++;
            if (position > 35)
            {
                position = 0;
            }
        }
        if (position >= 3 && position <= 6)
        {
            return 1;
        }
        if (position >= 7 && position <= 11)
        {
            return 2;
        }
        if (position >= 12 && position <= 15)
        {
            return 3;
        }
        if (position >= 16 && position <= 20)
        {
            return 4;
        }
        if (position >= 21 && position <= 24)
        {
            return 5;
        }
        if (position >= 25 && position <= 29)
        {
            return 6;
        }
        if (position >= 30 && position <= 33)
        {
            return 7;
        }
        return 0;
    }
}
