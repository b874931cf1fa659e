package cat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game under MicroEmulator's headless host, once for the test JVM. */
public class Host
{
	private static gameMIDlet midlet;

	public static synchronized gameMIDlet start()
	{
		if (midlet == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "cat.gameMIDlet" });
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			midlet = (gameMIDlet)m;
		}
		return midlet;
	}

	/** Waits for the emulator's event thread to show a screen of the given class. */
	public static Displayable waitFor(Class type) throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			Displayable d = Display.getDisplay(start()).getCurrent();
			if (type.isInstance(d)) return d;
			Thread.sleep(20);
		}
		throw new AssertionError("not shown: " + type.getName());
	}
}
