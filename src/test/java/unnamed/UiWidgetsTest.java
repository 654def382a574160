/*
 * Tests ListMenu, HelpPage, ListPanel and the UiUtil text helpers on their own, outside the
 * running game. Key presses are written straight into KeyInput and the widget's update is called
 * by hand. A widget counts as having consumed a key when KeyInput reports no key left afterwards.
 * The game is launched once to get MicroEmulator's device and fonts and is then destroyed, so the
 * frame loop does not read the keys instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Midlet;

/** The key and layout rules of the menu widgets, driven directly with the game stopped. */
public class UiWidgetsTest {
	@BeforeClass
	public static void device() throws Exception {
		// The MIDP fonts need MicroEmulator's device; the game's frame loop must not take the keys.
		Harness.start(null);
		Midlet.instance.destroyApp(true);
		Thread.sleep(300);
	}

	/** Presses a raw key and lets the widget take it; true when the widget consumed it. */
	private static boolean key(Widget w, int raw) {
		// Clearing first means that only this press remains. Setting the key down and then up
		// still leaves it latched for update to read.
		KeyInput.clear();
		KeyInput.setKeyState(raw, true);
		KeyInput.setKeyState(raw, false);
		w.update();
		return KeyInput.getKey() == 0;
	}

	private static ListMenu list(int rows, int shownRows) {
		final ListMenu m = new ListMenu(0);
		m.flags &= ~ListMenu.SLIDE;
		m.measureRows();
		for (int i = 0; i < rows; i++) {
			m.setRow(i, 0);
			m.setCell(i, 0, "row" + i);
		}
		// The extra 8 pixels are added on top of whole rows. The fit test shows that layout keeps
		// this 8 and cuts off any half row.
		m.setBounds(0, 0, 120, m.rowHeight * shownRows + 8);
		m.layout();
		return m;
	}

	@Test
	public void listMenuWrapsConfirmsAndCancels() {
		final ListMenu m = list(3, 3);
		assertTrue(key(m, Harness.UP));
		// Pressing up on row 0 of a three-row list wraps to row 2. The next down wraps back to row
		// 0, and one more down reaches row 1 before FIRE.
		assertEquals(2, m.cursor);
		key(m, Harness.DOWN);
		assertEquals(0, m.cursor);
		key(m, Harness.DOWN);
		assertTrue(key(m, Harness.FIRE));
		assertTrue(m.closed);
		assertEquals(1, m.cursor);
		// Closed stays latched: keys are left alone until reset().
		assertFalse(key(m, Harness.DOWN));
		assertEquals(1, m.cursor);
		m.reset();
		assertFalse(m.closed);
		assertTrue(key(m, Harness.SOFT1));
		assertTrue(m.closed);
		m.reset();
		// SOFT2 cancels the menu and sets the cursor to -1, while SOFT1 confirms it just as FIRE
		// does.
		key(m, Harness.SOFT2);
		assertTrue(m.closed);
		assertEquals(-1, m.cursor);
		// After a cancel, reset() puts the cursor back on its row.
		m.reset();
		assertEquals(1, m.cursor);
		// A key the list does not use stays for the owner.
		assertFalse(key(m, Harness.LEFT));
	}

	@Test
	public void listMenuFitsWholeRowsAndScrollsToTheCursor() {
		final ListMenu m = list(10, 3);
		m.setBounds(0, 0, 120, m.rowHeight * 3 + 8 + m.rowHeight / 2);
		m.layout();
		assertEquals(m.rowHeight * 3 + 8, m.height);
		for (int i = 0; i < 5; i++) {
			key(m, Harness.DOWN);
		}
		assertEquals(5, m.cursor);
		// The window scrolls only as far as needed. With 3 rows shown and the cursor on row 5, top
		// becomes 5 - 3 + 1 = 3. Going back up to row 2 sets top to 2, and wrapping around to row
		// 9 sets top to 9 - 3 + 1 = 7.
		assertEquals(3, m.top);
		key(m, Harness.UP);
		key(m, Harness.UP);
		key(m, Harness.UP);
		assertEquals(2, m.top);
		key(m, Harness.UP);
		key(m, Harness.UP);
		key(m, Harness.UP);
		assertEquals(9, m.cursor);
		assertEquals(7, m.top);
		// An empty list confirms nothing.
		final ListMenu empty = list(0, 3);
		key(empty, Harness.FIRE);
		assertTrue(empty.closed);
		assertEquals(-1, empty.cursor);
	}

