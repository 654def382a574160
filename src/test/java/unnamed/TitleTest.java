/*
 * Drives the title screen through the headless harness by pressing keys and polling the screen's
 * public and reflected fields until a numbered state appears. Each test begins with Harness.start,
 * so it gets an empty in-memory RMS. Harness.restart keeps the RMS, which lets
 * slotMenuDeletesAndStartsGames and settingsKeepVolumeInRms check what survives a relaunch. Moving
 * between states depends on the frame loop, so every step after a key press waits for a state
 * instead of asserting it at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.DOWN;
import static unnamed.Harness.FIRE;
import static unnamed.Harness.LEFT;
import static unnamed.Harness.RIGHT;
import static unnamed.Harness.SOFT1;
import static unnamed.Harness.SOFT2;
import static unnamed.Harness.UP;
import static unnamed.Harness.press;
import static unnamed.Harness.waitFor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.Supplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import Engine.Midlet;

/** The title screen, played on the phone's keys. */
public class TitleTest {
	private static final String URL = "http://localhost:8080/";

	/**
	 * Read again on every call because each start or restart replaces Midlet.instance and builds a
	 * new title screen.
	 */
	private static GameScreen title() {
		return Midlet.instance.titleScreen;
	}

	private static ListMenu menu() {
		return (ListMenu) Harness.get(title(), "mainMenu");
	}

	private static String row(ListMenu menu, int row) {
		return ((ListMenu.Row) menu.items.elementAt(row)).cells[0];
	}

	/** From the start: the sound prompt answered with soundKey, the intro, any key, the main menu. */
	private static void toMenu(int soundKey) throws Exception {
		waitFor(() -> title().state == 5, 15000);
		press(soundKey);
		waitFor(() -> title().state == 13, 5000);
		waitFor(() -> title().state == 6, 20000);
		press(FIRE);
		waitFor(() -> title().state == 1, 2000);
	}

	/** Moves the cursor down to row and confirms it. */
	private static void choose(Supplier<ListMenu> menu, int row) throws Exception {
		// The press limit of 8 stops the loop if the cursor never reaches the row. The menus wrap,
		// so 8 downward presses are enough to reach any row of the six-row main menu. The
		// assertion after the loop fails the test when the row is not reached.
		for (int i = 0; i < 8 && menu.get().cursor != row; i++) {
			press(DOWN);
		}
		assertEquals(row, menu.get().cursor);
		press(FIRE);
	}

	/** The lock's way past: the key sequence on the main menu, then start game. */
	private static void openSlots() throws Exception {
		press(UP, LEFT, DOWN, LEFT, RIGHT);
		choose(TitleTest::menu, 0);
		waitFor(() -> title().state == 2, 2000);
	}

	private static ListMenu slots() {
		return ((SlotScreen) Harness.get(title(), "slotScreen")).menu;
	}

	private static ListMenu slotMenu() {
		return (ListMenu) Harness.get(title(), "slotMenu");
	}

	private static void setRecord(String name, int id, byte[] data) throws Exception {
		final RecordStore store = RecordStore.openRecordStore(name, true);
		// On a new store, record ids are given out as 1, 2, 3 and so on. Adding empty records
		// until there are id of them makes record id exist before setRecord writes to it.
		while (store.getNumRecords() < id) {
			store.addRecord(null, 0, 0);
		}
		store.setRecord(id, data, 0, data.length);
		store.closeRecordStore();
	}

	private static String header(int id) throws Exception {
		final RecordStore store = RecordStore.openRecordStore("tstd_record", false);
		// Each slot record begins with a UTF header, and that header is the text the slot list
		// shows for the slot.
		final String s = new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF();
		store.closeRecordStore();
		return s;
	}

	@Test
	public void startShowsSplashSoundPromptIntroAndMenu() throws Exception {
		Harness.start(null);
		assertEquals(0, title().state);
		toMenu(SOFT1);
		// SOFT1 at the sound prompt turns sound off, and SOFT2 turns it on in the next test. The
		// first cell of row 1 reads "1" with sound off and "6" with sound on.
		assertFalse(Midlet.instance.sound.enabled);
		assertEquals(6, menu().items.size());
		assertEquals("1", row(menu(), 1));
	}

	@Test
	public void menuCursorWrapsAndBackReplaysIntro() throws Exception {
		Harness.start(null);
		toMenu(SOFT2);
		assertTrue(Midlet.instance.sound.enabled);
		assertEquals("6", row(menu(), 1));
		press(DOWN);
		assertEquals(1, menu().cursor);
		// Going up from row 1 passes row 0 and wraps to row 5, the last of the six rows. Going
		// down from row 5 wraps back to row 0.
		press(UP, UP);
		assertEquals(5, menu().cursor);
		press(DOWN);
		assertEquals(0, menu().cursor);
		// Back replays the intro from its slide, then shows "press any key".
		press(SOFT2);
		waitFor(() -> title().state == 13 && ((Number) Harness.get(title(), "introPhase")).intValue() == 0, 2000);
		waitFor(() -> title().state == 6, 20000);
		press(FIRE);
		waitFor(() -> title().state == 1, 2000);
	}

	@Test
	public void startGameRefusedUntilKeySequence() throws Exception {
		Harness.start(null);
		toMenu(SOFT2);
		// Without the key sequence, confirming row 0 leaves the title in state 1 and the menu
		// stays open.
		press(FIRE);
		assertEquals(1, title().state);
		assertFalse(menu().closed);
		openSlots();
		for (int i = 0; i < 3; i++) {
			assertEquals("新的开始", row(slots(), i));
		}
	}

