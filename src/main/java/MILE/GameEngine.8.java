package MILE;

class GameEngine {
  static final short COS[] = {
      32, 0, 32, 32, 0, 32, -32, 32, -32, 0, -32, -32, 0, -32, 32, -32
  };

  /**
   * Sixteen steps of 22.5 degrees, scaled by 32768, so sin 22.5° gives 12539.
   */
  static final short SIN[] = {
      0, 12539, 23170, 30273, 32767, 30273, 23170, 12539, -1, -12540, -23171,
      -30274, -32768, -30274, -23171, -12540
  };

  // Per-direction step added to a position, x and y interleaved
  static int[] bulletVelocities = {
      768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443
  };

  static byte[][] mapData;
  static int gridCols=25;
  static int[] hitX;
  static int[] hitY;
  static int[] hitWidths;
  static int mapIndex=0;
  static int[][] blocks;
  static int blockCount=5;
  static Slot[] slots;
  static int dirtyCount=0;
  static int hitCount2=0;
  static int bombTimer=0;
  static Enemy[] bosses;
  static int hitCount=0;
  static int endingPhase=0;
  static byte flags[]={0,0,0,0,0};
  static int spawnTimer=0;
  static int targetX=50*1024;
  static int activeIndex=0;
  static Sprite renderer;
  static int bossStage=0;
  static int nextPhase=0;
  static byte[][] tileData;
  static Tank[] sprites;
  static int playerCount=13;
  static byte soundFlag=1;
  static int mode=0;
  static int scrollX=0;
  static int bonus=0;
  static int activeCount=1;
  static int cooldown=0;
  static int autoScroll=1;
  static int activeCount2=0;
  static int tickCounter;
  static int bonusCount2=0;
  static int speed=4;
  static int levelIndex=0;
  static int evadeTimer=0;
  static int pathTurn=0;
  static int scrollY=0;
  static int statusTimer=0;
  static int cursor=0;
  static long timeLeft=0L;
  static int animStep=0;
  static Cell[] cells;
  static String[][] labels;


