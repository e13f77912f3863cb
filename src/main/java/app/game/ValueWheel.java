/*
 * Position on a 36-step circular wheel, moved one step per call toward target or current and
 * reported as one of eight sectors; hasNext counts calls against limit, and reset restarts that
 * count.
 */
package app.game;

class ValueWheel
{
	int minValue, maxValue;
	int wheelLow = 0;
	int wheelHigh = 0;
	int position = 0;
	int counter = 0;
	int limit = 6;
	int target, current, spin = 0;
	
	void reset()
	{
		counter = 0;
		wheelHigh = position;
	}
	
	int hasNext()
	{
		counter++;
		
		// With limit 6, hasNext returns 1 on the first five calls after reset and 0 from then on.
		if ( counter < limit )
			return 1;
		
		return 0;
	}
	
	int stepDown()
	{
		if ( position != target )
		{
			position--;
			if ( position < 0 )
				position = 35;
		}
		
		// Maps position 0 to 35 into sectors 0 to 7, e.g. 35 gives 280 / 36 = 7 and 4 gives 32 /
		// 36 = 0.
		return ( position * 8 ) / 36;
	}
	
	int stepUp()
	{
		if ( position != current )
		{
			position++;
			if ( position > 35 )
				position = 0;
		}
		
		return ( position * 8 ) / 36;
	}
}
