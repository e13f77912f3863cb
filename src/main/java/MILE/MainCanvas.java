/*
 * Runs the game on its own thread as a full-screen Nokia canvas, shared through one static
 * instance. run() re-initialises the Game. Then, each frame, it snapshots keys, starts any queued
 * sound, sleeps and repaints. paint saves the Graphics in a static field that the draw helpers
 * need, then calls Game.draw. Key events only write keyStates, and updateKeys turns them into
 * per-frame held and newly-pressed arrays. Hiding during state 2 moves Game to a menu state and
 * releases all four sound players, which showNotify loads again.
 */
package MILE;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MainCanvas extends FullCanvas implements Runnable, SoundListener
{
	/**
	 * Created when the class loads; its constructor builds the Game that every frame and draw call
	 * goes through.
	 */
	static MainCanvas instance = new MainCanvas();
	
	private volatile Thread gameThread = null; // Thread for the game logic
	
	Game engine;
	/**
	 * The outer loop in run() restarts the game while this stays 0; any other value ends run()
	 * with MILEENTRY.quit().
	 */
	int running = 0;
    /**
     * The frame loop in run() keeps going while this is 0; after that Game.finish runs and the
     * game is re-initialised.
     */
    int frameLoopActive = 0;
    int hidden = 0;
    int targetFps = 60;
    /**
     * Used only as a divisor: 1000 / 18 = 55, so a new frame starts once more than 55 ms have
     * passed since the last one began.
     */
    int frameMs = 18;
    static long lastFps = 0L;
    int frameCount;
    /**
     * State of the linear congruential generator in nextRandom; the same start value gives the
     * same sequence on each run.
     */
    int randomSeed = 564356;
    static final String[] dataFiles = { "/D/f1", "/D/f2", "/D/f3" };
    final int spriteScale = 1;
    final int tileScale = 1;
    final int mapScale = 1;
    static final String[] noArgs = new String[0];
    static Graphics graphics = null;
    static int screenWidth = 176;
    static int screenHeight = 208;
    int offsetX = 0;
    int offsetY = 0;
    int boundMaxX = 0;
    int boundMinX = 0;
    int viewWidth = 0;
    int boundMaxY = 0;
    int boundMinY = 0;
    int viewHeight = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    int cameraMoved = 0;
    int shakeTicks = 0;
    int memoryUsed = 0;
    int playerWidth = 16;
    int playerSpeed = 4;
    int enemyWidth = 16;
    int enemyHeight = 16;
    int bulletSize = 16;
    int fireDelay = 2;
    int lifeTicks = 40;
    int maxEnemies = 13;
    byte[][] channelLevels = new byte[][] {{ 0,1,1,1,1,1,1,1,1,1,2},{ 3, 4, 5, 5,5,5, 5 , 5,  6,  7,  8 }};
    /**
     * Index into engine.sounds of the clip to start on the next frame, or -1 when none is waiting.
     */
    int pendingSound = -1; 
    /**
     * Set to 1 by the sound listener when a clip starts playing, and cleared when one stops or
     * after 20 busy frames.
     */
    int soundBusy = 0; 
    int soundIdleTicks = 0; 
    int soundEnabled = 1;
    /**
     * Raw held state, 1 or 0, written by keyPressed and keyReleased and read once per frame by
     * updateKeys.
     */
    static int[] keyStates = new int[29];
    /**
     * Copy of keysNow from the previous frame, used to find the frame in which a key goes down.
     */
    static int[] keysBefore = new int[29];
    static int[] keysNow = new int[29];
    /**
     * Holds 1 only in the frame where the slot changed from up to down.
     */
    static int[] keysPressed = new int[29];

    public MainCanvas()
    {
    	engine = new Game();
    }
    
    public void startGameThread()
    {
        // Each call starts a new thread that executes run() on this canvas.
        gameThread = new Thread(this); // Create the thread
        gameThread.start();            // Start the thread
    }
    
    public void yieldThread() 
    { 
    	Thread t = gameThread; 
    	Thread.yield(); 
    }

    public void showNotify()
    {
        // Fills only the sound slots that are null, such as those hideNotify released.
        loadSounds();
        hidden = 0;
    }

    public void hideNotify()
    {
        hidden = 1;
        // Only state 2 is paused: Game moves to state 5 with menuState 3 and the first entry
        // selected.
        if (Game.state == 2)
        {
            Game.state = 5;
            Game.menuState = 3;
            Game.menuSelection = 0;
            // Cleared so that playQueuedSound does not treat the released players as still busy.
            soundBusy = 0;

            // A player still playing (state 0) is stopped before release; each slot is then set to
            // null so that loadSounds rebuilds it in showNotify.
            if (engine.sounds[3].player.getState() == 0)
            {
            	engine.sounds[3].player.stop();
            }
            engine.sounds[3].player.release();
            engine.sounds[3] = null;
            if (engine.sounds[2].player.getState() == 0)
            {
            	engine.sounds[2].player.stop();
            }
            engine.sounds[2].player.release();
            engine.sounds[2] = null;
            if (engine.sounds[1].player.getState() == 0)
            {
            	engine.sounds[1].player.stop();
            }
            engine.sounds[1].player.release();
            engine.sounds[1] = null;
            if (engine.sounds[0].player.getState() == 0)
            {
            	engine.sounds[0].player.stop();
            }
            engine.sounds[0].player.release();
            engine.sounds[0] = null;
            Thread.yield();
            // Zeroing raw key state keeps keys held at hide time from staying down when play
            // resumes.
            clearKeys();
        }
    }

    public void run()
    {
    	// Start time of the current frame; 0 lets the first check pass at once.
    	long nextFrameStart = 0L;
        // Stays 1 until the frame rate has been measured once since the last frame started.
        int firstPass = 1;

        System.out.println("MILE run()");
        
        while(running == 0)
        {
        	// Each pass of the outer loop re-initialises the Game before entering the frame loop.
        	engine.init(this);
            frameLoopActive = 0;
            
            while(frameLoopActive == 0)
            {
                long millis = System.currentTimeMillis();
                
                // While the canvas is hidden, the loop polls again at once and does no frame work.
                if(!isShown())
                    continue;
                
                // Starts a frame when more than 1000 / frameMs = 55 ms have passed; otherwise the
                // pass only measures the rate.
                if(millis - nextFrameStart > (long)(1000 / frameMs))
                {
                	// lastFps is measured on the first loop pass after a frame began, as 1000
                	// divided by the elapsed ms. The zero check avoids dividing by zero. The first
                	// frame gives 0 because nextFrameStart starts at 0.
                	if(firstPass == 1)
                    {
                        if(millis - nextFrameStart != 0L)
                        	lastFps = 1000L / (millis - nextFrameStart);
                        firstPass = 0;
                    }
                    // Recorded before the frame work, so the 55 ms gap counts from frame start and
                    // includes the 20 ms sleep and the repaint.
                    nextFrameStart = millis;
                    // Keys are snapshotted before the repaint so that Game.draw sees this frame's
                    // presses in keysPressed.
                    updateKeys();
                    playQueuedSound();

                    try
                    {
                        // Fixed 20 ms pause per frame; an interruption is ignored.
                        Thread.sleep(20L);
                        Thread.yield();
                    }catch(Exception _ex) { }

                    // serviceRepaints blocks until paint, and with it Game.draw, has run, so each
                    // frame draws exactly once.
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    frameCount++;
                    // Re-arms the rate measurement for the next loop pass.
                    firstPass = 1;
                } else
                if(firstPass == 1)
                {
                	// Example: if the previous frame began 25 ms ago, lastFps becomes 1000 / 25 =
                	// 40.
                	if(millis - nextFrameStart != 0L)
                		lastFps = 1000L / (millis - nextFrameStart);
                    firstPass = 0;
                }
            }

            // Runs after the frame loop ends, before the outer loop re-initialises the game.
            Game.finish(this);
        }

        MILEENTRY.quit();
   }
	 
    protected void paint(Graphics graphics)
    {
        // The static draw helpers use this Graphics and do nothing while it is still null, that
        // is, before the first paint.
        MainCanvas.graphics = graphics;
        Game.draw(this);
    }

    int nextRandom()
    {
        // int overflow wraps, so the seed can go negative. Java's truncating division and
        // remainder then give results from -32767 to 32767, not only 0 to 32767.
        randomSeed = randomSeed * 1103515245 + 12345;
        return randomSeed / 65536 % 32768;
    }

    int abs(int value)
    {
        if(value < 0)
            return -value;
        else
            return value;
    }
    
    //Camera code
   void centerView()
   {
       // With the view equal to the screen, both offsets are 0; the shift halves the spare size,
       // so a smaller view would be centred.
       viewWidth = screenWidth;
       viewHeight = screenHeight;
       offsetX = screenWidth - viewWidth >> 1;
       offsetY = screenHeight - viewHeight >> 1;
   }

   void setBounds(int minX, int minY, int maxX, int maxY)
   {
       // These world limits are what updateCamera clamps the camera to.
       boundMinX = minX;
       boundMinY = minY;
       boundMaxX = maxX;
       boundMaxY = maxY;
   }

   // mode 1 snaps to the target, mode 2 moves in fixed steps, any other mode eases towards it
   void updateCamera(int x, int y, int mode)
   {
       // Old camera position, compared at the end to set cameraMoved.
       int targetX = cameraX;
       int targetY = cameraY;
       int tx = x;
       int ty = y;
       
       // Starts at 1 and drops to 0 if either axis changes, so 1 means the camera stayed still
       // during this call.
       cameraMoved = 1;
       // Camera x that centres x in the view, e.g. x 300 with viewWidth 176 gives 212.
       int x1 = tx - (viewWidth >> 1);
       if(mode == 1)
       {
    	   cameraX = x1;
       }
       else if(mode == 2)
       {
           // Mode 2 moves 16 px only when more than 8 px off target, so the camera stops within 8
           // px instead of stepping back and forth.
           if(abs(x1 - cameraX) > 8)
            if(x1 > cameraX)
            	cameraX += 16;
            else
            	cameraX -= 16;
       } else
       {
    	   // The shift binds after +, so this is (cameraX + x1) >> 1, covering half the remaining
    	   // distance per call; e.g. from 100 towards 212 gives 156.
    	   cameraX = cameraX + x1 >> 1;
       }
       
       // nextRandom() % 3 lies in -2 to 2, so subtracting (r - 2) adds 0 to 4 px of shake.
       if(shakeTicks > 0)
           cameraX -= nextRandom() % 3 - 2;
       
       // The max clamp runs first, so when the world is narrower than the view the min clamp wins
       // and the camera sits at boundMinX.
       if(cameraX > boundMaxX - viewWidth)
    	   cameraX = boundMaxX - viewWidth;
       
       if(cameraX < boundMinX)
    	   cameraX = boundMinX;
       
       if(targetX != cameraX)
           cameraMoved = 0;
       
       // Same centring for y: y minus half of viewHeight.
       int y1 = ty - (viewHeight >> 1);
       
       if(mode == 1)
       {
           cameraY = y1;
       }
       else if(mode == 2)
       {
           // Vertical steps are 12 px instead of 16, with the same 8 px dead zone.
           if(abs(y1 - cameraY) > 8)
           {
               if(y1 > cameraY)
            	   cameraY += 12;
               else
            	   cameraY -= 12;
           }
       } else
       {
    	   cameraY = cameraY + y1 >> 1;
       }
       if(shakeTicks > 0)
           cameraY -= nextRandom() % 4 - 3;
       
       if(cameraY > boundMaxY - viewHeight)
    	   cameraY = boundMaxY - viewHeight;

       if(cameraY < boundMinY)
    	   cameraY = boundMinY;

       if(targetY != cameraY)
           cameraMoved = 0;
       // One shake tick is used per call, after both axes have moved.
       if(shakeTicks > 0)
           shakeTicks--;
   }

   //Graphics code
   public Sprite loadImage(Sprite sprite, String str)
   {
       // A non-null sprite comes back unchanged, so callers can call this every time and load only
       // on first use.
       if(sprite != null)
           return sprite;
       Sprite sprite1 = null;
       try
       {
           sprite1 = null;
           sprite1 = new Sprite();
           // The .png suffix is added here, so str is a resource path without extension.
           sprite1.image = Image.createImage((new StringBuffer()).append(str).append(".png").toString());
       }
       
       catch(Exception exception1)
       {
           System.out.println((new StringBuffer()).append("Failed to load image: ").append(str).append(".png").toString());
           exception1.printStackTrace();
           
           // Returns null on failure, and drawSprite then returns without drawing for that sprite.
           return null;
       }
       
       sprite1.width = sprite1.image.getWidth();
       sprite1.height = sprite1.image.getHeight();
       // Counted at 2 bytes per pixel, e.g. 16 x 16 adds 512; createBlankSprite does not add to
       // this.
       memoryUsed += sprite1.width * sprite1.height * 2;
       return sprite1;
   }

   public Sprite createBlankSprite(Sprite soruceSprite, int width, int height)
   {
       // Same reuse rule as loadImage; the new image is a blank mutable image of the given size.
       if(soruceSprite != null)
           return soruceSprite;
       Sprite sprite = null;
       
       try
       {
    	   sprite = null;
           sprite = new Sprite();
           sprite.image = Image.createImage(width, height);
       }
       
       catch(Exception exception)
       {
           System.out.println((new StringBuffer()).append("Failed to create sprite ").append(width).append("*").append(height).toString());
           exception.printStackTrace();
           return null;
       }
       
       sprite.width = sprite.image.getWidth();
       sprite.height = sprite.image.getHeight();
       return sprite;
   }

   public Sprite keepSprite(Sprite sprite)
   {
       return sprite;
   }

   void drawWorld(Sprite gSprite, int xPos, int yPos, int xStart, int width, int yStart, int height, int direction)
   {
	   // World to screen: the offset is added and the camera subtracted, e.g. x 300 with camera
	   // 212 and offset 0 draws at 88.
	   drawSprite(gSprite, offsetX + xPos - cameraX, offsetY + yPos - cameraY, xStart, width, yStart, height, direction);
   }

   // Draws a frame of the sprite clipped to (xPos, yPos, xStart, width); bit 0 of direction mirrors horizontally, bit 1 vertically
   public void drawSprite(Sprite gSprite, int xPos, int yPos, int xStart, int width, int yStart, int height, int direction)
   {
       // In the code, xStart and width act as the drawn width and height, and yStart and height
       // act as the frame's x and y inside the image.
       int flip = 0;
       int sprX = yStart;
       int sprY = height;
       int clip = 1;
       // Before the first paint there is no Graphics, so nothing is drawn.
       if(graphics == null)
           return;
       DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
       if(gSprite == null)
           return;
       if(gSprite.image == null)
           return;
       // When mirrored, the frame x is measured from the right edge so the same frame is picked
       // from the flipped image; e.g. an image 64 wide with frame x 16 and width 16 gives 32.
       if((direction & 1) == 1)
       {
           flip |= 0x2000;
           sprX = gSprite.width - yStart - xStart;
       }
       // The vertical flip measures the frame y from the bottom edge in the same way.
       if((direction & 2) == 2)
       {
           flip |= 0x4000;
           sprY = gSprite.height - height - width;
       }

       // Drawing is skipped unless at least one corner of the frame rectangle lies on screen.
       if(xPos >= 0 && xPos < screenWidth && yPos >= 0 && yPos < screenHeight)
           clip = 0;
       if(xPos + xStart >= 0 && xPos + xStart < screenWidth && yPos + width >= 0 && yPos + width < screenHeight)
           clip = 0;
       if(xPos >= 0 && xPos < screenWidth && yPos + width >= 0 && yPos + width < screenHeight)
           clip = 0;
       if(xPos + xStart >= 0 && xPos + xStart < screenWidth && yPos >= 0 && yPos < screenHeight)
           clip = 0;

       if(clip == 1)
           return;
       // The clip limits output to the frame; the image is placed at minus the frame offset so
       // that the frame lands at xPos, yPos.
       graphics.setClip(xPos, yPos, xStart, width);
       graphics.clipRect(xPos, yPos, xStart, width);
       if(flip != 0)
           dg.drawImage(gSprite.image, xPos - sprX, yPos - sprY, 4 | 0x10, flip);
       else
           graphics.drawImage(gSprite.image, xPos - sprX, yPos - sprY, 4 | 0x10);
   }

   public static void fillScreenRect(int x, int y, int width, int height, int color)
   {
       if(graphics == null)
           return;
       // The clip is reset to the full screen because drawSprite leaves it set to the last frame
       // drawn.
       graphics.setClip(0, 0, screenWidth, screenHeight);
       graphics.setColor(color);
       graphics.fillRect(x, y, width, height);
   }

   public static void drawScreenRect(int x, int y, int width, int height, int color)
   {
       if(graphics == null)
           return;
       graphics.setClip(0, 0, screenWidth, screenHeight);
       graphics.setColor(color);
       graphics.drawRect(x, y, width, height);
   }

   public static void drawScreenLine(int x1, int y1, int x2, int y2, int color)
   {
       if(graphics == null)
           return;
       graphics.setClip(0, 0, screenWidth, screenHeight);
       graphics.setColor(color);
       graphics.drawLine(x1, y1, x2, y2);
   }

   public void refresh()
   {
       // Forces an immediate paint for callers outside the frame loop.
       repaint();
       serviceRepaints();
       Thread.yield();
   }
   //Sound Code
   public void soundStateChanged(Sound source, int state)
   {
       // 0 marks a clip as playing; a stop (1) clears the busy flag and stops every player that
       // hideNotify has not released yet.
       if(state == 0)
    	   soundBusy = 1;
       if(state == 1)
       {
    	   soundBusy = 0;
           if(engine.sounds[0] != null)
               engine.sounds[0].player.stop();
           if(engine.sounds[1] != null)
               engine.sounds[1].player.stop();
           if(engine.sounds[2] != null)
               engine.sounds[2].player.stop();
           if(engine.sounds[3] != null)
               engine.sounds[3].player.stop();
       }
   }

   void setSoundEnabled(int enabled)
   {
	   soundEnabled = enabled;
   }

   void loadSounds()
   {
	   // Fixed slot order: 0 menu, 1 gunshot, 2 explosion, 3 machine gun; queueSound numbers index
	   // these slots.
	   if (engine.sounds[0] == null)
		   engine.sounds[0] = loadSound(0,"/Sound/menu.wav");
	   if (engine.sounds[1] == null)
		   engine.sounds[1] = loadSound(1,"/Sound/gunshot.wav");
	   if (engine.sounds[2] == null)
		   engine.sounds[2] = loadSound(2,"/Sound/explosion.wav");
	   if (engine.sounds[3] == null)
		   engine.sounds[3] = loadSound(3,"/Sound/machinegun.wav");       
   }

   SoundClip loadSound(int Slot, String Filename)
   {
       try
       {
           // A missing file gives a null stream; the read then throws and is caught below.
           InputStream inputstream1 = super.getClass().getResourceAsStream(Filename);

           if (engine.sounds[Slot] == null)
        	   engine.sounds[Slot] = new SoundClip();

           // A single read of up to 7000 bytes, so longer clips keep at most their first 7000
           // bytes.
           engine.sounds[Slot].data = new byte[7000];
           inputstream1.read(engine.sounds[Slot].data, 0, engine.sounds[Slot].data.length);

           engine.sounds[Slot].player = new Sound(engine.sounds[Slot].data, Sound.FORMAT_WAV);
           engine.sounds[Slot].player.init(engine.sounds[Slot].data, Sound.FORMAT_WAV);
           // Registering this canvas lets soundStateChanged keep soundBusy up to date.
           engine.sounds[Slot].player.setSoundListener(this);
           inputstream1.close();
       }
       catch(Exception exception)
       {
           // On failure the slot may hold a clip without a player, or stay null.
           System.out.println((new StringBuffer()).append("Failed to load  ").append(Filename).toString());
       }

       // Returns the same object already stored in the slot.
       return engine.sounds[Slot];
   }
   
   void queueSound(int soundNo)
   {
       // Only the latest request is kept, and a second call before the next frame replaces the
       // first.
       if(soundEnabled != 0)
    	   pendingSound = soundNo;
   }

   void playQueuedSound()
   {
       // Runs once per frame and starts the queued clip only while nothing is busy.
       if(soundBusy == 0)
       {
           if(pendingSound != -1)
           {
               try
               {
            	   // If play throws, pendingSound stays set and the clip is tried again next
            	   // frame.
            	   engine.sounds[pendingSound].player.play(1);
            	   pendingSound = -1;
               }
               catch(Exception exception) { }
           }
           soundIdleTicks = 0;
       } else
       {
           soundIdleTicks++;
           // After 21 busy frames in a row, the sound state is forced idle, the queue dropped and
           // every player stopped.
           if(soundIdleTicks > 20)
           {
        	   soundBusy = 0;
        	   pendingSound = -1;
               engine.sounds[0].player.stop();
               engine.sounds[1].player.stop();
               engine.sounds[2].player.stop();
               engine.sounds[3].player.stop();
           }
       } 
   }
   
    //Input Code
    static void updateKeys()
    {
        // keysBefore takes last frame's values before keysNow is refreshed from keyStates.
        for(int i = 0; i < 29; i++)
            keysBefore[i] = keysNow[i];

        // Slots 18-28 merge several keys that share an action
        keysBefore[19] = keysNow[0] | keysNow[5];
        keysBefore[20] = keysNow[1] | keysNow[11];
        keysBefore[21] = keysNow[2] | keysNow[7];
        keysBefore[22] = keysNow[3] | keysNow[9];
        keysBefore[23] = keysNow[8] | keysNow[18] | keysNow[16];
        keysBefore[18] = keysNow[8] | keysNow[18];
        keysBefore[25] = keysNow[11];
        keysBefore[26] = keysNow[14];
        keysBefore[24] = keysNow[13];
        keysBefore[27] = keysNow[4];
        keysBefore[28] = keysNow[6];
        for(int i1 = 0; i1 < 29; i1++)
            keysNow[i1] = keyStates[i1];

        // Same merges on the new state. For example, slot 19 is set when code -1 or key '2' is
        // down, and slot 23 when '5', -5 or -6 is. Slot 18 is both the raw -5 key and the '5' or
        // -5 merge.
        keysNow[19] = keyStates[0] | keyStates[5];
        keysNow[20] = keyStates[1] | keyStates[11];
        keysNow[21] = keyStates[2] | keyStates[7];
        keysNow[22] = keyStates[3] | keyStates[9];
        keysNow[23] = keyStates[8] | keyStates[18] | keyStates[16];
        keysNow[18] = keyStates[8] | keyStates[18];
        keysNow[25] = keyStates[11];
        keysNow[26] = keyStates[14];
        keysNow[24] = keyStates[13];
        keysNow[27] = keyStates[4];
        keysNow[28] = keyStates[6];
        // Holding '2' gives keysPressed[19] = 1 in the first frame only, then 0 while it stays
        // held.
        for(int j1 = 0; j1 < 29; j1++)
            if(keysNow[j1] != 0 && keysBefore[j1] == 0)
                keysPressed[j1] = 1;
            else
                keysPressed[j1] = 0;
    }

    public static void clearKeys()
    {
        // Zeroes every raw slot that key events write (0-23); the per-frame arrays catch up on the
        // next updateKeys.
        keyStates[0] = 0;
        keyStates[1] = 0;
        keyStates[2] = 0;
        keyStates[3] = 0;
        keyStates[18] = 0;
        keyStates[16] = 0;
        keyStates[17] = 0;
        keyStates[4] = 0;
        keyStates[5] = 0;
        keyStates[6] = 0;
        keyStates[7] = 0;
        keyStates[8] = 0;
        keyStates[9] = 0;
        keyStates[10] = 0;
        keyStates[11] = 0;
        keyStates[12] = 0;
        keyStates[13] = 0;
        keyStates[14] = 0;
        keyStates[15] = 0;
        keyStates[19] = 0;
        keyStates[20] = 0;
        keyStates[21] = 0;
        keyStates[22] = 0;
        keyStates[23] = 0;
    }

    protected void keyPressed(int i)
    {
        // Key codes -1 to -4 map to slots 0-3, -5 to 18, -6 to 16 and -7 to 17; '1'-'9' map to
        // 4-12, '0' to 13, '*' to 14 and '#' to 15. Other codes are ignored.
        switch(i)
        {
        default:
            break;

        case -1:
            keyStates[0] = 1;
            break;

        case -2:
            keyStates[1] = 1;
            break;

        case -3:
            keyStates[2] = 1;
            break;

        case -4:
            keyStates[3] = 1;
            break;

        case -5:
            keyStates[18] = 1;
            break;

        case -6:
            keyStates[16] = 1;
            break;

        case -7:
            keyStates[17] = 1;
            break;

        case 49: // '1'
            keyStates[4] = 1;
            break;

        case 50: // '2'
            keyStates[5] = 1;
            break;

        case 51: // '3'
            keyStates[6] = 1;
            break;

        case 52: // '4'
            keyStates[7] = 1;
            break;

        case 53: // '5'
            keyStates[8] = 1;
            break;

        case 54: // '6'
            keyStates[9] = 1;
            break;

        case 55: // '7'
            keyStates[10] = 1;
            break;

        case 56: // '8'
            keyStates[11] = 1;
            break;

        case 57: // '9'
            keyStates[12] = 1;
            break;

        case 48: // '0'
            keyStates[13] = 1;
            break;

        case 42: // '*'
            keyStates[14] = 1;
            break;

        case 35: // '#'
            keyStates[15] = 1;
            break;
        }
    }

    protected void keyReleased(int i)
    {
        // Clears the same slot that keyPressed sets for each code.
        switch(i)
        {
        default:
            break;

        case -1:
            keyStates[0] = 0;
            break;

        case -2:
            keyStates[1] = 0;
            break;

        case -3:
            keyStates[2] = 0;
            break;

        case -4:
            keyStates[3] = 0;
            break;

        case -5:
            keyStates[18] = 0;
            break;

        case -6:
            keyStates[16] = 0;
            break;

        case -7:
            keyStates[17] = 0;
            break;

        case 49: // '1'
            keyStates[4] = 0;
            break;

        case 50: // '2'
            keyStates[5] = 0;
            break;

        case 51: // '3'
            keyStates[6] = 0;
            break;

        case 52: // '4'
            keyStates[7] = 0;
            break;

        case 53: // '5'
            keyStates[8] = 0;
            break;

        case 54: // '6'
            keyStates[9] = 0;
            break;

        case 55: // '7'
            keyStates[10] = 0;
            break;

        case 56: // '8'
            keyStates[11] = 0;
            break;

        case 57: // '9'
            keyStates[12] = 0;
            break;

        case 48: // '0'
            keyStates[13] = 0;
            break;

        case 42: // '*'
            keyStates[14] = 0;
            break;

        case 35: // '#'
            keyStates[15] = 0;
            break;
        }
    }
    
    public int readResource(String s, byte abyte0[])
    {
        // Reads until the buffer is full or the data ends; returns the count read, or 0 after
        // logging any exception.
        try
        {
            // A missing resource gives a null stream; the read then throws and 0 is returned.
            InputStream inputstream1 = super.getClass().getResourceAsStream(s);
            int count = 0, n;
            // Loops because one read may return fewer bytes than asked; it stops at a full buffer
            // or when read returns 0 or -1.
            while(count < abyte0.length && (n = inputstream1.read(abyte0, count, abyte0.length - count)) > 0)
                count += n;
            inputstream1.close();
            return count;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Error: ").append(exception.getMessage()).toString());
        }
        return 0;
    }
}
