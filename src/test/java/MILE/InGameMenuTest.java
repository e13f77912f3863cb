package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the in-game menu (page 3) and its items, from a mission in play. */
public class InGameMenuTest {
    static void openMenu() throws Exception {
        Midlet.press(Midlet.MENU);
        Midlet.waitFor("in-game menu", () -> GameEngine.nextState == 5 && GameEngine.exitStage == 3);
    }

    @Test
    public void pauseResumeStatusSoundHelpAndQuit() throws Exception {
        Midlet.toMainMenu();
        Midlet.newGame();

        // Resume: the seconds spent in the menu are added back to the time limit.
        Midlet.frames(12);
        openMenu();
        long limit = GameEngine.timeLimit;
        long left = GameEngine.timeLeft;
        Thread.sleep(2500);
        Midlet.choose(0);
        Midlet.waitFor("play", () -> GameEngine.nextState == 2);
        assertTrue(GameEngine.timeLimit >= limit + 2 && GameEngine.timeLimit <= limit + 4);
        Midlet.frames(2);
        assertTrue(GameEngine.timeLeft >= left - 1);

        // Status page and back to the menu.
        openMenu();
        Midlet.choose(1);
        Midlet.waitFor("status page", () -> GameEngine.exitStage == 4);
        Midlet.frames(3);
        assertTrue(GameEngine.labelNames[9].startsWith(GameEngine.labels[4][9]));
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("in-game menu", () -> GameEngine.exitStage == 3);

        // Sound toggle: off, and the label pair swaps.
        String label = GameEngine.labels[2][2];
        Midlet.choose(2);
        assertEquals(0, GameEngine.difficulty);
        assertNotEquals(label, GameEngine.labels[2][2]);
        Midlet.choose(2);
        assertEquals(1, GameEngine.difficulty);

        // Help: the help page, then fire goes back into the mission.
        Midlet.choose(3);
        Midlet.waitFor("help page", () -> GameEngine.nextState == 1 && GameEngine.exitStage == 8);
        Midlet.readAndFire(10);
        Midlet.waitFor("play", () -> GameEngine.nextState == 2);
        assertEquals(0, GameEngine.hitFlag);
        int x = GameEngine.sprites[GameEngine.activeIndex].posX;
        Midlet.hold(Midlet.RIGHT, 6);
        assertNotEquals(x, GameEngine.sprites[GameEngine.activeIndex].posX);

        // Quit asks first: no returns to the in-game menu, yes to the main menu.
        openMenu();
        Midlet.choose(4);
        Midlet.waitFor("confirm", () -> GameEngine.exitStage == 20);
        Midlet.choose(0);
        Midlet.waitFor("in-game menu", () -> GameEngine.exitStage == 3);
        Midlet.choose(4);
        Midlet.waitFor("confirm", () -> GameEngine.exitStage == 20);
        Midlet.choose(1);
        Midlet.waitFor("main menu", () -> GameEngine.nextState == 1 && GameEngine.exitStage == 0);
    }
}
