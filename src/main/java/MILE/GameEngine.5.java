package MILE;

class GameEngine
{
	
	static int charCount = 0;
    static int menuState = 0;
    static int prevMenuState = -1;
    
    static int levelIndex = 0;
    static int nextState = -1;
    static int bonusFlag = 0;
    
    static GameCanvas canvas;

    static String[][] labels;
    static String[] labelNames;
    static String[] hudLabels;
    
    static byte[] fileBuffer;
    
    // index of the selected language folder
    static int bestScore2 = 0;
    static int mode = 0;
    
    static byte mapCodes[];
    static int menuCount = 4;
    static int selection = 0;
    
    static int frameOffset = 0;
    // text files are read from per-language folders
    static boolean use_resource_mapping = true;
    
    static int tickCounter = 0;
    static Sprite renderer;
    static final int MODE_LEVEL_SELECT = 20;
    static final int MODE_MAIN_MENU = 0;
    static final int MODE_CREDITS = 3;
    static final int MODE_LOAD_GAME = 4;
    static final int MODE_IN_GAME = 1;
    static final int MODE_HIGH_SCORES = 5;
    static final int MODE_PAUSE_MENU = 10;
    static final int MODE_OPTIONS_MENU = 2;
    static final int MODE_HELP_MENU = 8;
    
    static Sprite menuImage;
    static int choiceFlag = 0;
    static byte inputReady = 1;
    static String[] imagePaths = 
    {
        "/G/p",
        "/G/o",
        "/F/new_w",
        "/G/z",
        "/G/c",
        "/G/l",
        "/G/h",
        "/G/w",
        "/G/e",
        "/G/s",
        "/F/i",
        "/F/q",
        "/G/v",
    };
    
    static Sprite[] images;
    
    static byte flags[] = {0, 0, 0, 0, 0};
    
    static int cursor = 0;
    
    static int activeBlockStart = 0;
    static int hitFlag = 0;

    static byte soundFlag = 1;
    static byte pauseFlag = 0;
    static int frameCount;
    static int score = 0;
    static int roundCount = 0;
    static int stageCount = 0;
    static int endingPhase = 0;
    static int nextPhase = 0;
    static int enemyCount = 0;
    static int lastKeyCode = 0;
    static int lives = 1;
    static int autoScroll = 1;
    static int spawnTimer = 0;
    static Actor[] sprites;
    static Slot[] slots;
    static Boss[] bosses;
    static int[][] blocks;
    static int[] levelConfig = {28672, 290816, 12800, 10496, 15, 0};
    static Effect[] effects;
    static int worldLimit = 51200;
    static long timeLeft = 0L;
    static long startTime = 0L;
    static long timeLimit = 30L;
    static int activeIndex = 0;
    static int cameraX = 0;
    static byte[][] dataBlocks;
    static int waveIndex = 0;
    static int gridCols = 25;
    static int gridRows = 25;
    static int[] patrolX;
    static int[] patrolY;
    static int animStep = 0;
    static int overlayState = 0;
    static int speedFactor = 1;
    static int hitCount2 = 0;

    static void runMenu()
    {
        menuCount = 4;
        drawMenu(labels[0], 1);
        if (canvas.keyJustPressed[23] != 0)
        {
            canvas.requestSound(0);
            if (selection == 0)
            {
                loadState();
                // Entering the game needs a loaded mode above 0; otherwise the menu stays.
                if (mode > 0)
                {
                    menuState = MODE_IN_GAME;
                    choiceFlag = 1;
                    nextState = 3;
                    canvas.flushScreen();
                }
            }
            if (selection == 1)
            {
                choiceFlag = 1;
                nextState = 3;
                canvas.flushScreen();
                menuState = MODE_IN_GAME;
                mode = MODE_MAIN_MENU;
                resetScene();
            }
            if (selection == 2)
            {
                menuState = MODE_OPTIONS_MENU;
            }
            
            if (selection == 3)
            {
               	menuState = MODE_LEVEL_SELECT;
                nextState = MODE_HIGH_SCORES;
                choiceFlag = 1;
            }
            
        }
    }

