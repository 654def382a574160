package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. Engine.Midlet owns the only lcdui Canvas and hands it the current screen's
 * frames, paints and keys; show() calls onHide on the screen it leaves and onShow on the new one.
 */
public abstract class BaseCanvas {
	public Midlet midlet;

	protected BaseCanvas() {
		midlet = Midlet.instance;
	}

	/** One frame of logic. */
	public abstract void update();

	/** Draws one frame into the game's 240x320 buffer. */
	public abstract void paint(Graphics g);

	/** A raw key code from the Canvas. */
	public abstract void keyPressed(int keyCode);

	public abstract void keyReleased(int keyCode);

	/** The screen becomes the current one. */
	public abstract void onShow();

	/** Another screen replaces this one. */
	public abstract void onHide();

	/** Drops the singleton so the next getInstance builds a fresh screen. */
	public abstract void unload();
}
