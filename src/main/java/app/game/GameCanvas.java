/*
 * Runs the game's frame loop, drawing, pixel buffers, keypad input and a single tone sound on a
 * 128x128 full-screen canvas. A thread started by startLoop calls engine.load. It then samples
 * keys through updateEdges and repaints whenever more than 111 ms have passed, and paint hands the
 * Graphics to GameEngine.paint. The static drawing helpers share the screen and camera fields, so
 * they draw onto the Graphics stored by the latest paint, offset by the last updateCamera result.
 * Key events write raw states into keys, and updateEdges turns them into current, previous and
 * newly pressed states once per frame.
 */
package app.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable 
{
	// Static instance of the canvas
	static GameCanvas instance = new GameCanvas();
		
	private volatile Thread thread = null;

	static GameEngine engine;	
	/**
	 * quitFlag ends the outer loop in run and running ends the inner frame loop; run resets
	 * running to 0 after each engine.load.
	 */
	static int quitFlag = 0, running = 0;

	// Canvas configuration
	final int offsetX = 0;
	final int offsetY = 0;
	final int initialMode = 0;
	
	// Performance tracking
	static long fps = 0;
	static int frames;
		
	static int seed = 564356;
	
	// Graphics resources
	static Graphics screen;
	static Image sprite, backBuffer;
	
	// Screen bounds and camera state
	static int maxX = 0, minX = 0, maxY = 0, minY = 0;
	/**
	 * dirty is set to 1 at the start of each updateCamera call and back to 0 if either axis moved.
	 */
	static int cameraX = 0, cameraY = 0, dirty = 0;
	
	// Sound system
	private Sound  sound = null;
	/**
	 * Nonzero lets playSlot sound the tone; changed through setLevel.
	 */
	int soundEnabled = 1;

	byte[] soundData;
	
	// Input tracking: raw, previous, current and newly pressed key states (29 slots)
	static int[] keys = new int[29];
	static int[] prevKeys = new int[29];
	static int[] curKeys = new int[29];
	static int[] edges = new int[29];
	
	// ======================================
	// CONSTRUCTOR
	// ======================================
	
	public GameCanvas()
	{
		// Initialize sound data
		soundData = new byte[]{2, 74, 58, 105, -116, -23, 113, -103, -67, -55, -43, -75, -71, -68, 4, 0, 16, -39,
							101, 19, -126, 76, 64, -116, 9, -60, 0};
		
		// Must run before any playSlot call, which uses sound directly.
		initSound();
		
		engine = new GameEngine();
	}
	
	public void startLoop()
	{
		thread = new Thread(this);
		thread.start();
	}
	
	public void yieldFrame()
	{
		Thread myThread = thread;
		myThread.yield();
	}
	
	// ======================================
	// SYSTEM EVENT HANDLERS
	// ======================================
	
	public void showNotify()
	{
		// Called when canvas (screen) is shown
	}
	
	public void hideNotify()
	{
    	// Only a hide during state 2 moves the engine to state 5, sub-state 3, with a fresh timer;
    	// the keys are cleared so no key stays marked as pressed from before the hide.
    	if ( GameEngine.state == 2 )
    	{
    		GameEngine.state = 5;
    		GameEngine.subState = 3;
    		GameEngine.stateTimer = 0;
    		
    		clearKeys();
    	}
	}
		
 	 // ======================================
	 // MAIN GAME LOOP
	 // ======================================

	 public void run() 
	 {
		 // old is 1 right after a frame and turns 0 once fps has been measured for that frame.
		 int old = 1;
		 long current = 0, last = 0;
		 
		 while( quitFlag == 0 )
		 {
			 engine.load( this );
		 	running = 0;
				
			 // Frames run until running becomes nonzero; then the engine is unloaded and, unless
			 // quitFlag is set, loaded again.
			 while( running == 0 )
			 {
				current = System.currentTimeMillis();
					
				if( isShown() ) 
				{ 
					// A frame runs only after more than 111 ms since the previous one; otherwise
					// the pass just measures fps if needed and yields.
					if( current - last > 111 )  
					{
						if( old == 1 ) 
						{
							// fps is the gap since the last frame start turned into a rate, e.g. 4
							// ms gives 1000 / 4 = 250; the check avoids dividing by zero when no
							// millisecond has passed.
							if( current - last != 0 ) fps = 1000 / ( current - last );
							old = 0;
						}
						
						// Keys are sampled before repaint, so the repaint that follows works with
						// this frame's key states.
						updateEdges();
						last = current ;
					
						repaint();
						// serviceRepaints waits until paint has run, so the frame is drawn before
						// the counter advances.
						serviceRepaints();
						Thread.yield();
						frames++;
						old = 1;
					} 
					else 
					{ 
						if( old == 1 ) 
						{
							if( current - last != 0 ) fps = 1000 / ( current - last );
							old = 0;
						}
					} 
					
					Thread.yield();
				} 
				
			}
			GameEngine.unload( this );
		}
		MILEENTRY.quit();
	}

	// ======================================
	// RENDERING
	// ======================================
	
	 protected void paint( Graphics g ) 
	 { 
		 // Stored so the static drawing helpers can reach this Graphics.
		 screen = g; 
		 GameEngine.paint( this ); 
	 }

	 // ======================================
	 // MATH HELPER
	 // ======================================
	 
	static int abs( int val )
	{
		// Integer.MIN_VALUE has no positive counterpart, so negating it returns it unchanged and
		// still negative.
		if( val < 0 )
			return -val;
		
		return val;
	}
	
	static void clearState()
	{
	}

	// ======================================
	// CAMERA/BOUNDS CONTROL
	// ======================================
	
	static void setBounds( int minX2, int minY2, int maxX2, int maxY2 )
	{
		// Sets the world area updateCamera clamps to; maxX and maxY are far edges, so the camera's
		// top-left stops 128 pixels before them.
		minX = minX2;
		minY = minY2;
		maxX = maxX2;
		maxY = maxY2;
	}
	
	/**
	 * Aims the camera's top-left at x - 64, y - 64 so the point sits mid-screen. Mode 1 jumps
	 * there, mode 2 steps 16 px horizontally and 12 px vertically while more than 8 px away, and
	 * any other mode moves halfway each call.
	 */
	static void updateCamera( int x, int y, int speedMode )
	{
		int oldX = cameraX;
		int oldY = cameraY;
		int mapX = x;
		int mapY = y;
		
		dirty = 1;
		
		// X-axis
		int value = mapX - 64;

		// Example with cameraX 20 and x 100, so value 36: mode 1 sets 36; mode 2 sees a gap of 16
		// > 8 and adds 16, giving 36; other modes compute (20 + 36) >> 1 = 28, since + binds
		// tighter than >>.
		if ( speedMode == 1 )
			cameraX = value;
		else if ( speedMode == 2 )
		{
			if ( abs( value - cameraX ) > 8 )
			{
				if ( value > cameraX )
					cameraX += 16;
				else
					cameraX -= 16;
			}
		}
		else
			cameraX = cameraX + value >> 1;
		
		// The maximum is applied first, so if maxX - 128 is below minX the camera ends at minX;
		// e.g. maxX 200 caps cameraX at 72.
		if ( cameraX > maxX - 128 )
			cameraX = maxX - 128;

		if ( cameraX < minX )
			cameraX = minX;

		if ( oldX != cameraX )
			dirty = 0;

		// Y-axis
		value = mapY - 64;

		if ( speedMode == 1 )
			cameraY = value;
		else if ( speedMode == 2 )
		{
			if ( abs( value - cameraY ) > 8 )
			{
				if ( value > cameraY )
					cameraY += 12;
				else
					cameraY -= 12;
			}
		}
		else
			cameraY = cameraY + value >> 1;
		
		if ( cameraY > maxY - 128 )
			cameraY = maxY - 128;

		if ( cameraY < minY )
			cameraY = minY;

		if ( oldY != cameraY )
			dirty = 0;
	}

	// ======================================
	// IMAGE LOADING
	// ======================================

    private static short[] readPixels( int width, int height, short[] data ) 
    {
        // Reads from the static backBuffer, so loadImage must have drawn the image into it first.
        DirectGraphics g = DirectUtils.getDirectGraphics( backBuffer.getGraphics() );
        
        try 
        { 
        	// The incoming array is ignored; a new width*height array receives the image row by
        	// row as 4444 ARGB shorts, and stays zero-filled if getPixels rejects the arguments.
        	data = new short[ width * height ];
        	g.getPixels( data, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB );
        }
        catch ( IllegalArgumentException err ) { };
        
        return data;
    }

    /**
     * Loads the resource named param plus ".png", draws it into a mutable image of the same size
     * and reads its pixels into a new PixelBuffer; the passed buffer is never reused. If a step
     * throws, the result keeps only what was set so far, e.g. width and height with null pixels,
     * which the draw methods skip.
     */
    public static PixelBuffer loadImage( PixelBuffer buffer, String param )
	{
		// Load PNG only
		try
		{
			buffer = new PixelBuffer();
			sprite = Image.createImage( param + ".png" );
			buffer.width = sprite.getWidth();
			buffer.height = sprite.getHeight();
			backBuffer = DirectUtils.createImage( buffer.width, buffer.height, 0xFFFF );
			backBuffer.getGraphics().drawImage(sprite , 0, 0, Graphics.LEFT | Graphics.TOP );
			// Each image is dropped as soon as its pixels are copied, and gc is requested, so only
			// the short array stays referenced.
			sprite = null;
			Thread.yield();
			
			buffer.pixels = readPixels(buffer.width, buffer.height, buffer.pixels);
			
			backBuffer = null;
		}
		catch ( Exception error ) { };
		
		System.gc();
		
		return buffer;
	}
	
	/**
	 * Allocates a zero-filled width*height buffer; returns null if the allocation throws an
	 * Exception.
	 */
	public static PixelBuffer createBuffer( PixelBuffer buffer, int width, int height )
	{
		try
		{
			buffer = new PixelBuffer();
			buffer.pixels = new short[ width * height ];
		}
		catch ( Exception error )
		{
			error.printStackTrace();
			return null;
		}

		buffer.width = width;
		buffer.height = height;
		
		System.gc();
		
		return buffer;
	}
	
	/**
	 * Drops the pixel array and returns null in every case, so assigning the result clears the
	 * caller's reference.
	 */
	public static PixelBuffer releaseBuffer( PixelBuffer buffer )
	{				
		if ( buffer != null )
		{
			buffer.pixels = null;
			buffer = null;
		}
		System.gc();
		
		return buffer;
	}
	
	/**
	 * Copies a width x height block between row-major buffers, where pixel (x, y) sits at index
	 * width*y + x; e.g. src.width 64, srcX 8, srcY 2 starts at 136. Indices are not checked, so a
	 * block past a right edge reads or writes the next row, and past the array end it throws.
	 */
	static void copyRegion( PixelBuffer src, PixelBuffer dst, int srcX, int srcY, int width, int height, int dstX, int dstY )
	{
		for ( int y = 0; y < height; y++ )
			for ( int x = 0; x < width; x++ )
				dst.pixels[ dst.width * ( y + dstY ) + x + dstX ] = src.pixels[ src.width * ( y + srcY ) + x + srcX ];
	}

	void drawRegion( PixelBuffer buffer, int x, int y, int width, int height, int srcOffset, int dstOffset, int flags )
	{
		// Turns world coordinates into screen coordinates using the camera from updateCamera.
		int posX = 0 + x - cameraX;
		int posY = 0 + y - cameraY;

		drawSprite( buffer, posX, posY, width, height, srcOffset, dstOffset, flags );
	}

	/**
	 * Draws a width x height part of the buffer at screen (x, y); srcOffset is its start column
	 * and dstOffset its start row, so buffer width 32, srcOffset 8 and dstOffset 16 start at pixel
	 * 16*32 + 8 = 520. Flag bit 1 mirrors horizontally, bit 2 vertically.
	 */
	public static void drawSprite( PixelBuffer buffer, int x, int y, int width, int height, int srcOffset, int dstOffset, int flags )
	{
	   DirectGraphics g = DirectUtils.getDirectGraphics( screen );
	   
	   int drawFlags = 0;
	   int offsetX = srcOffset;
	   int offsetY = dstOffset;
	   boolean off = true;
	   
	   if ( buffer == null )
		   return;
	   
	   if ( buffer.pixels == null )
		   return;
	   
		if ( (flags & 1) == 1 )
		{
			drawFlags = drawFlags | DirectGraphics.FLIP_HORIZONTAL;
		    offsetX = buffer.width - srcOffset - width;
		}
		
		if ( (flags & 2) == 2 )
		{
			drawFlags |= DirectGraphics.FLIP_VERTICAL;
		    offsetY = buffer.height - dstOffset - height;
		}

		// Skip drawing when no corner lies on the 128x128 screen
		if ( x >= 0 && x < 128 &&  y >= 0 && y < 128 ) off = false;
		if ( x + width >= 0 && x + width < 128 &&  y + height >= 0 && y + height < 128 ) off = false;
		if ( x >= 0 && x < 128 &&  y + height >= 0 && y + height < 128 ) off = false;
		if ( x + width >= 0 && x + width < 128 &&  y >= 0 && y < 128 ) off = false;
		if ( off == true ) return;
		
	   	// Transparency is on, so pixels whose 4444 alpha is zero leave the screen unchanged.
	   	g.drawPixels( buffer.pixels, true, dstOffset * buffer.width + srcOffset, buffer.width, x, y, width, height, drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB );
	}

	/**
	 * Draws the whole buffer unflipped with its top-left at screen (x, y).
	 */
	public static void drawBuffer( PixelBuffer buffer, int x, int y )
	{
	   DirectGraphics g = DirectUtils.getDirectGraphics( screen );

	   boolean off = true;

	   if ( buffer == null )
		   return;
	   
	   if ( buffer.pixels == null )
		   return;
	   
	   if ( x >= 0 && x < 128 &&  y >= 0 && y < 128 ) off = false;
	   if ( x + buffer.width >= 0 && x + buffer.width < 128 &&  y + buffer.height >= 0 && y + buffer.height < 128 ) off = false;
	   if ( x >= 0 && x < 128 &&  y + buffer.height >= 0 && y + buffer.height < 128 ) off = false;
	   if ( x + buffer.width >= 0 && x + buffer.width < 128 &&  y >= 0 && y < 128 ) off = false;
	   // A buffer larger than the screen can cover it with every corner outside.
	   if ( x < 128 && x + buffer.width >= 0 && y < 128 && y + buffer.height >= 0 ) off = false;
	   if ( off == true ) return;

	   g.drawPixels( buffer.pixels, true, 0, buffer.width, x, y, buffer.width, buffer.height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
	}
		
	// ======================================
	// DRAWING PRIMITIVES
	// ======================================
	
	public static void fillScreenRect( int x, int y, int width, int height, int backColor )
	{
	   DirectGraphics direct = DirectUtils.getDirectGraphics( screen );
	   // The clip is reset to the full 128x128 screen so an earlier clip cannot cut the fill.
	   screen.setClip( 0, 0, 128, 128 ); 
	   
	   // setARGBColor takes alpha in the top byte, unlike the RGB setColor used by drawOutline and
	   // drawLineColor.
	   direct.setARGBColor( backColor );
	   screen.fillRect( x, y, width, height );

	}

	public static void drawOutline( int x, int y, int width, int height, int outline )
	{
		if ( screen == null )
			return;
		
        screen.setClip( 0, 0, 128, 128 ); 				   
		screen.setColor( outline );
		screen.drawRect( x, y, width, height );
	}
	
	public static void drawLineColor( int x1, int y1, int x2, int y2, int outline )
	{
		if ( screen == null )
			return;
		
        screen.setClip( 0, 0, 128, 128 ); 				   
		screen.setColor( outline );
		screen.drawLine( x1, y1, x2, y2 );
	}
	
	// ======================================
	// SOUND SYSTEM
	// ======================================

	public void refresh()
	{
  	   // Forces a paint outside the frame loop: repaint queues it and serviceRepaints waits until
  	   // it has run.
  	   repaint();  
  	   serviceRepaints();  
  	   Thread.yield();
	}

	void setLevel( int num )
	{
		soundEnabled = num;
	}

	void initSound()
	{
		// The same tone bytes are passed to the constructor and to init, and used as given.
		sound = new Sound( soundData, Sound.FORMAT_TONE );
		sound.init( soundData, Sound.FORMAT_TONE );
	}
	
	void loadDefault()
	{
		// Slot 0 gets a marker so playSlot(0) can sound.
		engine.markers[ 0 ] = createSlot( 0, "" );
	}

	/**
	 * Stores a new Marker in the engine's slot num and returns it; loc is not used.
	 */
	Marker createSlot( int num, String loc )
	{
		engine.markers[ num ] = new Marker();
		return engine.markers[ num ];
	}
	
	void playSlot( int num )
	{
		// Plays the one loaded tone once for any slot holding a marker, whatever num is, and only
		// while soundEnabled is nonzero.
		if ( engine.markers[ num ] != null && soundEnabled != 0 )	
			sound.play( 1 );
	}
		
	// ======================================
    // INPUT HANDLING
    // ======================================

	static void updateEdges()
	{
		// Slots: 0-3 joystick, 4-12 digits 1 to 9, 13 digit 0, 14 star, 15 hash, 16-17 soft keys,
		// 18 fire, 19-28 virtual keys built from these.
		for( int i = 0; i < 29; i++ )
		{
			// Last frame's states become the previous ones before keys is sampled again.
			prevKeys[i] = curKeys [i];
		}
		
		// Virtual keys 19-28 combine the joystick and its number-key equivalents
		prevKeys[19] = curKeys[0] | curKeys[5];
		prevKeys[20] = curKeys[1] | curKeys[11];
		prevKeys[21] = curKeys[2] | curKeys[7];
		prevKeys[22] = curKeys[3] | curKeys[9];
		
		// Slot 23 means fire, keypad 5 or left soft key; slot 18 is widened to fire or keypad 5.
		prevKeys[23] = curKeys[8] | curKeys[18] | curKeys[16];

		prevKeys[18] = curKeys[8] | curKeys[18];
		
		prevKeys[25] = curKeys[11];
		prevKeys[26] = curKeys[14];
		prevKeys[24] = curKeys[13];
		prevKeys[27] = curKeys[4];
		prevKeys[28] = curKeys[6];
		
		// keys is read only here, so a press and release both arriving between two frames leave no
		// trace.
		for( int i = 0; i < 29; i++ ) curKeys [i] = keys[i];
		
		curKeys[19] = keys[0] | keys[5];
		curKeys[20] = keys[1] | keys[11];
		curKeys[21] = keys[2] | keys[7];
		curKeys[22] = keys[3] | keys[9];
		
		curKeys[23] = keys[8] | keys[18] | keys[16];
		
		curKeys[18] = keys[8] | keys[18];
		
		curKeys[25] = keys[11];
		curKeys[26] = keys[14];
		curKeys[24] = keys[13];
		curKeys[27] = keys[4];
		curKeys[28] = keys[6];		
		
		// A key counts as newly pressed when it is down now but was up last frame
		for( int i = 0; i < 29; i++ )
		{
			// E.g. holding up gives edges[0] and edges[19] equal to 1 on the first frame only,
			// then 0 until it is released and pressed again.
			if( curKeys[ i ] != 0 && prevKeys[ i ] == 0 )
				edges[ i ] = 1;
			else
				edges[ i ] = 0;
		}
		
	}
		
	/**
	 * Zeroes raw slots 0 to 23 only; curKeys and prevKeys are untouched, so the next updateEdges
	 * sees the keys as up without producing edges.
	 */
	public static void clearKeys()
	{
		keys[ 0 ] = 0;
		keys[ 1 ] = 0;
		keys[ 2 ] = 0;
		keys[ 3 ] = 0;
		
		keys[ 18 ] = 0;
		keys[ 16 ] = 0;
		keys[ 17 ] = 0;
			
		keys[ 4 ] = 0;
		keys[ 5 ] = 0;
		keys[ 6 ] = 0;
		keys[ 7 ] = 0;
		keys[ 8 ] = 0;
		keys[ 9 ] = 0;
		keys[ 10] = 0;
		keys[ 11] = 0;
		keys[ 12] = 0;
		keys[ 13 ] = 0;
		keys[ 14] = 0;
		keys[ 15] = 0;
		
		keys[ 19] = 0;
		keys[ 20] = 0;
		keys[ 21] = 0;
		keys[ 22] = 0;
		keys[ 23] = 0;
	}

	/**
	 * Maps each handled key code to its raw slot; any other code is ignored.
	 */
	protected void keyPressed( int code ) 
	{
		switch ( code ) 
		{
			case 48:  keys[ 13 ] = 1;   break; /* 0 */
		    case 49:  keys[ 4 ] = 1; break; /* 1 */
		    case 50:  keys[ 5 ] = 1; break; /* 2 */
		    case 51:  keys[ 6 ] = 1; break; /* 3 */
		    case 52:  keys[ 7 ] = 1; break; /* 4 */
		    case 53:  keys[ 8 ] = 1; break; /* 5 */
		    case 54:  keys[ 9 ] = 1; break; /* 6 */
		    case 55:  keys[ 10] = 1; break; /* 7 */
		    case 56:  keys[ 11] = 1; break; /* 8 */
		    case 57:  keys[ 12] = 1; break; /* 9 */
		    case 42:  keys[ 14] = 1; break; /* * */
		    case 35:  keys[ 15] = 1; break; /* # */
		
		    case -1:  keys[ 0 ] = 1; break; /* [up] */
		    case -2:  keys[ 1 ] = 1; break; /* [down] */
		    case -3:  keys[ 2 ] = 1; break; /* [left] */
		    case -4:  keys[ 3 ] = 1; break; /* [right] */
		    
		    case -5:  keys[ 18] = 1; break; /* [fire] */
		    case -6:  keys[ 16] = 1; break; /* [left soft] */
		    case -7:  keys[ 17] = 1; break; /* [right soft] */
		}
	}

	/**
	 * Clears the same slot that keyPressed sets for each code.
	 */
	protected void keyReleased( int code ) 
	{
		switch ( code ) 
		{
			case 48:  keys[ 13 ] = 0;   break; /* 0 */
		    case 49:  keys[ 4 ] = 0; break; /* 1 */
		    case 50:  keys[ 5 ] = 0; break; /* 2 */
		    case 51:  keys[ 6 ] = 0; break; /* 3 */
		    case 52:  keys[ 7 ] = 0; break; /* 4 */
		    case 53:  keys[ 8 ] = 0; break; /* 5 */
		    case 54:  keys[ 9 ] = 0; break; /* 6 */
		    case 55:  keys[ 10] = 0; break; /* 7 */
		    case 56:  keys[ 11] = 0; break; /* 8 */
		    case 57:  keys[ 12] = 0; break; /* 9 */
		    case 42:  keys[ 14] = 0; break; /* * */	
		    case 35:  keys[ 15] = 0; break; /* # */
		
		    case -1:  keys[ 0 ] = 0; break; /* [up] */
		    case -2:  keys[ 1 ] = 0; break; /* [down] */
		    case -3:  keys[ 2 ] = 0; break; /* [left] */
		    case -4:  keys[ 3 ] = 0; break; /* [right] */
		    
		    case -5:  keys[ 18] = 0; break; /* [fire] */
		    case -6:  keys[ 16] = 0; break; /* [left soft] */
		    case -7:  keys[ 17] = 0; break; /* [right soft] */
		}
	}

	// ======================================
	// RESOURCE LOADING
	// ======================================
	
	public int readResource( String loc, byte[] dst )
	{
		try 
		{ 
			InputStream in = getClass().getResourceAsStream( loc );;
			// Reads until dst is full or the data ends and returns the count read; a missing
			// resource fails inside the try and returns 0.
			int count = 0, n;
			while ( count < dst.length && ( n = in.read( dst, count, dst.length - count ) ) > 0 ) count += n;
			in.close(); 
			return count;
		}
		catch ( Exception err )
		{
		}
		
		return 0;
	}
};
