package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import Engine.Midlet;

/**
 * The script windows, and script control and effects, through GameState's interpreter, and
 * the expression, condition, loop and switch rules they rest on.
 */
public class WindowsTest {
	private static GameState game;
	private static Object lastScene;

	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static int titleState() {
		try {
			return ((Number) field(GameScreen.class, GameScreen.getInstance(), "state")).intValue();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A new game in slot 1, from the title past the lock, waiting until the player has control. */
	private static void newGame() throws Exception {
		start(null);
		waitFor(() -> titleState() == 5, 20000);
		press(SOFT1);
		waitFor(() -> titleState() == 6, 20000);
		press(FIRE);
		press(UP, LEFT, DOWN, LEFT, RIGHT);
		while (((ListMenu) field(GameScreen.class, GameScreen.getInstance(), "mainMenu")).cursor != 0) {
			press(UP);
		}
		press(FIRE);
		waitFor(() -> titleState() == 2, 5000);
		press(FIRE, FIRE);
		game = GameState.getInstance();
		waitFor(() -> screen() == game && game.getState() == 3 && game.player != null && Entity.controlEnabled, 20000);
		lastScene = null;
	}

	/** Appends a script (commands split at " ; ", arguments at '|') between two frames. */
	private static void run(String script) throws Exception {
		final String[] rows = script.split(" ; ");
		final String[][] commands = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			commands[i] = rows[i].split("\\|", -1);
		}
		synchronized (field(Midlet.class, Midlet.instance, "frameLock")) {
			game.queueCommands(commands, false);
		}
	}

	private static int value(String expression) throws Exception {
		synchronized (field(Midlet.class, Midlet.instance, "frameLock")) {
			return game.evaluate(expression);
		}
	}

	private static Object scene() {
		try {
			return field(GameState.class, game, "activeScene");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next window, of the given class, then presses the keys on it. */
	private static void on(Class<?> window, int... keys) throws Exception {
		waitFor(() -> window.isInstance(scene()) && scene() != lastScene, 10000);
		lastScene = scene();
		Thread.sleep(100);
		press(keys);
	}

	private static void waitDone(String flag) throws Exception {
		waitFor(() -> {
			try {
				return game.getState() == 3 && game.scriptQueue.items.size() == 0 && value(flag) == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 20000);
	}

	/** Every window opens from the script, takes keys, closes, and the script goes on with its result. */
	@Test
	public void everyScriptWindowReturnsToTheScript() throws Exception {
		newGame();
		run("`0|0|开始 ; `43|甲|7|乙|9 ; `1|`13 [ 0 ] = `44 ; `97|标题|子|丑|寅 ; `1|`13 [ 1 ] = `44"
				+ " ; `77|0||左|右 ; `1|`13 [ 2 ] = `44 ; `84|弹出|1|0|120|60|1 ; `46|20|20|60|60|100|100"
				+ " ; `1|`13 [ 3 ] = `44 ; `78|帮助|200|120 ; `93|0|0 ; `93|1|一|二 ; `1|`13 [ 4 ] = `44 ; `93|2"
				+ " ; `100 ; `1|`13 [ 5 ] = `44 ; `93|21 ; `93|20 ; `93 ; `1|`2 = `2 + 150 ; `1|`13 [ 6 ] = 1");
		on(MessageBox.class, FIRE);
		on(ChoiceMenu.class, DOWN, FIRE);
		on(ListScreen.class, DOWN, DOWN, FIRE);
		on(ListPanel.class, RIGHT, FIRE);
		on(PopupPanel.class, FIRE);
		on(PathScreen.class, DOWN, FIRE);
		on(HelpPage.class, SOFT2);
		on(DialogScreen.class, SOFT2);
		on(DialogScreen.class, DOWN, FIRE);
		on(DialogScreen.class, FIRE);
		on(DialogScreen.class, DOWN, FIRE);
		on(HelpPage.class, SOFT2);
		on(SettingsScreen.class, SOFT2);
		on(TitleScreen.class, FIRE);
		// the level-up message, then the gains list
		on(LevelUpScreen.class, FIRE, FIRE);
		waitDone("`13 [ 6 ]");
		assertEquals(9, value("`13 [ 0 ]"));
		assertEquals(2, value("`13 [ 1 ]"));
		assertEquals(1, value("`13 [ 2 ]"));
		assertEquals(1, value("`13 [ 3 ]"));
		assertEquals(1, value("`13 [ 4 ]"));
		// the second item owned (霹雳弹, id 3)
		assertEquals(3, value("`13 [ 5 ]"));
		assertEquals(2, game.partyLevel);
		assertEquals(50, game.experience);
		assertEquals(3, game.getState());
		// the system menu's save row puts `74 ahead of the script: the save message shows and closes
		run("`93");
		on(TitleScreen.class, DOWN, FIRE);
		on(MessageBox.class);
		assertEquals("存储完毕", String.join("", (String[]) get(scene(), "lines")));
		press(FIRE);
		waitFor(() -> game.getState() == 3 && scene() == null, 5000);
		// slot 9 has no record: the save fails and says so
		run("`74|9");
		on(MessageBox.class);
		assertEquals("存储失败", String.join("", (String[]) get(scene(), "lines")));
		press(FIRE);
		waitFor(() -> game.getState() == 3 && scene() == null, 5000);
	}

	/** Variables, flags, globals, loops with continue and break, a switch, waits and effects. */
	@Test
	public void scriptControlAndEffects() throws Exception {
		newGame();
		assertEquals(1, value("`15 [ 168 ] [ 168 ]"));
		run("`1|`13 [ 10 ] = 0 ; `1|`13 [ 11 ] = 0 ; `31|`13 [ 10 ] < 10 ; `1|`13 [ 10 ] = `13 [ 10 ] + 1"
				+ " ; `47|`13 [ 10 ] % 2 == 0 ; `25 ; `48 ; `47|`13 [ 10 ] > 7 ; `24 ; `48"
				+ " ; `1|`13 [ 11 ] = `13 [ 11 ] + `13 [ 10 ] ; `37"
				+ " ; `49|`13 [ 11 ] ; `19|15 ; `1|`13 [ 12 ] = 1 ; `24 ; `19|16 ; `1|`13 [ 12 ] = 2 ; `22"
				+ " ; `1|`13 [ 12 ] = `13 [ 12 ] + 10 ; `23 ; `47|0 ; `1|`13 [ 12 ] = 99 ; `48"
				+ " ; `1|`28 [ 5 ] = 7 ; `1|`42 [ 3 ] = `28 [ 5 ] + `28 [ 6 ] + `42 [ 3 ]"
				+ " ; `1|`63 [ 1 ] = 8,10/9,10 ; `64|1|`63[1] ; `9|0|10 ; `38|1 ; `18|10 ; `38|0 ; `9 ; `45|2|7|7|0"
				+ " ; `68|0|0 ; `68|0|1 ; `34|180|180|4 ; `33|0|4 ; `29|1|4 ; `26|3|1 ; `1|`13 [ 13 ] = `106 [ 0 ]"
				+ " ; `27|3|0 ; `98|3|1 ; `88|5 ; `11|3|-2|-2|-2|-2|-2 ; `1|`13 [ 14 ] = 1");
		waitDone("`13 [ 14 ]");
		// odd numbers below 8: 1 + 3 + 5 + 7; the switch matches 16 and falls into the default
		assertEquals(16, value("`13 [ 11 ]"));
		assertEquals(12, value("`13 [ 12 ]"));
		assertEquals(1, value("`28 [ 5 ]"));
		assertEquals(1, value("`42 [ 3 ]"));
		assertEquals(4, value("`29 [ 1 ]"));
		assertEquals(3, value("`13 [ 13 ]"));
		assertEquals(2, value("`106 [ 0 ]"));
		assertEquals(1, value("`106 [ 1 ]"));
		assertEquals(3, value("`98"));
		assertEquals(0, value("`15 [ 168 ] [ 168 ]"));
		assertArrayEquals(new String[][] { { "8", "10" }, { "9", "10" } }, game.findSprite(1).patrolPath);
		assertTrue(ResourceManager.getEvent(5).script.indexOf("\u65b0\u544a\u793a") >= 0);
		// key 1 runs the bound event 3: the items window
		press('1');
		on(DialogScreen.class, SOFT2);
		waitFor(() -> game.getState() == 3, 5000);
		// a tile change to id 0 blackens its cell; one just past the buffered columns leaves the
		// first visible column alone
		final TileMap map = game.mapView;
		final int first, row;
		synchronized (get(Midlet.instance, "frameLock")) {
			first = (Short) get(map, "firstCol");
			row = (Short) get(map, "firstRow") + 2;
		}
		final int past = first + (Short) get(map, "viewCols");
		run("`45|0|" + (first + 3) + "|" + row + "|0|0 ; `45|0|" + past + "|" + row + "|0|0 ; `1|`13 [ 15 ] = 1");
		waitDone("`13 [ 15 ]");
		final int[] cleared = new int[1], firstColumn = new int[1];
		synchronized (get(Midlet.instance, "frameLock")) {
			final javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
			map.render(shot.getGraphics());
			final int y = row * 24 + 12 - map.scrollY;
			shot.getRGB(cleared, 0, 1, (first + 3) * 24 + 12 - map.scrollX, y, 1, 1);
			shot.getRGB(firstColumn, 0, 1, (first + 1) * 24 - 1 - map.scrollX, y, 1, 1);
		}
		assertEquals(0, cleared[0] & 0xffffff);
		assertEquals(0x50a050, firstColumn[0] & 0xffffff);
		// a unit not in the party is neither locked nor removed in another's place, also once
		// the leader is gone and the party is empty
		run("`101|2|1 ; `27|2|0 ; `1|`13 [ 16 ] = 1");
		waitDone("`13 [ 16 ]");
		assertEquals(2, game.actors.size());
		assertFalse(((Unit) game.actors.elementAt(1)).locked);
		run("`27|0|0 ; `27|1|0 ; `27|2|0 ; `101|2|1 ; `1|`13 [ 17 ] = 1");
		waitDone("`13 [ 17 ]");
		assertEquals(0, game.actors.size());
	}

	private static int eval(String expression) {
		final Vector tokens = new Vector();
		UiUtil.split(expression, " ", tokens);
		return UiUtil.evaluate(tokens);
	}

	/** The rules: precedence, left to right, brackets, unary operators, comparisons and logic, `42. */
	@Test
	public void expressionsFollowPrecedence() {
		assertEquals(14, eval("2 + 3 * 4"));
		assertEquals(20, eval("( 2 + 3 ) * 4"));
		assertEquals(3, eval("10 - 4 - 3"));
		assertEquals(4, eval("7 / 2 + 7 % 3"));
		assertEquals(-2, eval("- 3 + 1"));
		assertEquals(1, eval("1 + 2 < 4 && 3 != 3 || 2 >= 2"));
		assertEquals(0, eval("1 < 2 && 2 > 3"));
		assertEquals(0, eval("! ( 1 == 1 )"));
		UiUtil.globals[2] = 5;
		assertEquals(10, eval("`42 [ 1 + 1 ] * 2"));
		assertEquals(7, eval("  7  "));
	}

	@Test
	public void splittersAndBits() {
		final Vector out = new Vector();
		UiUtil.split(" a  b ", " ", out);
		assertEquals(2, out.size());
		assertArrayEquals(new String[][] { { "2", "13" }, { "5", "13" } }, UiUtil.parseTable(" 2,13/5,13", '/', ','));
		final byte[] bits = new byte[2];
		UiUtil.setBit(bits, 9, 1);
		UiUtil.setBit(bits, 3, 1);
		UiUtil.setBit(bits, 3, 0);
		assertTrue(UiUtil.getBit(bits, 9));
		assertFalse(UiUtil.getBit(bits, 3));
		assertEquals(2, bits[1]);
	}
}
