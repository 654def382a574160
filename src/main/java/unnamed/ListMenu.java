package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of rows in a box. Each row has up to two cells: column 0 (a text, or with loadSprites a
 * frame number of the row sprite) and column 1 (a text, right-aligned with kind 0x100). Keys 1 and
 * 2 move the cursor, wrapping around at both ends; 16 and 32 confirm and 64 cancels (cursor -1).
 * Both close the list, and it stays closed, ignoring keys, until reset().
 *
 * Building: setMinWidth and loadSprites, measureRows() to measure the rows, the rows (setRow then
 * setCell), setBounds, then layout() to fit the height to whole rows. contentOffset is the top of
 * the first row inside the box; owners push it down to make room above the rows.
 */
public final class ListMenu extends Widget {
	/** Draws the box. */
	static final int BOX = 0x10;
	/** Draws the cursor bar. */
	static final int BAR = 0x20;
	/** The cursor bar slides to a new row over a few frames (animating meanwhile). */
	static final int SLIDE = 0x40;
	/** Draws arrows while rows are hidden above or below. */
	static final int ARROWS = 0x80;

	/** Space between column 0 and column 1. */
	private static final int COLUMN_GAP = 8;

	/** Text colours of the row styles given to setRow; 0 is plain white. */
	private static final int[] ROW_COLORS = { 0xffffff, 0xff8080, 0x80c0ff, 0x80ff80, 0xffff80, 0xffa040 };

	public int flags = BOX | BAR | SLIDE | ARROWS;
	/** 2 centres the row content in the box; otherwise it starts at the left margin. */
	public int layoutMode;
	/** The row sprite: column 0 holds its frame numbers. */
	public AnimSprite[] sprites;
	/** The rows, each a Row. */
	public Vector items = new Vector();
	/** The height of one row, set by measureRows and layout. */
	public int rowHeight;
	public short contentOffset;
	public int cursor;
	public boolean closed;
	public boolean animating;
	public boolean cursorVisible = true;

	private final int kind;
	/** The least widths of the two columns. */
	private final int[] minWidths = new int[2];
	private int marginLeft = UiUtil.PADDING;
	private int marginRight = UiUtil.PADDING;
	private int rowGap = 1;
	private String backgroundPath;
	private Image background;
	/** The first row shown. */
	int top;
	private int visibleRows = 1;
	/** The cursor bar's place in pixels from the top of row 0. */
	private int barPos;
	/** The cursor before a cancel, given back by reset(). */
	private int lastCursor;

	/** One row: its style (text colour) and its cells. */
	static final class Row {
		int style;
		String[] cells = new String[2];
	}

	/** kind 0x100 right-aligns column 1 (the numbers of the two-column lists). */
	public ListMenu(int kind) {
		this.kind = kind;
	}

	/** The row sprite: one column of frames. */
	public void loadSprites(String path, int frames) {
		sprites = new AnimSprite[] { new AnimSprite(path, 1, frames) };
	}

	/** The least width of a column: an odd index sets column 1, an even one column 0. */
	public void setMinWidth(byte index, int width) {
		minWidths[index & 1] = width;
	}

	/** The space left and right of the cells, and between the rows. */
	public void setMargins(int left, int right, byte gap) {
		marginLeft = left;
		marginRight = right;
		rowGap = gap;
	}

	/** An image tiled in the box instead of the plain fill. */
	public void setBackground(String path) {
		if (background != null) {
			ResourceManager.release(backgroundPath);
		}
		backgroundPath = path;
		background = ResourceManager.load(path).frames[0];
	}

	/** Measures the rows: the sprite or the text, plus the gap. */
	public void measureRows() {
		rowHeight = (sprites != null ? sprites[0].getHeight() : UiUtil.getFontHeight()) + rowGap;
	}

	/** Makes row index row (adding rows up to it) an empty row of the given style. */
	public void setRow(int row, int style) {
		while (items.size() <= row) {
			items.addElement(new Row());
		}
		final Row r = new Row();
		r.style = style;
		items.setElementAt(r, row);
	}

	public void setCell(int row, int col, String text) {
		((Row) items.elementAt(row)).cells[col] = text;
	}

	/** Drops every row. */
	public void clearRows() {
		items.removeAllElements();
		top = 0;
	}

	/** Puts the cursor back on row 0. */
	public void resetCursor() {
		cursor = 0;
		top = 0;
		barPos = 0;
		animating = false;
	}

	private String cell(int row, int col) {
		return ((Row) items.elementAt(row)).cells[col];
	}

	private int cellWidth(String text, int col) {
		if (text == null) {
			return 0;
		}
		if (col == 0 && sprites != null) {
			return sprites[0].getWidth();
		}
		return UiUtil.textWidth(text);
	}

	private int columnWidth(int col) {
		int w = minWidths[col];
		for (int i = 0; i < items.size(); i++) {
			w = Math.max(w, cellWidth(cell(i, col), col));
		}
		return w;
	}

	/** The width of one row: column 0, and column 1 with the gap when there is one. */
	public int contentWidth() {
		final int second = columnWidth(1);
		return columnWidth(0) + (second > 0 ? COLUMN_GAP + second : 0);
	}

	/** The height of all rows. */
	public int getRowsHeight() {
		return items.size() * rowHeight;
	}

	/**
	 * Fits the list to its bounds: as many whole rows as the height holds within 4 px above and
	 * below, the height set to just those rows, the first row 4 px below the top.
	 */
	public void layout() {
		measureRows();
		visibleRows = Math.max(1, (height - 8) / rowHeight);
		height = (short) (visibleRows * rowHeight + 8);
		contentOffset = 4;
		scrollTo(Math.max(cursor, 0));
		barPos = Math.max(cursor, 0) * rowHeight;
		animating = false;
	}

