/*
 * Checks that progress survives a restart: a fresh file store gets language 2, sound off and mode
 * 2, then main runs in a child JVM on the same home directory. The child prints a START line with
 * the menu state and a PLAY line after continuing, and the test checks both.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 10: the record store keeps mission, sound setting and language, and the next start (a second
 * JVM on the same file store) uses them.
 */
public class ProgressTest {
    static void startOnFileStore(String home) throws Exception {
        // Both JVMs get the same user.home, so the file record store written by the first is read
        // by the second.
        System.setProperty("user.home", home);
        Midlet.start("file");
    }

    /** The second start: reports what the menus show, then continues the saved mission. */
    public static void main(String[] args) throws Exception {
        startOnFileStore(args[0]);
        Midlet.toMenus();
        // Fields are separated by spaces so the parent's contains checks match whole values, and
        // cursor comes last so endsWith can test it.
        System.out.println("START page=" + GameEngine.menuPage + " mode=" + GameEngine.mode + " lang=" + GameEngine.langIndex
                + " sound=" + Midlet.canvas.soundEnabled + " label=" + GameEngine.labels[2][2] + " cursor=" + GameEngine.menuCursor);
        Midlet.choose(0);
        Midlet.waitFor("briefing", () -> GameEngine.menuPage == 1);
        Midlet.readAndFire(10);
        Midlet.waitFor("play", () -> GameEngine.screenState == 2);
        System.out.println("PLAY mode=" + GameEngine.mode);
        System.exit(0);
    }

    @Test
    public void secondStartSkipsLanguageAndContinuesTheSavedMission() throws Exception {
        File home = Files.createTempDirectory("mile-home").toFile();
        startOnFileStore(home.getPath());
        Midlet.toMenus();
        Midlet.waitFor("language page", () -> GameEngine.menuPage == 5);
        // Item 2 of the language page, which is why the child must report lang=2.
        Midlet.choose(2);
        Midlet.waitFor("main menu", () -> GameEngine.menuPage == 0);
        String soundOn = GameEngine.labels[2][2];
        Midlet.choose(2);
        Midlet.waitFor("options", () -> GameEngine.menuPage == 2);
        // Turns sound off, then item 4 leaves options; the child should show sound=0 and a
        // different label.
        Midlet.choose(1);
        Midlet.choose(4);
        Midlet.waitFor("main menu", () -> GameEngine.menuPage == 0);
        // A won mission stores the next one through saveRecords, as here mission 3 (mode 2).
        GameEngine.mode = 2;
        GameEngine.saveRecords();

        // Runs this class's main in a child JVM on the same classpath, with stderr merged so that
        // reading stdout drains all of its output.
        Process second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "MILE.ProgressTest", home.getPath())
                .redirectErrorStream(true).start();
        String start = null, play = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("START")) start = line;
                if (line.startsWith("PLAY")) play = line;
            }
        }
        second.waitFor();
        assertTrue(String.valueOf(start), start.contains(" page=0 mode=2 lang=2 sound=0 "));
        assertTrue(start, !start.contains("label=" + soundOn + " "));
        assertTrue("continue is offered: the cursor opens on it", start.endsWith("cursor=0"));
        assertEquals("PLAY mode=2", play);
    }
}
