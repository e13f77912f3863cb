package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7 in mission 3 (mode 2), after mission 1: its own level data, enemies finding their way, damage, and a lost tank. */
public class MissionTest {
    /** From the main menu: continue into the saved mission. */
    static void continueMission(int mode) throws Exception {
        GameEngine.mode = mode;
        GameEngine.saveRecords();
        Midlet.frames(2);
        Midlet.choose(0);
        Midlet.waitFor("briefing", () -> GameEngine.menuPage == 1 && GameEngine.screenState == 1);
        Midlet.readAndFire(10);
        Midlet.waitFor("play", () -> GameEngine.screenState == 2);
    }

    @Test
    public void enemiesDamageAndALostTank() throws Exception {
        Midlet.toMainMenu();
        // Mission 1 first, then quit: mission 3 shares its levelType but reads its own Z3 data.
        Midlet.newGame();
        byte[] missionOneData = GameEngine.levelBuffer;
        InGameMenuTest.openMenu();
        Midlet.choose(4);
        Midlet.waitFor("confirm", () -> GameEngine.menuPage == 20);
        Midlet.choose(1);
        Midlet.waitFor("main menu", () -> GameEngine.screenState == 1 && GameEngine.menuPage == 0);
        continueMission(2);
        assertEquals(2, GameEngine.mode);
        assertNotSame(missionOneData, GameEngine.levelBuffer);
        SoundChannel tank = GameEngine.sprites[0];
        SoundChannel enemy = GameEngine.sprites[2];
        int ex = enemy.posX, ey = enemy.posY;

        // An enemy plans a path through the region graph and follows it.
        Midlet.waitFor("a path", () -> enemy.pathX != null && enemy.pathReady == 1);
        Midlet.frames(12);
        assertTrue(enemy.posX != ex || enemy.posY != ey);

        // Their shots cost health; at none the mission ends with the lost message, then the menu.
        Midlet.waitFor("a hit", () -> tank.health < 10);
        Midlet.waitFor("lost", () -> GameEngine.popupPhase == 1 && GameEngine.messageIndex == 4);
        assertTrue(tank.health <= 0 || GameEngine.sprites[1].health <= 0);
        Midlet.readAllAndFire();
        Midlet.waitFor("main menu", () -> GameEngine.screenState == 1 && GameEngine.menuPage == 0);
        assertNotNull(GameEngine.menuImage);

        // Playing the mission again keeps the path graph of its map.
        continueMission(2);
        assertTrue(GameEngine.cells[0].endPos > 0);
    }
}
