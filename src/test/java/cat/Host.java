package cat;

import java.lang.reflect.Field;

import cat.ui.SoundCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game under MicroEmulator's headless host, and again after it has ended. */
public class Host
{
	private static gameMIDlet midlet;

	public static synchronized gameMIDlet start()
	{
		// After the exit link the emulator shows its launcher: the game is started again.
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet)
		{
			// A new emulator has a new record store: SaveStore must open it afresh.
			try
			{
				set(SaveStore.class, "instance", null);
				set(SaveStore.class, "store", null);
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "cat.gameMIDlet" });
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			midlet = (gameMIDlet)m;
			// The intro picture is shared by every GameScreen: a test's own screen may show it
			// only once the MIDlet's screen is done with it.
			try
			{
				while (((Boolean)get(waitFor(GameScreen.class), "introShowing")).booleanValue()) Thread.sleep(50);
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		}
		return midlet;
	}

	/** Starts the game afresh, with an empty record store. */
	public static gameMIDlet restart()
	{
		midlet = null;
		return start();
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

	/** Paints the canvas once into a screen-sized image, as the display would. */
	public static Image paint(SoundCanvas canvas)
	{
		Image image = Image.createImage(128, 116);
		canvas.paint(image.getGraphics());
		return image;
	}

	public static int rgb(Image image, int x, int y)
	{
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	public static Object get(Object owner, String name) throws Exception
	{
		return field(owner, name).get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		Class type = owner instanceof Class ? (Class)owner : owner.getClass();
		while (true)
		{
			try
			{
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
				if (type == null) throw e;
			}
		}
	}
}
