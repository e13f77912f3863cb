package MILE;

/**
 * Field record; bytes always holds size (7) entries.
 */
class BitBuffer {
    int bitPos;
    int bitCount;
    int byteValue;
    int readPos = 0;
    final int size = 7;
    byte[] bytes = new byte[size];
    byte current = 0;
}
