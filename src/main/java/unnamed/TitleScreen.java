package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The system menu that opcode 93 opens without arguments (a script bound to a soft key, for
 * example). It acts by itself when a row is chosen: it puts the command of the row at the head of
 * the script queue, which runs once the menu has closed.
 */
final class TitleScreen extends Widget {
	private static final String TITLE = "\u7cfb\u7edf\u83dc\u5355";
	private static final String[] ROWS = { "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6",
			"\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u5230\u6807\u9898" };
	/** The command of each row: back to the game, save to the slot in use, settings, help, title. */
	private static final String[][] COMMANDS = { null, { "`74", "-1" }, { "`93", "20" }, { "`93", "21" }, { "`69" } };

	ListMenu menu;

	TitleScreen() {
		this.menu = ChoiceMenu.textMenu(ROWS, ROWS.length);
		ListScreen.placeUnderTitle(this.menu, TITLE);
	}

	public void update() {
		this.menu.update();
		if (this.menu.closed && this.menu.cursor > 0) {
			GameState.getInstance().queueCommands(new String[][] { COMMANDS[this.menu.cursor] }, true);
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		this.menu.paint(g);
		ListScreen.drawTitle(g, this.menu, TITLE);
	}

	public void dispose() {
		this.menu.dispose();
	}
}
