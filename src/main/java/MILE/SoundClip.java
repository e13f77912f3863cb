package MILE;

import com.nokia.mid.sound.Sound;

public class SoundClip
{
	// A loaded WAV clip: its Nokia Sound player and the raw bytes it was built from.
    Sound player;  
	/**
	 * loadSound fills this with the first 7000 bytes of the file.
	 */
	byte[] data;
}
