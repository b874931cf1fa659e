/*
 * Drives the front-end canvas: an intro picture, then menu screens unpacked from the "/m.d"
 * resource, with key-driven moves between screens, a sliding scroll between them, and handoff to a
 * GameScene. The constructor loads settings, images and data in that order, shows screen 6 and
 * starts a GameLoop. Each drawFrame call paints the current screen and advances any scroll.
 * keyPressed follows the current screen's link table to a new screen or to game, sound and exit
 * actions. Sound flags and an optional saved game share record 1 of SaveStore.
 */
package cat;

import cat.ui.SoundCanvas;
import game.scene.GameData;
import game.scene.GameLoop;
import game.scene.GameScene;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends SoundCanvas
{
	private gameMIDlet midlet = null;
	private GameScene game = null;

	private GameLoop timer;

	/**
	 * Pixels added to scrollOffset per frame; a scroll starts at index 2, so it moves 8, then 16,
	 * then 32 on every later frame.
	 */
	static private byte[] speedSteps = { 2, 4, 8, 16, 32 };
	private boolean scrolling;
	private int scrollOffset;
	private int scrollDirection;
	private int scrollStep;
	private int previousScreen;
	private int lastScreen;

	private boolean introShowing;
	private long introStart;
	/**
	 * Intro time budget; drawScreen subtracts the time elapsed since the previous frame until it
	 * drops below zero.
	 */
	private long introRemaining = 3000;

	/**
	 * Four bytes from the data file; index 2 is the distance a scroll travels and the gap between
	 * outgoing and incoming sprites.
	 */
	static private short[] viewRect;

	/**
	 * Indexed by glyph code: x position of each glyph in the font image, paired with glyphWidths
	 * for its width; codes 79 and above are laid out as spaces.
	 */
	public static final int[] glyphOffsets =
	{
		0,   7,   14,  21,  28,  35,  42,  49,  56,  61,  68,
		75,  82,  90,  97,  104, 111, 118, 125, 132, 139, 146,
		153, 162, 169, 176, 183, 190, 197, 204, 210, 218, 225,
		236, 243, 250, 257, 264, 272, 279, 285, 292, 299, 306,
		313, 320, 327, 335, 341, 349, 358, 365, 373, 379, 384,
		392, 399, 406, 410, 417, 424, 431, 438, 445, 452, 459,
		466, 470, 473, 480, 487, 494, 497, 500, 504, 511, 517,
		523, 530,  0
	};

	public static final byte[] glyphWidths = 
	{
	//   A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
		6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6,
		6, 6, 6, 5, 7, 6, 10,6, 6, 6, 6, 7, 6, 5, 6, 6, 6, 6, 6, 6, 6, 5, 7, 8, 6, 7,
		5, 4, 7, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 6, 6, 4, 2, 2, 3, 6, 6, 6, 6, 3, 0,
	};

	/**
	 * Index 0 is toggled between 0 and 1 by the sound link and offsets sprites of items 40–79;
	 * index 1 offsets items 80–159. Both are stored as the first two bytes of the settings record.
	 */
	public static int[] soundFlags = { 1, 0 };

	/**
	 * Saved-game bytes kept after the two flag bytes in the record; hasSavedData also becomes true
	 * after resumeGame(true).
	 */
	private static byte[] savedData = null;
	private static boolean hasSavedData = false;
	/**
	 * Last nonzero image mode, so resumeGame can reload the same images after openGame or newGame
	 * released them with mode 0.
	 */
	private int lastMode = 0;

	private static Image mainImage = null;
	private static Image topImage = null;
	private static Image introImage = null;
	public static Image fontImage = null;

	int readPosition = 0;

	private int spriteCount;
	private short[][] spriteRects;
	private static int paletteSize;
	private static int[] palette;
	private int objectCount;
	private int[][] objects;
	private int screenCount;
	private int[][] screenItems;
	private int tileCount;
	private int[][] screenLinks;
	private int textCount;
	private byte[][] texts;
	private int textBlockCount;
	private byte[][] textBlocks;
	private int[] startScreens; //{start, resume}

	private int screen = 1;
	private boolean paused;
	private int frame;

	public int textWidth = 0;

	private byte[] data;

	/**
	 * Settings are read before anything else so the sound flags are set before the first draw. If
	 * the intro image fails to load, introShowing stays false and the game images are loaded at
	 * once.
	 */
	public GameScreen(gameMIDlet midlet)
	{
		this.midlet = midlet;
		this.paused = false;

		loadSettings();
		loadImages(3);

		if (introShowing) introStart = System.currentTimeMillis();
		else loadImages(1);

		loadData();
		loadPlayer(0, "/0.s", "audio/midi");

		screen = 6;

		frame = 0;
		scrolling = false;
		scrollOffset = 0;
		timer = new GameLoop(this, 100);
		timer.start();
	}

	/**
	 * Reads one unsigned byte (0–255) and moves the cursor on; every count in the file is
	 * therefore at most 255.
	 */
	private short readByte()
	{
		return ((short)(data[readPosition++] & 0xFF));
	}

	private short readByteAt(int pos)
	{
		return ((short)(data[pos] & 0xFF));
	}

	/**
	 * Parses, in order: two start screens, four view bytes, sprite rectangles (4 bytes each), RGB
	 * palette (3 bytes each), objects (5 bytes each), screen item lists, 7 link bytes per screen,
	 * texts, text blocks, then level data. Each table is preceded by its count byte, and any
	 * failure while reading the file is swallowed.
	 */
	private void loadData()
	{
		InputStream is = null;

		try
		{
			is = getClass().getResourceAsStream("/m.d");
			// Bytes past the end of the file stay zero, and a file longer than 5000 bytes is cut
			// off.
			data = new byte[5000]; //max size
			// One read may return only part of the file, so reading goes on until its end.
			int count = 0, read;
			while ((read = is.read(data, count, data.length - count)) > 0) count += read;
		}
		catch (Exception e)
		{}
		finally
		{
			if (is != null)
			{
				try { is.close(); } catch (IOException e)
				{}
			}
		}

		readPosition = 0;
		startScreens = new int[2];
		startScreens[0] = readByte();
		startScreens[1] = readByte();

		viewRect = new short[4];
		viewRect[0] = readByte();
		viewRect[1] = readByte();
		viewRect[2] = readByte();
		viewRect[3] = readByte();

		spriteCount = readByte();
		spriteRects = new short[spriteCount][4];

		for (int i = 0; i < spriteCount; i++)
			for (int j = 0; j < 4; j++)
				spriteRects[i][j] = readByte();

		paletteSize = readByte();
		palette = new int[paletteSize];

		for (int i = 0; i < paletteSize; i++)
		{
			// Big-endian RGB: bytes 1, 2, 3 give 1×65536 + 2×256 + 3 = 66051.
			palette[i] = readByteAt(readPosition + 2) + 256 * readByteAt(readPosition + 1) + 65536 * readByteAt(readPosition);
			readPosition += 3;
		}

		objectCount = readByte();
		objects = new int[objectCount][5];

		for (int i = 0; i < objectCount; i++)
			for (int j = 0; j < 5; j++)
				objects[i][j] = readByte();

		screenCount = readByte();
		screenItems = new int[screenCount][];

		for (int i = 0; i < screenCount; i++)
		{
			int[] obj;
			short count;

			count = readByte();
			// One more than the count, because slot 0 holds the background (a palette index below
			// 100, otherwise an image or black) and the items follow.
			obj = new int[count + 1];

			for (int j = 0; j < obj.length; j++)
				obj[j] = readByte();

			screenItems[i] = obj;
		}

		screenLinks = new int[screenCount][7];

		for (int i = 0; i < screenCount; i++)
			for (int j = 0; j < 7; j++)
				screenLinks[i][j] = readByte();

		textCount = readByte();
		texts = new byte[textCount][];

		for (int i = 0; i < textCount; i++)
		{
			byte[] text;
			short count;

			count = readByte();
			// Glyph codes start at index 2; drawTextWrapped adds index 1 to the x position.
			text = new byte[count + 2];

			for (int j = 0; j < text.length; j++)
				text[j] = (byte)readByte();

			texts[i] = text;
		}

		textBlockCount = readByte();
		textBlocks = new byte[textBlockCount][];

		for (int i = 0; i < textBlockCount; i++)
		{
			byte[] text;
			short count;

			count = readByte();
			// Index 0 is x, 1 is y (unsigned), 2 the line spacing, and the rest are indexes into
			// texts.
			text = new byte[count + 3];

			for (int j = 0; j < text.length; j++)
				text[j] = (byte)readByte();

			textBlocks[i] = text;
		}

		// The scan runs to the end of the 5000-byte buffer, so zero padding after the last 255
		// forms no level; at most 90 levels fit in lens.
		int byterest = data.length - readPosition;
		int levels = 0;
		int[] lens = new int[90];
		int len = 0;

		// the remaining bytes are levels, each terminated by 255
		for (int i = 0; i < byterest; i++)
		{
			len++;

			if (readByteAt(readPosition + i) == 255)
			{
				lens[levels] = len;
				len = 0;
				levels++;
			}
		}

		GameData.levelData = new byte[levels][];

		for (int i = 0; i < levels; i++)
		{
			// Each level gets the fixed prefix 2, 0 and then its bytes minus the 255 terminator;
			// for bytes 5, 7, 255, lens is 3 and the array is {2, 0, 5, 7}. The b != -1 test keeps
			// the terminator from being written one slot past the end.
			GameData.levelData[i] = new byte[lens[i] + 1];
			GameData.levelData[i][0] = 2;
			GameData.levelData[i][1] = 0;

			for (int j = 0; j < lens[i]; j++)
			{
				byte b = (byte)readByte();
				if (b != -1) GameData.levelData[i][j + 2] = b;
			}
		}
	}

	/**
	 * Mode 0 drops every image except the font, 1 loads the game sheet, 2 adds the top image, and
	 * 3 loads the intro. Load failures are swallowed; in mode 3 introShowing then stays false.
	 */
	private void loadImages(int mode)
	{
		if (mode > 0) lastMode = mode;

		try
		{
			if (fontImage == null) fontImage = Image.createImage("/f.p");

			switch (mode)
			{
			case 0: //ALL
				mainImage = null;
				topImage = null;
				introImage = null;
				System.gc();
				break;
			case 1: //GAME
				mainImage = Image.createImage("/m.p");
				break;
			case 2: //MENU
				mainImage = Image.createImage("/m.p");
				topImage = Image.createImage("/t.p");
				break;
			case 3: //INTRO
				introShowing = false;
				introImage = Image.createImage("/p.p");
				introShowing = true;
				break;
			}
		}
		catch (Exception e)
		{}

	}

	private void resetState()
	{
	}

	/**
	 * During the intro only the intro image is drawn until its 3000 ms budget runs out; then it is
	 * released and the game sheet loaded. The background is black for screen 12, a palette colour
	 * below 100, and otherwise black when the field screen is 6–13, or else the top image.
	 */
	private void drawScreen(Graphics g, int scrn)
	{
		if (introShowing)
		{
			g.drawImage(introImage, g.getClipWidth() >> 1, g.getClipHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			introRemaining -= (System.currentTimeMillis() - introStart);
			if (introRemaining >= 0) { introStart = System.currentTimeMillis(); return; }
			introShowing = false;
			loadImages(0); //removing helper images
			loadImages(1); //loading new images
		}

		if (scrn != 12)
		{
			if (screenItems[scrn][0] < 100) fillScreen(g, palette[screenItems[scrn][0]]);
			else
				if (screen >= 6 && screen <= 13) fillScreen(g, 0);
				else g.drawImage(topImage, 0, 0, 0);
		}
		else
		{
			fillScreen(g, 0);
		}

		for (int i = 1; i < screenItems[scrn].length; i++)
		{
			boolean draw = true;
			boolean text = false;
			int item = screenItems[scrn][i];
			int spriteOffset = 0;

			// Item codes: 160 and up are text blocks, 80–159 objects with sprite offset
			// soundFlags[1], 40–79 with soundFlags[0], below 40 plain objects; for example, 85 is
			// object 5 shifted by soundFlags[1].
			if ((item) >= 160)
			{
				item -= 160;
				text = true;
			}
			else
				if ((item) >= 80)
			{
				item -= 80;
				spriteOffset = soundFlags[1];
			}
			else
				if ((item) >= 40)
			{
				item -= 40;
				spriteOffset = soundFlags[0];
			}

			if (text) drawTextBlock(g, item);
			else
			{
				// Object row: sprite index (+100 marks a sprite that is hidden while scrolling and
				// moved by drawItems), x, y, tint palette index or 100 for 0xFFFFFFFF, frame
				// count. With sprite 10, count 3 and frame 7, spriteRects[11] is drawn.
				int sprite = objects[item][0];

				if (sprite >= 100)
				{
					sprite -= 100;
					if (scrolling) draw = false;
				}

				if (draw)
				{
					if (objects[item][4] > 1) drawClippedImage(g, mainImage, objects[item][1], objects[item][2],
						spriteRects[sprite + (frame % objects[item][4])], objects[item][3] != 100 ? palette[objects[item][3]] : 0xFFFFFFFF);
					else drawClippedImage(g, mainImage, objects[item][1], objects[item][2],
						spriteRects[sprite + spriteOffset], objects[item][3] != 100 ? palette[objects[item][3]] : 0xFFFFFFFF);
				}
			}
		}
	}

	/**
	 * Draws only the +100 sprites of one screen, shifted by the scroll: what 0 is the outgoing
	 * screen, 1 the incoming one a viewRect[2] width away. With direction 0, width 100 and offset
	 * 24, an incoming item at x 10 is drawn at 86.
	 */
	private void drawItems(Graphics g, int what, int scrn)
	{
		for (int j = 1; j < screenItems[scrn].length; j++)
		{
			int item = screenItems[scrn][j];
			int spriteOffset = 0;

			if ((item) < 160)
			{
				if ((item) >= 80)
				{
					item -= 80;
					spriteOffset = soundFlags[1];
				}
				else
					if ((item) >= 40)
				{
					item -= 40;
					spriteOffset = soundFlags[0];
				}

				int sprite = objects[item][0];

				if (sprite >= 100)
				{
					sprite -= 100;

					if (scrollDirection == 0)
					{
						if (what == 0) drawImageInRegion(g, viewRect, mainImage, (objects[item][1] & 0xFF) - scrollOffset, objects[item][2], spriteRects[sprite + spriteOffset]);
						else drawImageInRegion(g, viewRect, mainImage, (objects[item][1] & 0xFF) + viewRect[2] - scrollOffset, objects[item][2], spriteRects[sprite + spriteOffset]);
					}
					else
					{
						if (what == 0) drawImageInRegion(g, viewRect, mainImage, (objects[item][1] & 0xFF) + scrollOffset, objects[item][2], spriteRects[sprite + spriteOffset]);
						else drawImageInRegion(g, viewRect, mainImage, (objects[item][1] & 0xFF) - viewRect[2] + scrollOffset, objects[item][2], spriteRects[sprite + spriteOffset]);
					}
				}
			}
		}
	}

	/**
	 * The scroll ends once the offset passes the view width, which resets it to 0 so later frames
	 * draw normally.
	 */
	private void drawScroll(Graphics g)
	{
		if (scrolling == false) return;

		drawItems(g, 0, previousScreen);
		drawItems(g, 1, lastScreen);

		scrollOffset += speedSteps[scrollStep];

		if (scrollStep < speedSteps.length - 1) scrollStep++;

		if (scrollOffset > viewRect[2])
		{
			scrolling = false;
			scrollOffset = 0;
		}
	}

	/**
	 * Drawing errors are swallowed; the frame counter that drives animations still advances, but
	 * not while paused.
	 */
	public void drawFrame(Graphics g)
	{
		if (paused) return;

		try
		{
			drawScreen(g, screen);
			drawScroll(g);
		}
		catch (Exception e)
		{}

		frame++;
	}

	/**
	 * The timer stops and menu images are released before the scene is shown; an existing scene
	 * resumes, else one is built from savedData if present.
	 */
	private void openGame()
	{
		timer.stop();
		loadImages(0);

		if (game != null) game.resumeLevel();
		else
			if (savedData != null)
				game = new GameScene(midlet, this, savedData);
			else game = new GameScene(midlet, this);

		midlet.show(game);
	}

	private void newGame()
	{
		timer.stop();
		loadImages(0);

		game = null;
		System.gc();
		game = new GameScene(midlet, this);

		midlet.show(game);
	}

	private void exitGame()
	{
		midlet.notifyDestroyed();
	}

	/**
	 * Only used on screen 6: -21 sets sound flag 0 to 0 and calls playPlayer(0, true), -22 sets it
	 * to 1; both open screen 0 with menu images. Other keys do nothing there.
	 */
	private boolean handleOptionKey(int code)
	{
		if (code == -21)
		{
			soundFlags[0] = 0;

			resetState();
			playPlayer(0, true);
			screen = 0;
			loadImages(0);
			loadImages(2);

			return true;
		}
		else
			if (code == -22)
		{
			soundFlags[0] = 1;

			screen = 0;
			loadImages(0);
			loadImages(2);

			return true;
		}

		return false;
	}

	/**
	 * The second column picks which of a screen's link bytes the key follows.
	 */
	public static final int[][] keyMap =
	{ //KEY, TABLE_OFFSET
		{ 52, 2 },  //LEFT
		{ 54, 3 },  //RIGHT
		{ 50, 0 },  //UP
		{ 56, 1 },  //DOWN
		{ -2, 2 },  //LEFT
		{ -5, 3 },  //RIGHT
		{ -1, 0 },  //UP
		{ -6, 1 },  //DOWN
		{ 53, 4 },  //SELECT
		{ -20, 4 }, //SELECT
		{ -21, 4 }, //SELECT
		{ -22, 5 }
	};

	public void keyPressed(int code)
	{
		// With no saved game, the old game is dropped so the next openGame builds a fresh scene.
		if (hasSavedData == false) if (game != null) game = null;
		if (introShowing) return;
		if (scrolling) return;

		// Recorded before any change so drawScroll can slide this screen out.
		previousScreen = screen;
		if (screen == 6) { handleOptionKey(code); return; }

		for (int i = 0; i < keyMap.length; i++)
		{
			if (keyMap[i][0] == code)
			{
				// For example, a link of 183 pauses, selects screen 3 and opens the game.
				int next = screenLinks[screen][keyMap[i][1]];

				// Link values: 100 means no link, 180+ opens the game, 140+ starts a new one, 66
				// saves and exits, and 40 toggles sound. Values up to 80 are screen numbers; other
				// values leave the screen unchanged. 66 and 40 are tested first, so they never act
				// as screen numbers.
				if (next == 100) break;
				if (next >= 180)
				{
					paused = true;
					screen = next - 180;
					openGame();
					return;
				}
				else
					if (next >= 140)
					{
						paused = true;
						screen = next - 140;
						newGame();
						return;
					}

				if (next == 66) { saveSettings(); exitGame(); }
				else
					if (next == 40)
					{
						soundFlags[0] = 1 - soundFlags[0];

						if (soundFlags[0] == 0) { resetState(); playPlayer(0, true); }
						else
							playPlayer(0, false);

						saveSettings();
					}
				else
					if (next <= 80) screen = next;

				lastScreen = screen;
				scrollOffset = 0;

				// Left keys scroll with direction 1 and right keys with direction 0, starting at
				// speed index 2; other keys switch at once.
				if (keyMap[i][1] == 2) { scrollDirection = 1; scrollStep = 2; scrolling = true; }
				else
					if (keyMap[i][1] == 3) { scrollDirection = 0; scrollStep = 2; scrolling = true; }

				return;
			}
		}
	}

	public int drawText(Graphics g, byte[] text, int x, int y, int display)
	{
		return drawTextWrapped(g, text, x, y, display, 0, 0, 1);
	}

	//display: 0 = upper glyph row, 5 = nothing, otherwise lower glyph row
	public int drawTextWrapped(Graphics g, byte[] text, int x, int y, int display, int lines, int shift, int line)
	{
		// Reused for every glyph: x and width come from the glyph tables, and y selects font row 0
		// or 7.
		final short[] glyphRect = { 0, 0, 7, 7 };
		final short[] glyphPowerUpRect = { 536, 0, 7, 7 };
		final short[] glyphPowerDownRect = { 545, 0, 7, 7 };

		int offsetX = 0;
		int indexWidth = 0;
		int indexHeight = 0;
		int offsetY = y + (line - 1) * 8;

		for (int j = 2; j < text.length; j++)
		{
			int maxWidth = 112;
			int currentShift = 0;

			if (line < lines)
			{
				maxWidth = 112 - shift;
				currentShift = shift;
			}

			if (text[j] >= 79) //space
			{
				indexWidth = 0;

				// width of the next word, used for wrapping
				for (int k = j + 1; k < text.length; k++)
				{
					indexWidth += glyphWidths[text[k]];
					if (text[k] == 79) break;
				}

				if (indexWidth + offsetX > maxWidth)
				{
					offsetX = 0;
					offsetY += 7;
					line++;
				}
				else offsetX += 3; //space
			}
			else
			{
				glyphRect[0] = (short)glyphOffsets[text[j]];
				glyphRect[2] = glyphWidths[text[j]];
				glyphPowerUpRect[2] = glyphWidths[text[j]];
				glyphPowerDownRect[2] = glyphWidths[text[j]];

				if (display != 5)
				{
					if (display == 0)
					{
						glyphRect[1] = 0;
						drawClippedImage(g, fontImage, x + offsetX + text[1] + currentShift, offsetY, glyphRect, 0xFFFFFFFF);
					}
					else
					{
						glyphRect[1] = 7;
						drawClippedImage(g, fontImage, x + offsetX + text[1] + currentShift, offsetY, glyphRect, 0xFFFFFFFF);
					}
				}

				offsetX += glyphRect[2] + 1; //pixel space
			}
		}

		textWidth = offsetX;
		return line;
	}

	/**
	 * Lines are stacked block[2] pixels apart, starting at the block's x and y.
	 */
	private void drawTextBlock(Graphics g, int id)
	{
		int lineOffset = 0;
		byte[] block = textBlocks[id];

		for (int i = 3; i < block.length; i++)
		{
			drawText(g, texts[block[i]], block[0], (block[1] & 0xFF) + lineOffset, 0);
			lineOffset += block[2];
		}
	}

	/**
	 * Returning with resume true keeps hasSavedData set, so the next key press does not drop the
	 * existing scene.
	 */
	public void resumeGame(boolean resume)
	{
		paused = false;
		if (resume == false) screen = startScreens[0];
		else screen = startScreens[1]; //RESUME
		loadImages(lastMode);

		hasSavedData = resume;
		timer.start();
	}

	/**
	 * The new save is written out together with the sound flags at once.
	 */
	public void setSaveData(byte[] saveData)
	{
		savedData = saveData;
		saveSettings();
	}

	/**
	 * An empty or missing record throws while reading record[0]; the exception is swallowed and
	 * the defaults in soundFlags stay.
	 */
	private void loadSettings()
	{
		try
		{
			SaveStore store = SaveStore.getInstance();
			SaveStore.openStore();
			String data = store.readRecord(1);
			SaveStore.closeStore();

			byte[] record = data.getBytes("ISO-8859-1");
			soundFlags[0] = record[0];
			soundFlags[1] = record[1];

			if (record.length > 2)
			{
				hasSavedData = true;

				int pos = 0;
				savedData = new byte[record.length - 2];
				for (int i = 2; i < record.length; i++)
					savedData[pos++] = record[i];
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * ISO-8859-1 maps each byte 0–255 to one char and back, so the flag and save bytes round-trip
	 * through the string record unchanged.
	 */
	private void saveSettings()
	{
		byte[] data;
		int len = 0;

		if (savedData != null) len = savedData.length;

		data = new byte[len + 2];
		data[0] = (byte)soundFlags[0];
		data[1] = (byte)soundFlags[1];

		if (len != 0)
			for (int i = 0; i < len; i++)
				data[i + 2] = savedData[i];

		try
		{
			SaveStore store = SaveStore.getInstance();
			SaveStore.openStore();
			store.writeRecord(1, new String(data, "ISO-8859-1"));
			SaveStore.closeStore();
		}
		catch (Exception e)
		{}
	}
}
