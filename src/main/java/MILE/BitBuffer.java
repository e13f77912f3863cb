package MILE;

/**
 * Field record; neighbours always holds size (7) entries.
 */
class BitBuffer {
    int startPos;
    int endPos;
    int searchDepth;
    int area = 0;
    final int size = 7;
    byte[] neighbours = new byte[size];
    byte current = 0;
}