	private void scrollTo(int row) {
		if (row < top) {
			top = row;
		} else if (row >= top + visibleRows) {
			top = row - visibleRows + 1;
		}
	}

	/** Moves the cursor bar towards the cursor row; with SLIDE clear it jumps. */
	private void slide() {
		final int target = cursor * rowHeight;
		final int d = target - barPos;
		if ((flags & SLIDE) == 0 || d >= -1 && d <= 1) {
			barPos = target;
			animating = false;
		} else {
			barPos += d / 2;
			animating = true;
		}
	}

	/** One frame: the cursor bar slides on, and a key the list acts on is acted on and consumed. */
	public void update() {
		if (animating) {
			slide();
		}
		final int key = KeyInput.getKey();
		if (closed || key == 0) {
			return;
		}
		final int n = items.size();
		switch (key) {
		case 1:
		case 2:
			if (n == 0) {
				return;
			}
			cursor = (cursor + (key == 1 ? n - 1 : 1)) % n;
			scrollTo(cursor);
			slide();
			break;
		case 16:
		case 32:
			// With no rows nothing is chosen.
			if (n == 0) {
				lastCursor = 0;
				cursor = -1;
			}
			closed = true;
			break;
		case 64:
			lastCursor = cursor;
			cursor = -1;
			closed = true;
			break;
		default:
			return;
		}
		KeyInput.consumeKey();
	}

	/** Puts the cursor on row and shows it, without sliding. */
	public void setSelected(int row) {
		cursor = row;
		scrollTo(row);
		barPos = row * rowHeight;
		animating = false;
	}

	/** Opens the list again: not closed, and after a cancel the cursor back on its row. */
	public void reset() {
		closed = false;
		if (cursor < 0) {
			cursor = lastCursor;
		}
	}

	/** The opening animation: the cursor bar slides up from below the last row. */
	public void activate() {
		barPos = items.size() * rowHeight;
		slide();
	}

	/**
	 * Draws the box (from the top to below the last shown row), the cursor bar and the shown rows,
	 * which are clipped to the rows' area; the clip is given back as it was.
	 */
	public void paint(Graphics g) {
		final int rowsTop = y + contentOffset;
		final int rowsHeight = visibleRows * rowHeight;
		final int n = items.size();
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		final int boxHeight = Math.max(height, contentOffset + rowsHeight + 4);
		g.setClip(x, y, width, boxHeight);
		if ((flags & BOX) != 0) {
			if (background != null) {
				UiUtil.drawImageBox(g, background, x, y, width, boxHeight);
			} else {
				UiUtil.drawBox(g, 9, x, y, width, boxHeight);
			}
		}
		if ((flags & ARROWS) != 0) {
			g.setColor(0xffffff);
			final int cx = x + (width >> 1);
			if (top > 0) {
				g.fillTriangle(cx - 4, rowsTop - 1, cx + 4, rowsTop - 1, cx, rowsTop - 5);
			}
			if (top + visibleRows < n) {
				g.fillTriangle(cx - 4, rowsTop + rowsHeight + 1, cx + 4, rowsTop + rowsHeight + 1, cx,
						rowsTop + rowsHeight + 5);
			}
		}
		g.setClip(x, rowsTop, width, rowsHeight);
		final boolean bar = (flags & BAR) != 0 && cursorVisible && cursor >= 0 && n > 0;
		final int barY = rowsTop + barPos - top * rowHeight;
		if (bar) {
			g.setColor(0x3060a0);
			g.fillRect(x + 2, barY, width - 4, rowHeight);
		}
		final int col0 = columnWidth(0);
		final int left = layoutMode == 2 ? x + (width - contentWidth() >> 1) : x + marginLeft;
		for (int i = top; i < n && i < top + visibleRows; i++) {
			final int rowY = rowsTop + (i - top) * rowHeight;
			final Row row = (Row) items.elementAt(i);
			final String first = row.cells[0];
			if (first != null) {
				if (sprites != null) {
					final AnimSprite s = sprites[0];
					s.draw(g, left + (col0 - s.getWidth() >> 1), rowY + (rowHeight - s.getHeight() >> 1),
							Integer.parseInt(first));
				} else {
					final int textX = layoutMode == 2 ? left + (col0 - UiUtil.textWidth(first) >> 1) : left;
					UiUtil.drawText(g, first, textX, textTop(rowY, first), ROW_COLORS[row.style % ROW_COLORS.length],
							false);
				}
			}
			final String second = row.cells[1];
			if (second != null) {
				final int textX = (kind & 0x100) != 0 ? x + width - marginRight - UiUtil.textWidth(second)
						: left + col0 + COLUMN_GAP;
				UiUtil.drawText(g, second, textX, textTop(rowY, second), ROW_COLORS[row.style % ROW_COLORS.length],
						false);
			}
		}
		// The bar's frame is drawn over the cells, so it shows over row pictures too.
		if (bar) {
			g.setColor(0xffff80);
			g.drawRect(x + 2, barY, width - 5, rowHeight - 1);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** The top of a text centred in the row; a text of several lines takes 18 px per line. */
	private int textTop(int rowY, String text) {
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n' || text.startsWith("\\n", i)) {
				lines++;
			}
		}
		return rowY + (rowHeight - (lines - 1) * UiUtil.LINE_HEIGHT - UiUtil.getFontHeight() >> 1);
	}

	public void dispose() {
		if (sprites != null) {
			sprites[0].dispose();
			sprites = null;
		}
		if (background != null) {
			ResourceManager.release(backgroundPath);
			background = null;
		}
		super.dispose();
	}
}
