/*
 * Leaving from the main menu: item 3 opens the confirm page (state 5, page 20). There item 0
 * returns to the main menu, and the item below it destroys the MIDlet and sets GameCanvas.quit to
 * 1.
 */
package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: exit from the main menu, through the confirm page (20). */
public class ExitTest {
    @Test
    public void noReturnsYesEndsTheMidlet() throws Exception {
        Midlet.toMainMenu();
        Midlet.choose(3);
        Midlet.waitFor("confirm", () -> GameEngine.screenState == 5 && GameEngine.menuPage == 20);
        Midlet.choose(0);
        Midlet.waitFor("main menu", () -> GameEngine.screenState == 1 && GameEngine.menuPage == 0);
        Midlet.choose(3);
        Midlet.waitFor("confirm", () -> GameEngine.menuPage == 20);
        // Fire is sent without a release or a frame wait, because frames may stop once the MIDlet
        // is destroyed.
        Midlet.canvas.keyPressed(Midlet.DOWN);
        Midlet.frames(2);
        Midlet.canvas.keyReleased(Midlet.DOWN);
        Midlet.frames(2);
        Midlet.canvas.keyPressed(Midlet.FIRE);
        Midlet.waitFor("MIDlet destroyed", () -> MILEENTRY.instance == null);
        assertEquals(1, GameCanvas.quit);
    }
}
