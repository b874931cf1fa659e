/*
 * Plays through each level of a new game with Play's helpers: useAt stands the hero on a spot,
 * uses a held item there and returns GameScene's message number, which is -1 when no message is
 * shown. After each event the tests read GameScene's static states array, the held items, sprite
 * animation ids and the hero's position to see what changed. Each test begins with Play.newGame.
 * To reach later events, a test jumps there with Play.toLevel, gives items with addItem or writes
 * states directly. Play.frames advances the scene by one frame per paint.
 */
package game.scene;

import static game.scene.GameScene.states;
import static game.scene.Play.holds;
import static game.scene.Play.useAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.Host;

import org.junit.Test;

/** Every event type of GameData.events as the player reaches it, level by level. */
public class EventsTest
{
	private static int mode(GameScene scene) throws Exception
	{
		// iInputMode is a Byte; panels() reads -1 once a panel has closed.
		return ((Byte)Host.get(scene, "iInputMode")).intValue();
	}

	@Test
	public void levelZero() throws Exception
	{
		GameScene scene = Play.newGame();
		// Later in this test, once the events below have run, this same spot changes the level.
		assertEquals("13/0: the door is shut", 17, useAt(scene, 145, 36, 0));

		assertEquals("6: pick up", 0, useAt(scene, 10, 36, 0));
		assertTrue(holds(scene, 1));
		// The pick-up is recorded in states[5], so the next use of the spot gives no message.
		assertEquals(100, states[5]);
		assertEquals("6: only once", -1, useAt(scene, 10, 36, 0));
		assertEquals("1: description", 1, useAt(scene, 10, 36, 1));

		assertEquals("10: pick up and mark", 2, useAt(scene, 55, 36, 0));
		assertEquals(100, states[33]);
		assertEquals(-1, useAt(scene, 55, 36, 0));

		// This spot toggles states[3]: the first use sets it to 1 with message 3 and the second
		// clears it silently. The third use leaves it at 1 again for the events that follow.
		assertEquals("5 and 1 with its state", 3, useAt(scene, 100, 36, 0));
		assertEquals(1, states[3]);
		assertEquals(-1, useAt(scene, 100, 36, 0));
		assertEquals(0, states[3]);
		useAt(scene, 100, 36, 0);

		// The exchange sets states[30] to 1, which is the value that opens the barrier in
		// barrierPushesBackUntilOpen.
		assertEquals("9: exchange", 4, useAt(scene, 10, 101, 2));
		assertTrue(holds(scene, 3) && !holds(scene, 2));
		assertEquals(1, states[30]);

		assertEquals("4 with 20", 5, useAt(scene, 55, 101, 3));
		assertTrue(holds(scene, 4) && !holds(scene, 3));
		assertEquals(100, states[20]);
		assertEquals(19, Play.sprite(scene, 12).animId);
		assertEquals(20, Play.sprite(scene, 13).animId);

		assertEquals("2: hero animation and item", 6, useAt(scene, 145, 101, 0));
		assertTrue(holds(scene, 5));
		assertEquals(2, GameScene.aktEvent);
		assertEquals(1, Play.sprite(scene, 0).animId);
		// Key -22 during the scripted hero animation must not set bBeenden; the six frames that
		// follow let the animation finish.
		scene.keyPressed(-22);
		Play.frames(scene, 1);
		assertFalse("no save while scripted", ((Boolean)Host.get(scene, "bBeenden")).booleanValue());
		Play.frames(scene, 6);

		assertEquals("13/1: nothing placed", 8, useAt(scene, 100, 101, 0));
		// The first placing with item 5 only starts a countdown: the item stays held and sprites 8
		// and 11 change animation.
		assertEquals("13/1: countdown", 66, useAt(scene, 100, 101, 5));
		assertTrue(holds(scene, 5));
		assertEquals(17, Play.sprite(scene, 8).animId);
		assertEquals(18, Play.sprite(scene, 11).animId);
		assertEquals(7, useAt(scene, 100, 101, 0));
		// The frame painted by the useAt before this counts as the first, so 99 frames here and
		// one more make 101 frames from the placing before states[4] is written to 0.
		Play.frames(scene, 99);
		assertEquals(100, states[4]);
		Play.frames(scene, 1);
		assertEquals("written 101 frames later", 0, states[4]);

		// Using item 4 here shows no message but clears states[32], and with states[32] at 0 the
		// next placing of item 5 is for good and takes the item.
		assertEquals(-1, useAt(scene, 100, 101, 4));
		assertEquals("13/2", 0, states[32]);
		assertEquals("13/1: placed for good", 66, useAt(scene, 100, 101, 5));
		assertFalse(holds(scene, 5));
		assertEquals(9, useAt(scene, 100, 101, 0));

		assertEquals("6 with its state", 10, useAt(scene, 10, 101, 0));
		assertEquals(100, states[2]);
		// Item 6 shows no message; two frames later the scene is on level 1 with the hero at x
		// 140.
		assertEquals("13/1: onwards", -1, useAt(scene, 100, 101, 6));
		Play.frames(scene, 2);
		assertEquals(1, GameScene.level);
		assertEquals(140, GameScene.xObj);

		// Back on level 0 after the events above, the door spot that gave message 17 now leads to
		// level 1, arriving at x 20 rather than the x 140 of the other way.
		Play.toLevel(scene, 0);
		useAt(scene, 145, 36, 0);
		Play.frames(scene, 2);
		assertEquals("13/0: the door opens", 1, GameScene.level);
		assertEquals(20, GameScene.xObj);
	}

