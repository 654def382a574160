package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static helpers: fonts and text, boxes, geometry, random numbers, script helpers, battle drawing. */
public final class UiUtil {
	public static final Random rng = new Random();

	private UiUtil() {
	}

	/** 0..n-1. */
	public static int random(int n) {
		return (rng.nextInt() & 0x7fffffff) % n;
	}

	// ---------------------------------------------------------------- fonts, text, boxes, geometry (UI)

	/** The pitch of text lines: list rows, help pages and message lines are 18 px apart. */
	public static final int LINE_HEIGHT = 18;

	/** The inner margin of boxes. */
	static final int PADDING = 8;

	/** Font sizes by index: 0 medium, 1 large, 2 small. */
	private static final int[] FONT_SIZES = { javax.microedition.lcdui.Font.SIZE_MEDIUM,
			javax.microedition.lcdui.Font.SIZE_LARGE, javax.microedition.lcdui.Font.SIZE_SMALL };

	/** The fixed-width font of the numbers on the battle screens. */
	public static final FixedFont font = new FixedFont();

	/** The last Graphics drawn on; pushClip and popClip save and restore its clip. */
	private static Graphics screen;

	private static final Vector clips = new Vector();

	/** A fixed-width font: every character takes getWidth() pixels. */
	public static final class FixedFont {
		private javax.microedition.lcdui.Font face;
		private int width;

		javax.microedition.lcdui.Font face() {
			if (face == null) {
				face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_MONOSPACE,
						javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL);
				for (char c = '0'; c <= '9'; c++) {
					width = Math.max(width, face.charWidth(c));
				}
			}
			return face;
		}

		public int getWidth() {
			face();
			return width;
		}

