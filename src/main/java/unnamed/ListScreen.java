package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The list window of opcode 97: `97 title row row ... A titled list in the middle of the screen;
 * the result (GameState puts it in `44) is the chosen row, -1 on cancel.
 */
final class ListScreen extends Widget {
	ListMenu menu;
	private final String title;

	ListScreen(String[] args) {
		this.title = args[1];
		String[] rows = new String[args.length - 2];
		System.arraycopy(args, 2, rows, 0, rows.length);
		this.menu = ChoiceMenu.textMenu(rows, 8);
		placeUnderTitle(this.menu, this.title);
	}

	/** Widens the list to its title if need be, pushes the rows down below a title line and centres it. */
	static void placeUnderTitle(ListMenu list, String title) {
		int w = Math.max(list.width, UiUtil.textWidth(title) + (UiUtil.PADDING << 1));
		int h = list.height + UiUtil.LINE_HEIGHT + 4;
		list.setBounds(240 - w >> 1, 320 - h >> 1, w, h);
		list.contentOffset += UiUtil.LINE_HEIGHT + 4;
	}

	/** The title centred in the top line of the list's box. */
	static void drawTitle(Graphics g, ListMenu list, String title) {
		g.setClip(0, 0, 240, 320);
		UiUtil.drawText(g, title, list.x + (list.width - UiUtil.textWidth(title) >> 1), list.y + 6, 0xffff80, false);
	}

	public void update() {
		this.menu.update();
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		this.menu.paint(g);
		drawTitle(g, this.menu, this.title);
	}

	public void dispose() {
		this.menu.dispose();
	}
}
