/*
 * Int fields only; the constructor zeroes repeatFlag and flagsF.
 */
package MILE;

class Sample
{
    int channelIndex, flagsF;
    int repeatFlag, startOffset, endOffset, loopCount, dataLength;
    
    Sample()
    {
        repeatFlag = 0; 
        flagsF = 0;
    }
}
