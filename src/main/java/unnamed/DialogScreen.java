package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog screens of opcode 93 with a kind, and of opcode 100 (kind 8). Kind 0 shows the party
 * general whose unit id is value; kind 1 the lines put into textList; kind 8 the items put into
 * itemList (ids; without ids, every item owned) with the description of the item under the cursor;
 * any other kind the party with each general's troops. Fire or a soft key closes the screen. The
 * chosen row's general id, line index or item id goes to GameState.menuResult (`44), -1 on cancel.
 * GameState fills value or a list after the constructor, so the list is laid out on first use.
 */
final class DialogScreen extends Widget {
	private static final String[] STAT_NAMES = { "\u653b\u51fb", "\u9632\u5fa1", "\u667a\u529b", "\u5175\u529b",
			"\u8c0b\u7565", "\u901f\u5ea6", "\u8fd0\u6c14" };

	boolean closed;
	int value;
	Rows textList = new Rows();
	Rows itemList = new Rows();
	private final byte kind;
	private Rows shown;
	private String title;

	DialogScreen(byte kind) {
		this.kind = kind;
	}

	/** Rows of a two-column list, with the id and the description that belong to each row. */
	static final class Rows {
		final ListMenu list = new ListMenu(0x100);
		final Vector ids = new Vector();
		final Vector notes = new Vector();

		private void add(String name, String number, int id, String note) {
			int row = this.list.items.size();
			this.list.setRow(row, 0);
			this.list.setCell(row, 0, name);
			this.list.setCell(row, 1, number);
			this.ids.addElement(new Integer(id));
			this.notes.addElement(note);
		}

		/** One row per line of text; a row's id is its index. */
		void setItems(String[] lines) {
			for (int i = 0; i < lines.length; i++) {
				add(lines[i], null, i, null);
			}
		}

		/** One row per item id with the owned count; null lists every item owned. */
		void setItems(int[] itemIds) {
			if (itemIds == null) {
				for (int i = 0; i < ResourceManager.items.length; i++) {
					if (ResourceManager.items[i].count > 0) {
						addItem(i);
					}
				}
				return;
			}
			for (int i = 0; i < itemIds.length; i++) {
				addItem(itemIds[i]);
			}
		}

		private void addItem(int id) {
			ItemInfo item = ResourceManager.getItem(id);
			add(item.name, Integer.toString(item.count), id, item.description);
		}
	}

	/** Fills the list of the kind and lays it out, once. */
	private void build() {
		Vector party = GameState.getInstance().actors;
		switch (this.kind) {
		case 0:
			this.shown = this.textList;
			for (int i = 0; i < party.size(); i++) {
				Unit unit = (Unit) party.elementAt(i);
				if (unit.id == this.value) {
					this.title = unit.getName();
					this.shown.add("\u7b49\u7ea7", Integer.toString(GameState.getInstance().partyLevel), unit.id, null);
					for (int s = 0; s < STAT_NAMES.length; s++) {
						String number = Integer.toString(unit.stats[s]);
						if (s == 3) {
							number += "/" + unit.maxTroops;
						} else if (s == 4) {
							number += "/" + unit.maxPoints;
						}
						this.shown.add(STAT_NAMES[s], number, unit.id, null);
					}
				}
			}
			break;
		case 1:
			this.shown = this.textList;
			break;
		case 8:
			this.shown = this.itemList;
			this.title = "\u7269\u54c1";
			break;
		default:
			this.shown = this.textList;
			this.title = "\u961f\u4f0d";
			for (int i = 0; i < party.size(); i++) {
				Unit unit = (Unit) party.elementAt(i);
				this.shown.add(unit.getName(), Integer.toString(unit.stats[3]), unit.id, null);
			}
			break;
		}
		ListMenu list = this.shown.list;
		list.setMinWidth((byte) 2, 120);
		list.measureRows();
		list.setBounds(0, 0, 200, list.rowHeight * 8 + 8);
		list.layout();
		if (this.title != null) {
			ListScreen.placeUnderTitle(list, this.title);
		} else {
			list.setPosition(20, 320 - list.height >> 1);
		}
		if (this.kind == 8) {
			// Room for two lines of description under the list.
			list.setPosition(20, list.y - 26);
		}
	}

	public void update() {
		if (this.shown == null) {
			build();
		}
		ListMenu list = this.shown.list;
		list.update();
		if (list.closed) {
			GameState.getInstance().menuResult = list.cursor < 0 ? -1 : ((Integer) this.shown.ids.elementAt(list.cursor)).intValue();
			this.closed = true;
		}
	}

	public void paint(Graphics g) {
		if (this.shown == null) {
			build();
		}
		ListMenu list = this.shown.list;
		g.setClip(0, 0, 240, 320);
		list.paint(g);
		if (this.title != null) {
			ListScreen.drawTitle(g, list, this.title);
		}
		if (this.kind == 8) {
			int top = list.y + list.height;
			UiUtil.drawBox(g, 9, list.x, top, list.width, 52);
			if (list.cursor >= 0 && list.cursor < this.shown.notes.size()) {
				String[] lines = UiUtil.wrap((String) this.shown.notes.elementAt(list.cursor), list.width - 2 * UiUtil.PADDING, 0);
				for (int i = 0; i < lines.length && i < 2; i++) {
					UiUtil.drawText(g, lines[i], list.x + UiUtil.PADDING, top + UiUtil.PADDING + i * UiUtil.LINE_HEIGHT, 0xffffff, false);
				}
			}
		}
	}

	public void dispose() {
		this.textList.list.dispose();
		this.itemList.list.dispose();
	}
}
