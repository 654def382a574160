package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The title screen's prompt box. GameScreen fills, moves through and draws it; the box only holds
 * its state. It is idle while hidden. selection is the chosen option, -1 after a cancel.
 */
public final class MessageBox2 extends Widget {
	public String message;
	public Vector options;
	public int selection;
	/** Updates shown so far; a box without options closes after 32. */
	public int timer;
	/** The cursor's wiggle, 0..3. */
	public int cursorFrame;
	/** The width of the widest option. */
	public int maxWidth;
	/** The cursor drawn beside the chosen option. */
	public Image cursor;

	public MessageBox2() {
		visible = false;
		cursor = ResourceManager.load("/system/13").frames[0];
	}

	public boolean isIdle() {
		return !visible;
	}

	/** Hides the box, keeping selection for the owner to read. */
	public void close() {
		visible = false;
		timer = 0;
		cursorFrame = 0;
		maxWidth = 0;
	}
}
