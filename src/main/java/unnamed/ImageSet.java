package unnamed;

import javax.microedition.lcdui.Image;

/** The images of one sheet in the resource cache, with the number of loads not yet released. */
public final class ImageSet {
	public Image[] frames;
	int refs;

	ImageSet(Image[] frames) {
		this.frames = frames;
	}
}
