/*
 * Plain per-unit record of bytes, ints and small arrays, with no behaviour of its own.
 */
package app.game;

class UnitData
{	
	byte slot;
	byte flags;
	byte status;
	byte animFrame;
	byte cooldown;
	byte maxCooldown = 6;
	byte animSpeed = 6;
	byte pendingAction = 0;
	
	int unitType;
	int posX, posY;
	int velX, velY;
	int health;
	int attackPower;
	int defense;
	
	int score = 0, multiplier = 1;
	int level, hitCount;
	/**
	 * targetIndex starts at -1, while the other counters start at 0 or 1.
	 */
	int kind, targetIndex = -1;
	
	int rank = 0, retries = 0, counter = 0;;
	int[] links;
	int[] tags;
	byte shield = 0, bonus = 0, wait = 0;
	
	byte   facing, mood;
	/**
	 * Each instance allocates these fixed arrays: ten entries for history and scores, two for each
	 * pair.
	 */
	byte[] history =   new byte[10];
	int[]  scores =    new int[10];
	byte[] pairA =     new byte[2];
	byte[] pairB =     new byte[2];	
}
