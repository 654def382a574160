package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The three save slots on the title screen. Slot i is record i + 1 of "tstd_record", which starts
 * with a header string: 新的开始 for an empty slot, the save time and place for a saved one. Each
 * row shows its slot's header; the owner's slotSaved tells which slots hold a save.
 */
public final class SlotScreen extends Widget {
	/** The text of an empty slot. */
	static final String EMPTY = "\u65b0\u7684\u5f00\u59cb";

	ListMenu menu;

	public SlotScreen(GameScreen owner) {
		final String[] headers = new String[owner.slotSaved.length];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = EMPTY;
		}
		try {
			final RecordStore store = RecordStore.openRecordStore("tstd_record", true);
			for (int i = 0; i < headers.length && i < store.getNumRecords(); i++) {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
				headers[i] = in.readUTF();
				in.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		menu = new ListMenu(0);
		// A saved slot's header has two lines: the gap between rows holds the second.
		menu.setMargins(UiUtil.PADDING, UiUtil.PADDING, (byte) (UiUtil.LINE_HEIGHT + 4));
		menu.layoutMode = 2;
		menu.measureRows();
		for (int i = 0; i < headers.length; i++) {
			owner.slotSaved[i] = !headers[i].equals(EMPTY);
			menu.setRow(i, 0);
			menu.setCell(i, 0, headers[i]);
		}
		width = (short) Math.min(240, Math.max(160, menu.contentWidth() + 4 * UiUtil.PADDING));
		height = (short) (menu.rowHeight * headers.length + 8);
		menu.setBounds(240 - width >> 1, 320 - height >> 1, width, height);
		menu.layout();
	}

	public void update() {
		menu.update();
	}

	public void paint(Graphics g) {
		menu.paint(g);
	}

	public void dispose() {
		menu.dispose();
		menu = null;
	}
}
