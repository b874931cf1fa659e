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
		return stopped((GameScene)Host.get(menu, "menu"));
	}

	public static GameScene stopped(GameScene scene) throws Exception
	{
		scene.updater.stop();
		Thread.sleep(250);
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
