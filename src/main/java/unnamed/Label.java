package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of a few lines of text, built by GameState.createLabel: the description line under the
 * battle lists. Its height is fixed by setup, so it can be read before any text is set. A text
 * longer than the box scrolls up a line every second, and starts over after its last line.
 */
public final class Label extends Widget {
	/** Frames a line stays before the text scrolls on. */
	private static final int SCROLL_DELAY = 30;

	/** A Graphics anchor for the lines: HCENTER (1) centres them, RIGHT (8) right-aligns them. */
	public byte anchor = Graphics.LEFT;
	/** The text colour, an index into UiUtil's palette. */
	public byte colorIndex = 15;
	/** The font size: 0 medium, 1 large, 2 small. */
	public byte fontIndex;
	/** An image drawn at the left of the box. */
	public AnimSprite icon;
	/** The UiUtil.drawBox style of the box, 0 for none. */
	public byte border;

	private int rows = 1;
	private int lineHeight;
	private String[] lines = new String[0];
	private int scroll;
	private int timer;

	public Label() {
	}

	/**
	 * flags as createLabel read them: with 0x20 the box is boxWidth pixels wide, otherwise as wide as
	 * the text; with 0x2 it holds two lines, otherwise one.
	 */
	public void setup(int flags, String text, short boxWidth) {
		rows = (flags & 2) != 0 ? 2 : 1;
		lineHeight = UiUtil.getFont(fontIndex, false).getHeight() + 2;
		width = (short) ((flags & 0x20) != 0 ? boxWidth : UiUtil.measure(text, fontIndex) + 2 * UiUtil.PADDING + iconWidth());
		height = (short) (Math.max(rows * lineHeight, icon != null ? icon.getHeight() : 0) + UiUtil.PADDING);
		setText(text);
	}

	private int iconWidth() {
		return icon != null ? icon.getWidth() + 4 : 0;
	}

	/** A new text, shown from its first line. */
	public void setText(String text) {
		lines = UiUtil.wrap(text, width - 2 * UiUtil.PADDING - iconWidth(), fontIndex);
		scroll = 0;
		timer = 0;
	}

	public void update() {
		if (lines.length > rows && ++timer >= SCROLL_DELAY) {
			timer = 0;
			scroll = (scroll + 1) % (lines.length - rows + 1);
		}
	}

	public void paint(Graphics g) {
		g.setClip(x, y, width, height);
		if (border != 0) {
			UiUtil.drawBox(g, border, x, y, width, height);
		}
		int left = x + UiUtil.PADDING;
		if (icon != null) {
			icon.draw(g, x + 4, y + (height - icon.getHeight() >> 1), 0);
			left = x + 4 + iconWidth();
		}
		final int right = x + width - UiUtil.PADDING;
		g.setColor(UiUtil.color(colorIndex));
		final int top = y + (height - rows * lineHeight >> 1) + 1;
		for (int i = 0; i < rows && scroll + i < lines.length; i++) {
			final String line = lines[scroll + i];
			int lineX = left;
			if ((anchor & Graphics.HCENTER) != 0) {
				lineX = left + (right - left - UiUtil.measure(line, fontIndex) >> 1);
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lineX = right - UiUtil.measure(line, fontIndex);
			}
			UiUtil.walk(g, line, lineX, top + i * lineHeight, fontIndex, false, lineHeight);
		}
	}

	public void dispose() {
		if (icon != null) {
			icon.dispose();
			icon = null;
		}
	}
}
