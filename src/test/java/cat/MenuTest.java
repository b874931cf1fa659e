/*
 * Drives GameScreen menus by calling keyPressed directly and painting them into images, then
 * checks the private screen and scrolling fields, the static soundFlags and pixel colours. Every
 * test builds its own GameScreen on the MIDlet that Host.start shares, so values in static fields
 * such as soundFlags carry over from one test to the next. Host.start waits until the MIDlet's own
 * screen has finished its intro before a test builds a screen.
 */
package cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu of "/m.d": intro, sound question, links, slide, toggle and exit. */
public class MenuTest
{
	/** A menu screen past the intro and the sound question (sound off), on the given screen. */
	private static GameScreen menuOn(int screen) throws Exception
	{
		GameScreen menu = new GameScreen(Host.start());
		// Clearing introShowing skips the timed intro, so key -22 answers the sound question at
		// once; the screen-6 check in introThenSoundQuestion shows that this sets soundFlags[0] to
		// 1 and the screen to 0.
		Host.set(menu, "introShowing", Boolean.FALSE);
		menu.keyPressed(-22);
		// Writing the field jumps straight to the wanted screen, without the slide that a link
		// would start.
		Host.set(menu, "screen", new Integer(screen));
		return menu;
	}

	@Test
	public void introThenSoundQuestion() throws Exception
	{
		GameScreen menu = new GameScreen(Host.start());
		menu.keyPressed(-21);
		assertEquals("keys wait for the intro", 6, Host.get(menu, "screen"));
		// While the intro shows, the corner pixel is 0x804000; afterwards the same pixel reads
		// 0xEEE6B1.
		assertEquals(0x804000, Host.rgb(Host.paint(menu), 0, 0));

		long start = System.currentTimeMillis();
		// Paints every 50 ms, as the display would, until introShowing clears, then requires at
		// least 2900 ms of wall time to have passed.
		while (((Boolean)Host.get(menu, "introShowing")).booleanValue())
		{
			Host.paint(menu);
			Thread.sleep(50);
		}
		assertTrue(System.currentTimeMillis() - start >= 2900);
		assertEquals("screen 6", 0xEEE6B1, Host.rgb(Host.paint(menu), 0, 0));

		menu.keyPressed(-21);
		assertEquals(0, GameScreen.soundFlags[0]);
		assertEquals(0, Host.get(menu, "screen"));

		// A fresh menu is needed because the first one has already left screen 6.
		menu = menuOn(6);
		menu.keyPressed(-22);
		assertEquals(1, GameScreen.soundFlags[0]);
		assertEquals(0, Host.get(menu, "screen"));
	}

	@Test
	public void leftAndRightLinksSlide() throws Exception
	{
		GameScreen menu = menuOn(0);
		menu.keyPressed(-5);
		assertEquals(1, Host.get(menu, "screen"));
		assertTrue(((Boolean)Host.get(menu, "scrolling")).booleanValue());

		// The banner (sprite 100) leaves to the left while its twin comes in from the right.
		Image frame = null;
		for (int i = 0; i < 4; i++) frame = Host.paint(menu);
		assertEquals(0xD0D0D0, Host.rgb(frame, 10, 30));
		assertEquals(0x2040A0, Host.rgb(frame, 60, 30));
		assertEquals(0xD0D0D0, Host.rgb(frame, 120, 30));
		// Key -2 would lead back to screen 0, but keys are ignored while scrolling is set.
		menu.keyPressed(-2);
		assertEquals("keys wait for the slide", 1, Host.get(menu, "screen"));

		// Four paints earlier plus these two make six, which is enough to end the slide, so the
		// next -2 is taken.
		for (int i = 0; i < 2; i++) Host.paint(menu);
		assertFalse(((Boolean)Host.get(menu, "scrolling")).booleanValue());
		menu.keyPressed(-2);
		assertEquals(0, Host.get(menu, "screen"));

		for (int i = 0; i < 6; i++) Host.paint(menu);
		// Screen 0 links downward to screen 2 without starting a slide.
		menu.keyPressed(-6);
		assertEquals("down does not slide", Boolean.FALSE, Host.get(menu, "scrolling"));
		assertEquals(2, Host.get(menu, "screen"));
	}

	@Test
	public void keyWithNoLinkDoesNothing() throws Exception
	{
		GameScreen menu = menuOn(0);
		// Screen 0 has no link for key -1, so neither the screen nor scrolling changes.
		menu.keyPressed(-1);
		assertEquals(0, Host.get(menu, "screen"));
		assertEquals(Boolean.FALSE, Host.get(menu, "scrolling"));
	}

	@Test
	public void soundToggleIsStoredForTheNextStart() throws Exception
	{
		GameScreen menu = menuOn(2);
		int before = GameScreen.soundFlags[0];
		Image old = Host.paint(menu);
		// On screen 2, key -20 flips soundFlags[0] between 0 and 1 and stays on that screen.
		menu.keyPressed(-20);
		assertEquals(1 - before, GameScreen.soundFlags[0]);
		assertEquals(2, Host.get(menu, "screen"));
		// The sound sprite (an item of 40 to 79) shows the other variant.
		Image now = Host.paint(menu);
		assertTrue(Host.rgb(old, 66, 65) != Host.rgb(now, 66, 65));

		// Putting the old value back in the static and then building a new GameScreen reads the
		// flipped value, which shows the toggle was stored and not only kept in memory.
		GameScreen.soundFlags[0] = before;
		new GameScreen(Host.start());
		assertEquals(1 - before, GameScreen.soundFlags[0]);
	}

	@Test
	public void exitLinkEndsTheMidlet() throws Exception
	{
		gameMIDlet midlet = Host.start();
		GameScreen menu = menuOn(3);
		GameScreen.soundFlags[1] = 1;
		// Key -20 on screen 3 ends the MIDlet; the next Host.start sees a different current MIDlet
		// and starts the game again.
		menu.keyPressed(-20);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

		GameScreen.soundFlags[1] = 0;
		// soundFlags[1] was 1 at exit and is zeroed here, so reading 1 back proves that exiting
		// stored the settings.
		new GameScreen(midlet);
		assertEquals("settings stored on exit", 1, GameScreen.soundFlags[1]);
		GameScreen.soundFlags[1] = 0;
	}

	@Test
	public void paletteColourWithHighBytesDrawnAsWritten() throws Exception
	{
		// The colour at (104, 14) on screen 0 must come out exactly as 0xEEE6B1.
		assertEquals(0xEEE6B1, Host.rgb(Host.paint(menuOn(0)), 104, 14));
	}
}
