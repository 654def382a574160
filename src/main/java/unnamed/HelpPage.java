package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text in a box, 18 px a line, that scrolls: keys 1 and 2 by a line, 4 and 8 by a page. Key 64
 * closes it; closed stays set until the owner clears it.
 *
 * The first setBounds gives the size of the text area and wraps the text to its width (lineCount
 * can be read at once); the next one gives the box. layout() then places the text area 8 px below
 * the top of the box, centred across it, no higher than the box less 16 px.
 */
public final class HelpPage extends Widget {
	public boolean closed;
	/** The number of wrapped lines. */
	public int lineCount;

	private final String text;
	private String[] lines;
	private int textWidth;
	private int textHeight;
	private int textX;
	private int textY;
	/** The lines that fit in the text area. */
	int pageLines = 1;
	/** The first line shown. */
	int scroll;

	public HelpPage(String text) {
		this.text = text;
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		if (lines == null) {
			textWidth = w;
			textHeight = h;
			lines = UiUtil.wrap(text, w, 0);
			lineCount = lines.length;
		}
	}

	public void layout() {
		textX = x + (width - textWidth >> 1);
		textY = y + UiUtil.PADDING;
		pageLines = Math.max(1, Math.min(textHeight, height - 2 * UiUtil.PADDING) / UiUtil.LINE_HEIGHT);
		scroll = Math.min(scroll, maxScroll());
	}

	private int maxScroll() {
		return Math.max(0, lineCount - pageLines);
	}

	public void update() {
		final int key = KeyInput.getKey();
		if (closed || key == 0) {
			return;
		}
		switch (key) {
		case 1:
			scroll = Math.max(0, scroll - 1);
			break;
		case 2:
			scroll = Math.min(maxScroll(), scroll + 1);
			break;
		case 4:
			scroll = Math.max(0, scroll - pageLines);
			break;
		case 8:
			scroll = Math.min(maxScroll(), scroll + pageLines);
			break;
		case 64:
			closed = true;
			break;
		default:
			return;
		}
		KeyInput.consumeKey();
	}

	/** The box, the shown lines, and arrows while lines are hidden above or below. */
	public void paint(Graphics g) {
		g.setClip(x, y, width, height);
		UiUtil.drawBox(g, 0, x, y, width, height);
		for (int i = 0; i < pageLines && scroll + i < lineCount; i++) {
			UiUtil.drawText(g, lines[scroll + i], textX, textY + i * UiUtil.LINE_HEIGHT, 0xffffff, false);
		}
		g.setColor(0xffffff);
		final int cx = textX + textWidth + (x + width - textX - textWidth >> 1);
		if (scroll > 0) {
			g.fillTriangle(cx - 3, textY + 6, cx + 3, textY + 6, cx, textY);
		}
		if (scroll < maxScroll()) {
			final int bottom = textY + pageLines * UiUtil.LINE_HEIGHT;
			g.fillTriangle(cx - 3, bottom - 6, cx + 3, bottom - 6, cx, bottom);
		}
	}
}
