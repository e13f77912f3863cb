package MILE;

import javax.microedition.rms.RecordStore;

class GameEngine {
    static GameCanvas canvas;
    SoundHolder[] slots2 = {null, null, null, null};
    static byte soundFlag = 1;
    static byte firstFrame = 1;
    static int nextPhase = 0;
    static byte inputReady = 1;
    static byte hitFlag = 0;
    static int mapIndex = 0;
    static int lastIndex = 0;
    static int bufferSize = 0;
    static int activeIndex = 0;
    static int lastKey = 0;
    static int nextState = -1;
    static int nextPhase2 = -1;
    static int choiceFlag = 0;
    static int bonusFlag = 0;
    static int scoreTotal = 0;
    static int scoreLimit = 0;
    static int frameCount;
    static int evadeTimer = 0;
    static int spawnTimer = 0;
    static int idleTimer = 0;
    static int mode = 0;
    static int levelType = 3;
    static int bossDirection = -1;
    static int bonusTimer = 0;
    static int bonusTimer2 = 0;
    static int elapsedFrames = 0;
    static int activeCount = 0;
    static int targetX = 0;
    static int targetY = 0;
    static int winNumber = 0;
    static int moveX = 0;
    static int moveY = 0;
    static int difficulty2 = 0;
    static int bossFlag2 = 0;
    static int playerCount = 1;
    static int charCount = 0;
    static int bossStage = 1;
    static String[] hudLabels;
    static int blockCount = 0;
    static int hitCount = 0;
    static String[] nameStrings;
    static int langIndex = 0;
    static int cameraTileX = 0;
    static int cameraTileY = 0;
    static int gridCols = 13;
    static int pageSize = 5;
    static byte[][] tileData;
    static PlayerState[] bosses;
    static RotationState[] slots;
    static SoundChannel[] channels;
    static int[][] colorMaps;
    static int[][] layerOffsets;
    static int[] frameSchedule = new int[] {0x7000, 0x47000, 50 * 256, 41 * 256, 15, 0};
    static int[][] spawnPoints;
    static int[][] pathPoints;
    static BitBuffer[] cells;
    static final byte[] dirTable = new byte[] {0, 1, 2};
    static int limitHigh = 51200;
    static int center = 65536;
    static int fallSpeed = 1;
    static int maxHeight = 49152;
    static int maxHeight2 = 163840;
    static int cursor = 0;
    static byte[] flags = {0, 0, 0, 0, 0};
    static int pauseTimer = 0;
    static int frameOffset = 576;
    static long timeLeft = 0L;
    static long startTime = 0L;
    static long timeLimit = 30L;
    static int curX = 0;
    static int curY = 0;
    static byte pauseFlag = 0;
    static byte[] levelBuffer;
    static byte[][] mapData;
    static int comboCount = 0;
    static int bestScore = 0;
    static int groupState = 0;
    static int blockOffsetX = 25;
    static int blockOffsetY = 25;
    static int weaponType = 0;
    static int hitFlash = 0;
    static int flashX = 0;
    static int[] blocks;
    static int[] bullets;
    static int[] targets;
    static int flashY = 0;
    static int cameraZ = 0;
    static int shakeX = 0;
    static byte[] directionTable = new byte[] { 5,  6,  7,  4, 0,      0,  3,  2,  1};
    /**
     * Neighbour steps in a 64-wide grid, in the order E, SE, S, SW, W, NW, N, NE. tileOffsets
     * lists the same eight directions as x,y pairs.
     */
    static int[] offsetTable = new int[] { 1, 65, 64, 63, -1, -65, -64, -63  };
    static final int[] cornerTable = {0,1,1,2,2,1,1,0};
    static int[] bulletVelocities = new int[] {768, 0, 443, 443, 0, 768, -443, 443, -768, 0,
                                        	   -443, -443, 0, -768, 443, -443};
    /**
     * Sine at 22.5 degree steps, scaled so 32767 is 1.0; index 4 is 90 degrees.
     */
    static final short[] sinTable = new short[] {  0,12539, 23170, 30273, 32767, 30273, 23170, 12539, -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540 };
    static int[][] directions = new int[][] {{0,0},{1,0},{2,0},{3,0},{0,0},{3,1},{2,1},{1,1}} ;
    static int[][] cellOffsets = new int[][]{ {2,1},{1,1},{0,0},{1,0},{2,0},{3,0},{4,0},{3,1} }, 
			 roomRects=   new int[][] {    {0,0,8,16,-5,0},{9,0,17,16,-5,0},{0,17,9,33,-6,-2}, 
	   									{10,18,20,34,-5,-1},{21,18,34,34,-4,-1},{35,18,48,34,-4,-1},{0,35,10,50,-5,-1}, 
	   									{11,35,20,50,-6,-1}, { 66 , 0 , 75 , 14 ,-4,-1}, { 76 , 0 , 85 , 14,-4,-1}, 
	   									{18 , 0 , 28 , 17,-3 , 0 }, { 29 , 0 , 39 , 17,-3 , 0 }, { 40 , 0 , 51 , 16 ,-4,-1}, 
	   									{33 , 35 , 44 , 50,-4,-1}, { 52 , 0 , 65 , 16 ,-3,-1}, { 49 , 18 , 62 , 34,-2,-1}, 
	   									{21 , 35 , 32 , 50,-2,-1}, { 45 , 35 , 55 , 51,-3,-1}, {63,17,73,33,-3,-1}, {74,17,84,33,-3,-1}};
    static int shakeY = 0;
    static int endingPhase = 0;
    static int bossStage2 = 0;
    static int scrollX = 0;
    static int points = 0;
    static String[][] labels;
    static RecordStore saveStore;
    static int difficulty = 1;
    static int playerX = 0;
    static int randomState = 564356;
    static long lastTickTime = 0L;
    static int itemX1 = 2048;
    static int itemY1 = 512;
    static int itemX2 = 4096;
    static int itemY2 = 1024;
    static int cursorIndex = 0;
    static int comboCount3 = 0;
    static int tickCounter = 0;
    static int selectedOption = 0;
    static int selectedMonster = -1;
    static int introCursor = 0;
    static byte[] packedData;
    static byte[] fileBuffer;
    /**
     * Bit n of each entry decides whether the image at the same index in imagePaths loads in mode
     * n. 255 loads it in modes 0 to 7.
     */
    static int[] spriteMask = {255, 255, 255, 34, 69, 16, 72, 255, 255, 255, 33, 255, 255};
    static String[] imagePaths = {"/G/p", "/G/o", "/F/new_w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i",
            "/F/q", "/G/v"};
    static final short[] tileOffsets = new short[] {32,0,32,32,0,32,-32,32,-32,0,-32,-32,0,-32,32,-32 };
    static Sprite[] tileSprites;
    static Sprite[] images;
    static Sprite logoImage;
    static Sprite backgroundImage;
    static Sprite menuImage;
    static Sprite cursorImage;
    static Sprite mapImage;
    static int optionFlag = 0;
    static int saveSlot = 4;
    static int exitStage = 0;
    static int fadeState = -1;
    static int iconCount = 0;
	 
