package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of items side by side, moved through with keys 4 and 8: the tabs over the battle lists and
 * the option bar of script opcode 77. Items added with kind bit 8 are tabs: the one under the
 * cursor is the choice, and the fire keys pass through. Other items are options: 16 or 32 closes
 * the bar on the option under the cursor. With sprites loaded, a label is a frame number of
 * sprites[0] and setIcon puts a frame of sprites[1] beside it; otherwise the label is text.
 */
public final class ListPanel extends Widget {
	/** Key 64 closes the bar with selectedIndex -1. */
	static final int CANCEL = 1;
	/** The cursor wraps around at both ends. */
	static final int WRAP = 2;
	/** An item kind bit: the item is a tab. */
	static final int TAB = 8;

	public int flags = CANCEL | WRAP;
	public AnimSprite[] sprites = new AnimSprite[0];
	/** The item under the cursor; -1 after a cancel. */
	public byte selectedIndex;
	/** While false the panel takes no keys. */
	public boolean enabled = true;
	public boolean closed;
	/** The height of the tallest item. */
	public int itemHeight;
	/** The line height of textPanel. */
	public int lineHeight = UiUtil.LINE_HEIGHT;
	/** A text shown with the bar. */
	public HelpPage textPanel;

	private final Vector items = new Vector();
	private int gap = 8;

	/** One item: its label, kind, its width and its width under the cursor, its icon frame and slot. */
	static final class Item {
		String label;
		int kind;
		int width;
		int selectedWidth;
		int icon = -1;
		int slotX;
	}

	/** first is the item under the cursor at the start. */
	public ListPanel(int first) {
		selectedIndex = (byte) first;
	}

	/** Adds a sprite of cols x rows frames. */
	public void load(String path, int cols, int rows) {
		final AnimSprite[] more = new AnimSprite[sprites.length + 1];
		System.arraycopy(sprites, 0, more, 0, sprites.length);
		more[sprites.length] = new AnimSprite(path, cols, rows);
		sprites = more;
	}

	public void addItem(String label, int kind, int width, int selectedWidth) {
		final Item item = new Item();
		item.label = label;
		item.kind = kind;
		item.width = width;
		item.selectedWidth = selectedWidth;
		items.addElement(item);
		measure();
	}

	/** Puts the cursor on an item. */
	public void select(int index) {
		selectedIndex = (byte) index;
	}

	/** Shows frame frame of sprites[1] beside the item's label. */
	public void setIcon(int index, int frame) {
		((Item) items.elementAt(index)).icon = frame;
		measure();
	}

	private void measure() {
		int h = sprites.length > 0 ? sprites[0].getHeight() : UiUtil.getFontHeight();
		if (sprites.length > 1) {
			for (int i = 0; i < items.size(); i++) {
				if (((Item) items.elementAt(i)).icon >= 0) {
					h = Math.max(h, sprites[1].getHeight());
				}
			}
		}
		itemHeight = h;
	}

	private int iconWidth(Item item) {
		return item.icon >= 0 && sprites.length > 1 ? sprites[1].getWidth() + 2 : 0;
	}

	private int slotWidth(Item item) {
		return Math.max(item.width, item.selectedWidth) + iconWidth(item);
	}

	/** The width of all items side by side with the gaps between them. */
	public int getOptionsWidth() {
		int w = 0;
		for (int i = 0; i < items.size(); i++) {
			w += slotWidth((Item) items.elementAt(i)) + (i > 0 ? gap : 0);
		}
		return w;
	}

	/** The bounds, and the gap between items. */
	public void setBounds(int x, int y, int w, int h, int gap) {
		setBounds(x, y, w, h);
		this.gap = gap;
	}

	/** Places the items side by side, centred in the bounds. */
	public void layout() {
		int slotX = width - getOptionsWidth() >> 1;
		for (int i = 0; i < items.size(); i++) {
			final Item item = (Item) items.elementAt(i);
			item.slotX = slotX;
			slotX += slotWidth(item) + gap;
		}
	}

	public void update() {
		final int key = KeyInput.getKey();
		final int n = items.size();
		if (!enabled || closed || key == 0 || n == 0) {
			return;
		}
		switch (key) {
		case 4:
		case 8:
			int next = selectedIndex + (key == 4 ? -1 : 1);
			if ((flags & WRAP) != 0) {
				next = (next + n) % n;
			}
			if (next < 0 || next >= n) {
				return;
			}
			selectedIndex = (byte) next;
			break;
		case 16:
		case 32:
			if (selectedIndex < 0 || (((Item) items.elementAt(selectedIndex)).kind & TAB) != 0) {
				return;
			}
			closed = true;
			break;
		case 64:
			if ((flags & CANCEL) == 0) {
				return;
			}
			selectedIndex = -1;
			closed = true;
			break;
		default:
			return;
		}
		KeyInput.consumeKey();
	}

	/** The text panel, then each item in a box; the item under the cursor is highlighted. */
	public void paint(Graphics g) {
		if (textPanel != null) {
			textPanel.paint(g);
		}
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < items.size(); i++) {
			final Item item = (Item) items.elementAt(i);
			final boolean current = i == selectedIndex;
			final int w = (current ? item.selectedWidth : item.width) + iconWidth(item);
			final int itemX = x + item.slotX + (slotWidth(item) - w >> 1);
			final int itemY = y + (height - itemHeight >> 1);
			// Options get a panel of their own; tabs lie on their owner's.
			if ((item.kind & TAB) == 0) {
				UiUtil.drawBox(g, 0, itemX - 2, itemY - 2, w + 4, itemHeight + 4);
			}
			if (current) {
				g.setColor(0x3060a0);
				g.fillRect(itemX - 2, itemY - 2, w + 4, itemHeight + 4);
			}
			UiUtil.drawBox(g, 1, itemX - 2, itemY - 2, w + 4, itemHeight + 4);
			int labelX = itemX;
			if (iconWidth(item) > 0) {
				sprites[1].draw(g, itemX, itemY + (itemHeight - sprites[1].getHeight() >> 1), item.icon);
				labelX += iconWidth(item);
			}
			final int labelW = current ? item.selectedWidth : item.width;
			if (sprites.length > 0) {
				sprites[0].draw(g, labelX + (labelW - sprites[0].getWidth() >> 1),
						itemY + (itemHeight - sprites[0].getHeight() >> 1), Integer.parseInt(item.label));
			} else {
				UiUtil.drawText(g, item.label, labelX + (labelW - UiUtil.textWidth(item.label) >> 1),
						itemY + (itemHeight - UiUtil.getFontHeight() >> 1), current ? 0xffff80 : 0xffffff, false);
			}
		}
	}

	public void dispose() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].dispose();
		}
		sprites = new AnimSprite[0];
		if (textPanel != null) {
			textPanel.dispose();
			textPanel = null;
		}
	}
}
