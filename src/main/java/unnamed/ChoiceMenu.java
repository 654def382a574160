package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The choice window of opcode 43: `43 label value label value ... A list of the labels above the
 * HUD; the result (GameState puts it in `44) is the value of the chosen label, -1 on cancel.
 */
final class ChoiceMenu extends Widget {
	ListMenu menu;
	int[] values;

	ChoiceMenu(String[] args) {
		int n = (args.length - 1) / 2;
		String[] labels = new String[n];
		this.values = new int[n];
		for (int i = 0; i < n; i++) {
			labels[i] = args[1 + 2 * i];
			this.values[i] = Integer.parseInt(args[2 + 2 * i]);
		}
		this.menu = textMenu(labels, 5);
		this.menu.setPosition(240 - this.menu.width >> 1, 320 - 32 - this.menu.height);
	}

	/**
	 * A list of text rows as wide as its widest row, showing at most maxRows rows at once, placed at
	 * 0, 0 for the owner to move.
	 */
	static ListMenu textMenu(String[] labels, int maxRows) {
		ListMenu list = new ListMenu(0);
		for (int i = 0; i < labels.length; i++) {
			list.setRow(i, 0);
			list.setCell(i, 0, labels[i]);
		}
		list.measureRows();
		list.setBounds(0, 0, list.contentWidth() + (UiUtil.PADDING << 1),
				list.rowHeight * Math.max(1, Math.min(maxRows, labels.length)) + 8);
		list.layout();
		return list;
	}

	public void update() {
		this.menu.update();
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		this.menu.paint(g);
	}

	public void dispose() {
		this.menu.dispose();
	}
}
