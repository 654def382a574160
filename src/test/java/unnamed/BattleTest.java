package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import Engine.Midlet;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The battle. A new game walks to the general of scene 1, whose talk starts the script
 * battle (`70 0 1 2 2 3 ... `71: the party 刘备 and 关羽 against two 黄巾兵 and 张角); the battle is
 * played with the phone's keys. The command menu opens with its cursor on row 1.
 */
public class BattleTest {
	private static final int FADE = 7, MENU = 1, SCREEN = 2, PICK = 3, REPORT = 5, RESULT = 6;

	private static Object get(Object o, String name) {
		try {
			for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
				try {
					final Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					if (c == Object.class) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int state(GameContext c) {
		return ((Number) get(c, "state")).intValue();
	}

	private static String hint(GameContext c) {
		return String.join("", (String[]) get(c.hintBar, "lines"));
	}

	private static Object screenOf(GameContext c) {
		return get(c, "screen");
	}

	private static Unit unit(GameContext c, int index) {
		return (Unit) c.units.elementAt(index);
	}

	private static void waitState(GameContext c, int state) throws Exception {
		waitFor(() -> state(c) == state, 5000);
	}

	/** Fire until the lines of what happened are shown and the command menu is back. */
	private static void toMenu(GameContext c) throws Exception {
		for (int i = 0; i < 40 && state(c) != MENU; i++) {
			press(FIRE);
		}
		assertEquals(MENU, state(c));
	}

	private static void step(GameState game, int key) throws Exception {
		press(key);
		waitFor(() -> game.player.getStatus() == 1, 3000);
	}

	/** Title, lock, a new game, the walk to the general and his talk; returns once the battle shows. */
	private static GameContext enterBattle() throws Exception {
		start(null);
		final GameScreen title = GameScreen.getInstance();
		waitFor(() -> ((Number) get(title, "state")).intValue() == 5, 20000);
		press(SOFT1);
		waitFor(() -> ((Number) get(title, "state")).intValue() == 6, 20000);
		press(FIRE);
		press(UP, LEFT, DOWN, LEFT, RIGHT, FIRE);
		waitFor(() -> ((Number) get(title, "state")).intValue() == 2, 5000);
		press(FIRE, FIRE);
		final GameState game = GameState.getInstance();
		waitFor(() -> screen() == game && game.getState() == 3 && game.player != null, 20000);
		for (int key : new int[] { LEFT, LEFT, LEFT, DOWN, DOWN }) {
			step(game, key);
		}
		press(LEFT, FIRE);
		waitFor(() -> game.getState() == 8, 3000);
		press(FIRE, FIRE);
		final GameContext c = GameContext.getInstance();
		waitFor(() -> screen() == c, 10000);
		return c;
	}

	/** The battle fades in with both sides, runs its prologue window, opens the command menu; back leaves. */
	@Test
	public void scriptBattleOpensTheCommandMenu() throws Exception {
		final GameContext c = enterBattle();
		final GameState game = GameState.getInstance();
		assertEquals(5, c.units.size());
		assertSame(game.actors.elementAt(0), unit(c, 0));
		assertSame(game.actors.elementAt(1), unit(c, 1));
		assertEquals("张角", unit(c, 4).getName());
		assertTrue(unit(c, 2).isEnemy && unit(c, 4).isEnemy && !unit(c, 0).isEnemy);
		assertTrue(c.escapable);
		assertEquals(1, ((Vector) c.waves).size());
		waitFor(() -> ((Vector) get(c, "windows")).size() == 1, 5000);
		assertEquals(30, c.strategyPoints);
		toMenu(c);
		assertEquals("进入单个武将指令操作", hint(c));
		assertEquals(1, c.optionIndex);
		press(DOWN);
		assertEquals("群体作战", hint(c));
		// the battle is escapable: back on the command menu leaves it without a result
		press(SOFT2);
		waitFor(() -> screen() == game, 5000);
		assertEquals(200, game.money);
		assertEquals(0, c.units.size());
	}

	/** Command 刘备, attack an enemy, view a general's data, attack with a skill, go back. */
	@Test
	public void oneGeneral() throws Exception {
		final GameContext c = enterBattle();
		toMenu(c);
		press(FIRE);
		assertEquals(PICK, state(c));
		assertEquals("刘备", hint(c));
		press(FIRE);
		assertTrue(screenOf(c) instanceof CombatMenuScreen);
		assertSame(unit(c, 0), c.selectedUnit);
		assertSame(c.leader, c.targetUnit);
		// row 0: attack the first 黄巾兵
		press(FIRE, FIRE);
		assertEquals(REPORT, state(c));
		assertTrue(unit(c, 2).stats[3] < unit(c, 2).maxTroops);
		assertTrue(hint(c).startsWith("刘备攻击黄巾兵,损兵"));
		toMenu(c);
		// row 2: view a general; fire flips between the stats and the lists, back closes it
		press(FIRE, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE);
		final FormationScreen view = (FormationScreen) screenOf(c);
		assertSame(unit(c, 1), get(view, "unit"));
		// the frame shows the name in yellow at the top of the stat list's title band
		final int[] band = new int[240 * 18];
		synchronized (get(Midlet.instance, "frameLock")) {
			((javax.microedition.lcdui.Image) get(Midlet.instance, "buffer")).getRGB(band, 0, 240, 0,
					view.statList.y + view.statList.contentOffset - (Short) get(view, "titleHeight") + 4, 240, 18);
		}
		assertTrue(java.util.Arrays.stream(band).anyMatch(p -> (p & 0xf0f0f0) == 0xf0f000));
		press(FIRE);
		assertTrue(view.showLists);
		// 关羽 has neither formations nor skills: each empty list shows its text in its middle
		for (String name : new String[] { "formationList", "skillList" }) {
			final ListMenu list = (ListMenu) get(view, name);
			final int[] middle = new int[list.width * 18];
			synchronized (get(Midlet.instance, "frameLock")) {
				((javax.microedition.lcdui.Image) get(Midlet.instance, "buffer")).getRGB(middle, 0, list.width,
						list.x, list.y + (list.height >> 1), list.width, 18);
			}
			assertTrue(java.util.Arrays.stream(middle).anyMatch(p -> (p & 0xf0f0f0) == 0xf0f000));
		}
		press(FIRE);
		assertFalse(view.showLists);
		press(SOFT2);
		assertTrue(screenOf(c) instanceof CombatMenuScreen);
		// row 1: the one skill (火计, 8 points); with fewer than two skills the tabs take no keys
		press(DOWN, FIRE);
		final ItemListScreen skills = (ItemListScreen) screenOf(c);
		assertEquals(1, skills.menu.items.size());
		final byte tab = skills.tabs.selectedIndex;
		press(LEFT);
		assertEquals(tab, skills.tabs.selectedIndex);
		final int before = unit(c, 4).stats[3];
		press(FIRE, UP, FIRE);
		assertEquals(22, c.strategyPoints);
		assertEquals(22, c.leader.stats[4]);
		assertTrue(unit(c, 4).stats[3] < before);
		toMenu(c);
		// row 3: back
		press(FIRE, FIRE, DOWN, DOWN, DOWN, FIRE);
		assertEquals(MENU, state(c));
	}

	/** The one-hit-kill button (all strategy points) and army-wide combat (row 2). */
	@Test
	public void oneHitKillAndArmyWideCombat() throws Exception {
		final GameContext c = enterBattle();
		toMenu(c);
		press(UP, UP);
		assertEquals("一击必杀", hint(c));
		press(FIRE, FIRE);
		assertTrue(unit(c, 2).isDefeated());
		assertEquals(0, c.strategyPoints);
		toMenu(c);
		press(UP, UP, FIRE);
		assertEquals("谋略值不够", hint(c));
		// the first key down only takes the focus back from the button to row 0
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(REPORT, state(c));
		final Vector report = (Vector) get(c, "report");
		assertTrue(((String) report.elementAt(0)).startsWith("刘备攻击"));
		assertTrue(((String) report.elementAt(1)).startsWith("关羽攻击"));
	}

	/** Buy medicine (row 0), then use it from the item screen (row 4) on 关羽. */
	@Test
	public void itemsAndMedicine() throws Exception {
		final GameContext c = enterBattle();
		final GameState game = GameState.getInstance();
		toMenu(c);
		press(UP, FIRE);
		assertEquals(170, game.money);
		assertEquals(4, ResourceManager.getItem(0).count);
		assertEquals("购买了金创药,余金170", hint(c));
		unit(c, 1).stats[3] = 50;
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		final FormationScreen2 bag = (FormationScreen2) screenOf(c);
		assertEquals(1, bag.menu.items.size());
		press(RIGHT);
		assertEquals(1, bag.menu.items.size());
		press(LEFT, FIRE);
		assertEquals(PICK, state(c));
		press(DOWN, FIRE);
		assertEquals(3, ResourceManager.getItem(0).count);
		assertEquals("关羽兵力+50", hint(c));
		assertTrue(unit(c, 1).stats[3] > 50);
	}

	/** Deploying a formation costs strategy points; 已布… and 谋略值不够 refuse. */
	@Test
	public void setTheFormation() throws Exception {
		final GameContext c = enterBattle();
		toMenu(c);
		press(DOWN, DOWN, FIRE);
		final StrategyShopScreen shop = (StrategyShopScreen) screenOf(c);
		assertEquals(2, shop.list.items.size());
		press(FIRE);
		assertEquals(24, c.strategyPoints);
		assertEquals("鱼鳞阵", c.formation.name);
		assertEquals(20, unit(c, 0).guard);
		toMenu(c);
		press(DOWN, DOWN, FIRE, FIRE);
		assertNotNull(get(screenOf(c), "messageBox"));
		press(FIRE);
		press(DOWN, FIRE);
		assertNotNull(get(screenOf(c), "messageBox"));
		assertEquals(24, c.strategyPoints);
		press(FIRE, SOFT2);
		assertEquals(MENU, state(c));
	}

	/** The enemies answer every command; a unit at 0 troops is out; all out ends it. */
	@Test
	public void enemiesAnswerAndDefeat() throws Exception {
		final GameContext c = enterBattle();
		final GameState game = GameState.getInstance();
		toMenu(c);
		press(DOWN, FIRE);
		final Vector report = (Vector) get(c, "report");
		assertEquals(5, report.size());
		assertTrue(unit(c, 0).stats[3] + unit(c, 1).stats[3] < unit(c, 0).maxTroops + unit(c, 1).maxTroops);
		toMenu(c);
		unit(c, 0).stats[3] = 1;
		unit(c, 1).stats[3] = 1;
		final Unit liu = unit(c, 0);
		// deploying a formation: only the enemies strike
		press(DOWN, DOWN, FIRE, FIRE);
		assertTrue(liu.isDefeated());
		assertEquals(0, liu.stats[3]);
		for (int i = 0; i < 12 && screen() == c; i++) {
			press(FIRE);
		}
		waitFor(() -> screen() == game, 5000);
		assertEquals(200, game.money);
		assertTrue(((Unit) game.actors.elementAt(1)).isDefeated());
		assertEquals(0, c.units.size());
	}

	/** Victory with gold and experience, a level-up with its gains, the drops; the field goes on after `71. */
	@Test
	public void victory() throws Exception {
		final GameContext c = enterBattle();
		final GameState game = GameState.getInstance();
		toMenu(c);
		for (int i = 0; i < 60 && state(c) != RESULT; i++) {
			if (state(c) == MENU) {
				press(DOWN, FIRE);
			} else {
				press(FIRE);
			}
		}
		assertEquals(RESULT, state(c));
		assertEquals(360, game.money);
		press(FIRE, FIRE, FIRE);
		assertEquals(2, game.partyLevel);
		assertEquals(110, game.experience);
		assertEquals(35, c.leader.maxPoints);
		for (int i = 0; i < 10 && screen() == c; i++) {
			press(FIRE);
		}
		waitFor(() -> screen() == game && game.getState() == 8, 5000);
		assertEquals(1, ResourceManager.getItem(2).count);
		assertEquals(3, ResourceManager.getItem(3).count);
		final Unit liu = (Unit) game.actors.elementAt(0);
		assertEquals(2, liu.skillIds.length);
		assertEquals(3, liu.stratagems.length);
	}
}
