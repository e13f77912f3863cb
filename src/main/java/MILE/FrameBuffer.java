/*
 * Holds a fixed six-byte array plus head, tail, fill and read positions.
 */
package MILE;

class FrameBuffer
{
	final int capacity = 6;
	byte[] data = new byte[capacity]; 
	int headPos, tailPos, filled;
    byte mode;  
	int readPos = 0;
}