	@Test
	public void levelOne() throws Exception
	{
		GameScene scene = Play.newGame();
		Play.toLevel(scene, 1);
		// addItem supplies the items that level-0 play would have handed out.
		scene.addItem((byte)1);
		scene.addItem((byte)4);
		// With the way still closed, the empty hand here leaves the level unchanged; the same use
		// at the end of this test changes the scene.
		useAt(scene, 55, 101, 0);
		Play.frames(scene, 2);
		assertEquals("0: the way is closed", 1, GameScene.level);

		assertEquals("4 with 21", 11, useAt(scene, 10, 36, 4));
		assertTrue(holds(scene, 3));
		assertEquals(19, Play.sprite(scene, 15).animId);
		assertEquals("13/13", 12, useAt(scene, 55, 36, 3));
		assertTrue(holds(scene, 7) && !holds(scene, 3));
		assertEquals(0, states[34]);
		assertEquals(23, Play.sprite(scene, 20).animId);

		// useAt stands the hero at x - 8, so an xObj of 92 means the spot did not move it; after
		// item 7 sets states[35] to 2, the same use moves the hero to (100, 60).
		useAt(scene, 100, 36, 0);
		Play.frames(scene, 1);
		assertEquals("12 waits for its state", 92, GameScene.xObj);
		assertEquals("7", 13, useAt(scene, 100, 36, 7));
		assertEquals(2, states[35]);
		assertEquals(0, Play.sprite(scene, 10).animId);
		useAt(scene, 100, 36, 0);
		Play.frames(scene, 1);
		assertEquals("12: the hero moved", 100, GameScene.xObj);
		assertEquals(60, GameScene.yObj);

		// Item 1 stays held until the use at (145, 36) sets states[17] to 1 and states[18] to 100;
		// the item is then used up and states[18] goes back to 0.
		assertEquals("11 waits for its state", -1, useAt(scene, 10, 101, 1));
		assertTrue(holds(scene, 1));
		useAt(scene, 145, 36, 1);
		assertEquals("5 with 17", 1, states[17]);
		assertEquals(100, states[18]);
		assertEquals("11: used up", 14, useAt(scene, 10, 101, 1));
		assertFalse(holds(scene, 1));
		assertEquals(0, states[18]);

		useAt(scene, 55, 101, 0);
		Play.frames(scene, 2);
		assertEquals("0: change of scene", 2, GameScene.level);
	}

