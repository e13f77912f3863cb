/*
 * Plain field holder for bounds, cursor, timing counters, a mode byte, level and arrays.
 */
package app.game;

class GameState
{
	int left, top, width, height, count;
	int phase = 0;
	
	int cursor, index, total;
	int step = 0;
	
	int delay = 0, speed = 0;
	byte mode = 0;
	int level = 5; 
	int timer = 0, frame = 0;
	int[] values, buffer;
	int size;
}
