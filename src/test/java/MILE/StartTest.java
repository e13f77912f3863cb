package MILE;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the host starts the MIDlet, the intro's three screens, the splash, the language page. */
public class StartTest {
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameCanvas.screenBuffer.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void introScreensThenLanguagePage() throws Exception {
        Midlet.start();
        // A sheet the test can tell apart: the three bands the intro cuts, red, green and blue.
        Sprite sheet = new Sprite();
        sheet.image = Image.createImage(120, 167);
        Graphics g = sheet.image.getGraphics();
        g.setColor(0xFF0000); g.fillRect(0, 0, 120, 86);
        g.setColor(0x00FF00); g.fillRect(0, 86, 120, 54);
        g.setColor(0x0000FF); g.fillRect(0, 140, 120, 27);
        sheet.width = 120;
        sheet.height = 167;
        GameEngine.backgroundImage = sheet;
        Midlet.waitFor("first screen", () -> GameEngine.screenState == 0 && GameEngine.frameCount > 2 && GameEngine.frameCount < 20);
        Midlet.frames(1);
        assertEquals(0xFFFFFF, pixel(1, 1));
        assertEquals(0xFF0000, pixel(64, 64));
        assertEquals(0xFFFFFF, pixel(64, 19));
        Midlet.waitFor("second screen", () -> GameEngine.frameCount > 28 && GameEngine.frameCount < 44);
        Midlet.frames(1);
        assertEquals(0x00FF00, pixel(64, 64));
        assertEquals(-7491884 & 0xFFFFFF, pixel(1, 1));
        Midlet.waitFor("third screen", () -> GameEngine.frameCount > 52 && GameEngine.frameCount < 68);
        Midlet.frames(1);
        assertEquals(0x0000FF, pixel(64, 64));
        Midlet.waitFor("menus", () -> GameEngine.screenState == 1);
        Midlet.frames(2);
        assertEquals("no language chosen yet: the language page", 5, GameEngine.menuPage);

        // The language page cuts item i of the language icon sheet at x = 31 i and stacks the five items.
        int[] colours = {0x112233, 0x445566, 0x778899, 0xAABBCC, 0xDDEEFF};
        Sprite cursors = new Sprite();
        cursors.image = Image.createImage(155, 20);
        g = cursors.image.getGraphics();
        for (int i = 0; i < 5; i++) {
            g.setColor(colours[i]);
            g.fillRect(31 * i, 0, 31, 20);
        }
        cursors.width = 155;
        cursors.height = 20;
        GameEngine.languageIcons = cursors;
        Midlet.frames(2);
        for (int i = 0; i < 5; i++) assertEquals(colours[i], pixel(48 + 15, 4 + 25 * i + 10));
    }
}
