package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A named animation: the images of the sheet /button/NAME are its frames, drawn centred on the
 * position. animate(true) plays it a tick at a time, each frame for the frame delay; after the
 * loop count of rounds (-1 for ever) it stops on its last frame and is finished. setActive(true)
 * shows the focus frame (the sheet's last image) in the next paint only.
 */
public final class Button extends Widget {
	private final String path;
	private Image[] frames;
	private final boolean mirrored;
	private int frame;
	private int ticks;
	private int frameDelay = 1;
	private int loopCount = -1;
	private int loops;
	private boolean finished;

	/** mirrored draws the frames flipped left to right. */
	public Button(String name, boolean mirrored) {
		this.path = "/button/" + name;
		this.frames = ResourceManager.load(path).frames;
		this.mirrored = mirrored;
		this.active = false;
		this.width = (short) frames[0].getWidth();
		this.height = (short) frames[0].getHeight();
	}

	/** The number of times the frames play through; -1 plays them for ever. */
	public void setLoopCount(int count) {
		loopCount = count;
		loops = 0;
		finished = false;
	}

	/** The ticks each frame is shown. */
	public void setFrameDelay(int ticks) {
		frameDelay = ticks;
	}

	/** With play, one tick of the animation; without, the animation goes back to its start. */
	public void animate(boolean play) {
		if (!play) {
			frame = 0;
			ticks = 0;
			loops = 0;
			finished = false;
			return;
		}
		if (finished || ++ticks < frameDelay) {
			return;
		}
		ticks = 0;
		if (frame + 1 < frames.length) {
			frame++;
		} else if (loopCount != -1 && ++loops >= loopCount) {
			finished = true;
		} else {
			frame = 0;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void paint(Graphics g) {
		paint(g, x, y);
	}

	/** Draws the frame centred on cx, cy. */
	public void paint(Graphics g, int cx, int cy) {
		final Image image = active ? frames[frames.length - 1] : frames[frame];
		active = false;
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirrored ? 2 : 0, cx, cy,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	public void dispose() {
		if (frames != null) {
			ResourceManager.release(path);
			frames = null;
		}
	}
}
