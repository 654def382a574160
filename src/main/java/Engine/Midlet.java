package Engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameContext;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.SoundPlayer;

/**
 * The MIDlet. It owns the one full-screen Canvas, the sound player and the current screen, and runs
 * the frame loop: the current screen's update, then one paint of it into a 240x320 image that is
 * kept between frames and copied to the Canvas.
 */
public final class Midlet extends MIDlet implements Runnable {
	/** Milliseconds one frame takes at least. */
	private static final int FRAME_TIME = 70;

	public static Midlet instance;
	public static Canvas canvas;

	public GameState gameState;
	public GameContext gameContext;
	public GameScreen titleScreen;
	public SoundPlayer sound;

	private volatile BaseCanvas current;
	private Image buffer;
	private volatile Thread loop;
	private final Object frameLock = new Object();

	public Midlet() {
		instance = this;
	}

	/** An application property (JAD or manifest), null when it is not set. */
	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}

	protected void startApp() {
		if (buffer == null) {
			buffer = Image.createImage(240, 320);
			canvas = new View();
			sound = new SoundPlayer();
			titleScreen = GameScreen.getInstance();
			show(titleScreen);
		}
		Display.getDisplay(this).setCurrent(canvas);
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp() {
		loop = null;
	}

	/** Ends the game: the frame loop stops, the sound stops and the platform is told. */
	public void destroyApp(boolean unconditional) {
		loop = null;
		sound.stop();
		notifyDestroyed();
	}

	/** Makes next the current screen: the one it replaces is hidden, next is shown (again, if it was current). */
	public void show(BaseCanvas next) {
		if (current != null && current != next) {
			current.onHide();
		}
		current = next;
		next.onShow();
	}

	/** Drops a screen's singleton; it stops being the current screen. */
	public void release(BaseCanvas screen) {
		screen.unload();
		if (current == screen) {
			current = null;
		}
	}

	/** Binds a screen built before it is shown to this MIDlet. */
	public void prepare(BaseCanvas screen) {
		screen.midlet = this;
	}

	public void run() {
		final Thread self = Thread.currentThread();
		while (loop == self) {
			final long start = System.currentTimeMillis();
			synchronized (frameLock) {
				final BaseCanvas screen = current;
				if (screen != null) {
					screen.update();
					// A screen that handed over to another during its update is not painted again;
					// the next frame updates and paints the new one.
					if (current == screen && loop == self) {
						final Graphics g = buffer.getGraphics();
						screen.paint(g);
						canvas.repaint();
						canvas.serviceRepaints();
					}
				}
			}
			final long left = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 10 ? left : 10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The full-screen Canvas: shows the frame buffer and hands raw key codes to the current screen. */
	private final class View extends Canvas {
		View() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int keyCode) {
			final BaseCanvas screen = current;
			if (screen != null) {
				screen.keyPressed(keyCode);
			}
		}

		protected void keyReleased(int keyCode) {
			final BaseCanvas screen = current;
			if (screen != null) {
				screen.keyReleased(keyCode);
			}
		}
	}
}
