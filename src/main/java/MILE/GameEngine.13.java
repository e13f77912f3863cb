package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameEngine {
    static GameCanvas canvas;
    static int levelIndex = 0;
    static int character = 0;
    static int hitCount2 = 0;
    static SoundChannel[] sprites;
    static BitBuffer[] cells;
    static long timeLeft = 0;
    // row and flip flag for each of the 8 directions
    static int[][] cellOffsets = new int[][] {
            {2, 1},
            {1, 1},
            {0, 0},
            {1, 0},
            {2, 0},
            {3, 0},
            {4, 0},
            {3, 1}
    };
    static RecordStore saveStore;
    static int difficulty = 1;
    static int savedLevel = 0;
    static int randomState = 564356; // for nextRandom()
    static Sprite[] images;
    static Sprite currentSprite;
    static int gameState = 0;
    static int speed = 4;

    // draws a frame of image 9 with a bar of (10 - progress) lines beside it
    static void drawFrame(int screenX, int screenY, int frame, int progress) {
        canvas.drawSpriteFlipped(images[9], screenX, screenY, 32, 24, 0, frame * 24, 0);
        // Progress 3 draws 7 lines, 2 pixels apart; progress 10 or more draws none.
        for (int y = 0; y < 10 - progress; y++) {
            GameCanvas.drawLine(screenX + 26, (y << 1) + screenY + 2, screenX + 29, (y << 1) + screenY + 2, 0xff3f0000);
        }
    }

    static void drawPiece(int screenX, int screenY, int cellIndex) {
        // Addition binds before &, so this is (channel + 4) & 7: the opposite of the eight
        // directions, wrapped to 0..7.
        int px = cellOffsets[sprites[cellIndex].channel + 4 & 7][0];
        int py = cellOffsets[sprites[cellIndex].channel + 4 & 7][1];
        int frame = (px << 1) + (sprites[cellIndex].note & 1);
        if (cellIndex > 1) frame += 10;
        canvas.drawSpriteWorld(images[0], screenX + roomRects[frame][4] + 9, screenY + roomRects[frame][5],
                roomRects[frame][2] - roomRects[frame][0], roomRects[frame][3] - roomRects[frame][1],
                roomRects[frame][0], roomRects[frame][1], py);
    }


    static void saveRecords() {
        try {
            // The store is dropped first, so the setRecord below fails on the fresh store and
            // addRecord creates the record, which gets ID 1 as the first record added.
            RecordStore.deleteRecordStore("V");
        }
        catch (RecordStoreException ignored) {
        }

        try {
            byte[] data;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Record layout is four ints (16 bytes) in this order; loadState must read them in
                // the same order.
                dos.writeInt(character);
                dos.writeInt(difficulty);
                dos.writeInt(savedLevel);
                dos.writeInt(hitCount2);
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
                saveStore.addRecord(data, 0, data.length);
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
            // On a new, empty store this throws, and all four fields keep their current values.
            data = saveStore.getRecord(1);
            if (data != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    // If the data runs short, fields read before the failure keep their new
                    // values.
                    character = dis.readInt();
                    difficulty = dis.readInt();
                    savedLevel = dis.readInt();
                    hitCount2 = dis.readInt();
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
        // The product wraps around the 32-bit int range, so the state can go negative; division
        // and % then keep the sign, and results fall in -32767..32767 rather than 0..32767.
        randomState = randomState * 1103515245 + 12345;
        return randomState / 65536 % 32768;
    }
}
