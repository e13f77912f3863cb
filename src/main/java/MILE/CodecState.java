/*
 * Mutable field holder with no methods. The constructor sets decay and attack rates to 6, gainO to
 * 1 and lastIndex to -1. It allocates a 10-byte history, 14 coeffs and two 2-byte buffers. The
 * other fields keep Java defaults: 0, or null for inputInts and outputInts.
 */
package MILE;

class CodecState
{ 
	int bitPos, frameIndex, sumA, gainIdx, pitchLag;  
    int mode ;     
    byte prevLevel, stepIdx; 
    byte tableIdx, blockCount;  
	byte decayRate, attackRate, flagQ, outBits; 
	byte[] historyBytes; 
    int[] coeffs; 
	int lastIndex, accumA, accumB, lengthLeft, shiftCount, counterR, counterV;
	int countU; 
    byte[] scratchBytes;
    byte lastSign; 
    byte[] workBytes;
    byte sliceIndex;
    byte offsetP, bufferB, filterF;  
    int energyJ, widthW, gainO;
    int[] inputInts;
    int[] outputInts;
    
    CodecState()
    {
        decayRate = 6; 
        attackRate = 6; 
        flagQ = 0;  
        historyBytes = new byte[10];
        coeffs = new int[14]; 
        lastIndex = -1; 
        counterR = 0; 
        counterV = 0;
        scratchBytes = new byte[2];
        workBytes = new byte[2];
        offsetP = 0; 
        bufferB = 0; 
        filterF = 0; 
        energyJ = 0; 
        widthW = 0; 
        gainO = 1;
    }
}