	@Test
	public void levelTwo() throws Exception
	{
		GameScene scene = Play.newGame();
		Play.toLevel(scene, 2);
		assertEquals("13/9 waits for the cards", -1, useAt(scene, 145, 36, 0));
		// Opens the card panel; after one frame, two presses of -22 page through it and close it,
		// which leaves states[37] at 100.
		useAt(scene, 5, 36, 0);
		Play.frames(scene, 1);
		scene.keyPressed(-22);
		scene.keyPressed(-22);
		assertEquals(100, states[37]);

		// Each use here hands out one item 8 and gives nothing while one is still held, so every
		// seed has to be spent before the next is taken.
		assertEquals("13/9: a seed", 18, useAt(scene, 145, 36, 0));
		assertEquals("one at a time", -1, useAt(scene, 145, 36, 0));
		assertEquals("13/6: one fed", 20, useAt(scene, 5, 101, 8));
		assertEquals(0, states[48]);
		useAt(scene, 145, 36, 0);
		assertEquals("13/6: all fed", 21, useAt(scene, 5, 101, 8));
		assertTrue(holds(scene, 10));
		assertEquals(1, states[50]);
		useAt(scene, 145, 36, 0);
		// The third seed goes to a different spot: no message, but states[38] becomes 100 and
		// sprite 22 changes animation, after which this spot hands out item 9 once.
		assertEquals("13/10", -1, useAt(scene, 110, 36, 8));
		assertFalse(holds(scene, 8));
		assertEquals(100, states[38]);
		assertEquals(25, Play.sprite(scene, 22).animId);
		assertEquals("13/9: the other item", 19, useAt(scene, 145, 36, 0));
		assertTrue(holds(scene, 9));
		assertEquals(-1, useAt(scene, 145, 36, 0));

		useAt(scene, 40, 101, 10);
		assertEquals("13/8", 3, Play.sprite(scene, 0).animId);
		Play.frames(scene, 5);
		// This use leaves item 22 held; useAt searches the held items until it finds it, so the
		// next call depends on it.
		assertEquals("9", 22, useAt(scene, 75, 101, 9));
		useAt(scene, 110, 101, 22);
		assertFalse(holds(scene, 22));
		Play.frames(scene, 2);
		assertEquals("13/5", 3, GameScene.level);
	}

	@Test
	public void levelThree() throws Exception
	{
		GameScene scene = Play.newGame();
		Play.toLevel(scene, 3);
		scene.addItem((byte)10);
		// The first use also leaves item 11 held, and item 11 is turned away until states[55] is
		// on.
		assertEquals("4 with 36", 23, useAt(scene, 10, 36, 10));
		assertEquals(24, Play.sprite(scene, 0).animId);
		Play.frames(scene, 5);
		assertEquals("4 waits for its state", -1, useAt(scene, 55, 36, 11));

		// The spot toggles states[55] between 100 and 0; the third use leaves it on, which is what
		// item 11 needs.
		useAt(scene, 100, 36, 0);
		assertEquals("13/4 on", 100, states[55]);
		assertEquals(0, states[56]);
		useAt(scene, 100, 36, 0);
		assertEquals("13/4 off", 0, states[55]);
		useAt(scene, 100, 36, 0);

		assertEquals("4 with 65", 24, useAt(scene, 55, 36, 11));
		assertEquals(100, states[64]);
		assertEquals(29, Play.sprite(scene, 3).animId);
		assertEquals(35, Play.sprite(scene, 10).animId);
		useAt(scene, 145, 36, 12);
		assertEquals("13/7", 0, states[60]);
		assertEquals(100, states[59]);
		assertEquals("6 with 62", 25, useAt(scene, 55, 101, 0));
		useAt(scene, 10, 101, 13);
		assertEquals("13/3", 0, states[61]);
		assertFalse(holds(scene, 13));
		assertEquals("2", 26, useAt(scene, 145, 101, 0));
		assertEquals(3, GameScene.aktEvent);
		Play.frames(scene, 5);

		// The final event needs states 24, 32, 60 and 61 all at 0. By this point 60 and 61 are
		// already 0, so the test clears 24 and 32 itself, and then item 18 is swapped for item 14
		// and bSpatTag is set.
		useAt(scene, 100, 101, 18);
		assertFalse("13/11 waits for its four states", scene.bSpatTag);
		states[24] = 0;
		states[32] = 0;
		useAt(scene, 100, 101, 18);
		assertTrue("13/11", scene.bSpatTag);
		assertTrue(holds(scene, 14) && !holds(scene, 18));
	}

	/** Holds the key for the frames, lets it go and returns where the hero stands. */
	private static String walk(GameScene scene, int key, int frames) throws Exception
	{
		scene.keyPressed(key);
		Play.frames(scene, frames);
		// The extra frame after the release is not a step, so walk moves the hero for exactly the
		// given number of frames.
		scene.keyReleased(key);
		Play.frames(scene, 1);
		Sprite hero = Play.sprite(scene, 0);
		return hero.getX() + "," + hero.getY();
	}