  static void updateEntities() {
    if (mode!=4 && mode!=6) {
      if (mode==2) {
        for (int i=2; i<playerCount; i++) {
          if (sprites[i].state==-6 && mapIndex<hitCount2) {
            sprites[i].state=1;
            // Spawn points sit in hitWidths as x,y pairs, so each respawn consumes two entries;
            // the guard checks only the first index.
            sprites[i].spawnX=sprites[i].posX=hitWidths[mapIndex++]; sprites[i].spawnY=sprites[i].posY=hitWidths[mapIndex++];
            sprites[i].health=2; sprites[i].weaponType=0;
            // Ending the loop here revives at most one sprite per call.
            i=playerCount;
          }
        }

        for (int i=2; i<playerCount; i++) {
          // The modulus staggers retargeting, e.g. sprite 2 runs every 12 ticks and sprite 3 every
          // 13.
          if (sprites[i].state>0 && tickCounter%(10+i)==0) {
            // Each level holds five waypoints in hitX/hitY, indexed by sprite number minus 2.
            if (sprites[i].alerted==0 && distanceSquared(sprites[i].posX,sprites[i].posY,
              hitX[i-2+levelIndex*5],hitY[i-2+levelIndex*5])>400) {
              sendToward(i,hitX[i-2+levelIndex*5],hitY[i-2+levelIndex*5],(byte)-1);
            } else {
              sprites[i].hasGoal=0;
            }
          }
        }

        for (int i=2; i<playerCount; i++) {
          if (inRect((sprites[i].posX>>8)-Game.cameraX,(sprites[i].posY>>8)-Game.cameraY,0,400-Game.cameraY,
            176-Game.cameraX,448-Game.cameraY)==1 && sprites[i].state>0) {
            // Step once in the opposite direction, keeping the facing
            sprites[i].stepCount++;
            int facing=sprites[i].direction;
            // Adding 4 and wrapping at 8 turns to the opposite of the eight directions, e.g. 6
            // becomes 10 and then 2.
            sprites[i].direction+=4;
            if (sprites[i].direction>7) sprites[i].direction-=8;
            sprites[i].posX+=bulletVelocities[((sprites[i].direction)<<1)+0];
            sprites[i].posY+=bulletVelocities[((sprites[i].direction)<<1)+1];
            // The facing is restored, so only the position is pushed back.
            sprites[i].direction=facing;
          }
          // The boss rectangle is centred on its position, reaching half its width and height to
          // each side.
          int inside=inRect(sprites[i].posX>>8,sprites[i].posY>>8,(bosses[1].posX>>8)-((bosses[1].width>>8)>>1),
            (bosses[1].posY>>8)-((bosses[1].height>>8)>>1),(bosses[1].posX>>8)+((bosses[1].width>>8)>>1),
            (bosses[1].posY>>8)+((bosses[1].height>>8)>>1));
          if (bosses[1].active==1 && inside==1) sprites[i].health=0;
        }
      } else if (mode==3) {
        for (int i=2; i<playerCount; i++) {
          if (sprites[i].state<=0 && mapIndex<hitCount) {
            sprites[i].state=1;
            sprites[i].spawnX=sprites[i].posX=hitWidths[mapIndex++]; sprites[i].spawnY=sprites[i].posY=hitWidths[mapIndex++];
            sprites[i].health=2; sprites[i].weaponType=0;
            i=playerCount;
          }
        }
      } else if (mode==5) {
        if (flags[1]==0 && endingPhase==0 && bossStage==0) {
          for (int i=2; i<4; i++) {
            if (sprites[i].state>0) {
              if (sprites[i].alerted==0 && sprites[i].halted==0) { moveEntity(i); }
              else { sprites[i].halted=1; bossStage=1; }
            }
          }
        }

        if (flags[1]==0 && endingPhase==0) {
          for (int i=0; i<playerCount; i++) {
            if (inRect((sprites[i].posX>>8)-Game.cameraX,(sprites[i].posY>>8)-Game.cameraY,0,112-Game.cameraY+8,
              176-Game.cameraX,448-Game.cameraY)==0 && sprites[i].state>0) {
              // Clamps y to 120..448 pixels (30720>>8 and 114688>>8), matching the 112+8 top edge
              // of the rectangle tested above.
              if (sprites[i].posY<30720) { sprites[i].posY=30720; }
              else if (sprites[i].posY>114688) { sprites[i].posY=114688; }
            }
          }
        }

        if (bossStage==1) {
          setSpriteState(4,8192,36864,1,0,0,2);
          setSpriteState(5,4096*9,4096*9,1,4,0,2);
          setSpriteState(6,8192,4096*25,1,7,0,2);
          setSpriteState(7,4096*9,4096*25,1,5,0,2);
          bossStage=-1;
        }
      }
    } else {
      cooldown=0;

      for (int i=2; i<playerCount; i++) {
        if (flags[1]==1) {
          // Counts live sprites above y 288 pixels; spawning in mode 6 waits until fewer than two
          // are there.
          if (sprites[i].state>0 && sprites[i].posY>>8<288) cooldown++;
          if (sprites[i].state>0 && sprites[i].posY>>8>288) { sprites[i].state=0; sprites[i].health=0; }
        }

        if (inRect((sprites[i].posX>>8)-Game.cameraX, (sprites[i].posY>>8)-Game.cameraY,0,0,
          Game.screenWidth,Game.screenHeight)==0 && sprites[i].posY>bosses[0].posY && bosses[0].active==1
          && mapIndex<hitCount) {

          for (int j=1; j<6; j++) {
            if (bosses[j].linkedIndex==i && bosses[j].bound!=0) { bosses[j].bound=0; bosses[j].active=0; }
          }
          sprites[i].state=1;
          // After 25 spawn entries in mode 4, sprites start in state 4 and wake only once the
          // player comes within 100 (checked further down).
          if (mode==4 && mapIndex>=25) sprites[i].state=4;
          sprites[i].spawnX=sprites[i].posX=hitWidths[mapIndex++]; sprites[i].spawnY=sprites[i].posY=hitWidths[mapIndex++];
          sprites[i].health=1; sprites[i].weaponType=0;
          i=playerCount;

        }
      }

      if (mode==6) {
        if (mode==6 && flags[1]==1 && (dirtyCount>0 || bombTimer>0) && cooldown<2) {

          for (int i=2; i<playerCount; i++)
            if (sprites[i].state==-6) {
              sprites[i].state=1; sprites[i].spawnX=sprites[i].posX=38912;
              // Alternates between x 152 and 24 pixels by tick parity; y is 64 pixels.
              if (tickCounter%2==0) { sprites[i].spawnX=sprites[i].posX=6144; }
              sprites[i].spawnY=sprites[i].posY=16384; sprites[i].health=1; sprites[i].weaponType=0;
              i=playerCount; }
        }

        // Sprite 2 is switched off every call and brought back only while evadeTimer is at most 3,
        // so at most four times unless evadeTimer is reset.
        sprites[2].state=0;

        if (bosses[0].phase==3 && evadeTimer<=3) {
          sprites[2].state=1; sprites[2].direction=1; sprites[2].posX=0; sprites[2].posY=34*4096;
          sprites[2].flags[2]=1; sprites[2].weaponType=2; spawnShot(sprites[2],2);evadeTimer++;}


        for (int i=0; i<playerCount; i++) {
          if (inRect(sprites[i].posX>>8,sprites[i].posY>>8,(bosses[1].posX>>8)-((bosses[1].width>>8)>>1),
            (bosses[1].posY>>8)-((bosses[1].height>>8)>>1),(bosses[1].posX>>8)+((bosses[1].width>>8)>>1),
            (bosses[1].posY>>8)+((bosses[1].height>>8)>>1))==1) {
            // A sprite inside a boss rectangle is returned to its last position and its step count
            // cleared.
            sprites[i].posX=sprites[i].prevX; sprites[i].posY=sprites[i].prevY; sprites[i].stepCount=0;
          } else if (inRect(sprites[i].posX>>8,sprites[i].posY>>8,(bosses[2].posX>>8)-((bosses[2].width>>8)>>1),
            (bosses[2].posY>>8)-((bosses[2].height>>8)>>1),(bosses[2].posX>>8)+((bosses[2].width>>8)>>1),
            (bosses[2].posY>>8)+((bosses[2].height>>8)>>1))==1) {
            sprites[i].posX=sprites[i].prevX; sprites[i].posY=sprites[i].prevY; sprites[i].stepCount=0;
          }
        }
      } else {
        if (sprites[activeIndex].flags[9]==1 && endingPhase==0) {
          nextPhase=3; endingPhase=1; flags[1]=1; flags[2]=1;
          autoScroll=0;
        }
      }
    }

    for (int i=2; i<playerCount; i++) {
      // Dead sprites count down from -1 to -6 and stop there, one step per call, so a sprite waits
      // five calls before the respawn checks for state -6 can pick it up.
      if (sprites[i].state>-6 && sprites[i].state<0) sprites[i].state--;
      // Only live sprites on screen get the health, sight and movement checks below.
      if (sprites[i].state>0 && inRect((sprites[i].posX>>8)-Game.cameraX,(sprites[i].posY>>8)-Game.cameraY,0,0,Game.screenWidth,Game.screenHeight)!=0) {
        if (sprites[i].health<=0) {
          // A state-2 sprite frees its slot on death so the slot can be reused.
          if (sprites[i].state==2) slots[sprites[i].slotIndex].occupied=0;
          if (sprites[i].state>0) sprites[i].state=-1;
        }

        if (sprites[i].hasGoal==0) {
          if (canSee(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i])==1) {
            if (sprites[i].state==1) {
              sprites[i].alerted=1; sprites[i].direction=directionBetween(sprites[activeIndex],sprites[i]);
              int dist=sprites[i].distance=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);

              if (dist<1024*9) {
                if ((nextRandom()&15)==1) {
                  if ((nextRandom()&15)==1) sprites[i].targetIndex=activeIndex;
                  else sprites[i].targetIndex=-1;
                  spawnShot(sprites[i],i);
                }


                // The mask keeps bits 0 and 2, so the test holds for a quarter of values, for one
                // value in four.
                if (bossStage==-1 && (nextRandom()&5)==1) {sprites[i].targetIndex=activeIndex; spawnShot(sprites[i],i);}
              }
            } else if (sprites[i].state==2) {
              sprites[i].alerted=1;

              // Maps the eight directions onto a 0..31 angle scale, about 4 units per step, so
              // direction 2 maps to 9.
              byte[] dmap={ 0, 4, 9, 13, 18, 22, 27, 31};
              byte a=dmap[directionBetween(sprites[activeIndex], sprites[i])],
                b=dmap[sprites[i].direction];

              if (compareAngles(b,a,slots[sprites[i].slotIndex].angle,slots[sprites[i].slotIndex].rangeMin,slots[sprites[i].slotIndex].rangeMax)==1)
                sprites[i].direction=slots[sprites[i].slotIndex].turnLeft();
              else if (compareAngles(b,a,slots[sprites[i].slotIndex].angle,slots[sprites[i].slotIndex].rangeMin,slots[sprites[i].slotIndex].rangeMax)==0)
                sprites[i].direction=slots[sprites[i].slotIndex].turnRight();

              int dist=sprites[i].distance=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);

              if (dist<1024*9 && (nextRandom()&15)==1) slots[sprites[i].slotIndex].charge();

              if (slots[sprites[i].slotIndex].readyToFire()==1) {
                if ((nextRandom()&5)==1) sprites[i].targetIndex=activeIndex;
                else sprites[i].targetIndex=-1;
                spawnShot(sprites[i],i);
              }
            }
            if (sprites[i].state==4) {
              int dist=sprites[i].distance=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);
              if (dist<100*100) sprites[i].state=1;
            }

            if (sprites[i].state==1 && bosses[0].active==0 && sprites[i].distance>1024) {
              sprites[i].prevX=sprites[i].posX; sprites[i].prevY=sprites[i].posY;
              // X and y are applied and checked against tiles separately, and prevX/prevY are
              // saved first so a blocked move can be undone.
              sprites[i].posX += bulletVelocities[((sprites[i].direction)<<1)+0];
              redirectAtTile(0,sprites[i]);
              sprites[i].posY += bulletVelocities[((sprites[i].direction)<<1)+1];
              int b=redirectAtTile(1,sprites[i]);
              sprites[i].stepCount++; if (b==1) sprites[i].stepCount=0;

            }
          } else sprites[i].alerted=0;
        } else {
          if (canSee(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i])==1) {
            sprites[i].alerted=1; sprites[i].direction=directionBetween(sprites[activeIndex],sprites[i]);
            int dist=sprites[i].distance=distanceSquared(sprites[activeIndex].posX,sprites[activeIndex].posY,sprites[i].posX,sprites[i].posY);
            if (dist<1024*9 && (nextRandom()&15)==1) spawnShot(sprites[i],i);
          }
        }

        if (sprites[i].state>0 && sprites[i].hasGoal==1 &&
          distanceSquared(sprites[i].posX,sprites[i].posY,sprites[i].goalX,sprites[i].goalY)>400) {
          // Only the sprite whose number equals pathTurn plans a path in this call.
          if (pathTurn==i && sprites[i].pathReady==0) { planPath(sprites[i]); sprites[i].pathStep=0; }
          if (sprites[i].pathReady==1) stepAlongPath(Game.cameraX,Game.cameraY,sprites[i]);
        }

        if (inRect((sprites[i].posX>>8)-Game.cameraX,(sprites[i].posY>>8)-Game.cameraY,0,0,Game.screenWidth,Game.screenHeight)==1) {
          resolveCollisions(i);
        }

        if (mode==0 || mode==1 || mode==5 || mode==4) {
          // Type-20 blocks are 16-pixel squares; with flag [4] set they undo the sprite's move.
          for (int j=0; j<blockCount; j++)
            if (blocks[j][5]==20 && inRect(sprites[i].posX>>8,sprites[i].posY>>8,blocks[j][0]>>8,blocks[j][1]>>8,
              (blocks[j][0]>>8)+16,(blocks[j][1]>>8)+16)==1) {
              if (blocks[j][4]==1) {
                sprites[i].posX=sprites[i].prevX;
                sprites[i].posY=sprites[i].prevY; sprites[i].stepCount=0;
              }
            }
        }
      }
    }
  }
}
