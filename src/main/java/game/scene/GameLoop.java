/*
 * Runs a thread that repaints the canvas and then waits out whatever is left of frameDelay
 * milliseconds. frameDelay is static, so every loop shares it.
 */
package game.scene;

import cat.ui.SoundCanvas;

import javax.microedition.lcdui.Canvas;

public class GameLoop implements Runnable {
	private volatile Thread thread = null;
	private final Canvas canvas;
	public static int frameDelay;

	public GameLoop(Canvas c, int delay) {
		frameDelay = delay;
		canvas = c;
	}

	public void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	public long currentTime() {
		return System.currentTimeMillis();
	}

	public synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
	}

	public void run() {
		Thread current = Thread.currentThread();
		try {
			// stop clears thread and a new start replaces it, so the old thread exits after its
			// current frame.
			while (current == thread) {
				long start = currentTime();
				SoundCanvas.repaintScreen(canvas);
				long elapsed = currentTime() - start;
				if (elapsed < frameDelay)
					synchronized (this) {
						wait(frameDelay - elapsed);
					}
			}
		} catch (InterruptedException ie) {
		}
	}
}