	@Test
	public void barrierPushesBackUntilOpen() throws Exception
	{
		GameScene scene = Play.newGame();
		Sprite hero = Play.sprite(scene, 0);
		// At (47, 85) the barrier pushes the hero back to x 44 and sets bVibrate.
		Play.standAt(scene, 47, 85);
		Play.frames(scene, 1);
		assertEquals(44, hero.getX());
		assertTrue(GameScene.bVibrate);

		// {x, y, key, key away}: towards bottom 2 from the right, from the left and from above;
		// where the push leaves the hero, and where up, down and the key away then take it.
		int[][] ways = { { 71, 75, -2, -5 }, { 20, 75, -5, -2 }, { 45, 50, -6, -2 } };
		String[][] places = {
			{ "65,75", "65,69", "65,75", "74,75" },
			{ "29,75", "29,69", "29,75", "20,75" },
			{ "33,68", "30,64", "30,70", "21,70" } };
		for (int w = 0; w < ways.length; w++)
		{
			hero.setPosition(ways[w][0], ways[w][1]);
			// walk holds the key for 3 frames, so up moves 6 pixels (2 a frame) and sideways moves
			// 9 (3 a frame). For example, from the right, 12 frames of -2 starting at x 71 would
			// reach x 35, but the push leaves the hero at x 65.
			assertEquals("pushed back", places[w][0], walk(scene, ways[w][2], 12));
			assertEquals("up", places[w][1], walk(scene, -1, 3));
			assertEquals("down", places[w][2], walk(scene, -6, 3));
			assertEquals("away", places[w][3], walk(scene, ways[w][3], 3));
		}

		// With states[30] at 1 the barrier is open; the frame before standAt lets the scene see
		// the new state.
		states[30] = 1;
		Play.frames(scene, 1);
		Play.standAt(scene, 47, 85);
		Play.frames(scene, 1);
		assertEquals(47, hero.getX());
	}

	@Test
	public void panels() throws Exception
	{
		GameScene scene = Play.newGame();
		Play.toLevel(scene, 2);
		useAt(scene, 5, 36, 0);
		assertEquals("cards", 0, mode(scene));
		Play.frames(scene, 1);
		scene.keyPressed(-21);
		scene.keyPressed(-22);
		assertEquals("second card", 0, mode(scene));
		scene.keyPressed(-22);
		assertEquals("after the last card", -1, mode(scene));

		useAt(scene, 40, 36, 0);
		PasscodePanel panel = (PasscodePanel)Host.get(scene, "passcode");
		int[] keys = { 35, 52, 50, 55, 49, 57 };
		// These key codes are those of '#', '4', '2', '7', '1' and '9'. The '#' with no digit
		// entered and the fifth digit are both ignored, which leaves four digits.
		for (int i = 0; i < keys.length; i++) scene.keyPressed(keys[i]);
		assertEquals("'#' on no digit, a fifth digit ignored", 4, Host.get(panel, "digitCount"));
		scene.keyPressed(35);
		scene.keyPressed(48);
		scene.keyPressed(-21);
		assertEquals("a wrong code counted", 1, Host.get(panel, "failCount"));
		assertEquals(0, Host.get(panel, "digitCount"));
		// Two more wrong tries make three in all, which closes the panel and sets states[24] to
		// 100.
		for (int i = 0; i < 2; i++)
		{
			scene.keyPressed(49);
			scene.keyPressed(-21);
		}
		assertEquals("three wrong end it", -1, mode(scene));
		assertEquals(100, states[24]);

		useAt(scene, 40, 36, 0);
		// The right code sets states[22] to 100, clears states[24] and sets states[25] to 1; two
		// frames later wobble is 20, and the panel does not open again.
		int[] right = { 52, 50, 55, 49, -21 };
		for (int i = 0; i < right.length; i++) scene.keyPressed(right[i]);
		assertEquals(-1, mode(scene));
		assertEquals(100, states[22]);
		assertEquals(0, states[24]);
		assertEquals(1, states[25]);
		Play.frames(scene, 2);
		assertEquals("the camera sways", 20, scene.wobble);
		useAt(scene, 40, 36, 0);
		assertEquals("solved once", -1, mode(scene));

		// On this spot -21 leaves the panel open in mode 2, and -22 closes it.
		useAt(scene, 75, 36, 0);
		scene.keyPressed(-21);
		assertEquals("blank", 2, mode(scene));
		scene.keyPressed(-22);
		assertEquals(-1, mode(scene));
	}
}
