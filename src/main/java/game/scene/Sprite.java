/*
 * One object on a Stage, holding its position, size, draw-order state, animation and contacts.
 * Each frame Stage clears its contacts, advances it, culls it against the camera, records overlaps
 * between passive sprites and draws it. The frame comes from a GameData.animations script, whose
 * steps give frame, x shift and y shift, or else from a tick counter. currentFrame may replace
 * that frame with a GameScene.states flag.
 */
package game.scene;

import cat.ui.SoundCanvas;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	public byte kind = 0;
	protected byte frameCount = 1;
	private byte state = 9;
	protected byte ticksPerFrame = 1;
	protected int x = 0;
	protected int y = 0;
	public int width = 0;
	public int height = 0;
	public int halfWidth = 0;
	public int halfHeight = 0;
	public boolean passive = false;
	protected byte frame = 0;
	protected byte frameTick = 0;
	public Stage stage;
	private int[][] contacts = new int[6][6];
	private int contactCount = 0;
	private int zOrder = 0;
	private int savedX;
	private int savedY;
	protected boolean finished = false;
	public int animId = -1;
	private int animLength = -1;
	private int animStep = 0;
	private boolean paused = false;
	private int animLoops = 0;
	private int forcedFrame = -1;
	private short[] frameSizes;
	private byte spriteType;
	private boolean drawable = true;

	public Sprite(byte kind, byte frameCount, byte state, byte ticksPerFrame,
			int x, int y, short[] frameSizes, Stage stage, byte spriteType) {
		// Stage passes the table index plus one, so kind ends up equal to the index.
		this.kind = (byte) (kind - 1);
		this.frameCount = frameCount;
		this.state = state;
		this.ticksPerFrame = ticksPerFrame;
		this.x = x;
		this.y = y;
		this.frameSizes = frameSizes;
		this.spriteType = spriteType;
		passive = false;
		// Categories 3 to 11 are passive contact objects and are never drawn.
		if (spriteType >= 3 && spriteType <= 11) {
			drawable = false;
			passive = true;
		}
		this.stage = stage;
		loadSize();
	}

	public void loadSize() {
		// If frameSizes is null or too short, width and height keep their earlier values.
		try {
			width = frameSizes[2];
			height = frameSizes[3];
		} catch (Exception e) {
		}
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	public int getKind() {
		return kind;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getHalfWidth() {
		return halfWidth;
	}

	public int getHalfHeight() {
		return halfHeight;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public boolean overlapsPoint(int px, int py) {
		// The point is the camera's top-left corner, and the camera spans the screen. With
		// halfScreenWidth 64, camera x 100 and a sprite at x 200 with halfWidth 5, the centres 164
		// and 205 differ by 41, which is under 69, so the sprite counts. An equal distance does
		// not count.
		int tempx = px + stage.halfScreenWidth - (x + halfWidth);
		if (tempx < 0) {
			tempx *= -1;
		}
		if (stage.halfScreenWidth + halfWidth <= tempx) {
			return false;
		}
		int tempy = py + stage.halfScreenHeight - (y + halfHeight);
		if (tempy < 0) {
			tempy *= -1;
		}
		if (stage.halfScreenHeight + halfHeight <= tempy) {
			return false;
		}
		return true;
	}

	public void advanceAnimation() {
		if (hasAnimation()) {
			// At the end of a script, a loop count of -1 restarts it from step 0. Any other value
			// drops the animation and leaves this call's frame unchanged.
			if (animStep >= animLength) {
				animStep = 0;
				if (animLoops != -1) {
					animId = -1;
					return;
				}
			}
			frame = GameData.animations[animId][animStep][0];
			x += GameData.animations[animId][animStep][1];
			y += GameData.animations[animId][animStep][2];
			animStep++;
		} else if (!paused) {
			frameTick++;
			// With ticksPerFrame 3 the frame moves on every third call; values of 0 or 1 move it
			// every call.
			if (frameTick >= ticksPerFrame) {
				frame++;
				frameTick = 0;
			}
			if (frame >= frameCount) {
				frame = 0;
			}
		}
	}

	public byte currentFrame() {
		// forcedFrame is an index into GameScene.states. Type 2 shows the flag's value only between
		// scripted runs. Other cases map flag values of 2 or more to 100, which draws nothing.
		if (2 == spriteType && forcedFrame != -1
				&& (animStep >= animLength || animStep == 0)) {
			return GameScene.states[forcedFrame];
		} else if (forcedFrame != -1
				&& (forcedFrame == -1
						|| 2 != spriteType
						|| (animLoops == -1 && GameScene.states[forcedFrame] != 0))) {
			return GameScene.states[forcedFrame] < 2 ? GameScene.states[forcedFrame]
					: 100;
		}
		return frame;
	}

	/**
	 * Holds at most 6 rows of up to 6 values. Stage clears the rows with clearContacts at the
	 * start of each pass.
	 */
	public void addContact(int[] row) {
		for (int i = 0; i < row.length; i++) {
			contacts[contactCount][i] = row[i];
		}
		contactCount++;
	}

	public void clearContacts() {
		contactCount = 0;
	}

	public int[] getContactKey() {
		if (isPassive()) {
			// Stage calls this only for passive sprites, so addContact there always gets this
			// pair.
			return new int[] { kind, spriteType };
		}
		return null;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isPassive() {
		return passive;
	}

	public void finish() {
		finished = true;
	}

	public boolean overlaps(Sprite other) {
		int tempx = getX() + getHalfWidth() - (other.getX() + other.getHalfWidth());
		if (tempx < 0) {
			tempx *= -1;
		}
		if (getHalfWidth() + other.getHalfWidth() <= tempx) {
			return false;
		}
		int tempy = getY() + getHalfHeight() - (other.getY() + other.getHalfHeight());
		if (tempy < 0) {
			tempy *= -1;
		}
		if (getHalfHeight() + other.getHalfHeight() <= tempy) {
			return false;
		}
		return true;
	}

	public void onUpdate() {
	}

	public int getContactCount() {
		return contactCount;
	}

	public int[] getContact(int index) {
		return contacts[index];
	}

	public void saveState() {
		// Saving also drops the contact list.
		savedX = x;
		savedY = y;
		contactCount = 0;
	}

	public void restoreState() {
		x = savedX;
		y = savedY;
	}

	public int getTileAt(int px, int py) {
		// Any failure, such as a column beyond the grid, reads as tile 0. Small negative positions
		// divide to 0 and so read the first row or column.
		try {
			int[] coords = toTileCoords(px, py);
			return stage.getTileType(coords[0], coords[1]);
		} catch (Exception e) {
			return 0;
		}
	}

	private int[] toTileCoords(int px, int py) {
		int tx = px / Stage.TILE_W;
		int ty = py / Stage.TILE_H;
		return new int[] { tx, ty };
	}

	public boolean isBlocked(int px, int py) {
		// Probes four points: x at px + 1 and px + 21, and y at 11 and 5 pixels above the bottom
		// edge. Height 20 at py 50 probes rows 59 and 65.
		int left = px + 1;
		int bottom = py + height - 6 - 5;
		int right = left + 20;
		int top = bottom + 6;
		if (getTileAt(left, bottom) == 1) {
			return true;
		}
		if (getTileAt(right, bottom) == 1) {
			return true;
		}
		if (getTileAt(left, top) == 1) {
			return true;
		}
		if (getTileAt(right, top) == 1) {
			return true;
		}
		// The sprite is also blocked below the stage floor, left of 0, or past rightBound.
		if (stage.bottomBound < py + height + 3) {
			return true;
		}
		if (px < 0) {
			return true;
		}
		if (stage.rightBound < px + width) {
			return true;
		}
		return false;
	}

	public void setZOrder(int zorder) {
		zOrder = zorder;
	}

	public void draw(Graphics g, int drawX, int drawY) {
		if (!drawable) {
			return;
		}
		// Every sprite draws from the stage's first image with its own frame sizes.
		SoundCanvas.drawRepeatedImage(g, stage.images[0], currentFrame(), drawX,
				drawY, frameSizes);
	}

	/**
	 * setAnimation restarts at step 0 and plays once. setAnimationLoops keeps the current step,
	 * and a loop count of -1 there loops forever.
	 */
	public void setAnimation(byte animId) {
		this.animId = animId;
		animLength = GameData.animations[animId].length;
		animLoops = 0;
		animStep = 0;
	}

	public void setAnimationLoops(byte animId, int animLoops) {
		this.animId = animId;
		animLength = GameData.animations[animId].length;
		this.animLoops = animLoops;
	}

	public boolean hasAnimation() {
		if (animId == -1) {
			return false;
		} else {
			return true;
		}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setForcedFrame(int forcedFrame) {
		this.forcedFrame = forcedFrame;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

}
