package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A boxed text of a given size over the moving field (opcode 84:
 * `84 text keyClose ticks width height centred). It closes on fire or a soft key when keyClose is
 * set, and by itself after ticks frames when ticks is above 0. A centred panel sits in the middle of
 * the screen, any other at the top.
 */
final class PopupPanel extends Widget {
	boolean closed;
	private final String[] lines;
	private final boolean keyClose;
	private final int ticks;
	private int age;

	PopupPanel(String text, boolean keyClose, int ticks, int width, int height, boolean centred) {
		this.keyClose = keyClose;
		this.ticks = ticks;
		this.lines = UiUtil.wrap(text, width - 2 * UiUtil.PADDING, 0);
		setBounds(240 - width >> 1, centred ? 320 - height >> 1 : 8, width, height);
	}

	public void update() {
		this.age++;
		int key = KeyInput.getKey();
		if (this.keyClose && (key == 16 || key == 32 || key == 64)) {
			KeyInput.consumeKey();
			this.closed = true;
		}
		if (this.ticks > 0 && this.age >= this.ticks) {
			this.closed = true;
		}
	}

	/** The lines are centred in the box, as many as its height holds. */
	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		UiUtil.drawBox(g, 9, this.x, this.y, this.width, this.height);
		int count = Math.min(this.lines.length, (this.height - 2 * UiUtil.PADDING) / UiUtil.LINE_HEIGHT);
		int lineY = this.y + (this.height - count * UiUtil.LINE_HEIGHT >> 1);
		g.setColor(0xffffff);
		for (int i = 0; i < count; i++) {
			UiUtil.drawText(g, this.lines[i], this.x + (this.width - UiUtil.textWidth(this.lines[i]) >> 1), lineY, -1, false);
			lineY += UiUtil.LINE_HEIGHT;
		}
	}
}
