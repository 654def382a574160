package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first image of a sheet cut into cols x rows frames of equal size, numbered row by row. As a
 * particle it has a position, a velocity and a current frame that advances every interval ticks.
 */
public final class AnimSprite extends Widget {
	private final String path;
	private Image image;
	private final int cols;
	private final int frameCount;
	private int frame;
	private int interval = 1;
	private int ticks;
	private int velocityX;
	private int velocityY;

	/** Takes one hold on the sheet in the resource cache; dispose gives it back. */
	public AnimSprite(String path, int cols, int rows) {
		this.path = path;
		this.image = ResourceManager.load(path).frames[0];
		this.cols = cols;
		this.frameCount = cols * rows;
		this.width = (short) (image.getWidth() / cols);
		this.height = (short) (image.getHeight() / rows);
	}

	/** Draws one frame with its top left at x, y. */
	public void draw(Graphics g, int x, int y, int frame) {
		g.drawRegion(image, frame % cols * width, frame / cols * height, width, height, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the current frame at the sprite's position. */
	public void paint(Graphics g) {
		draw(g, x, y, frame);
	}

	/** One tick: every interval ticks the frame moves on, back to 0 after the last. */
	public void nextFrame() {
		if (++ticks >= interval) {
			ticks = 0;
			frame = (frame + 1) % frameCount;
		}
	}

	/** Moves the sprite by its velocity. */
	public void move() {
		x += velocityX;
		y += velocityY;
	}

	public void setVelocity(int vx, int vy) {
		velocityX = vx;
		velocityY = vy;
	}

	/** The number of ticks each frame is shown. */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
		ticks = 0;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public void dispose() {
		if (image != null) {
			ResourceManager.release(path);
			image = null;
		}
	}
}
