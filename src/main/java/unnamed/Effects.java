package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws a region of an image turned or mirrored: the map tiles and the battle sparks. */
public final class Effects {
	private Effects() {
	}

	/**
	 * Copies the w x h region at sx, sy of image to dx, dy. transform is a MIDP Sprite transform
	 * (0 none, 2 mirror, 5 turned 90 degrees, 6 turned 270 degrees), anchor a Graphics anchor.
	 */
	public static void drawTile(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy,
			int anchor) {
		g.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
	}
}
