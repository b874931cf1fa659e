package game.scene;

import cat.GameScreen;
import cat.Host;

import javax.microedition.lcdui.Image;

/** Opens the game scene through the menu, as the player does, and drives its frames by hand. */
public class Play
{
	public static GameScreen menu;

	/** A new game from the start screen's new-game link, its frame loop stopped. */
	public static GameScene newGame() throws Exception
	{
		menu = new GameScreen(Host.start());
		Host.set(menu, "introShowing", Boolean.FALSE);
		menu.keyPressed(-22);
		menu.keyPressed(-20);
		GameScene scene = (GameScene)Host.get(menu, "game");
		// With the menu shown again the emulator paints the scene no more: only the test does.
		Host.start().show(menu);
		Thread.sleep(200);
		return scene;
	}

	public static Image frames(GameScene scene, int count)
	{
		Image image = null;
		for (int i = 0; i < count; i++) image = Host.paint(scene);
		return image;
	}

	public static Sprite sprite(GameScene scene, int index) throws Exception
	{
		Stage stage = (Stage)Host.get(scene, "stage");
		return ((Sprite[])Host.get(stage, "sprites"))[index];
	}

	/** Puts the hero at (x, y) and draws a frame, so the spot under it is found. */
	public static void standAt(GameScene scene, int x, int y) throws Exception
	{
		sprite(scene, 0).setPosition(x, y);
		frames(scene, 1);
	}

	/**
	 * Stands on the spot at (x, y) of the level file, uses the held item on it and returns the
	 * message shown.
	 */
	public static int useAt(GameScene scene, int x, int y, int item) throws Exception
	{
		standAt(scene, Math.max(0, x - 8), y - 16);
		int slot = 0;
		while (held(scene)[slot] != item) slot++;
		use(scene, slot);
		return scene.ktuNachricht;
	}

	public static byte[] held(GameScene scene) throws Exception
	{
		return (byte[])Host.get(scene, "inventar");
	}

	public static boolean holds(GameScene scene, int item) throws Exception
	{
		for (int i = 0; i < held(scene).length; i++) if (held(scene)[i] == item) return true;
		return false;
	}

	/** Moves to the level as a change of scene does, the hero at (20, 40). */
	public static void toLevel(GameScene scene, int level)
	{
		scene.addEvent(level, 0, 20, 40);
		frames(scene, 2);
	}

	/** Selects the held item in slot and uses it on the spot under the hero. */
	public static void use(GameScene scene, int slot) throws Exception
	{
		scene.keyPressed(-20);
		for (int i = 0; i < slot; i++)
		{
			scene.keyPressed(-5);
			frames(scene, 1);
		}
		scene.keyPressed(-20);
	}
}
