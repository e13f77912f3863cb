/*
 * Holds five int counters with no behavior, and all of them start at zero.
 */
package MILE;

class Cursor
{
	int count, offset, index, limit, step;
}