          void attach(GameCanvas c) {
        canvas=c;
        enterState();
        
    }
    static void paint(GameCanvas c) {

        drawFrame();
    }

    static void tick(GameCanvas c) {
        updateState();    
        
        }
    
     void enterState() {
        nextState = nextPhase2;
        // frameCount restarts on every state change, so the timings in drawIntro count from the
        // state's entry.
        frameCount = 0;
        // -1 is the first entry: assets load once and the machine starts in state 0.
        if (nextState == -1) {
            loadAssets();
            nextState = 0;
        }
        
        if (nextState == 1)  { loadMenuImages(); }
        
        if (nextState == 2)  { loadTileSprites(); } 
     }
    
    static void drawFrame()
    {
    	
        // -16777216 is opaque black (0xFF000000). States 0 and 2 paint their own full background.
        if ((nextState != 0) && (nextState != -1) && (nextState != 2))  { canvas.drawLine(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-16777216); }
        if(nextState==0)  { drawIntro(); }
        else if(nextState==3) { showSplash(); }
        else if(nextState==1) { drawMenu(); }
        else if(nextState==2) { drawGame(); }
        else if(nextState==5) { renderFrame(); }
        frameCount++;
    }
    
    static void updateState()
    {
          if (nextState == 1 )  { freeMenuImages(); }
         
        if (nextState == 2 ) {  reloadImages();  if( 1==1 ) {  cursorImage =canvas.freeSprite(cursorImage);}   }
       
     }
         
