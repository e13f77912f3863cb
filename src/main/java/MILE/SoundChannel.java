package MILE;

/**
 * Field record; wavetable and stepTable hold 10 entries, buffer and filter 2, and lastNote starts
 * at -1.
 */
class SoundChannel {
    int volume;
    int pitch;
    int duration;
    int envelope;
    int phase;
    int channel;
    byte note;
    byte velocity;
    byte pan;
    byte program;
    byte attack = 6;
    byte decay = 6;
    byte sustain = 0;
    byte release;
    byte wavetable[] = new byte[10];
    int stepTable[] = new int[10];
    int lastNote = -1;
    int sampleRate;
    int counter;
    int length;
    int offset;
    int mode = 0;
    int tempo = 0;
    int gain;
    byte buffer[] = new byte[2];
    byte state;
    byte filter[] = new byte[2];
    byte depth;
    byte mute = 0;
    byte solo = 0;
    byte flag = 0;
    int cursor = 0;
    int values[];
    int deltas[];
    int index = 0;
    int step = 1;
    byte following = 0;
    byte transparent = 0;
    int type;
    int targetIndex;
    int pathIndex;
    int maxSpeed;
    int waitTime;
    int fireTimer;
    int reload;
    int burst;
    int flashTimer;
}
