package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every sprite, map and screen: a box on the 240x320 screen with an optional sheet that is
 * taken from the resource cache.
 */
public class Widget {
	public short x;
	public short y;
	public short width;
	public short height;
	public boolean visible = true;
	public String sheetPath;
	protected boolean active = true;
	private String loadedPath;

	public Widget() {
	}

	public Widget(String sheetPath) {
		setSheetPath(sheetPath);
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	/** Paints the widget unless it is hidden. */
	public void draw(Graphics g) {
		if (visible) {
			paint(g);
		}
	}

	/** Gives back the sheet this widget holds in the resource cache. */
	public void dispose() {
		unloadImages();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public void setBounds(int x, int y, int w, int h) {
		setPosition(x, y);
		this.width = (short) w;
		this.height = (short) h;
	}

	public short getX() {
		return x;
	}

	public short getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Takes a new sheet path; the same path again does nothing. */
	public void setSheetPath(String path) {
		if (path == null ? sheetPath == null : path.equals(sheetPath)) {
			return;
		}
		unloadImages();
		sheetPath = path;
	}

	/** The first image of the sheet, loaded through the cache once per path. */
	public Image loadSheet() {
		if (sheetPath == null) {
			return null;
		}
		if (!sheetPath.equals(loadedPath)) {
			if (loadedPath != null) {
				ResourceManager.release(loadedPath);
			}
			ResourceManager.load(sheetPath);
			loadedPath = sheetPath;
		}
		return ResourceManager.get(sheetPath).frames[0];
	}

	/** Releases the sheet and forgets its path. */
	public void unloadImages() {
		if (loadedPath != null) {
			ResourceManager.release(loadedPath);
			loadedPath = null;
		}
		sheetPath = null;
	}
}
