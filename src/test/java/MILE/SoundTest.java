package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 11: /SOUND1.MID on menu actions while sound is on; hiding the canvas in game. */
public class SoundTest {
    @Test
    public void menuSoundOnOffAndHidingInGame() throws Exception {
        Midlet.toMainMenu();
        GameCanvas canvas = Midlet.canvas;
        Midlet.waitFor("quiet", () -> canvas.soundPlaying == 0 && canvas.pendingSound == -1);
        assertTrue(canvas.world.slots2[0].player != null);
        Midlet.choose(2);
        Midlet.waitFor("sound started", () -> canvas.soundPlaying == 1);
        int started = canvas.frameCount - canvas.soundTimer;
        Midlet.waitFor("sound stopped", () -> canvas.soundPlaying == 0);
        int frames = canvas.frameCount - started;
        assertTrue("stopped after " + frames + " frames", frames >= 20 && frames <= 22);

        // Sound off: the toggle's own request and the next ones are dropped.
        Midlet.choose(1);
        Midlet.choose(4);
        Midlet.frames(3);
        assertEquals(-1, canvas.pendingSound);
        assertEquals(0, canvas.soundPlaying);

        // In game, hiding the canvas lets go of the held keys.
        Midlet.newGame();
        canvas.keyPressed(Midlet.RIGHT);
        Midlet.frames(3);
        Display display = Display.getDisplay(MILEENTRY.instance);
        display.setCurrent(new Form("call"));
        Midlet.waitFor("hidden", () -> !canvas.isShown());
        Thread.sleep(200);
        assertEquals(0, GameCanvas.keyDown[3]);
        assertEquals(0, canvas.soundPlaying);
        display.setCurrent(canvas);
        Midlet.waitFor("shown", canvas::isShown);
        Midlet.frames(3);
        int x = GameEngine.sprites[GameEngine.activeIndex].posX;
        Midlet.frames(4);
        assertEquals("the tank no longer moves right", x, GameEngine.sprites[GameEngine.activeIndex].posX);
    }
}
