/*
 * Runs the game on its own thread and draws each frame into a 128x128 offscreen sprite that paint
 * then copies to the screen. For each scene run calls world.attach and then loops at a paced rate.
 * In each frame updateKeys latches the key arrays filled by keyPressed and keyReleased, repaint
 * and serviceRepaints make paint run GameEngine.paint into the buffer, and updateSound starts at
 * most one pending MIDI sound. Setting sceneDone ends the scene and detaches the engine; quit,
 * checked between scenes, ends the loop and shuts the MIDlet down. The static graphics field is
 * the target of every drawing helper, so they draw into the buffer only while paint has it pointed
 * there.
 */
package MILE;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class GameCanvas extends Canvas implements Runnable {   
    static GameCanvas instance = new GameCanvas();

    private volatile Thread gameThread = null; // The thread that actually runs the animation
    
    GameEngine world;  //instance of game class

    /**
     * Read only by the outer loop of run, so it takes effect once sceneDone also ends the current
     * scene.
     */
    static int quit = 0; //set to 1 for game to quit
    /**
     * Nonzero ends the inner frame loop of run, and paint stops calling the engine while it is
     * set; run resets it to 0 after each attach.
     */
    static int sceneDone = 0;


    final int frameRate = 60;
    final int musicOn = 1;
    final int sfxOn = 1;
    final int debugMode = 0;
    final int vibrate = 1;
    final int fullscreen = 1;
    final int soundOn = 1;


    /**
     * A frame runs only when more than 1000/fps ms have passed; with 12 that is 83 in integer
     * division, so frames start at least 84 ms apart, just under 12 per second.
     */
    static int fps = 12;			//target frame rate of the main loop
    /**
     * Set to 1000 divided by an elapsed time in ms; see run for which interval is measured.
     */
    static long currentFps = 0;
     int frameCount;		//number of frames drawn so far
    /**
     * State of the generator in nextRandom; every call overwrites it, so the same start value
     * gives the same sequence.
     */
    static int randomSeed = 564356; //used to seed the random initialization

    static final String dataPaths[] = {
        "/D/f1","/D/f2"
   };
    /**
     * Target of all drawing helpers; paint points it at the offscreen buffer while the engine
     * draws and at the screen Graphics for the final copy.
     */
    static Graphics graphics;
    static int screenWidth = 128;
    static int screenHeight= 128;
    /**
     * Offsets from screen to view, set by setupView.
     */
    static int offsetX = 0;
    static int offsetY = 0;
    /**
     * World bounds from setBounds that updateCamera clamps the camera to.
     */
    static int maxX = 0;
    static int minX = 0;
    static int viewWidth = 128;
    static int maxY = 0;
    static int minY = 0;
    static int viewHeight = 128;
    /**
     * World coordinates of the top left of the view; drawSpriteWorld subtracts them to place
     * sprites on screen.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * After updateCamera it is 1 when neither camera coordinate changed and 0 when either did.
     */
    int cameraMoved = 0;
    /**
     * Frames of camera shake left; each updateCamera call jitters the camera while it is positive
     * and counts it down by one.
     */
    int shakeTime = 0;
    /**
     * Running estimate in bytes, 2 per pixel of each base image loadSprite loads; the flipped
     * copies are not counted.
     */
    int memoryUsed = 0;
    byte[][] mapData;
     /**
      * Offscreen image the engine draws into, created at the start of run.
      */
     static Sprite screenBuffer;

    static final String levelPaths[] = {
        "/L/1","/L/2","/L/3","/L/4","/L/5","/L/6","/L/7"
   };

    /**
     * Index into world.slots2 of the sound to start on the next updateSound, or -1 for none.
     */
    int pendingSound = -1;
    /**
     * 1 from the start of a sound until the timer in updateSound runs out or hideNotify clears it;
     * no other sound starts meanwhile.
     */
    int soundPlaying = 0;
    /**
     * Frames counted while a sound plays.
     */
    int soundTimer = 0;
     int soundEnabled = 1;  //if non-zero, requested sounds are played

     public GameCanvas()
      {
           mapData = new byte[][] {
           {0,1,1,1,1, 1,1,1,1,1, 2},
           {3,4,5,5,5, 5,5,5,6,7,8}};
           // Each canvas builds its own engine, whose slots2 array holds the sound players used
           // below.
           world = new GameEngine();
     }
      public void startThread()
      {
           // run executes on this new thread, not on the thread that calls startThread.
           gameThread = new Thread( this ); // Spawn instance of run
           gameThread.start(); // Start method run() to run
      }
      public void stopThread()
      {
           // Only drops the reference: run never reads gameThread, and its loop ends through quit
           // and sceneDone.
           gameThread = null;
      }
      public void yieldCpu()
      {
           Thread.yield();
      }
      
    public void showNotify() {
    }

    /**
    * Called when the canvas is hidden: while in game and not paused,
    * stops the music and releases all held keys.
    */
    public void hideNotify() {
          // Acts only when screenState is 2 and pauseTimer is 0. The stop is skipped silently when
          // slot 0 or its player is missing.
          if( GameEngine.screenState == 2 )
          {
                if( GameEngine.pauseTimer == 0 )
                {
                    // Clearing the flag lets updateSound start the next requested sound at once
                    // instead of waiting out its 20-frame timer.
                    soundPlaying = 0;
                       try
                       {
                           world.slots2[0].player.stop();
                       }
                       catch( Exception e ) { }
                    // Drops every held key so nothing stays pressed in keyDown once the canvas is
                    // hidden.
                    clearKeys();
                }
          }
    }

     public void run() { // Main loop for the game
         // 0 makes the first elapsed time huge, so the first frame runs at once.
         long before = 0;
         // 1 right after a frame, 0 once an idle pass has measured. The first idle pass after a
         // frame sets currentFps from the time since that frame began, so a frame whose work took
         // 20 ms gives 1000/20 = 50; when no idle pass falls between two frames, the frame branch
         // measures the whole gap instead, so 125 ms gives 8.
         int clocked = 1;

         // createSprite returns a non-null buffer unchanged, so the buffer is only built when the
         // field is still null.
         screenBuffer = createSprite(screenBuffer, 128, 128);
         while (quit == 0 ) {
             System.out.println("SCREENRESX: "+screenWidth+ " SCREENRESY: "+screenHeight);

             // The engine is attached at the start of each pass of this loop and detached at its
             // end, once per scene.
             world.attach(this);
             // Cleared after attach, so a value set during attach or left by the last scene cannot
             // end this one.
             sceneDone = 0;

              while(sceneDone == 0) {
                   long now = System.currentTimeMillis();

                   // While the canvas is hidden no frame runs; the loop keeps polling without
                   // sleeping.
                   if(isShown())
                   {
                       // Frames are paced from the start of the previous frame, since before is
                       // set when a frame begins.
                       if( now - before > (1000/fps))
                       {
                           if (clocked == 1)
                           {
                              if ((now - before) != 0)
                              {
                                  currentFps = 1000 / (now - before);
                              }
                           }
                            
                            // Keys are latched before painting so the engine sees one fixed set of
                            // key states for the whole frame.
                            updateKeys();
                            before = now;
                           // serviceRepaints blocks until the queued paint has run, so the
                           // engine's whole frame happens before sound and the frame counter are
                           // updated.
                           repaint();
                            serviceRepaints();
                            Thread.yield();
                            // Runs after paint so a sound requested during this frame's engine
                            // step can start in the same pass.
                            updateSound();
                             frameCount++;
                            clocked = 1;
                       }
                       else
                       {
                            if (clocked==1)
                            {
                                if ((now - before) != 0)
                                {
                                  currentFps = 1000 / (now - before);
                                }
                              clocked = 0;
                            }
                           }
                     }
             }
            GameEngine.detach(this);
         }
         // Reached only once quit is nonzero at the end of a scene.
         MILEENTRY.shutdown();

    }
    

    protected void paint(Graphics g) {
           // The engine draws through the static graphics field, so it is pointed at the offscreen
           // buffer first.
           graphics = screenBuffer.image.getGraphics();
           // A paint still queued when the scene has ended (by flushScreen, say) must not run the
           // engine: its state waits for the next attach.
           if (sceneDone == 0) GameEngine.paint(this);
           // Then switched to the screen Graphics for the copy; drawSprite at 0, 0 passes its
           // corner test because the top left corner is on screen.
           graphics = g;
           drawSprite(screenBuffer, 0, 0);
     }
     
     static int nextRandom()
    {
         // Linear congruential step; the product overflows and wraps in 32-bit int arithmetic.
         randomSeed = (randomSeed * 1103515245 + 12345);
         // The seed can be negative, and Java division and remainder keep the sign, so results run
         // from -32767 to 32767.
         return (randomSeed / 65536) % 32768;
    }

     int abs(int i)
    {
        if (i < 0) return -i;
        return i;
    }


    public static void fillBetween(int X1, int Y1, int X2, int Y2, int Pix)
    {
        // graphics stays null until the first paint, so nothing is drawn before it.
        if (graphics == null) return;
        // The clip is reset because the sprite helpers leave it at the last drawn rectangle.
        graphics.setClip(0,0, screenWidth, screenHeight);
        graphics.setColor(Pix);
        // The engine clears the screen with (0, 0, screenWidth, screenHeight): the area between the
        // two corners is filled, and a line with Y1 == Y2 stays a line.
        graphics.fillRect(X1, Y1, X2 - X1 + 1, Y2 - Y1 + 1);
    }

     void setupView()
    {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // viewWidth was just set to screenWidth, so both offsets come out as 0, e.g. (128 - 128)
        // >> 1 = 0.
        offsetX = (screenWidth-viewWidth) >> 1;
        offsetY = (screenHeight-viewHeight) >> 1;
    }

     /**
      * Corners of the area the camera may show; updateCamera keeps the view's right and bottom
      * edges at or before maxX and maxY.
      */
     void setBounds(int x1, int y1, int x2, int y2)
    {
        minX = x1;
        minY = y1;
        maxX = x2;
        maxY = y2;
    }

     /**
      * Moves the camera so world point (x, y) sits at the view centre. Mode 1 snaps to it, mode 2
      * steps 16 px in x and 12 px in y when more than 8 px off, and any other mode moves half the
      * distance each call; then shake is added and the result is clamped.
      */
     void updateCamera(int x, int y, int mode)
    {
		int temp = cameraX;
		int temp2 = cameraY;
		cameraMoved = 1;

        // Target left edge that centres x: x 200 with viewWidth 128 gives 200 - 64 = 136.
        int sx = (x) - (viewWidth >> 1);

        if (mode == 1) { cameraX = sx; } else
        if (mode == 2)
        {
			// The step can overshoot: 10 px off moves 16, leaving 6 px the other way, which lies
			// inside the 8 px dead zone, so the camera then stays.
			if ( abs(sx - cameraX) > 8)
            {
				if (sx > cameraX)
                {
					cameraX = cameraX + 16;
				}
				else
                {
					cameraX = cameraX - 16;
				}
            }
        }
        else {
            // Halves the gap each call: cameraX 100 and target 136 give (100 + 136) >> 1 = 118.
            cameraX = (cameraX + sx) >> 1;
        }
        // nextRandom() % 3 lies in -2..2, so this adds 0 to 4 px; shake only moves the camera
        // right before clamping.
        if (shakeTime > 0) cameraX -= (nextRandom() % 3) - 2;
        // The upper clamp runs first, so when the bounds are narrower than the view the minX clamp
        // wins.
        if (cameraX  > maxX-viewWidth) cameraX = maxX-viewWidth;
        if (cameraX < minX) cameraX = minX;
		// Compared with the value saved at entry, after shake and clamping.
		if (temp != cameraX) cameraMoved = 0;

        sx = (y) - (viewHeight >> 1);

        if (mode == 1) { cameraY = sx; } else
        if (mode == 2)
        {
				if ( abs(sx - cameraY) > 8)
            {
				if (sx > cameraY)
                {
					cameraY = cameraY + 12;
				}
				else
                {
					cameraY = cameraY - 12;
				}
            }
        }
        else {
            cameraY = (cameraY + sx) >> 1;
        }
        // % 4 gives -3..3, so this adds 0 to 6 px downward.
        if (shakeTime > 0) cameraY -= (nextRandom() % 4) - 3;
        if (cameraY  > maxY-viewHeight) cameraY = maxY-viewHeight;
        if (cameraY < minY) cameraY = minY;

		if (temp2 != cameraY) cameraMoved = 0;

        // Counted down once per call, not once per frame.
        if (shakeTime > 0) shakeTime--;
    }

     /**
      * Returns image unchanged when already loaded, so a caller can pass its own field every time.
      * Otherwise it loads name.png and the three mirrored files in order; the first that fails
      * stops the rest and leaves the later variants null.
      */
     public Sprite loadSprite(Sprite image, String name)
     {
          if (image != null) return image;

          try {
               image = new Sprite();
               image.image = Image.createImage(name + ".png");
               image.imageFlipped = Image.createImage(name + "_flipped.png");
               image.imageFlippedVert = Image.createImage(name + "_flippedvert.png");
               image.imageFlippedBoth = Image.createImage(name + "_flippedboth.png");
               }
               catch (Exception e) { }

            // A failed base load leaves image.image null, so the partly built sprite is dropped
            // and null returned.
            if ( image.image == null ) return null;
            image.width = image.image.getWidth();
            image.height = image.image.getHeight();
            System.out.println("Loaded: " + name + ".png " + image.width + "*" + image.height);
            // A 32x32 image adds 32 * 32 * 2 = 2048.
            memoryUsed += (image.width * image.height) * 2;
            return image;
     }

    /**
     * Returns image unchanged when non-null; otherwise a new blank mutable image, which
     * drawSpriteTo can draw into, or null on failure.
     */
    public Sprite createSprite(Sprite image, int w, int h)
    {
        if (image != null) return image;

        try {
            image = new Sprite();
            image.image = Image.createImage(w,h);
        }
        catch (Exception e)
        {
            System.out.println("Failed to create sprite " + w + "*" + h);
            e.printStackTrace();
            return null;
        }
        image.width = image.image.getWidth();
        image.height = image.image.getHeight();
        return image;
    }

    /**
     * Clears the image references of the sprite passed and returns null; setting the parameter to
     * null does not touch the caller's variable, so the caller must store the result.
     */
    public Sprite freeSprite(Sprite image)
    {
        if (image != null)
        {
             image.image = null;
             image.imageFlipped = null;
             image.imageFlippedVert = null;
             image.imageFlippedBoth = null;
             image = null;
             System.gc();
         }
         return image;
    }

     /**
      * Copies the tw x th region at (srcX, srcY) of source to (originX, originY) in target; srcX
      * 16 at originX 0 draws source at x -16.
      */
     void drawSpriteTo(Sprite source, Sprite target, int srcX, int srcY, int tw, int th, int originX, int originY)
     {
           // Draws through the target's own Graphics, not the shared field, so target must be
           // mutable; in MIDP getGraphics throws for images loaded from resources.
           Graphics g = target.image.getGraphics();

           g.setClip(originX, originY, tw, th);
           g.clipRect(originX, originY, tw, th);
           g.drawImage(source.image, originX-srcX, originY-srcY, Graphics.LEFT | Graphics.TOP);
     }

     void drawSpriteWorld(Sprite image, int x, int y, int clipWidth, int clipHeight, int clipOriginX, int clipOriginY,int flipped)
    {
        // World to screen: x 300 with cameraX 250 and offset 0 draws at 50.
        drawSpriteFlipped(image, offsetX+(x - cameraX), offsetY+(y - cameraY), clipWidth, clipHeight, clipOriginX, clipOriginY, flipped);
    }

    /**
     * Draws the clipWidth by clipHeight region at (clipOriginX, clipOriginY) of the unflipped
     * image at screen (x, y). Bit 1 of flipped picks horizontal mirroring and bit 2 vertical; when
     * the matching mirrored image is null nothing is drawn.
     */
    public void drawSpriteFlipped(
        Sprite image,
        int x,
        int y,
        int clipWidth,
        int clipHeight,
        int clipOriginX,
        int clipOriginY,
        int flipped)
            {
            int doClip = 1;
            int fX = clipOriginX;
            int fY = clipOriginY;
        if (image == null) return;
        if (image.image == null) return;
        if ((flipped&1) == 1)
        {
                // Mirrors the region's position: in a 64 px wide image the 16 px frame at 16 sits
                // at 64 - 16 - 16 = 32 in the mirrored copy.
                fX = (image.width - clipOriginX) - clipWidth;
        }
        if ((flipped&2) == 2)
        {
                fY = (image.height - clipOriginY) - clipHeight;
        }
        //skip drawing when no corner of the region is on screen
        if (x >= 0 && x < screenWidth)
        if (y >= 0 && y < screenHeight)
                doClip = 0;
        if (x + clipWidth >= 0 && x + clipWidth < screenWidth)
        if (y + clipHeight >= 0 && y + clipHeight < screenHeight)
                doClip = 0;
        if (x >= 0 && x < screenWidth)
        if (y + clipHeight >= 0 && y + clipHeight < screenHeight)
                doClip = 0;
        if (x + clipWidth >= 0 && x + clipWidth < screenWidth)
        if (y >= 0 && y < screenHeight)
                    doClip = 0;
        // A corner at exactly screenWidth or screenHeight counts as off screen, and a region
        // larger than the screen with all four corners outside is skipped even though it covers
        // the screen.
        if (doClip == 1) return;

        // The clip keeps the rest of the sheet around the region from being drawn.
        graphics.setClip(x, y, clipWidth, clipHeight);

        // Drawing the whole image at x - fX, y - fY puts the region's top left corner at (x, y).
        if ((flipped & 3) == 0)
        {
                graphics.drawImage(image.image, x-fX, y-fY, Graphics.LEFT | Graphics.TOP);
        }
        if ((flipped & 3) == 1)
        {
                if (image.imageFlipped != null) graphics.drawImage(image.imageFlipped, x-fX, y-fY, Graphics.LEFT | Graphics.TOP);
        }
        if ((flipped & 3) == 2)
        {
                if (image.imageFlippedVert != null) graphics.drawImage(image.imageFlippedVert, x-fX, y-fY, Graphics.LEFT | Graphics.TOP);
        }
        if ((flipped & 3) == 3)
        {
                if (image.imageFlippedBoth != null) graphics.drawImage(image.imageFlippedBoth, x-fX, y-fY, Graphics.LEFT | Graphics.TOP);
        }

    }

    public void drawSprite(
        Sprite image,
        int x,
        int y) //x,y = position
        {

        int doClip = 1;
        if (image == null) return;
        if (image.image == null) return;
        //skip drawing when no corner of the sprite is on screen
        if (x >= 0 && x < screenWidth)
        if (y >= 0 && y < screenHeight)
                doClip = 0;
        if (x + image.width >= 0 && x + image.width < screenWidth)
        if (y + image.height >= 0 && y + image.height < screenHeight)
                doClip = 0;
        if (x >= 0 && x < screenWidth)
        if (y + image.height >= 0 && y + image.height < screenHeight)
                doClip = 0;
        if (x + image.width >= 0 && x + image.width < screenWidth)
        if (y >= 0 && y < screenHeight)
                    doClip = 0;
        if (doClip == 1) return;

        // The clip is left at the image's rectangle after return, which is why the fill and rect
        // helpers reset it.
        graphics.setClip(x, y, image.width, image.height);
        
        graphics.drawImage(image.image, x, y, Graphics.LEFT | Graphics.TOP);

    }

    public static void fillRect(int x, int y, int w, int h, int p)
    {
        // Reset from the last sprite clip, as in fillBetween.
        graphics.setClip(0,0, screenWidth,screenHeight);
        graphics.setColor(p);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h, int p)
    {
        if (graphics == null) return;
        graphics.setClip(0,0, screenWidth,screenHeight);
        graphics.setColor(p);
        graphics.drawRect(x, y, w, h);
    }

    public void flushScreen()
    {
        // Forces a synchronous paint outside the main loop. The engine runs again in that paint,
        // so the presses of this frame, handled already, are cleared first.
        for (int i = 0; i < keyJustPressed.length; i++) keyJustPressed[i] = 0;
        repaint();
        serviceRepaints();
        Thread.yield();
    }

     void setSoundEnabled(int v)
    {
        // Only gates requestSound; a request already pending still plays.
        soundEnabled = v;
    }

    void onTick()
    {
    }

    void loadDefaultSound()
    {
        // Loads once; later calls keep the existing slot 0 holder.
        if( world.slots2[0] == null )
        world.slots2[0] = loadSound(0, "/SOUND1.MID");
    }

    SoundHolder loadSound(int sound, String resourcePath) {
        // The slot is replaced before loading, so on failure it holds a holder whose player may be
        // null, and the start in updateSound then fails inside its catch.
        world.slots2[sound] = new SoundHolder();
           try
           {
                       // getResourceAsStream gives null for a missing resource; createPlayer then
                       // throws and the catch only logs it.
                       InputStream is = getClass().getResourceAsStream(resourcePath);
                       world.slots2[sound].player = Manager.createPlayer(is, "audio/midi");
                       // Prefetching here moves loading work out of updateSound, so the later
                       // start has less to do.
                       world.slots2[sound].player.prefetch();
                       is.close();
           }
           catch (Exception e)
           {
                   System.out.println("CreateSound Error: " + e.getMessage());
           }
           return world.slots2[sound];
    }

    void requestSound(int sound) {
        if (soundEnabled != 0) {
            // Only one request is held; a later one before updateSound runs replaces it.
            pendingSound = sound;
        }
    }

    void updateSound()
    {
        if (soundPlaying == 0)
        {
            // If start throws, pendingSound stays set and the start is tried again on each later
            // frame.
            if (pendingSound != -1)
            {
                try
                {
                    world.slots2[pendingSound].player.realize();
                    world.slots2[pendingSound].player.start();
                    System.out.println("Player sound" + pendingSound);
                    pendingSound = -1;
                    soundPlaying = 1;
                }
                catch (Exception e)
                {
                }
            }

            soundTimer = 0;
        }
        else
        {
            soundTimer++;
            // A sound gets 21 frames, about 1.75 s at 12 fps; then the player in slot 0 is stopped
            // whichever slot was started, and any request made meanwhile is dropped.
            if (soundTimer > 20)
            {
                soundPlaying = 0;
                pendingSound = -1;

                try {
                    world.slots2[0].player.stop();
                }
                catch(Exception e) { }

            }
        }
    }

    //raw key states, filled by keyPressed/keyReleased
    static int keyDown[] = new int[29];
    /**
     * All key arrays have 29 slots: 0 to 18 take raw keys from keyPressed and keyReleased, and 19
     * to 28 are merged by updateKeys; keyPrevious and keyCurrent hold the last and this frame.
     */
    static int keyPrevious[] = new int[29];
    static int keyCurrent[] = new int[29];
    /**
     * 1 only in the frame a slot goes from 0 to nonzero.
     */
    static int keyJustPressed[] = new int[29];
    /**
     * Last code passed to keyPressed, whether mapped to a slot or not; never cleared.
     */
    static int lastKey;
     /**
    * Latches the raw key states once per frame, merges
    * synonymous keys into slots 18..28 and flags the keys
    * that were newly pressed this frame.
    */
    void updateKeys()
    {
        int i;
        //store previous frame keydown values
        for (i = 0; i < keyDown.length; i++) keyPrevious[i] = keyCurrent[i];

        //join synonymous keys and add to previous array
        keyPrevious[19] = keyCurrent[0] | keyCurrent[5];
        keyPrevious[20] = keyCurrent[1] | keyCurrent[11];
        keyPrevious[21] = keyCurrent[2] | keyCurrent[7];
        keyPrevious[22] = keyCurrent[3] | keyCurrent[9];
        keyPrevious[23] = keyCurrent[8] | keyCurrent[18] | keyCurrent[16];
        keyPrevious[18] = keyCurrent[8] | keyCurrent[18];
        keyPrevious[25] = keyCurrent[11];
        keyPrevious[26] = keyCurrent[14];
        keyPrevious[24] = keyCurrent[13];
		keyPrevious[27] = keyCurrent[4];
		keyPrevious[28] = keyCurrent[6];

        //store this frame
        for (i = 0; i < keyDown.length; i++) keyCurrent[i] = keyDown[i];

        // Slot 19 is key -1 or 2, 20 is -2 or 8, 21 is -3 or 4, 22 is -4 or 6, 18 is -5 or 5, 23
        // adds -6 to 18, and 24 to 28 copy 0, 8, star, 1 and 3. Slot 18 is raw and merged at once,
        // so it also reads pressed while 5 is held.
        keyCurrent[19] = keyDown[0] | keyDown[5];
        keyCurrent[20] = keyDown[1] | keyDown[11];
        keyCurrent[21] = keyDown[2] | keyDown[7];
        keyCurrent[22] = keyDown[3] | keyDown[9];
        keyCurrent[23] = keyDown[8] | keyDown[18] | keyDown[16];
        keyCurrent[18] = keyDown[8] | keyDown[18];
        keyCurrent[25] = keyDown[11];
        keyCurrent[26] = keyDown[14];
        keyCurrent[24] = keyDown[13];
		keyCurrent[27] = keyDown[4];
		keyCurrent[28] = keyDown[6];
		
        for (i = 0; i < keyDown.length; i++)
        {
            // A key pressed and released between two updateKeys calls never reaches keyCurrent, so
            // it is missed.
            if (keyCurrent[i] != 0 && keyPrevious[i] == 0)
            {
                keyJustPressed[i] = 1;
            }
            else keyJustPressed[i] = 0;
        }
    }

    /**
     * Zeroes raw slots 0 to 18 and 19 to 23 of keyDown; keyCurrent keeps its values until the next
     * updateKeys, so a held key reads as released one frame later.
     */
    public static void clearKeys()
    {
        keyDown[0] = 0;
        keyDown[1] = 0;
        keyDown[2] = 0;
        keyDown[3] = 0;
        keyDown[18] = 0;
        keyDown[16] = 0;
        keyDown[17] = 0;
        keyDown[4] = 0;
        keyDown[5] = 0;
        keyDown[6] = 0;
        keyDown[7] = 0;
        keyDown[8] = 0;
        keyDown[9] = 0;
        keyDown[10] = 0;
        keyDown[11] = 0;
        keyDown[12] = 0;
        keyDown[13] = 0;
        keyDown[14] = 0;
        keyDown[15] = 0;
        keyDown[19] = 0;
        keyDown[20] = 0;
        keyDown[21] = 0;
        keyDown[22] = 0;
        keyDown[23] = 0;
    }

   /**
    * Store this keystroke (raw)
    */
     protected void keyPressed(int keyCode)
    {
        //save this key as the last pressed
        lastKey = keyCode;

		// Unknown codes fall through to default and change nothing.
		switch (keyCode)
        {
            case -8:
                // Slot 17 is set and cleared here, but no merged slot reads it.
                keyDown[17] = 1;
                break;
            case -6:
                keyDown[16] = 1;
                break;
            case -5:
                keyDown[18] = 1;
                break;
            case -4:
                keyDown[3] = 1;
                break;
            case -3:
                keyDown[2] = 1;
                break;
            case -2:
                keyDown[1] = 1;
                break;
            case -1:
                keyDown[0] = 1;
                break;
            case KEY_POUND:
                    keyDown[15] = 1;
                break;
            case KEY_STAR:
                    keyDown[14] = 1;
                break;
            case KEY_NUM0:
                    keyDown[13] = 1;
                break;
            case KEY_NUM1:
                    keyDown[4] = 1;
                break;
            case KEY_NUM2:
                    keyDown[5] = 1;
                break;
            case KEY_NUM3:
                    keyDown[6] = 1;
                break;
            case KEY_NUM4:
                    keyDown[7] = 1;
                break;
            case KEY_NUM5:
                    keyDown[8] = 1;
                break;
            case KEY_NUM6:
                    keyDown[9] = 1;
                break;
            case KEY_NUM7:
                    keyDown[10] = 1;
                break;
            case KEY_NUM8:
                    keyDown[11] = 1;
                break;
            case KEY_NUM9:
                    keyDown[12] = 1;
                break;
            default:
            break;
        }
    }
    /**
    * Delete this keystroke (raw)
    */
     protected void keyReleased(int keyCode) { // Called when a key is released

        switch (keyCode)
        {
            case -8:
                keyDown[17] = 0;
                break;
            case -6:
                keyDown[16] = 0;
                break;
            case -5:
                keyDown[18] = 0;
                break;
            case -4:
                keyDown[3] = 0;
                break;
            case -3:
                keyDown[2] = 0;
                break;
            case -2:
                keyDown[1] = 0;
                break;
            case -1:
                keyDown[0] = 0;
                break;
            case KEY_POUND:
                    keyDown[15] = 0;
                break;
            case KEY_STAR:
                    keyDown[14] = 0;
                break;
            case KEY_NUM0:
                    keyDown[13] = 0;
                break;
            case KEY_NUM1:
                    keyDown[4] = 0;
                break;
            case KEY_NUM2:
                    keyDown[5] = 0;
                break;
            case KEY_NUM3:
                    keyDown[6] = 0;
                break;
            case KEY_NUM4:
                    keyDown[7] = 0;
                break;
            case KEY_NUM5:
                    keyDown[8] = 0;
                break;
            case KEY_NUM6:
                    keyDown[9] = 0;
                break;
            case KEY_NUM7:
                    keyDown[10] = 0;
                break;
            case KEY_NUM8:
                    keyDown[11] = 0;
                break;
            case KEY_NUM9:
                    keyDown[12] = 0;
                break;
            default:
            break;
        }
    }

    //reads a resource into the buffer, returns the count read or 0 on error
    public int readResource(String path, byte[] buffer)
    {
        // getResourceAsStream gives null for a missing path, so the read throws and 0 is returned;
        // a resource longer than buffer is cut at buffer.length.
        try
        {
            InputStream is = getClass().getResourceAsStream(path);
            // A read may stop short, so reading goes on until the buffer is full or the data ends.
            int count = 0, n;
            while (count < buffer.length && (n = is.read(buffer, count, buffer.length - count)) > 0) count += n;
            is.close();
            return count;
        }
        catch (Exception e)
        {
            System.out.println("Error: " + e.getMessage());
            return 0;
        }
    }
}
