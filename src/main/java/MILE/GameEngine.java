/*
 * Runs a two-tank mission game on a Java ME canvas, with all state held in static fields of one
 * class. drawFrame dispatches on screenState: 0 intro, 1 menu pages, 2 game, 3 a one-frame loading
 * screen, 5 in-game menu. Handlers change state by setting screenState, nextScreenState and
 * stateAfterLoading. Starting a mission calls setupLevel, which reads the map, region and
 * collision resources for the current mode and then runs a per-mode initMission routine to fill
 * sprites, bosses, slots, blocks and targets. Each game frame paints first, then runs update,
 * whose updatePhase script advances the stage flags and schedules popups; progress, sound and
 * language go to a record store.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameEngine {
    /**
     * Set by attach before enterState runs. Every sprite load, resource read, sound request and
     * drawing call in this class goes through it.
     */
    static GameCanvas canvas;
    SoundHolder[] slots2 = {null, null, null, null};
    /**
     * 1 stops the key 14 weapon cycle in updatePlayer and makes paintFrame draw only the compact
     * status panels instead of the weapon and follow icons. setupLevel clears it, and some later
     * stages set it again.
     */
    static byte weaponSwitchLocked = 1;
    /**
     * While 1, the next paintFrame restarts startTime and clears the flag, so the time spent
     * loading is not charged to the mission clock.
     */
    static byte firstFrame = 1;
    /**
     * Index into labelNames of the popup text. drawPopUp also reads it when the popup is
     * dismissed, to decide what that message leads to.
     */
    static int messageIndex = 0;
    /**
     * 1 tells drawMessage to reset its reveal counters and clear messageLines on its next call.
     * The handlers set it whenever they close a popup.
     */
    static byte newMessage = 1;
    /**
     * 1 while the help page was opened from the in-game menu. freeGameImages then keeps the tile
     * sprites, loadTileSprites skips remapping the map, and handleHelpPage returns to the game
     * instead of the main menu.
     */
    static byte returnToGame = 0;
    /**
     * Next unread entry in respawnPoints. Each respawn reads an x and then a y, so it advances by
     * two. In mode 2 it also selects waveIndex in updatePhase.
     */
    static int respawnIndex = 0;
    static int lastIndex = 0;
    /**
     * Byte length of levelBuffer, derived in setupLevel from mode and map size.
     */
    static int bufferSize = 0;
    /**
     * Which of sprites 0 and 1 takes input; activeIndex ^ 1 is the other one, the partner. Key 13
     * swaps them when twoTanks is 1.
     */
    static int activeIndex = 0;
    static int firstTileRow = 0;
    /**
     * Read by drawFrame: -1 before assets load, 0 intro, 1 menu pages, 2 game, 3 one-frame loading
     * screen, 5 in-game menu pages.
     */
    static int screenState = -1;
    /**
     * The state that enterState switches to. Its starting value -1 makes the first enterState call
     * load the assets and begin the intro.
     */
    static int nextScreenState = -1;
    /**
     * drawLoadingScreen copies this into screenState after one frame. The quit-confirm page also
     * reads it: 1 when opened from the main menu, 0 when opened from the game.
     */
    static int stateAfterLoading = 0;
    /**
     * Mode 5 latch, set once both tanks stand within 32 px of the item point. When message 2 is
     * dismissed, drawPopUp turns it into flags[1] and loads the second map.
     */
    static int bothAtItemPoint = 0;
    static int firstTileCol = 0;
    /**
     * Counts drawFrame calls since the last enterState. It times the intro, makes menu items and
     * warnings blink, and picks between alternatives in initMission2 and initMission5. The mode 6
     * boss shots in updatePhase also bump it.
     */
    static int frameCount;
    /**
     * Ambush counter for modes 4 and 6. updateEntities runs the ambush only while it is at most 3.
     */
    static int ambushCount = 0;
    /**
     * Index of the messageLines entry that drawMessage is appending to. A newline in the message
     * moves it to the next entry.
     */
    static int currentLine = 0;
    static int idleTimer = 0;
    /**
     * Mission number 0 to 6. It picks map size, resources, init routine and stage script, and
     * saveRecords stores it so the main menu can resume from it.
     */
    static int mode = 0;
    /**
     * Map layout id that setupLevel derives from mode. loadMapFile takes its row and column window
     * from it, and most modes read collision resource C plus this number.
     */
    static int levelType = 3;
    /**
     * Screen position of slot 0's aim marker. drawBosses computes it and paintFrame draws it while
     * the active tank operates a vehicle.
     */
    static int turretMarkerY = 0;
    static int bonusTimer2 = 0;
    static int elapsedFrames = 0;
    static int activeCount = 0;
    static int targetX = 0;
    static int targetY = 0;
    static int winNumber = 0;
    static int moveX = 0;
    static int moveY = 0;
    /**
     * 1 when both player tanks are in play. It enables tank switching and draws the second status
     * panel; only initMission1 sets it to 0.
     */
    static int twoTanks = 0;
    /**
     * Number of characters of labelNames[messageIndex] revealed so far. drawPopUp refuses
     * dismissal until it reaches 10.
     */
    static int charCount = 0;
    /**
     * Mode 5 alarm. setupLevel sets 0 while the guards patrol. An alerted or halted guard sets 1,
     * which makes updateEntities place four more enemies and set -1. At -1, enemies that see the
     * player get an extra chance to fire.
     */
    static int alarmStage = 1;
    /**
     * The text lines drawMessage builds from the current message, split at newlines. loadMessages
     * allocates 150 of them.
     */
    static String[] messageLines;
    /**
     * Length of respawnPoints, two entries per spawn.
     */
    static int respawnEntryCount = 0;
    static String[] nameStrings;
    /**
     * Language 0 to 4, choosing the UK, FR, IT, DE or ES text folder. Every text loader reads -1
     * as 0.
     */
    static int langIndex = 0;
    /**
     * Map width and height in 16-pixel tiles. setupLevel sets both before loadMapTiles, which
     * sizes mapData from them.
     */
    static int mapCols = 0;
    static int mapRows = 0;
    /**
     * Number of entries in sprites. Entries 0 and 1 are the player tanks and 2 upward are enemies.
     */
    static int spriteCount = 13;
    /**
     * Rows in blocks. Only modes 0 and 1 and the second part of mode 5 assign it, so the other
     * modes keep the value the previous level left (5 at start).
     */
    static int blockCount = 5;
    /**
     * Filled by buildPath: up to five candidate routes of cell indexes, each padded with -1.
     */
    static byte[][] candidateRoutes;
    /**
     * Six waypoint-driven objects, created in setupLevel. Each has a box, a kind that drawBosses
     * maps to artwork, a status (0 inactive, 5 wrecked) and a route that moveBoss follows.
     */
    static PlayerState[] bosses;
    /**
     * Ten rotatable vehicles or gun mounts that player 0 can board. Their angle runs in 36 steps,
     * matching the 36-pair offset tables in spawnShot and drawBosses.
     */
    static RotationState[] slots;
    /**
     * Tanks and units. Positions are fixed point with 8 fraction bits, so 256 is one pixel.
     */
    static SoundChannel[] sprites;
    /**
     * Sixteen effect slots written by spawnEffect: [0] and [1] pixel position, [2] frames left (0
     * means free), [3] effect type.
     */
    static int[][] colorMaps;
    static int[][] layerOffsets;
    /**
     * Destructible rectangle used in mode 4. [0] to [3] are x, y, width and height in fixed point;
     * [4] is hit points (exploding shots take 5, others 1); [5] is a frame counter that
     * drawTileGrid advances.
     */
    static int[] obstacle = new int[] {0x7000, 0x47000, 50 * 256, 41 * 256, 15, 0};
    static int[][] spawnPoints;
    static int[][] pathPoints;
    /**
     * The 70 regions of the path graph. buildAdjacency builds them from levelBuffer and planPath
     * searches them.
     */
    static BitBuffer[] cells;
    /**
     * Only entry 2 is read. buildAdjacency gives every cell that value as current, and a search
     * may enter a cell only when current is above the tank's pathPriority or the cell is the goal.
     */
    static final byte[] dirTable = new byte[] {0, 1, 2};
    /**
     * Item position in fixed point (51200 is 200 px) and whether the item is still on the map.
     * Modes 1 and 5 move and test it.
     */
    static int itemX = 51200;
    static int itemY = 65536;
    static int itemPresent = 1;
    /**
     * X in fixed point where boss 1 enters and leaves in mode 3: -4096 (16 px left of the map) or
     * 49152 (192 px). collectPickups sets it.
     */
    static int bossEntryX = 49152;
    static int maxHeight2 = 163840;
    static int cursor = 0;
    /**
     * Five stage flags of the current mission. The stage script sets them one after another, and
     * they are cleared when a mission starts or ends. In mode 5, flags[1] also selects the second
     * map.
     */
    static byte[] flags = {0, 0, 0, 0, 0};
    static int pauseTimer = 0;
    /**
     * Squared pixel radius of the timed blast in updateBullets; 576 is 24 px. setupLevel resets
     * it.
     */
    static int blastRadiusSq = 576;
    /**
     * Mission clock in seconds. paintFrame sets timeLeft to timeLimit minus the whole seconds
     * since startTime; pauses raise timeLimit so paused time is not counted.
     */
    static long timeLeft = 0L;
    static long startTime = 0L;
    static long timeLimit = 30L;
    static int curX = 0;
    static int curY = 0;
    /**
     * Mode 4 latch. updatePhase sets it once the obstacle is destroyed before boss 0 reaches path
     * point 19.
     */
    static byte bossFlag = 0;
    /**
     * Region id per cell, read from a Z resource. buildAdjacency scans it for ids 1 to 127.
     */
    static byte[] levelBuffer;
    /**
     * Tile id per row and column. loadTileSprites rewrites the ids into indexes of tileSprites,
     * which drawMap then uses directly.
     */
    static byte[][] mapData;
    static int comboCount = 0;
    static int turretMarkerX = 0;
    static int groupState = 0;
    static int boss1WreckTimer = 25;
    static int boss2WreckTimer = 25;
    static int weaponType = 0;
    static int hitFlash = 0;
    static int flashX = 0;
    /**
     * Rows of seven ints: [0], [1] position and [2], [3] size in fixed point; [4] active flag; [5]
     * kind (1, 2 and 9 are targets, -1 hidden, 20 an unused marker, 21 a used one, 0 destroyed);
     * [6] done flag, counted by drawPopUp.
     */
    static int[][] blocks;
    /**
     * Sixteen shot slots: [0], [1] position; [2], [3] half size in px; [4] type; [5] frames left
     * (0 means free); [6] direction; [7] age of type 4 shots; [8] collision threshold; [9] arc
     * height; [10], [11] velocity; [12] owner sprite index.
     */
    static int[][] bullets;
    /**
     * Seven rows: [0], [1] position in fixed point; [4] kind; [5] state (0 gone, 1 shown, 2
     * hidden); [6] 1 while the target can be collected.
     */
    static int[][] targets;
    static int flashY = 0;
    static int cameraZ = 0;
    static int shakeX = 0;
    /**
     * Indexed by (dy + 1) * 3 + (dx + 1), with dx and dy in -1..1 from directionTo. For example,
     * dx 1 and dy 0 read index 5, heading 0; dx -1 and dy -1 read index 0, heading 5. The centre
     * entry is never read, because a non-zero vector always leaves one component at ±1.
     */
    static byte[] directionTable = new byte[] { 5,  6,  7,  4, 0,      0,  3,  2,  1};
    /**
     * Neighbour steps in a 64-wide grid, in the order E, SE, S, SW, W, NW, N, NE. cameraLeadTable
     * lists the same eight directions as x,y pairs.
     */
    static int[] offsetTable = new int[] { 1, 65, 64, 63, -1, -65, -64, -63  };
    static final int[] cornerTable = {0,1,1,2,2,1,1,0};
    /**
     * Eight (x, y) steps indexed by heading * 2. Heading 0 is +768 x (3 px), 2 is +768 y (down the
     * screen), 4 is -x and 6 is -y; odd headings are diagonals with 443 on each axis.
     */
    static int[] bulletVelocities = new int[] {768, 0, 443, 443, 0, 768, -443, 443, -768, 0,
                                        	   -443, -443, 0, -768, 443, -443};
    /**
     * A 16-entry sine over one turn, scaled to about 32767. updateBullets indexes it with the
     * frames an arcing shell has left, so the height peaks at 4 frames left and is 0 at 0 and 8.
     */
    static final short[] sinTable = new short[] {  0,12539, 23170, 30273, 32767, 30273, 23170, 12539, -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540 };
    /**
     * Frame column and flip per direction for shot sprites. paintFrame reads it with (direction +
     * 2) & 7.
     */
    static int[][] directions = new int[][] {{0,0},{1,0},{2,0},{3,0},{0,0},{3,1},{2,1},{1,1}} ;
    /**
     * facingFrames gives a frame column and a flip per direction; drawUnit reads it with (heading
     * + 4) & 7. Each frameRects entry holds x0, y0, x1, y1 of a source rectangle and a draw offset
     * dx, dy; entries 0 to 9 are player frames and 10 to 19 enemy frames.
     */
    static int[][] facingFrames = new int[][]{ {2,1},{1,1},{0,0},{1,0},{2,0},{3,0},{4,0},{3,1} }, 
			 frameRects=   new int[][] {    {0,0,8,16,-5,0},{9,0,17,16,-5,0},{0,17,9,33,-6,-2}, 
	   									{10,18,20,34,-5,-1},{21,18,34,34,-4,-1},{35,18,48,34,-4,-1},{0,35,10,50,-5,-1}, 
	   									{11,35,20,50,-6,-1}, { 66 , 0 , 75 , 14 ,-4,-1}, { 76 , 0 , 85 , 14,-4,-1}, 
	   									{18 , 0 , 28 , 17,-3 , 0 }, { 29 , 0 , 39 , 17,-3 , 0 }, { 40 , 0 , 51 , 16 ,-4,-1}, 
	   									{33 , 35 , 44 , 50,-4,-1}, { 52 , 0 , 65 , 16 ,-3,-1}, { 49 , 18 , 62 , 34,-2,-1}, 
	   									{21 , 35 , 32 , 50,-2,-1}, { 45 , 35 , 55 , 51,-3,-1}, {63,17,73,33,-3,-1}, {74,17,84,33,-3,-1}};
    static int shakeY = 0;
    static int popupPhase = 0;
    static int bossStage2 = 0;
    static int endTileRow = 0;
    static int points = 0;
    /**
     * Menu and HUD texts from G.txt, in six groups of 4, 6, 6, 8, 10 and 3 strings.
     */
    static String[][] labels;
    static RecordStore saveStore;
    /**
     * 1 for sound on, 0 for off. The menus flip it with ^= 1, pass it to the canvas and swap the
     * two sound labels to match.
     */
    static int soundSetting = 1;
    /**
     * 0 until a language is picked. It is saved with the progress and read by drawMenuPages;
     * setupLevel also sets it to 1.
     */
    static int languageChosen = 0;
    /**
     * State of the linear congruential generator in nextRandom. The fixed seed gives the same
     * sequence on every run.
     */
    static int randomState = 564356;
    static long lastTickTime = 0L;
    /**
     * Level size in pixels, set by setupLevel. The doubled values shifted right by 5 give the tile
     * counts that drawMap clamps to.
     */
    static int levelWidth = 2048;
    static int levelHeight = 512;
    static int doubledWidth = 4096;
    static int doubledHeight = 1024;
    static int loadedLevelKey = -1;
    static int comboCount3 = 0;
    /**
     * Characters of the current message already copied into messageLines. drawMessage copies until
     * this reaches charCount.
     */
    static int copiedChars = 0;
    static int selectedOption = 0;
    static int selectedMonster = -1;
    static int introCursor = 0;
    /**
     * Collision codes, four 2-bit cells per byte and 32 cells of 8 px per row. mapCell reads them.
     */
    static byte[] mapCodes;
    /**
     * Scratch buffer for resource reads. Each loader allocates it and sets it to null after
     * parsing, so no loader can expect it to survive.
     */
    static byte[] fileBuffer;
    /**
     * Bit m of entry t set means image t is loaded in mode m. For example, 34 is binary 100010, so
     * image 3 loads in modes 1 and 5; 255 loads in every mode.
     */
    static int[] spriteMask = {255, 255, 255, 34, 69, 16, 72, 255, 255, 255, 33, 255, 255};
    static String[] imagePaths = {"/G/p", "/G/o", "/F/new_w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i",
            "/F/q", "/G/v"};
    /**
     * update eases cameraLeadX and cameraLeadY towards the pair for the active tank's heading, by
     * 8 px per frame.
     */
    static final short[] cameraLeadTable = new short[] {32,0,32,32,0,32,-32,32,-32,0,-32,-32,0,-32,32,-32 };
    /**
     * One 16x16 sprite per distinct tile id of the map, built by loadTileSprites.
     */
    static Sprite[] tileSprites;
    static Sprite[] images;
    static Sprite logoImage;
    static Sprite backgroundImage;
    static Sprite menuImage;
    static Sprite languageIcons;
    static Sprite mapImage;
    static int menuCursor = 0;
    /**
     * Number of items on the current page. Each page handler sets it before drawing and the cursor
     * wraps on it.
     */
    static int menuItemCount = 4;
    static int menuPage = 0;
    /**
     * Page seen by the previous drawMenuPages call; a difference resets menuCursor.
     */
    static int prevMenuPage = -1;
    static int tileSpriteCount = 0;
    static int killCount = 0;
    static int pauseTicks = 0;
    static int awardCount = 0;
    static int boss1Health = 0;
    /**
     * Patrol or guard points in fixed point. Mode 2 reads five per wave; mode 5 reads two per
     * patrolling sprite.
     */
    static int[] hitX;
    static int[] hitY;
    static int[] respawnPoints;
    /**
     * Mode 2 cap on respawnIndex: 30 at start, raised to 34 by drawPopUp when boss 1 starts.
     */
    static int respawnLimit = 0;
    static int endTileCol = 0;
    /**
     * Each is 1 once the text of that page has been loaded, so the page loads its text only once
     * per visit.
     */
    static int briefingLoaded = 0;
    static int helpPageLoaded = 0;
    static int aboutPageLoaded = 0;
    static String[] labelNames;
    static int boss2Health = 0;
    /**
     * true reads texts from per-language /T/ folders and enables the language page.
     */
    static boolean useLanguageFolders = true;
    /**
     * Values of menuPage. The about page uses the literal 7.
     */
    static final int PAGE_QUIT_CONFIRM = 20;
    static final int PAGE_MAIN_MENU = 0;
    static final int PAGE_GAME_MENU = 3;
    static final int PAGE_OBJECTIVES = 4;
    static final int PAGE_BRIEFING = 1;
    static final int PAGE_LANGUAGE = 5;
    static final int PAGE_MISSION_SELECT = 10;
    static final int PAGE_SETTINGS = 2;
    static final int PAGE_HELP = 8;
    static int activeBlockStart = 0;
    /**
     * Frames left in the mode 1 and mode 5 cutscene. paintFrame counts it down, and update centres
     * the camera on a target while it is above 5.
     */
    static int cutsceneTimer = 0;
    /**
     * 0 blocks dismissing the current popup until drawMessage has revealed all of it and sets this
     * back to 1.
     */
    static int canDismiss = 1;
    /**
     * Vertical camera offset in px while boss 0 carries the player, eased towards -40 by 4 px per
     * frame.
     */
    static int cameraLiftY = 0;
    static int cameraLeadX = 0;
    static int cameraLeadY = 0;
    /**
     * The targets row the cutscene is showing, chosen from cutsceneTimer in paintFrame.
     */
    static int focusTarget = 1;
    /**
     * Recomputed by updatePlayer each frame: 0 when no active marker is near, 1 near one but not
     * facing it, 2 + i when facing marker i. paintFrame shows hint text from it, and weapon 7 acts
     * on it.
     */
    static int markerHint = 0;
    /**
     * Living enemies above y 288 px in modes 4 and 6, counted by updateEntities. Mode 6 waits for
     * it to reach 0.
     */
    static int enemiesAbove = 0;
    /**
     * Mode 2 wave 0 to 2, chosen from respawnIndex. It selects the group of five hitX and hitY
     * points that enemies head for.
     */
    static int waveIndex = 0;
    /**
     * Index of the enemy allowed to plan a path on this call. updateEntities cycles it through 2
     * to spriteCount - 1.
     */
    static int pathTurn = 0;
    /**
     * Screen centre of the 84x84 spotlight in modes 1 and 5.
     */
    static int spotlightX = 0;
    static int spotlightY = 0;
    /**
     * Shift of the overlay drawn on a kind 0 boss, set in drawBosses from how far along its route
     * the boss is.
     */
    static int overlayOffsetX = 0;
    static int overlayOffsetY = 0;
    /**
     * Aim point for weapon 3 shots, saved from the tank's position when that weapon is selected.
     */
    static int savedX = 0;
    static int savedY = 0;

          /**
           * Keeps the canvas for all later calls, then enters nextScreenState.
           */
          void attach(GameCanvas c) {
        canvas=c;
        enterState();
        
    }
    /**
     * Draws one frame. The argument c is not read; the stored canvas is used.
     */
    static void paint(GameCanvas c) {

        drawFrame();
    }

    /**
     * Frees what the current state loaded before the canvas switches away.
     */
    static void detach(GameCanvas c) {
        leaveState();    
        
        }
    
     /**
      * Switches to nextScreenState and restarts frameCount. The first call, with -1, loads the
      * assets and starts the intro; the menu and game states load their images here.
      */
     void enterState() {
        screenState = nextScreenState;
        frameCount = 0;
        if (screenState == -1) {
            loadAssets();
            screenState = 0;
        }
        
        if (screenState == 1)  { loadMenuImages(); }
        
        if (screenState == 2)  { loadTileSprites(); } 
     }
    
    static void drawFrame()
    {
    	
        // States 0, -1 and 2 paint the whole screen themselves; every other state starts from
        // opaque black (-16777216 is 0xFF000000).
        if ((screenState != 0) && (screenState != -1) && (screenState != 2))  { GameCanvas.fillBetween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-16777216); }
        // A state routine may change screenState; the new state is drawn from the next frame on.
        if(screenState==0)  { drawIntro(); }
        else if(screenState==3) { drawLoadingScreen(); }
        else if(screenState==1) { drawMenuPages(); }
        else if(screenState==2) { drawGame(); }
        else if(screenState==5) { drawGameMenuPages(); }
        // Counted after drawing, so the routines drawn this frame saw the old value.
        frameCount++;
    }
    
    // A game frame: the scene first, then the game runs and draws its pop-up over it. paintFrame's
    // countdown can leave state 2, and then no frame of the old mission runs.
    static void drawGame()
    {
        paintFrame();
        if (screenState == 2) update();
    }

    static void leaveState()
    {
          // Menu images belong to state 1. State 2 also frees languageIcons, which loadAssets
          // loaded.
          if (screenState == 1 )  { freeMenuImages(); }
         
        if (screenState == 2 ) {  freeGameImages();  languageIcons =canvas.freeSprite(languageIcons);   }
       
     }
         
    /**
     * Order matters: the two sheets load first, then the view is set up, then loadState restores
     * the saved settings before the sound is configured, and the logo loads last.
     */
    static void loadAssets() {
    	
        canvas.yieldCpu();
        // These two sheets stay loaded until the intro ends and until the game state is left.
        backgroundImage = canvas.loadSprite( backgroundImage,"/F/s");
         languageIcons = canvas.loadSprite(languageIcons,"/F/f");
        canvas.yieldCpu();
        canvas.setupView();
        
    			// Reads the saved mode, sound setting, language choice and language index.
    			loadState();
    			
    
    			canvas.onTick();
    
 
    	canvas.loadDefaultSound();
    
    	// soundSetting is passed here only after loadState has run.
    	canvas.setSoundEnabled(soundSetting);
    	canvas.yieldCpu();
    	// The logo is drawn by every one-frame loading screen.
    	logoImage = canvas.loadSprite( logoImage,"/F/h");
    
}

    /**
     * Shows three splash panels of 2 seconds each from backgroundImage, then moves towards the
     * menu. GameCanvas.fps frames make one second.
     */
    static void drawIntro() {
    	
    	if(frameCount<2*GameCanvas.fps)
        {
            // Source rows 0, 86 and 140 of backgroundImage hold the three panels, each 120 px wide
            // and centred horizontally.
            GameCanvas.fillBetween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-1);
             canvas.drawSpriteFlipped(backgroundImage,(GameCanvas.screenWidth - 120) >> 1, (GameCanvas.screenHeight >> 1)-43,
                               		 120, 43*2, 0, 0,0);
        }
        else if(frameCount<4*GameCanvas.fps)
        {
            GameCanvas.fillBetween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-7491884);
             canvas.drawSpriteFlipped(backgroundImage,(GameCanvas.screenWidth - 120) >> 1,(GameCanvas.screenHeight -54) >> 1,
			                      120, 54, 0, 2*43,0);
        }
        else    if(frameCount<6*GameCanvas.fps)
        {
            GameCanvas.fillBetween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-1);
             canvas.drawSpriteFlipped(backgroundImage,(GameCanvas.screenWidth - 120) >> 1,(GameCanvas.screenHeight-13) >> 1,
			                          120, 27, 0,70*2,0);     
        }    
        
          // The test is strictly greater, so the frame where frameCount equals 6 * fps draws no
          // panel and the switch comes one frame later.
          if(frameCount>6*GameCanvas.fps )
        {
            // stateAfterLoading 0 makes the loading screen return to state 0 and raise
            // GameCanvas.sceneDone; nextScreenState 1 is the state enterState will enter.
            stateAfterLoading = 0;
            nextScreenState=1;
	        screenState=3;
	        canvas.flushScreen();
		          // The splash sheet is no longer needed once the intro ends.
		          backgroundImage = canvas.freeSprite(backgroundImage);
	        // Creates the images array that loadMenuImages fills, so it must run before state 1 is
	        // entered.
	        loadTextsAndSound();
        }
    }

     
     static void loadMenuImages() {
    	
    	menuImage = canvas.loadSprite(menuImage,"/F/t");
    	
    	
    	menuPage=PAGE_MAIN_MENU;  
        
    	  menuCursor = 0; if (mode == 0) menuCursor = 1;
    	  // images must already exist, and loadTextsAndSound creates it on leaving the intro.
    	  images[2] = canvas.loadSprite(images[2],imagePaths[2]);
    	    images[11] = canvas.loadSprite(images[11],imagePaths[11]);
    }
    static void freeMenuImages() {
    	menuImage =canvas.freeSprite(menuImage);
    	images[2] = canvas.freeSprite(images[2]);
    images[11] = canvas.freeSprite(images[11]);
     }
    
     static void loadTileSprites() {
    	    freeMenuImages();
    	int count2 = 0, i, j, k,t, anim = 0;
    	byte[] tiles = new byte[128];
    	
    	if (returnToGame == 0)
    	{

    	
    	// collect the distinct tile ids used by the map
    	for (j = 0; j < mapRows; j++) for (i = 0; i < mapCols; i++)
    	{
    		 k = 1;
    		mapData[j][i]--;
    		
    		for (t = 0; t < count2; t++) if (mapData[j][i] == tiles[t]) { t = count2; k = 0; }
    		if  (k == 1)
    		{
    			tiles[ count2] = mapData[j][i];
    		 	 count2++;
    		}
    	}
    		
    	tileSpriteCount = count2;
    
    	tileSprites = new Sprite[tileSpriteCount];
    
    
    		
    			mapImage = canvas.loadSprite(mapImage,"/G/1");
    
    
    		for ( t= 0; t < tileSpriteCount; t++)
    		{
    			tileSprites[t] = canvas.createSprite(tileSprites[t], 16,16);
    			count2 =tiles[t]; if (count2 < 0)  count2 += 256;
    			if (count2 / (8 * 3) != anim)
    			{
    				anim = count2 /(8 * 3);
    				mapImage =canvas.freeSprite(mapImage);
    				mapImage =canvas.loadSprite(mapImage,"/G/" + (anim+1));
    			}
    			canvas.drawSpriteTo(mapImage, tileSprites[t],
    				(count2 % ( 8 * 3) / 8) << 4, (count2 % 8) << 4,  16, 16, 0,0);
    		}
    				mapImage=canvas.freeSprite(mapImage);
    
    	// replace tile ids by their index in tileSprites
    	for (j = 0; j < mapRows; j++) for (i = 0; i < mapCols; i++) for (t = 0; t < tileSpriteCount; t++) if (mapData[j][i] == tiles[t]) { mapData[j][i] = (byte)t; t = tileSpriteCount; }
    	}
    
    
    		
    		for (t = 0; t < 13; t++) if ((spriteMask[t] >> mode & 1) != 0)  images[t] =canvas.loadSprite(images[t],imagePaths[t]);
    	
     }
    
    static void loadTextsAndSound() {
    
    loadTextTables();
    
    images = new Sprite[13];
    canvas.loadDefaultSound();
    }

    static void loadTextTables()
    {
	    String language = "";
	    
	    fileBuffer = new byte[1500];
	    if (langIndex == -1) langIndex = 0;
	    
	    if (langIndex == 0) language = "UK";
	    else if (langIndex == 1) language = "FR";
	    else if (langIndex == 2) language = "IT";
	    else if (langIndex == 3) language = "DE";
	    else if (langIndex == 4) language = "ES";
	    
	    loadTextFile("/T/" + language + "/G.txt");
	    
	    if (soundSetting == 0)
	    {
		    // Only when soundSetting is 0, labels[2][2] and labels[2][5] swap, and labels[1][1] then
		    // copies the new labels[2][2]. This must run after loadTextFile has filled labels.
		    String s = "" + labels[2][5 - 3]; labels[2][5 - 3] = labels[2][5]; labels[2][5] = s; 
		    labels[1][5 - 4] = labels[2][5 - 3];
	    	
	    } 
    }
	   
static int parseBlock(int pos, String[] dest, int keepNewlines)
{
	
	pos++;
	

    for (int count = 0; count < dest.length; count++)
    {
        dest[count] = "";
        while (pos < fileBuffer.length)
        {
            if (fileBuffer[pos] == ']') { pos++;  break; }
            else if ((fileBuffer[pos] == '\n') && (keepNewlines == 0))
            { 
                if (dest[count].length() != 0) {   pos++; break;  } 
                else { pos++; }
            }
            else
            {
                if (fileBuffer[pos] != '\r')
                {
                    dest[count] += (char) fileBuffer[pos];
                }
                pos++;
            }
        }
    }
	return(pos);
}

	
static void loadTextFile(String filename)
{
    int pos = 0;
	canvas.readResource(filename, fileBuffer);
	
	labels = new String[][] { new String[4], new String[6], new String[6], new String[8], new String[10], new String[3] };
	
	
    for (int i = 0; i < labels.length; i++)
    	pos = parseBlock(pos, labels[i], 0);
    

	fileBuffer = null;
	
	labels[1][4] = labels[1][5];
}


      static void drawLoadingScreen()
      {
    	  GameCanvas.fillBetween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-16777216);
    	 canvas.drawSpriteFlipped(logoImage,2,2,16, 16, 0,0,0);
          screenState = stateAfterLoading;
    
          if (screenState == 0)
          { 
          	GameCanvas.sceneDone = 1;startTime = System.currentTimeMillis();firstFrame=1; 
          }
      }
 