		public int getHeight() {
			return face().getHeight();
		}
	}

	/** The system font of the given size index (0 medium, 1 large, 2 small), bold or plain. */
	static javax.microedition.lcdui.Font getFont(int index, boolean bold) {
		return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
				bold ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN,
				FONT_SIZES[index % FONT_SIZES.length]);
	}

	/** The height of the text font; a Chinese character is as wide as it is high. */
	public static int getFontHeight() {
		return getFont(0, false).getHeight();
	}

	public static int getPadding() {
		return PADDING;
	}

	/**
	 * The markup at text[i]: 'b' for the literal two characters \b (bold on or off), '\n' for a line
	 * break (a newline or the literal \n), 0 for a plain character.
	 */
	private static int markAt(String text, int i) {
		final char c = text.charAt(i);
		if (c == '\n') {
			return '\n';
		}
		if (c == '\\' && i + 1 < text.length()) {
			final char next = text.charAt(i + 1);
			if (next == 'b') {
				return 'b';
			}
			if (next == 'n') {
				return '\n';
			}
		}
		return 0;
	}

	/** The width of the widest line of text in the text font, markup left out. */
	public static int textWidth(String text) {
		return measure(text, 0);
	}

	static int measure(String text, int fontIndex) {
		return walk(null, text, 0, 0, fontIndex, false, LINE_HEIGHT);
	}

	/**
	 * Draws text with its top left at x, y in the current colour, or in color unless it is -1.
	 * The literal \b switches bold on and off, a newline or the literal \n starts a line 18 px lower.
	 * An outline draws a black shadow 1 px down and right first.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int color, boolean outline) {
		screen = g;
		if (color != -1) {
			g.setColor(color);
		}
		walk(g, text, x, y, 0, outline, LINE_HEIGHT);
	}

	/**
	 * Measures text (g null) or draws it; returns the width of the widest line. Runs of plain
	 * characters are drawn with one drawString each.
	 */
	static int walk(Graphics g, String text, int x, int y, int fontIndex, boolean outline, int lineHeight) {
		final int n = text.length();
		boolean bold = false;
		int lineX = 0;
		int lineY = y;
		int widest = 0;
		int runStart = 0;
		int i = 0;
		while (i <= n) {
			final int mark = i < n ? markAt(text, i) : '\n';
			if (mark == 0) {
				i++;
				continue;
			}
			if (i > runStart) {
				final String run = text.substring(runStart, i);
				final javax.microedition.lcdui.Font f = getFont(fontIndex, bold);
				if (g != null) {
					g.setFont(f);
					if (outline) {
						final int color = g.getColor();
						g.setColor(0);
						g.drawString(run, x + lineX + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
						g.setColor(color);
					}
					g.drawString(run, x + lineX, lineY, Graphics.TOP | Graphics.LEFT);
				}
				lineX += f.stringWidth(run);
			}
			if (mark == 'b') {
				bold = !bold;
			} else {
				widest = Math.max(widest, lineX);
				lineX = 0;
				lineY += lineHeight;
			}
			i += i < n && text.charAt(i) == '\\' ? 2 : 1;
			runStart = i;
		}
		return widest;
	}

	/**
	 * Breaks text into lines no wider than width: at its line breaks, and between characters where
	 * a line would grow too wide. A \b markup stays with the characters that follow it.
	 */
	static String[] wrap(String text, int width, int fontIndex) {
		final Vector lines = new Vector();
		final int n = text.length();
		int start = 0;
		int i = 0;
		while (i <= n) {
			final int mark = i < n ? markAt(text, i) : '\n';
			if (mark == '\n') {
				lines.addElement(text.substring(start, i));
				i += i < n && text.charAt(i) == '\\' ? 2 : 1;
				start = i;
				continue;
			}
			final int next = i + (mark == 'b' ? 2 : 1);
			if (mark == 0 && i > start && measure(text.substring(start, next), fontIndex) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
			i = next;
		}
		final String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** Draws text with the fixed-width font, one character every font.getWidth() pixels. */
	public static void drawFontText(Graphics g, FixedFont font, String text, int x, int y) {
		screen = g;
		g.setFont(font.face());
		for (int i = 0; i < text.length(); i++) {
			g.drawChar(text.charAt(i), x + i * font.getWidth(), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The 16 text colours by index; an index past them gives white. */
	private static final int[] PALETTE = { 0x000000, 0x0000aa, 0x00aa00, 0x00aaaa, 0xaa0000, 0xaa00aa, 0xaa5500,
			0xaaaaaa, 0x555555, 0x5555ff, 0x55ff55, 0x55ffff, 0xff5555, 0xff55ff, 0xffff55, 0xffffff };

	static int color(int index) {
		return PALETTE[Math.min(Math.max(index, 0), PALETTE.length - 1)];
	}

	/**
	 * A box: style 0 is the blue panel of the title screens, style 1 a frame without a fill, any
	 * other style (9 on the battle screens) the brown panel.
	 */
	public static void drawBox(Graphics g, int style, int x, int y, int w, int h) {
		screen = g;
		int fill;
		int line;
		switch (style) {
		case 0:
			fill = 0x183060;
			line = 0xa0c0ff;
			break;
		case 1:
			fill = -1;
			line = 0xffffff;
			break;
		default:
			fill = 0x3c2814;
			line = 0xe0b060;
			break;
		}
		if (fill != -1) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		g.setColor(line);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** A box filled with copies of image from its top left corner, with a frame. */
	public static void drawImageBox(Graphics g, Image image, int x, int y, int w, int h) {
		screen = g;
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += image.getHeight()) {
			for (int tx = x; tx < x + w; tx += image.getWidth()) {
				g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
		g.setColor(0xe0b060);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Saves the clip of the screen being drawn; popClip restores it. */
	public static void pushClip() {
		if (screen == null) {
			clips.addElement(new int[] { 0, 0, 240, 320 });
		} else {
			clips.addElement(new int[] { screen.getClipX(), screen.getClipY(), screen.getClipWidth(), screen.getClipHeight() });
		}
	}

	public static void popClip() {
		final int[] c = (int[]) clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		if (screen != null) {
			screen.setClip(c[0], c[1], c[2], c[3]);
		}
	}

	/** Whether the point px, py lies in the rectangle. */
	public static boolean intersects(int px, int py, int rx, int ry, int rw, int rh) {
		return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
	}

	/** Whether two rectangles overlap. */
	public static boolean intersects(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
		return x0 < x1 + w1 && x1 < x0 + w0 && y0 < y1 + h1 && y1 < y0 + h0;
	}

	/** The area two rectangles share, 0 when they do not overlap. */
	public static int overlapArea(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
		final int w = Math.min(x0 + w0, x1 + w1) - Math.max(x0, x1);
		final int h = Math.min(y0 + h0, y1 + h1) - Math.max(y0, y1);
		return w > 0 && h > 0 ? w * h : 0;
	}

	// ---------------------------------------------------------------- script helpers (field)

	/** The `42 table of scripts. It has no declaration, so its size is fixed here. */
	public static int[] globals = new int[32];

	/** Tiles an image over a rectangle; draws the moving screen images of opcode 92 in mode 1. */
	public static final Pattern clipper = new Pattern(null, 0, 0);

	/** The 24x24 tile that opcode 90 lays over the whole field. */
	public static final Pattern overlayPattern = new Pattern("/system/70", 24, 24);

	/**
	 * Appends the pieces of text between the separators to out. Empty pieces are left out, so runs
	 * of separators and separators at either end add nothing.
	 */
	public static void split(String text, String sep, Vector out) {
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(sep, start);
			if (end == -1) {
				end = text.length();
			}
			if (end > start) {
				out.addElement(text.substring(start, end));
			}
			start = end + sep.length();
		}
	}

	/**
	 * Evaluates the tokens that GameState.resolveTokens leaves: integers, the `42 [ i ] globals,
	 * brackets ( ) and the operators, from the loosest binding: || ; && ; == != ; < > <= >= ;
	 * + - ; * / % ; unary - and !. Comparisons and logic give 1 or 0, and 0 is false.
	 */
	public static int evaluate(Vector tokens) {
		position = 0;
		return evaluateLevel(tokens, 0);
	}

	private static final String[][] OPERATORS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", ">", "<=", ">=" },
			{ "+", "-" }, { "*", "/", "%" } };

	private static int position;

	private static int evaluateLevel(Vector tokens, int level) {
		if (level == OPERATORS.length) {
			return evaluateUnary(tokens);
		}
		int left = evaluateLevel(tokens, level + 1);
		while (position < tokens.size()) {
			String op = (String) tokens.elementAt(position);
			int i = OPERATORS[level].length - 1;
			while (i >= 0 && !OPERATORS[level][i].equals(op)) {
				i--;
			}
			if (i < 0) {
				break;
			}
			position++;
			int right = evaluateLevel(tokens, level + 1);
			left = apply(op, left, right);
		}
		return left;
	}

	private static int apply(String op, int a, int b) {
		switch (op.charAt(0)) {
		case '|':
			return a != 0 || b != 0 ? 1 : 0;
		case '&':
			return a != 0 && b != 0 ? 1 : 0;
		case '=':
			return a == b ? 1 : 0;
		case '!':
			return a != b ? 1 : 0;
		case '<':
			return (op.length() == 1 ? a < b : a <= b) ? 1 : 0;
		case '>':
			return (op.length() == 1 ? a > b : a >= b) ? 1 : 0;
		case '+':
			return a + b;
		case '-':
			return a - b;
		case '*':
			return a * b;
		case '/':
			return a / b;
		default:
			return a % b;
		}
	}

	private static int evaluateUnary(Vector tokens) {
		String token = (String) tokens.elementAt(position++);
		if (token.equals("-")) {
			return -evaluateUnary(tokens);
		}
		if (token.equals("!")) {
			return evaluateUnary(tokens) == 0 ? 1 : 0;
		}
		if (token.equals("(")) {
			int value = evaluateLevel(tokens, 0);
			position++;
			return value;
		}
		if (token.equals("`42")) {
			position++;
			int index = evaluateLevel(tokens, 0);
			position++;
			return globals[index];
		}
		return Integer.parseInt(token);
	}

	/**
	 * Splits "a,b/c,d" into rows on rowSep and columns on colSep: {{"a","b"},{"c","d"}}, each piece
	 * trimmed (a `63 string keeps the space after its '='). Region scripts (opcode 86) are commands
	 * this way, and the paths of opcodes 62 and 64 are "col,row" rows.
	 */
	public static String[][] parseTable(String text, char rowSep, char colSep) {
		Vector rows = new Vector();
		split(text, String.valueOf(rowSep), rows);
		String[][] table = new String[rows.size()][];
		for (int i = 0; i < table.length; i++) {
			Vector cols = new Vector();
			split((String) rows.elementAt(i), String.valueOf(colSep), cols);
			table[i] = new String[cols.size()];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = ((String) cols.elementAt(j)).trim();
			}
		}
		return table;
	}

	/** Sets bit index of a packed bit array (eight to a byte) to value, 0 or 1. */
	public static void setBit(byte[] bits, int index, int value) {
		if (value != 0) {
			bits[index >> 3] |= 1 << (index & 7);
		} else {
			bits[index >> 3] &= ~(1 << (index & 7));
		}
	}

	public static boolean getBit(byte[] bits, int index) {
		return (bits[index >> 3] & 1 << (index & 7)) != 0;
	}

	/** The save time as "2026-05-01 09:05". */
	public static String formatTime(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		return calendar.get(Calendar.YEAR) + "-" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
				+ twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
				+ twoDigits(calendar.get(Calendar.MINUTE));
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : Integer.toString(n);
	}

	/**
	 * One frame of a scene transition. The screen is a grid of 16x16 cells (15 by 20), and each of
	 * the nine patterns gives every cell one of the 21 bands in tiles. A band holds the side of the
	 * black square drawn centred in its cells: 16 covers the cell, 0 leaves it clear. Band i starts
	 * moving at frame i / 2 and moves 2 a frame, towards 16 when cover is set and towards 0 when
	 * not. Returns true once every band has arrived (18 frames).
	 */
	public static boolean drawTransition(Graphics g, boolean cover, short frame, int[] tiles, byte pattern) {
		boolean done = true;
		for (int i = 0; i < tiles.length; i++) {
			int progress = (frame << 1) - i;
			progress = progress < 0 ? 0 : progress > 16 ? 16 : progress;
			tiles[i] = cover ? progress : 16 - progress;
			if (progress != 16) {
				done = false;
			}
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		for (int row = 0; row < 20; row++) {
			for (int col = 0; col < 15; col++) {
				int side = tiles[band(pattern, col, row)];
				if (side > 0) {
					g.fillRect((col << 4) + (16 - side >> 1), (row << 4) + (16 - side >> 1), side, side);
				}
			}
		}
		return done;
	}

	/** The band 0..20 of a cell: rows, columns, diagonals, from the centre, from the edges, blinds. */
	private static int band(byte pattern, int col, int row) {
		switch (pattern) {
		case 0:
			return row;
		case 1:
			return 19 - row;
		case 2:
			return col * 10 / 7;
		case 3:
			return (14 - col) * 10 / 7;
		case 4:
			return (col + row) * 20 / 33;
		case 5:
			return (14 - col + row) * 20 / 33;
		case 6:
			return fromCentre(col, row);
		case 7:
			return 20 - fromCentre(col, row);
		default:
			return (row & 1) * 10 + (row >> 1);
		}
	}

	private static int fromCentre(int col, int row) {
		int dx = Math.abs((col << 1) - 14) * 20 / 14;
		int dy = Math.abs((row << 1) - 19) * 20 / 19;
		return dx > dy ? dx : dy;
	}

	/** An image repeated over an area. */
	public static final class Pattern {
		public final int width;
		public final int height;
		private final String path;
		private int rows;
		private int cols;

		Pattern(String path, int width, int height) {
			this.path = path;
			this.width = width;
			this.height = height;
		}

		public void setRepeat(int rows, int cols) {
			this.rows = rows;
			this.cols = cols;
		}

		/** Draws the pattern's own tile rows x cols times from (x, y). */
		public void draw(Graphics g, int x, int y, int anchor) {
			Image image = ResourceManager.get(path).frames[0];
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					g.drawImage(image, x + col * width, y + row * height, anchor);
				}
			}
		}

		/** Fills the rectangle x, y, w, h with copies of image laid out from (originX, originY). */
		public void drawClipped(Graphics g, Image image, int x, int y, int w, int h, int originX, int originY) {
			int iw = image.getWidth();
			int ih = image.getHeight();
			g.setClip(x, y, w, h);
			int left = originX - ((originX - x) / iw + 1) * iw;
			int top = originY - ((originY - y) / ih + 1) * ih;
			for (int ty = top; ty < y + h; ty += ih) {
				for (int tx = left; tx < x + w; tx += iw) {
					g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setClip(0, 0, 240, 320);
		}
	}

	// ---------------------------------------------------------------- battle drawing (battle)

	/**
	 * One gauge row, drawn inside (x, y, width, icon height): frame iconFrame of icon, then a bar of
	 * frame tiles over the rest of width, filled with bar tiles in proportion value / max, and the
	 * numbers "value/max". Style 0 puts the numbers at the right end of the row, style 2 over the
	 * middle of the bar. Returns the height of the row.
	 */
	public static int drawStatRow(Graphics g, AnimSprite icon, int x, int y, int iconFrame, long value, long max, int width,
			Image bar, Image frame, byte style) {
		final String numbers = value + "/" + max;
		final int rowHeight = icon.getHeight();
		g.setClip(x, y, width, rowHeight);
		icon.draw(g, x, y, iconFrame);
		final int barX = x + icon.getWidth() + 4;
		int barWidth = x + width - barX;
		if (style == 0) {
			barWidth -= textWidth(numbers) + 4;
		}
		final int barY = y + (rowHeight - frame.getHeight() >> 1);
		tile(g, frame, barX, barY, barWidth, frame.getHeight());
		if (max > 0) {
			tile(g, bar, barX, barY + (frame.getHeight() - bar.getHeight() >> 1), (int) (barWidth * value / max), bar.getHeight());
		}
		g.setClip(0, 0, 240, 320);
		final int textY = y + (rowHeight - LINE_HEIGHT >> 1);
		if (style == 0) {
			drawText(g, numbers, x + width - textWidth(numbers), textY, -1, false);
		} else {
			drawText(g, numbers, barX + (barWidth - textWidth(numbers) >> 1), textY, -1, false);
		}
		return rowHeight;
	}

	/** Repeats an image along a strip, clipped to it. */
	private static void tile(Graphics g, Image image, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		for (int tx = x; tx < x + w; tx += image.getWidth()) {
			g.drawImage(image, tx, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Copies into out the items of all whose type (values[0]) is one of types. */
	public static void collectMatching(Vector all, Vector out, short[] types) {
		for (int i = 0; i < all.size(); i++) {
			final ItemInfo item = (ItemInfo) all.elementAt(i);
			for (int j = 0; j < types.length; j++) {
				if (item.values[0] == types[j]) {
					out.addElement(item);
					break;
				}
			}
		}
	}
}
