package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the in-game menu (page 3) and its items, from a mission in play. */
public class InGameMenuTest {
    static void openMenu() throws Exception {
        Midlet.press(Midlet.MENU);
        Midlet.waitFor("in-game menu", () -> GameEngine.screenState == 5 && GameEngine.menuPage == 3);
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
        Midlet.waitFor("play", () -> GameEngine.screenState == 2);
        assertTrue(GameEngine.timeLimit >= limit + 2 && GameEngine.timeLimit <= limit + 4);
        Midlet.frames(2);
        assertTrue(GameEngine.timeLeft >= left - 1);

        // Status page and back to the menu.
        openMenu();
        Midlet.choose(1);
        Midlet.waitFor("status page", () -> GameEngine.menuPage == 4);
        Midlet.frames(3);
        assertTrue(GameEngine.labelNames[9].startsWith(GameEngine.labels[4][9]));
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("in-game menu", () -> GameEngine.menuPage == 3);

        // Sound toggle: off, and the label pair swaps.
        String label = GameEngine.labels[2][2];
        Midlet.choose(2);
        assertEquals(0, GameEngine.soundSetting);
        assertNotEquals(label, GameEngine.labels[2][2]);
        Midlet.choose(2);
        assertEquals(1, GameEngine.soundSetting);

        // Help: the help page, then fire goes back into the mission.
        Midlet.choose(3);
        Midlet.waitFor("help page", () -> GameEngine.screenState == 1 && GameEngine.menuPage == 8);
        Midlet.readAndFire(10);
        Midlet.waitFor("play", () -> GameEngine.screenState == 2);
        assertEquals(0, GameEngine.returnToGame);
        int x = GameEngine.sprites[GameEngine.activeIndex].posX;
        Midlet.hold(Midlet.RIGHT, 6);
        assertNotEquals(x, GameEngine.sprites[GameEngine.activeIndex].posX);

        // Quit asks first: no returns to the in-game menu, yes to the main menu.
        openMenu();
        Midlet.choose(4);
        Midlet.waitFor("confirm", () -> GameEngine.menuPage == 20);
        Midlet.choose(0);
        Midlet.waitFor("in-game menu", () -> GameEngine.menuPage == 3);
        Midlet.choose(4);
        Midlet.waitFor("confirm", () -> GameEngine.menuPage == 20);
        Midlet.choose(1);
        Midlet.waitFor("main menu", () -> GameEngine.screenState == 1 && GameEngine.menuPage == 0);
    }
}
