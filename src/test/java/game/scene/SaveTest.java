package game.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cat.GameScreen;
import cat.Host;

import org.junit.Test;

/** Save and continue, also after a restart, and the ending back to the menu. */
public class SaveTest
{
	/** The menu's continue link, from the start screen of a menu past its sound question. */
	private static GameScene continueFrom(GameScreen menu) throws Exception
	{
		menu.keyPressed(-5);
		for (int i = 0; i < 6; i++) Host.paint(menu);
		menu.keyPressed(-20);
		GameScene scene = (GameScene)Host.get(menu, "game");
		Host.start().show(menu);
		return scene;
	}

	/** F2 in the game, then the menu's continue link in a new run of the program. */
	private static GameScene saveAndRestart(GameScene scene) throws Exception
	{
		scene.keyPressed(-22);
		Play.frames(scene, 1);
		Host.waitFor(GameScreen.class);
		Host.set(GameScreen.class, "savedData", null);
		Host.set(GameScreen.class, "hasSavedData", Boolean.FALSE);
		GameScreen menu = new GameScreen(Host.start());
		Host.set(menu, "introShowing", Boolean.FALSE);
		menu.keyPressed(-22);
		return continueFrom(menu);
	}

	@Test
	public void wallPieceStandsMovedOnceTheBombIsPlacedForGood() throws Exception
	{
		GameScene scene = saveAndRestart(Play.newGame());
		assertEquals("saved before the bomb", 20, Play.sprite(scene, 8).getX());

		Play.useAt(scene, 145, 101, 0);
		Play.frames(scene, 6);
		GameScene.states[32] = 0;
		Play.useAt(scene, 100, 101, 5);
		Play.frames(scene, 1);
		// The first key closes the message.
		scene.keyPressed(-22);
		scene = saveAndRestart(scene);
		assertEquals(0, GameScene.level);
		assertEquals("the bomb placed for good", -2, Play.sprite(scene, 8).getX());
	}

	@Test
	public void saveAndContinueThroughARestart() throws Exception
	{
		GameScene scene = Play.newGame();
		Play.useAt(scene, 10, 36, 0);
		Play.standAt(scene, 140, 60);
		Play.frames(scene, 1);
		scene.keyPressed(-22);
		assertEquals("the first key closes the message", Boolean.FALSE, Host.get(scene, "bBeenden"));
		scene.keyPressed(-22);
		Play.frames(scene, 1);
		assertSame("the resume screen", Play.menu, Host.waitFor(GameScreen.class));
		assertEquals(1, Host.get(Play.menu, "screen"));

		Play.menu.keyPressed(-20);
		assertSame("continue in the same run", scene, Host.get(Play.menu, "game"));

		// A new run: the statics are as a fresh JVM has them, the record store is kept. The tests
		// run with UTF-8 as the default encoding (pom.xml): x 140 and the empty slots' -1 are
		// bytes over 0x7F, and they must survive it.
		Host.set(GameScreen.class, "savedData", null);
		Host.set(GameScreen.class, "hasSavedData", Boolean.FALSE);
		GameScreen.soundFlags[0] = 0;
		GameScreen menu = new GameScreen(Host.start());
		assertEquals("sound as stored", 1, GameScreen.soundFlags[0]);
		Host.set(menu, "introShowing", Boolean.FALSE);
		menu.keyPressed(-22);
		scene = continueFrom(menu);
		Play.frames(scene, 1);
		assertEquals(140, GameScene.xObj);
		assertEquals(60, GameScene.yObj);
		assertEquals(100, GameScene.states[5]);
		assertTrue(Play.holds(scene, 1));
		assertEquals("empty slots survive", -1, Play.held(scene)[2]);
		assertEquals(2, Host.get(scene, "iAnzTicks"));
	}

	@Test
	public void endingLeadsBackToTheMenu() throws Exception
	{
		GameScene scene = Play.newGame();
		Play.toLevel(scene, 3);
		scene.addItem((byte)18);
		int[] ids = { 24, 32, 60, 61 };
		for (int i = 0; i < 4; i++) GameScene.states[ids[i]] = 0;
		Play.useAt(scene, 100, 101, 18);
		assertEquals("the blank picture", 0x602020, Host.rgb(Play.frames(scene, 1), 10, 20));
		scene.keyPressed(-21);
		assertTrue(scene.bSpatTag);

		scene.keyPressed(-22);
		Play.frames(scene, 2);
		assertEquals(9, GameScene.level);
		assertEquals(2, GameScene.xObj);
		assertEquals(34, GameScene.yObj);

		GameScene.states[65] = 100;
		Play.useAt(scene, 100, 66, 14);
		assertEquals("the title", 0xC0A040, Host.rgb(Play.frames(scene, 1), 10, 20));
		scene.keyPressed(-22);
		assertTrue("the credits", scene.bAbspann);
		assertEquals(0, Host.rgb(Play.frames(scene, 1), 10, 20));
		scene.keyPressed(53);
		Play.frames(scene, 1);
		assertEquals("the start screen", 0, Host.get(Play.menu, "screen"));
		assertNull("the save cleared", Host.get(GameScreen.class, "savedData"));

		scene = continueFrom(Play.menu);
		assertFalse(Play.holds(scene, 14));
		assertEquals("continue starts a new game", 0, GameScene.level);
	}
}
