package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Loads a plain PNG resource (paths with ".png"); sheets go through ResourceManager. */
public final class ImageLoader {
	private ImageLoader() {
	}

	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			throw new RuntimeException("no image " + path);
		}
	}
}
