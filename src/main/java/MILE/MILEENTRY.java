/*
 * Entry point of the MIDlet. startApp records itself in the static instance, creates the canvas
 * and starts its game thread only on the first call, then shows the canvas every time. destroyApp
 * and the static shutdown, which GameCanvas.run calls when the game quits, stop the thread and end
 * the MIDlet; commandAction reacts only to commands of type EXIT.
 */
package MILE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MILEENTRY extends MIDlet implements CommandListener {
    private Display display;
    GameCanvas gameCanvas;
    static MILEENTRY instance;

    private Command okCommand = new Command("1", Command.SCREEN, 1);
    private Command backCommand = new Command("2", Command.SCREEN, 0);

    private String message = "";

    public void startApp() {
                
        instance = this;
        // A resume after pauseApp calls startApp again; this guard keeps a second canvas and
        // thread from starting.
        if( gameCanvas == null )
        {
            gameCanvas = new GameCanvas();
            gameCanvas.startThread();
        }
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    } // Initialize the MIDlet
    
    
    
    public void pauseApp() { }

    public void destroyApp (boolean unconditional) { // Shut down MIDlet
        gameCanvas.stopThread();
        gameCanvas = null;
        notifyDestroyed();
    }
    public void commandAction(Command cmd, Displayable s) { // Event handler
            if (cmd.getCommandType() == Command.EXIT) {
                destroyApp(true);
                notifyDestroyed();
            }
    }

    // Shut down MIDlet
    public static void shutdown() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
    }
}