    static void loadAssets() {
    	
        canvas.yieldCpu();
        backgroundImage = canvas.loadSprite( backgroundImage,"/F/s");
         if( 1==1 ) {  cursorImage = canvas.loadSprite(cursorImage,"/F/f"); }
        canvas.yieldCpu();
        canvas.setupView();
        
    			loadState();
    			
    
    			canvas.onTick();
    
 
    	canvas.loadDefaultSound();
    
    	// difficulty is passed here only after loadState has run.
    	canvas.setSoundEnabled(difficulty);
    	canvas.yieldCpu();
    	logoImage = canvas.loadSprite( logoImage,"/F/h");
    
}

    static void drawIntro() {
    	
    	// The intro shows three screens of 2*fps frames each, cut from rows 0, 86 and 140 of
    	// backgroundImage. (screenWidth - 120) >> 1 centres the 120 px width, e.g. x 28 on a 176
    	// px screen.
    	if(frameCount<2*GameCanvas.fps)
        {
            canvas.drawLine(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-1);
             canvas.drawSpriteFlipped(backgroundImage,(GameCanvas.screenWidth - 120) >> 1, (GameCanvas.screenHeight >> 1)-43,
                               		 120, 43*2, 0, 0,0);
        }
        else if(frameCount<4*GameCanvas.fps)
        {
            canvas.drawLine(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-7491884);
             canvas.drawSpriteFlipped(backgroundImage,(GameCanvas.screenWidth - 120) >> 1,(GameCanvas.screenHeight -54) >> 1,
			                      120, 54, 0, 2*43,0);
        }
        else    if(frameCount<6*GameCanvas.fps)
        {
            canvas.drawLine(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-1);
             canvas.drawSpriteFlipped(backgroundImage,(GameCanvas.screenWidth - 120) >> 1,(GameCanvas.screenHeight-13) >> 1,
			                          120, 27, 0,70*2,0);     
        }    
        
          // The check is strict, so the frame at exactly 6*fps draws nothing new.
          if(frameCount>6*GameCanvas.fps )
        {
            choiceFlag = 0;
            nextPhase2=1;
	        nextState=3;
	        canvas.flushScreen();
		          // backgroundImage is released here because the intro was its only user.
		          backgroundImage = canvas.freeSprite(backgroundImage);
	        startLevel();
        }
    }

     
     static void loadMenuImages() {
    	
    	menuImage = canvas.loadSprite(menuImage,"/F/t");
    	
    	
    	exitStage=0;  
        
    	  optionFlag = 0; if (mode == 0) optionFlag = 1;
    	  // images must already exist, and startLevel creates it on leaving the intro.
    	  images[2] = canvas.loadSprite(images[2],imagePaths[2]);
    	    images[11] = canvas.loadSprite(images[11],imagePaths[11]);
    }
    static void freeMenuImages() {
    	menuImage =canvas.freeSprite(menuImage);
    	images[2] = canvas.freeSprite(images[2]);
    images[11] = canvas.freeSprite(images[11]);
     }
    