	@Test
	public void helpPageScrollsWithinItsLinesAndClosesOnTheRightSoftKey() {
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			// Each literal backslash-n ends a line. The one after the tenth entry leaves an empty
			// eleventh line, which is why lineCount is 11.
			text.append("\u7b2c").append(i).append("\u884c\\n");
		}
		final HelpPage page = new HelpPage(text.toString());
		page.setBounds(8, 8, 224, UiUtil.LINE_HEIGHT * 4);
		assertEquals(11, page.lineCount);
		page.setBounds(0, 0, 240, 320);
		page.layout();
		assertEquals(4, page.pageLines);
		key(page, Harness.DOWN);
		key(page, Harness.RIGHT);
		// Up and down move by one line, and left and right move by pageLines. Scrolling stops at
		// lineCount - pageLines, which is 11 - 4 = 7. So 1 + 4 = 5, 5 + 4 is held at 7, then 7 - 4
		// = 3 and 3 - 1 = 2.
		assertEquals(5, page.scroll);
		key(page, Harness.RIGHT);
		key(page, Harness.DOWN);
		assertEquals(7, page.scroll);
		key(page, Harness.LEFT);
		key(page, Harness.UP);
		assertEquals(2, page.scroll);
		assertFalse(page.closed);
		assertFalse(key(page, Harness.FIRE));
		key(page, Harness.SOFT2);
		assertTrue(page.closed);
	}

	@Test
	public void textBreaksAtMarkupAndWidth() {
		final String plain = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341";
		// The markup itself takes no room.
		assertEquals(UiUtil.textWidth(plain), UiUtil.textWidth(plain.substring(0, 5) + "\\b\\b" + plain.substring(5)));
		// textWidth gives the width of the widest line, breaking at both the literal markup and
		// real newlines. Here that is the line holding plain.
		assertEquals(UiUtil.textWidth(plain), UiUtil.textWidth("\u4e00\\n" + plain + "\n\u4e00"));
		final int width = UiUtil.textWidth(plain.substring(0, 4));
		final String[] lines = UiUtil.wrap(plain + "\\nab\ncd", width, 0);
		final StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(UiUtil.textWidth(lines[i]) <= width);
			joined.append(lines[i]);
		}
		assertEquals(plain + "abcd", joined.toString());
		assertEquals(plain.substring(0, 4), lines[0]);
		assertEquals("cd", lines[lines.length - 1]);
		// With a width of four characters, the ten characters become lines of 4, 4 and 2, then
		// "ab" and "cd". That makes five lines with the markup and newlines removed.
		assertEquals(5, lines.length);
	}

	@Test
	public void panelTabsPassFireAndOptionsCloseOrCancel() {
		final ListPanel tabs = new ListPanel(0);
		// With the two low flag bits cleared, the list does not wrap at its last item. FIRE and
		// SOFT2 are passed back to the owner and the panel stays open.
		tabs.flags &= ~3;
		tabs.addItem("a", 14, 20, 20);
		tabs.addItem("b", 14, 20, 20);
		key(tabs, Harness.RIGHT);
		assertEquals(1, tabs.selectedIndex);
		assertFalse(key(tabs, Harness.RIGHT));
		assertEquals(1, tabs.selectedIndex);
		assertFalse(key(tabs, Harness.FIRE));
		assertFalse(key(tabs, Harness.SOFT2));
		assertFalse(tabs.closed);

		final ListPanel bar = new ListPanel(0);
		bar.addItem("a", 0, 20, 24);
		bar.addItem("b", 0, 20, 24);
		// With the default flags, pressing left on item 0 wraps to item 1, and SOFT2 closes the
		// panel with index -1.
		key(bar, Harness.LEFT);
		assertEquals(1, bar.selectedIndex);
		key(bar, Harness.SOFT2);
		assertTrue(bar.closed);
		assertEquals(-1, bar.selectedIndex);
		final ListPanel mustChoose = new ListPanel(0);
		mustChoose.flags &= ~3;
		mustChoose.addItem("a", 0, 20, 24);
		// With the same cleared bits, SOFT2 cannot close the panel, so the only way out is
		// confirming with FIRE.
		assertFalse(key(mustChoose, Harness.SOFT2));
		key(mustChoose, Harness.FIRE);
		assertTrue(mustChoose.closed);
		assertEquals(0, mustChoose.selectedIndex);
	}
}
