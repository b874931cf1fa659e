/*
 * Checks level 0 of a new game, with frames painted by hand through Play.frames: held keys step
 * the hero, walls and stage edges undo blocked steps, the camera follows within the stage, an
 * object spot sets aktId and draws its icon, and the item row keeps its selection within the held
 * items.
 */
package game.scene;

import static org.junit.Assert.assertEquals;

import cat.Host;

import org.junit.Test;

/** Level 0 of a new game: walking, walls, the camera, object spots and the item row. */
public class WorldTest
{
	@Test
	public void heroWalksWithItsFramesAndTheCameraFollows() throws Exception
	{
		GameScene scene = Play.newGame();
		Sprite hero = Play.sprite(scene, 0);
		assertEquals(97, hero.getX());
		assertEquals(42, hero.getY());

		// From (97, 42), three frames of -5 reach x 106, 3 pixels a frame; xObj follows the hero
		// while xCam stays at 48.
		scene.keyPressed(-5);
		Play.frames(scene, 3);
		assertEquals(106, hero.getX());
		assertEquals(106, GameScene.xObj);
		assertEquals(2, hero.currentFrame());
		assertEquals("camera clamped at the stage's right", 48, GameScene.xCam);

		scene.keyReleased(-5);
		Play.frames(scene, 2);
		assertEquals(106, hero.getX());
		assertEquals("standing frame facing right", 1, hero.currentFrame());

		// Key 52 is the code of '4' and walks left: 20 frames take the hero from x 106 to x 46,
		// which is 60 pixels, and bring xCam back to 0.
		scene.keyPressed(52);
		Play.frames(scene, 20);
		assertEquals(46, hero.getX());
		assertEquals(0, GameScene.xCam);
		assertEquals(1, GameScene.aktEvent);

		// Key 56 is the code of '8'; three frames move the hero down 6 pixels, 2 a frame, and yCam
		// reaches 8.
		scene.keyPressed(56);
		Play.frames(scene, 3);
		assertEquals(48, hero.getY());
		assertEquals(14, hero.currentFrame());
		assertEquals(8, GameScene.yCam);
		assertEquals(2, GameScene.aktEvent);
		scene.keyReleased(56);
	}

	@Test
	public void blockedStepsAreUndone() throws Exception
	{
		GameScene scene = Play.newGame();
		Sprite hero = Play.sprite(scene, 0);
		scene.keyPressed(-1);
		// Fifteen frames at 2 pixels a frame would take the hero from y 42 to y 12, but the wall
		// tiles stop it at y 22.
		Play.frames(scene, 15);
		assertEquals("the wall tiles stop the hero", 22, hero.getY());

		scene.keyPressed(-5);
		Play.frames(scene, 30);
		assertEquals("the stage's right edge", 151, hero.getX());

		hero.setPosition(21, 50);
		scene.keyPressed(-2);
		Play.frames(scene, 1);
		assertEquals("the wall block", 21, hero.getX());
		scene.keyReleased(-2);
	}

	@Test
	public void objectSpotShowsTheIcon() throws Exception
	{
		GameScene scene = Play.newGame();
		assertEquals(-1, GameScene.aktId);
		// Standing at (8, 30) puts the hero on the spot with aktId 3, and pixel (6, 6) shows that
		// spot's icon colour.
		Play.standAt(scene, 8, 30);
		assertEquals(3, GameScene.aktId);
		assertEquals(0x30D0D0, Host.rgb(Play.frames(scene, 1), 6, 6));

		Play.standAt(scene, 30, 30);
		assertEquals(-1, GameScene.aktId);
		assertEquals(0x3C7A3C, Host.rgb(Play.frames(scene, 1), 6, 6));
	}

	@Test
	public void itemRowStaysWithinTheHeldItems() throws Exception
	{
		GameScene scene = Play.newGame();
		scene.keyPressed(-20);
		// With the row open and slot 0 selected, -2 keeps iAkt at 0, and so does -5 while only the
		// empty hand is held.
		scene.keyPressed(-2);
		assertEquals(0, Host.get(scene, "iAkt"));
		Play.frames(scene, 1);
		scene.keyPressed(-5);
		assertEquals("only the empty hand is held", 0, Host.get(scene, "iAkt"));

		scene.addItem((byte)1);
		Play.frames(scene, 1);
		// The second -5 comes within the same frame as the first and is not taken.
		scene.keyPressed(-5);
		scene.keyPressed(-5);
		assertEquals("one step a frame", 1, Host.get(scene, "iAkt"));
		Play.frames(scene, 1);
		scene.keyPressed(-5);
		assertEquals(1, Host.get(scene, "iAkt"));
		// While the row is open, direction keys leave keyPress at 0, so the hero does not walk.
		scene.keyPressed(-1);
		assertEquals("direction keys do not walk while the row is open", 0, GameScene.keyPress);

		scene.keyPressed(-20);
		assertEquals(Boolean.FALSE, Host.get(scene, "bMenSicht"));
	}
}
