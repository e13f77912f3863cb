/*
 * Plain holder of a fixed seven-byte array plus head, tail and size counters.
 */
package app.game;

class DataBuffer
{	
    int head, tail, size, pending = 0;
    final int capacity = 7;  
    byte[] bytes = new byte[ capacity ];
    byte flag = 0;
}