    static void handleMenuInput()
    {
        if (canvas.keyJustPressed[19] != 0)
        {
            selection--;
            // on a fresh main menu the first entry is skipped
            if(!(mode!=MODE_MAIN_MENU || selection!=MODE_MAIN_MENU || menuState!=MODE_MAIN_MENU))
            {
                selection--;
            }
        }
        if (canvas.keyJustPressed[20] != 0)
        {
            selection++;
            // Moving down past the end wraps to entry 1, not 0, for the same reason.
            if(!(mode!=MODE_MAIN_MENU || selection!=menuCount || menuState!=MODE_MAIN_MENU))
            {
                selection = 1;
            }
        }
                
        if (selection >= menuCount)
        {
            selection = 0;
        }
        if (selection < 0)
        {
            selection = menuCount-1;
        }
    }

    static void renderFrame()
    {
    	GameCanvas.drawLine(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xFF000000);
    	menuCount = 4;
        if (menuState == MODE_CREDITS)
        {
            handleConfirmMenu();
        }else
        if (menuState == MODE_LOAD_GAME)
        {
            showStatus();
        }
        else if (menuState == MODE_LEVEL_SELECT){
        	handleLevelMenu();
        }
                    if (canvas.keyJustPressed[19] != 0)
                    {
                            selection--;
                    }

                    if (canvas.keyJustPressed[20] != 0)
                    {
                            selection++;
                    }

                    if (selection >= menuCount)
                    {
                            selection = 0;
                    }
                    if (selection < 0)
                    {
                            selection = menuCount-1;
                    }
    }

    static void tick2()
    {
        if (prevMenuState != menuState)
        {
                selection = 0;
                // A fresh main menu with mode 0 opens on entry 1, since entry 0 is skipped.
                if(!(mode!=0 || menuState!=0))
                {
                        selection = 1;
                }

                if (use_resource_mapping)
                {
                        // While hitCount2 is 0, any state change is redirected to the language
                        // screen, preselecting the current language.
                        if (hitCount2 == 0){
                                menuState = MODE_HIGH_SCORES;
                        }
                        if (menuState == MODE_HIGH_SCORES)
                        {
                        	selection = bestScore2;
                        }
                }
        }
        
        prevMenuState = menuState;
        if (menuState == MODE_MAIN_MENU || menuState == MODE_OPTIONS_MENU)
        {
        	//draw logo
            canvas.drawSprite(menuImage, (GameCanvas.screenWidth - menuImage.width) >> 1, 5);
        }

        if (menuState == MODE_MAIN_MENU)
        {
                runMenu();
        }
        else if (menuState == MODE_IN_GAME)
        {
                handleStartMenu();
        }
        else if (menuState == MODE_OPTIONS_MENU)
        {
                handleSettingsMenu();
        }
        else if (menuState == MODE_LOAD_GAME)
        {
                showStatus();
        }
        else if (menuState == MODE_HIGH_SCORES)
        {
            if(use_resource_mapping)
            {
                 handleMainMenu();
            }
        }
        else if (menuState == MODE_PAUSE_MENU)
        {
                handlePauseMenu();
        }
        else if (menuState == 7)
        {
                handleOptionsMenu();
        }
        else if (menuState == MODE_HELP_MENU)
        {
                handleHelpMenu();
        }
        // Menu navigation is frozen while an ending phase runs.
        if(endingPhase == 0)handleMenuInput();
    }

