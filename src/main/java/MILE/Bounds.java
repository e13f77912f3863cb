/*
 * Holds four int edge values, left, top, right and bottom, with no methods.
 */
package MILE;

class Bounds
{
    int left, top, right, bottom;
}
