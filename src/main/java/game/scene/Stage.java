/*
 * Loads one level and runs its per-frame sprite pass. loadLevel keeps a set order: images,
 * screen-derived sizes, the shared type table from /g.b, then the map and sprite records from the
 * level file, and last buildSprites, which reads both. Tile lookups go from grid nibble to
 * tileIndexMap to tileTypes. drawSprites advances, culls, records passive contacts, runs onUpdate,
 * sorts by state and draws.
 */
package game.scene;

import cat.gameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage {

	private int level;
	private int tilesWide;
	private int tilesHigh;
	private int spriteCount;
	private byte[][] tileGrid;
	private int[] spriteData;
	private int[] tileIndexMap = new int[16];
	private byte[] tileTypes;
	private byte[][] spriteTypeTable;
	private byte[] rawBytes;
	private Sprite[] sprites;
	private int[] rowOffsets;
	private int[] columnCache;
	private int[] rowCache;
	public int halfScreenWidth;
	public int halfScreenHeight;
	public static final int TILE_W = 10;
	public static final int TILE_H = 10;
	private int visibleCols;
	private int visibleRows;
	public int rightBound = 0;
	public int bottomBound = 0;
	public Image[] images;
	private boolean customStart = false;
	private int customDirection = 0;
	private int customX = 0;
	private int customY = 0;
	private byte[] levelTable;

	/**
	 * This constructor's position and direction replace those of the category-1 sprite.
	 */
	public Stage(int level, int direction, int startX, int startY) {
		levelTable = new byte[] { 4, 9, 5, 5, 10, 10, 6, 2, 2, 2 };
		customStart = true;
		customDirection = direction;
		customX = startX;
		customY = startY;
		loadLevel(level);
	}

	public Stage(int level) {
		levelTable = new byte[] { 4, 9, 5, 5, 10, 10, 6, 2, 2, 2 };
		loadLevel(level);
	}

	private void loadLevel(int level) {
		this.level = level;
		loadImages(level);
		initScreenSize();
		columnCache = new int[visibleCols];
		rowCache = new int[visibleRows];
		rowOffsets = new int[visibleRows];
		for (int i = 0; i < rowOffsets.length; i++) {
			// Row i starts i * TILE_H pixels down, so row 3 starts at 30.
			rowOffsets[i] = i * TILE_H;
		}
		loadTileTable();
		loadLevelData();
		// rightBound is fixed at 176. bottomBound is the map height less 6, so 12 rows give 114.
		rightBound = 176;
		bottomBound = tilesHigh * TILE_H - 6;
		sprites = buildSprites();
	}

	public void loadImages(int imageIndex) {
		// An index of -1 releases every image, and 100 to 102 fill single slots, all returning
		// before bHaltGame is set. Any other index loads /(index+1).png into slot 0 and fills
		// slots 1 to 4 only while they are empty. Load failures are swallowed and leave slots
		// null.
		if (imageIndex == -1) {
			images = null;
			System.gc();
			return;
		} else if (imageIndex == 100) {
			try {
				if (images == null) {
					images = new Image[4];
				}
				images[3] = Image.createImage("/a.png");
				images[2] = Image.createImage("/c.png");
			} catch (Exception e) {
			}
			return;
		} else if (imageIndex == 101) {
			try {
				if (images == null) {
					images = new Image[4];
				}
				images[0] = Image.createImage("/p1.png");
			} catch (Exception e) {
			}
			return;
		} else if (imageIndex == 102) {
			try {
				if (images == null) {
					images = new Image[4];
				}
				images[0] = Image.createImage("/p2.png");
			} catch (Exception e) {
			}
			return;
		}
		try {
			if (images == null) {
				images = new Image[5];
			}
			images[0] = Image.createImage("/" + (imageIndex + 1) + ".png");
			if (images[1] == null) {
				images[1] = Image.createImage("/b2.png");
			}
			if (images[2] == null) {
				images[2] = Image.createImage("/h.png");
			}
			if (images[4] == null) {
				images[4] = Image.createImage("/b1.png");
			}
			if (images[3] == null) {
				images[3] = Image.createImage("/o.png");
			}
		} catch (Exception e) {
		}
		GameScene.bHaltGame = true;
	}

	private void initScreenSize() {
		// A 128 by 116 screen gives halves 64 and 58 and a visible grid of 16 columns by 15 rows,
		// four extra each way.
		this.halfScreenWidth = gameMIDlet.screenWidth / 2;
		this.halfScreenHeight = gameMIDlet.screenHeight / 2;
		this.visibleCols = gameMIDlet.screenWidth / TILE_W + 4;
		this.visibleRows = gameMIDlet.screenHeight / TILE_H + 4;
	}

	private boolean loadLevelData() {
		InputStream stream = null;
		boolean success = true;
		try {
			String lvlname = "/" + (level + 1) + ".b";
			stream = getClass().getResourceAsStream(lvlname);
			if (stream == null) {
				success = false;
			} else {
				// The header holds width, height and sprite count as signed bytes, then 16 entries
				// that map map nibbles to tileTypes indices.
				byte[] header = new byte[3 + 16];
				// DataInputStream adds no buffering, so each fresh wrapper reads on from where the
				// last one stopped.
				new DataInputStream(stream).readFully(header);
				tilesWide = header[0];
				tilesHigh = header[1];
				spriteCount = header[2];
				for (int i = 0; i < 16; i++) {
					tileIndexMap[i] = header[i + 3];
				}
				rawBytes = new byte[tilesWide * tilesHigh / 2];
				new DataInputStream(stream).readFully(rawBytes);
				tileGrid = new byte[tilesWide][tilesHigh];
				for (int row = 0; row < tilesHigh; row++) {
					for (int col = 0; col < tilesWide; col++) {
						tileGrid[col][row] = getTileNibble(col, row);
					}
				}
				// Each sprite record is 5 bytes: type, x high, x low, y high, y low. Low bytes are
				// made unsigned and high bytes stay signed, so high 1 and low -56 give 256 + 200 =
				// 456.
				rawBytes = new byte[spriteCount * 5];
				spriteData = new int[spriteCount * 3];
				new DataInputStream(stream).readFully(rawBytes);
				int idx = 0;
				for (int s = 0; s < spriteCount; s++) {
					spriteData[idx++] = rawBytes[s * 5 + 0];
					int b = rawBytes[s * 5 + 2];
					if (b < 0) {
						b += 256;
					}
					int c = rawBytes[s * 5 + 4];
					if (c < 0) {
						c += 256;
					}
					spriteData[idx++] = rawBytes[s * 5 + 1] * 256 + b;
					spriteData[idx++] = rawBytes[s * 5 + 3] * 256 + c;
				}
				stream.close();
				rawBytes = null;
			}
		} catch (Exception e) {
			success = false;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
		return success;
	}

	private boolean loadTileTable() {
		InputStream stream = null;
		boolean success = true;
		try {
			String path = "/g.b";
			stream = getClass().getResourceAsStream(path);
			if (stream == null) {
				success = false;
			} else {
				byte[] temp = new byte[2];
				new DataInputStream(stream).readFully(temp);
				// Counts are signed bytes, so a count above 127 turns negative and the allocation
				// fails, which returns false.
				byte spriteTypeCount = temp[0];
				byte tileTypeCount = temp[1];
				rawBytes = new byte[spriteTypeCount * 4];
				new DataInputStream(stream).readFully(rawBytes);
				// buildSprites uses the columns as frame count or animation id, state, ticks per
				// frame or flag index, and category.
				spriteTypeTable = new byte[spriteTypeCount][4];

				int idx = 0;
				for (int r = 0; r < spriteTypeCount; r++) {
					for (int c = 0; c < 4; c++) {
						spriteTypeTable[r][c] = rawBytes[idx++];
					}
				}
				tileTypes = new byte[tileTypeCount];
				new DataInputStream(stream).readFully(tileTypes);
				int index = 0;
				for (int i = 0; i < tileTypeCount; i++) {
					tileTypes[i] = tileTypes[index++];
				}
				stream.close();
				rawBytes = null;
			}
		} catch (Exception e) {
			success = false;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}

		return success;
	}

	// Each byte of the map data packs two 4-bit tile indices.
	private byte getTileNibble(int col, int row) {
		// Even positions take the high nibble (two passes of the loop) and odd ones the low. For
		// byte 58, position 4 gives 3 and position 5 gives 10.
		int index = (row * tilesWide + col) / 2;
		int nibbleIndex = (row * tilesWide + col) - (index * 2);
		nibbleIndex = 2 - nibbleIndex;
		int value = rawBytes[index];
		if (value < 0) {
			value = 256 + value;
		}
		byte output = 0;
		for (int i = 0; i < nibbleIndex; i++) {
			byte quotient = (byte) (value / 16);
			output = (byte) (value - (quotient * 16));
			value = quotient;
		}
		return output;
	}

	private Sprite[] buildSprites() {
		Sprite[] result = new Sprite[spriteCount];
		for (int s = 0; s < spriteCount; s++) {
			int type = spriteData[s * 3];
			// Only category 1 moves the camera, which starts 50 pixels left of and 80 pixels above
			// the start point. The four-argument constructor overrides the position and replaces
			// the default direction of 3.
			if (spriteTypeTable[type][3] == 1) {
				int initX = spriteData[s * 3 + 1];
				int initY = spriteData[s * 3 + 2];
				short direction = 3;
				if (customStart) {
					initX = customX;
					initY = customY;
					direction = (short) customDirection;
				}
				result[s] = new PlayerSprite(
						(byte) (type + 1),
						spriteTypeTable[type][0],
						spriteTypeTable[type][1],
						spriteTypeTable[type][2],
						initX,
						initY,
						this,
						direction
						);
				GameScene.selTile = (short) s;
				GameScene.xObj = initX;
				GameScene.yObj = initY;
				GameScene.xCam = GameScene.xObj - 50;
				GameScene.yCam = GameScene.yObj - 80;
			} else if (spriteTypeTable[type][3] == 3
					|| spriteTypeTable[type][3] == 4
					|| spriteTypeTable[type][3] == 5
					|| spriteTypeTable[type][3] == 6
					|| spriteTypeTable[type][3] == 7
					|| spriteTypeTable[type][3] == 8
					|| spriteTypeTable[type][3] == 9
					|| spriteTypeTable[type][3] == 10
					|| spriteTypeTable[type][3] == 11) {
				// Passive types get the fixed cell {10,10,9,9}, are lifted 6 pixels like the other
				// non-player sprites, and get width and height 9, while their half sizes stay 4.
				int initX = spriteData[s * 3 + 1];
				int initY = spriteData[s * 3 + 2];
				result[s] = new Sprite((byte) (type + 1), spriteTypeTable[type][0],
						spriteTypeTable[type][1], spriteTypeTable[type][2], initX,
						initY - 6, new short[] { 10, 10, 9, 9 }, this, spriteTypeTable[type][3]);
				result[s].width = 9;
				result[s].height = 9;
			} else {
				int initX = spriteData[s * 3 + 1];
				// On level 0, sprite 8 starts 22 pixels further left once flag 4 of
				// GameScene.states is set.
				if (level == 0 && s == 8
						&& GameScene.states[4] != 0) {
					initX -= 22;
				}
				// Category 2 is built with one frame. Frame sizes come from
				// GameData.frameSizes[type - 10], so types reaching this branch must be at least
				// 10.
				result[s] = new Sprite((byte) (type + 1), spriteTypeTable[type][3] == 2 ? 1 : spriteTypeTable[type][0],
						spriteTypeTable[type][1], spriteTypeTable[type][2], initX,
						spriteData[s * 3 + 2] - 6, GameData.frameSizes[type - 10], this,
						spriteTypeTable[type][3]);
				// Column 0 equal to 66 means looping animation 66, with column 2 as its flag.
				// Category 2 loops the animation in column 0 and takes a flag only when column 2
				// is nonzero. Category 12 uses column 0 as its flag index.
				if (spriteTypeTable[type][0] == 66) {
					result[s].setAnimationLoops(spriteTypeTable[type][0], -1);
					result[s].setForcedFrame(spriteTypeTable[type][2]);
				} else if (spriteTypeTable[type][3] == 2){
					result[s].setAnimationLoops(spriteTypeTable[type][0], -1);
					if (spriteTypeTable[type][2] != 0) {
						result[s].setForcedFrame(spriteTypeTable[type][2]);
					}
				}
				if (spriteTypeTable[type][3] == 12) {
					result[s].setForcedFrame(spriteTypeTable[type][0]);
				}
			}
		}
		return result;
	}

	public byte getTileType(int column, int row) {
		return tileTypes[tileIndexMap[tileGrid[column][row]]];
	}

	public void drawSprites(Graphics g, int cameraX, int cameraY) {
		try {
			int leftIdx;
			int rightIdx;
			int rightIdx2;
			byte temp;
			// Both lists hold at most 30 indices. Overflowing them or a sprite's six contact rows,
			// or any other exception, silently ends drawing for this frame.
			byte[] nearby = new byte[30];
			int nearbyCount = 0;
			byte[] passiveNear = new byte[30];
			int passiveCount = 0;
			// On level 2, sprite 1's state depends on whether sprite 0's y exceeds 60, which moves
			// sprite 1 in the draw order.
			if(level == 2){
				if(sprites[0].getY() > 60){
					sprites[1].setState((byte) 9);
				} else {
					sprites[1].setState((byte) 0);
				}
			}
			for (leftIdx = 0; leftIdx < sprites.length; leftIdx++) {
				if (sprites[leftIdx].isFinished()) {
					continue;
				}
				sprites[leftIdx].clearContacts();
				// Sprite 0 is not advanced here.
				if (leftIdx != 0) {
					sprites[leftIdx].advanceAnimation();
				}
				if (sprites[leftIdx].overlapsPoint(cameraX, cameraY)) {
					nearby[nearbyCount++] = (byte) leftIdx;
				}
			}
			for (leftIdx = 0; leftIdx < nearbyCount; leftIdx++) {
				for (rightIdx = 0; rightIdx < nearbyCount; rightIdx++) {
					// Each ordered pair of distinct overlapping passive sprites is visited, so a
					// sprite is listed once per contact and gets onUpdate that many times.
					if (sprites[nearby[leftIdx]].isPassive()
							&& sprites[nearby[rightIdx]].isPassive()
							&& leftIdx != rightIdx
							&& sprites[nearby[leftIdx]].overlaps(sprites[nearby[rightIdx]])) {
						sprites[nearby[leftIdx]].addContact(sprites[nearby[rightIdx]]
								.getContactKey());
						passiveNear[passiveCount++] = nearby[leftIdx];
					}
				}
			}
			// Reset each frame before the onUpdate calls.
			GameScene.aktId = -1;
			for (leftIdx = 0; leftIdx < passiveCount; leftIdx++) {
				sprites[passiveNear[leftIdx]].onUpdate();
			}
			for (leftIdx = 0; leftIdx < nearbyCount; leftIdx++) {
				// A bubble sort into descending state, so high-state sprites draw first and
				// low-state ones end up on top.
				for (rightIdx2 = nearbyCount - 1; rightIdx2 > leftIdx; rightIdx2--) {
					if (sprites[nearby[rightIdx2 - 1]].getState() < sprites[nearby[rightIdx2]].getState()) {
						temp = nearby[rightIdx2 - 1];
						nearby[rightIdx2 - 1] = nearby[rightIdx2];
						nearby[rightIdx2] = temp;
					}
				}
			}
			for (leftIdx = 0; leftIdx < nearbyCount; leftIdx++) {
				sprites[nearby[leftIdx]].getKind();
				Sprite sprite = sprites[nearby[leftIdx]];
				// Screen position is world position minus the camera.
				sprite.draw(g, sprite.getX() - cameraX, sprite.getY() - cameraY);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * These index into the array built by buildSprites, in level-file order.
	 */
	public void updateSprite(short index) {
		sprites[index].advanceAnimation();
	}

	public void setSpriteAnimation(short index, byte animId) {
		sprites[index].setAnimation(animId);
	}

	public void setSpritePosition(short index, int x, int y) {
		sprites[index].setPosition(x, y);
	}

}