static void loadMapFile(String mapFileName)
{
    int rowOffset = 0, colOffset = 11, pos = 0, imageX = 0, imageY = 0;
    
   
    for (int j = 0; j < fileBuffer.length; j++) { fileBuffer[j] = 0; }
    canvas.readResource(mapFileName, fileBuffer);

    
    mapData = null;
    
    mapData = new byte[mapRows][mapCols];
     
    if (levelType == 4) rowOffset = 32;
    if (levelType == 2) rowOffset = 80;
    if ( levelType == 5 || levelType == 8) colOffset = 0;
    
    // the map file is stored 27 tiles per row
    for (pos = 0; pos < fileBuffer.length; pos++)
    {
        
    	if ((imageY - rowOffset < mapRows) && (imageY - rowOffset >= 0) && (imageX - colOffset < mapCols)  && (imageX - colOffset >= 0)) 
            mapData[imageY - rowOffset][imageX - colOffset] = fileBuffer[pos];
        
    	
    	if(++imageX == 27) { imageX = 0; imageY++;  if (imageY >  rowOffset + mapRows) pos=fileBuffer.length;  }
    }
}




	static void  buildAdjacency() {
   
	    int i, j, k, startIndex = 0,  endIndex = 0, cellIndex2;
    
	    for (i = 0; i < 12 * 5 + 5 * 2; i++)
	    {
	        cells[i].current = dirTable[2]; cells[i].startPos = 0; cells[i].endPos = 0;
	        for (byte b =  0; b < 7; b++) cells[i].neighbours[b] = -1;
	    } 
	    
	    int tileCount = 0;
	    
    if ( mode == 1 || ( mode == 5 && flags[1] == 1)) tileCount = mapCols * 2 * (mapRows * 2);
    else if ( mode == 2 ||  mode == 0 ||  mode == 3 ||  mode == 5)tileCount = (mapCols + 5) * 2 * (mapRows * 2);
    else if( mode == 6 ||  mode == 4) tileCount = (mapCols + 5) * 2 * 64;

    
    j = 0; cellIndex2 = 0;
    
    // find the first and last position of each region id
    for (i = 0; i < 127; i++)
    {
        startIndex = 0; endIndex = 0; 
        j++;
        
	    for (k = 0; k < tileCount; k++)
	    {
	        if ((levelBuffer[k] == j) && (startIndex == 0)) { startIndex = k; }
	        else if ((levelBuffer[k] == j) && (startIndex > 0)) { endIndex = k;  }
	    }
        
        if ((startIndex > 0) && (endIndex > 0) && (startIndex != endIndex))
        {

            
            cells[cellIndex2].startPos = startIndex; 
            cells[cellIndex2].endPos = endIndex;
            cells[cellIndex2].searchDepth =-1;
            // Rows are position / 64, since a row is 64 wide. The end column is (position mod 64)
            // halved less 15 and the start column (position mod 32) halved, as cellsOverlap reads
            // them. Each factor goes through <<12>>12, which keeps its low 20 bits signed.
            // Example: start 130, end 300 gives width (44>>1) - 15 - (2>>1) = 6 and height (4+1) -
            // 2 = 3, so area is 18.
            cells[cellIndex2].area = (((endIndex - (endIndex >> 6 << 6) >> 1) - 16 + 1 << 8 << 4 >> 8 >> 4)
                    - (startIndex - (startIndex >> 5 << 5) >> 1 << 8 << 4 >> 8 >> 4))
                    * (((endIndex >> 6) + 1 << 8 << 4 >> 8 >> 4) - (startIndex >> 6 << 8 << 4 >> 8 >> 4));
            cellIndex2++;
        }
    }
        
 
    
    for (byte b = 0; b < 12*5 + 5 * 2; b++)
    {
    	k = 0;
        for (byte b2 = 0; b2 < 12*5 + 5 * 2; b2++)
        {
        	
           // Cells left unused by the first pass still have startPos and endPos both 0 from the
           // reset, so they are never listed as neighbours.
           if ((b != b2) && (cells[b2].startPos != cells[b2].endPos))
            {
                if (cellsOverlap(b, cells[b2].startPos, cells[b2].endPos) == 1)
                {
                    // neighbours has room for 7 neighbours, and -1 marks an empty slot.
                    cells[b].neighbours[k] = b2;
                    k++;
                }
            }
        }
    }
}
	

    static void loadMapTiles(int type) {
        fileBuffer = new byte[20000];
        loadMapFile("/M/map");
        fileBuffer = null;
        if (mode == 6) {
            int[][] patterns = {{-1, 21, 1, 22}, {21,  1,  1,  2}, { 5,  6,  2}, {21,  1}, { 5,  1}, {-1, 16}, {-1,  5}, {22}, { 8}, {8, 3, 3}, {1, 22, 21, 1, 22}, {1,  1,  1,  6,  2}, {1,  1,  8}, {1,  1,  2}, {1,  8}, {1,  1, 22}, {6,  1,  8}, {-1, 16,  8}, {-1,  5,  2}, {-1, -1,  3}, {-1, -1,  3,  3}, {-1,  3,  3,  3}, {3, 3}, {3}, {3, 3}, {22}, {1, 22}, {1,  1, 22}, {16,  1,  2},
                {1,  1, 22}, {1, 6,  2}, {2, -1}, {21, 22}, {5,  2}, {21, 22}, {16,  8}, { 5,  2}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, {22}, { 8},  {2}, {3}, {3}, {3, 3}, {3, 3}, {21}, {16}, { 5}, {3, 3, 3}, {3, 3,  3}, {3,  3,  3}, { 1, 22, -1}, { 1,  1,  1,  1, 22}, {16,  1,  6,  6,  2}, {5,  2}, {-1, -1, -1, -1, -1, -1, -1, 21}, {-1, -1, -1, -1, -1, -1, -1, 16}, {-1, -1, -1,  3, 21, 22, -1, 16},
                {-1, -1, -1,  3, 16,  1,  1,  1}, {-1, -1,  3,  3, 16,  1,  6,  1}, {21, 22, 21,  1,  1,  8,  3, 16}, {16,  1,  1,  1,  1,  8,  3, 16}, { 5,  6,  6,  2,  5,  2, -1,  5}, {-1, -1, -1,  3,  3}, {3, 3, 3, 3}, {-1, -1, 3}, {-1, -1, 3}, {3, 3, 3, 3,  3}, {3, 3, 3, 3,  3}, {-1, 3, -1, -1,  3}, {-1, -1, -1, -1,  3,  3}, {}, {-1, -1, -1,  3,  3}, {-1, -1, -1, 3, 3}, {}, {-1, 3, 3}, {-1, 3, 3, 3}, { -1, 3, 3, 3, 3, 3}, {-1, 3, 3, 3, 3, 3}, {-1, -1, 3, 3, 3, 3}, {-1, -1, -1, 3, 3}, {-1, -1, -1, 3, 3},   {-1, -1, -1, 3, 3},
                {-1, -1, -1, 3, 3}, {-1, 3, 3, 3, 3}, {}, {-1, 3}, {-1, 3}, {3, 3}, {-1, 3, 3}, {3, 3, 3}, {3, 3}, {-1, 3}, {-1, 3}, {-1, -1, 3, 3}, {3, -1, -1, 3}, {3, 3, 3, 3}, {3, 3, 3}, {}, {-1, -1, 3, 3}, {-1, -1, 3, 3}, {-1, -1, 3, 3}, {3, -1, 3, 3}};
            int[][] origins = {{0, 168}, {2, 153}, {4, 139}, {4, 91}, {3, 75}, {4, 47}, {7, 19}, {9, 130}, {9, 91}, {9, 46}, {9, 12}, {0, 76}, {1, 161}, {7, 112}, {5, 77}, {6, 70}, {6, 57}, {1, 44}, {4, 30}, {3, 17}, {6, 165}, {1, 155}, {5, 144}, {4, 115}, {5, 88}, {4, 66}, {8, 53}, {1, 51}, {9, 44}, {9, 33}, {7, 9}, {1, 3}, {0, 88}, {0, 67}, {0, 11},
                {5, 175}, {2, 166},  {7, 164},  {5, 146}, {5, 123}, {6, 125}, {9, 128}, {4, 117}, {9, 115}, {0, 109}, {6, 82}, {7, 75}, {5, 70}, {4, 54}, {8, 51}, {9, 170}, {7, 150}, {0, 148}, {6, 130}, {7, 122}, {0, 118}, {9, 24}, {5, 14}, {0, 103}, {0, 95}, {0, 2}, {0, 8}, {7, 171}, {8, 170}, {8, 146},
                {8, 138}, {4, 130}, {5, 125}, {9, 124}, {3, 116}, {9, 110}, {8, 101}, {2, 88}, {4, 84}, {0, 74}, {2, 66}, {3, 55}, {10, 50}, {5, 26}, {9, 22}, {7, 16}, {3, 7}, {9, 4}, {8, 136}, {0, 114}, {4, 103}, {5, 101}, {1, 94}, {2, 50}, {2, 2}, { 5,  1}, {8, 2}, {10, 148}, {10, 125}, {10, 95}, {10, 65}, {10, 68}, {10, 31},
                {10, 21}, {10, 16}, {10, 9}, {7, 117}, {2, 110}, {8, 87}, {8, 60}, {0,  5}, {4,  7}, {8, 6}, {0, 98}, {0, 59}, {0, 36}, {3, 153}, {3, 101}, {3, 36},
                {4, 149}, {7, 121}, {6, 98}, {5, 69}, {2, 22}, {5, 13}, {3, 4}, {0,  0}, {6, 0}};
            // each entry: first and last origin index, first and last pattern index
            int[][] ranges = {{0, 6, 0, 2}, {7, 10, 3, 6}, {11, 11, 7, 18}, {12, 19, 19, 22}, {20, 31, 23, 24}, {32, 34, 25, 31}, {35, 49, 32, 33}, {50, 57, 34, 36}, {58, 58, 37, 40}, {59, 61, 41, 43}, {62, 82, 44, 45}, {83, 91, 46, 47}, {92, 100, 48, 50}, {101, 107, 51, 53}, {108, 110, 54, 57}, {111, 113, 58, 66}, {114, 120, 67, 69}, {121, 121, 70, 87}, {122, 122, 88, 105}};
            int rowOffset = 0;
            for (int r = 0; r < ranges.length; r++) {
                for (int originIdx = ranges[r][0]; originIdx <= ranges[r][1]; originIdx++) {
                    for (int patternIdx = ranges[r][2]; patternIdx <= ranges[r][3]; patternIdx++) {
                        for (int col = 0; col < patterns[patternIdx].length; col++) {
                            if (patterns[patternIdx][col] != -1) {
                                mapData[rowOffset + origins[originIdx][1]][col + origins[originIdx][0]] = (byte) (patterns[patternIdx][col]);
                            }
                        }
                        rowOffset++;
                    }
                    rowOffset = 0;
                }
                rowOffset = 0;
            }
            // This pass runs after the stamping and covers mapRows rows by mapCols
            // columns, so setupLevel has to set both before calling this. Codes 30–32, 36–49,
            // 58–59 and 82–83 become 3.
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    if ((mapData[row][col] >= 30 && mapData[row][col] <= 32) || (mapData[row][col] >= 36 && mapData[row][col] <= 49) || (mapData[row][col] >= 58 && mapData[row][col] <= 59) || (mapData[row][col] >= 82 && mapData[row][col] <= 83)) {
                        mapData[row][col] = 3;
                    }
                }
            }
            patterns = null;
            origins = null;
            ranges = null;
        }
    }

    static void setupLevel() {
        killCount = 1;
        int i;
        if (mode == 4 || mode == 6) {
            if (mode == 6) {
                levelType = 8;
            } else {
                levelType = 5;
            }
            mapRows = 178;
            mapCols = 11;
            spriteCount = 18;
        } else if (mode == 1 || (mode == 5 && flags[1] == 1)) {
            levelType = 2;
            mapRows = 32;
            mapCols = 16;
            spriteCount = 15;
            blockCount = 5;
        } else if (mode == 3 || mode == 5) {
            bothAtItemPoint = 0;
            levelType = 4;
            mapRows = 12 * 4;
            mapCols = 11;
            spriteCount = 15;
        } else {
            if (mode == 0) {
                levelType = 1;
                mapRows = 32;
                mapCols = 11;
                spriteCount = 13;
                blockCount = 39;
            } else if (mode == 2) {
                levelType = 1;
                mapRows = 32;
                mapCols = 11;
                spriteCount = 7;
            } else if (mode == 1) {
                levelType = 2;
                mapRows = 32;
                mapCols = 16;
                spriteCount = 15;
                blockCount = 5;
            }
        }
        if (mode != 5 || flags[1] != 1) {
            sprites = new SoundChannel[spriteCount];
        }
        blocks = new int[blockCount][7];
        loadMapTiles(levelType);

        targets = new int[7][7];
        int col;
        for (int row = 0; row < 7; row++) {

            for (col = 0; col < 7; col++) {
                targets[row][col] = 0;
            }
        }

        bullets = new int[16][13];
        colorMaps = new int[16][4];
        for (int row = 0; row < 16; row++) {
            for (col = 0; col < 13; col++) {
                bullets[row][col] = 0;
            }
            for (col = 0; col < 4; col++) {
                colorMaps[row][col] = 0;
            }
        }

        slots = new RotationState[10];
        for (i = 0; i < 10; i++) {
            slots[i] = new RotationState();
            slots[i].present = 0;
        }
        bosses = new PlayerState[6];
        for (i = 0; i < 6; i++) {
            bosses[i] = new PlayerState();
            bosses[i].moving = 0;
        }
        // loadedLevelKey remembers the levelType and mode whose Z data is in levelBuffer, so the buffer
        // and buildAdjacency are redone only when either changes (modes 0 and 2 share levelType 1
        // but read Z1 and Z3). Its starting value of -1 forces the first load.
        if (loadedLevelKey != levelType * 8 + mode) {
            if (mode == 1 || (mode == 5 && flags[1] == 1)) {
                bufferSize = mapCols * 2 * (mapRows * 2);
            } else if (mode == 2 || mode == 0 || mode == 3 || mode == 5) {
                bufferSize = (mapCols + 5) * 2 * (mapRows * 2);
            } else if (mode == 6 || mode == 4) {
                // This uses a fixed 64 rather than mapRows, so modes 4 and 6 get 2048 bytes
                // though their maps are 178 tiles tall.
                bufferSize = (mapCols + 5) * 2 * 64;
            }
            if (levelBuffer != null) {
                levelBuffer = null;
                System.gc();
            }
            levelBuffer = new byte[bufferSize];

            //load Z data from file
            if (mode == 5 && flags[1] == 1) {
                canvas.readResource("/M/Z2", levelBuffer);
            } else if (mode == 5) {
                canvas.readResource("/M/Z4", levelBuffer);
            } else {
                canvas.readResource("/M/Z" + (mode + 1), levelBuffer);
            }
            // Called only after levelBuffer has been filled for the new levelType. The graph is
            // kept for as long as the levelType stays, so its cells are made new only here.
            cells = new BitBuffer[70];
            for (i = 0; i < 70; i++) {
                cells[i] = new BitBuffer();
            }
            buildAdjacency();
        }
        // This evaluates as (32 * (mapRows << 1)) >> 2, which is 16 bytes per tile row: 512
        // for 32 rows and 2848 for 178. Unlike levelBuffer, it is reallocated and reread on every
        // call.
        mapCodes = new byte[32 * (mapRows << 1) >> 2];
        levelWidth = mapCols << 4;
        levelHeight = mapRows << 4;
        doubledWidth = levelWidth << 1;
        doubledHeight = levelHeight << 1;
        //load C data from file
        if (mode == 2) {
            canvas.readResource("/M/C1", mapCodes);
        } else if (mode == 5 && flags[1] == 1) {
            canvas.readResource("/M/C2", mapCodes);
        } else if (mode == 5) {
            canvas.readResource("/M/C4", mapCodes);
        } else {
            canvas.readResource("/M/C" + levelType, mapCodes);
        }
        loadedLevelKey = levelType * 8 + mode;
        blastRadiusSq = 576;
        for (i = 0; i < spriteCount; i++) {
            sprites[i] = new SoundChannel();
            sprites[i].posX = -128;
            sprites[i].spawnX = -128;
            sprites[i].posY = -128;
            sprites[i].spawnY = -128;
            sprites[i].type = 2;
            sprites[i].targetIndex = 0;
            sprites[i].pathIndex = 0;
            sprites[i].maxSpeed = 4096;
            sprites[i].currentNodes[0] = 0;
            sprites[i].currentNodes[1] = -1;
            sprites[i].pathStep = 0;
            sprites[i].aimTarget = -1;
            sprites[i].waitTime = 0;
            sprites[i].fireTimer = 0;
            // Sprites 0 and 1 get 10 health and the three ammo entries. The rest get 3
            // health, reload 10 and burst 3.
            if (i < 2) {
                sprites[i].health = 10;
            } else {
                sprites[i].health = 3;
                sprites[i].reload = 10;
                sprites[i].burst = 3;
            }
            sprites[i].flashTimer = 0;
            sprites[i].ownedWeapons[0] = 1;
            sprites[i].ownedWeapons[1] = 1;
            sprites[i].ownedWeapons[2] = 1;
            sprites[i].ownedWeapons[3] = 0;
            sprites[i].ownedWeapons[4] = 0;
            sprites[i].ownedWeapons[5] = 1;
            sprites[i].ownedWeapons[6] = 0;
            sprites[i].ownedWeapons[7] = 0;
            sprites[i].ownedWeapons[8] = 0;
            sprites[i].ownedWeapons[9] = 0;
            if (i < 2) {
                sprites[i].ammo[0] = 50;
                sprites[i].ammo[1] = 3;
                sprites[i].ammo[2] = 5;
            }
        }

        for (col = 0; col < 6; col++) {
            bosses[col].moving = 0;
        }
        for (i = 0; i < 7; i++) {
            targets[i][5] = 0;
        }
        if (mode == 0 || mode == 1 || mode == 5 || mode == 4) {
            for (i = 0; i < blockCount; i++) {
                for (col = 0; col < 7; col++) {
                    blocks[i][col] = 0;
                }
            }
        }
        bossFlag = 0;
        if (mode == 5 && flags[1] == 1) {
            flags[2] = 0;
            flags[3] = 0;
            flags[4] = 0;
            timeLimit = 30;
            timeLeft = timeLimit;
        } else {
            flags[0] = 0;
            flags[1] = 0;
            flags[2] = 0;
            flags[3] = 0;
            flags[4] = 0;
        }
        timeLeft = timeLimit;

        // Modes 4 and 6 turn weaponSwitchLocked back on after their init, and all other modes leave it 0.
        weaponSwitchLocked = 0;

        if (mode == 0) {
            initMission1();
        }
        if (mode == 1) {
            initMission2();
        }
        if (mode == 2) {
            initMission3();
        }
        if (mode == 3) {
            initMission4();
        }
        if (mode == 4) {
            initMission5();
            weaponSwitchLocked = 1;
        }
        if (mode == 5) {
            initMission6();
        }
        if (mode == 6) {
            initMission7();
            weaponSwitchLocked = 1;
        }
        alarmStage = 0;

        activeIndex = 0;
        short firstSine = sinTable[0];
        killCount = 0;
        canvas.setBounds(0, 0, levelWidth, levelHeight);
        comboCount = 0;
        pauseTicks = 0;
        curX = levelWidth;
        curY = levelHeight;
        canvas.updateCamera((sprites[0].posX >> 8) - 8, (sprites[0].posY >> 8) - 8, 1);
        GameCanvas.keyJustPressed[18] = 0;
        pauseTimer = 0;
        languageChosen = 1;
        GameCanvas.clearKeys();
    }


    static void initMission1() {

        firstFrame = 1;
        setSpriteState(0, 12288, 104 * 1024, 1, 6, 0, 10);
        sprites[0].ownedWeapons[1] = 0;
        sprites[0].ownedWeapons[2] = 0;
        sprites[0].ownedWeapons[5] = 0;
        sprites[0].ownedWeapons[7] = 1;
        sprites[0].ammo[1] = 0;
        twoTanks = 0;
        bosses[0].posX = 36 * 1024;
        bosses[0].posY = 92 * 1024;
        bosses[0].boxWidth = 5 * 1024;
        bosses[0].boxHeight = 5 * 1024;
        bosses[0].status = 3;
        bosses[0].moving = 0;
        bosses[0].heading = 6;
        bosses[0].velX = 0;
        bosses[0].velY = 0;
        bosses[0].riderIndex = 0;
        setupSlot(0, bosses[0].posX, bosses[0].posY - 2 * 1024, 12, 6, 27, 1, 1);

        bosses[0].waypointCount = 7;
        // waypointX and waypointY are sized from waypointCount, so the seven assignments to each must
        // match it.
        bosses[0].waypointX = new int[bosses[0].waypointCount];
        int idx = 0;
        bosses[0].waypointX[idx++] = 36 * 1024;
        bosses[0].waypointX[idx++] = 40 * 1024;
        bosses[0].waypointX[idx++] = 40 * 1024;
        bosses[0].waypointX[idx++] = 36 * 1024;
        bosses[0].waypointX[idx++] = 36 * 1024;
        bosses[0].waypointX[idx++] = 40 * 1024;
        bosses[0].waypointX[idx++] = 40 * 1024;

        bosses[0].waypointY = new int[bosses[0].waypointCount];
        idx = 0;
        bosses[0].waypointY[idx++] = 8 * 10 * 1024;
        bosses[0].waypointY[idx++] = 68 * 1024;
        bosses[0].waypointY[idx++] = 52 * 1024;
        bosses[0].waypointY[idx++] = 44 * 1024;
        bosses[0].waypointY[idx++] = 20 * 1024;
        bosses[0].waypointY[idx++] = 12 * 1024;
        bosses[0].waypointY[idx++] = 0;
        // tile x, y pairs of the blocks
        int[] blockPositions = new int[]{1, 20, 5, 22, 10, 19, 9, 23, 6, 18, 5, 12, 6, 12, 4, 14,
            6, 14, 6, 16, 3, 16, 4, 4, 5, 4, 6, 4, 4, 5, 5, 5, 6, 5, 4, 6,
            5, 6, 6, 6, 5, 0, 6, 0, 7, 0, 5, 1, 6, 1, 7, 1, 5, 2, 6, 2, 7, 2,
            8, 3, 10, 6, 7, 8, 10, 12, 8, 18, 2, 3, 2, 7, 0, 10, 2, 12, 2, 17};
        int i;
        for (i = 0; i < blockCount; i++) {
            blocks[i][0] = blockPositions[i * 2] << 4 << 8;
            blocks[i][1] = blockPositions[i * 2 + 1] << 4 << 8;
            blocks[i][2] = 1 << 12;
            blocks[i][3] = 1 << 12;
            blocks[i][4] = 0;
            blocks[i][5] = -1;
            blocks[i][6] = 0;
        }
        blockPositions = null;
        for (i = 0; i < 5; i++) {
            blocks[i][5] = 1;
            blocks[i][4] = 1;
        }
        for (i = 11; i < 29; i++) {
            blocks[i][5] = 2;
        }
        for (i = 29; i < 39; i++) {
            blocks[i][5] = 9;
        }
        startTime = System.currentTimeMillis();
        elapsedFrames = 0;
        timeLimit = 30;
        timeLeft = timeLimit;
    }

    static void initMission2() {
        setSpriteState(0, 22 * 1024, 100 * 1024, 1, 6, 0, 10);

        setSpriteState(1, 22 * 1024, 108 * 1024, 1, 6, 0, 10);

        sprites[0].ownedWeapons[1] = 0;
        sprites[0].ownedWeapons[2] = 0;
        sprites[0].ownedWeapons[5] = 1;
        sprites[0].ownedWeapons[7] = 1;
        sprites[1].ownedWeapons[1] = 0;
        sprites[1].ownedWeapons[2] = 0;
        sprites[1].ownedWeapons[5] = 1;
        sprites[1].ownedWeapons[7] = 1;

        twoTanks = 1;
        targets[0][5] = 1;
        targets[0][4] = 8;
        targets[0][6] = 1;
        if (frameCount % 2 == 1) {
            targets[0][0] = 6 * 1024;
            targets[0][1] = 86 * 1024;
        } else {
            targets[0][0] = 6 * 1024;
            targets[0][1] = 34 * 1024;
        }
        itemPresent = 1;
        for (int i = 0; i < blockCount; i++) {
            blocks[i][2] = 1 << 12;
            blocks[i][3] = 1 << 12;
            blocks[i][5] = 20;
            blocks[i][4] = 1;
            blocks[i][6] = 0;
        }
        blocks[0][0] = 4 * 1024;
        blocks[0][1] = 104 * 1024;
        blocks[1][0] = 16 * 1024;
        blocks[1][1] = 52 * 1024;
        blocks[2][0] = 32 * 1024;
        blocks[2][1] = 88 * 1024;
        blocks[3][0] = 36 * 1024;
        blocks[3][1] = 12 * 1024;
        blocks[4][0] = 48 * 1024;
        blocks[4][1] = 72 * 1024;

        setSpriteState(3, 42 * 1024, 90 * 1024, 1, 4, 0, 2);

        setSpriteState(4, 42 * 1024, 102 * 1024, 1, 6, 0, 2);

        setSpriteState(5, 50 * 1024, 122 * 1024, 1, 0, 0, 2);

        setSpriteState(6, 6 * 1024, 82 * 1024, 1, 2, 0, 2);

        setSpriteState(7, 18 * 1024, 70 * 1024, 1, 0, 0, 2);

        setSpriteState(8, 58 * 1024, 74 * 1024, 1, 2, 0, 2);

        setSpriteState(9, 6 * 1024, 34 * 1024, 1, 2, 0, 2);

        setSpriteState(10, 22 * 1024, 38 * 1024, 1, 0, 0, 2);

        setSpriteState(11, 50 * 1024, 34 * 1024, 1, 0, 0, 2);

        setSpriteState(12, 6 * 1024, 6 * 1024, 1, 0, 0, 2);

        setSpriteState(13, 22 * 1024, 14 * 1024, 1, 0, 0, 2);

        setSpriteState(14, 50 * 1024, 6 * 1024, 1, 4, 0, 2);

        bosses[0].velX = 0;
        itemX = 50 * 1024;
        itemY = 64 * 1024;
    }

    static void initMission3() {
        setSpriteState(0, 0x5000, 0x1b000, 1, 6, 0, 10);
        // Every setup sets twoTanks to 1 after sprite 0 is placed and before sprite 1.
        twoTanks = 1;
        setSpriteState(1, 0x9000, 0x1e000, 1, 6, 0, 10);

        setSpriteState(2, 0x1000, 0x16000, 1, 2, 0, 2);
        setSpriteState(3, 0x2000, 0x17000, 1, 2, 0, 2);
        setSpriteState(4, 0x1000, 0x17000, 1, 2, 0, 2);
        setSpriteState(5, 0x9000, 0x18000, 1, 2, 0, 2);
        setSpriteState(6, 0xa000, 0x17000, 1, 2, 0, 2);

        awardCount = 0;
        respawnIndex = 0;
        respawnEntryCount = 34;
        respawnLimit = 30;
        // respawnEntryCount is the length of respawnPoints, so this route has 34 / 2 = 17 points. The first
        // five points repeat the start positions of sprites 2..6, in that order.
        respawnPoints = new int[respawnEntryCount];
        respawnPoints[0]=0x1000; respawnPoints[1]=0x16000; respawnPoints[2]=0x2000; respawnPoints[3]=0x17000;
        respawnPoints[4]=0x1000; respawnPoints[5]=0x17000; respawnPoints[6]=0x9000; respawnPoints[7]=0x18000;
        respawnPoints[8]=0xa000; respawnPoints[9]=0x17000; respawnPoints[10]=0x1000; respawnPoints[11]=0x16000;
        respawnPoints[12]=0x2000; respawnPoints[13]=0x17000; respawnPoints[14]=0x1000; respawnPoints[15]=0x17000;
        respawnPoints[16]=0x9000; respawnPoints[17]=0x18000; respawnPoints[18]=0xa000; respawnPoints[19]=0x16000;
        respawnPoints[20]=0x1000; respawnPoints[21]=0x16000; respawnPoints[22]=0x2000; respawnPoints[23]=0x17000;
        respawnPoints[24]=0x1000; respawnPoints[25]=0x17000; respawnPoints[26]=0x9000; respawnPoints[27]=0x18000;
        respawnPoints[28]=0xa000; respawnPoints[29]=0x16000; respawnPoints[30]=0x1000; respawnPoints[31]=0x16000;
        respawnPoints[32]=0x2000; respawnPoints[33]=0x17000;

        boss1Health = 50;

        bosses[1].status = 0;
        bosses[1].heading = 6;
        bosses[1].kind = 4;
        bosses[1].boxWidth = 0x1800;
        bosses[1].boxHeight = 0x1c00;
        bosses[1].moving = 0;
        bosses[1].waypointIndex = 0;
        bosses[1].aimWaypoint = 0;
        bosses[1].posX = 0x7000;
        bosses[1].posY = 0x11000;
        bosses[1].waypointCount = 2;
        // waypointX and waypointY are sized from waypointCount, so waypointCount must be set first. Both path points
        // share x 0x7000, the boss's posX.
        bosses[1].waypointX = new int[bosses[1].waypointCount];
        bosses[1].waypointX[0] = 0x7000;
        bosses[1].waypointX[1] = 0x7000;
        bosses[1].waypointY = new int[bosses[1].waypointCount];
        bosses[1].waypointY[0] = 0x14000;
        bosses[1].waypointY[1] = 0x1c000;

        // spriteCount is set by setupLevel (7 in mode 2), so each array has
        // (7 - 2) * 4 = 20 entries (44 if it were 13). Only the first 15 are filled; the rest stay 0.
        hitX = new int[(spriteCount - 2) * 4];
        hitY = new int[(spriteCount - 2) * 4];
        hitX[0]=0x1000; hitX[1]=0x3000; hitX[2]=0x5000; hitX[3]=0x7000; hitX[4]=0x9000;
        hitX[5]=0x1000; hitX[6]=0x3000; hitX[7]=0x5000; hitX[8]=0x7000; hitX[9]=0x9000;
        hitX[10]=0x1000; hitX[11]=0x3000; hitX[12]=0x5000; hitX[13]=0x7000; hitX[14]=0x9000;
        hitY[0]=0x18000; hitY[1]=0x17000; hitY[2]=0x18000; hitY[3]=0x17000; hitY[4]=0x18000;
        hitY[5]=0x18000; hitY[6]=0x17000; hitY[7]=0x18000; hitY[8]=0x17000; hitY[9]=0x18000;
        hitY[10]=0x18000; hitY[11]=0x17000; hitY[12]=0x18000; hitY[13]=0x17000; hitY[14]=0x18000;
    }

    static void initMission4() {
        setSpriteState(0, 0x5000, 0x2e000, 1, 0, 0, 10);
        twoTanks = 1;
        setSpriteState(1, 0x4000, 0x2f000, 1, 0, 0, 10);

        for (int i = 0; i < 7; i++) {
            targets[i][5] = 1;
            targets[i][4] = 0x10;
            targets[i][6] = 1;
        }
        targets[0][0] = 0x8000; targets[0][1] = 0x2f400;
        targets[1][0] = 0x800;  targets[1][1] = 0x27800;
        targets[2][0] = 0x7800; targets[2][1] = 0x26800;
        targets[3][0] = 0x4800; targets[3][1] = 0x20800;
        targets[4][0] = 0xa800; targets[4][1] = 0x1f800;
        targets[5][0] = 0x1800; targets[5][1] = 0x1e800;
        targets[6][0] = 0xa800; targets[6][1] = 0x29800;

        setSpriteState(2, 0xa000, 0x2e800, 4, 4, 0, 2);
        setSpriteState(3, 0x800, 0x2b000, 4, 4, 0, 2);
        setSpriteState(4, 0x6000, 0x2b000, 4, 4, 0, 2);
        setSpriteState(5, 0x9800, 0x2b000, 4, 4, 0, 2);
        setSpriteState(6, 0x5800, 0x28000, 4, 4, 0, 2);
        setSpriteState(7, 0xa800, 0x26000, 4, 4, 0, 2);
        setSpriteState(8, 0x1800, 0x23000, 4, 4, 0, 2);
        setSpriteState(9,  0x6000, 0x22000, 4, 4, 0, 2);
        setSpriteState(10, 0x1800, 0x20000, 4, 4, 0, 2);
        setSpriteState(11, 0x5000, 0x1d000, 4, 4, 0, 2);

        setSpriteState(12, 0x4800, 0x14000, 1, 4, 0, 2);
        setSpriteState(13, 0x8800, 0x14000, 1, 4, 0, 2);
        setSpriteState(14, 0x8800, 0x18000, 1, 4, 0, 2);

        respawnIndex = 0;
        respawnEntryCount = 16;
        respawnPoints = new int[respawnEntryCount];
        respawnPoints[0]=0x800; respawnPoints[1]=0xf800; respawnPoints[2]=0x4800; respawnPoints[3]=0xb800;
        respawnPoints[4]=0x9800; respawnPoints[5]=0x7800; respawnPoints[6]=0x2800; respawnPoints[7]=0x7800;
        respawnPoints[8]=0x6000; respawnPoints[9]=0x4800; respawnPoints[10]=0x2800; respawnPoints[11]=0x3800;
        respawnPoints[12]=0x5000; respawnPoints[13]=0x3800; respawnPoints[14]=0x6000; respawnPoints[15]=0x1800;

        bosses[2].posX = 0x2800; bosses[2].posY = 0x2f000;
        bosses[2].boxWidth = 0x1e00; bosses[2].boxHeight = 0x2800;
        bosses[2].status = 5; bosses[2].heading = 6; bosses[2].kind = 0;

        bosses[1].posX = 0xc000; bosses[1].posY = 0x31000;
        bosses[1].boxWidth = 0x1e00; bosses[1].boxHeight = 0x2800;
        bosses[1].status = 1; bosses[1].heading = 6; bosses[1].kind = 0;
        bosses[1].waypointCount = 2;
        // Both arrays take their length from waypointCount and are left at zero.
        bosses[1].waypointX = new int[bosses[1].waypointCount];
        bosses[1].waypointY = new int[bosses[1].waypointCount];
        bosses[1].moving = 0; bosses[1].waypointIndex = 0; bosses[1].aimWaypoint = 0;
    }

    static void initMission5() {
        ambushCount = 1;
        // position chosen by frameCount % 4
        int rot = frameCount % 4;
        targets[0][0] = 0x3800; targets[0][1] = 0x6800;
        if (rot == 1) { targets[0][0] = 0x9800; targets[0][1] = 0xb800; }
        if (rot == 2) { targets[0][0] = 0x9800; targets[0][1] = 0x8800; }
        if (rot == 3) { targets[0][0] = 0x7800; targets[0][1] = 0x1800; }
        targets[0][5] = 2; targets[0][4] = 9; targets[0][6] = 1;

        bosses[0].posX = 0x7000; bosses[0].posY = 0xab000;
        bosses[0].boxWidth = 0x1800; bosses[0].boxHeight = 0x1e00;
        setupSlot(0, bosses[0].posX, bosses[0].posY - 0x800, 16, 2, 0x1b, 1, 1);
        bosses[0].status = 2; bosses[0].heading = 6; bosses[0].kind = 1;

        setSpriteState(0, slots[0].posX, slots[0].posY, 2, 6, 4, 10);
        sprites[0].slotIndex = 0;
        sprites[0].ownedWeapons[4] = 1;

        setSpriteState(1, sprites[0].posX, sprites[0].posY + 0x1000, 1, 6, 0, 10);
        twoTanks = 1;

        bosses[0].waypointCount = 30;
        bosses[0].waypointX = new int[bosses[0].waypointCount];
        int[] routeX = {0x4800, 0x4000, 0x4000, 0x4000, 0x4800, 0x6000, 0x7000, 0x9000, 0x8000, 0x6000,
                     0x2000, 0x3000, 0x5000, 0x6000, 0x6000, 0x6000, 0x6000, 0x7000, 0x7000, 0x5000,
                     0x3000, 0x3000, 0x3800, 0x3800, 0x4000, 0x5800, 0x5800, 0x6800, 0x6800, 0x6000};
        // waypointX and waypointY must each hold waypointCount entries. routeX and routeY list 30 values each, to match
        // waypointCount = 30. The clone keeps the boss from sharing these local arrays.
        bosses[0].waypointX = routeX.clone();
        bosses[0].waypointY = new int[bosses[0].waypointCount];
        int[] routeY = {0xa7000, 0xa3000, 0xa0000, 0x9a000, 0x94000, 0x8f000, 0x8b000, 0x87000, 0x82000, 0x7b000,
                     0x75000, 0x6d000, 0x69000, 0x5f000, 0x59000, 0x50000, 0x4e000, 0x4a000, 0x49000, 0x47000,
                     0x43000, 0x3f000, 0x3b000, 0x36000, 0x31000, 0x2c000, 0x27000, 0x1e000, 0x1c000, 0x13800};
        bosses[0].waypointY = routeY.clone();
        bosses[0].moving = 1; bosses[0].waypointIndex = 0; bosses[0].aimWaypoint = 0;

        // Only this initializer rewrites obstacle. Entries 2 and 3 become 12544 and 9984
        // instead of the initial 12800 and 10496, and stay that way afterwards.
        obstacle[0] = 28672; obstacle[1] = 290816;
        obstacle[2] = 12544; obstacle[3] = 9984;
        obstacle[4] = 0xf; obstacle[5] = 0;

        setupSlot(1, 0xa000, 0x8e000, 7, 0x1b, 0x12, 1, 1);
        setupSlot(2, 0x6000, 0x85000, 27, 9, 0, 1, 1);
        setupSlot(3, 0x8000, 0x4c000, 7, 0x22, 0x12, 1, 1);
        setupSlot(4, 0, 0x3f000, 21, 12, 0, 1, 1);
        setupSlot(5, 0, 0x39800, 21, 12, 0, 1, 1);
        setupSlot(6, 0x2000, 0x2b000, 21, 12, 0, 1, 1);
        setupSlot(7, 0x2000, 0x18000, 21, 12, 0, 1, 1);

        for (int i = 1; i < 10; i++) {
            setSpriteState(i + 1, slots[i].posX, slots[i].posY, 2, 0, 4, 2);
            sprites[i + 1].slotIndex = i;
            sprites[i + 1].ownedWeapons[4] = 1;
        }
        sprites[5].health = 2;
        sprites[6].health = 2;
        sprites[2].heading = 4;
        sprites[4].heading = 4;

        setSpriteState(9, 0x800, 0x3b000, 1, 1, 2, 3);
        setSpriteState(10, 0xa800, 0xa3800, 1, 4, 0, 2);
        sprites[10].ownedWeapons[4] = 0;
        setSpriteState(11, 0x800, 0x9f800, 1, 0, 0, 2);
        sprites[11].ownedWeapons[4] = 0;
        setSpriteState(12, 0x9800, 0x92800, 1, 4, 0, 2);
        sprites[12].ownedWeapons[4] = 0;

        respawnIndex = 0;
        respawnEntryCount = 38;
        respawnPoints = new int[respawnEntryCount];
        respawnPoints[0]=0x800; respawnPoints[1]=0x93800; respawnPoints[2]=0xa800; respawnPoints[3]=0x89800;
        respawnPoints[4]=0x3800; respawnPoints[5]=0x7c800; respawnPoints[6]=0x4800; respawnPoints[7]=0x72800;
        respawnPoints[8]=0x6800; respawnPoints[9]=0x70800; respawnPoints[10]=0xa000; respawnPoints[11]=0x57000;
        respawnPoints[12]=0x9800; respawnPoints[13]=0x52800; respawnPoints[14]=0x6800; respawnPoints[15]=0x3f800;
        respawnPoints[16]=0x6800; respawnPoints[17]=0x3a800; respawnPoints[18]=0x7800; respawnPoints[19]=0x33800;
        respawnPoints[20]=0x3800; respawnPoints[21]=0x1f800; respawnPoints[22]=0x9800; respawnPoints[23]=0x1c800;
        respawnPoints[24]=0xa800; respawnPoints[25]=0x17800; respawnPoints[26]=0x2800; respawnPoints[27]=0xe800;
        respawnPoints[28]=0xa000; respawnPoints[29]=0xe800; respawnPoints[30]=0x3800; respawnPoints[31]=0x7000;
        respawnPoints[32]=0x6000; respawnPoints[33]=0x7800; respawnPoints[34]=0x9800; respawnPoints[35]=0x2000;
        respawnPoints[36]=0x1800; respawnPoints[37]=0x1800;

        for (int i = 1; i < 6; i++) {
            bosses[i].status = 1; bosses[i].heading = 2; bosses[i].kind = 2;
            bosses[i].boxWidth = 0xc00; bosses[i].boxHeight = 0x2f00;
            bosses[i].moving = 0; bosses[i].waypointIndex = 0; bosses[i].aimWaypoint = 0;
            // riderIndex runs 13..17 for bosses 1..5. Each value equals the sprite index that boss is
            // placed with below, from boss 1 with sprite 13 to boss 5 with sprite 17.
            bosses[i].riderIndex = 12 + i;
        }
        // Boss 1
        bosses[1].posX = 0x9000; bosses[1].posY = 0x78000;
        bosses[1].waypointCount = 2;
        bosses[1].waypointX = new int[2]; bosses[1].waypointX[0] = 0x9000; bosses[1].waypointX[1] = 0x9000;
        bosses[1].waypointY = new int[2]; bosses[1].waypointY[0] = 0x7d000; bosses[1].waypointY[1] = 0x82000;
        setSpriteState(13, bosses[1].posX, bosses[1].posY, 1, 2, 0, 2);
        // Boss 2
        bosses[2].posX = 0x9000; bosses[2].posY = 0x64000;
        bosses[2].waypointCount = 2;
        bosses[2].waypointX = new int[2]; bosses[2].waypointX[0] = 0x9000; bosses[2].waypointX[1] = 0x9000;
        bosses[2].waypointY = new int[2]; bosses[2].waypointY[0] = 0x69000; bosses[2].waypointY[1] = 0x6e000;
        setSpriteState(14, bosses[2].posX, bosses[2].posY, 1, 2, 0, 2);
        // Boss 3
        bosses[3].posX = 0x1000; bosses[3].posY = 0x5a000;
        bosses[3].waypointCount = 2;
        bosses[3].waypointX = new int[2]; bosses[3].waypointX[0] = 0x1000; bosses[3].waypointX[1] = 0x1000;
        bosses[3].waypointY = new int[2]; bosses[3].waypointY[0] = 0x5f000; bosses[3].waypointY[1] = 0x64000;
        setSpriteState(15, bosses[3].posX, bosses[3].posY, 1, 2, 0, 2);
        // Boss 4
        bosses[4].posX = 0x8000; bosses[4].posY = 0x55000;
        bosses[4].waypointCount = 2;
        bosses[4].waypointX = new int[2]; bosses[4].waypointX[0] = 0x7000; bosses[4].waypointX[1] = 0x7000;
        bosses[4].waypointY = new int[2]; bosses[4].waypointY[0] = 0x5a000; bosses[4].waypointY[1] = 0x5f000;
        setSpriteState(16, bosses[4].posX, bosses[4].posY, 1, 2, 0, 2);

        // Boss 5
        bosses[5].posX = 0x9000; bosses[5].posY = 0x23000;
        bosses[5].waypointCount = 2;
        bosses[5].waypointX = new int[2]; bosses[5].waypointX[0] = 0x9000; bosses[5].waypointX[1] = 0xa000;
        bosses[5].waypointY = new int[2]; bosses[5].waypointY[0] = 0x25000; bosses[5].waypointY[1] = 0x2b000;
        setSpriteState(17, bosses[5].posX, bosses[5].posY, 1, 2, 0, 2);

        // Only blocks 0..3 are filled here, while initMission6 fills blockCount (5) rows.
        for (int _bi = 0; _bi < 4; _bi++) {
            blocks[_bi][2] = 0x1000; blocks[_bi][3] = 0x1000;
            blocks[_bi][5] = 20; blocks[_bi][4] = 1;
            blocks[_bi][6] = 0;
        }
        blocks[0][0] = 0x5000; blocks[0][1] = 0x3000;
        blocks[1][0] = 0x4000; blocks[1][1] = 0xa000;
        blocks[2][0] = 0x9000; blocks[2][1] = 0xc000;
        blocks[3][0] = 0x1000; blocks[3][1] = 0x5000;
    }

    static void initMission6() {
        if (flags[1] == 1) {
            itemX = 30720; itemY = 129024;
            setSpriteState(0, 55296, 124928, 1, 0, 7, 10);
            twoTanks = 1;
            setSpriteState(1, 47104, 124928, 1, 0, 7, 10);

            // This raises health to at least 5 and never lowers a higher value.
            if (sprites[0].health < 5) sprites[0].health = 5;
            if (sprites[1].health < 5) sprites[1].health = 5;

            sprites[2].ownedWeapons[4] = 0; sprites[3].ownedWeapons[4] = 0; sprites[4].ownedWeapons[4] = 0;
            sprites[5].ownedWeapons[4] = 0; sprites[6].ownedWeapons[4] = 0; sprites[7].ownedWeapons[4] = 0;

            targets[0][5] = 1; targets[0][4] = 0; targets[0][6] = 1;
            targets[0][0] = 59392; targets[0][1] = 120832;
            targets[1][5] = 1; targets[1][4] = 40; targets[1][6] = 0;
            targets[1][0] = 6144; targets[1][1] = 14336;
            targets[2][5] = 1; targets[2][4] = 40; targets[2][6] = 0;
            targets[2][0] = 6144; targets[2][1] = 30720;
            targets[3][5] = 1; targets[3][4] = 40; targets[3][6] = 0;
            targets[3][0] = 22528; targets[3][1] = 30720;
            targets[4][5] = 2; targets[4][4] = 6; targets[4][6] = 0;
            targets[4][0] = -12288; targets[4][1] = -12288;
            targets[5][5] = 2; targets[5][4] = 6; targets[5][6] = 0;
            targets[5][0] = -12288; targets[5][1] = -12288;
            targets[6][5] = 2; targets[6][4] = 6; targets[6][6] = 0;
            targets[6][0] = -12288; targets[6][1] = -12288;

            sprites[0].ownedWeapons[0] = 0; sprites[1].ownedWeapons[0] = 0;
            sprites[0].ownedWeapons[1] = 0; sprites[1].ownedWeapons[1] = 0;
            sprites[0].ownedWeapons[2] = 0; sprites[1].ownedWeapons[2] = 0;
            sprites[0].ownedWeapons[6] = 1;
            sprites[0].ammo[6] = 3;

            setSpriteState(2, 0x2800, 0x1a800, 1, 0, 0, 2);
            setSpriteState(3, 0x8800, 0x16800, 1, 4, 0, 2);
            setSpriteState(4, 0xa800, 0x19800, 1, 6, 0, 2);
            setSpriteState(5, 0xe800, 0x17800, 1, 0, 0, 2);
            setSpriteState(6, 0x1800, 0x14800, 1, 2, 0, 2);
            setSpriteState(7, 0x4800, 0x11800, 1, 0, 0, 2);
            setSpriteState(8, 0xe800, 0x12800, 1, 2, 0, 2);
            setSpriteState(9, 0x1800, 0x8800, 1, 2, 0, 2);
            setSpriteState(10, 0x5800, 0x9800, 1, 0, 0, 2);
            setSpriteState(11, 0xc800, 0x8800, 1, 0, 0, 2);
            setSpriteState(12, 0x1800, 0x1800, 1, 0, 0, 2);
            setSpriteState(13, 0x5800, 0x3800, 1, 0, 0, 2);
            setSpriteState(14, 0xc800, 0x1800, 1, 4, 0, 2);

            itemPresent = 0;
            // This fills blockCount rows, so blocks needs at least 5. Each row's position is set
            // below.
            for (int i = 0; i < blockCount; i++) {
                blocks[i][2] = 0x1000; blocks[i][3] = 0x1000;
                blocks[i][5] = 20; blocks[i][4] = 1;
                blocks[i][6] = 0;
            }
            // region 0
            blocks[0][0] = 4096; blocks[0][1] = 106496;
            // region 1
            blocks[1][0] = 16384; blocks[1][1] = 53248;
            // region 2
            blocks[2][0] = 32768; blocks[2][1] = 90112;
            // region 3
            blocks[3][0] = 36864; blocks[3][1] = 12288;
            // region 4
            blocks[4][0] = 49152; blocks[4][1] = 73728;

            sprites[0].ownedWeapons[7] = 1; sprites[1].ownedWeapons[7] = 1;
        } else {
            setSpriteState(0, 0x3800, 0x18000, 1, 6, 5, 10);
            twoTanks = 1;
            setSpriteState(1, 0x2800, 0x18000, 1, 6, 5, 10);

            sprites[0].ownedWeapons[0] = 0; sprites[1].ownedWeapons[0] = 0;
            sprites[0].ownedWeapons[1] = 0; sprites[1].ownedWeapons[1] = 0;
            sprites[0].ownedWeapons[2] = 0; sprites[1].ownedWeapons[2] = 0;

            targets[0][5] = 1; targets[0][4] = 6; targets[0][6] = 1;
            targets[0][0] = 43008; targets[0][1] = 67584;

            itemX = 0x4800; itemY = 0x8000;
            setSpriteState(2, 18432, 83968, 1, 0, 0, 2);
            setSpriteState(3, 22528, 63488, 1, 6, 0, 2);

            sprites[2].patrolPoint = 0; sprites[3].patrolPoint = 0;
            // This branch replaces hitX and hitY with 4-entry arrays and leaves respawnEntryCount, blocks
            // and itemPresent as they were.
            hitX = new int[4]; hitY = new int[4];
            hitX[0]=38912; hitY[0]=83968; hitX[1]=10240; hitY[1]=83968;
            hitX[2]=22528; hitY[2]=47104; hitX[3]=22528; hitY[3]=63488;
            sprites[0].ownedWeapons[7] = 1; sprites[1].ownedWeapons[7] = 1;
        }
    }

    static void initMission7() {
        ambushCount = 1;
        bosses[0].posX = 22528;
        bosses[0].posY = 700416;
        bosses[0].boxWidth = 7680;
        bosses[0].boxHeight = 10240;
        bosses[0].status = 2;
        bosses[0].heading = 6;
        bosses[0].kind = 0;
        setupSlot(0, bosses[0].posX, bosses[0].posY - 2048, 16, 2, 27, 1, 1);
        setSpriteState(0, slots[0].posX, slots[0].posY, 2, 6, 4, 10);
        sprites[0].slotIndex = 0;
        sprites[0].ownedWeapons[4] = 1;
        twoTanks = 1;
        setSpriteState(1, sprites[0].posX, sprites[0].posY + 4096, 1, 6, 0, 10);
        bosses[0].waypointCount = 9;
        // waypointX and waypointY are sized from waypointCount, so waypointCount must stay at least 9 for the nine
        // writes below.
        bosses[0].waypointX = new int[bosses[0].waypointCount];
        bosses[0].waypointX[0] = 22528;
        bosses[0].waypointX[1] = 22528;
        bosses[0].waypointX[2] = 22528;
        bosses[0].waypointX[3] = 24576;
        bosses[0].waypointX[4] = 20480;
        bosses[0].waypointX[5] = 16384;
        bosses[0].waypointX[6] = 20480;
        bosses[0].waypointX[7] = 20480;
        bosses[0].waypointX[8] = 16384;
        bosses[0].waypointY = new int[bosses[0].waypointCount];
        bosses[0].waypointY[0] = 409600;
        bosses[0].waypointY[1] = 204800;
        bosses[0].waypointY[2] = 163840;
        bosses[0].waypointY[3] = 135168;
        bosses[0].waypointY[4] = 122880;
        bosses[0].waypointY[5] = 110592;
        bosses[0].waypointY[6] = 98304;
        bosses[0].waypointY[7] = 90112;
        bosses[0].waypointY[8] = 73728;
        bosses[0].moving = 1;
        bosses[0].waypointIndex = 0;
        bosses[0].aimWaypoint = 0;
        setupSlot(1, 43008, 583680, 7, 27, 18, 1, 1);
        setupSlot(2, 34816, 485376, 7, 27, 18, 1, 1);
        setupSlot(3, 14336, 456704, 0, 18, 9, 1, 1);
        setupSlot(4, 38912, 362496, 7, 27, 18, 1, 1);
        setupSlot(5, 38912, 247808, 7, 27, 18, 1, 1);
        setupSlot(6, 10240, 100352, 27, 9, 0, 1, 1);
        setupSlot(7, 6144, 26624, 27, 9, 0, 1, 1);
        setupSlot(8, 22528, 34816, 7, 27, 18, 1, 1);
        setupSlot(9, 38912, 30720, 0, 18, 9, 1, 1);
        for (int i = 1; i < 10; i++) {
            // Sprites 2-10 take their positions from animation slots 1-9, and slotIndex keeps the
            // slot index.
            setSpriteState(i + 1, slots[i].posX, slots[i].posY, 2, 0, 4, 2);
            sprites[i + 1].slotIndex = i;
            sprites[i + 1].ownedWeapons[4] = 1;
        }
        // These overrides must come after the loop, because setSpriteState writes the heading
        // field and would overwrite them.
        sprites[2].heading = 4;
        sprites[3].heading = 4;
        sprites[4].heading = 2;
        sprites[5].heading = 4;
        sprites[6].heading = 4;
        sprites[8].heading = 2;
        sprites[9].heading = 2;
        sprites[10].heading = 2;
        setSpriteState(11, 10240, 677888, 1, 0, 0, 1);
        setSpriteState(12, 38912, 657408, 1, 4, 0, 1);
        setSpriteState(13, 6144, 653312, 1, 0, 0, 1);
        setSpriteState(14, 6144, 641024, 1, 0, 0, 1);
        setSpriteState(15, 38912, 624640, 1, 4, 0, 1);
        setSpriteState(16, 6144, 604160, 1, 1, 0, 1);
        setSpriteState(17, 38912, 567296, 1, 4, 0, 1);
        respawnIndex = 0;
        respawnEntryCount = 56;
        // respawnEntryCount must equal the number of entries written below. Entries come in pairs: even
        // entries lie between 2048 and 43008, and odd entries decrease from 542720.
        respawnPoints = new int[respawnEntryCount];
        respawnPoints[0] = 34816;
        respawnPoints[1] = 542720;
        respawnPoints[2] = 10240;
        respawnPoints[3] = 530432;
        respawnPoints[4] = 14336;
        respawnPoints[5] = 518144;
        respawnPoints[6] = 38912;
        respawnPoints[7] = 497664;
        respawnPoints[8] = 34816;
        respawnPoints[9] = 468992;
        respawnPoints[10] = 10240;
        respawnPoints[11] = 444416;
        respawnPoints[12] = 22528;
        respawnPoints[13] = 432128;
        respawnPoints[14] = 22528;
        respawnPoints[15] = 411648;
        respawnPoints[16] = 43008;
        respawnPoints[17] = 403456;
        respawnPoints[18] = 10240;
        respawnPoints[19] = 395264;
        respawnPoints[20] = 38912;
        respawnPoints[21] = 387072;
        respawnPoints[22] = 34816;
        respawnPoints[23] = 346112;
        respawnPoints[24] = 34816;
        respawnPoints[25] = 329728;
        respawnPoints[26] = 6144;
        respawnPoints[27] = 305152;
        respawnPoints[28] = 43008;
        respawnPoints[29] = 292864;
        respawnPoints[30] = 43008;
        respawnPoints[31] = 264192;
        respawnPoints[32] = 6144;
        respawnPoints[33] = 260096;
        respawnPoints[34] = 10240;
        respawnPoints[35] = 215040;
        respawnPoints[36] = 38912;
        respawnPoints[37] = 202752;
        respawnPoints[38] = 2048;
        respawnPoints[39] = 182272;
        respawnPoints[40] = 2048;
        respawnPoints[41] = 169984;
        respawnPoints[42] = 34816;
        respawnPoints[43] = 120832;
        respawnPoints[44] = 38912;
        respawnPoints[45] = 92160;
        respawnPoints[46] = 14336;
        respawnPoints[47] = 18432;
        respawnPoints[48] = 34816;
        respawnPoints[49] = 18432;
        respawnPoints[50] = 18432;
        respawnPoints[51] = 10240;
        respawnPoints[52] = 30720;
        respawnPoints[53] = 10240;
        respawnPoints[54] = 10240;
        respawnPoints[55] = 2048;
        boss1Health = 15;
        bosses[1].status = 1;
        bosses[1].heading = 6;
        bosses[1].kind = 4;
        bosses[1].boxWidth = 6144;
        bosses[1].boxHeight = 7168;
        bosses[1].moving = 0;
        bosses[1].waypointIndex = 0;
        bosses[1].aimWaypoint = 0;
        boss2Health = 15;
        bosses[2].status = 1;
        bosses[2].heading = 6;
        bosses[2].kind = 4;
        bosses[2].boxWidth = 6144;
        bosses[2].boxHeight = 7168;
        bosses[2].moving = 0;
        bosses[2].waypointIndex = 0;
        bosses[2].aimWaypoint = 0;
        // Bosses 1 and 2 differ only in their posX.
        bosses[1].posX = 16384;
        bosses[1].posY = 22528;
        bosses[2].posX = 32768;
        bosses[2].posY = 22528;
        boss1WreckTimer = 25;
        boss2WreckTimer = 25;
    }

    static void setSpriteState(int spriteIndex, int startX, int startY, int startStatus, int startHeading, int startWeapon, int startHealth) {
        SoundChannel entry = sprites[spriteIndex];
        // The start and current values begin equal: startX goes into both spawnX and posX,
        // and startY into both spawnY and posY. startStatus and startWeapon are cut to a byte.
        sprites[spriteIndex].spawnX = startX;
        entry.posX = startX;
        entry = sprites[spriteIndex];
        sprites[spriteIndex].spawnY = startY;
        entry.posY = startY;
        sprites[spriteIndex].status = (byte) startStatus;
        sprites[spriteIndex].heading = startHeading;
        sprites[spriteIndex].weapon = (byte) startWeapon;
        sprites[spriteIndex].health = startHealth;
    }

    static void setupSlot(int slotIndex, int slotX, int slotY, int lowerLimit, int upperLimit, int startAngle, int present, int occupied) {
        slots[slotIndex].posX = slotX;
        slots[slotIndex].posY = slotY;
        slots[slotIndex].lowerTarget = lowerLimit;
        slots[slotIndex].upperTarget = upperLimit;
        slots[slotIndex].angle = startAngle;
        slots[slotIndex].present = present;
        slots[slotIndex].occupied = occupied;
        slots[slotIndex].count = slots[slotIndex].limit;
    }

    // Returns 1 when the cell's packed range overlaps the range packed in otherStart/otherEnd, else 0.
    static int cellsOverlap(int cellIndex, int otherStart, int otherEnd) {
        // The packed values hold two fields: for the minimum, bits 0-4 halved and bits 6 and up;
        // for the maximum, bits 0-5 halved minus 15 and bits 6 and up plus one. Each step is 4096
        // units. For example, otherStart 70 gives lowMin 3*4096 = 12288 and highMin 1*4096 = 4096.
        // otherEnd 100 gives lowMax (18-15)*4096 = 12288 and highMax 2*4096 = 8192.
        int lowMin = (otherStart - (otherStart >> 5 << 5) >> 1 << 8) * 16;
        int highMin = (otherStart >> 6 << 8) * 16;
        int lowMax = (otherEnd - (otherEnd >> 6 << 6) >> 1) - 16 + 1 << 8;
        int highMax = (otherEnd >> 6) + 1 << 8;
        lowMax *= 16;
        highMax *= 16;
        int cellPos = cells[cellIndex].startPos;
        int cellCount = cells[cellIndex].endPos;
        int cellLowMin = (cellPos - (cellPos >> 5 << 5) >> 1 << 8) * 16;
        int cellLowMax = (cellCount - (cellCount >> 6 << 6) >> 1) - 16 + 1 << 8;
        int cellHighMin = (cellPos >> 6) << 8;
        int cellHighMax = (cellCount >> 6) + 1 << 8;
        cellLowMax *= 16;
        cellHighMin *= 16;
        cellHighMax *= 16;
        return cellLowMin > lowMax || cellLowMax < lowMin || cellHighMin > highMax || cellHighMax < highMin ? 0 : 1;
    }

    // Returns 1 when (x, y) lies inside the inclusive rectangle, else 0.
    static int pointInRect(int x, int y, int left, int top, int right, int bottom) {
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return 1;
        }
        return 0;
    }

    static int countNeighbours(int index) {
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (cells[index].neighbours[i] != -1) {
                count++;
            }
        }
        return count;
    }

    static void freeGameImages() {
        for (int i = 0; i < 13; i++) {
            images[i] = canvas.freeSprite(images[i]);
        }
        // Tile sprites are freed only when returnToGame is 0. Each slot takes the value freeSprite
        // returns.
        if (returnToGame == 0) {
            for (int i = 0; i < tileSpriteCount; i++) {
                tileSprites[i] = canvas.freeSprite(tileSprites[i]);
            }
            tileSprites = null;
        }
    }

    static void drawMap(int scrollLeft, int scrollTop, int rotation) {
        int tileWidth = 0;
        int tileHeight = 0;
        firstTileCol = scrollLeft >> 4;
        firstTileRow = scrollTop >> 4;
        endTileCol = firstTileCol + GameCanvas.viewWidth / 16 + 2;
        endTileRow = firstTileRow + GameCanvas.viewHeight / 16 + 2;
        if (endTileCol > doubledWidth >> 5) {
            endTileCol = doubledWidth >> 5;
        }
        if (endTileRow > doubledHeight >> 5) {
            endTileRow = doubledHeight >> 5;
        }
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        int active = 0;
        for (int i = firstTileCol; i < endTileCol; i++) {
            int rowY = 0;
            for (int j = firstTileRow; j < endTileRow; j++) {
                byte tile = mapData[j][i];
                if (tile < tileSpriteCount) {
                    // Subtracting the low 4 bits shifts everything by the sub-tile scroll. For
                    // example, scrollLeft 40 starts at column 2, drawn 8 px left of the view origin.
                    // Tile values at or above tileSpriteCount are not drawn.
                    canvas.drawSprite(tileSprites[tile], active - (scrollLeft & 15) + GameCanvas.offsetX, rowY - (scrollTop & 15) + GameCanvas.offsetY);
                }
                rowY += 16;
            }
            active += 16;
        }
    }

    // Draws text from the glyph sheets; letters, digits and punctuation share one sheet,
    // other characters use the extended sheet for that character only.
    static void drawText(String text, int x, int y, int fontType) {
        int originalFont = fontType;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            int glyph = 0;
            if (ch > 64 && ch <= 90) {
                glyph = ch - 65 + 10;
            } else if (ch < 48 || ch >= 58) {
                String punctuation = ",./:;()-+@*'%?!\"#~";
                int p;
                for (p = 0; p < punctuation.length(); p++) {
                    if (ch == punctuation.charAt(p)) {
                        glyph = p + 36;
                        p = 999;
                        break;
                    }
                }
                if (p != 999 && ch != 32) {
                    fontType = 3;
                    byte[] extended = new byte[]{71, 41, 73, 72, 76, 81, 80, 85, 84, 89, 91, 94, 98, 97, 100, 90};
                    ch -= 65400;
                    for (int k = 0; k < extended.length; k++) {
                        if (ch == extended[k]) {
                            glyph = k;
                        }
                    }
                }
            } else {
                glyph = ch - 48;
            }
            if (ch != 32) {
                if (fontType == 2) {
                    canvas.drawSpriteFlipped(images[10], x, y, 6, 16, glyph * 6, 0, 0);
                } else if (fontType == 3) {
                    canvas.drawSpriteFlipped(images[11], x, y, 6, 8, glyph * 6, 0, 0);
                    fontType = originalFont;
                } else {
                    canvas.drawSpriteFlipped(images[2], x, y, 6, 8, glyph % 21 * 6, glyph / 21 * 8, 0);
                }
                x += 7;
            } else {
                x += 4;
            }
        }
    }

    // Draws the menu items centred near the bottom of the screen; the selected item blinks.
    static void drawMenu(String[] items, int menuType) {
        // items must hold at least menuItemCount entries.
        for (int i = 0; i < menuItemCount; i++) {
            // Item 0 is left out only for menuType 1 while mode is 0.
            if (menuType != 1 || mode != 0 || i != 0) {
                if (i == menuCursor) {
                    if (frameCount % 4 == 0) {
                        drawText(items[i], (GameCanvas.screenWidth >> 1) - (items[i].length() << 2), GameCanvas.screenHeight - (menuItemCount - i << 3) - 4, 1);
                    }
                } else {
                    drawText(items[i], (GameCanvas.screenWidth >> 1) - (items[i].length() << 2), GameCanvas.screenHeight - (menuItemCount - i << 3) - 4, 1);
                }
            }
        }
    }

    static void drawLanguageMenu() {
        int gap = 5;
        int itemWidth = 31;
        int itemHeight = 20;
        int top = GameCanvas.screenHeight - 4 * gap - 5 * itemHeight >> 1;
        int left = GameCanvas.screenWidth - itemWidth >> 1;
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
        for (int i = 0; i < menuItemCount; i++) {
            if (i == menuCursor) {
                GameCanvas.fillRect(left - 2, top + (gap + itemHeight) * i - 2, itemWidth + 4, itemHeight + 4, -65536);
                GameCanvas.drawRect(left - 3, top + (gap + itemHeight) * i - 3, itemWidth + 5, itemHeight + 5, -65536);
            }
            // The languageIcons sheet lays the items side by side, so item i is read from x = i*31.
            canvas.drawSpriteFlipped(languageIcons, left, top + (gap + itemHeight) * i, itemWidth, itemHeight, i * itemWidth, 0, 0);
            GameCanvas.drawRect(left - 1, top + (gap + itemHeight) * i - 1, itemWidth + 1, itemHeight + 1, -1);
        }
    }

    static void handleBriefingPage() {
        // briefingLoaded makes the level text load once per visit. It is reset on leaving, so the
        // next visit reloads it.
        if (briefingLoaded == 0) {
            loadMessages(mode + 1, 1);
            briefingLoaded = 1;
        }

        messageIndex = 0;
        popupPhase = 1;
        drawMessage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            GameCanvas.keyJustPressed[18] = 0;
            canvas.requestSound(0);
            newMessage = 1;
            popupPhase = 0;
            stateAfterLoading = 0;
            nextScreenState = 2;
            screenState = 3;
            canvas.flushScreen();
            setupLevel();
            briefingLoaded = 0;
        }
    }

    static void handleHelpPage() {
        // helpPageLoaded makes this page load once. The settings and game menus reset it to 0 to
        // force a reload.
        if (helpPageLoaded == 0) {
            loadMessages(langIndex, 0);
            helpPageLoaded = 1;
        }

        messageIndex = 0;
        popupPhase = 1;
        drawMessage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            GameCanvas.keyJustPressed[18] = 0;
            newMessage = 1;
            popupPhase = 0;
            if (returnToGame == 1) {
                loadTileSprites();
                long remaining = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
                timeLimit += timeLeft - remaining;
                screenState = 2;
                loadMessages(mode + 1, 1);
            } else {
                screenState = 1;
                menuPage = PAGE_MAIN_MENU;
            }
            returnToGame = 0;
        }
    }

    static void handleAboutPage() {
        // aboutPageLoaded makes this page load once. The settings menu resets it to 0.
        if (aboutPageLoaded == 0) {
            loadMessages(langIndex, 3);
            aboutPageLoaded = 1;
        }

        messageIndex = 0;
        popupPhase = 1;
        drawMessage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            GameCanvas.keyJustPressed[18] = 0;
            newMessage = 1;
            popupPhase = 0;
            screenState = 1;
            menuPage = PAGE_MAIN_MENU;
        }
    }

    static void handleLanguageMenu() {
        menuItemCount = 5;
        // -1 is turned into 0 so the help and about pages always get a valid page for loadMessages.
        if (langIndex == -1) {
            langIndex = 0;
        }

        drawLanguageMenu();

        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            if (menuCursor == 0) {
                langIndex = 0;
            } else if (menuCursor == 1) {
                langIndex = 1;
            } else if (menuCursor == 2) {
                langIndex = 2;
            } else if (menuCursor == 3) {
                langIndex = 3;
            } else if (menuCursor == 4) {
                langIndex = 4;
            }
            languageChosen = 1;
            saveRecords();
            stateAfterLoading = 1;
            screenState = 3;
            canvas.flushScreen();
            // screenState is 3 while flushScreen and loadTextTables run, and only then becomes 1.
            loadTextTables();
            screenState = 1;
            menuPage = PAGE_MAIN_MENU;
        }
    }

    static void handleGameMenu() {
        menuItemCount = 5;
        drawMenu(labels[2], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            if (menuCursor == 0) {
                canvas.requestSound(0);
                // This uses the same rule as the help page: after the update, the remaining
                // time equals timeLeft, so time spent in this menu is not charged.
                long remaining = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
                timeLimit += timeLeft - remaining;
                screenState = 2;
            }
            if (menuCursor == 1) {
                menuPage = PAGE_OBJECTIVES;
            }
            if (menuCursor == 2) {
                // soundSetting switches between 0 and 1 and is passed on.
                soundSetting ^= 1;
                canvas.setSoundEnabled(soundSetting);
                canvas.requestSound(0);
                String previous = "" + labels[2][2];
                labels[2][2] = labels[2][5];
                labels[2][5] = previous;
                labels[1][1] = labels[2][2];
            }
            if (menuCursor == 3) {
                helpPageLoaded = 0;
                menuPage = PAGE_HELP;
                stateAfterLoading = 1;
                screenState = 3;
                canvas.flushScreen();
                returnToGame = 1;
                // returnToGame is set first so freeGameImages keeps the tile sprites; the help page
                // then sees returnToGame 1 and restores the game. Only the two sheets drawText needs
                // are loaded back.
                freeGameImages();
                images[2] = canvas.loadSprite(images[2], imagePaths[2]);
                images[11] = canvas.loadSprite(images[11], imagePaths[11]);
            }
            if (menuCursor == 4) {
                menuPage = PAGE_QUIT_CONFIRM;
                screenState = 5;
                stateAfterLoading = 0;
            }
        }
    }

    static void handleQuitConfirm() {
        menuItemCount = 2;
        drawText(labels[5][2], (GameCanvas.screenWidth >> 1) - (labels[5][2].length() << 2), GameCanvas.screenHeight - (menuItemCount + 1 << 3) - 4, 1);
        drawMenu(labels[5], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            if (menuCursor == 0) {
                // stateAfterLoading is 1 or 0 depending on how this menu was entered, and selects what
                // each item does.
                if (stateAfterLoading == 1) {
                    screenState = 1;
                    menuPage = PAGE_MAIN_MENU;
                    if (mode == 0) {
                        // This keeps the cursor off item 0, which drawMenu hides for menuType 1
                        // while mode is 0.
                        menuCursor = 1;
                    }
                }
                if (stateAfterLoading == 0) {
                    screenState = 5;
                    menuPage = PAGE_GAME_MENU;
                }
            } else if (menuCursor == 1) {
                if (stateAfterLoading == 1) {
                    saveRecords();
                    GameCanvas.sceneDone = 1;
                    GameCanvas.quit = 1;
                }
                if (stateAfterLoading == 0) {
                    screenState = 1;
                    flags[0] = 0;
                    flags[1] = 0;
                    flags[2] = 0;
                    flags[3] = 0;
                    flags[4] = 0;
                    freeGameImages();
                    loadMenuImages();
                }
            }
        }
    }

    static void handleSettingsMenu() {
        menuItemCount = 5;
        drawMenu(labels[1], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            canvas.requestSound(0);
            if (1 != 0) {
                if (menuCursor == 0) {
                    menuCursor = 0;
                    menuPage = PAGE_LANGUAGE;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.flushScreen();
                } else if (menuCursor == 1) {
                    soundSetting ^= 1;
                    canvas.setSoundEnabled(soundSetting);
                    canvas.requestSound(0);
                    String previous = "" + labels[2][2];
                    labels[2][2] = labels[2][5];
                    labels[2][5] = previous;
                    labels[1][1] = labels[2][2];
                } else if (menuCursor == 2) {
                    aboutPageLoaded = 0;
                    menuPage = 7;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.flushScreen();
                } else if (menuCursor == 3) {
                    helpPageLoaded = 0;
                    menuPage = PAGE_HELP;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.flushScreen();
                } else if (menuCursor == 4) {
                    menuPage = PAGE_MAIN_MENU;
                } else if (menuCursor == 5) {
                    menuPage = PAGE_MAIN_MENU;
                }
            } else {
                if (menuCursor == 0) {
                    soundSetting ^= 1;
                    canvas.setSoundEnabled(soundSetting);
                    canvas.requestSound(0);
                    String previous = "" + labels[2][2];
                    labels[2][2] = labels[2][5];
                    labels[2][5] = previous;
                    labels[1][1] = labels[2][2];
                }
                if (menuCursor == 1) {
                    aboutPageLoaded = 0;
                    menuPage = 7;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.flushScreen();
                }
                if (menuCursor == 2) {
                    helpPageLoaded = 0;
                    menuPage = PAGE_HELP;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.flushScreen();
                }
                if (menuCursor == 3) {
                    menuPage = PAGE_MAIN_MENU;
                }
                if (menuCursor == 4) {
                    menuPage = PAGE_MAIN_MENU;
                }
            }
        }
    }

    static void showStatus() {
        messageIndex = 9;
        popupPhase = 1;
        labelNames[9] = labels[4][9];

        for (int i = 0; i < flags.length; ++i) {
            if (labelNames[i + 10].length() > 2) {
                labelNames[9] = labelNames[9] + labelNames[i + 10];
                labelNames[9] = labelNames[9] + labels[4][1 - flags[i]];
            }
        }

        drawMessage();
        if (GameCanvas.keyJustPressed[18] != 0) {
            GameCanvas.keyJustPressed[18] = 0;
            canvas.requestSound(0);
            newMessage = 1;
            popupPhase = 0;
            menuPage = PAGE_GAME_MENU;
        }
    }

    static void handleMissionSelect() {
        menuItemCount = 8;
        drawMenu(labels[3], 0);
        if (GameCanvas.keyJustPressed[18] != 0) {
            // Item 7 leaves this menu, and items 0-6 set mode directly.
            if (menuCursor == 7) {
                menuPage = PAGE_MAIN_MENU;
            } else {
                mode = menuCursor;
                menuPage = PAGE_BRIEFING;
                stateAfterLoading = 1;
                screenState = 3;
                canvas.flushScreen();
                saveRecords();
            }
        }
    }

    static void runMenu()
    {
        menuItemCount = 4;
        drawMenu(labels[0], 1);
        if (GameCanvas.keyJustPressed[23] != 0)
        {
            canvas.requestSound(0);
            if (menuCursor == 0)
            {
                loadState();
                if (mode > 0)
                {
                    menuPage = PAGE_BRIEFING;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.flushScreen();
                }
            }
            if (menuCursor == 1)
            {
                stateAfterLoading = 1;
                screenState = 3;
                canvas.flushScreen();
                menuPage = PAGE_BRIEFING;
                mode = 0;
                saveRecords();
            }
            if (menuCursor == 2)
            {
                menuPage = PAGE_SETTINGS;
            }
            
            if (menuCursor == 3)
            {
               	menuPage = PAGE_QUIT_CONFIRM;
                screenState = 5;
                stateAfterLoading = 1;
            }
            
        }
    }

    static void handleMenuInput()
    {
        if (GameCanvas.keyJustPressed[19] != 0)
        {
            menuCursor--;
            // on a fresh main menu the first entry is skipped
            if(!(mode!=0 || menuCursor!=0 || menuPage!=PAGE_MAIN_MENU))
            {
                menuCursor--;
            }
        }
        if (GameCanvas.keyJustPressed[20] != 0)
        {
            menuCursor++;
            if(!(mode!=0 || menuCursor!=menuItemCount || menuPage!=PAGE_MAIN_MENU))
            {
                menuCursor = 1;
            }
        }
                
        if (menuCursor >= menuItemCount)
        {
            menuCursor = 0;
        }
        if (menuCursor < 0)
        {
            menuCursor = menuItemCount-1;
        }
    }

    static void drawGameMenuPages()
    {
    	GameCanvas.fillBetween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xFF000000);
    	menuItemCount = 4;
        if (menuPage == PAGE_GAME_MENU)
        {
            handleGameMenu();
        }else
        if (menuPage == PAGE_OBJECTIVES)
        {
            showStatus();
        }
        else if (menuPage == PAGE_QUIT_CONFIRM){
        	handleQuitConfirm();
        }
                    if (GameCanvas.keyJustPressed[19] != 0)
                    {
                            menuCursor--;
                    }

                    if (GameCanvas.keyJustPressed[20] != 0)
                    {
                            menuCursor++;
                    }

                    if (menuCursor >= menuItemCount)
                    {
                            menuCursor = 0;
                    }
                    if (menuCursor < 0)
                    {
                            menuCursor = menuItemCount-1;
                    }
    }

    static void drawMenuPages()
    {
        if (prevMenuPage != menuPage)
        {
                menuCursor = 0;
                if(!(mode!=0 || menuPage!=PAGE_MAIN_MENU))
                {
                        menuCursor = 1;
                }

                if (useLanguageFolders)
                {
                        // While languageChosen is 0, any state change is redirected to the language
                        // screen, preselecting the current language.
                        if (languageChosen == 0){
                                menuPage = PAGE_LANGUAGE;
                        }
                        if (menuPage == PAGE_LANGUAGE)
                        {
                        	menuCursor = langIndex;
                        }
                }
        }
        
        prevMenuPage = menuPage;
        if (menuPage == PAGE_MAIN_MENU || menuPage == PAGE_SETTINGS)
        {
        	//draw logo
            canvas.drawSprite(menuImage, (GameCanvas.screenWidth - menuImage.width) >> 1, 5);
        }

        if (menuPage == PAGE_MAIN_MENU)
        {
                runMenu();
        }
        else if (menuPage == PAGE_BRIEFING)
        {
                handleBriefingPage();
        }
        else if (menuPage == PAGE_SETTINGS)
        {
                handleSettingsMenu();
        }
        else if (menuPage == PAGE_OBJECTIVES)
        {
                showStatus();
        }
        else if (menuPage == PAGE_LANGUAGE)
        {
            if(useLanguageFolders)
            {
                 handleLanguageMenu();
            }
        }
        else if (menuPage == PAGE_MISSION_SELECT)
        {
                handleMissionSelect();
        }
        else if (menuPage == 7)
        {
                handleAboutPage();
        }
        else if (menuPage == PAGE_HELP)
        {
                handleHelpPage();
        }
        // Menu navigation is frozen while popupPhase is set.
        if(popupPhase == 0)handleMenuInput();
    }

    static int compareAngles(int angleToCursor, int heading, int startHeading, int endHeading, int cursorAngle)
    {
        int started=-1;
        int ended=-1;
        int cursorPos=-1;
        int anglePos=-1;
        int headingPos=-1;
        // walk two turns of the 36-step circle, recording positions between startHeading and endHeading
        for(int i=0;i<71;i++)
        {
            int step=i%36;
            if(startHeading==step)
            {
                started=0;
            }
            if(angleToCursor==step && started==0 && ended==-1)
            {
                anglePos=i;
            }
            if(heading==step && started==0 && ended==-1)
            {
                headingPos=i;
            }
            if(cursorAngle==step && started==0 && ended==-1)
            {
                cursorPos=i;
            }
            if(endHeading==step && started==0)
            {
                ended=0;
            }
        }
        if(anglePos!=-1 && headingPos!=-1)
        {
            if(anglePos<headingPos)
            {
                return 0;
            }
            if(anglePos>headingPos)
            {
                return 1;
            }
            if(anglePos<cursorPos)
            {
                return 1;
            }
            if(anglePos>cursorPos)
            {
                return 0;
            }
            if((nextRandom()&15)==1)
            {
                return 1;
            }
            if((nextRandom()&15)==1)
            {
                return 0;
            }
        }
        return -1;
    }
    
    static void moveEntity(int indexID)
    {
        // Each patrolling sprite owns two consecutive hitX/hitY entries, starting at sprite
        // 2. Sprite 4 with patrolPoint 1 uses entry 5. indexID must be at least 2.
        if(distanceSquared(sprites[indexID].posX,sprites[indexID].posY,hitX[(indexID-2)*2+sprites[indexID].patrolPoint],hitY[(indexID-2)*2+sprites[indexID].patrolPoint])>100)
        {
           sprites[indexID].walkFrame++;
            if(sprites[indexID].walkFrame==5)sprites[indexID].walkFrame=1;

            sprites[indexID].lastX=sprites[(indexID)].posX;
            sprites[indexID].lastY=sprites[(indexID)].posY;
            sprites[indexID].posX += bulletVelocities[(sprites[indexID].heading<<1) + 0];
            redirectAtTile(0, sprites[indexID]);
            sprites[indexID].posY += bulletVelocities[(sprites[indexID].heading<<1) + 1];
            redirectAtTile(1, sprites[indexID]);
        }
        else if(frameCount%40==0)
        {
            // switch to the other patrol point and turn around
            sprites[indexID].patrolPoint=sprites[indexID].patrolPoint^1;
                
            sprites[indexID].heading=sprites[indexID].heading+4;
            if(sprites[indexID].heading>7)sprites[indexID].heading=sprites[indexID].heading-8;
            
        }
        else
        {
            sprites[indexID].walkFrame=0;
        }
    }
    
    static void moveBoss(int pointX, int pointY, int bossIndex)
    {
        int i=0;
        bosses[bossIndex].targetX=pointX;
        bosses[bossIndex].targetY=pointY;
        // first step towards a new waypoint: aim at it
        if(bosses[bossIndex].aimWaypoint==bosses[bossIndex].waypointIndex)
        {
            bosses[bossIndex].heading=directionWithTolerance(bosses[bossIndex].targetX,bosses[bossIndex].targetY,bosses[bossIndex].posX,bosses[bossIndex].posY,16);
            setVelocity(bosses[bossIndex].targetX, bosses[bossIndex].targetY, bosses[bossIndex].posX, bosses[bossIndex].posY, bossIndex);
            // Setting -1 makes the aim happen once per waypoint. The arrival branch below sets
            // aimWaypoint equal to waypointIndex again to trigger the next aim.
            bosses[bossIndex].aimWaypoint=-1;
        }
        
        int arrivalDistanceSq = 400;
        if(mode==3){arrivalDistanceSq=20;}
        if(distanceSquared(bosses[bossIndex].posX,bosses[bossIndex].posY,bosses[bossIndex].targetX,bosses[bossIndex].targetY)<arrivalDistanceSq)
        {
            bosses[bossIndex].waypointIndex++;
            bosses[bossIndex].aimWaypoint=bosses[bossIndex].waypointIndex;
            // After the last waypoint the path stops and restarts from waypoint 0. For boss 0 this
            // also hands sprite 0 back by clearing its state and slot 0's control.
            if(bosses[bossIndex].waypointIndex>=bosses[bossIndex].waypointCount)
            {
                // reset
                bosses[bossIndex].moving=0;
                bosses[bossIndex].waypointIndex=0;
                if((mode==4)&&(bossIndex==0)&&(sprites[0].health>0)&&(sprites[1].health>0)){
                    messageIndex=1;
                    popupPhase=5;
                    weaponSwitchLocked=0;
                }
                if(bossIndex==0)
                {
                    sprites[0].weapon=0;slots[0].occupied=0;
                }
            }
        }
        else
        {
            if(bossIndex==0){
                bosses[bossIndex].posX+=bosses[bossIndex].velX;
                bosses[bossIndex].posY+=bosses[bossIndex].velY;
                // status 5 (wrecked) adds its velocity a second time, so it moves at double speed.
                if(bosses[0].status==5)
                {
                    bosses[bossIndex].posX+=bosses[bossIndex].velX;
                    bosses[bossIndex].posY+=bosses[bossIndex].velY;
                }
                if(sprites[0].slotIndex==-1)
                {
                    slots[0].posX=sprites[0].posX=bosses[bossIndex].posX;
                        if(mode==0||mode==2){
                            slots[0].posY=sprites[0].posY=bosses[bossIndex].posY;
                        }else{
                            slots[0].posY=sprites[0].posY=bosses[bossIndex].posY-2048;
                            sprites[1].posX=sprites[0].posX;
                            sprites[1].posY=sprites[0].posY+4096;
                        }
                } else {
                    // move 
                    slots[sprites[0].slotIndex].posX=sprites[0].posX=bosses[bossIndex].posX;
                    
                        if(mode==0||mode==2){
                            slots[sprites[0].slotIndex].posY=sprites[0].posY=bosses[bossIndex].posY;
                        }else{
                            slots[sprites[0].slotIndex].posY=sprites[0].posY=bosses[bossIndex].posY-2048;
                            sprites[1].posX=sprites[0].posX;
                            sprites[1].posY=sprites[0].posY+4096;
                        }
                        }
            }else{
                // Other bosses move at a quarter of their velocity in mode 2 and half otherwise.
                // Mode 3 adds a second half further down, giving full speed.
                if(mode==2){
                    bosses[bossIndex].posX+=bosses[bossIndex].velX>>2;
                    bosses[bossIndex].posY+=bosses[bossIndex].velY>>2;
                }else{
                        bosses[bossIndex].posX+=bosses[bossIndex].velX>>1;
                        bosses[bossIndex].posY+=bosses[bossIndex].velY>>1;
                }
                if(!(mode==2||mode==3||mode==5)){
                    i=bosses[bossIndex].riderIndex;
                    sprites[i].posX=bosses[bossIndex].posX+1536;
                    sprites[i].posY=bosses[bossIndex].posY+(bosses[1].boxHeight>>1);
                }
                if(mode==3){
                    bosses[bossIndex].posX+=bosses[bossIndex].velX>>1;
                    bosses[bossIndex].posY+=bosses[bossIndex].velY>>1;
                }
            }
        }
   }
    
    static int inRange(int aX, int aY, int bX, int bY)
    {
        int dX = aX - bX;
        int dY = aY - bY;
        if (((dX >> 8) * (dX >> 8) + (dY >> 8) * (dY >> 8)) < 64)
        {
            return 1;
        }
        return 0;
    }
    
    static int mapCell(int blockID)
    {
        int parity=blockID&3;

        // each byte packs four 2-bit cells; cells outside the map count as 3
	if (blockID<0) return 3;
        if ((blockID>>2)>=mapCodes.length) {
            return 3;
        }

        if(parity==0 ) {
            return (mapCodes[blockID>>2]>>6)&3;
        }
        else if(parity==1) {
            return (mapCodes[blockID>>2] >>4)&3;
        }
        else if(parity==2) {
            return (mapCodes[blockID>>2] >>2)&3;
        }
        {
            return (mapCodes[blockID>>2]&3);
        }
    }
    
    static int collides(int centreX, int centreY, int halfFrameWidth, int halfFrameHeight, int threshold)
    {
        // Tests the four corners of the box. Positions divided by 8 give a cell, with 32 cells per
        // row. Example: centreX=20, centreY=12, both halves 4: the top-left corner is (8>>3<<5)+(16>>3)
        // = 32+2 = cell 34. Returns 0 only if every corner's cell is at most threshold; out-of-map
        // corners read 3.
        if(mapCell(((centreY-halfFrameHeight)>>3<<5)+((centreX-halfFrameWidth)>>3))<=threshold
        &&mapCell(((centreY-halfFrameHeight)>>3<<5)+((centreX+halfFrameWidth)>>3))<=threshold
        &&mapCell(((centreY+halfFrameHeight)>>3<<5)+((centreX-halfFrameWidth)>>3))<=threshold
        &&mapCell(((centreY+halfFrameHeight)>>3<<5)+((centreX+halfFrameWidth)>>3))<=threshold)
        {
                return 0;
        } else {
                return 1;
        }
    }
    
    static void loadMessages(int missionNumber, int textKind)
    {
        fileBuffer = new byte[2000];
        if(langIndex==-1)
        {
        	langIndex=0;
        }
        for(int i=0;i<fileBuffer.length;i++)
        {
            fileBuffer[i]=0;
        }
        
        
        if(useLanguageFolders==true)
        {
    		String prefix = "";
    		if(langIndex==0){
    			prefix="UK";
    		} else if(langIndex==1){
    			prefix="FR";
    		} else if(langIndex==2){
    			prefix="IT";
    		} else if(langIndex==3){
    			prefix="DE";
    		} else if(langIndex==4){
    			prefix="ES";
    		}
    		// With language folders, textKind 1 loads the level file, 3 loads C and every other
    		// value loads H. Without them only 0, 1 and 3 load anything.
    		if(textKind==1){
    			canvas.readResource("/T/"+prefix+"/M"+missionNumber+".txt", fileBuffer);
    		}
    		else 
			if(textKind==3){
				canvas.readResource("/T/"+prefix+"/C"+".txt", fileBuffer);
			}
			else {
    			canvas.readResource("/T/"+prefix+"/H"+".txt", fileBuffer);
    		}    		
        }        
        else{
			if(textKind==1){
	    		canvas.readResource("/T/M"+missionNumber , fileBuffer);
	    	}
			
			if(textKind==3){
	    		canvas.readResource("/T/C" , fileBuffer);
	    	}
			
			if(textKind==0){
	    		canvas.readResource("/T/H" , fileBuffer);
	    	}

        }
        
        // labelNames holds up to 15 messages, indexed by messageIndex when drawn.
        labelNames = new String[15];
    	messageLines = new String[150];
    	for(int i=0;i<150;i++)
    	{
    		messageLines[i]="";
    	}
    	parseBlock(0, labelNames, 1);
    	
    	fileBuffer = null;
    }

    static void drawPopUp(){
        GameCanvas.fillBetween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xFF000000);
        drawMessage();
        int firstGroupDone=0;
        int secondGroupDone=0;
        int thirdGroupDone=0;
        int fourthGroupDone=0;
        int percent = 0;
        if(mode==0&&flags[4]==1)
        {
            for(int i=0;i<5;i++)
            {
                if(blocks[i][6]==1)firstGroupDone++;
            }
            for(int i=5;i<11;i++)
            {
                if(blocks[i][6]==1)secondGroupDone++;
            }
            for(int i=11;i<29;i++)
            {
                if(blocks[i][6]==1)thirdGroupDone++;
            }
            for(int i=29;i<39;i++)
            {
                if(blocks[i][6]==1)fourthGroupDone++;
            }
            // Totals appear only after the whole message for messageIndex is revealed.
            if(charCount>=labelNames[messageIndex].length())
            {
                    drawText(""+firstGroupDone+"/"+5, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+58,0);
                    drawText(""+secondGroupDone+"/"+6, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+68,0);
                    drawText(""+thirdGroupDone+"/"+18, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+78,0);
                    drawText(""+fourthGroupDone+"/"+10, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+88,0);
                    percent=(firstGroupDone+secondGroupDone+thirdGroupDone+fourthGroupDone)*100/39;
                    drawText(""+percent+"%",GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+108,0);
                    if(percent<70)
                    {
                        drawText(labels[(4)][5], 40, (GameCanvas.screenHeight - 128 >>1)+118,0);
                    } else
                    {
                        drawText(labels[(4)][6], 40, (GameCanvas.screenHeight - 128 >>1)+118,0);
                    }
            }
        }
        else if(mode==4&&flags[0]==0&&flags[1]==0)
        {
            flags[0]=1;
            sprites[activeIndex].weapon=0;
            sprites[activeIndex^1].weapon=0;
            sprites[activeIndex].posX=bosses[0].posX;
            sprites[activeIndex].posY=bosses[0].posY-(3<<12);
            sprites[activeIndex^1].posX=bosses[0].posX;
            sprites[activeIndex^1].posY=bosses[0].posY-(2<<12);
            sprites[0].ownedWeapons[7]=1;
            sprites[1].ownedWeapons[7]=1;
            sprites[activeIndex].heading=6;
            sprites[activeIndex^1].heading=6;
            slots[0].occupied=0;

        } else if(mode==6&&flags[1]==1&&flags[2]==0){
            sprites[activeIndex].weapon=0;
            sprites[activeIndex^1].weapon=0;
            sprites[activeIndex].posX=bosses[0].posX+(2<<12);
            sprites[activeIndex].posY=bosses[0].posY-(1<<12);

            sprites[activeIndex^1].posX=bosses[0].posX+(2<<12);
            sprites[activeIndex^1].posY=bosses[0].posY;
            sprites[activeIndex].heading=6;
            sprites[activeIndex^1].heading=6;
            slots[0].occupied=0;
        }
        if (charCount < 10){GameCanvas.keyJustPressed[18]=0;}

        if((GameCanvas.keyJustPressed[18]!=0)&&(canDismiss==1))
        {
            canvas.requestSound(0);
            newMessage=1;
            popupPhase=0;
            charCount=0;
            currentLine=0;
            
            
            GameCanvas.keyJustPressed[18]=0;
            if(!(mode==0 || mode==5))
            {
                if ((flags[0]!=0)&&(flags[1]!=0)&&(flags[2]==1))
                {
                    if(mode>=6)
                    {
                        mode=0;
                        saveRecords();
                        freeGameImages();
                        loadMenuImages();
                        screenState=1;
                        menuPage=PAGE_MAIN_MENU;
                        return;
                    }
                    stateAfterLoading=1;
                    screenState=3;
                    canvas.flushScreen();
                    mode++;
                    saveRecords();
                    briefingLoaded=0;
                    flags[0]=0;
                    flags[1]=0;
                    flags[2]=0;
                    flags[3]=0;
                    flags[4]=0;
                    menuPage=PAGE_BRIEFING;
                
                     freeGameImages();
                    images[2]=canvas.loadSprite(images[2], imagePaths[2]);
                    images[11]=canvas.loadSprite(images[11], imagePaths[11]);
                }
            } else { 
                if ((flags[0]!=0)&&(flags[1]!=0)&&(flags[2]!=0)&&(flags[3]!=0)&&(flags[4]==1))
                {
                    if(((mode==0)&&(percent>=70))||(mode>0)&&(mode<6))
                    {
                        mode++;
                    }
                    stateAfterLoading=1;
                    screenState=3;
                    canvas.flushScreen();
                    saveRecords();
                    briefingLoaded=0;
                    flags[0]=0;
                    flags[1]=0;
                    flags[2]=0;
                    flags[3]=0;
                    flags[4]=0;
                    menuPage=PAGE_BRIEFING;

                    freeGameImages();
                    images[2]=canvas.loadSprite(images[2], imagePaths[2]);
                    images[11]=canvas.loadSprite(images[11], imagePaths[11]);
                }
            }
            if((mode!=5)&&((sprites[0].health<=0)||(sprites[1].health<=0)))
            {
                freeGameImages();
                loadMenuImages();
                screenState=1;
                menuPage=PAGE_MAIN_MENU;
            }
            if(mode==5)
            {
                if(messageIndex==2)
                {
                    if(bothAtItemPoint==1){
                        flags[1]=1;
                    }
                    stateAfterLoading=2;
                    screenState=3;
                    canvas.flushScreen();
                     freeGameImages();
                    setupLevel();
                    loadTileSprites();
                    canvas.flushScreen();
                }
                else if(messageIndex==3)
                {
                    timeLimit=30;
                    startTime=System.currentTimeMillis();
                    timeLeft=timeLimit;
                }
                else if((messageIndex==4)||(messageIndex==6))
                {
                    cutsceneTimer=20;
                }
                else if(messageIndex==5)
                {
                    freeGameImages();
                    loadMenuImages();
                    screenState=1;
                    menuPage=PAGE_MAIN_MENU;
                    
                    for(int i=0;i<5;i++)
                    {
                        flags[i]=0;
                    }
                }
            }
            else if(mode==0)
            {


                if(messageIndex==6)
                {

                    long timeRemaining=timeLimit-((System.currentTimeMillis()-startTime)/1000);
                    timeLimit=timeLimit+(timeLeft-timeRemaining);
                    
                    if((blocks[5][4]==0)&&
                        (blocks[6][4]==0)&&
                        (blocks[7][4]==0)&&
                        (blocks[8][4]==0)&&
                        (blocks[9][4]==0)&&
                        (blocks[10][4]==0))
                    {
                        messageIndex=2;
                        popupPhase=5;
                    }
                    
                } else {


                    startTime=System.currentTimeMillis();
                    timeLimit=60;
                    timeLeft=timeLimit;

                    for (int i=0;i<5;i++)
                    {
                        blocks[i][4]=0;
                    }
                    
                }
                
                    
                if((flags[1]==1)&&(flags[2]==0))
                {
                    blocks[5][4]=0;
                    blocks[6][4]=0;
                    blocks[7][4]=0;
                    blocks[8][4]=0;
                    blocks[9][4]=0;
                    blocks[10][4]=0;
                    for(int i=11;i<29;i++)
                    {   
                        blocks[i][4]=1;
                        blocks[i][5]=2;
                    }   
                    sprites[0].ownedWeapons[1]=1;
                    sprites[0].ammo[1]=2;
                    sprites[0].weapon=1;
                    
                }

                if((flags[2]==1)&&(flags[3]==0))
                {
                    weaponSwitchLocked=1;
                    for(int i=11;i<29;i++)
                    {   
                        if( blocks[i][5]!=0) blocks[i][4]=0;
                    }
                    for(int i=29;i<34;i++)
                    {   
                        
                        blocks[i][4]=1;
                        blocks[i][5]=9;
                    }
                    bosses[0].status=2;
                    sprites[0].spawnX=sprites[0].posX=slots[0].posX;
                    sprites[0].spawnY=sprites[0].posY=slots[0].posY;
                    sprites[0].heading=6;
                    sprites[0].slotIndex=0;
                    sprites[0].weapon=4;
                    sprites[0].ownedWeapons[4]=1;
                    sprites[0].status=2;
                    slots[0].occupied=1;
                    slots[0].lowerTarget=12;
                    slots[0].upperTarget=6;
                    slots[0].angle=27;
                    slots[0].count=slots[0].limit;
                    bosses[0].moving=1;
                    sprites[0].ownedWeapons[0]=0;
                    sprites[0].ownedWeapons[1]=0;
                    sprites[0].ownedWeapons[2]=0;
                    sprites[0].ownedWeapons[5]=0;
                    activeBlockStart=29;
                }
                
                if((flags[3]==1)&&(flags[4]==0))
                {
                    weaponSwitchLocked=1;
                    for(int i=29;i<34;i++)
                    {   
                        if( blocks[i][5]!=0)blocks[i][4]=0;
                    }
                    for(int i=34;i<39;i++)
                    {   
                        blocks[i][5]=9;
                        blocks[i][4]=1;
                    }
                    bosses[0].posX = (2<<12);
                    bosses[0].posY = (23<<12);
                    bosses[0].heading=6;
                    bosses[0].moving=1;
                    bosses[0].waypointIndex=0;
                    bosses[0].aimWaypoint=0;

                    setupSlot(0,bosses[0].posX,bosses[0].posY-(1<<12),12,6,27,1,1);
                    bosses[0].waypointX[0]=(2<<12);
                    bosses[0].waypointX[1]=(1<<12);
                    bosses[0].waypointX[2]=(1<<12);
                    bosses[0].waypointX[3]=(2<<12);
                    bosses[0].waypointX[4]=(2<<12);
                    bosses[0].waypointX[5]=(1<<12);
                    bosses[0].waypointX[6]=(1<<12);
                    bosses[0].waypointY[0]=(20<<12);
                    bosses[0].waypointY[1]=(17<<12);
                    bosses[0].waypointY[2]=(14<<12);
                    bosses[0].waypointY[3]=(12<<12);
                    bosses[0].waypointY[4]=(9<<12);
                    bosses[0].waypointY[5]=(7<<12);
                    bosses[0].waypointY[6]=(2<<12);
                    
                    bosses[0].status=2;
                    
                    sprites[0].spawnX=sprites[0].posX=slots[0].posX;
                    sprites[0].spawnY=sprites[0].posY=slots[0].posY;
                    sprites[0].heading=6;
                    sprites[0].slotIndex=0;
                    sprites[0].weapon=4;
                    sprites[0].ownedWeapons[4]=1;
                    sprites[0].status=2;
                    slots[0].occupied=1;
                    slots[0].count=slots[0].limit;
                    activeBlockStart=34;
                }

            } else if(mode==2)
            {
                if(messageIndex==2)
                {
                    bosses[1].status=1;
                    bosses[1].moving=1;
                    respawnLimit=34;
                }
                if(messageIndex==5)
                {
					System.out.println("DrawPopUp()::TANK BROKE INTO BASE");
                    freeGameImages();
                    loadMenuImages();
                    screenState=1;
                    menuPage=PAGE_MAIN_MENU;
                }
            }
            
            
        }
    }
    
    static void drawMessage()
    {
    int x=-4;

    int y=(GameCanvas.screenHeight - 128 >>1)+128-10;
    GameCanvas.fillBetween(x,(GameCanvas.screenHeight - 128>>1),144,128,0);
   // newMessage=1 starts a new message: counters reset and all 150 lines are cleared.
   if(newMessage==1){
                                    newMessage=0;
                                    copiedChars=0;
                                    charCount=0;
                                    
                                    currentLine=0;
                                    for(int i=0;i<150;i++)
                                    {
                                            messageLines[i]="";
                                    }
                        }
            x+=10-4; 
            // reveal the message one more character per call
            if(charCount<labelNames[messageIndex].length()){
                charCount++;
                while(copiedChars<charCount)
                {
                    char letter=labelNames[messageIndex].charAt(copiedChars);
                    if(letter=='\n')
                    {
                        currentLine++;
                        messageLines[currentLine]="";
                    }
                    else
                    {
                        messageLines[currentLine]+=letter;
                    }
                    copiedChars++;
                }
            } else {canDismiss=1;}
        
        // This defines the scroll feature to handle lines properly
        int next_line_to_fill=0;
        int line_scroll_deadline=12;
        int line_spacing=10;
        
        // At most 13 lines are drawn, the newest at the bottom and each older one 10 higher.
        // Example: currentLine 15 draws lines 3..15.
        if(currentLine>line_scroll_deadline){
            next_line_to_fill=(currentLine-line_scroll_deadline);
        }
        
        for(int i=next_line_to_fill;i<=currentLine;i++)
        {
            drawText(messageLines[i],x,y-((currentLine-i)*line_spacing),0);
        }
    }

    /**
     * Runs one game frame. The step order matters: positions are snapshotted first so that later
     * code in the frame can undo a move, and the result countdown at the end runs after
     * updatePhase.
     */
    static void update() {
        // The previous position (lastX/lastY) is restored in updatePlayer's vehicle scan when a
        // player on foot walks into an occupied vehicle. It must be saved before any movement this frame.
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].lastX = sprites[i].posX;
            sprites[i].lastY = sprites[i].posY;
        }
        updatePlayer();
        updateBullets();
        collectPickups();
        if (popupPhase == 0) {
            updateEntities();
        }
        updateVehicles();
        // This fires only while popupPhase is 0. A loss therefore schedules its result once, even
        // though health stays at or below zero afterwards.
        if (mode != 0 && (sprites[0].health <= 0 || sprites[1].health <= 0) && popupPhase == 0) {
            if (mode == 5) {
                if (flags[1] == 1) {
                    popupPhase = 5;
                } else {
                    popupPhase = 1;
                }
                messageIndex = 5;
            } else {
                messageIndex = 4;
                // A value above 1 is a delay, not a result. The end of update() counts it down once per
                // frame, starting this frame, so 5 reaches 1 and shows the result on the fourth
                // frame after this one.
                popupPhase = 5;
            }
            if (sprites[0].health == 0) {
                sprites[0].health = -1;
            }
            if (sprites[1].health == 0) {
                sprites[1].health = -1;
            }
        }
        if (GameCanvas.keyJustPressed[17] != 0) {
            screenState = 5;
            menuPage = PAGE_GAME_MENU;
            menuCursor = 0;
        }
        if (mode == 4 && bosses[0].moving == 1 || mode == 6 && bosses[0].moving == 1
                || mode == 0 && bosses[0].moving == 1) {
            if (cameraLiftY < -40) {
                cameraLiftY += 4;
            }
            if (cameraLiftY > -40) {
                cameraLiftY -= 4;
            }
            canvas.updateCamera((sprites[activeIndex].posX >> 8) - 8, (sprites[activeIndex].posY >> 8) - 8 + cameraLiftY, 1);
        } else {
            // Ease the camera towards a point ahead of the player's facing.
            if (cameraLeadX > cameraLeadTable[sprites[activeIndex].heading * 2]) {
                cameraLeadX -= 8;
            } else if (cameraLeadX < cameraLeadTable[sprites[activeIndex].heading * 2]) {
                cameraLeadX += 8;
            }
            if (cameraLeadY > cameraLeadTable[sprites[activeIndex].heading * 2 + 1]) {
                cameraLeadY -= 8;
            } else if (cameraLeadY < cameraLeadTable[sprites[activeIndex].heading * 2 + 1]) {
                cameraLeadY += 8;
            }
            canvas.updateCamera((sprites[activeIndex].posX >> 8) - 8 + cameraLeadX,
                    (sprites[activeIndex].posY >> 8) - 8 + cameraLeadY, 1);
        }
        // The clamp runs after updateCamera, so it overrides the player-centred camera. It keeps the
        // view between y=112 and levelHeight - screenHeight - 320.
        if (mode == 5 && flags[1] == 0 && (popupPhase == 0 || popupPhase == 1)) {
            if (GameCanvas.cameraY < 112) {
                GameCanvas.cameraY = 112;
            }
            if (GameCanvas.cameraY > levelHeight - (GameCanvas.screenHeight + 320)) {
                GameCanvas.cameraY = levelHeight - (GameCanvas.screenHeight + 320);
            }
        }
        if (cutsceneTimer > 5) {
            canvas.updateCamera((targets[focusTarget][0] >> 8) - (GameCanvas.screenWidth >> 1),
                    (targets[focusTarget][1] >> 8) - (GameCanvas.screenHeight >> 1), 1);
        }
        // While popupPhase is 1, mission logic is paused and only the result screen is updated.
        if (popupPhase != 1) {
            updatePhase();
        }
        if (popupPhase == 1) {
            drawPopUp();
        } else if (popupPhase > 1) {
            popupPhase--;
        }
    }

    /**
     * Vehicles need no step of their own each frame: updatePlayer steers, fires, enters and
     * leaves them for the players, and updateEntities for the enemies.
     */
    static void updateVehicles() {
    }

    static void updatePlayer() {
        // With flags[2] set, everything below is frozen, including partner AI, for every
        // mission type except 0 and 5. Mission 0 uses flags[4] for the same purpose.
        if (mode != 0 && mode != 5 && flags[2] == 1) {
            return;
        }
        if (mode == 0 && flags[4] == 1) {
            return;
        }
        if (mode == 2) {
            // The hit box is centred on bosses[1]. boxWidth and boxHeight are converted to pixels
            // and halved, so a 32 px wide object covers x-16 to x+16.
            int playerHit = pointInRect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8,
                    (bosses[1].posX >> 8) - (bosses[1].boxWidth >> 8 >> 1),
                    (bosses[1].posY >> 8) - (bosses[1].boxHeight >> 8 >> 1),
                    (bosses[1].posX >> 8) + (bosses[1].boxWidth >> 8 >> 1),
                    (bosses[1].posY >> 8) + (bosses[1].boxHeight >> 8 >> 1));
            int partnerHit = pointInRect(sprites[activeIndex ^ 1].posX >> 8, sprites[activeIndex ^ 1].posY >> 8,
                    (bosses[1].posX >> 8) - (bosses[1].boxWidth >> 8 >> 1),
                    (bosses[1].posY >> 8) - (bosses[1].boxHeight >> 8 >> 1),
                    (bosses[1].posX >> 8) + (bosses[1].boxWidth >> 8 >> 1),
                    (bosses[1].posY >> 8) + (bosses[1].boxHeight >> 8 >> 1));
            if (bosses[1].moving == 1 && (playerHit == 1 || partnerHit == 1)) {
                if (playerHit == 1) {
                    sprites[activeIndex].health = 0;
                } else if (partnerHit == 1) {
                    sprites[activeIndex ^ 1].health = 0;
                }
            }
        } else if (mode == 1 || mode == 5 && flags[2] == 1) {
            // Push the player back out of the item's area.
            if (itemPresent == 1 && pointInRect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8, (itemX >> 8) - 8,
                    itemY >> 8, (itemX >> 8) + 8, (itemY >> 8) + 20) == 1) {
                sprites[activeIndex].walkFrame++;
                int direction = sprites[activeIndex].heading;
                sprites[activeIndex].heading += 4;
                if (sprites[activeIndex].heading > 7) {
                    sprites[activeIndex].heading -= 8;
                }
                sprites[activeIndex].posX += bulletVelocities[(sprites[activeIndex].heading << 1) + 0];
                sprites[activeIndex].posY += bulletVelocities[(sprites[activeIndex].heading << 1) + 1];
                sprites[activeIndex].heading = direction;
            }
            if (flags[0] == 1 && flags[1] == 1) {
                if (pointInRect(sprites[activeIndex].posX, sprites[activeIndex].posY, 40960, 4096, 57344, 8192) == 1
                        && pointInRect(sprites[activeIndex ^ 1].posX, sprites[activeIndex ^ 1].posY, 40960, 4096, 57344, 8192) == 1
                        && popupPhase == 0) {
                    // When timeLeft is exactly 0, neither this branch nor the timeout failure just
                    // below fires.
                    if (mode == 5 && timeLeft > 0L) {
                        if (cutsceneTimer == 0) {
                            flags[3] = 1;
                            messageIndex = 4;
                            popupPhase = 1;
                            canDismiss = 0;
                        }
                    } else {
                        messageIndex = 3;
                        flags[2] = 1;
                        popupPhase = 1;
                        canDismiss = 0;
                    }
                }
                if (mode == 5 && timeLeft < 0L && cutsceneTimer == 0) {
                    messageIndex = 6;
                    popupPhase = 1;
                }
            }
        }
        if (mode == 1 || mode == 0 || mode == 5 || mode == 4) {
            int found = 0;
            markerHint = 0;
            for (int i = 0; i < blockCount; i++) {
                // Kind 20 (blocks[i][5]) marks an active marker. It is changed to 21 below once its trigger
                // fires, so each marker triggers at most once.
                if (blocks[i][5] == 20) {
                    if (pointInRect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8, (blocks[i][0] >> 8) - 16,
                            (blocks[i][1] >> 8) - 16, (blocks[i][0] >> 8) + 32, (blocks[i][1] >> 8) + 32) == 1
                            && blocks[i][4] == 1) {
                        int hint = checkAdjacent(sprites[activeIndex].heading,
                                (sprites[activeIndex].posX >> 8) - GameCanvas.cameraX,
                                (sprites[activeIndex].posY >> 8) - GameCanvas.cameraY,
                                (blocks[i][0] >> 8) - GameCanvas.cameraX, (blocks[i][1] >> 8) - GameCanvas.cameraY, i);
                        if (hint > markerHint) {
                            markerHint = hint;
                        }
                    }
                    if (pointInRect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8, blocks[i][0] >> 8,
                            blocks[i][1] >> 8, (blocks[i][0] >> 8) + 16, (blocks[i][1] >> 8) + 16) == 1
                            && blocks[i][4] == 1) {
                        sprites[activeIndex].weapon = 20;
                        spawnShot(sprites[activeIndex], activeIndex);
                        blocks[i][5] = 21;
                        blocks[i][4] = 0;
                    }
                }
            }
        }
        if (popupPhase == 0) {
            if (GameCanvas.keyJustPressed[18] != 0) {
                if (sprites[activeIndex].weapon < 4) {
                    if (sprites[activeIndex].ammo[sprites[activeIndex].weapon] > 0) {
                        // In mission 0, before flags[0] is set, a shot aimed at a visible
                        // kind-1 marker targets it as 20 + index. Such a shot costs no ammo.
                        // Setting i = 5 ends the search at the first match.
                        if (mode == 0 && flags[0] == 0) {
                            int targeted = 0;
                            for (int i = 0; i < 5; i++) {
                                if (canSee(blocks[i][0], blocks[i][1], sprites[activeIndex]) == 1
                                        && blocks[i][5] == 1) {
                                    sprites[activeIndex].aimTarget = 20 + i;
                                    spawnShot(sprites[activeIndex], activeIndex);
                                    i = 5;
                                    targeted = 1;
                                }
                            }
                            if (targeted == 0) {
                                spawnShot(sprites[activeIndex], activeIndex);
                                sprites[activeIndex].ammo[sprites[activeIndex].weapon]--;
                            }
                        } else {
                            spawnShot(sprites[activeIndex], activeIndex);
                            sprites[activeIndex].ammo[sprites[activeIndex].weapon]--;
                        }
                    }
                    if (sprites[activeIndex].weapon == 0 && sprites[activeIndex].ammo[0] == 0) {
                        sprites[activeIndex].ammo[0] = 50;
                    }
                } else if (sprites[activeIndex].weapon == 4) {
                    slots[sprites[activeIndex].slotIndex].triggerFire();
                } else if (sprites[activeIndex].weapon == 8) {
                    if (distanceSquared(sprites[activeIndex].posX, sprites[activeIndex].posY, itemX, itemY) < 1024) {
                        itemPresent = 0;
                        sprites[activeIndex].ownedWeapons[8] = 0;
                        sprites[activeIndex].weapon = 0;
                        if (mode == 1) {
                            flags[1] = 1;
                            messageIndex = 2;
                            popupPhase = 1;
                        }
                    }
                } else if (sprites[activeIndex].weapon == 6) {
                    if (mode == 5 && flags[1] == 1) {
                        int checkpoint = 0;
                        // If several checkpoints are in range, the highest index among 1-3 wins.
                        // Only checkpoints (targets rows) still at state 40 qualify.
                        for (int i = 1; i < 4; i++) {
                            if (distanceSquared(sprites[activeIndex].posX, sprites[activeIndex].posY, targets[i][0],
                                    targets[i][1]) < 900 && targets[i][4] == 40) {
                                checkpoint = i;
                            }
                        }
                        if (checkpoint > 0) {
                            sprites[0].ammo[6]--;
                            if (targets[4][5] == 2) {
                                targets[4][5] = 1;
                                targets[4][0] = sprites[activeIndex].posX;
                                targets[4][1] = sprites[activeIndex].posY;
                                targets[checkpoint][4] = 41;
                            } else if (targets[5][5] == 2) {
                                targets[5][5] = 1;
                                targets[5][0] = sprites[activeIndex].posX;
                                targets[5][1] = sprites[activeIndex].posY;
                                targets[checkpoint][4] = 42;
                            } else if (targets[6][5] == 2) {
                                targets[6][5] = 1;
                                targets[6][0] = sprites[activeIndex].posX;
                                targets[6][1] = sprites[activeIndex].posY;
                                targets[checkpoint][4] = 43;
                                sprites[activeIndex].ownedWeapons[6] = 0;
                                sprites[activeIndex].weapon++;
                                // This cycle uses % 8, so weapon 8 is never selected here. Like
                                // the '*'-key weapon cycle, it needs at least one owned weapon
                                // in 0-7, or the loop never ends.
                                sprites[activeIndex].weapon %= 8;
                                while (sprites[activeIndex].ownedWeapons[sprites[activeIndex].weapon] == 0) {
                                    sprites[activeIndex].weapon++;
                                    sprites[activeIndex].weapon %= 8;
                                }
                                flags[2] = 1;
                                messageIndex = 3;
                                popupPhase = 1;
                            }
                        }
                    }
                } else if (sprites[activeIndex].weapon == 5) {
                    if (distanceSquared(sprites[0].posX, sprites[0].posY, sprites[1].posX, sprites[1].posY) < 400) {
                        sprites[activeIndex ^ 1].heading = directionBetween(sprites[activeIndex],
                                sprites[activeIndex ^ 1]);
                        sprites[activeIndex].heading = directionBetween(sprites[activeIndex ^ 1],
                                sprites[activeIndex]);
                        sprites[activeIndex ^ 1].health = 10;
                        sprites[activeIndex].ownedWeapons[5] = 0;
                        if (sprites[activeIndex].ownedWeapons[0] == 1) {
                            sprites[activeIndex].weapon = 0;
                        } else {
                            sprites[activeIndex].ownedWeapons[7] = 1;
                            sprites[activeIndex].weapon = 7;
                        }
                    }
                } else if (sprites[activeIndex].weapon == 7) {
                    for (int i = 0; i < blockCount; i++) {
                        if (blocks[i][5] == 20 && blocks[i][4] == 1 && markerHint > 1
                                && pointInRect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8,
                                        (blocks[i][0] >> 8) - 16, (blocks[i][1] >> 8) - 16,
                                        (blocks[i][0] >> 8) + 32, (blocks[i][1] >> 8) + 32) == 1
                                && markerHint - 2 == i) {
                            blocks[i][4] = 0;
                            blocks[i][6] = 1;
                            if (mode == 1) {
                                sprites[activeIndex].weapon = 0;
                            }
                        }
                    }
                }
            }
            if (GameCanvas.keyJustPressed[15] != 0 && ((mode == 6 || mode == 4) && bosses[0].moving == 0
                    || mode == 3 || mode == 5 || mode == 1 || mode == 2)) {
                sprites[activeIndex].following ^= 1;
                if (sprites[activeIndex].following == 1) {
                    sprites[activeIndex ^ 1].following = 0;
                    sprites[activeIndex ^ 1].autoMove = 0;
                    sprites[activeIndex ^ 1].pathReady = 0;
                    sprites[activeIndex].autoMove = 0;
                    sprites[activeIndex].pathReady = 0;
                } else {
                    sprites[activeIndex ^ 1].autoMove = 0;
                    sprites[activeIndex ^ 1].pathReady = 0;
                }
            }
            if (GameCanvas.keyJustPressed[14] != 0) {
                if (weaponSwitchLocked == 0) {
                    sprites[activeIndex].weapon++;
                    sprites[activeIndex].weapon %= 9;
                    while (sprites[activeIndex].ownedWeapons[sprites[activeIndex].weapon] == 0) {
                        sprites[activeIndex].weapon++;
                        sprites[activeIndex].weapon %= 9;
                    }
                }
                if (sprites[activeIndex].weapon == 3) {
                    savedX = sprites[activeIndex].posX;
                    savedY = sprites[activeIndex].posY;
                }
            }
            if (sprites[activeIndex].status == 2 && sprites[activeIndex].weapon == 4) {
                // Steering a vehicle.
                if (GameCanvas.keyCurrent[4] != 0 || GameCanvas.keyCurrent[21] != 0) {
                    sprites[activeIndex].heading = slots[sprites[activeIndex].slotIndex].turnLeft();
                } else if (GameCanvas.keyCurrent[5] != 0 || GameCanvas.keyCurrent[22] != 0) {
                    sprites[activeIndex].heading = slots[sprites[activeIndex].slotIndex].turnRight();
                }
                if (GameCanvas.keyJustPressed[6] != 0 && sprites[activeIndex].weapon == 4) {
                    slots[sprites[activeIndex].slotIndex].triggerFire();
                }
                if (slots[sprites[activeIndex].slotIndex].readyToFire() == 1) {
                    spawnShot(sprites[activeIndex], activeIndex);
                }
            } else {
                // -1: no input, 1: diagonal key, 0: arrow key.
                int moveInput = -1;
                if (GameCanvas.keyCurrent[4] != 0 || GameCanvas.keyCurrent[21] != 0 && GameCanvas.keyCurrent[19] != 0) {
                    moveInput = 1;
                    sprites[activeIndex].heading = 5;
                }
                if (GameCanvas.keyCurrent[6] != 0 || GameCanvas.keyCurrent[22] != 0 && GameCanvas.keyCurrent[19] != 0) {
                    moveInput = 1;
                    sprites[activeIndex].heading = 7;
                }
                if (GameCanvas.keyCurrent[12] != 0 || GameCanvas.keyCurrent[22] != 0 && GameCanvas.keyCurrent[20] != 0) {
                    moveInput = 1;
                    sprites[activeIndex].heading = 1;
                }
                if (GameCanvas.keyCurrent[10] != 0 || GameCanvas.keyCurrent[21] != 0 && GameCanvas.keyCurrent[20] != 0) {
                    moveInput = 1;
                    sprites[activeIndex].heading = 3;
                }
                if (GameCanvas.keyCurrent[21] != 0 || GameCanvas.keyCurrent[22] != 0 || GameCanvas.keyCurrent[19] != 0
                        || GameCanvas.keyCurrent[20] != 0) {
                    moveInput = 0;
                }
                if (moveInput == 0) {
                    if (GameCanvas.keyCurrent[21] != 0) {
                        sprites[activeIndex].heading = 4;
                    }
                    if (GameCanvas.keyCurrent[22] != 0) {
                        sprites[activeIndex].heading = 0;
                    }
                    if (GameCanvas.keyCurrent[19] != 0) {
                        sprites[activeIndex].heading = 6;
                    }
                    if (GameCanvas.keyCurrent[20] != 0) {
                        sprites[activeIndex].heading = 2;
                    }
                }
                if (moveInput == -1) {
                    if (sprites[activeIndex].autoMove != 1) {
                        sprites[activeIndex].walkFrame = 0;
                    }
                } else {
                    stopFollowing();
                    sprites[activeIndex].walkFrame++;
                }
                if (sprites[activeIndex].walkFrame == 5) {
                    sprites[activeIndex].walkFrame = 1;
                }
            }
            if (sprites[activeIndex].walkFrame != 0 && sprites[activeIndex].autoMove == 0) {
                int blocked = 0;
                sprites[activeIndex].posX += bulletVelocities[(sprites[activeIndex].heading << 1) + 0];
                redirectAtTile(0, sprites[activeIndex]);
                sprites[activeIndex].posY += bulletVelocities[(sprites[activeIndex].heading << 1) + 1];
                if (redirectAtTile(1, sprites[activeIndex]) == 1) {
                    sprites[activeIndex].walkFrame = 0;
                }
            }
            // Keep both players inside the map.
            if (sprites[activeIndex].posY > (mapRows << 4) - 8 << 8) {
                sprites[activeIndex].posY = (mapRows << 4) - 8 << 8;
            }
            if (sprites[activeIndex].posX > (mapCols << 4) - 8 << 8) {
                sprites[activeIndex].posX = (mapCols << 4) - 8 << 8;
            }
            if (sprites[activeIndex].posY < 2048) {
                sprites[activeIndex].posY = 2048;
            }
            if (sprites[activeIndex].posX < 2048) {
                sprites[activeIndex].posX = 2048;
            }
            if (sprites[activeIndex ^ 1].posY < 2048) {
                sprites[activeIndex ^ 1].posY = 2048;
            }
            if (sprites[activeIndex ^ 1].posX < 2048) {
                sprites[activeIndex ^ 1].posX = 2048;
            }
            if (sprites[activeIndex ^ 1].posY > (mapRows << 4) - 8 << 8) {
                sprites[activeIndex ^ 1].posY = (mapRows << 4) - 8 << 8;
            }
            if (sprites[activeIndex ^ 1].posX > (mapCols << 4) - 8 << 8) {
                sprites[activeIndex ^ 1].posX = (mapCols << 4) - 8 << 8;
            }
            int nearVehicle = 0;
            for (int i = 0; i < 10; i++) {
                if (slots[i].present != 0 && activeIndex == 0
                        && pointInRect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8, (slots[i].posX >> 8) - 12,
                                (slots[i].posY >> 8) - 12, (slots[i].posX >> 8) + 12,
                                (slots[i].posY >> 8) + 12) == 1) {
                    if (slots[i].occupied == 0 && sprites[activeIndex].weapon == 4) {
                        sprites[activeIndex].posX = slots[i].posX;
                        sprites[activeIndex].posY = slots[i].posY;
                        slots[i].occupied = 1;
                        sprites[activeIndex].status = 2;
                        sprites[activeIndex].slotIndex = i;
                        slots[i].savedAngle = slots[i].angle;
                    }
                    nearVehicle = 1;
                    if (slots[i].occupied == 1 && sprites[activeIndex].status == 1) {
                        sprites[activeIndex].posX = sprites[activeIndex].lastX;
                        sprites[activeIndex].posY = sprites[activeIndex].lastY;
                    }
                    if (slots[i].occupied == 1 && sprites[activeIndex].status == 2
                            && sprites[activeIndex].weapon != 4) {
                        slots[i].occupied = 0;
                        sprites[activeIndex].status = 1;
                    }
                    sprites[activeIndex].ownedWeapons[4] = 1;
                }
            }
            // Whatever happened above, the final status is 2 whenever player 0 is within 12 px of
            // any active vehicle, and 1 otherwise. Weapon 4 is owned only while near one.
            if (nearVehicle == 0) {
                sprites[activeIndex].slotIndex = -1;
                sprites[activeIndex].ownedWeapons[4] = 0;
                sprites[activeIndex].status = 1;
            } else {
                sprites[activeIndex].status = 2;
                sprites[activeIndex].ownedWeapons[4] = 1;
            }
            if (sprites[activeIndex].following == 1) {
                updateTarget(activeIndex ^ 1, sprites[activeIndex].posX, sprites[activeIndex].posY, (byte) 1);
            }
            for (int i = 0; i < 2; i++) {
                if (sprites[i].status > 0 && sprites[i].autoMove == 1
                        && distanceSquared(sprites[i].posX, sprites[i].posY, sprites[i].destX, sprites[i].destY) > 400) {
                    if (sprites[i].pathReady == 0) {
                        planPath(sprites[i]);
                        sprites[i].pathStep = 0;
                    }
                    stepAlongPath(GameCanvas.cameraX, GameCanvas.cameraY, sprites[i]);
                }
                if (sprites[i].status > 0) {
                    // A unit whose health is <= 0 gets status 0 and is no longer moved
                    // or drawn here.
                    if (sprites[i].health <= 0) {
                        sprites[i].status = 0;
                    }
                    if (pointInRect((sprites[i].posX >> 8) - GameCanvas.cameraX, (sprites[i].posY >> 8) - GameCanvas.cameraY, 0, 0,
                            GameCanvas.screenWidth, GameCanvas.screenHeight) == 1) {
                        resolveCollisions(i);
                    }
                }
            }
            if (mode != 4 && mode != 6 && mode != 2 && mode != 0) {
                findNearestTarget();
            } else if (bosses[0].moving != 1 && sprites[activeIndex].weapon != 4) {
                findNearestTarget();
            }
        }
        if (twoTanks == 1) {
            if (GameCanvas.keyJustPressed[13] != 0 && popupPhase == 0 && bosses[0].moving == 0) {
                activeIndex ^= 1;
                if (sprites[activeIndex ^ 1].ownedWeapons[0] == 1) {
                    sprites[activeIndex ^ 1].weapon = 0;
                } else if (sprites[activeIndex ^ 1].ownedWeapons[5] == 1) {
                    sprites[activeIndex ^ 1].weapon = 5;
                } else {
                    sprites[activeIndex ^ 1].weapon = 7;
                }
            }
        }
        // The partner turns to and sometimes shoots at enemies it can see.
        if (mode != 0 && bosses[0].moving == 0) {
            for (int i = 2; i < spriteCount; i++) {
                if (canSee(sprites[i].posX, sprites[i].posY, sprites[activeIndex ^ 1]) == 1 && sprites[i].status == 1) {
                    sprites[activeIndex ^ 1].alerted = 1;
                    sprites[activeIndex ^ 1].heading = directionBetween(sprites[i], sprites[activeIndex ^ 1]);
                    if (distanceSquared(sprites[activeIndex ^ 1].posX, sprites[activeIndex ^ 1].posY, sprites[i].posX,
                            sprites[i].posY) < 9216 && (nextRandom() & 0x19) == 1) {
                        sprites[activeIndex ^ 1].aimTarget = i;
                        spawnShot(sprites[activeIndex ^ 1], activeIndex ^ 1);
                    }
                }
            }
        }
        if (mode == 2 && flags[0] == 1 && popupPhase == 0 && (nextRandom() & 0x19) == 1) {
            // Target -10 makes the partner fire at bosses[1], with the same 1-in-8 chance per
            // frame.
            sprites[activeIndex ^ 1].aimTarget = -10;
            sprites[activeIndex ^ 1].heading = directionTo(bosses[1].posX, bosses[1].posY,
                    sprites[activeIndex ^ 1]);
            spawnShot(sprites[activeIndex ^ 1], activeIndex ^ 1);
        }
    }

    static void collectPickups() {
        int dx, dy, i;
        for(i = 0; i < 7; ++i) {
            if (targets[i][5] == 0 || targets[i][6] != 1) continue;
            dx = sprites[activeIndex].posX - targets[i][0] >> 8;
            dy = sprites[activeIndex].posY - targets[i][1] >> 8;
            if (dx * dx + dy * dy < 1024 && targets[i][4] == 9) {
                targets[i][5] = 1;
            }
            
            if ((dx * dx + dy * dy) < 28) {
                if (mode == 3) {
                    if (targets[i][4] == 16) {
                        targets[i][5] = 1;
                        targets[i][6] = 0;
                        bossEntryX = -4096;
                        if (targets[i][0] > 24576) {
                            bossEntryX = 49152;
                        }
                        bosses[1].posX = bossEntryX;
                        bosses[1].posY = targets[i][1] + 12288;
                        bosses[1].waypointX[0] = targets[i][0];
                        bosses[1].waypointX[1] = bossEntryX;
                        bosses[1].waypointY[0] = targets[i][1];
                        bosses[1].waypointY[1] = targets[i][1] - 12288;
                        bosses[1].moving = 1;
                        bosses[1].waypointIndex = 0;
                        bosses[1].aimWaypoint = 0;
                    }
                }
                else {
                    // The target's kind indexes ownedWeapons, so it must fit that array. Kind 8 is
                    // recorded but leaves the sprite's weapon unchanged. The target
                    // is then consumed.
                    sprites[activeIndex].ownedWeapons[targets[i][4]] = 1;
                    if (targets[i][4] != 8) {
                        sprites[activeIndex].weapon = (byte)targets[i][4];
                    }
                    targets[i][5] = 0;
                }
                if (mode == 1) {
                    flags[0] = 1;
                    messageIndex = 1;
                    popupPhase = 1;
                }
            }
        }
    }

    static void updateBullets() {
        int sx, sy;
        for (int i = 0; i < 16; i++) {
            if (colorMaps[i][2] != 0) {
                colorMaps[i][2]--;
            }
            if (bullets[i][5] != 0) {
                bullets[i][5]--;
                if (bullets[i][4] == 4) {
                    bullets[i][7]++;
                    if (bullets[i][7] > 10) {
                        bullets[i][5] = 0;
                        bullets[i][7] = 0;
                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                    }
                }
                if (bullets[i][4] == 2 && mode == 6) {
                    if (flags[1] == 1 && bullets[i][12] > 1 && (bullets[i][0] >> 8) > (sprites[activeIndex].posY >> 8) - 16) {
                        if (sprites[activeIndex].posY > bosses[1].posX + bosses[1].boxHeight + 12288) {
                            bullets[i][5] = 0;
                            bullets[i][4] = 1;
                            // The bullet becomes type 1 with an expired timer, so the blast check
                            // just below fires on this same pass. The blast radius drops to 16 px
                            // and stays there, since nothing here restores blastRadiusSq.
                            blastRadiusSq = 256;
                        }
                    }
                }
                // Timed blast at the bullet's next position. Any living sprite within the blast
                // radius has its health zeroed, and in mode 0 blocks 11 to 28 in
                // range are cleared.
                if (bullets[i][5] == 0 && bullets[i][4] == 1) {
                    spawnEffect((bullets[i][0] + bullets[i][10]) >> 8, (bullets[i][1] + bullets[i][11]) >> 8, 1);
                    for(int e = 0; e < spriteCount; e++){
                        if(sprites[e].status > 0){
                            int dx = (sprites[e].posX - bullets[i][0]) >> 8;
                            int dy = (sprites[e].posY - bullets[i][1]) >> 8;
                            if(dx*dx + dy*dy < blastRadiusSq){
                                sprites[e].health = 0;
                            }
                        }
                    }
                    if (mode == 0) {
                        for (int l = 11; l < 29; l++) {
                            if (blocks[l][5] == 0 && blocks[l][4] == 1) {
                                continue;
                            }
                            int dx = (blocks[l][0] + (blocks[l][2] >> 1) - bullets[i][0]) >> 8;
                            int dy = (blocks[l][1] + (blocks[l][3] >> 1) - bullets[i][1]) >> 8;
                            if (dx * dx + dy * dy < blastRadiusSq) {
                                blocks[l][5] = 0;
                                blocks[l][4] = 0;
                                blocks[l][6] = 1;
                            }
                        }
                    }
                }
                if (bullets[i][4] == 2) {
                    spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 2);
                }
                if (bullets[i][4] == 1) {
                    bullets[i][9] = sinTable[bullets[i][5]] * 3;
                }
                bullets[i][0] += bullets[i][10];
                bullets[i][1] += bullets[i][11];
                sy = mapRows << 4;
                sx = mapCols << 4;
                // Bounds are in pixels, with mapCols and mapRows shifted left by 4 as the
                // far edges. A bullet must stay at least its own size inside every edge. Leaving
                // only zeroes the timer, and the timed blast runs only when the timer is counted
                // down to zero, so a type 1 bullet that leaves never explodes.
                if (((bullets[i][1] >> 8) < (sy - bullets[i][3]))) {
                    if (((bullets[i][0] >> 8) < (sx - bullets[i][2]))) {
                        if (((bullets[i][1] >> 8) >= (bullets[i][3]))) {
                            if (((bullets[i][0] >> 8) >= (bullets[i][2]))) {
                                if (collides((bullets[i][0] >> 8), (bullets[i][1] >> 8), bullets[i][2], bullets[i][3], bullets[i][8] + (bullets[i][9] >> 15)) == 1) {
                                    bullets[i][5] = 0;
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        int offset = (bullets[i][9] / 3 >> 11);
                                        colorMaps[0][2] = 0;
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8) - offset, 1);
                                        for (int t = 0; t < spriteCount; t++) {
                                            if (sprites[t].status > 0) {
                                                int dx = (sprites[t].posX - bullets[i][0]) >> 8;
                                                int dy = (sprites[t].posY - bullets[i][1]) >> 8;
                                                if ((dx * dx + dy * dy) < 1024) {
                                                    if (mode != 0) {
                                                        sprites[t].health = 0;
                                                        continue;
                                                    }
                                                    messageIndex = 6;
                                                    popupPhase = 5;
                                                    sprites[activeIndex].weapon = 0;
                                                }
                                            }
                                        }
                                    } else {
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                    }
                                }
                                if (obstacle[4] > 0 && pointInRect(bullets[i][0],
                                        bullets[i][1],
                                        obstacle[0],
                                        obstacle[1],
                                        obstacle[0] + obstacle[2],
                                        obstacle[1] + obstacle[3]) == 1) {
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        int offset = (bullets[i][9] / 3 >> 11);
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8)
                                                - offset, 1);
                                    } else {
                                        spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                    }
                                    bullets[i][5] = 0;
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        obstacle[4] -= 5;
                                    } else {
                                        obstacle[4]--;
                                    }
                                }
                                for (int t = 0; t < spriteCount; t++) {
                                    if (sprites[t].status > 0 && bullets[i][8] + (bullets[i][9] >> 15) <= 1
                                            && inRange(bullets[i][0], bullets[i][1], sprites[t].posX, sprites[t].posY) == 1) {
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            int offset = (bullets[i][9] / 3 >> 11);
                                            colorMaps[0][2] = 0;
                                            spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8) - offset, 1);
                                        }
                                        else {
                                            if(t < 2 && bullets[i][12] > 1){
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8),0);
                                            }
                                            if(t > 1 && bullets[i][12] < 2){
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8),0);
                                            }
                                            if(t < 2 && bullets[i][12] < 2 || t > 1 && bullets[i][12] > 1){
                                                // A type 0 or 4 bullet passes its own side's
                                                // sprites and stays alive.
                                                continue;
                                            }
                                        }
                                        bullets[i][5] = 0;
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            if (bullets[i][4] == 20) {
                                                if (mode != 0) {
                                                    sprites[t].health = 0;
                                                } else {
                                                    messageIndex = 6;
                                                    popupPhase = 5;
                                                    sprites[activeIndex].weapon = 0;
                                                }
                                            } else {
                                                if(mode != 6 && t < 2){
                                                    sprites[t].health = 0;
                                                }
                                                if(mode == 6){
                                                    if(t >= 2){
                                                        sprites[t].health = 0;
                                                    } else if(bosses[0].moving == 1) {
                                                        bosses[0].status = 5;
                                                        bullets[i][5] = 0;
                                                    } else {
                                                        sprites[t].health = 0;
                                                    }
                                                }
                                                else if(t >= 2) {
                                                    sprites[t].health = 0;
                                                }
                                            }
                                        }
                                        else{
                                            if(t < 2 && bullets[i][12] > 1) sprites[t].health--;
                                            if(t > 1 && bullets[i][12] < 2) sprites[t].health--;
                                        }
                                    }
                                }
                                if (mode == 0) {
                                    for (int b = 0; b < blockCount; b++) {
                                        if ((b < 5 || b > 28) && blocks[b][4] != 0 && blocks[b][5] != 0 && blocks[b][5] != 20
                                                && bullets[i][8] + (bullets[i][9] >> 15) <= 1
                                                && pointInRect(bullets[i][0],
                                                bullets[i][1],
                                                blocks[b][0],
                                                blocks[b][1],
                                                blocks[b][0] + blocks[b][2],
                                                blocks[b][1]
                                                + blocks[b][3]) == 1) {
                                            if (bullets[i][4] == 0 && b >= 0 && b <= 4) {
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                            }
                                            if (bullets[i][4] == 4 && b >= 29 && b <= 38) {
                                                spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                            }
                                            if (bullets[i][4] == 0 && b >= 0 && b <= 4) {
                                                blocks[b][5] = 0;
                                                blocks[b][6] = 1;
                                                bullets[i][5] = 0;
                                            }
                                            if (bullets[i][4] == 4 && b >= 29 && b <= 38) {
                                                blocks[b][5] = 0;
                                                blocks[b][6] = 1;
                                                bullets[i][5] = 0;
                                            }
                                        }
                                    }
                                } else if ((mode == 2 || mode == 6) && flags[0] == 1) {
                                    for (int b = 1; b < 3; b++) {
                                        if (bosses[b].status > 0 && pointInRect(bullets[i][0],
                                                bullets[i][1],
                                                bosses[b].posX - (bosses[b].boxWidth >> 1),
                                                bosses[b].posY - (bosses[b].boxHeight >> 1),
                                                bosses[b].posX + (bosses[b].boxWidth >> 1),
                                                bosses[b].posY + (bosses[b].boxHeight >> 1)) == 1
                                                && bosses[b].posY < 102396
                                                && pointInRect((bosses[b].posX >> 8) - GameCanvas.cameraX,
                                                ((bosses[b].posY + (bosses[b].boxHeight >> 1)) >> 8) - GameCanvas.cameraY,
                                                0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight) == 1) {
                                            // Boss 1's health is boss1Health and boss 2's is
                                            // boss2Health. Types 1 and 2 take 5 and type 0 takes 1.
                                            // Higher types do no damage, but the bullet still
                                            // ends.
                                            if (bullets[i][4] < 3) {
                                                if (b < 2) {
                                                    if (bullets[i][4] > 0) {
                                                        boss1Health -= 5;
                                                    } else {
                                                        boss1Health--;
                                                    }
                                                } else if (bullets[i][4] > 0) {
                                                    boss2Health -= 5;
                                                } else {
                                                    boss2Health--;
                                                }
                                            }
                                            if (bullets[i][4] != 1 && bullets[i][4] != 2) {
                                                if (boss1Health % 5 == 0 && b == 1 || boss2Health % 5 == 0 && b == 2) {
                                                    spawnEffect((bosses[b].posX >> 8), (bosses[b].posY >> 8),
                                                            1);
                                                } else {
                                                    spawnEffect((bullets[i][0] >> 8), (bullets[i][1] >> 8),
                                                            0);
                                                }
                                            } else {
                                                spawnEffect((bosses[b].posX >> 8), (bosses[b].posY >> 8),
                                                        1);
                                            }
                                            bullets[i][5] = 0;
                                        }
                                    }
                                }
                            } else {
                                bullets[i][5] = 0;
                            }
                        } else {
                            bullets[i][5] = 0;
                        }
                    } else {
                        bullets[i][5] = 0;
                    }
                } else {
                    bullets[i][5] = 0;
                }
            }
        }
    }

  static void updateEntities() {
    if (mode!=4 && mode!=6) {
      if (mode==2) {
        for (int i=2; i<spriteCount; i++) {
          if (sprites[i].status==-6 && respawnIndex<respawnLimit) {
            sprites[i].status=1;
            // Spawn points sit in respawnPoints as x,y pairs, so each respawn consumes two entries;
            // the guard checks only the first index.
            sprites[i].spawnX=sprites[i].posX=respawnPoints[respawnIndex++]; sprites[i].spawnY=sprites[i].posY=respawnPoints[respawnIndex++];
            sprites[i].health=2; sprites[i].weapon=0;
            i=spriteCount;
          }
        }

        for (int i=2; i<spriteCount; i++) {
          if (sprites[i].status>0 && frameCount%(10+i)==0) {
            if (sprites[i].alerted==0 && distanceSquared(sprites[i].posX,sprites[i].posY,
              hitX[i-2+waveIndex*5],hitY[i-2+waveIndex*5])>400) {
              updateTarget(i,hitX[i-2+waveIndex*5],hitY[i-2+waveIndex*5],(byte)-1);
            } else {
              sprites[i].autoMove=0;
            }
          }
        }

        for (int i=2; i<spriteCount; i++) {
          if (pointInRect((sprites[i].posX>>8)-GameCanvas.cameraX,(sprites[i].posY>>8)-GameCanvas.cameraY,0,400-GameCanvas.cameraY,
            176-GameCanvas.cameraX,448-GameCanvas.cameraY)==1 && sprites[i].status>0) {
            // Step once in the opposite direction, keeping the facing
            sprites[i].walkFrame++;
            int facing=sprites[i].heading;
            sprites[i].heading+=4;
            if (sprites[i].heading>7) sprites[i].heading-=8;
            sprites[i].posX+=bulletVelocities[((sprites[i].heading)<<1)+0];
            sprites[i].posY+=bulletVelocities[((sprites[i].heading)<<1)+1];
            sprites[i].heading=facing;
          }
          int inside=pointInRect(sprites[i].posX>>8,sprites[i].posY>>8,(bosses[1].posX>>8)-((bosses[1].boxWidth>>8)>>1),
            (bosses[1].posY>>8)-((bosses[1].boxHeight>>8)>>1),(bosses[1].posX>>8)+((bosses[1].boxWidth>>8)>>1),
            (bosses[1].posY>>8)+((bosses[1].boxHeight>>8)>>1));
          if (bosses[1].moving==1 && inside==1) sprites[i].health=0;
        }
      } else if (mode==3) {
        for (int i=2; i<spriteCount; i++) {
          if (sprites[i].status<=0 && respawnIndex<respawnEntryCount) {
            sprites[i].status=1;
            sprites[i].spawnX=sprites[i].posX=respawnPoints[respawnIndex++]; sprites[i].spawnY=sprites[i].posY=respawnPoints[respawnIndex++];
            sprites[i].health=2; sprites[i].weapon=0;
            i=spriteCount;
          }
        }
      } else if (mode==5) {
        if (flags[1]==0 && popupPhase==0 && alarmStage==0) {
          for (int i=2; i<4; i++) {
            if (sprites[i].status>0) {
              if (sprites[i].alerted==0 && sprites[i].halted==0) { moveEntity(i); }
              else { sprites[i].halted=1; alarmStage=1; }
            }
          }
        }

        if (flags[1]==0 && popupPhase==0) {
          for (int i=0; i<spriteCount; i++) {
            if (pointInRect((sprites[i].posX>>8)-GameCanvas.cameraX,(sprites[i].posY>>8)-GameCanvas.cameraY,0,112-GameCanvas.cameraY+8,
              176-GameCanvas.cameraX,448-GameCanvas.cameraY)==0 && sprites[i].status>0) {
              if (sprites[i].posY<30720) { sprites[i].posY=30720; }
              else if (sprites[i].posY>114688) { sprites[i].posY=114688; }
            }
          }
        }

        if (alarmStage==1) {
          setSpriteState(4,8192,36864,1,0,0,2);
          setSpriteState(5,4096*9,4096*9,1,4,0,2);
          setSpriteState(6,8192,4096*25,1,7,0,2);
          setSpriteState(7,4096*9,4096*25,1,5,0,2);
          alarmStage=-1;
        }
      }
    } else {
      enemiesAbove=0;

      for (int i=2; i<spriteCount; i++) {
        if (flags[1]==1) {
          if (sprites[i].status>0 && sprites[i].posY>>8<288) enemiesAbove++;
          if (sprites[i].status>0 && sprites[i].posY>>8>288) { sprites[i].status=0; sprites[i].health=0; }
        }

        if (pointInRect((sprites[i].posX>>8)-GameCanvas.cameraX, (sprites[i].posY>>8)-GameCanvas.cameraY,0,0,
          GameCanvas.screenWidth,GameCanvas.screenHeight)==0 && sprites[i].posY>bosses[0].posY && bosses[0].moving==1
          && respawnIndex<respawnEntryCount) {

          for (int j=1; j<6; j++) {
            if (bosses[j].riderIndex==i && bosses[j].hits!=0) { bosses[j].hits=0; bosses[j].moving=0; }
          }
          sprites[i].status=1;
          if (mode==4 && respawnIndex>=25) sprites[i].status=4;
          sprites[i].spawnX=sprites[i].posX=respawnPoints[respawnIndex++]; sprites[i].spawnY=sprites[i].posY=respawnPoints[respawnIndex++];
          sprites[i].health=1; sprites[i].weapon=0;
          i=spriteCount;

        }
      }

      if (mode==6) {
        if (flags[1]==1 && (boss1Health>0 || boss2Health>0) && enemiesAbove<2) {

          for (int i=2; i<spriteCount; i++)
            if (sprites[i].status==-6) {
              sprites[i].status=1; sprites[i].spawnX=sprites[i].posX=38912;
              if (frameCount%2==0) { sprites[i].spawnX=sprites[i].posX=6144; }
              sprites[i].spawnY=sprites[i].posY=16384; sprites[i].health=1; sprites[i].weapon=0;
              i=spriteCount; }
        }

        // Sprite 2 is switched off every call and brought back only while ambushCount is at most 3,
        // so at most four times unless ambushCount is reset.
        sprites[2].status=0;

        if (bosses[0].waypointIndex==3 && ambushCount<=3) {
          sprites[2].status=1; sprites[2].heading=1; sprites[2].posX=0; sprites[2].posY=34*4096;
          sprites[2].ownedWeapons[2]=1; sprites[2].weapon=2; spawnShot(sprites[2],2);ambushCount++;}


        for (int i=0; i<spriteCount; i++) {
          if (pointInRect(sprites[i].posX>>8,sprites[i].posY>>8,(bosses[1].posX>>8)-((bosses[1].boxWidth>>8)>>1),
            (bosses[1].posY>>8)-((bosses[1].boxHeight>>8)>>1),(bosses[1].posX>>8)+((bosses[1].boxWidth>>8)>>1),
            (bosses[1].posY>>8)+((bosses[1].boxHeight>>8)>>1))==1) {
            sprites[i].posX=sprites[i].lastX; sprites[i].posY=sprites[i].lastY; sprites[i].walkFrame=0;
          } else if (pointInRect(sprites[i].posX>>8,sprites[i].posY>>8,(bosses[2].posX>>8)-((bosses[2].boxWidth>>8)>>1),
            (bosses[2].posY>>8)-((bosses[2].boxHeight>>8)>>1),(bosses[2].posX>>8)+((bosses[2].boxWidth>>8)>>1),
            (bosses[2].posY>>8)+((bosses[2].boxHeight>>8)>>1))==1) {
            sprites[i].posX=sprites[i].lastX; sprites[i].posY=sprites[i].lastY; sprites[i].walkFrame=0;
          }
        }
      } else {
        if (sprites[activeIndex].ownedWeapons[9]==1 && popupPhase==0) {
          messageIndex=3; popupPhase=1; flags[1]=1; flags[2]=1;
          canDismiss=0;
        }
      }
    }

    for (int i=2; i<spriteCount; i++) {
      if (sprites[i].status>-6 && sprites[i].status<0) sprites[i].status--;
      if (sprites[i].status>0 && pointInRect((sprites[i].posX>>8)-GameCanvas.cameraX,(sprites[i].posY>>8)-GameCanvas.cameraY,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight)!=0) {
        if (sprites[i].health<=0) {
          if (sprites[i].status==2) slots[sprites[i].slotIndex].occupied=0;
          if (sprites[i].status>0) sprites[i].status=-1;
        }

        if (sprites[i].autoMove==0) {
          if (canSee(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i])==1) {
            if (sprites[i].status==1) {
              sprites[i].alerted=1; sprites[i].heading=directionBetween(sprites[activeIndex],sprites[i]);
              int dist=sprites[i].playerDistanceSq=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);

              if (dist<1024*9) {
                if ((nextRandom()&15)==1) {
                  if ((nextRandom()&15)==1) sprites[i].aimTarget=activeIndex;
                  else sprites[i].aimTarget=-1;
                  spawnShot(sprites[i],i);
                }


                if (alarmStage==-1 && (nextRandom()&5)==1) {sprites[i].aimTarget=activeIndex; spawnShot(sprites[i],i);}
              }
            } else if (sprites[i].status==2) {
              sprites[i].alerted=1;

              byte[] dmap={ 0, 4, 9, 13, 18, 22, 27, 31};
              byte a=dmap[directionBetween(sprites[activeIndex], sprites[i])],
                b=dmap[sprites[i].heading];

              if (compareAngles(b,a,slots[sprites[i].slotIndex].lowerTarget,slots[sprites[i].slotIndex].upperTarget,slots[sprites[i].slotIndex].angle)==1)
                sprites[i].heading=slots[sprites[i].slotIndex].turnLeft();
              else if (compareAngles(b,a,slots[sprites[i].slotIndex].lowerTarget,slots[sprites[i].slotIndex].upperTarget,slots[sprites[i].slotIndex].angle)==0)
                sprites[i].heading=slots[sprites[i].slotIndex].turnRight();

              int dist=sprites[i].playerDistanceSq=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);

              if (dist<1024*9 && (nextRandom()&15)==1) slots[sprites[i].slotIndex].triggerFire();

              if (slots[sprites[i].slotIndex].readyToFire()==1) {
                if ((nextRandom()&5)==1) sprites[i].aimTarget=activeIndex;
                else sprites[i].aimTarget=-1;
                spawnShot(sprites[i],i);
              }
            }
            if (sprites[i].status==4) {
              int dist=sprites[i].playerDistanceSq=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);
              if (dist<100*100) sprites[i].status=1;
            }

            if (sprites[i].status==1 && bosses[0].moving==0 && sprites[i].playerDistanceSq>1024) {
              sprites[i].lastX=sprites[i].posX; sprites[i].lastY=sprites[i].posY;
              // X and y are applied and checked against tiles separately, and lastX/lastY are
              // saved first so a blocked move can be undone.
              sprites[i].posX += bulletVelocities[((sprites[i].heading)<<1)+0];
              redirectAtTile(0,sprites[i]);
              sprites[i].posY += bulletVelocities[((sprites[i].heading)<<1)+1];
              int b=redirectAtTile(1,sprites[i]);
              sprites[i].walkFrame++; if (b==1) sprites[i].walkFrame=0;

            }
          } else sprites[i].alerted=0;
        } else {
          if (canSee(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i])==1) {
            sprites[i].alerted=1; sprites[i].heading=directionBetween(sprites[activeIndex],sprites[i]);
            int dist=sprites[i].playerDistanceSq=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);
            if (dist<1024*9 && (nextRandom()&15)==1) spawnShot(sprites[i],i);
          }
        }

        if (sprites[i].status>0 && sprites[i].autoMove==1 &&
          distanceSquared(sprites[i].posX,sprites[i].posY,sprites[i].destX,sprites[i].destY)>400) {
          if (pathTurn==i && sprites[i].pathReady==0) { planPath(sprites[i]); sprites[i].pathStep=0; }
          if (sprites[i].pathReady==1) stepAlongPath(GameCanvas.cameraX,GameCanvas.cameraY,sprites[i]);
        }

        if (pointInRect((sprites[i].posX>>8)-GameCanvas.cameraX,(sprites[i].posY>>8)-GameCanvas.cameraY,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight)==1) {
          resolveCollisions(i);
        }

        if (mode==0 || mode==1 || mode==5 || mode==4) {
          for (int j=0; j<blockCount; j++)
            if (blocks[j][5]==20 && pointInRect(sprites[i].posX>>8,sprites[i].posY>>8,blocks[j][0]>>8,blocks[j][1]>>8,
              (blocks[j][0]>>8)+16,(blocks[j][1]>>8)+16)==1) {
              if (blocks[j][4]==1) {
                sprites[i].posX=sprites[i].lastX;
                sprites[i].posY=sprites[i].lastY; sprites[i].walkFrame=0;
              }
            }
        }
      }
    }
    // The sprites take turns at planning a path, one a call, from 2 up to spriteCount - 1.
    if (++pathTurn >= spriteCount) pathTurn = 2;
  }

    /**
     * Per-mode stage script. flags entries are set one after another and never cleared here. Each
     * stage records messageIndex and loads popupPhase, and most later stages are checked only while
     * popupPhase is 0.
     */
    static void updatePhase()
    {
        int upgradeImg = 0;
        int idx = 0;

        if(mode == 0)
        {
            if(flags[0] == 0)
            {
                if((blocks[0][5] == 0 && blocks[1][5] == 0 && blocks[2][5] == 0 && blocks[3][5] == 0 && blocks[4][5] == 0)
                        || timeLeft < 0)
                {
                    flags[0] = 1;
                    messageIndex = 1;
                    popupPhase = 5;
                    for(idx = 5; idx < 11; idx++)
                    {

                        blocks[idx][5] = 20;
                        blocks[idx][4] = 1;
                    }
                }
            }
            else if(flags[0] != 0 && flags[1] == 0 && popupPhase == 0)
            {
                if((blocks[5][4] == 0 && blocks[6][4] == 0 && blocks[7][4] == 0 && blocks[8][4] == 0 && blocks[9][4] == 0 && blocks[10][4] == 0)
                        || timeLeft < 0)
                {

                    timeLeft = -1;
                    flags[1] = 1;
                    messageIndex = 2;
                    popupPhase = 5;
                }
            }
            else if(flags[0] != 0 && flags[1] != 0 && flags[2] == 0 && popupPhase == 0)
            {
                if(sprites[activeIndex].weapon == 1 && sprites[activeIndex].ammo[1] == 0)
                {
                    flags[2] = 1;
                    messageIndex = 3;
                    popupPhase = 20;
                }
            }
            else if(flags[0] != 0 && flags[1] != 0 && flags[2] != 0 && flags[3] == 0 && popupPhase == 0)
            {
                if(bosses[0].moving == 0 && bosses[0].posY < 4096 * 2)
                {
                    flags[3] = 1;
                    messageIndex = 4;
                    popupPhase = 1;
                    bosses[0].posX = 4096 * 10;
                    bosses[0].posY = -1 * 4096;
                    sprites[0].posY = bosses[0].posY;
                }
            }
            else if(flags[0] != 0 && flags[1] != 0 && flags[2] != 0 && flags[3] != 0 && flags[4] == 0 && popupPhase == 0)
            {
                if(bosses[0].moving == 0 && bosses[0].posY < 4096 * 7)
                {
                    flags[4] = 1;
                    messageIndex = 5;
                    popupPhase = 1;
                    canDismiss = 0;
                }

            }

            if(flags[0] == 0)
            {
                idx = 0;
                upgradeImg = 5;
            }
            else if(flags[2] == 1 && flags[3] == 0)
            {
                idx = 26 + 3;
                upgradeImg = 29 + 5;
            }
            else if(flags[3] == 1)
            {
                idx = 31 + 3;
                upgradeImg = 34 + 5;
            }
        }
        else if(mode == 2)
        {

            // respawnIndex 0..9, 10..19 and 20..29 give 0, 1 and 2. At 30 or more, the previous value
            // is kept.
            if(respawnIndex < 10)
            {
                waveIndex = 0;
            }
            else if(respawnIndex < 20)
            {
                waveIndex = 1;
            }
            else if(respawnIndex < 30)
            {
                waveIndex = 2;
            }

            // This stage goes straight to messageIndex 2.
            if(waveIndex == 2 && respawnIndex == respawnLimit && sprites[2].health <= 0 && sprites[3].health <= 0 && sprites[4].health <= 0 && sprites[5].health <= 0 && sprites[6].health <= 0 && flags[0] == 0)
            {
                flags[0] = 1;
                messageIndex = 2;
                popupPhase = 5;
            }

            if(flags[0] != 0 && flags[1] == 0 && flags[2] == 0 && boss1Health <= 0)
            {
                if(bosses[1].posY < 512*200)
                {
                    bosses[1].waypointIndex = bosses[1].pathStart;
                    bosses[1].moving = 0;
                    sprites[0].weapon = 0;
                    sprites[0].ownedWeapons[4] = 0;
                    sprites[0].ownedWeapons[5] = 0;
                    flags[1] = 1;
                    flags[2] = 1;
                    messageIndex = 3;
                    popupPhase = 25;
                    canDismiss = 0;
                }
            }

            if(flags[2] == 1)
            {
                // Same five-burst pattern as in mode 6, keyed here to the popupPhase countdown,
                // with offsets of 5 units around boss 1.
                if(popupPhase == 23)spawnEffect(bosses[1].posX>>8, bosses[1].posY>>8, 1);
                if(popupPhase == 21)spawnEffect((bosses[1].posX>>8) - 5, (bosses[1].posY>>8) - 5, 1);
                if(popupPhase == 17)spawnEffect((bosses[1].posX>>8) + 5, (bosses[1].posY>>8) + 5, 1);
                if(popupPhase == 14)spawnEffect((bosses[1].posX>>8) - 5, (bosses[1].posY>>8) + 5, 1);
                if(popupPhase == 10)spawnEffect((bosses[1].posX>>8) + 5, (bosses[1].posY>>8) - 5, 1);
            }

            if(popupPhase == 0 && (bosses[1].posY>>8) > 404 && bosses[1].moving == 1)
            {
                bosses[1].moving = 0;
                messageIndex = 5;
                popupPhase = 5;
            }

        }
        else if(mode == 3)
        {
            if(bosses[1].moving == 1 && bosses[1].waypointIndex == 1)
            {
                for(idx = 0; idx < 0+7; idx++)
                {
                    if(bosses[1].waypointX[0] == targets[idx][0] && bosses[1].waypointY[0] == targets[idx][1] && targets[idx][5] != 0)
                    {
                        targets[idx][5] = 0;
                    }
                }
            }
            if(targets[0][6] == 0 && targets[1][6] == 0 && targets[2][6] == 0 && targets[3][6] == 0 && targets[4][6] == 0 && targets[5][6] == 0 && flags[0] == 0)
            {
                flags[0] = 1;
                messageIndex = 1;
                popupPhase = 5;
            }

            if(pointInRect(sprites[0].posX>>8, sprites[0].posY>>8, 1*48, 0, 1*48+(32*3), 32*2) == 1 &&
                    pointInRect(sprites[1].posX>>8, sprites[1].posY>>8, 1*48, 0, 1*48+(32*3), 32*2) == 1 && flags[0] == 1 && flags[1] == 0)
            {
                flags[1] = 1;
                flags[2] = 1;
                messageIndex = 3;
                popupPhase = 5;
                canDismiss = 0;
            }

            // effects around boss 2 while it is inside the view
            if(pointInRect((bosses[2].posX>>8) - GameCanvas.cameraX, (bosses[2].posY>>8) - GameCanvas.cameraY, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight) == 1)
            {

                if(frameCount%(2 + (nextRandom()&5)) == 0)
                {
                    spawnEffect((bosses[2].posX>>8), (bosses[2].posY>>8) + (10+(nextRandom()&5)), 2);
                }
                spawnEffect((bosses[2].posX>>8)+(nextRandom()&5), (bosses[2].posY>>8)+(2+(nextRandom()&5)), 2);
                spawnEffect((bosses[2].posX>>8)-(nextRandom()&5), (bosses[2].posY>>8)-(2+(nextRandom()&5)), 2);

            }
        }
        else if(mode == 4)
        {
            // bossFlag latches here and is not cleared in this method, so path points 19..24 are
            // rewritten on every later call. waypointX and waypointY need 25 entries. The points sit at
            // column 10, with y going from tile 70 up to 49.
            if(bosses[0].waypointIndex < 19 && obstacle[4] <= 0)
            {
                bossFlag = 1;
            }
            if(bossFlag == 1)
            {

                bosses[0].waypointX[19] = 4096*10;
                bosses[0].waypointX[20] = 4096*10;
                bosses[0].waypointX[21] = 4096*10;
                bosses[0].waypointX[22] = 4096*10;
                bosses[0].waypointX[23] = 4096*10;
                bosses[0].waypointX[24] = 4096*10;

                bosses[0].waypointY[19] = 4096*70;
                bosses[0].waypointY[20] = 4096*67;
                bosses[0].waypointY[21] = 4096*63;
                bosses[0].waypointY[22] = 4096*59;
                bosses[0].waypointY[23] = 4096*54;
                bosses[0].waypointY[24] = 4096*49;
            }
        }
        else if(mode == 5)
        {
            if(flags[0] == 0 && (sprites[0].ownedWeapons[6] == 1 || sprites[1].ownedWeapons[6] == 1))
            {
                flags[0] = 1;
                messageIndex = 1;
                popupPhase = 5;
                sprites[0].ammo[6] = 3;
            }
            // bothAtItemPoint acts as a one-shot latch. Both sprites must be within 32 units (1024
            // squared) of (itemX, itemY).
            if(flags[0] == 1 && bothAtItemPoint == 0)
            {

                int activeDistanceSq = distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY, itemX, itemY);
                int partnerDistanceSq = distanceSquared(sprites[activeIndex ^ 1].posX,sprites[activeIndex ^ 1].posY, itemX, itemY);

                if(activeDistanceSq < 1024 && partnerDistanceSq < 1024)
                {
                    bothAtItemPoint = 1;
                    messageIndex = 2;
                    popupPhase = 1;
                }
            }
        }
        else if(mode == 6)
        {
            if(flags[0] == 0 && flags[1] == 0 && bosses[0].moving == 0)
            {
                flags[0] = 1;
                flags[1] = 1;
                messageIndex = 2;
                popupPhase = 5;
                // Stage 3 below waits for enemiesAbove to be 0.
                enemiesAbove = 1;
                slots[0].present = 0;
                weaponSwitchLocked = 0;
            }
            if(flags[0] != 0 && flags[1] != 0 && flags[2] == 0 && boss1Health <= 0 && (boss2Health <= 0) && enemiesAbove == 0)
            {
                flags[2] = 1;
                messageIndex = 3;
                popupPhase = 5;
                canDismiss = 0;
            }

            if(boss1Health <= 0 && boss1WreckTimer > 0)
            {
                // boss1WreckTimer starts at 25 and drops once per call here. That gives bursts at 23, 21,
                // 17, 14 and 10. Below 10, boss 1's status becomes 5, and the counter stops at 0.
                if(boss1WreckTimer == 23)spawnEffect(bosses[1].posX>>8, bosses[1].posY>>8, 1);
                if(boss1WreckTimer == 21)spawnEffect((bosses[1].posX>>8) - 5, (bosses[1].posY>>8) - 5, 1);
                if(boss1WreckTimer == 17)spawnEffect((bosses[1].posX>>8) + 5, (bosses[1].posY>>8) + 5, 1);
                if(boss1WreckTimer == 14)spawnEffect((bosses[1].posX>>8) - 5, (bosses[1].posY>>8) + 5, 1);
                if(boss1WreckTimer == 10)spawnEffect((bosses[1].posX>>8) + 5, (bosses[1].posY>>8) - 5, 1);

                boss1WreckTimer--;
                if(boss1WreckTimer < 10)
                {
                    bosses[1].status = 5;

                }

            }
            else if(boss2Health <= 0 && boss2WreckTimer > 0)
            {
                if(boss2WreckTimer == 23)spawnEffect(bosses[2].posX>>8, bosses[2].posY>>8, 1);
                if(boss2WreckTimer == 21)spawnEffect((bosses[2].posX>>8) - 5, (bosses[2].posY>>8) - 5, 1);
                if(boss2WreckTimer == 17)spawnEffect((bosses[2].posX>>8) + 5, (bosses[2].posY>>8) + 5, 1);
                if(boss2WreckTimer == 14)spawnEffect((bosses[2].posX>>8) - 5, (bosses[2].posY>>8) + 5, 1);
                if(boss2WreckTimer == 10)spawnEffect((bosses[2].posX>>8) + 5, (bosses[2].posY>>8) - 5, 1);

                boss2WreckTimer--;
                if(boss2WreckTimer < 10)
                {
                    bosses[2].status = 5;
                }
            }


            for(idx = 0; idx < 3; idx++)
            {
                if(bosses[idx].status == 5)
                {
                    if(frameCount%(2 + (nextRandom()&5)) == 0)
                    {
                        if(idx > 0)
                        {
                            spawnEffect((bosses[idx].posX>>8)+(nextRandom()&5), (bosses[idx].posY>>8)+(nextRandom()&5), 2);
                            spawnEffect((bosses[idx].posX>>8)-(nextRandom()&5), (bosses[idx].posY>>8)-(nextRandom()&5), 2);
                            spawnEffect((bosses[idx].posX>>8)+(nextRandom()&5), (bosses[idx].posY>>8)-(nextRandom()&5), 2);
                            spawnEffect((bosses[idx].posX>>8)-(nextRandom()&5), (bosses[idx].posY>>8)+(nextRandom()&5), 2);
                        }
                        else
                        {
                            spawnEffect((bosses[idx].posX>>8), (bosses[idx].posY>>8) + (10+(nextRandom()&5)), 2);
                        }

                    }
                    if(popupPhase > 1 && flags[1] == 1)
                    {
                        spawnEffect((bosses[idx].posX>>8)+(nextRandom()&5), (bosses[idx].posY>>8)+(2+(nextRandom()&5)), 2);
                    }
                }
            }


            //bosses shoot
            if(boss1Health > 0 && flags[0] == 1 && flags[1] == 1 && popupPhase == 0)
            {

                for(idx = 0; idx < 16; idx++)
                {
                    if(frameCount%75 == 0 && bullets[idx][5] == 0)
                    {
                        bullets[idx][12] = spriteCount - 1;
                        bullets[idx][6] = 2;
                        bullets[idx][0] = bosses[1].posX;
                        bullets[idx][1] = bosses[1].posY + bosses[1].boxHeight;
                        bullets[idx][5] = 128;
                        // This is direction pair 2 of bulletVelocities, (0, 768), scaled by 4 to (0, 3072).
                        bullets[idx][10] = bulletVelocities[4] << 2;
                        bullets[idx][11] = bulletVelocities[4+1] << 2;
                        bullets[idx][8] = 1;
                        bullets[idx][9] = 0;
                        bullets[idx][2] = 4;
                        bullets[idx][3] = 4;
                        bullets[idx][4] = 2;
                        frameCount++;
                    }
                }
            }
            if(boss2Health > 0 && flags[0] == 1 && flags[1] == 1 && popupPhase == 0)
            {

                for(idx = 0; idx < 16; idx++)
                {
                    if(frameCount%100 == 0 && bullets[idx][5] == 0)
                    {
                        bullets[idx][12] = spriteCount - 1;
                        bullets[idx][6] = 2;
                        bullets[idx][0] = bosses[2].posX;
                        bullets[idx][1] = bosses[2].posY + bosses[2].boxHeight;
                        bullets[idx][5] = 128;
                        bullets[idx][10] = bulletVelocities[4] << 2;
                        bullets[idx][11] = bulletVelocities[4+1] << 2;
                        bullets[idx][8] = 1;
                        bullets[idx][9] = 0;
                        bullets[idx][2] = 4;
                        bullets[idx][3] = 4;
                        bullets[idx][4] = 2;
                        frameCount++;
                    }
                }
            }


        }

        if(mode == 4 || mode == 6 || mode == 3 || mode == 2 || mode == 0)
        {
            // bosses needs at least 6 entries. Proximity activation within 200 units happens only
            // in modes 0 and 4, and never for boss 0. Active bosses then pass their current path
            // point to moveBoss.
            for(idx = 0; idx < 6; idx++)
            {

                if(bosses[idx].status != 0 )
                {
                    if(idx > 0 && (mode != 2) && (mode != 3) && (mode != 5) && (mode != 6) &&
                            distanceSquared(sprites[0].posX, sprites[0].posY, bosses[idx].posX, bosses[idx].posY) < 200*200)
                    {
                        bosses[idx].moving = 1;
                    }
                    if(bosses[idx].moving == 1)
                    {
                        moveBoss(bosses[idx].waypointX[bosses[idx].waypointIndex], bosses[idx].waypointY[bosses[idx].waypointIndex], idx);
                    }
                }
            }
        }

    }

    // integer square root
    static int isqrt(int x)
    {
        int qp2;
        int nextIndex;
        qp2 = 1 << 30;

        while(qp2 > x) qp2 >>= 2;

        nextIndex = 0;

        while(qp2 != 0)
        {
            if(x >= nextIndex + qp2)
            {
                x -= nextIndex + qp2;
                nextIndex += qp2 << 1;
            }
            nextIndex >>= 1;
            qp2 >>= 2;
        }
        return nextIndex;
    }


    /* ------------------------------------------------------------

			common functions

	------------------------------------------------------------ */

    // center of the overlap of the areas of two cells
    static int[] midpointOf(int cell1, int cell2)
    {
        int[] midPoint = {0, 0};

        int start2 = cells[cell2].startPos;
        int end2 = cells[cell2].endPos;
        // Cell bounds are packed ints. In startPos, the low bits give the column, halved, and the
        // bits from 6 up give the row. Shifting by 8 and then 4 turns a tile index into fixed
        // point with 8 fraction bits and 16 units per tile. Example: startPos 70 gives column
        // (70&31)>>1 = 3, so x is 12288, and row 70>>6 = 1, so y is 4096.
        int left2 = ((start2) - ((start2>>5)<<5))>>1<<8<<4;
        int top2 = (((start2>>6)<<8)<<4);
        // The right edge takes endPos's low 6 bits, halved, minus 15. The bottom edge is one row past
        // endPos's row.
        int right2 = ((((end2) - ((end2>>6)<<6))>>1) - 16 + 1)<<8<<4;
        int bottom2 = ((((end2>>6) + 1)<<8)<<4);

        int start1 = cells[cell1].startPos;
        int end1 = cells[cell1].endPos;
        int left1 = ((start1) - ((start1>>5)<<5))>>1<<8<<4;
        int top1 = (((start1>>6)<<8)<<4);
        int right1 = ((((end1) - ((end1>>6)<<6))>>1) - 16 + 1)<<8<<4;
        int bottom1 = ((((end1>>6) + 1)<<8)<<4);

        int left = Math.max(left2, left1);
        int right = Math.min(right2, right1);
        int top = Math.max(top2, top1);
        int bottom = Math.min(bottom2, bottom1);

        midPoint[0] = (left + right)>>1;
        midPoint[1] = (top + bottom)>>1;
        return midPoint;
    }


    /**
     * The other sprite's following flag, autoMove, pathReady and path arrays (pathX, pathY) are cleared. The
     * active sprite's autoMove and pathReady reset together, only when both are 1.
     */
    static void stopFollowing()
    {
        if(sprites[activeIndex^1].following == 1)
        {
            sprites[activeIndex^1].following = 0;
            sprites[activeIndex^1].autoMove = 0;
            sprites[activeIndex^1].pathReady = 0;
            sprites[activeIndex^1].pathX = null;
            sprites[activeIndex^1].pathY = null;
        }
        if(sprites[activeIndex].autoMove == 1 && sprites[activeIndex].pathReady == 1)
        {
            sprites[activeIndex].autoMove = 0;
            sprites[activeIndex].pathReady = 0;
        }

    }


    /**
     * Tests only the 16-unit box on side dir of the cell at (markerX, markerY). 0 is left, 2 above, 4
     * right, 6 below, and odd values are the diagonals. Returns 2 + markerIndex on a hit, and 1
     * otherwise, including for any other dir.
     */
    static int checkAdjacent(int dir, int playerX, int playerY, int markerX, int markerY, int markerIndex)
    {
        int targetFlag = 1;
        if(dir == 0 && pointInRect(playerX, playerY, markerX - 16, markerY, markerX, markerY + 16) == 1)
        {
            targetFlag = 2 + markerIndex;
        }
        else if(dir == 2 && pointInRect(playerX, playerY, markerX, markerY - 16, markerX + 16, markerY) == 1)
        {
            targetFlag = 2 + markerIndex;
        }
        else if(dir == 4 && pointInRect(playerX, playerY, markerX + 16, markerY, markerX + 16 + 16, markerY + 16) == 1)
        {
            targetFlag = 2 + markerIndex;
        }
        else if(dir == 6 && pointInRect(playerX, playerY, markerX, markerY + 16, markerX + 16, markerY + 16 + 16) == 1)
        {
            targetFlag = 2 + markerIndex;
        }
        else if(dir == 1 && pointInRect(playerX, playerY, markerX - 16, markerY - 16, markerX, markerY) == 1)
        {
            targetFlag = 2 + markerIndex;
        }
        else if(dir == 3 && pointInRect(playerX, playerY, markerX + 16, markerY - 16, markerX + 16 + 16, markerY) == 1)
        {
            targetFlag = 2 + markerIndex;
        }
        else if(dir == 5 && pointInRect(playerX, playerY, markerX + 16, markerY + 16, markerX + 16 + 16, markerY + 16 + 16) == 1)
        {
            targetFlag = 2 + markerIndex;
        }
        else if(dir == 7 && pointInRect(playerX, playerY, markerX - 16, markerY + 16, markerX, markerY + 16 + 16) == 1)
        {
            targetFlag = 2 + markerIndex;
        }

        return targetFlag;
    }


    static int distanceSquared(int X1, int Y1, int X2, int Y2)
    {
        int dx = (X1 - X2)>>8;
        int dy = (Y1 - Y2)>>8;
        return (dx*dx) + (dy*dy);
    }

    static byte directionBetween(SoundChannel from, SoundChannel to)
    {
        return directionTo(from.posX, from.posY, to);
    }

    static byte directionTo(int X, int Y, SoundChannel sprite)
    {
        int diffX, diffY, rng;
        byte fid;

        // Normalize based on distance to target
        diffX = (X - sprite.posX)>>8;
        diffY = (Y - sprite.posY)>>8;
        rng = isqrt(diffX*diffX + diffY*diffY);
        if(rng == 0)//cant get dir if too close
        {
            return 0;
        }
        diffX = (diffX << 1)/rng;
        diffY = (diffY << 1)/rng;
        if(diffX == -2)diffX = -1;
        if(diffX == 2)diffX = 1;
        if(diffY == -2)diffY = -1;
        if(diffY == 2)diffY = 1;

        diffX += 1;
        diffY += 1;

        fid = directionTable[(diffY * 3) + diffX];
        return fid;
    }

    /**
     * Does nothing while popupPhase is set. Only the first free slot is filled; with all 16 busy
     * the shot is dropped. Kinds other than 0 to 4 and 20 leave index 5 at 0, so the slot stays
     * free.
     */
    static void spawnShot(final SoundChannel tank, final int owner) {
        if (GameEngine.popupPhase != 0) {
            return;
        }
        final int shiftX = tank.posX - tank.lastX;
        final int shiftY = tank.posY - tank.lastY;
        int lift = 1024;
        // Take the first free bullet slot (index 5 holds the remaining lifetime).
        for (int i = 0; i < 16; ++i) {
            if (GameEngine.bullets[i][5] == 0) {
                GameEngine.bullets[i][6] = tank.heading;
                GameEngine.bullets[i][12] = owner;
                if (GameEngine.bullets[i][6] > 0 && GameEngine.bullets[i][6] < 4) {
                    lift = 0;
                }
                byte type = tank.weapon;
                if (tank.weapon == 0) {
                    GameEngine.bullets[i][0] = tank.posX;
                    GameEngine.bullets[i][1] = tank.posY - lift;
                    if (tank.aimTarget == -1) {
                        GameEngine.bullets[i][10] = (GameEngine.bulletVelocities[tank.heading << 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                        GameEngine.bullets[i][11] = (GameEngine.bulletVelocities[(tank.heading << 1) + 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                    }
                    else {
                        // Aim at the target: a block (>= 20), the boss (-10) or another sprite.
                        int dx;
                        int dy;
                        if (tank.aimTarget >= 20) {
                            dx = GameEngine.blocks[tank.aimTarget - 20][0] + 2048 - tank.posX >> 8;
                            dy = GameEngine.blocks[tank.aimTarget - 20][1] + 2048 - tank.posY >> 8;
                        }
                        else if (tank.aimTarget == -10) {
                            dx = GameEngine.bosses[1].posX - tank.posX >> 8;
                            dy = GameEngine.bosses[1].posY + 512 - tank.posY >> 8;
                        }
                        else {
                            dx = GameEngine.sprites[tank.aimTarget].posX - tank.posX >> 8;
                            dy = GameEngine.sprites[tank.aimTarget].posY + 512 - tank.posY >> 8;
                        }
                        final int length = isqrt(dx * dx + dy * dy);
                        if (length == 0) {
                            return;
                        }
                        final int vx = (dx << 10) * 3 / length;
                        final int vy = (dy << 10) * 3 / length;
                        GameEngine.bullets[i][10] = vx;
                        GameEngine.bullets[i][11] = vy;
                    }
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][5] = 48;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 2;
                    GameEngine.bullets[i][3] = 2;
                }
                if (tank.weapon == 1) {
                    GameEngine.bullets[i][0] = tank.posX;
                    GameEngine.bullets[i][1] = tank.posY - lift;
                    GameEngine.bullets[i][5] = 8;
                    GameEngine.bullets[i][10] = GameEngine.bulletVelocities[tank.heading << 1] << 1;
                    GameEngine.bullets[i][11] = GameEngine.bulletVelocities[(tank.heading << 1) + 1] << 1;
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 4;
                    GameEngine.bullets[i][3] = 4;
                }
                if (tank.weapon == 2) {
                    GameEngine.bullets[i][0] = tank.posX;
                    GameEngine.bullets[i][1] = tank.posY - lift;
                    GameEngine.bullets[i][5] = 128;
                    GameEngine.bullets[i][10] = GameEngine.bulletVelocities[tank.heading << 1] << 2;
                    GameEngine.bullets[i][11] = GameEngine.bulletVelocities[(tank.heading << 1) + 1] << 2;
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 4;
                    GameEngine.bullets[i][3] = 4;
                }
                if (tank.weapon == 3) {
                    // Aims at the point held in savedX and savedY; the shot is stored as
                    // type 0.
                    final int dx = GameEngine.savedX - tank.posX >> 8;
                    final int dy = GameEngine.savedY - tank.posY >> 8;
                    final int length = isqrt(dx * dx + dy * dy);
                    if (length == 0) {
                        return;
                    }
                    final int vx = (dx << 10) * 3 / length;
                    final int vy = (dy << 10) * 3 / length;
                    GameEngine.bullets[i][0] = tank.posX;
                    GameEngine.bullets[i][1] = tank.posY - lift;
                    GameEngine.bullets[i][5] = 128;
                    type = 0;
                    GameEngine.bullets[i][10] = vx;
                    GameEngine.bullets[i][11] = vy;
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 2;
                    GameEngine.bullets[i][3] = 2;
                }
                if (tank.weapon == 4) {
                    final int[] offsets = { 320, 0, 304, 48, 288, 112, 272, 160, 240, 192, 192, 240, 160, 272, 112, 288, 48, 304, 0, 320, -48, 304, -112, 288, -160, 272, -192, 240, -240, 192, -272, 160, -288, 112, -304, 48, -320, 0, -304, -48, -288, -112, -272, -160, -240, -192, -192, -240, -160, -272, -112, -288, -48, -304, 0, -320, 48, -304, 112, -288, 160, -272, 192, -240, 240, -192, 272, -160, 288, -112, 304, -48 };
                    final int angle = GameEngine.slots[tank.slotIndex].angle;
                    GameEngine.bullets[i][6] = (angle << 3) / 36;
                    GameEngine.bullets[i][0] = tank.posX + (offsets[angle << 1] << 4);
                    GameEngine.bullets[i][1] = tank.posY + (offsets[(angle << 1) + 1] << 4);
                    if (tank.aimTarget == -1) {
                        final int[] velocities = { 768, 0, 756, 133, 721, 262, 665, 384, 588, 493, 493, 588, 384, 665, 262, 721, 133, 756, 0, 768, -133, 756, -262, 721, -384, 665, -493, 588, -588, 493, -665, 384, -721, 262, -756, 133, -768, 0, -756, -133, -721, -262, -665, -384, -588, -493, -493, -588, -384, -665, -262, -721, -133, -756, 0, -768, 133, -756, 262, -721, 384, -665, 493, -588, 588, -493, 665, -384, 721, -262, 756, -133 };
                        GameEngine.bullets[i][10] = (velocities[angle << 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                        GameEngine.bullets[i][11] = (velocities[(angle << 1) + 1] << 2) + (GameEngine.frameCount * 13 & 0x7F) - 64;
                    }
                    else {
                        final int dx = GameEngine.sprites[tank.aimTarget].posX - tank.posX >> 8;
                        final int dy = GameEngine.sprites[tank.aimTarget].posY + 512 - tank.posY >> 8;
                        final int length = isqrt(dx * dx + dy * dy);
                        if (length == 0) {
                            return;
                        }
                        final int vx = (dx << 10) * 3 / length;
                        final int vy = (dy << 10) * 3 / length;
                        GameEngine.bullets[i][10] = vx;
                        GameEngine.bullets[i][11] = vy;
                    }
                    GameEngine.bullets[i][0] += shiftX;
                    GameEngine.bullets[i][1] += shiftY;
                    GameEngine.bullets[i][5] = 48;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 2;
                    GameEngine.bullets[i][3] = 2;
                    type = 4;
                }
                // Fixed direction 2 at 1536 for 3 frames. Unlike the other kinds, it is not moved
                // by the lastX/lastY (previous-position) shift.
                if (tank.weapon == 20) {
                    GameEngine.bullets[i][0] = tank.posX;
                    GameEngine.bullets[i][1] = tank.posY - lift;
                    GameEngine.bullets[i][5] = 3;
                    GameEngine.bullets[i][10] = GameEngine.bulletVelocities[4] << 1;
                    GameEngine.bullets[i][11] = GameEngine.bulletVelocities[5] << 1;
                    GameEngine.bullets[i][8] = 1;
                    GameEngine.bullets[i][9] = 0;
                    GameEngine.bullets[i][2] = 4;
                    GameEngine.bullets[i][3] = 4;
                }
                // Stores tank.weapon (the shot kind), except that kind 3 is stored as 0.
                GameEngine.bullets[i][4] = type;
                break;
            }
        }
    }

    static void resolveCollisions(final int index) {
        if (GameEngine.sprites[index].status > 0) {
            for (int other = 0; other < GameEngine.spriteCount; ++other) {
                if (index != other) {
                    if (index < other) {
                        if (GameEngine.sprites[other].status > 0) {
                            if (distanceSquared(GameEngine.sprites[index].posX, GameEngine.sprites[index].posY, GameEngine.sprites[other].posX, GameEngine.sprites[other].posY) < 400) {
                                resolveCollision(GameEngine.sprites[index].posX >> 8, GameEngine.sprites[index].posY >> 8, GameEngine.sprites[other].posX >> 8, GameEngine.sprites[other].posY >> 8, GameEngine.sprites[other], GameEngine.sprites[index]);
                                redirectAtTile(0, GameEngine.sprites[index]);
                                redirectAtTile(1, GameEngine.sprites[index]);
                                redirectAtTile(0, GameEngine.sprites[other]);
                                redirectAtTile(1, GameEngine.sprites[other]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first call, with autoMove (has goal) and pathReady both 0, stores the goal (destX,
     * destY) and its node. Later calls replace the stored goal only when it changed and the sprite
     * is more than distanceSquared 400 from the new one.
     */
    static void updateTarget(final int index, final int goalX, final int goalY, final byte priority) {
        if (GameEngine.sprites[index].autoMove == 0) {
            if (GameEngine.sprites[index].pathReady == 0) {
                GameEngine.sprites[index].destX = goalX;
                GameEngine.sprites[index].destY = goalY;
                GameEngine.sprites[index].goalNodes = nodesNear(goalX, goalY, GameEngine.sprites[index].currentNodes[0]);
                GameEngine.sprites[index].lastGoalNode = GameEngine.sprites[index].goalNodes[0];
                GameEngine.sprites[index].autoMove = 1;
                GameEngine.sprites[index].pathPriority = priority;
            }
        }
        else {
            if (distanceSquared(GameEngine.sprites[index].posX, GameEngine.sprites[index].posY, goalX, goalY) > 400) {
                if (GameEngine.sprites[index].destX != goalX || GameEngine.sprites[index].destY != goalY) {
                    GameEngine.sprites[index].destX = goalX;
                    GameEngine.sprites[index].destY = goalY;
                    GameEngine.sprites[index].pathPriority = priority;
                }
            }
            // Order matters here. lastGoalNode takes the old nearest node before goalNodes is
            // recomputed, so the test below compares old against new. The goal nodes use the passed
            // goal even when it was not stored.
            GameEngine.sprites[index].lastGoalNode = GameEngine.sprites[index].goalNodes[0];
            GameEngine.sprites[index].goalNodes = nodesNear(goalX, goalY, GameEngine.sprites[index].currentNodes[0]);
            // The goal moved to another node: force a new path plan.
            if (GameEngine.sprites[index].goalNodes[0] != GameEngine.sprites[index].lastGoalNode) {
                GameEngine.sprites[index].autoMove = 0;
                GameEngine.sprites[index].pathReady = 0;
            }
        }
    }

    /**
     * Starts at index 2, so sprites 0 and 1 are never picked. Picks the living (status > 0), alerted,
     * on-screen sprite with the smallest playerDistanceSq below 16384 that lies exactly in the active sprite's
     * facing direction. aimTarget stays -1 when none qualifies.
     */
    static void findNearestTarget() {
        int distance = 16384;
        GameEngine.sprites[GameEngine.activeIndex].aimTarget = -1;
        for (int i = 2; i < GameEngine.spriteCount; ++i) {
            if (GameEngine.sprites[i].status > 0) {
                if (GameEngine.sprites[i].alerted != 0) {
                    if (pointInRect((GameEngine.sprites[i].posX >> 8) - GameCanvas.cameraX, (GameEngine.sprites[i].posY >> 8) - GameCanvas.cameraY, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight) != 0) {
                        if (GameEngine.sprites[i].playerDistanceSq < distance) {
                            if (GameEngine.sprites[GameEngine.activeIndex].heading == directionBetween(GameEngine.sprites[i], GameEngine.sprites[GameEngine.activeIndex])) {
                                GameEngine.sprites[GameEngine.activeIndex].aimTarget = i;
                                distance = GameEngine.sprites[i].playerDistanceSq;
                            }
                        }
                    }
                }
            }
        }
    }

    static int canSee(final int x, final int y, final SoundChannel tank) {
        if (pointInRect((x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight) == 0) {
            return 0;
        }
        final int dx = tank.posX - x >> 8;
        final int dy = tank.posY - y >> 8;
        final int length = isqrt(dx * dx + dy * dy);
        if (length == 0) {
            return 1;
        }
        // Walk the line of sight and stop at the first solid map cell.
        final int stepX = (dx << 4) / length;
        final int stepY = (dy << 4) / length;
        int steps = length >> 4;
        int px = x >> 8;
        int py = y >> 8;
        int travelled = 0;
        while (steps != 0) {
            px += stepX;
            py += stepY;
            if (mapCell((py >> 3 << 5) + (px >> 3)) >= 2) {
                return 0;
            }
            --steps;
            ++travelled;
        }
        int absX = x - tank.posX << 8;
        int absY = y - tank.posY << 8;
        if (absX < 0) {
            absX *= -1;
        }
        if (absY < 0) {
            absY *= -1;
        }
        int slopeY = 0;
        if (absX != 0) {
            slopeY = absY * 10 / absX;
        }
        int slopeX = 0;
        if (absY != 0) {
            slopeX = absX * 10 / absY;
        }
        // The tank only sees what lies in the direction it faces.
        final int threshold = 20;
        if (tank.posY > y) {
            if (slopeY > threshold) {
                if (tank.heading == 6) {
                    return 1;
                }
            }
        }
        if (tank.posY < y && slopeY > threshold && tank.heading == 2) {
            return 1;
        }
        if (tank.posX < x && slopeX > threshold && tank.heading == 0) {
            return 1;
        }
        if (tank.posX > x && slopeX > threshold && tank.heading == 4) {
            return 1;
        }
        if (tank.posX > x && tank.posY > y && slopeY <= threshold && slopeX <= threshold && tank.heading == 5) {
            return 1;
        }
        if (tank.posX < x && tank.posY > y && slopeY <= threshold && slopeX <= threshold && tank.heading == 7) {
            return 1;
        }
        if (tank.posX > x && tank.posY < y && slopeY <= threshold && slopeX <= threshold && tank.heading == 3) {
            return 1;
        }
        if (tank.posX < x && tank.posY < y && slopeY <= threshold && slopeX <= threshold && tank.heading == 1) {
            return 1;
        }
        if (GameEngine.mode != 0 && tank.transparent == 1) {
            return 1;
        }
        return 0;
    }

    static void spawnEffect(final int x, final int y, final int type) {
        for (int i = 0; i < 16; ++i) {
            if (GameEngine.colorMaps[i][2] == 0) {
                GameEngine.colorMaps[i][3] = type;
                if (type == 0) {
                    GameEngine.colorMaps[i][2] = 8;
                }
                if (type == 1) {
                    GameEngine.colorMaps[i][2] = 4;
                }
                if (type == 2) {
                    GameEngine.colorMaps[i][2] = 4;
                }
                GameEngine.colorMaps[i][0] = x;
                GameEngine.colorMaps[i][1] = y;
                break;
            }
        }
    }

    static void planPath(final SoundChannel tank) {
        final int startX = tank.posX;
        final int startY = tank.posY;
        final byte goalNode = nodesNear(tank.destX, tank.destY, tank.currentNodes[0])[0];
        final byte startNode = nodesNear(startX, startY, tank.currentNodes[0])[0];
        for (int i = 0; i < 70; ++i) {
            GameEngine.cells[i].searchDepth = -1;
        }
        tank.searchDepth = 0;
        int found = 0;
        GameEngine.cells[startNode].searchDepth = tank.searchDepth;
        if (startNode != goalNode) {
            int attempts = 0;
            while (found != 1) {
                found = expandFrontier(goalNode, tank);
                ++attempts;
                // No route found: lower pathPriority and start the search again.
                if (found == 0 && attempts == 70) {
                    for (int j = 0; j < 70; ++j) {
                        GameEngine.cells[j].searchDepth = -1;
                    }
                    --tank.pathPriority;
                    tank.searchDepth = 0;
                    GameEngine.cells[startNode].searchDepth = tank.searchDepth;
                    attempts = 0;
                }
            }
            buildPath(startNode, goalNode, tank);
        }
        else {
            tank.pathX = new int[2];
            tank.pathY = new int[2];
            tank.pathX[0] = -1;
            tank.pathY[0] = -1;
        }
        tank.pathReady = 1;
    }

    static byte[] nodesNear(final int x, final int y, final byte fallback) {
        final byte[] nodes = { -1, -1 };
        int count = 0;
        byte node = 0;
        while (node < 70) {
            final int packedX = GameEngine.cells[node].startPos;
            final int packedY = GameEngine.cells[node].endPos;
            if (pointInRect(x, y, (packedX - (packedX >> 5 << 5) >> 1 << 8) << 4, packedX >> 6 << 8 << 4, ((packedY - (packedY >> 6 << 6) >> 1) - 16 + 1 << 8) << 4, (packedY >> 6) + 1 << 8 << 4) > 0) {
                nodes[count++] = node;
            }
            ++node;
        }
        if (nodes[0] == -1) {
            nodes[0] = fallback;
        }
        return nodes;
    }

    // One breadth-first step: marks the free neighbours of the current frontier.
    static int expandFrontier(final int goal, final SoundChannel tank) {
        int i = 0;
        while (i < 70) {
            if (GameEngine.cells[i].searchDepth == tank.searchDepth) {
                final int cell = i;
                for (int count = countNeighbours(cell), k = 0; k < count; ++k) {
                    if (GameEngine.cells[GameEngine.cells[cell].neighbours[k]].searchDepth != -1 || (GameEngine.cells[GameEngine.cells[cell].neighbours[k]].current <= tank.pathPriority && GameEngine.cells[cell].neighbours[k] != goal)) {
                        if (cell == goal) {
                            return 1;
                        }
                    }
                    else {
                        GameEngine.cells[GameEngine.cells[cell].neighbours[k]].searchDepth = tank.searchDepth + 1;
                        if (cell == goal) {
                            return 1;
                        }
                    }
                }
            }
            ++i;
        }
        ++tank.searchDepth;
        return 0;
    }

    /**
     * candidateRoutes holds up to five candidate routes of 128 nodes, padded with -1, each with start in
     * column 0. There is one row per neighbour of start that reaches the goal.
     */
    static void buildPath(final byte start, final byte goal, final SoundChannel tank) {
        GameEngine.candidateRoutes = new byte[5][128];
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 128; ++j) {
                GameEngine.candidateRoutes[i][j] = -1;
            }
        }
        GameEngine.candidateRoutes[0][0] = start;
        int row = 0;
        int column = 1;
        final int count = countNeighbours(start);
        final int depth = 0;
        for (int k = 0; k < count; ++k) {
            if (tracePath(GameEngine.cells[start].neighbours[k], row, column, goal, depth + 1, tank) == 1) {
                column = 0;
                GameEngine.candidateRoutes[row][column] = start;
                ++row;
                ++column;
            }
        }
        choosePath(row, tank);
    }

    static int tracePath(final byte cell, int row, int column, final int goal, final int depth, final SoundChannel tank) {
        if (GameEngine.cells[cell].current <= tank.pathPriority && cell != goal) {
            return 0;
        }
        GameEngine.candidateRoutes[row][column] = cell;
        ++column;
        int found = 0;
        final int count = countNeighbours(cell);
        if (cell == goal) {
            found = 1;
        }
        else {
            for (int i = 0; i < count; ++i) {
                if (GameEngine.cells[GameEngine.cells[cell].neighbours[i]].searchDepth == depth + 1 || GameEngine.cells[cell].neighbours[i] == goal) {
                    if (GameEngine.cells[cell].neighbours[i] == goal) {
                        found = 1;
                        GameEngine.candidateRoutes[row][column] = GameEngine.cells[cell].neighbours[i];
                        ++column;
                        return found;
                    }
                    if (GameEngine.cells[GameEngine.cells[cell].neighbours[i]].searchDepth < GameEngine.cells[goal].searchDepth) {
                        found = tracePath(GameEngine.cells[cell].neighbours[i], row, column, goal, depth + 1, tank);
                    }
                    if (found == 1) {
                        column = 0;
                        ++row;
                        return found;
                    }
                }
            }
        }
        return found;
    }

    // Picks the traced path with the lowest total weight.
    static void choosePath(final int rowCount, final SoundChannel tank) {
        int chosen = 0;
        int best = 0;
        for (int i = 0; i < rowCount; ++i) {
            int sum = 0;
            for (int j = 0; j < 128; ++j) {
                if (GameEngine.candidateRoutes[i][j] != -1) {
                    sum += GameEngine.cells[GameEngine.candidateRoutes[i][j]].area;
                }
            }
            if (i == 0) {
                best = sum;
            }
            if (sum < best) {
                chosen = i;
                best = sum;
            }
        }
        int length = 0;
        for (int k = 0; k < 128; ++k) {
            if (GameEngine.candidateRoutes[chosen][k] != -1) {
                ++length;
            }
        }
        smoothPath(chosen, length, tank);
    }

    // Turns a row of nodes into waypoints: node centres and the passages between nodes.
    static void smoothPath(final int row, final int length, final SoundChannel tank) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        final int size = length << 1;
        tank.pathX = null;
        tank.pathY = null;
        tank.pathX = new int[size];
        tank.pathY = new int[size];
        for (int i = 0; i < size; ++i) {
            tank.pathX[i] = -1;
            tank.pathY[i] = -1;
        }
        int written = 0;
        for (int j = 0; j < length; ++j) {
            if (j > 0) {
                if (j < length - 1) {
                    final int packedX = GameEngine.cells[GameEngine.candidateRoutes[row][j]].startPos;
                    final int packedY = GameEngine.cells[GameEngine.candidateRoutes[row][j]].endPos;
                    left = (packedX - (packedX >> 5 << 5) >> 1 << 8) << 4;
                    top = packedX >> 6 << 8 << 4;
                    right = ((packedY - (packedY >> 6 << 6) >> 1) - 16 + 1 << 8) << 4;
                    bottom = (packedY >> 6) + 1 << 8 << 4;
                    final int centerX = left + (right - left >> 1);
                    final int centerY = top + (bottom - top >> 1);
                    tank.pathX[written] = centerX >> 8;
                    tank.pathY[written] = centerY >> 8;
                    ++written;
                }
            }
            if (j < length - 1) {
                final byte from = GameEngine.candidateRoutes[row][j];
                final byte to = GameEngine.candidateRoutes[row][j + 1];
                for (int count = countNeighbours(from), k = 0; k < count; ++k) {
                    if (GameEngine.cells[from].neighbours[k] == to) {
                        final int[] midpoint = midpointOf(from, to);
                        tank.pathX[written] = midpoint[0] >> 8;
                        tank.pathY[written] = midpoint[1] >> 8;
                        ++written;
                    }
                }
            }
        }
    }

    static void stepAlongPath(final int x, final int y, final SoundChannel tank) {
        int targetX = tank.pathX[tank.pathStep] - GameCanvas.cameraX;
        int targetY = tank.pathY[tank.pathStep] - GameCanvas.cameraY;
        final int currentX = (tank.posX >> 8) - GameCanvas.cameraX;
        final int currentY = (tank.posY >> 8) - GameCanvas.cameraY;
        // A waypoint of -1/-1 means the path is done: head for the goal itself.
        if (tank.pathX[tank.pathStep] == -1 && tank.pathY[tank.pathStep] == -1) {
            targetX = (tank.destX >> 8) - GameCanvas.cameraX;
            targetY = (tank.destY >> 8) - GameCanvas.cameraY;
        }
        if (currentX >= targetX - 2) {
            if (currentX <= targetX + 2) {
                if (currentY >= targetY - 2) {
                    if (currentY <= targetY + 2) {
                        ++tank.pathStep;
                        targetX = tank.pathX[tank.pathStep] - GameCanvas.cameraX;
                        targetY = tank.pathY[tank.pathStep] - GameCanvas.cameraY;
                        if (tank.pathX[tank.pathStep] == -1 && tank.pathY[tank.pathStep] == -1) {
                            targetX = (tank.destX >> 8) - GameCanvas.cameraX;
                            targetY = (tank.destY >> 8) - GameCanvas.cameraY;
                        }
                    }
                }
            }
        }
        tank.heading = directionOf(targetX, targetY, currentX, currentY);
        ++tank.walkFrame;
        if (tank.walkFrame == 5) {
            tank.walkFrame = 1;
        }
        tank.posX += GameEngine.bulletVelocities[(tank.heading << 1) + 0];
        redirectAtTile(0, tank);
        tank.posY += GameEngine.bulletVelocities[(tank.heading << 1) + 1];
        redirectAtTile(1, tank);
        // lastNode keeps the previous node before currentNodes is recomputed, and currentNodes[0] is the
        // fallback when the tank leaves every rectangle.
        tank.lastNode = tank.currentNodes[0];
        tank.currentNodes = nodesNear(tank.posX, tank.posY, tank.currentNodes[0]);
    }

    static byte directionOf(final int targetX, final int targetY, final int x, final int y) {
        if (x == targetX - 2 || x == targetX - 1 || x == targetX + 2 || x == targetX + 1 || x == targetX) {
            if (y > targetY) {
                return 6;
            }
        }
        if (x < targetX) {
            if (y > targetY) {
                return 7;
            }
        }
        if (x < targetX) {
            if (y < targetY) {
                return 1;
            }
        }
        if (x == targetX - 2 || x == targetX - 1 || x == targetX + 2 || x == targetX + 1 || x == targetX) {
            if (y < targetY) {
                return 2;
            }
        }
        if (x > targetX) {
            if (y < targetY) {
                return 3;
            }
        }
        if (x > targetX) {
            if (y == targetY - 2 || y == targetY - 1 || y == targetY + 2 || y == targetY + 1 || y == targetY) {
                return 4;
            }
        }
        if (x > targetX) {
            if (y > targetY) {
                return 5;
            }
        }
        return 0;
    }

    static byte directionWithTolerance(final int targetX, final int targetY, final int x, final int y, final int tolerance) {
        final int margin = tolerance << 8;
        if (x >= targetX - margin) {
            if (x <= targetX + margin) {
                if (y > targetY) {
                    return 6;
                }
            }
        }
        if (x > targetX) {
            if (y > targetY) {
                return 5;
            }
        }
        if (x < targetX) {
            if (y > targetY) {
                return 7;
            }
        }
        if (x < targetX) {
            if (y < targetY) {
                return 1;
            }
        }
        if (x <= targetX - margin) {
            if (x <= targetX + margin) {
                if (y < targetY) {
                    return 2;
                }
            }
        }
        if (x > targetX) {
            if (y < targetY) {
                return 3;
            }
        }
        if (x > targetX) {
            if (y <= targetY - margin) {
                if (y <= targetY + margin) {
                    return 4;
                }
            }
        }
        return 0;
    }

    /**
     * Sets a boss velocity of 512 (2 pixels) toward (x, y); dx 30 and dy 40 give velX 307
     * and velY 409. A zero distance keeps the previous velocity.
     */
    static void setVelocity(final int x, final int y, final int fromX, final int fromY, final int index) {
        final int dx = x - fromX >> 8;
        final int dy = y - fromY >> 8;
        final int length = isqrt(dx * dx + dy * dy);
        if (length == 0) {
            return;
        }
        GameEngine.bosses[index].velX = (dx << 9) / length;
        GameEngine.bosses[index].velY = (dy << 9) / length;
    }

    // Pushes two overlapping tanks apart, checking each corner of the moving tank; returns 1 on overlap.
    static int resolveCollision(int tankX, int tankY, int otherX, int otherY, SoundChannel other, SoundChannel tank) {
        int left = tankX + tank.hitOffset;
        int top = tankY + tank.hitOffset;
        int otherLeft = otherX + other.hitOffset;
        int otherTop = otherY + other.hitOffset;
        if (left >= otherLeft && left <= otherLeft + other.hitSize && top >= otherTop && top <= otherTop + other.hitSize) {
            // Comparing posX/posY with lastX/lastY gives the direction of motion. The tank is
            // snapped back to its target on one axis and nudged one 768 step on the other. The
            // other tank is pushed the opposite way when its new tiles are free, otherwise along a
            // diagonal. Earlier branches win where these conditions overlap.
            if (tank.posX < tank.lastX && tank.posY == tank.lastY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX == tank.lastX && tank.posY < tank.lastY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.lastY;
                } else {
                    other.posX += bulletVelocities[2];
                    other.posY += bulletVelocities[3];
                }
            } else if (tank.posX >= tank.lastX && tank.posY <= tank.lastY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.lastY;
                } else {
                    other.posX += bulletVelocities[2];
                    other.posY += bulletVelocities[3];
                }
            } else if (tank.posX <= tank.lastX && tank.posY >= tank.lastY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX <= tank.lastX && tank.posY <= tank.lastY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            }

            return 1;
        } else if (left + tank.hitSize >= otherLeft && left + tank.hitSize <= otherLeft + other.hitSize && top >= otherTop && top <= otherTop + other.hitSize) {
            if (tank.posX > tank.lastX && tank.posY == tank.lastY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX == tank.lastX && tank.posY < tank.lastY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.lastY;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            } else if (tank.posX <= tank.lastX && tank.posY <= tank.lastY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.lastY;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            } else if (tank.posX >= tank.lastX && tank.posY >= tank.lastY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX >= tank.lastX && tank.posY <= tank.lastY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[3];
                    other.posX += bulletVelocities[2];
                }
            }

            return 1;
        } else if (left >= otherLeft && left <= otherLeft + other.hitSize && top + tank.hitSize >= otherTop && top + tank.hitSize <= otherTop + other.hitSize) {
            if (tank.posX < tank.lastX && tank.posY == tank.lastY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                    other.heading = 3;
                }
            } else if (tank.posX == tank.lastX && tank.posY > tank.lastY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.lastY;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX <= tank.lastX && tank.posY <= tank.lastY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            } else if (tank.posX >= tank.lastX && tank.posY >= tank.lastY) {
                tank.posX += bulletVelocities[0];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[8], other.posY) == 0) {
                    other.posX += bulletVelocities[8];
                    other.posY = other.lastY;
                } else {
                    other.posY += bulletVelocities[7];
                    other.posX += bulletVelocities[6];
                }
            } else if (tank.posX <= tank.lastX && tank.posY >= tank.lastY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            }

            return 1;
        } else if (left + tank.hitSize >= otherLeft && left + tank.hitSize <= otherLeft + other.hitSize && top + tank.hitSize >= otherTop && top + tank.hitSize <= otherTop + other.hitSize) {
            if (tank.posX > tank.lastX && tank.posY == tank.lastY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[3];
                    other.posX += bulletVelocities[2];
                }
            } else if (tank.posX == tank.lastX && tank.posY > tank.lastY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.lastY;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX <= tank.lastX && tank.posY >= tank.lastY) {
                tank.posX += bulletVelocities[8];
                tank.posY = tank.lastY;
                if (isBlocked(other.posX + bulletVelocities[0], other.posY) == 0) {
                    other.posX += bulletVelocities[0];
                    other.posY = other.lastY;
                } else {
                    other.posY += bulletVelocities[11];
                    other.posX += bulletVelocities[10];
                }
            } else if (tank.posX >= tank.lastX && tank.posY <= tank.lastY) {
                tank.posY += bulletVelocities[13];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[5]) == 0) {
                    other.posY += bulletVelocities[5];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[3];
                    other.posX += bulletVelocities[2];
                }
            } else if (tank.posX >= tank.lastX && tank.posY >= tank.lastY) {
                tank.posY += bulletVelocities[5];
                tank.posX = tank.lastX;
                if (isBlocked(other.posX, other.posY + bulletVelocities[13]) == 0) {
                    other.posY += bulletVelocities[13];
                    other.posX = other.lastX;
                } else {
                    other.posY += bulletVelocities[15];
                    other.posX += bulletVelocities[14];
                }
            }

            return 1;
        } else {
            return 0;
        }
    }

    // Returns 1 if any of the four map tiles under the corners of a tank at (x, y) is solid.
    static int isBlocked(int x, int y) {
        int topLeft = ((y >> 8) - 3 >> 3 << 5) + ((x >> 8) - 5 >> 3);
        int topRight = ((y >> 8) - 3 >> 3 << 5) + ((x >> 8) + 5 >> 3);
        int bottomLeft = ((y >> 8) + 3 >> 3 << 5) + ((x >> 8) - 5 >> 3);
        int bottomRight = ((y >> 8) + 3 >> 3 << 5) + ((x >> 8) + 5 >> 3);
        if (mapCell(topLeft) != 0) {
            return 1;
        } else if (mapCell(topRight) != 0) {
            return 1;
        } else if (mapCell(bottomLeft) != 0) {
            return 1;
        } else {
            return mapCell(bottomRight) != 0 ? 1 : 0;
        }
    }

    // Slides the tank around a blocking tile corner; returns 1 if a solid tile was hit without changing direction.
    static int redirectAtTile(int axis, SoundChannel tank) {
        int oldDirection = tank.heading;
        int topLeft = ((tank.posY >> 8) - 3 >> 3 << 5) + ((tank.posX >> 8) - 5 >> 3);
        int topRight = ((tank.posY >> 8) - 3 >> 3 << 5) + ((tank.posX >> 8) + 5 >> 3);
        int bottomLeft = ((tank.posY >> 8) + 3 >> 3 << 5) + ((tank.posX >> 8) - 5 >> 3);
        int bottomRight = ((tank.posY >> 8) + 3 >> 3 << 5) + ((tank.posX >> 8) + 5 >> 3);
        if (mapCell(topLeft) != 0) {
            if (tank.heading != 1 && tank.heading != 3 && tank.heading != 5 && tank.heading != 7) {
                // Axis 0 restores posX from lastX; any other value restores posY from lastY.
                // The slide always nudges along the axis that is not restored.
                if (axis == 0) {
                    if (topLeft + 1 == topRight && mapCell(topLeft - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft - 32) == 0 || mapCell(topLeft - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 5;
                    } else if (topLeft + 1 == topRight && mapCell(bottomLeft + 32) == 0) {
                        tank.posY += bulletVelocities[5];
                        tank.heading = 3;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomLeft + 32) == 0 || mapCell(bottomLeft + 64) == 0)) {
                        tank.posY += bulletVelocities[5];
                        tank.heading = 3;
                    }

                    tank.posX = tank.lastX;
                } else {
                    if (topLeft + 1 == topRight && mapCell(topRight + 1) == 0) {
                        tank.posX += bulletVelocities[0];
                        tank.heading = 7;
                    } else if (topLeft + 2 == topRight && (mapCell(topRight) == 0 || mapCell(topRight + 1) == 0)) {
                        tank.posX += bulletVelocities[0];
                        tank.heading = 7;
                    } else if (topLeft + 1 == topRight && (mapCell(topLeft - 1) == 0 || mapCell(topLeft - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft) == 0 || mapCell(topLeft - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 5;
                    }

                    tank.posY = tank.lastY;
                }
            } else if (axis == 0) {
                tank.posX = tank.lastX;
            } else {
                tank.posY = tank.lastY;
            }

            if (oldDirection == tank.heading) {
                return 1;
            }
        }

        if (mapCell(topRight) != 0) {
            if (tank.heading != 1 && tank.heading != 3 && tank.heading != 5 && tank.heading != 7) {
                if (axis == 0) {
                    if (topLeft + 1 == topRight && mapCell(bottomRight - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 7;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight - 32) == 0 || mapCell(bottomRight - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 7;
                    } else if (bottomRight + 64 < mapCodes.length) {
                        if (topLeft + 1 == topRight && mapCell(bottomRight + 32) == 0) {
                            tank.posY += bulletVelocities[5];
                            tank.heading = 1;
                        } else if (topLeft + 2 == topRight && (mapCell(bottomRight + 32) == 0 || mapCell(bottomRight + 64) == 0)) {
                            tank.posY += bulletVelocities[5];
                            tank.heading = 1;
                        }
                    }

                    tank.posX = tank.lastX;
                } else {
                    if (topLeft + 1 == topRight && (mapCell(topLeft - 1) == 0 || mapCell(topLeft - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft) == 0 || mapCell(topLeft - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 5;
                    }

                    tank.posY = tank.lastY;
                }
            } else if (axis == 0) {
                tank.posX = tank.lastX;
            } else {
                tank.posY = tank.lastY;
            }

            if (oldDirection == tank.heading) {
                return 1;
            }
        }

        if (mapCell(bottomLeft) != 0) {
            if (tank.heading != 1 && tank.heading != 3 && tank.heading != 5 && tank.heading != 7) {
                if (axis == 0) {
                    if (topLeft + 1 == topRight && mapCell(topLeft - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 5;
                    } else if (topLeft + 2 == topRight && (mapCell(topLeft - 32) == 0 || mapCell(topLeft - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 5;
                    }

                    tank.posX = tank.lastX;
                } else {
                    if (topLeft + 1 == topRight && mapCell(bottomRight + 1) == 0) {
                        tank.posX += bulletVelocities[0];
                        tank.heading = 1;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight) == 0 || mapCell(bottomRight + 1) == 0)) {
                        tank.posX += bulletVelocities[0];
                        tank.heading = 1;
                    } else if (topLeft + 1 == topRight && (mapCell(bottomRight - 1) == 0 || mapCell(bottomRight - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 3;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight) == 0 || mapCell(bottomRight - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 3;
                    }

                    tank.posY = tank.lastY;
                }
            } else if (axis == 0) {
                tank.posX = tank.lastX;
            } else {
                tank.posY = tank.lastY;
            }

            if (oldDirection == tank.heading) {
                return 1;
            }
        }

        if (mapCell(bottomRight) != 0) {
            if (tank.heading != 1 && tank.heading != 3 && tank.heading != 5 && tank.heading != 7) {
                if (axis == 0) {
                    if (topLeft + 1 == topRight && mapCell(bottomRight - 32) == 0) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 7;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomRight - 32) == 0 || mapCell(bottomRight - 64) == 0)) {
                        tank.posY += bulletVelocities[13];
                        tank.heading = 7;
                    }

                    tank.posX = tank.lastX;
                } else {
                    if (topLeft + 1 == topRight && (mapCell(bottomLeft - 1) == 0 || mapCell(bottomLeft - 2) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 3;
                    } else if (topLeft + 2 == topRight && (mapCell(bottomLeft) == 0 || mapCell(bottomLeft - 1) == 0)) {
                        tank.posX += bulletVelocities[8];
                        tank.heading = 3;
                    }

                    tank.posY = tank.lastY;
                }
            } else if (axis == 0) {
                tank.posX = tank.lastX;
            } else {
                tank.posY = tank.lastY;
            }

            if (oldDirection == tank.heading) {
                return 1;
            }
        }

        return 0;
    }

    static void paintFrame() {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        String text = "";

        if (firstFrame == 1) {
            firstFrame = 0;
            startTime = System.currentTimeMillis();
        }


        canvas.yieldCpu();


        drawMap(GameCanvas.cameraX, GameCanvas.cameraY, 0);

        if (mode == 0) {
            for (int idx = 0; idx < blockCount; idx++) {
                if (blocks[idx][5] > 0 && blocks[idx][5] < 20) {
                    canvas.drawSpriteWorld(images[1], blocks[idx][0] >> 8, blocks[idx][1] >> 8, 16, 16, (304 - blocks[idx][4] * 16) / 128 * 16, 304 - blocks[idx][4] * 16 & 0x7F, 0);
                }
            }
        }


        for (int idx = 0; idx < 7; idx++) {

            if (targets[idx][5] == 1) {

                if (targets[idx][4] >= 40 && targets[idx][4] <= 43) {

                    canvas.drawSpriteWorld(images[1], (targets[idx][0] >> 8) - 8, (targets[idx][1] >> 8) - 8, 16, 16, 16, 96, 0);

                } else {

                    int tile = targets[idx][4] << 4;

                    canvas.drawSpriteWorld(images[1], (targets[idx][0] >> 8) - 8, (targets[idx][1] >> 8) - 8, 16, 16, tile / 128 * 16, tile & 0x7F, 0);

                }

            }

        }


        if (mode == 5) {

            canvas.drawSpriteWorld(images[1], (itemX >> 8) - 8, (itemY >> 8) - 8, 16, 16, 16, 112, 0);

        }


        if (mode == 4) {

            drawTileGrid();

        }


        if (mode == 2 && bosses[1].posY >> 8 > 396) {

            canvas.drawSpriteWorld(images[7], 96, 400, 48, 16, 0, 16, 0);

        }


        // The bosses

        if (mode == 4 || mode == 2 || mode == 6 || mode == 0) {

            drawBosses(1);

        }


        // The bullets
        for (int idx = 0; idx < 16; idx++) {
            if (bullets[idx][5] != 0) {

                if (bullets[idx][4] == 0 || bullets[idx][4] == 4) {

                    // directions[(dir+2)&7] gives the frame column and the flip. Example: dir 3 uses
                    // entry 5 {3,1}, so column 80 with flip 1.
                    canvas.drawSpriteWorld(images[0], (bullets[idx][0] >> 8) - 4, (bullets[idx][1] >> 8) - 4, 8, 8, 56 + (directions[(bullets[idx][6] + 2) & 7][0] << 3), 36, directions[(bullets[idx][6] + 2) & 7][1]);

                }


                if (bullets[idx][4] == 2) {

                    canvas.drawSpriteWorld(images[0], (bullets[idx][0] >> 8) - 4, (bullets[idx][1] >> 8) - 4, 8, 8, 56 + (directions[(bullets[idx][6] + 2) & 7][0] << 3), 44, directions[(bullets[idx][6] + 2) & 7][1]);

                }

            }


            if (colorMaps[idx][2] != 0) {

                if (colorMaps[idx][3] == 0 || colorMaps[idx][3] == 4) {

                    canvas.drawSpriteWorld(images[7], colorMaps[idx][0] - 4, colorMaps[idx][1] - ((8 - colorMaps[idx][2]) >> 1), 8, 8, 48, ((8 - colorMaps[idx][2]) >> 1) << 3, 0);

                }


                if (colorMaps[idx][3] == 1) {

                    canvas.drawSpriteWorld(images[8], (colorMaps[idx][0] - 16) + 5, colorMaps[idx][1] - 8, 22, 16, 0, (4 - colorMaps[idx][2]) << 4, 0);

                }


                if (colorMaps[idx][3] == 2) {

                    canvas.drawSpriteWorld(images[12], colorMaps[idx][0] - 4, colorMaps[idx][1] - 4, 8, 8, (6 - colorMaps[idx][2]) >> 1 << 3, 0, 0);

                }

            }

        }

        if (mode == 1 || mode == 5 && flags[1] == 1) {

            // cutsceneTimer counts down once per paint. Above 15 it focuses target 1, 11..15 target
            // 2 and 6..10 target 3; at 5 or below it focuses the active tank.
            if (cutsceneTimer > 0) {

                if (cutsceneTimer > 5) {

                    focusTarget = 3;

                }


                if (cutsceneTimer > 10) {

                    focusTarget = 2;

                }


                if (cutsceneTimer > 15) {

                    focusTarget = 1;

                }


                if (flags[3] == 1) {

                    // Both player tanks get status 4 for the whole countdown.
                    sprites[activeIndex].status = 4;

                    sprites[activeIndex ^ 1].status = 4;

                }


                if (cutsceneTimer > 5) {

                    spotlightX = (targets[focusTarget][0] >> 8) - GameCanvas.cameraX;

                    spotlightY = (targets[focusTarget][1] >> 8) - GameCanvas.cameraY;

                } else {

                    spotlightX = (sprites[activeIndex].posX >> 8) - GameCanvas.cameraX;

                    spotlightY = (sprites[activeIndex].posY >> 8) - GameCanvas.cameraY;

                }


                if (cutsceneTimer % 5 == 0) {

                    if (cutsceneTimer > 5) {

                        spawnEffect(targets[focusTarget][0] >> 8, targets[focusTarget][1] >> 8, 1);

                        targets[focusTarget][5] = 2;

                        targets[targets[focusTarget][4] + 3 - 40][5] = 2;

                    } else {

                        spawnEffect(sprites[activeIndex].posX >> 8, sprites[activeIndex].posY >> 8, 1);

                    }

                }


                cutsceneTimer--;


                if (cutsceneTimer == 0) {

                    if (flags[3] == 1) {
                        mode++;

                        saveRecords();
                        // Reset the game state.
                        briefingLoaded = 0;
                        flags[0] = 0;
                        flags[1] = 0;
                        flags[2] = 0;
                        flags[3] = 0;
                        flags[4] = 0;
                        // Start loading the new level.
                        stateAfterLoading = 1;
                        nextScreenState = 2;
                        screenState = 3;
                        canvas.flushScreen();

                        menuPage = PAGE_BRIEFING;

                        // images[2] and images[11] are loaded after freeGameImages, so these two
                        // come from imagePaths[2] and imagePaths[11] for the new stage.
                        freeGameImages();

                        images[2] = canvas.loadSprite(images[2], imagePaths[2]);

                        images[11] = canvas.loadSprite(images[11], imagePaths[11]);

                    } else {

                        flags[0] = 0;

                        flags[1] = 0;

                        flags[2] = 0;

                        flags[3] = 0;

                        flags[4] = 0;


                        freeGameImages();

                        loadMenuImages();

                        screenState = 1;

                        menuPage = PAGE_MAIN_MENU;

                    }

                }

            } else {

                spotlightX = (sprites[activeIndex].posX >> 8) - GameCanvas.cameraX;

                int centerY = (sprites[activeIndex].posY >> 8) - GameCanvas.cameraY;

                spotlightY = centerY + (GameCanvas.screenHeight - GameCanvas.viewHeight >> 1);

            }


            // 84x84 spotlight window around (spotlightX, spotlightY). right is +41 because the right
            // corners are drawn from spotlightX-1 and are 42 wide.
            top = spotlightY - 42;

            bottom = spotlightY + 42;

            left = spotlightX - 42;

            right = spotlightX + 41;

        }



        for (int idx = 0; idx < spriteCount; idx++) {

            // Only tanks whose pixel position falls on screen are drawn. A status of 4 hides a
            // tank, except in mode 1 and except for the two player tanks in mode 6.
            if (sprites[idx].status > 0 && pointInRect((sprites[idx].posX >> 8) - GameCanvas.cameraX, (sprites[idx].posY >> 8) - GameCanvas.cameraY, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight) == 1) {

                if (mode == 6) {

                    if (idx < 2) {

                        if (bosses[0].moving == 0) {

                            drawUnit((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                        }

                    } else if (sprites[idx].status != 4) {

                        drawUnit((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                    }

                } else if (mode == 1) {

                    drawUnit((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                } else if (sprites[idx].status != 4) {

                    drawUnit((sprites[idx].posX >> 8) - 9, ((sprites[idx].posY >> 8) - 4) - 9, idx);

                }


            } else if (idx >= 2 && sprites[idx].status > -6 && sprites[idx].status < 0) {

                canvas.drawSpriteWorld(images[1], (sprites[idx].posX >> 8) - 8, ((sprites[idx].posY >> 8) - 4) - 8, 16, 16, 32, 16, 0);

            }

        }


        if (mode == 6 || mode == 3 || mode == 5) {

            drawBosses(2);

            for (int idx = 0; idx < 16; idx++) {

                if (colorMaps[idx][2] != 0) {

                    if (colorMaps[idx][3] == 2) {

                        canvas.drawSpriteWorld(images[12], colorMaps[idx][0] - 4, colorMaps[idx][1] - 4, 8, 8, (6 - colorMaps[idx][2]) >> 1 << 3, 0, 0);

                    } else if (colorMaps[idx][3] == 1) {

                        canvas.drawSpriteWorld(images[8], (colorMaps[idx][0] - 16) + 5, colorMaps[idx][1] - 8, 22, 16, 0, (4 - colorMaps[idx][2]) << 4, 0);

                    }

                }

            }

        }



        for (int idx = 0; idx < 6; idx++) {

            bosses[idx].frame = bosses[idx].frame ^ 1;

        }



        if (mode == 1 || mode == 5 && flags[1] == 1) {

            if (itemPresent == 1) {

                canvas.drawSpriteWorld(images[1], (itemX >> 8) - 8, (itemY >> 8) - 8, 16, 16, 16, 80, 0);

            }


            // Everything outside the spotlight is blacked out.
            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, top, -16777216);

            GameCanvas.fillRect(0, bottom, GameCanvas.screenWidth, GameCanvas.screenHeight - bottom, -16777216);

            GameCanvas.fillRect(0, top, left, bottom - top, -16777216);

            GameCanvas.fillRect(right, top, GameCanvas.screenWidth - right, bottom - top, -16777216);

            canvas.drawSpriteFlipped(images[3], spotlightX - 42, spotlightY - 42, 42, 42, 0, 0, 0);

            canvas.drawSpriteFlipped(images[3], spotlightX - 42, spotlightY, 42, 42, 0, 0, 2);

            canvas.drawSpriteFlipped(images[3], spotlightX - 1, spotlightY - 42, 42, 42, 0, 0, 1);

            canvas.drawSpriteFlipped(images[3], spotlightX - 1, spotlightY, 42, 42, 0, 0, 3);

        }



        for (int idx = 0; idx < 16; idx++) {

            if (bullets[idx][5] != 0 && bullets[idx][4] == 1) {

                // cornerTable[7 - bullets[idx][5]] needs bullets[idx][5] in 0..7, which gives frames
                // 0,1,1,2,2,1,1,0.
                int tile = (bullets[idx][9] / 3) >> 11;

                canvas.drawSpriteWorld(images[7], (bullets[idx][0] >> 8) - 8, ((bullets[idx][1] >> 8) - tile) - 8, 16, 16, cornerTable[7 - bullets[idx][5]] << 4, 0, 0);

            }

        }



        if (sprites[activeIndex].slotIndex != -1 && sprites[activeIndex].weapon == 4) {

            canvas.drawSpriteFlipped(images[1], turretMarkerX - 8, turretMarkerY - 8, 16, 16, 0, 48, 0);

        }


        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, (GameCanvas.screenHeight - GameCanvas.viewHeight) >> 1, -16777216);

        GameCanvas.fillRect(0, GameCanvas.screenHeight - ((GameCanvas.screenHeight - GameCanvas.viewHeight) >> 1), GameCanvas.screenWidth, (GameCanvas.screenHeight - GameCanvas.viewHeight) >> 1, -16777216);



        if (mode == 0) {

            if (popupPhase == 0) {

                timeLeft = timeLimit - ((System.currentTimeMillis() - startTime) / 1000L);

            }


            if (timeLeft >= 0L && popupPhase == 0 && flags[1] != 1) {

                drawText("" + timeLeft, GameCanvas.screenWidth >> 1, 5, 2);

            }

        }


        if (mode == 5 && flags[2] == 1) {

            if (popupPhase == 0 && cutsceneTimer == 0) {

                timeLeft = timeLimit - ((System.currentTimeMillis() - startTime) / 1000L);

            }


            if (timeLeft >= 0L && popupPhase == 0) {

                drawText("" + timeLeft, GameCanvas.screenWidth >> 1, 5, 2);

            }

        }



        if (weaponSwitchLocked == 0) {

            int weaponIconFrame;

            if (sprites[activeIndex].weapon < 20) {

                weaponIconFrame = sprites[activeIndex].weapon << 4;

            } else {

                weaponIconFrame = 0;

            }


            canvas.drawSpriteFlipped(images[1], GameCanvas.screenWidth - 1 - 16, 1, 16, 16, 16, 64, 0);

            // The icon slot background is drawn first and the item frame over it. Example: weapon 3
            // gives 48, so column 0, row 48.
            canvas.drawSpriteFlipped(images[1], GameCanvas.screenWidth - 1 - 16, 1, 16, 16, (weaponIconFrame / 128) * 16, weaponIconFrame & 0x7F, 0);

            int followIconFrame;

            if (sprites[activeIndex].following == 0) {

                followIconFrame = 160;

            } else {

                followIconFrame = 176;

            }


            canvas.drawSpriteFlipped(images[1], GameCanvas.screenWidth - 1 - 32, 1, 16, 16, 16, 64, 0);

            canvas.drawSpriteFlipped(images[1], GameCanvas.screenWidth - 1 - 32, 1, 16, 16, (followIconFrame / 128) * 16, followIconFrame & 0x7F, 0);



            if (activeIndex == 0) {

                if (twoTanks == 1) {

                    drawPlayerStatus(9, 5, 1, sprites[1].health);

                }

                drawPlayerStatus(1, 1, 0, sprites[0].health);

            } else {

                drawPlayerStatus(9, 5, 0, sprites[0].health);

                if (twoTanks == 1) {
                    drawPlayerStatus(1, 1, 1, sprites[1].health);

                }

            }


            if (activeIndex == 1) {

                drawText("JUNIOR", 1, 28, 1);

                if (sprites[1].weapon < 4) {

                    drawText("" + sprites[1].ammo[sprites[1].weapon], GameCanvas.screenWidth - 1 - 16, 20, 1);

                }

            } else {

                drawText("RAGMAN", 1, 28, 1);

                if (sprites[0].weapon < 4 || sprites[0].weapon == 6) {

                    drawText("" + sprites[0].ammo[sprites[0].weapon], GameCanvas.screenWidth - 1 - 16, 20, 1);

                }

            }

        } else {

            if (twoTanks == 1) {

                drawPlayerStatus(-14, (GameCanvas.screenHeight - ((GameCanvas.screenHeight - GameCanvas.viewHeight) >> 1)) - 23, 1, sprites[1].health);

            }

            drawPlayerStatus(-22, (GameCanvas.screenHeight - ((GameCanvas.screenHeight - GameCanvas.viewHeight) >> 1)) - 27, 0, sprites[0].health);

        }



        if (sprites[activeIndex].weapon < 4) {

            drawText("" + sprites[activeIndex].ammo[sprites[activeIndex].weapon], GameCanvas.screenWidth - 1 - 16, 20, 1);

        }


        if (mode != 0 && (sprites[activeIndex].health < 5 || sprites[activeIndex ^ 1].health < 5) && frameCount % 2 == 0) {

            text = labels[4][4] + "!";

            drawText(text, (GameCanvas.screenWidth >> 1) - (text.length() << 2), GameCanvas.screenHeight - 25, 1);

        }



        if (markerHint > 1 && frameCount % 2 == 0) {

            drawText(labels[4][2], (GameCanvas.screenWidth >> 1) - (labels[4][2].length() << 2), GameCanvas.screenHeight - 17, 1);

            drawText(labels[4][7], (GameCanvas.screenWidth >> 1) - (labels[4][7].length() << 2), GameCanvas.screenHeight - 9, 1);

        } else if (markerHint == 1 && frameCount % 2 == 0) {

            drawText(labels[4][3], (GameCanvas.screenWidth >> 1) - (labels[4][3].length() << 2), GameCanvas.screenHeight - 17, 1);

            drawText(labels[4][8], (GameCanvas.screenWidth >> 1) - (labels[4][8].length() << 2), GameCanvas.screenHeight - 9, 1);

        }

    }



    static void drawBosses(int pass) {

        int spare2 = 0;

        int spare3 = 0;

        int spare4 = 0;

        int spare5 = 0;

        int spare6 = 0;

        int spare7 = 0;

        int spare8 = 0;

        int spare9 = 0;

        int spare10 = 0;

        int spare11 = 0;

        int spare12 = 0;


        for (int boss = 0; boss < 6; boss++) {

            if (bosses[boss].status != 0) {

                if (bosses[boss].kind == 0 && pass == 2) {

                    if (mode == 3) {

                        if ((distanceSquared(bosses[1].posX, bosses[1].posY, bosses[1].waypointX[0], bosses[1].waypointY[0]) >> 8) != 0) {

                            overlayOffsetX = 16;

                            overlayOffsetY = 8;

                        } else {

                            overlayOffsetX = 4;

                            overlayOffsetY = 2;

                        }

                    } else {

                        int stageDiff = bosses[boss].waypointIndex - bosses[boss].pathStart;

                        if (stageDiff < 4) {

                            overlayOffsetX = stageDiff << 3;

                            overlayOffsetY = stageDiff << 2;

                        } else {

                            overlayOffsetX = 16;

                            overlayOffsetY = 8;

                        }

                    }


                    if (bosses[boss].timer < 5) {

                        bosses[boss].timer = 7;

                    }


                    if (bosses[boss].moving == 1) {

                        canvas.drawSpriteWorld(images[6], ((bosses[boss].posX >> 8) - 8) - overlayOffsetX, ((bosses[boss].posY >> 8) - 13) + overlayOffsetY, 8, 26, 0, 71, 0);

                        canvas.drawSpriteWorld(images[6], (bosses[boss].posX >> 8) - overlayOffsetX, ((bosses[boss].posY >> 8) - 13) + overlayOffsetY, 8, 26, 0, 71, 1);

                    }


                    canvas.drawSpriteWorld(images[6], (bosses[boss].posX >> 8) - 14, (bosses[boss].posY >> 8) - 20, 14, 41, 0, 0, 0);

                    canvas.drawSpriteWorld(images[6], bosses[boss].posX >> 8, (bosses[boss].posY >> 8) - 20, 14, 41, 0, 0, 1);

                    if (bosses[boss].moving == 1 && frameCount % 2 == 0) {

                        canvas.drawSpriteWorld(images[6], (bosses[boss].posX >> 8) - 14, (bosses[boss].posY >> 8) - 22, 14, 40, 0, 41, 0);

                        canvas.drawSpriteWorld(images[6], bosses[boss].posX >> 8, (bosses[boss].posY >> 8) - 22, 14, 40, 0, 41, 1);

                    }

                }



                if (bosses[boss].kind == 1) {

                    canvas.drawSpriteWorld(images[5], (bosses[boss].posX >> 8) - 13, (bosses[boss].posY >> 8) - 19, 13, 36, 0, 0, 0);

                    canvas.drawSpriteWorld(images[5], bosses[boss].posX >> 8, (bosses[boss].posY >> 8) - 19, 13, 36, 0, 0, 1);

                }



                if (bosses[boss].kind == 2) {

                    canvas.drawSpriteWorld(images[5], bosses[boss].posX >> 8, bosses[boss].posY >> 8, 5, 38, 13, 0, 0);

                    canvas.drawSpriteWorld(images[5], (bosses[boss].posX >> 8) + 5, bosses[boss].posY >> 8, 5, 38, 13, 0, 1);

                }



                if (bosses[boss].kind == 3) {

                    canvas.drawSpriteWorld(images[4], (bosses[boss].posX >> 8) - 11, (bosses[boss].posY >> 8) - 13, 11, 26, 0, 0, 0);

                    canvas.drawSpriteWorld(images[4], bosses[boss].posX >> 8, (bosses[boss].posY >> 8) - 13, 11, 26, 0, 0, 1);

                }



                if (bosses[boss].kind == 4 && pass == 1) {

                    canvas.drawSpriteWorld(images[4], (bosses[boss].posX >> 8) - 14, (bosses[boss].posY >> 8) - 19, 14, 34, 0, 26, 0);

                    canvas.drawSpriteWorld(images[4], bosses[boss].posX >> 8, (bosses[boss].posY >> 8) - 19, 14, 34, 0, 26, 1);

                }



                if (slots[0].present != 0) {

                    int[] offsets = {0x8200, 0, 0x8000, 0x1600, 0x7A00, 0x2C00,

                            0x7000, 0x4100, 0x6300, 0x5300, 0x5300, 0x6300,

                            0x4100, 0x7000, 0x2C00, 0x7A00, 0x1600, 0x8000,

                            0, 0x8200, -5632, 0x8000, -11264, 0x7A00, -16640, 0x7000,

                            -21248, 0x6300, -25344, 0x5300, -28672, 0x4100, -31232, 0x2C00,

                            -32768, 0x1600, -33280, 0, -32768, -5632, -31232, -11264,

                            -28672, -16640, -25344, -21248, -21248, -25344, -16640, -28672,

                            -11264, -31232, -5632, -32768, 0, -33280, 5632, -32768,

                            11264, -31232, 16640, -28672, 21248, -25344, 25344, -21248,

                            28672, -16640, 31232, -11264, 32768, -5632};

                    turretMarkerX = ((slots[0].posX >> 8) - GameCanvas.cameraX) + (offsets[slots[0].angle << 1] >> 8);

                    turretMarkerY = ((slots[0].posY >> 8) - GameCanvas.cameraY) + (offsets[(slots[0].angle << 1) + 1] >> 8);


                    // A marker outside the view is clipped to its edge along the line from the slot. The
                    // clip divides by the marker's x distance from the slot, so it is skipped where the
                    // marker stands straight above or below it.
                    if (turretMarkerX > GameCanvas.viewWidth && turretMarkerX != (slots[0].posX >> 8) - GameCanvas.cameraX) {

                        int slotX = (slots[0].posX >> 8) - GameCanvas.cameraX;

                        int slotY = (slots[0].posY >> 8) - GameCanvas.cameraY;

                        int prevX = turretMarkerX;

                        int prevY = turretMarkerY;

                        int viewW = GameCanvas.viewWidth;

                        int viewTop = GameCanvas.offsetY;

                        int viewW2 = GameCanvas.viewWidth;

                        int viewBottom = GameCanvas.offsetY + GameCanvas.viewHeight;

                        // With viewW equal to viewW2 the edge is the vertical line x = viewWidth,
                        // and ratio is the 8.8 fraction of the slot-to-marker segment that lies
                        // before that edge. Example: slotX 100, prevX 300, viewWidth 240 gives
                        // ratio (140<<8)/200 = 179, so turretMarkerX = 100 + (179*200 >> 8) = 239.
                        int ratio = (((viewW2 - viewW) * (slotY - viewTop) - ((viewBottom - viewTop) * (slotX - viewW))) << 8) / (((viewBottom - viewTop) * (prevX - slotX)) - ((viewW2 - viewW) * (prevY - slotY)));

                        turretMarkerX = slotX + ((ratio * (prevX - slotX)) >> 8);

                        turretMarkerY = slotY + ((ratio * (prevY - slotY)) >> 8);

                    }



                    if (turretMarkerX <= 0 && turretMarkerX != (slots[0].posX >> 8) - GameCanvas.cameraX) {

                        int slotX = (slots[0].posX >> 8) - GameCanvas.cameraX;

                        int slotY = (slots[0].posY >> 8) - GameCanvas.cameraY;

                        int prevX = turretMarkerX;

                        int prevY = turretMarkerY;

                        int zeroX = 0;

                        int viewTop2 = GameCanvas.offsetY;

                        int zeroY = 0;

                        int viewBottom2 = GameCanvas.offsetY + GameCanvas.viewHeight;

                        int ratio2 = (((zeroY - zeroX) * (slotY - viewTop2) - ((viewBottom2 - viewTop2) * (slotX - zeroX))) << 8) / (((viewBottom2 - viewTop2) * (prevX - slotX)) - ((zeroY - zeroX) * (prevY - slotY)));

                        turretMarkerX = slotX + ((ratio2 * (prevX - slotX)) >> 8);

                        turretMarkerY = slotY + ((ratio2 * (prevY - slotY)) >> 8);

                    }



                    int shotYNow = turretMarkerY;

                    // Clamping Y by 8 keeps the 16x16 marker, drawn later at turretMarkerX-8, turretMarkerY-8,
                    // inside the view band. X is not clamped here.
                    if (shotYNow > (GameCanvas.offsetY + GameCanvas.viewHeight) - 8) {

                        turretMarkerY = (GameCanvas.offsetY + GameCanvas.viewHeight) - 8;

                    }


                    int shotY3 = turretMarkerY;

                    if (shotY3 < GameCanvas.offsetY + 8) {

                        turretMarkerY = GameCanvas.offsetY + 8;

                    }

                }

            }

        }

    }



    /**
     * obstacle[4] == 0 runs once: it spawns twelve effects on a 3x4 grid spaced 14 by 9, then
     * sets -1 so it never repeats. A positive value draws the grid each frame, switching between
     * rows 39 and 48.
     */
    static void drawTileGrid() {

        if (obstacle[4] == 0) {

            if (frameCount % 4 == 0) {

                obstacle[5]++;

            }


            if (obstacle[5] > 2) {

                obstacle[5] = 2;

            }


            for (int row = 0; row < 4; row++) {

                for (int col = 0; col < 3; col++) {

                    spawnEffect((obstacle[0] >> 8) + (col * 14), (obstacle[1] >> 8) + (row * 9), 1);

                }

            }


            obstacle[4] = -1;

        }


        if (obstacle[4] > 0) {

            int frameRow;

            if (frameCount % 2 == 0) {

                frameRow = 39;

            } else {

                frameRow = 48;

            }


            for (int row = 0; row < 4; row++) {

                for (int col = 0; col < 3; col++) {

                    canvas.drawSpriteWorld(images[5], (obstacle[0] >> 8) + (col * 14), (obstacle[1] >> 8) + (row * 9), 14, 9, 0, frameRow, 0);

                }

            }

        }

    }

    // draws a frame of image 9 with a bar of (10 - health) lines beside it
    static void drawPlayerStatus(int screenX, int screenY, int playerIndex, int health) {
        canvas.drawSpriteFlipped(images[9], screenX, screenY, 32, 24, 0, playerIndex * 24, 0);
        // health 3 draws 7 lines, 2 pixels apart; health 10 or more draws none.
        for (int y = 0; y < 10 - health; y++) {
            GameCanvas.fillBetween(screenX + 26, (y << 1) + screenY + 2, screenX + 29, (y << 1) + screenY + 2, 0xff3f0000);
        }
    }

    static void drawUnit(int screenX, int screenY, int unitIndex) {
        // Addition binds before &, so this is (heading + 4) & 7: the opposite of the eight
        // directions, wrapped to 0..7.
        int px = facingFrames[sprites[unitIndex].heading + 4 & 7][0];
        int py = facingFrames[sprites[unitIndex].heading + 4 & 7][1];
        int frame = (px << 1) + (sprites[unitIndex].walkFrame & 1);
        if (unitIndex > 1) frame += 10;
        canvas.drawSpriteWorld(images[0], screenX + frameRects[frame][4] + 9, screenY + frameRects[frame][5],
                frameRects[frame][2] - frameRects[frame][0], frameRects[frame][3] - frameRects[frame][1],
                frameRects[frame][0], frameRects[frame][1], py);
    }


    static void saveRecords() {
        try {
            RecordStore.deleteRecordStore("V");
        }
        catch (RecordStoreException ignored) {
        }

        try {
            byte[] data;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(mode);
                dos.writeInt(soundSetting);
                dos.writeInt(languageChosen);
                dos.writeInt(langIndex);
                data = baos.toByteArray();
                dos.close();
            }
            catch (IOException ex) {
                throw new RecordStoreException();
            }

            try {
                saveStore = RecordStore.openRecordStore("V", true);
            }
            catch (RecordStoreException ignored) {
            }

            try {
                saveStore.setRecord(1, data, 0, data.length);
            }
            catch (RecordStoreException e) {
                try {
                    saveStore.addRecord(data, 0, data.length);
                }
                catch (RecordStoreException ignored) {
                }
            }

            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                }
                catch (RecordStoreException e) {
                }
                saveStore = null;
            }
        }
        catch (RecordStoreException ignored) {
        }
    }

    static void loadState() {
        byte[] data = null;
        try {
            saveStore = RecordStore.openRecordStore("V", true);
            data = saveStore.getRecord(1);
            if (data != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    mode = dis.readInt();
                    soundSetting = dis.readInt();
                    languageChosen = dis.readInt();
                    langIndex = dis.readInt();
                    dis.close();
                }
                catch (IOException e) {
                }
            }
        }
        catch (RecordStoreException e) {
        }

        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            }
            catch (RecordStoreException e) {
            }
            saveStore = null;
        }
    }

    static int nextRandom() {
        randomState = randomState * 1103515245 + 12345;
        return randomState / 65536 % 32768;
    }

}
