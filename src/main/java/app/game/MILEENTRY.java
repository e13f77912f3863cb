/*
 * MIDlet entry point: startApp starts the canvas's frame thread and shows the canvas, while quit,
 * called when the frame loop ends, shuts the application down.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MILEENTRY extends MIDlet {
	
	static MILEENTRY instance;
	protected void startApp() throws MIDletStateChangeException {
		instance = this;
		GameCanvas.instance.startLoop();
		Display.getDisplay( this ).setCurrent( GameCanvas.instance );
	}
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
	protected void pauseApp() {
	}
	
	/**
	 * If destroyApp throws, quit returns without notifying the platform or clearing instance.
	 */
	public static void quit()
	{
		try
		{
			instance.destroyApp( true );
		}
		catch( Exception e )
		{
			return;
		}
		
		instance.notifyDestroyed();
		instance = null;
	}
}
