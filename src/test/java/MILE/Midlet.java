package MILE;

/**
 * Starts MILEENTRY the way the host does (MicroEmulator, in this JVM) and drives it as a user would:
 * keys through the canvas, state read back from the engine.
 */
class Midlet {
    static GameCanvas canvas;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -8;

    /** Starts the MIDlet once a JVM (record stores in memory) and waits until its canvas runs frames. */
    static GameCanvas start() throws Exception {
        return start("memory");
    }

    /** The same on the record store kind rms ("memory" or "file"). */
    static GameCanvas start(String rms) throws Exception {
        if (canvas != null) return canvas;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "MILE.MILEENTRY"});
        waitFor("MILEENTRY started", () -> MILEENTRY.instance != null && MILEENTRY.instance.gameCanvas != null);
        canvas = MILEENTRY.instance.gameCanvas;
        frames(1);
        return canvas;
    }

    interface Check { boolean holds(); }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ": state "
                    + GameEngine.screenState + ", page " + GameEngine.menuPage + ", mode " + GameEngine.mode + ", letters " + GameEngine.charCount);
            Thread.sleep(2);
        }
    }

    /** Waits until the canvas has run n more frames. */
    static void frames(int n) throws Exception {
        final int target = canvas.frameCount + n;
        waitFor(n + " frames", () -> canvas.frameCount >= target);
    }

    /** Holds a key for two frames, then lets it go for two. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void hold(int keyCode, int n) throws Exception {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Waits out the intro and the splash until the menus (state 1) run. */
    static void toMenus() throws Exception {
        start();
        waitFor("menu state", () -> GameEngine.screenState == 1);
        frames(2);
    }

    /** Moves the cursor of the current menu to item, then presses fire. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 12 && GameEngine.menuCursor != item; i++) press(GameEngine.menuCursor < item ? DOWN : UP);
        if (GameEngine.menuCursor != item) throw new AssertionError("cursor stuck at " + GameEngine.menuCursor);
        press(FIRE);
    }

    /** From the start: the language page, English, the main menu. */
    static void toMainMenu() throws Exception {
        toMenus();
        waitFor("language page", () -> GameEngine.menuPage == 5);
        choose(0);
        waitFor("main menu", () -> GameEngine.menuPage == 0 && GameEngine.screenState == 1);
        frames(2);
    }

    /** Waits until a text page shows at least n letters, then presses fire. */
    static void readAndFire(int n) throws Exception {
        waitFor(n + " letters", () -> GameEngine.charCount >= n);
        press(FIRE);
    }

    /** Waits until a pop-up shows its whole message, then presses fire. */
    static void readAllAndFire() throws Exception {
        waitFor("the whole message", () -> GameEngine.charCount >= GameEngine.labelNames[GameEngine.messageIndex].length());
        frames(1);
        press(FIRE);
    }

    /** From the main menu: new game, the briefing, play (state 2). */
    static void newGame() throws Exception {
        choose(1);
        waitFor("briefing", () -> GameEngine.menuPage == 1 && GameEngine.screenState == 1);
        readAndFire(10);
        waitFor("play", () -> GameEngine.screenState == 2);
        frames(3);
    }
}
