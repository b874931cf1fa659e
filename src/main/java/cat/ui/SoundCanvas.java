/*
 * Base full-screen canvas that sets the shared screen size, draws sprite-sheet cells through a
 * clip, and keeps sound players in a static one-slot array. Each short[] a holds a cell's source
 * x, source y, width and height. The clip is sized to the cell at the target, and the whole sheet
 * is drawn shifted back by the source offset so only that cell shows.
 */
package cat.ui;

import cat.gameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundCanvas extends Canvas {

	public static final int PLAYER_VOICE = -6;
	public static final int PLAYER_LOOP=-5;
	public static final int PLAYER_BGM = -20;
	public static final int PLAYER_SFX = -21;
	public static final int PLAYER_JINGLE = -22;
	public static final int PLAYER_ALERT = -2;
	public static final int PLAYER_NONE = -1;
	private static Player[] players = new Player[1];

	public SoundCanvas() {
		setFullScreenMode(true);
		// Stage.initScreenSize and fillScreen read these values.
		gameMIDlet.screenHeight = 116;
		gameMIDlet.screenWidth = 128;
	}

	public void paint(Graphics g) {
		drawFrame(g);
	}

	public void drawFrame(Graphics g) {
	}

	public static void drawClippedImage(Graphics g, Image img, int x, int y,
			short[] a, int fill) {
		g.setClip(x, y, a[2], a[3]);
		if (fill != -1) {
			g.setColor(fill);
			g.fillRect(x, y, a[2], a[3]);
		}
		g.drawImage(img, x - a[0], y - a[1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRepeatedImage(Graphics g, Image img, int frame,
			int x, int y, short[] a) {
		// Frame 100 is the value Sprite.currentFrame uses for drawing nothing.
		if (frame == 100) {
			return;
		}
		g.setClip(x, y, a[2], a[3]);
		int offset = 0;
		// Frames sit side by side at a[2] steps. With a = {10,10,9,9} and frame 2, the sheet is
		// drawn 28 pixels left of x, showing source columns 28 to 36.
		if (frame != 0) {
			offset = frame * a[2];
		}
		g.drawImage(img, x - a[0] - offset, y - a[1], Graphics.TOP
				| Graphics.LEFT);
	}

	public static void drawImageClip(Graphics g, Image img, int x, int y,
			short[] a) {
		g.setClip(x, y, a[2], a[3]);
		g.drawImage(img, x - a[0], y - a[1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageInRegion(Graphics g, short[] region,
			Image img, int x, int y, short[] a) {
		// Only the horizontal extent of region is used. For example, region x 20, x 15 and width
		// 10 leave a 5-pixel clip starting at 20.
		if (x + a[2] < region[0]) {
			return;
		}
		if (x > region[0] + region[2]) {
			return;
		}
		if (x < region[0]) {
			g.setClip(region[0], y, a[2] - (region[0] - x), a[3]);
		} else if (x + a[2] > region[0] + region[2]) {
			g.setClip(x, y, region[0] + region[2] - x, a[3]);
		} else {
			g.setClip(x, y, a[2], a[3]);
		}
		g.drawImage(img, x - a[0], y - a[1], Graphics.TOP | Graphics.LEFT);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
	}

	public static void repaintScreen(Canvas cv) {
		cv.repaint(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
		// serviceRepaints blocks until paint has run, so GameLoop times the whole frame.
		cv.serviceRepaints();
	}

	public void loadPlayer(int playerType, String filename, String type) {
		// If stopping or closing throws MediaException, the old player stays in the slot.
		if (players[playerType] != null) {
			try {
				players[playerType].stop();
				players[playerType].deallocate();
				players[playerType].close();
				players[playerType] = null;
				players[playerType] = createPlayer(filename, type);
			} catch (MediaException e) {
			}
		} else {
			players[playerType] = createPlayer(filename, type);
		}
	}

	public void playPlayer(int playerType, boolean loop) {
		startPlayer(players[playerType], loop);
	}

	private void startPlayer(Player p, boolean loop) {
		if (p != null) {
			try {
				p.stop();
				// With loop set, the player is realized and started with a loop count of 1;
				// otherwise it is only stopped.
				if (loop) {
					p.realize();
					p.setLoopCount(1);
					p.start();
				} else {
					p.stop();
				}
			} catch (MediaException e) {
			}
		}
	}

	private Player createPlayer(String filename, String type) {
		Player p = null;
		try {
			InputStream inputStream;
			inputStream = getClass().getResourceAsStream(filename);
			p = Manager.createPlayer(inputStream, type);
		} catch (IOException e) {
		} catch (MediaException e) {
		}
		return p;
	}

}
