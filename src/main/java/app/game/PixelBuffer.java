/*
 * Image data as width, height and row-major 4444 ARGB shorts.
 */
package app.game;

public class PixelBuffer
{
	int width, height;
	short[] pixels;
}
