package MILE;

import javax.microedition.lcdui.Canvas;

/**
 * Starts MILEENTRY the way the host does (MicroEmulator, in this JVM) and drives it as a user would:
 * keys through the canvas, state read back from the engine.
 */
class Midlet {
    static GameCanvas canvas;

    /** Starts the MIDlet once a JVM and waits until its canvas runs frames. */
    static GameCanvas start(String rms) throws Exception {
        if (canvas != null) return canvas;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "MILE.MILEENTRY"});
        waitFor("MILEENTRY started", () -> MILEENTRY.instance != null && MILEENTRY.instance.gameCanvas != null);
        canvas = MILEENTRY.instance.gameCanvas;
        frames(2);
        return canvas;
    }

    static GameCanvas start() throws Exception {
        return start("memory");
    }

    interface Check { boolean holds(); }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** Waits until the canvas has run n more frames. */
    static void frames(int n) throws Exception {
        final int target = canvas == null ? n : canvas.frameCount + n;
        waitFor(n + " frames", () -> canvas.frameCount >= target);
    }

    /** Holds a key for two frames, then lets it go for two. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    /** Waits out the intro and splash until the menu state (1) runs. */
    static void toMenu() throws Exception {
        waitFor("menu state", () -> GameEngine.nextState == 1);
        frames(2);
    }
}
