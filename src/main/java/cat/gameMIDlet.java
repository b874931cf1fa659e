package cat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the menu screen once and shows the screens it is handed.
 */
public class gameMIDlet extends MIDlet
{
	public static int screenWidth;
	public static int screenHeight;

	private GameScreen screen = null;

	protected void startApp()
	{
		// startApp runs again after a pause, so the screen is created only once.
		if (screen == null) screen = new GameScreen(this);
		show(screen);
	}

	protected void pauseApp()
	{}

	protected void destroyApp(boolean unconditional)
	{}

	public void show(Displayable screen)
	{
		Display.getDisplay(this).setCurrent(screen);
	}
}
