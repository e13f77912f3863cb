/*
 * Thirteen int fields with no methods; each starts at zero.
 */
package MILE;

class ToneState
{
	int position = 0;  
	int phase, pitch, gain; 
    int rate, level, counter; 
	int depth, envelope;  
    int volume, mask; 
	int wave, step; 
}
