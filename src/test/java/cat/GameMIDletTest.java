/*
 * Checks that starting the game afresh puts a GameScreen on the display.
 */
package cat;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameMIDletTest
{
	@Test
	public void startShowsTheMenuScreen() throws Exception
	{
		Host.restart();
		assertNotNull(Host.waitFor(GameScreen.class));
	}
}
