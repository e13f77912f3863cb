/*
 * Holds playback fields for one track with no methods. The constructor zeroes counters and flags
 * and sets lengthS to 5, leaving the note and sample arrays null.
 */
package MILE;

class MusicTrack
{
	int rowIndex, patternIndex, bpm, tempo;
    int order, speed, channelCount, noteIndex; 
    int instrument;  
    int volume, pan, effect;
    byte flagA; 
    int lengthS, tickIndex, tickCount; 
    int[] notes, samples; 
    int maxRows;

    MusicTrack()
    {
        speed = 0; 
        volume = 0; 
        pan = 0; 
        effect = 0; 
        flagA = 0; 
        lengthS = 5; 
        tickIndex = 0; 
        tickCount = 0;
    }
}
