package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 and 7: new game, the briefing, the mission set up, and play in mission 1 (mode 0). */
public class PlayTest {
    static SoundChannel tank() {
        return GameEngine.sprites[GameEngine.activeIndex];
    }

    @Test
    public void briefingSetupDriveShootAndTheTimersPopUp() throws Exception {
        Midlet.toMainMenu();
        Midlet.choose(1);
        Midlet.waitFor("briefing", () -> GameEngine.menuPage == 1 && GameEngine.charCount > 0);
        assertTrue(GameEngine.labelNames[0].length() > 10);
        Midlet.readAndFire(10);
        Midlet.waitFor("play", () -> GameEngine.screenState == 2);
        // setupLevel built mission 1: 13 tanks, 39 blocks, the map and the path graph.
        assertEquals(0, GameEngine.mode);
        assertEquals(13, GameEngine.sprites.length);
        assertEquals(39, GameEngine.blocks.length);
        assertNotNull(GameEngine.mapData);
        assertNotNull(GameEngine.tileSprites);
        assertTrue(GameEngine.cells[0].neighbours[0] >= 0);

        // Drive right to below target 1, turn up, fire: the shot breaks the target with a blast.
        int y = tank().posY;
        Midlet.canvas.keyPressed(Midlet.RIGHT);
        Midlet.waitFor("under target 1", () -> (tank().posX >> 8) >= 86);
        Midlet.canvas.keyReleased(Midlet.RIGHT);
        Midlet.frames(2);
        assertEquals(0, tank().heading);
        assertEquals(y, tank().posY);
        Midlet.press(Midlet.UP);
        assertEquals(6, tank().heading);
        assertEquals(1, GameEngine.blocks[1][5]);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("target 1 broken", () -> GameEngine.blocks[1][5] == 0);
        assertTrue(GameEngine.colorMaps[0][2] > 0);
        assertEquals(1, GameEngine.blocks[0][5]);

        // The 30 s timer runs out: the pop-up shows message 1 and holds the game until fire.
        Midlet.waitFor("time out pop-up", () -> GameEngine.popupPhase == 1 && GameEngine.screenState == 2);
        assertEquals(1, GameEngine.flags[0]);
        assertEquals(1, GameEngine.messageIndex);
        Midlet.waitFor("4 letters", () -> GameEngine.charCount >= 4);
        Midlet.canvas.keyPressed(Midlet.FIRE);
        Midlet.frames(2);
        Midlet.canvas.keyReleased(Midlet.FIRE);
        assertTrue("fire is ignored before ten letters", GameEngine.popupPhase == 1 && GameEngine.charCount < 12);
        Midlet.readAndFire(10);
        // Closing it starts the next stage: six mines to defuse in 60 s, and the tank drives again.
        Midlet.waitFor("mines stage", () -> GameEngine.popupPhase == 0 && GameEngine.timeLimit == 60);
        assertEquals(20, GameEngine.blocks[5][5]);
        assertEquals(1, GameEngine.blocks[10][4]);
        assertEquals(2, GameEngine.screenState);
        int x = tank().posX;
        Midlet.hold(Midlet.LEFT, 4);
        assertTrue(tank().posX < x);

        // The map's right edge is a wall in the collision cells: the tank stops before x 176.
        Midlet.canvas.keyPressed(Midlet.RIGHT);
        Midlet.waitFor("the wall", () -> (tank().posX >> 8) > 140);
        Midlet.frames(12);
        x = tank().posX;
        Midlet.frames(6);
        Midlet.canvas.keyReleased(Midlet.RIGHT);
        assertEquals(x, tank().posX);
        assertTrue((x >> 8) < 176);

        // Paused in the in-game menu, one bullet pass: a shot still over its own tank (slot 0)
        // flies on, and so does the shot after it (slot 1), on the tank's row 40 px to the left.
        InGameMenuTest.openMenu();
        int[][] shots = GameEngine.bullets;
        shots[0] = new int[] {tank().posX, tank().posY, 2, 2, 0, 9, 0, 0, 0, 0, 0, 0, GameEngine.activeIndex};
        shots[1] = new int[] {x - (40 << 8), tank().posY, 2, 2, 0, 9, 0, 0, 0, 0, -512, 0, GameEngine.activeIndex};
        GameEngine.updateBullets();
        assertEquals(8, shots[0][5]);
        assertEquals(8, shots[1][5]);
        assertEquals(x - (40 << 8) - 512, shots[1][0]);
        shots[0][5] = shots[1][5] = 0;
    }
}