	@Test
	public void slotMenuDeletesAndStartsGames() throws Exception {
		Harness.start(null);
		// Waiting for state 5 first means the game is already running before the record is
		// written. The restart then makes the game read it.
		waitFor(() -> title().state == 5, 15000);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("12:00\n存档");
		setRecord("tstd_record", 2, bytes.toByteArray());
		Harness.restart();
		toMenu(SOFT2);
		openSlots();
		// Record 2 belongs to slot index 1, so writing that record is what marks slotSaved[1].
		assertTrue(title().slotSaved[1]);
		assertEquals("12:00\n存档", row(slots(), 1));
		choose(TitleTest::slots, 1);
		waitFor(() -> title().state == 4, 2000);
		// Row 1 of the slot menu deletes the save. This resets the record's header to the new-game
		// text and clears slotSaved[1], and the header check confirms it reached the RMS.
		choose(TitleTest::slotMenu, 1);
		waitFor(() -> title().state == 2, 2000);
		assertFalse(title().slotSaved[1]);
		assertEquals("新的开始", header(2));
		Harness.restart();
		toMenu(SOFT2);
		openSlots();
		assertEquals("新的开始", row(slots(), 1));
		choose(TitleTest::slots, 0);
		waitFor(() -> title().state == 4, 2000);
		// Row 2 of the slot menu returns to the slot list in state 2. Row 0 then starts a game,
		// and the test waits for the frame loop to run GameState.
		choose(TitleTest::slotMenu, 2);
		waitFor(() -> title().state == 2, 2000);
		choose(TitleTest::slots, 0);
		press(UP, UP);
		choose(TitleTest::slotMenu, 0);
		waitFor(() -> Harness.screen() instanceof GameState, 20000);
	}

	@Test
	public void settingsKeepVolumeInRms() throws Exception {
		Harness.start(null);
		waitFor(() -> title().state == 5, 15000);
		assertEquals(40, Midlet.instance.sound.volume);
		toMenu(SOFT2);
		choose(TitleTest::menu, 1);
		waitFor(() -> title().state == 9, 2000);
		// After these presses sound is off. The next launch reads a volume of 50 instead of the
		// starting 40, so the setting was saved in RMS.
		press(RIGHT, DOWN, RIGHT, FIRE);
		waitFor(() -> title().state == 6, 20000);
		assertFalse(Midlet.instance.sound.enabled);
		assertEquals("1", row(menu(), 1));
		Harness.restart();
		waitFor(() -> title().state == 5, 15000);
		assertEquals(50, Midlet.instance.sound.volume);
		// If record 1 of syscfg holds a single 0 byte, the next launch comes up with a volume of
		// 1.
		setRecord("syscfg", 1, new byte[] { 0 });
		Harness.restart();
		waitFor(() -> title().state == 5, 15000);
		assertEquals(1, Midlet.instance.sound.volume);
	}

	@Test
	public void helpAndAboutScrollAndReturn() throws Exception {
		final DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/help.bin"));
		final String[] texts = { in.readUTF(), in.readUTF() };
		Harness.start(null);
		toMenu(SOFT2);
		final String[] pages = { "helpPage", "aboutPage" };
		for (int i = 0; i < 2; i++) {
			choose(TitleTest::menu, 2 + i);
			final int state = 7 + i;
			waitFor(() -> title().state == state, 2000);
			final HelpPage page = (HelpPage) Harness.get(title(), pages[i]);
			assertEquals(texts[i], Harness.get(page, "text"));
			// Only a page with more lines than fit on screen scrolls. The final assertion shows
			// the help text is long enough for this branch to run at least for help.
			if (page.lineCount > page.pageLines) {
				press(DOWN);
				assertEquals(1, page.scroll);
			}
			press(SOFT2);
			waitFor(() -> title().state == 1, 2000);
		}
		assertTrue(((HelpPage) Harness.get(title(), "helpPage")).lineCount > 15);
	}

	@Test
	public void moreGamesOpensWapUrlAndEnds() throws Exception {
		Harness.start(null);
		toMenu(SOFT2);
		// Row 4 does nothing when WAPURL is not set. When it is set, the game ends and asks the
		// platform to open that address.
		choose(TitleTest::menu, 4);
		assertEquals(1, title().state);
		assertFalse(Harness.ended());
		Harness.start(URL);
		toMenu(SOFT2);
		choose(TitleTest::menu, 4);
		waitFor(Harness::ended, 2000);
		assertEquals(URL, Harness.requested);
	}

	@Test
	public void exitPromptBackAndLeave() throws Exception {
		Harness.start(null);
		toMenu(SOFT2);
		choose(TitleTest::menu, 5);
		final MessageBox2 box = (MessageBox2) Harness.get(title(), "messageBox");
		assertTrue(box.visible);
		assertEquals("是否决定退出游戏？", box.message);
		assertEquals("[返回, 退出]", box.options.toString());
		// The first option goes back to the menu. The second option ends the game at once when no
		// WAPURL is set. With one set, it goes to state 11, and from there SOFT1 opens the address
		// and ends the game.
		press(FIRE);
		waitFor(() -> title().state == 1 && !menu().closed, 2000);
		choose(TitleTest::menu, 5);
		press(DOWN, FIRE);
		waitFor(Harness::ended, 2000);
		Harness.start(URL);
		toMenu(SOFT2);
		choose(TitleTest::menu, 5);
		press(DOWN, FIRE);
		waitFor(() -> title().state == 11, 2000);
		assertFalse(Harness.ended());
		press(SOFT1);
		waitFor(Harness::ended, 2000);
		assertEquals(URL, Harness.requested);
	}
}
