package MILE;

/**
 * Six int fields with no behavior, all starting at zero.
 */
class Slot
{ 
	int frameCount, length; 
	int bitCount, depthValue; 
	int scaleValue, index;
}
