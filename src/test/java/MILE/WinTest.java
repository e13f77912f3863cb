package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7's end in mission 4 (mode 3): a won mission leads to the next briefing and is saved; mission 5's convoy gun. */
public class WinTest {
    @Test
    public void wonMissionOpensTheNextBriefingAndIsSaved() throws Exception {
        Midlet.toMainMenu();
        MissionTest.continueMission(3);
        // The six crates are done; both tanks drive into the box at the top, (48, 0) to (144, 64).
        for (int i = 0; i < 6; i++) GameEngine.targets[i][6] = 0;
        Midlet.waitFor("message 1", () -> GameEngine.flags[0] == 1 && GameEngine.popupPhase == 1);
        Midlet.readAllAndFire();
        for (int i = 0; i < 2; i++) {
            GameEngine.sprites[i].posX = 96 << 8;
            GameEngine.sprites[i].posY = 32 << 8;
        }
        Midlet.waitFor("message 3", () -> GameEngine.messageIndex == 3 && GameEngine.popupPhase == 1);
        assertEquals(1, GameEngine.flags[2]);
        Midlet.readAllAndFire();
        Midlet.waitFor("the next briefing", () -> GameEngine.screenState == 1 && GameEngine.menuPage == 1);
        assertEquals(4, GameEngine.mode);
        GameEngine.mode = 0;
        GameEngine.loadState();
        assertEquals("saved", 4, GameEngine.mode);
        Midlet.readAndFire(10);
        Midlet.waitFor("mission 5", () -> GameEngine.screenState == 2);

        // Mission 5 opens on the convoy: the gun's shell flies where the turret points.
        Midlet.hold(Midlet.RIGHT, 4);
        Midlet.press(Midlet.FIRE);
        double angle = GameEngine.slots[GameEngine.sprites[0].slotIndex].angle * Math.PI / 18;
        int[] shell = null;
        for (int[] bullet : GameEngine.bullets) if (bullet[5] != 0 && bullet[12] == 0) shell = bullet;
        assertNotNull("a shell", shell);
        double along = shell[10] * Math.cos(angle) + shell[11] * Math.sin(angle);
        assertTrue("shell " + shell[10] + "," + shell[11], along > 0.9 * Math.hypot(shell[10], shell[11]));
    }
}