     static void loadTileSprites() {
    	    // Menu sprites are released before the tile sheets load.
    	    freeMenuImages();
    	int count2 = 0, i, j, k,t, anim = 0;
    	byte[] tiles = new byte[128];
    	
    	if (hitFlag == 0)
    	{

    	
    	// collect the distinct tile ids used by the map
    	for (j = 0; j < cameraTileY; j++) for (i = 0; i < cameraTileX; i++)
    	{
    		 k = 1;
    		// Every id is decremented in place, so this block must run only once per loaded map; a
    		// second pass would shift the ids again.
    		mapData[j][i]--;
    		
    		// Setting t to count2 ends the search at the first match; k = 0 marks the id as
    		// already collected.
    		for (t = 0; t < count2; t++) if (mapData[j][i] == tiles[t]) { t = count2; k = 0; }
    		if  (k == 1)
    		{
    			// tiles holds 128 ids, so a map may use at most 128 distinct ids before this index
    			// overflows.
    			tiles[ count2] = mapData[j][i];
    		 	 count2++;
    		}
    	}
    		
    	iconCount = count2;
    
    	tileSprites = new Sprite[iconCount];
    
    
    		
    			mapImage = canvas.loadSprite(mapImage,"/G/1");
    
    
    		for ( t= 0; t < iconCount; t++)
    		{
    			tileSprites[t] = canvas.createSprite(tileSprites[t], 16,16);
    			// Bytes are signed in Java, so ids above 127 read as negative; adding 256 maps
    			// them back to 0..255, e.g. -1 becomes 255.
    			count2 =tiles[t]; if (count2 < 0)  count2 += 256;
    			// Each sheet /G/n holds 24 tiles, 3 columns by 8 rows of 16 px. The file number is
    			// id / 24 + 1, e.g. id 45 is on /G/2 at x 32, y 80. Tiles keep first-seen order,
    			// so a sheet is reloaded whenever consecutive ids fall on different sheets.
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
    	for (j = 0; j < cameraTileY; j++) for (i = 0; i < cameraTileX; i++) for (t = 0; t < iconCount; t++) if (mapData[j][i] == tiles[t]) { mapData[j][i] = (byte)t; t = iconCount; }
    	}
    
    
    		
    		for (t = 0; t < 13; t++) if ((spriteMask[t] >> mode & 1) != 0)  images[t] =canvas.loadSprite(images[t],imagePaths[t]);
    	
     }
    
    static void startLevel() {
    
    loadTextTables();
    
    images = new Sprite[13];
    canvas.loadDefaultSound();
    }

    static void loadTextTables()
    {
	    String language = "";
	    
	    fileBuffer = new byte[1500];
	    if (langIndex == -1) langIndex = 0;
	    
	    if( 1==1 )
	    {
		    if (langIndex == 0) language = "UK";
		    else if (langIndex == 1) language = "FR";
		    else if (langIndex == 2) language = "IT";
		    else if (langIndex == 3) language = "DE";
		    else if (langIndex == 4) language = "ES";
		    
		    loadTextFile("/T/" + language + "/G.txt");
	    }
	    else
	    {
	    	loadTextFile("/T/G");
	    }
	    
	    if (difficulty == 0)
	    {
		    if( 1==1 )
		    {
			    // Only in difficulty 0, labels[2][2] and labels[2][5] swap, and labels[1][1] then
			    // copies the new labels[2][2]. This must run after loadTextFile has filled labels.
			    String s = "" + labels[2][5 - 3]; labels[2][5 - 3] = labels[2][5]; labels[2][5] = s; 
	    		labels[1][5 - 4] = labels[2][5 - 3];
		    }
		    else
		    {
			     String s = "" + labels[2][5 - 3]; labels[2][5 - 3] = labels[2][5]; labels[2][5] = s; 
	    		labels[1][0] = labels[2][5 - 3];
		    }
	    	
	    } 
    }
	   
static int parseBlock(int pos, String[] dest, int keepNewlines)
{
	
	// Skips the character that opens the block.
	pos++;
	

    for (int count = 0; count < dest.length; count++)
    {
        dest[count] = "";
        while (pos < fileBuffer.length)
        {
            // A ']' ends only the current entry. Later entries keep reading after it until dest is
            // full.
            if (fileBuffer[pos] == ']') { pos++;  break; }
            else if ((fileBuffer[pos] == '\n') && (keepNewlines == 0))
            { 
                // With keepNewlines 0, blank lines are skipped and a newline ends a non-empty
                // entry.
                if (dest[count].length() != 0) {   pos++; break;  } 
                else { pos++; }
            }
            else
            {
                if (fileBuffer[pos] != '\r')
                {
                    // Each byte becomes one char, so the text files must be single-byte encoded.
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
	
	if( 1==1 )
		labels = new String[][] { new String[4], new String[6], new String[6], new String[8], new String[10], new String[3] };
	else
		labels = new String[][] { new String[4], new String[5], new String[6], new String[8], new String[10], new String[3] };
	
	
    // Groups are read in file order with sizes 4, 6, 6, 8, 10 and 3, and each call resumes where
    // the last stopped.
    for (int i = 0; i < labels.length; i++)
    	pos = parseBlock(pos, labels[i], 0);
    

	fileBuffer = null;
	
	if( 1==1 )
		labels[1][4] = labels[1][5];
	else
		labels[1][3] = labels[1][4];
}


      static void showSplash()
      {
    	  canvas.drawLine(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,-16777216);
    	 canvas.drawSpriteFlipped(logoImage,2,2,16, 16, 0,0,0);
          nextState = choiceFlag;
    
          if (nextState == 0)
          { 
          	GameCanvas.sceneDone = 1;startTime = System.currentTimeMillis();firstFrame=1; 
          }
      }
 
static void loadMapFile(String mapFileName)
{
    int rowOffset = 0, colOffset = 11, pos = 0, imageX = 0, imageY = 0;
    
   
    // The buffer is zeroed first so that bytes past the end of a shorter file read as 0, not
    // leftovers.
    for (int j = 0; j < fileBuffer.length; j++) { fileBuffer[j] = 0; }
    canvas.readResource(mapFileName, fileBuffer);

    
    mapData = null;
    
    mapData = new byte[cameraTileY][cameraTileX];
     
    if (levelType == 4) rowOffset = 32;
    if (levelType == 2) rowOffset = 80;
    if ( levelType == 5 || levelType == 8) colOffset = 0;
    
    // the map file is stored 27 tiles per row
    for (pos = 0; pos < fileBuffer.length; pos++)
    {
        
    	// Only the window starting at rowOffset, colOffset is kept. Example: with levelType 4,
    	// file row 32, column 11 (byte 875) lands in mapData[0][0].
    	if ((imageY - rowOffset < cameraTileY) && (imageY - rowOffset >= 0) && (imageX - colOffset < cameraTileX)  && (imageX - colOffset >= 0)) 
            mapData[imageY - rowOffset][imageX - colOffset] = fileBuffer[pos];
        
    	
    	// Reading stops once the row index passes the bottom of the window.
    	if(++imageX == 27) { imageX = 0; imageY++;  if (imageY >  rowOffset + cameraTileY) pos=fileBuffer.length;  }
    }
}




	static void  buildAdjacency() {
   
	    int i, j, k, startIndex = 0,  endIndex = 0, cellIndex2;
    
	    for (i = 0; i < 12 * 5 + 5 * 2; i++)
	    {
	        cells[i].current = dirTable[2]; cells[i].bitPos = 0; cells[i].bitCount = 0;
	        for (byte b =  0; b < 7; b++) cells[i].bytes[b] = -1;
	    } 
	    
	    int tileCount = 0;
	    
    // tileCount depends on mode, and levelBuffer must be at least that long.
    if ( mode == 1 || ( mode == 5 && flags[1] == 1)) tileCount = cameraTileX * 2 * (cameraTileY * 2);
    else if ( mode == 2 ||  mode == 0 ||  mode == 3 ||  mode == 5)tileCount = (cameraTileX + 5) * 2 * (cameraTileY * 2);
    else if( mode == 6 ||  mode == 4) tileCount = (cameraTileX + 5) * 2 * 64;

    
    j = 0; cellIndex2 = 0;
    
    // find the first and last position of each region id
    for (i = 0; i < 127; i++)
    {
        startIndex = 0; endIndex = 0; 
        j++;
        
	    for (k = 0; k < tileCount; k++)
	    {
	        // A match at position 0 leaves startIndex at 0, so position 0 is treated the same as
	        // not found. Regions seen only once are not recorded.
	        if ((levelBuffer[k] == j) && (startIndex == 0)) { startIndex = k; }
	        else if ((levelBuffer[k] == j) && (startIndex > 0)) { endIndex = k;  }
	    }
        
        if ((startIndex > 0) && (endIndex > 0) && (startIndex != endIndex))
        {

            
            cells[cellIndex2].bitPos = startIndex; 
            cells[cellIndex2].bitCount = endIndex;
            cells[cellIndex2].byteValue =-1;
            // Columns are (position mod 64) halved and rows are position / 64, since a row is 64
            // wide. Each factor goes through <<12>>12, which keeps its low 20 bits signed.
            // Example: start 130, end 300 gives width (44>>1) - 15 - (2>>1) = 6 and height (4+1) -
            // 2 = 3, so readPos is 18.
            cells[cellIndex2].readPos = (((endIndex - (endIndex >> 6 << 6) >> 1) - 16 + 1 << 8 << 4 >> 8 >> 4)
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
        	
           // Cells left unused by the first pass still have bitPos and bitCount both 0 from the
           // reset, so they are never listed as neighbours.
           if ((b != b2) && (cells[b2].bitPos != cells[b2].bitCount))
            {
                if (overlapsView(b, cells[b2].bitPos, cells[b2].bitCount) == 1)
                {
                    // bytes has room for 7 neighbours, and -1 marks an empty slot.
                    cells[b].bytes[k] = b2;
                    k++;
                }
            }
        }
    }
}
	
}
