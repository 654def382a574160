package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The route map of opcode 46: `46 x y x y ... The map picture fills the screen, the points are
 * the stops of a route drawn in order, and a list of the stops in the lower right picks one; the
 * chosen stop is marked. When it closes, the stop index (-1 on cancel) goes to GameState.menuResult,
 * which scripts read as `44. State 4 does not repaint the field, so the map is drawn only while
 * dirty: on the first frame and after GameState.markRedraw.
 */
final class PathScreen extends Widget {
	private static final String MAP = "/system/71";

	ListMenu menu;
	boolean dirty = true;
	private final short[] points;
	private final Image map;
	private int ticks;

	PathScreen(short[] points) {
		this.points = points;
		this.map = ResourceManager.load(MAP).frames[0];
		int stops = points == null ? 0 : points.length / 2;
		String[] rows = new String[stops];
		for (int i = 0; i < stops; i++) {
			rows[i] = "\u7b2c" + (i + 1) + "\u7ad9";
		}
		this.menu = ChoiceMenu.textMenu(rows, 5);
		this.menu.setPosition(240 - 8 - this.menu.width, 320 - 32 - this.menu.height);
	}

	public void update() {
		this.ticks++;
		this.menu.update();
		if (this.menu.closed) {
			GameState.getInstance().menuResult = this.menu.cursor;
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (this.dirty) {
			g.drawImage(this.map, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.dirty = false;
		}
		int stops = this.points == null ? 0 : this.points.length / 2;
		g.setColor(0xe0b060);
		for (int i = 1; i < stops; i++) {
			g.drawLine(this.points[2 * i - 2], this.points[2 * i - 1], this.points[2 * i], this.points[2 * i + 1]);
		}
		for (int i = 0; i < stops; i++) {
			// The chosen stop blinks between red and white; the others are white.
			boolean chosen = i == this.menu.cursor && (this.ticks & 8) == 0;
			g.setColor(chosen ? 0xff3030 : 0xffffff);
			g.fillArc(this.points[2 * i] - 4, this.points[2 * i + 1] - 4, 9, 9, 0, 360);
		}
		this.menu.paint(g);
	}

	public void dispose() {
		this.menu.dispose();
		ResourceManager.release(MAP);
	}
}
