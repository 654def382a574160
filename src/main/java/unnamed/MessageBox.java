package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The script message window (opcode 0, GameState.createWindow). The text is wrapped to the box and
 * shown a page at a time; fire or a soft key turns the page, and after the last page the box is
 * done. values: [0] box width (0 fits the text, at most 224), [1] lines per page (0 gives 3), [2]
 * placement (bit 1 centres each line, bit 2 puts the box in the middle of the screen instead of
 * above the HUD), [3] text colour (a UiUtil.color index), [4] UiUtil.drawBox style, [5] ticks
 * after which the box closes by itself (0 waits for a key). Style bit 2 reveals the text a
 * character a tick; bit 8 keeps the field HUD drawn (GameState.paint).
 */
final class MessageBox extends Widget {
	/** The values that style bits leave out; opcode 67 sets them. */
	static int[] defaults = { 0, 0, 0, 15, 9, 0 };

	/** Set to 9 when the box joins the battle's windows (GameContext.insertWindow). */
	int priority;
	private final int style;
	private final int[] values;
	private final String[] lines;
	private final int perPage;
	private int page;
	private int shown;
	private int ticks;
	private boolean done;

	MessageBox(String text, int style, int[] values) {
		this.style = style;
		this.values = values;
		int w = values[0];
		if (w <= 0) {
			w = Math.min(224, UiUtil.textWidth(text) + 2 * UiUtil.PADDING);
		}
		this.lines = UiUtil.wrap(text, w - 2 * UiUtil.PADDING, 0);
		this.perPage = values[1] > 0 ? values[1] : 3;
		int h = Math.min(this.perPage, this.lines.length) * UiUtil.LINE_HEIGHT + 2 * UiUtil.PADDING;
		int top = (values[2] & 2) != 0 ? 320 - h >> 1 : 320 - 32 - h;
		setBounds(240 - w >> 1, top, w, h);
		this.shown = (style & 2) != 0 ? 0 : Integer.MAX_VALUE;
	}

	int getStyle() {
		return this.style;
	}

	boolean isDone() {
		return this.done;
	}

	public void update() {
		if (this.done) {
			return;
		}
		this.ticks++;
		if (this.shown < Integer.MAX_VALUE) {
			this.shown++;
		}
		int key = KeyInput.getKey();
		if (key == 16 || key == 32 || key == 64) {
			KeyInput.consumeKey();
			if (this.shown < pageLength()) {
				this.shown = Integer.MAX_VALUE;
			} else {
				nextPage();
			}
		} else if (this.values[5] > 0 && this.ticks >= this.values[5]) {
			nextPage();
		}
	}

	private void nextPage() {
		this.ticks = 0;
		if ((this.page + 1) * this.perPage < this.lines.length) {
			this.page++;
			if ((this.style & 2) != 0) {
				this.shown = 0;
			}
		} else {
			this.done = true;
		}
	}

	/** The characters on the current page. */
	private int pageLength() {
		int n = 0;
		for (int i = this.page * this.perPage; i < this.lines.length && i < (this.page + 1) * this.perPage; i++) {
			n += this.lines[i].length();
		}
		return n;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		UiUtil.drawBox(g, this.values[4], this.x, this.y, this.width, this.height);
		g.setColor(UiUtil.color(this.values[3]));
		int remaining = this.shown;
		int lineY = this.y + UiUtil.PADDING;
		for (int i = this.page * this.perPage; i < this.lines.length && i < (this.page + 1) * this.perPage && remaining > 0; i++) {
			String line = this.lines[i];
			if (line.length() > remaining) {
				line = line.substring(0, remaining);
			}
			remaining -= line.length();
			int lineX = this.x + UiUtil.PADDING;
			if ((this.values[2] & 1) != 0) {
				lineX = this.x + (this.width - UiUtil.textWidth(this.lines[i]) >> 1);
			}
			UiUtil.drawText(g, line, lineX, lineY, -1, false);
			lineY += UiUtil.LINE_HEIGHT;
		}
		// A small blinking triangle at the bottom right says that a key turns the page.
		if (this.shown >= pageLength() && (this.ticks & 4) == 0) {
			int tx = this.x + this.width - 12;
			int ty = this.y + this.height - 8;
			g.fillTriangle(tx, ty - 4, tx + 6, ty - 4, tx + 3, ty);
		}
	}
}
