package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2 to 5: the language page, the main menu, options and the text pages, run with the keys. */
public class MenuTest {
    @Test
    public void languageMainMenuOptionsAndTextPages() throws Exception {
        Midlet.toMenus();
        Midlet.waitFor("language page", () -> GameEngine.menuPage == 5);
        // Job 2: the cursor starts on the current language; French loads its texts.
        assertEquals(0, GameEngine.menuCursor);
        Midlet.choose(1);
        Midlet.waitFor("main menu", () -> GameEngine.menuPage == 0);
        assertEquals(1, GameEngine.langIndex);
        assertEquals(1, GameEngine.languageChosen);
        assertEquals(4, GameEngine.labels[0].length);
        assertTrue(GameEngine.labels[0][1].length() > 0);

        // Job 3: with no saved mission, continue (item 0) is skipped both ways and the cursor wraps.
        Midlet.frames(2);
        assertEquals(1, GameEngine.menuCursor);
        Midlet.press(Midlet.UP);
        assertEquals(3, GameEngine.menuCursor);
        Midlet.press(Midlet.DOWN);
        assertEquals(1, GameEngine.menuCursor);
        Midlet.choose(2);
        Midlet.waitFor("options", () -> GameEngine.menuPage == 2);

        // Job 4: the sound item swaps its label with its pair and turns sound off, then on.
        String soundLabel = GameEngine.labels[1][1];
        Midlet.choose(1);
        assertEquals(0, GameEngine.soundSetting);
        assertEquals(0, Midlet.canvas.soundEnabled);
        assertNotEquals(soundLabel, GameEngine.labels[1][1]);
        assertEquals(GameEngine.labels[2][2], GameEngine.labels[1][1]);
        Midlet.choose(1);
        assertEquals(1, GameEngine.soundSetting);
        assertEquals(soundLabel, GameEngine.labels[1][1]);

        // Job 5: the about page shows its letters one a frame; fire returns to the main menu.
        Midlet.choose(2);
        Midlet.waitFor("about page", () -> GameEngine.menuPage == 7);
        String about = GameEngine.labelNames[0];
        Midlet.waitFor("3 letters", () -> GameEngine.charCount >= 3);
        int shown = GameEngine.charCount;
        Midlet.frames(4);
        assertTrue(GameEngine.charCount > shown && GameEngine.charCount <= shown + 6);
        assertTrue(GameEngine.messageLines[0].length() > 0 && about.startsWith(GameEngine.messageLines[0]));
        Midlet.readAndFire(10);
        Midlet.waitFor("back to the main menu", () -> GameEngine.menuPage == 0);

        // The help page is another text than the about page.
        Midlet.choose(2);
        Midlet.waitFor("options", () -> GameEngine.menuPage == 2);
        Midlet.choose(3);
        Midlet.waitFor("help page", () -> GameEngine.menuPage == 8);
        Midlet.frames(2);
        assertNotEquals(about, GameEngine.labelNames[0]);
        Midlet.readAndFire(10);
        Midlet.waitFor("back to the main menu", () -> GameEngine.menuPage == 0);

        // Options, language: the language page again; back leaves options.
        Midlet.choose(2);
        Midlet.waitFor("options", () -> GameEngine.menuPage == 2);
        Midlet.choose(0);
        Midlet.waitFor("language page", () -> GameEngine.menuPage == 5);
        Midlet.choose(0);
        Midlet.waitFor("main menu", () -> GameEngine.menuPage == 0);
        assertEquals(0, GameEngine.langIndex);
        Midlet.choose(2);
        Midlet.waitFor("options", () -> GameEngine.menuPage == 2);
        Midlet.choose(4);
        Midlet.waitFor("main menu", () -> GameEngine.menuPage == 0);
    }
}