    static int compareAngles(int angleToCursor, int heading, int startHeading, int endHeading, int cursorAngle)
    {
        // The arc runs from startHeading to the first endHeading after it, on a circle of 36 steps
        // (0..35). Returns 0 when angleToCursor lies before heading on that arc and 1 when after.
        // On a tie it compares against cursorPos, then falls back to chance. Returns -1 when
        // either value is off the arc or outside 0..35.
        int started=-1;
        int ended=-1;
        int cursorPos=-1;
        int anglePos=-1;
        int headingPos=-1;
        // walk two turns of the 36-step circle, recording positions between startHeading and endHeading
        for(int i=0;i<71;i++)
        {
            // 71 passes are just enough: the latest start is i=35, and the end comes at most 35
            // steps later, at i=70. A value inside the arc therefore matches only once, so the
            // recorded positions are never overwritten.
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
            // This check comes after the position checks, so a value equal to endHeading still
            // counts as inside. When startHeading equals endHeading, the arc is that single step.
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
            // Reached only when anglePos equals headingPos. If cursorAngle was off the arc,
            // cursorPos stays -1 and this falls through to return 0.
            if(anglePos<cursorPos)
            {
                return 1;
            }
            if(anglePos>cursorPos)
            {
                return 0;
            }
            // Two separate draws, each taken when the low four bits equal 1. If neither hits, the
            // method returns -1.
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
        // Each patrolling sprite owns two consecutive patrolX/patrolY entries, starting at sprite
        // 2. Sprite 4 with patrolPoint 1 uses entry 5. indexID must be at least 2.
        if(distanceSquared(sprites[indexID].posX,sprites[indexID].posY,patrolX[(indexID-2)*2+sprites[indexID].patrolPoint],patrolY[(indexID-2)*2+sprites[indexID].patrolPoint])>100)
        {
           sprites[indexID].animFrame++;
            // Walking frames cycle 1..4; frame 0 is kept for standing still.
            if(sprites[indexID].animFrame==5)sprites[indexID].animFrame=1;

            sprites[indexID].prevX=sprites[(indexID)].posX;
            sprites[indexID].prevY=sprites[(indexID)].posY;
            // X and Y are moved and checked against tiles separately, so redirectAtTile sees each
            // axis on its own.
            sprites[indexID].posX += bulletVelocities[(sprites[indexID].direction<<1) + 0];
            redirectAtTile(0, sprites[indexID]);
            sprites[indexID].posY += bulletVelocities[(sprites[indexID].direction<<1) + 1];
            redirectAtTile(1, sprites[indexID]);
        }
        else if(frameCount%40==0)
        {
            // switch to the other patrol point and turn around
            sprites[indexID].patrolPoint=sprites[indexID].patrolPoint^1;
                
            // Adding 4 of the 8 directions reverses the heading, e.g. 6 becomes 2. The turn waits
            // for a frame count divisible by 40, and the sprite idles on frame 0 meanwhile.
            sprites[indexID].direction=sprites[indexID].direction+4;
            if(sprites[indexID].direction>7)sprites[indexID].direction=sprites[indexID].direction-8;
            
        }
        else
        {
            sprites[indexID].animFrame=0;
        }
    }
    
    // (x, y) offsets for the eight directions
    final static short[] cosTable =
    {
        32, 0, 32, 32, 0, 32, -32, 32,
        -32, 0, -32, -32, 0, -32, 32, -32
    };
    // sine of the sixteen headings, scaled to 16 bits
    final static short[] sinTable =
    {   
        0, 12539, 23170, 30273, 32767, 30273, 23170, 12539,
        -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540
    };
    /**
     * Pairs of (x, y) per direction, indexed by direction<<1. Direction 0 is +X, 2 is +Y, 4 is -X
     * and 6 is -Y.
     */
    static int[] bulletVelocities = {768,0,443,443,0,768,-443,443,-768,0,-443,-443,0,-768,443,-443};
    
    static void updateShot(int dx, int dy, int shotID)
    {
        int i=0;
        bosses[shotID].targetX=dx;
        bosses[shotID].targetY=dy;
        // first step towards a new waypoint: aim at it
        if(bosses[shotID].lastWaypoint==bosses[shotID].waypoint)
        {
            bosses[shotID].heading=headingTowards(bosses[shotID].targetX,bosses[shotID].targetY,bosses[shotID].posX,bosses[shotID].posY,16);
            setAnimFrame(bosses[shotID].targetX, bosses[shotID].targetY, bosses[shotID].posX, bosses[shotID].posY, shotID);
            // Setting -1 makes the aim happen once per waypoint. Line 409 sets lastWaypoint equal
            // to waypoint again to trigger the next aim.
            bosses[shotID].lastWaypoint=-1;
        }
        
        // This is compared with distanceSquared, so 400 and 20 are squared thresholds. Mode 3
        // needs a much closer arrival.
        int hit_distance = 400;
        if(mode==MODE_CREDITS){hit_distance=20;}
        if(distanceSquared(bosses[shotID].posX,bosses[shotID].posY,bosses[shotID].targetX,bosses[shotID].targetY)<hit_distance)
        {
            bosses[shotID].waypoint++;
            bosses[shotID].lastWaypoint=bosses[shotID].waypoint;
            // After the last waypoint the path stops and restarts from waypoint 0. For shot 0 this
            // also hands sprite 0 back by clearing its state and slot 0's control.
            if(bosses[shotID].waypoint>=bosses[shotID].waypointCount)
            {
                // reset
                bosses[shotID].active=0;
                bosses[shotID].waypoint=0;
                if((mode==MODE_LOAD_GAME)&&(shotID==0)&&(sprites[0].health>0)&&(sprites[1].health>0)){
                    nextPhase=1;
                    endingPhase=5;
                    soundFlag=0;
                }
                if(shotID==0)
                {
                    sprites[0].state=0;slots[0].controlled=0;
                }
            }
        }
        else
        {
            if(shotID==0){
                bosses[shotID].posX+=bosses[shotID].velX;
                bosses[shotID].posY+=bosses[shotID].velY;
                // Type 5 adds its velocity a second time, so it moves at double speed.
                if(bosses[0].type==5)
                {
                    bosses[shotID].posX+=bosses[shotID].velX;
                    bosses[shotID].posY+=bosses[shotID].velY;
                }
                // slotIndex -1 means sprite 0 has no slot of its own, so slot 0 follows the
                // carrier.
                if(sprites[0].slotIndex==-1)
                {
                    slots[0].posX=sprites[0].posX=bosses[shotID].posX;
                        if(mode==0||mode==2){
                            slots[0].posY=sprites[0].posY=bosses[shotID].posY;
                        }else{
                            // Outside modes 0 and 2, both player sprites ride along: sprite 0 sits
                            // 2048 above the carrier and sprite 1 sits 4096 below sprite 0.
                            slots[0].posY=sprites[0].posY=bosses[shotID].posY-2048;
                            sprites[1].posX=sprites[0].posX;
                            sprites[1].posY=sprites[0].posY+4096;
                        }
                } else {
                    // move 
                    slots[sprites[0].slotIndex].posX=sprites[0].posX=bosses[shotID].posX;
                    
                        if(mode==0||mode==2){
                            slots[sprites[0].slotIndex].posY=sprites[0].posY=bosses[shotID].posY;
                        }else{
                            slots[sprites[0].slotIndex].posY=sprites[0].posY=bosses[shotID].posY-2048;
                            sprites[1].posX=sprites[0].posX;
                            sprites[1].posY=sprites[0].posY+4096;
                        }
                        }
            }else{
                // Other shots move at a quarter of their velocity in mode 2 and half otherwise.
                // Mode 3 adds a second half at line 472, giving full speed.
                if(mode==2){
                    bosses[shotID].posX+=bosses[shotID].velX>>2;
                    bosses[shotID].posY+=bosses[shotID].velY>>2;
                }else{
                        bosses[shotID].posX+=bosses[shotID].velX>>1;
                        bosses[shotID].posY+=bosses[shotID].velY>>1;
                }
                if(!(mode==2||mode==3||mode==5)){
                    i=bosses[shotID].actorIndex;
                    sprites[i].posX=bosses[shotID].posX+1536;
                    sprites[i].posY=bosses[shotID].posY+(bosses[1].extent>>1);
                }
                if(mode==3){
                    bosses[shotID].posX+=bosses[shotID].velX>>1;
                    bosses[shotID].posY+=bosses[shotID].velY>>1;
                }
            }
        }
   }
    
    static int inRange(int aX, int aY, int bX, int bY)
    {
        int dX = aX - bX;
        int dY = aY - bY;
        // The low 8 bits are dropped before squaring, which keeps the products small. Example:
        // dX=1792, dY=0 gives 7*7=49, in range; dX=2048 gives 64, not in range. Arithmetic shift
        // turns -1..-256 into -1, so small negative gaps still count 1.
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

        // Cell 0 of each byte is its top two bits. Example: blockID 9 reads mapCodes[2] (9>>2)
        // with parity 1, so bits 5-4.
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
    
    static int collides(int dirX, int dirY, int halfFrameWidth, int halfFrameHeight, int threshold)
    {
        // Tests the four corners of the box. Positions divided by 8 give a cell, with 32 cells per
        // row. Example: dirX=20, dirY=12, both halves 4: the top-left corner is (8>>3<<5)+(16>>3)
        // = 32+2 = cell 34. Returns 0 only if every corner's cell is at most threshold; out-of-map
        // corners read 3.
        if(mapCell(((dirY-halfFrameHeight)>>3<<5)+((dirX-halfFrameWidth)>>3))<=threshold
        &&mapCell(((dirY-halfFrameHeight)>>3<<5)+((dirX+halfFrameWidth)>>3))<=threshold
        &&mapCell(((dirY+halfFrameHeight)>>3<<5)+((dirX-halfFrameWidth)>>3))<=threshold
        &&mapCell(((dirY+halfFrameHeight)>>3<<5)+((dirX+halfFrameWidth)>>3))<=threshold)
        {
                return 0;
        } else {
                return 1;
        }
    }
    
    static void loadLevel(int levelID, int complexityID)
    {
        fileBuffer = new byte[2000];
        // -1 is treated as the first language.
        if(bestScore2==-1)
        {
        	bestScore2=0;
        }
        for(int i=0;i<fileBuffer.length;i++)
        {
            fileBuffer[i]=0;
        }
        
        
        if(use_resource_mapping==true)
        {
    		String prefix = "";
    		if(bestScore2==0){
    			prefix="UK";
    		} else if(bestScore2==1){
    			prefix="FR";
    		} else if(bestScore2==2){
    			prefix="IT";
    		} else if(bestScore2==3){
    			prefix="DE";
    		} else if(bestScore2==4){
    			prefix="ES";
    		}
    		// With language folders, complexity 1 loads the level file, 3 loads C and every other
    		// value loads H. Without them only 0, 1 and 3 load anything.
    		if(complexityID==1){
    			canvas.readResource("/T/"+prefix+"/M"+levelID+".txt", fileBuffer);
    		}
    		else 
			if(complexityID==3){
				canvas.readResource("/T/"+prefix+"/C"+".txt", fileBuffer);
			}
			else {
    			canvas.readResource("/T/"+prefix+"/H"+".txt", fileBuffer);
    		}    		
        }        
        else{
			if(complexityID==1){
	    		canvas.readResource("/T/M"+levelID , fileBuffer);
	    	}
			
			if(complexityID==3){
	    		canvas.readResource("/T/C" , fileBuffer);
	    	}
			
			if(complexityID==0){
	    		canvas.readResource("/T/H" , fileBuffer);
	    	}

        }
        
        // labelNames holds up to 15 messages, indexed by nextPhase when drawn.
        labelNames = new String[15];
    	hudLabels = new String[150];
    	for(int i=0;i<150;i++)
    	{
    		hudLabels[i]="";
    	}
    	parseBlock(0, labelNames, 1);
    	
    	fileBuffer = null;
    }

    static void drawHud(){
        GameCanvas.drawLine(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xFF000000);
        drawText();
        int counter_sub=0;
        int counter_main=0;
        int counter_audio1=0;
        int counter_audio2=0;
        int percent = 0;
        if(mode==MODE_MAIN_MENU&&flags[4]==1)
        {
            for(int i=0;i<5;i++)
            {
                if(blocks[i][6]==1)counter_sub++;
            }
            for(int i=5;i<11;i++)
            {
                if(blocks[i][6]==1)counter_main++;
            }
            for(int i=11;i<29;i++)
            {
                if(blocks[i][6]==1)counter_audio1++;
            }
            for(int i=29;i<39;i++)
            {
                if(blocks[i][6]==1)counter_audio2++;
            }
            // Totals appear only after the whole message for nextPhase is revealed.
            if(charCount>=labelNames[nextPhase].length())
            {
                    drawText(""+counter_sub+"/"+5, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+58,0);
                    drawText(""+counter_main+"/"+6, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+68,0);
                    drawText(""+counter_audio1+"/"+18, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+78,0);
                    drawText(""+counter_audio2+"/"+10, GameCanvas.viewWidth-40, (GameCanvas.screenHeight - 128 >>1)+88,0);
                    // The four groups hold 5+6+18+10 = 39 blocks, and integer division truncates.
                    // Example: 30 done gives 3000/39 = 76%, which shows labels[4][6].
                    percent=(counter_sub+counter_main+counter_audio1+counter_audio2)*100/39;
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
            sprites[activeIndex].state=0;
            // activeIndex^1 picks the other sprite of the pair 0/1.
            sprites[activeIndex^1].state=0;
            sprites[activeIndex].posX=bosses[0].posX;
            sprites[activeIndex].posY=bosses[0].posY-(3<<12);
            sprites[activeIndex^1].posX=bosses[0].posX;
            sprites[activeIndex^1].posY=bosses[0].posY-(2<<12);
            sprites[0].enabled[7]=1;
            sprites[1].enabled[7]=1;
            sprites[activeIndex].direction=6;
            sprites[activeIndex^1].direction=6;
            slots[0].controlled=0;

        } else if(mode==6&&flags[1]==1&&flags[2]==0){
            sprites[activeIndex].state=0;
            sprites[activeIndex^1].state=0;
            sprites[activeIndex].posX=bosses[0].posX+(2<<12);
            sprites[activeIndex].posY=bosses[0].posY-(1<<12);

            sprites[activeIndex^1].posX=bosses[0].posX+(2<<12);
            sprites[activeIndex^1].posY=bosses[0].posY;
            sprites[activeIndex].direction=6;
            sprites[activeIndex^1].direction=6;
            slots[0].controlled=0;
        }
        // The confirm key (index 18) is ignored until at least 10 characters are shown, so a
        // message cannot be dismissed at once.
        if (charCount < 10){canvas.keyJustPressed[18]=0;}

        if((canvas.keyJustPressed[18]!=0)&&(autoScroll==1))
        {
            canvas.requestSound(0);
            autoScroll=1;
            inputReady=1;
            endingPhase=0;
            charCount=0;
            spawnTimer=0;
            
            
            canvas.keyJustPressed[18]=0;
            if(!(mode==0 || mode==5))
            {
                if ((flags[0]!=0)&&(flags[1]!=0)&&(flags[2]==1))
                {
                    // After the last mode the game returns to the main menu. The return skips the
                    // rest of the confirm handling.
                    if(mode>=6)
                    {
                        mode=0;
                        resetScene();
                        reloadImages();
                        loadMenuImages();
                        nextState=1;
                        menuState=MODE_MAIN_MENU;
                        return;
                    }
                    choiceFlag=1;
                    nextState=3;
                    canvas.flushScreen();
                    mode++;
                    resetScene();
                    frameOffset=0;
                    flags[0]=0;
                    flags[1]=0;
                    flags[2]=0;
                    flags[3]=0;
                    flags[4]=0;
                    menuState=MODE_IN_GAME;
                
                     reloadImages();
                    images[2]=canvas.loadSprite(images[2], imagePaths[2]);
                    images[11]=canvas.loadSprite(images[11], imagePaths[11]);
                }
            } else { 
                if ((flags[0]!=0)&&(flags[1]!=0)&&(flags[2]!=0)&&(flags[3]!=0)&&(flags[4]==1))
                {
                    // percent is only filled in by the statistics block above; otherwise it stays
                    // 0, so mode 0 advances only after that screen showed 70% or more.
                    if(((mode==0)&&(percent>=70))||(mode>0)&&(mode<6))
                    {
                        mode++;
                    }
                    choiceFlag=1;
                    nextState=3;
                    canvas.flushScreen();
                    resetScene();
                    frameOffset=0;
                    flags[0]=0;
                    flags[1]=0;
                    flags[2]=0;
                    flags[3]=0;
                    flags[4]=0;
                    menuState=MODE_IN_GAME;

                    reloadImages();
                    images[2]=canvas.loadSprite(images[2], imagePaths[2]);
                    images[11]=canvas.loadSprite(images[11], imagePaths[11]);
                }
            }
            // Losing either player sprite ends the run, except in mode 5.
            if((mode!=5)&&((sprites[0].health<=0)||(sprites[1].health<=0)))
            {
                reloadImages();
                loadMenuImages();
                nextState=1;
                menuState=MODE_MAIN_MENU;
            }
            if(mode==5)
            {
                if(nextPhase==2)
                {
                    if(bonusFlag==1){
                        flags[1]=1;
                    }
                    choiceFlag=2;
                    nextState=3;
                    canvas.flushScreen();
                     reloadImages();
                    setupStage();
                    loadTileSprites();
                    canvas.flushScreen();
                }
                else if(nextPhase==3)
                {
                    timeLimit=30;
                    startTime=System.currentTimeMillis();
                    timeLeft=timeLimit;
                }
                else if((nextPhase==4)||(nextPhase==6))
                {
                    lastKeyCode=20;
                }
                else if(nextPhase==5)
                {
                    reloadImages();
                    loadMenuImages();
                    nextState=1;
                    menuState=MODE_MAIN_MENU;
                    
                    for(int i=0;i<5;i++)
                    {
                        flags[i]=0;
                    }
                }
            }
            else if(mode==0)
            {


                if(nextPhase==6)
                {

                    // Time spent on the pop-up is added back to the limit. Example: timeLimit 60,
                    // timeLeft 45, 40 seconds remaining now: the limit becomes 65.
                    long timeRemaining=timeLimit-((System.currentTimeMillis()-startTime)/1000);
                    timeLimit=timeLimit+(timeLeft-timeRemaining);
                    
                    if((blocks[5][4]==0)&&
                        (blocks[6][4]==0)&&
                        (blocks[7][4]==0)&&
                        (blocks[8][4]==0)&&
                        (blocks[9][4]==0)&&
                        (blocks[10][4]==0))
                    {
                        nextPhase=2;
                        endingPhase=5;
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
                    sprites[0].enabled[1]=1;
                    sprites[0].levels[1]=2;
                    sprites[0].state=1;
                    
                }

                if((flags[2]==1)&&(flags[3]==0))
                {
                    soundFlag=1;
                    for(int i=11;i<29;i++)
                    {   
                        if( blocks[i][5]!=0) blocks[i][4]=0;
                    }
                    for(int i=29;i<34;i++)
                    {   
                        
                        blocks[i][4]=1;
                        blocks[i][5]=9;
                    }
                    bosses[0].type=2;
                    sprites[0].startX=sprites[0].posX=slots[0].posX;
                    sprites[0].startY=sprites[0].posY=slots[0].posY;
                    sprites[0].direction=6;
                    sprites[0].slotIndex=0;
                    sprites[0].state=4;
                    sprites[0].enabled[4]=1;
                    sprites[0].controlType=2;
                    slots[0].controlled=1;
                    slots[0].width=12;
                    slots[0].height=6;
                    slots[0].imageId=27;
                    slots[0].frame=slots[0].baseFrame;
                    bosses[0].active=1;
                    sprites[0].enabled[0]=0;
                    sprites[0].enabled[1]=0;
                    sprites[0].enabled[2]=0;
                    sprites[0].enabled[5]=0;
                    activeBlockStart=29;
                }
                
                if((flags[3]==1)&&(flags[4]==0))
                {
                    soundFlag=1;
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
                    // Path points are whole units shifted by 12, e.g. 23<<12 = 94208.
                    bosses[0].posY = (23<<12);
                    bosses[0].heading=6;
                    bosses[0].active=1;
                    bosses[0].waypoint=0;
                    bosses[0].lastWaypoint=0;

                    setupSlot(0,bosses[0].posX,bosses[0].posY-(1<<12),12,6,27,1,1);
                    bosses[0].pathX[0]=(2<<12);
                    bosses[0].pathX[1]=(1<<12);
                    bosses[0].pathX[2]=(1<<12);
                    bosses[0].pathX[3]=(2<<12);
                    bosses[0].pathX[4]=(2<<12);
                    bosses[0].pathX[5]=(1<<12);
                    bosses[0].pathX[6]=(1<<12);
                    bosses[0].pathY[0]=(20<<12);
                    bosses[0].pathY[1]=(17<<12);
                    bosses[0].pathY[2]=(14<<12);
                    bosses[0].pathY[3]=(12<<12);
                    bosses[0].pathY[4]=(9<<12);
                    bosses[0].pathY[5]=(7<<12);
                    bosses[0].pathY[6]=(2<<12);
                    
                    bosses[0].type=2;
                    
                    sprites[0].startX=sprites[0].posX=slots[0].posX;
                    sprites[0].startY=sprites[0].posY=slots[0].posY;
                    sprites[0].direction=6;
                    sprites[0].slotIndex=0;
                    sprites[0].state=4;
                    sprites[0].enabled[4]=1;
                    sprites[0].controlType=2;
                    slots[0].controlled=1;
                    slots[0].frame=slots[0].baseFrame;
                    activeBlockStart=34;
                }

            } else if(mode==2)
            {
                if(nextPhase==2)
                {
                    bosses[1].type=1;
                    bosses[1].active=1;
                    animStep=34;
                }
                if(nextPhase==5)
                {
					System.out.println("DrawPopUp()::TANK BROKE INTO BASE");
                    reloadImages();
                    loadMenuImages();
                    nextState=1;
                    menuState=MODE_MAIN_MENU;
                }
            }
            
            
        }
    }
    
    static void drawText()
    {
    int x=-4;

    // The text box is 128 high and centred vertically. (screenHeight - 128 >> 1) shifts the
    // difference, since - binds tighter than >>. With screenHeight 208 the box top is 40 and the
    // bottom line sits at 158.
    int y=(GameCanvas.screenHeight - 128 >>1)+128-10;
    GameCanvas.drawLine(x,(GameCanvas.screenHeight - 128>>1),144,128,0);
   // inputReady=1 starts a new message: counters reset and all 150 lines are cleared.
   if(inputReady==1){
                                    inputReady=0;
                                    tickCounter=0;
                                    charCount=0;
                                    
                                    spawnTimer=0;
                                    for(int i=0;i<150;i++)
                                    {
                                            hudLabels[i]="";
                                    }
                        }
            x+=10-4; 
            // reveal the message one more character per call
            if(charCount<labelNames[nextPhase].length()){
                charCount++;
                while(tickCounter<charCount)
                {
                    char letter=labelNames[nextPhase].charAt(tickCounter);
                    if(letter=='\n')
                    {
                        spawnTimer++;
                        hudLabels[spawnTimer]="";
                    }
                    else
                    {
                        hudLabels[spawnTimer]+=letter;
                    }
                    tickCounter++;
                }
            } else {autoScroll=1;}
        
        // This defines the scroll feature to handle lines properly
        int next_line_to_fill=0;
        int line_scroll_deadline=12;
        int line_spacing=10;
        
        // At most 13 lines are drawn, the newest at the bottom and each older one 10 higher.
        // Example: spawnTimer 15 draws lines 3..15.
        if(spawnTimer>line_scroll_deadline){
            next_line_to_fill=(spawnTimer-line_scroll_deadline);
        }
        
        for(int i=next_line_to_fill;i<=spawnTimer;i++)
        {
            drawText(hudLabels[i],x,y-((spawnTimer-i)*line_spacing),0);
        }
    }
}
