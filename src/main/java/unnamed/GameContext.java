package unnamed;

import Engine.Midlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen, one object kept in Midlet.gameContext. Opcode 70 fills units (the party, then
 * the enemies), the script up to the first `103 and the waves; GameState then shows this screen.
 * The battle fades in, runs its script, and opens the command menu at the start of every turn
 * (after the wave whose number is the turn). Each command of the party is answered by the enemies;
 * a unit whose troops reach 0 is knocked out. With every enemy down LevelUpScreen shows the
 * victory, with the whole party down the defeat; then the field fades back in after the `71.
 */
public final class GameContext extends BaseCanvas {
	/** The battle script: GameState.runScript takes this queue while its state is 5. */
	CyclicList scriptQueue = new CyclicList();
	/** Slots of the `103 blocks; a slot's script runs at the start of the turn numbered its index. */
	Vector waves;
	/** Picks the battlefield picture /battle/bgN. */
	short battleId;
	/** The party may leave the battle with the back key on the command menu. */
	boolean escapable;
	boolean scripted;
	/** Cleared by the script's `5, which ends the battle at once. */
	boolean running;
	/** Set once the battle is decided: GameState then no longer hands commands on. */
	boolean decided;
	short waitTimer;
	Unit leader;
	/** The general being commanded. */
	Unit selectedUnit;
	/** The leader while a command menu is open: the strategist whose skills and formations are used. */
	Unit targetUnit;
	Stratagem formation;
	/** Both sides; defeated units stay until the battle ends. */
	Vector units = new Vector();
	/** The hint bar under the menus. */
	Label hintBar;
	byte optionIndex;
	/** Set when a screen changed all over: the battlefield is painted once more under it. */
	boolean dirty;
	/** The army's strategy points, taken from the leader's at the start of the battle. */
	int strategyPoints;
	/** The able party units; a formation needs its capacity of them. */
	int ablePartyCount;
	/** The party index of the core unit of a formation with options[1] == 1. */
	byte coreIndex;

	private static final byte FIGHT = 0;
	private static final byte MENU = 1;
	private static final byte SCREEN = 2;
	private static final byte PICK = 3;
	private static final byte OVER = 4;
	private static final byte REPORT = 5;
	private static final byte RESULT = 6;
	private static final byte FADE = 7;

	private static final byte COMMAND = 0;
	private static final byte ATTACK = 1;
	private static final byte SKILL = 2;
	private static final byte ITEM = 3;
	private static final byte VIEW = 4;
	private static final byte KILL = 5;
	private static final byte CORE = 6;

	private static final byte PARTY = 0;
	private static final byte ENEMIES = 1;
	private static final byte ALL = 2;
	private static final byte FALLEN = 3;

	private byte state;
	private final Vector windows = new Vector();
	private TutorialScreen commandMenu;
	private Widget screen;
	private LevelUpScreen result;
	private Image arrow;
	private Image background;
	private String backgroundPath;
	/** The lines of what just happened, shown one by one in the hint bar. */
	private final Vector report = new Vector();
	private short reportTimer;
	private final Vector candidates = new Vector();
	private int pick;
	private byte pickAction;
	private ItemInfo chosen;
	private Stratagem pendingFormation;
	private short turn;
	private final int[] fadeTiles = new int[21];
	private short fadeFrame;
	private byte fadePattern;
	private boolean fadeDone;

	private GameContext() {
		formation = ResourceManager.formations[0];
	}

	public static GameContext getInstance() {
		if (Midlet.instance.gameContext == null) {
			Midlet.instance.gameContext = new GameContext();
		}
		return Midlet.instance.gameContext;
	}

	public void addUnit(Unit unit) {
		units.addElement(unit);
	}

	/**
	 * What GameState does not finish itself in state 5: a message (0), the end (5) and a wait (18)
	 * hold the script; a formation change (102) is made here.
	 */
	public boolean executeCommand(int opcode, String[] args) {
		switch (opcode) {
		case 0:
		case 5:
		case 18:
			return false;
		case 102:
			setFormation(ResourceManager.formations[Integer.parseInt(args[1])], Integer.parseInt(args[2]) != 0, false, false,
					GameState.getInstance().actors);
			return true;
		default:
			return true;
		}
	}

	/** A script window; the front one takes the keys and holds everything else until it closes. */
	public void insertWindow(MessageBox box, int index) {
		windows.insertElementAt(box, index);
	}

	/**
	 * Takes a formation: announce tells it in a message, charge pays its points from the army and
	 * the leader, keepCore keeps the core unit (otherwise the first party unit). The party gets the
	 * formation's guard.
	 */
	public void setFormation(Stratagem next, boolean announce, boolean charge, boolean keepCore, Vector party) {
		formation = next;
		if (!keepCore) {
			coreIndex = 0;
		}
		if (charge) {
			adjustStrategyPoints(-next.pointCost);
			leader.adjustStrategy(-next.pointCost);
		}
		arrange(party);
		if (announce) {
			announce("\u5df2\u5e03" + next.name);
		}
	}

	/** Makes party unit index the core of the formation, which doubles its guard. */
	public static void setCore(boolean announce, byte index, Vector party) {
		final GameContext context = getInstance();
		context.coreIndex = index;
		context.arrange(party);
		if (announce) {
			context.announce(((Unit) party.elementAt(index)).getName() + "\u5750\u9547\u9635\u773c");
		}
	}

	private void arrange(Vector party) {
		for (int i = 0; i < party.size(); i++) {
			final Unit unit = (Unit) party.elementAt(i);
			unit.guard = formation.options[0];
			if (formation.options[1] == 1 && i == coreIndex) {
				unit.guard <<= 1;
			}
		}
	}

	/** A message window next in the running script: the battle's, or the field's outside battle. */
	private void announce(String text) {
		final String[] command = new String[] { "`0", "-3", text, "0", "1" };
		if (running) {
			scriptQueue.insertAt(command, 0);
		} else {
			GameState.getInstance().scriptQueue.insertAt(command, 0);
		}
	}

	/** The party unit with this id leads; -1 or an id not in the party leaves no leader. */
	public void setLeader(int id) {
		leader = null;
		final Vector party = GameState.getInstance().actors;
		for (int i = 0; i < party.size(); i++) {
			if (((Unit) party.elementAt(i)).id == id) {
				leader = (Unit) party.elementAt(i);
			}
		}
	}

	/** The formation id, and the core index when the formation has one (loadSlot reads them back). */
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(formation.id);
		if (formation.options[1] == 1) {
			out.writeByte(coreIndex);
		}
	}

	public void setState(byte next) {
		state = next;
		dirty = true;
	}

	public void adjustStrategyPoints(int delta) {
		strategyPoints += delta;
	}

	/** One more piece of an item in a drop list of {id, count} pairs. */
	public static void addItem(Vector drops, int itemId) {
		for (int i = 0; i < drops.size(); i++) {
			final int[] drop = (int[]) drops.elementAt(i);
			if (drop[0] == itemId) {
				drop[1]++;
				return;
			}
		}
		drops.addElement(new int[] { itemId, 1 });
	}

	// ---------------------------------------------------------------- screen hooks

	/** The battle starts: its pictures, hint bar and command menu, the units placed, then the fade in. */
	public void onShow() {
		running = true;
		decided = false;
		turn = 0;
		arrow = ResourceManager.load("/system/22").frames[0];
		backgroundPath = "/battle/bg" + battleId;
		background = ResourceManager.load(backgroundPath).frames[0];
		hintBar = GameState.createLabel(new String[] { "", "446", "1", "20", "2", "240", "9", "" });
		hintBar.setPosition(0, 320 - hintBar.getHeight());
		commandMenu = new TutorialScreen(this);
		int party = 0;
		int enemies = 0;
		for (int i = 0; i < units.size(); i++) {
			final Unit unit = (Unit) units.elementAt(i);
			if (unit.isEnemy) {
				unit.setScreenPos(180, 70 + 44 * enemies++);
			} else {
				unit.setScreenPos(60, 70 + 44 * party++);
			}
		}
		strategyPoints = leader == null ? 0 : leader.stats[4];
		arrange(GameState.getInstance().actors);
		for (int i = 0; i < fadeTiles.length; i++) {
			fadeTiles[i] = 16;
		}
		fadePattern = (byte) UiUtil.random(9);
		fadeFrame = 0;
		fadeDone = false;
		KeyInput.clear();
		setState(FADE);
	}

	/** The field is back: the battle's pictures are given back. */
	public void onHide() {
		ResourceManager.release("/system/22");
		arrow = null;
		ResourceManager.release(backgroundPath);
		background = null;
	}

	/** The game goes back to the title: the next getInstance builds a fresh battle screen. */
	public void unload() {
		units.removeAllElements();
		leader = null;
		Midlet.instance.gameContext = null;
	}

	public void keyPressed(int keyCode) {
		KeyInput.setKeyState(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		KeyInput.setKeyState(keyCode, false);
	}

	// ---------------------------------------------------------------- one frame

	public void update() {
		if (!running || state == OVER) {
			finish();
			return;
		}
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).update();
		}
		hintBar.update();
		if (state == FADE) {
			if (fadeDone) {
				startTurn();
			} else {
				fadeFrame++;
			}
			return;
		}
		if (windows.size() > 0) {
			final MessageBox box = (MessageBox) windows.elementAt(0);
			box.update();
			if (box.isDone()) {
				box.dispose();
				windows.removeElementAt(0);
				dirty = true;
			}
			return;
		}
		if (waitTimer > 0) {
			waitTimer--;
			return;
		}
		if (scriptQueue.items.size() > 0) {
			GameState.getInstance().runScript(scriptQueue);
			return;
		}
		switch (state) {
		case FIGHT:
			openMenu();
			break;
		case MENU:
			updateMenu();
			break;
		case SCREEN:
			updateScreen();
			break;
		case PICK:
			updatePick();
			break;
		case REPORT:
			updateReport();
			break;
		case RESULT:
			result.update();
			if (result.leaving) {
				finish();
			}
			break;
		}
	}

	/** The next turn: the wave of that number joins the script, which runs before the menu opens. */
	private void startTurn() {
		turn++;
		for (int i = 0; waves != null && i < waves.size(); i++) {
			final Slot wave = (Slot) waves.elementAt(i);
			if (wave.index == turn) {
				for (int j = 0; j < wave.entries.size(); j++) {
					scriptQueue.add(wave.entries.elementAt(j));
				}
				waves.removeElementAt(i--);
			}
		}
		setState(FIGHT);
	}

	private void openMenu() {
		closeScreen();
		selectedUnit = null;
		targetUnit = leader;
		ablePartyCount = count(PARTY);
		commandMenu.enter();
		setState(MENU);
	}

	/** Back to the menu the last choice came from. */
	private void back() {
		if (selectedUnit != null) {
			openCombat();
		} else {
			openMenu();
		}
	}

	private void openCombat() {
		closeScreen();
		targetUnit = leader;
		screen = new CombatMenuScreen(this);
		setState(SCREEN);
	}

	private void open(Widget next) {
		closeScreen();
		screen = next;
		setState(SCREEN);
	}

	private void closeScreen() {
		if (screen != null) {
			screen.dispose();
			screen = null;
		}
	}

	/** Tells why in the hint bar; the menu stays open for another choice. */
	private void stay(ListMenu menu, String why) {
		menu.reset();
		hintBar.setText(why);
	}

	private void updateMenu() {
		commandMenu.update();
		if (!commandMenu.menu.closed) {
			return;
		}
		if (commandMenu.selected) {
			beginKill(commandMenu.menu);
			return;
		}
		switch (commandMenu.menu.cursor) {
		case 0:
			buyMedicine();
			break;
		case 1:
			beginPick(COMMAND, PARTY);
			break;
		case 2:
			for (int i = 0; i < units.size(); i++) {
				final Unit unit = (Unit) units.elementAt(i);
				if (!unit.isEnemy && !unit.isDefeated() && count(ENEMIES) > 0) {
					attack(unit, randomUnit(ENEMIES));
				}
			}
			answer();
			break;
		case 3:
			if (leader == null || leader.stratagems == null) {
				stay(commandMenu.menu, "\u65e0\u9635\u6cd5");
			} else {
				open(new StrategyShopScreen(this));
			}
			break;
		case 4:
			open(new FormationScreen2());
			break;
		case 5:
			beginPick(VIEW, ALL);
			break;
		default:
			if (escapable) {
				finish();
			} else {
				stay(commandMenu.menu, "\u65e0\u6cd5\u64a4\u9000");
			}
			break;
		}
	}

	/** One-hit kill: the full strategy points of the leader bring down one enemy. */
	private void beginKill(ListMenu menu) {
		if (leader == null || strategyPoints < leader.maxPoints) {
			stay(menu, "\u8c0b\u7565\u503c\u4e0d\u591f");
		} else {
			beginPick(KILL, ENEMIES);
		}
	}

	/** Row 0: one piece of the first medicine on sale, paid from the money. */
	private void buyMedicine() {
		ItemInfo medicine = null;
		for (int i = ResourceManager.items.length - 1; i >= 0; i--) {
			if (ResourceManager.items[i].values[0] == 0 && ResourceManager.items[i].price > 0) {
				medicine = ResourceManager.items[i];
			}
		}
		final GameState game = GameState.getInstance();
		if (game.money < medicine.price) {
			stay(commandMenu.menu, "\u91d1\u94b1\u4e0d\u591f");
			return;
		}
		game.addMoney(-medicine.price);
		ResourceManager.addItem(medicine.id, 1);
		stay(commandMenu.menu, "\u8d2d\u4e70\u4e86" + medicine.name + ",\u4f59\u91d1" + game.money);
	}

	private void updateScreen() {
		if (screen instanceof CombatMenuScreen) {
			final CombatMenuScreen combat = (CombatMenuScreen) screen;
			combat.update();
			if (!combat.menu.closed) {
				return;
			}
			if (combat.selected) {
				beginKill(combat.menu);
				return;
			}
			switch (combat.menu.cursor) {
			case 0:
				beginPick(ATTACK, ENEMIES);
				break;
			case 1:
				if (targetUnit == null || targetUnit.skillIds == null) {
					stay(combat.menu, "\u65e0\u8ba1\u8c0b");
				} else {
					open(new ItemListScreen(this));
				}
				break;
			case 2:
				beginPick(VIEW, ALL);
				break;
			default:
				openMenu();
				break;
			}
		} else if (screen instanceof ItemListScreen) {
			final ItemListScreen skills = (ItemListScreen) screen;
			skills.update();
			if (!skills.menu.closed) {
				return;
			}
			if (skills.menu.cursor == -1) {
				openCombat();
				return;
			}
			chosen = ResourceManager.getItem(targetUnit.skillIds[skills.menu.cursor]);
			if (chosen.values[2] > strategyPoints) {
				skills.refreshSummary();
				hintBar.setText("\u8c0b\u7565\u503c\u4e0d\u591f");
			} else if (chosen.values[0] == -1 || skills.tabs.selectedIndex == 1) {
				// Tab 1, or a skill of type -1, strikes every enemy at half strength.
				payStrategy(chosen.values[2]);
				for (int i = 0; i < units.size(); i++) {
					final Unit enemy = (Unit) units.elementAt(i);
					if (enemy.isEnemy && !enemy.isDefeated()) {
						strike(selectedUnit.getName() + "\u65bd\u5c55" + chosen.name, enemy, skillDamage(selectedUnit, chosen, enemy) >> 1);
					}
				}
				answer();
			} else {
				beginPick(SKILL, ENEMIES);
			}
		} else if (screen instanceof FormationScreen) {
			final FormationScreen view = (FormationScreen) screen;
			// The view has no back row: the back key closes it, or the stat list closing.
			if (KeyInput.getKey() == 64) {
				KeyInput.consumeKey();
				back();
				return;
			}
			view.update();
			if (!view.showLists && view.statList.closed) {
				back();
			}
		} else if (screen instanceof FormationScreen2) {
			final FormationScreen2 bag = (FormationScreen2) screen;
			bag.update();
			if (!bag.menu.closed) {
				return;
			}
			final Vector shown = new Vector();
			bag.collectEntries(shown);
			if (bag.menu.cursor == -1) {
				openMenu();
				return;
			}
			chosen = (ItemInfo) shown.elementAt(bag.menu.cursor);
			switch (chosen.values[0]) {
			case 0:
				beginPick(ITEM, PARTY);
				break;
			case 2:
				beginPick(ITEM, FALLEN);
				break;
			case 6:
				beginPick(ITEM, ENEMIES);
				break;
			default:
				useItem(null);
				break;
			}
		} else {
			final StrategyShopScreen shop = (StrategyShopScreen) screen;
			final int before = strategyPoints;
			shop.update();
			if (!shop.list.closed) {
				return;
			}
			if (shop.list.cursor == -1) {
				openMenu();
				return;
			}
			final Stratagem next = ResourceManager.formations[targetUnit.stratagems[shop.list.cursor]];
			if (strategyPoints != before) {
				// The screen has paid the points: the formation is deployed.
				setFormation(next, true, false, false, GameState.getInstance().actors);
				answer();
			} else if (next.options[1] == 1 && ablePartyCount >= next.capacity) {
				pendingFormation = next;
				beginPick(CORE, PARTY);
			} else {
				shop.refreshInfo();
				hintBar.setText("\u5175\u529b\u4e0d\u8db3");
			}
		}
	}

	// ---------------------------------------------------------------- choosing a unit on the field

	private boolean matches(Unit unit, byte side) {
		switch (side) {
		case PARTY:
			return !unit.isEnemy && !unit.isDefeated();
		case ENEMIES:
			return unit.isEnemy && !unit.isDefeated();
		case FALLEN:
			return !unit.isEnemy && unit.isDefeated();
		default:
			return true;
		}
	}

	private int count(byte side) {
		int n = 0;
		for (int i = 0; i < units.size(); i++) {
			if (matches((Unit) units.elementAt(i), side)) {
				n++;
			}
		}
		return n;
	}

	private Unit randomUnit(byte side) {
		int n = UiUtil.random(count(side));
		for (int i = 0;; i++) {
			if (matches((Unit) units.elementAt(i), side) && n-- == 0) {
				return (Unit) units.elementAt(i);
			}
		}
	}

	private void beginPick(byte action, byte side) {
		candidates.removeAllElements();
		for (int i = 0; i < units.size(); i++) {
			if (matches((Unit) units.elementAt(i), side)) {
				candidates.addElement(units.elementAt(i));
			}
		}
		if (candidates.size() == 0) {
			back();
			hintBar.setText("\u6ca1\u6709\u53ef\u9009\u7684\u76ee\u6807");
			return;
		}
		pickAction = action;
		pick = 0;
		hintBar.setText(((Unit) candidates.elementAt(0)).getName());
		setState(PICK);
	}

	/** Up and left go back, down and right on, fire or OK chooses, back cancels. */
	private void updatePick() {
		final int key = KeyInput.getKey();
		KeyInput.consumeKey();
		switch (key) {
		case 1:
		case 4:
			pick = (pick + candidates.size() - 1) % candidates.size();
			break;
		case 2:
		case 8:
			pick = (pick + 1) % candidates.size();
			break;
		case 16:
		case 32:
			picked((Unit) candidates.elementAt(pick));
			return;
		case 64:
			back();
			return;
		default:
			return;
		}
		hintBar.setText(((Unit) candidates.elementAt(pick)).getName());
	}

	private void picked(Unit unit) {
		switch (pickAction) {
		case COMMAND:
			selectedUnit = unit;
			openCombat();
			break;
		case ATTACK:
			attack(selectedUnit, unit);
			answer();
			break;
		case SKILL:
			payStrategy(chosen.values[2]);
			strike(selectedUnit.getName() + "\u65bd\u5c55" + chosen.name, unit, skillDamage(selectedUnit, chosen, unit));
			answer();
			break;
		case ITEM:
			useItem(unit);
			break;
		case VIEW:
			final FormationScreen view = new FormationScreen(this);
			FormationScreen.bindUnit(view, unit);
			open(view);
			break;
		case KILL:
			payStrategy(strategyPoints);
			report.addElement((selectedUnit != null ? selectedUnit : leader).getName() + "\u4e00\u51fb\u5fc5\u6740");
			strike(unit.getName(), unit, unit.stats[3]);
			answer();
			break;
		default:
			final Vector party = GameState.getInstance().actors;
			coreIndex = (byte) party.indexOf(unit);
			setFormation(pendingFormation, true, true, true, party);
			setCore(true, coreIndex, party);
			answer();
			break;
		}
	}

	// ---------------------------------------------------------------- what the commands do

	private void payStrategy(int points) {
		adjustStrategyPoints(-points);
		leader.adjustStrategy(-points);
	}

	private void attack(Unit attacker, Unit defender) {
		int damage = attacker.stats[0] * 2 - defender.stats[1] + UiUtil.random(attacker.stats[0] / 2 + 1);
		if (damage < 1) {
			damage = 1;
		}
		strike(attacker.getName() + "\u653b\u51fb" + defender.getName(), defender, damage);
	}

	private int skillDamage(Unit user, ItemInfo skill, Unit target) {
		final int damage = user.stats[2] + skill.values[3] + UiUtil.random(user.stats[2] / 2 + 1) - target.stats[1] / 2;
		return damage < 1 ? 1 : damage;
	}

	/** A blow of damage troops; the formation's guard softens it for the party. */
	private void strike(String what, Unit target, int damage) {
		if (!target.isEnemy) {
			damage -= damage * target.guard / 100;
		}
		final boolean out = target.hit(damage);
		report.addElement(what + ",\u635f\u5175" + damage + (out ? "," + target.getName() + "\u8d25\u9000" : ""));
	}

	/**
	 * An item on a unit (null for items without one): 0 troops back, 1 strategy points back, 2 a
	 * fallen unit back with troops, 5 troops back for the whole party, 6 a blow against one enemy, 7
	 * against every enemy. The piece is used up.
	 */
	private void useItem(Unit unit) {
		final int amount = chosen.values[3];
		switch (chosen.values[0]) {
		case 0:
			heal(unit, amount);
			break;
		case 1:
			final int points = leader == null ? 0 : Math.min(amount, leader.maxPoints - strategyPoints);
			adjustStrategyPoints(points);
			if (leader != null) {
				leader.adjustStrategy(points);
			}
			report.addElement(chosen.name + ",\u8c0b\u7565\u503c+" + points);
			break;
		case 2:
			unit.setKnockedOut(false);
			heal(unit, amount);
			break;
		case 5:
			for (int i = 0; i < units.size(); i++) {
				if (matches((Unit) units.elementAt(i), PARTY)) {
					heal((Unit) units.elementAt(i), amount);
				}
			}
			break;
		case 6:
			strike(chosen.name + "\u51fb\u4e2d" + unit.getName(), unit, amount);
			break;
		default:
			for (int i = 0; i < units.size(); i++) {
				if (matches((Unit) units.elementAt(i), ENEMIES)) {
					strike(chosen.name + "\u51fb\u4e2d" + ((Unit) units.elementAt(i)).getName(), (Unit) units.elementAt(i), amount);
				}
			}
			break;
		}
		ResourceManager.addItem(chosen.id, -1);
		answer();
	}

	private void heal(Unit unit, int amount) {
		final int troops = Math.min(unit.maxTroops, unit.stats[3] + amount);
		report.addElement(unit.getName() + "\u5175\u529b+" + (troops - unit.stats[3]));
		unit.stats[3] = troops;
	}

	/**
	 * The enemies answer: each able one strikes an able party unit, with one of its skills when the
	 * roll is under the chance its record gives and it has the points, otherwise with an attack.
	 * Then the lines are shown.
	 */
	private void answer() {
		for (int i = 0; i < units.size(); i++) {
			final Unit enemy = (Unit) units.elementAt(i);
			if (!enemy.isEnemy || enemy.isDefeated() || count(PARTY) == 0) {
				continue;
			}
			final Unit target = randomUnit(PARTY);
			ItemInfo skill = null;
			final short[] known = enemy.data.skillTable;
			for (int j = 0; j + 2 < known.length && skill == null; j += 3) {
				final ItemInfo next = ResourceManager.getItem(known[j]);
				if (known[j + 1] <= enemy.data.attributes[10] && enemy.stats[4] >= next.values[2] && UiUtil.random(100) < known[j + 2]) {
					skill = next;
				}
			}
			if (skill != null) {
				enemy.adjustStrategy(-skill.values[2]);
				strike(enemy.getName() + "\u65bd\u5c55" + skill.name, target, skillDamage(enemy, skill, target));
			} else {
				attack(enemy, target);
			}
		}
		closeScreen();
		reportTimer = 0;
		hintBar.setText((String) report.elementAt(0));
		setState(REPORT);
	}

	/** A line stays 40 frames, or until fire or OK; after the last one the round is judged. */
	private void updateReport() {
		reportTimer++;
		final int key = KeyInput.getKey();
		if (reportTimer < 40 && key != 16 && key != 32) {
			return;
		}
		KeyInput.consumeKey();
		report.removeElementAt(0);
		reportTimer = 0;
		if (report.size() > 0) {
			hintBar.setText((String) report.elementAt(0));
			return;
		}
		ablePartyCount = count(PARTY);
		if (count(ENEMIES) == 0) {
			decide(true);
		} else if (ablePartyCount == 0) {
			decide(false);
		} else {
			startTurn();
		}
	}

	private void decide(boolean victory) {
		decided = true;
		hintBar.setText(victory ? "\u80dc\u5229" : "\u6218\u8d25");
		result = new LevelUpScreen(this, victory);
		setState(RESULT);
	}

	/**
	 * The battle is over: everything it made is dropped, the enemies leave, and the field fades
	 * back in (state 15 pops the busy pushed here and the lock left by the fade out).
	 */
	private void finish() {
		closeScreen();
		commandMenu.dispose();
		commandMenu = null;
		if (result != null) {
			result.dispose();
			result = null;
		}
		hintBar.dispose();
		hintBar = null;
		for (int i = 0; i < windows.size(); i++) {
			((MessageBox) windows.elementAt(i)).dispose();
		}
		windows.removeAllElements();
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).release();
		}
		units.removeAllElements();
		waves = null;
		scriptQueue.clear();
		report.removeAllElements();
		candidates.removeAllElements();
		selectedUnit = null;
		targetUnit = null;
		running = false;
		scripted = false;
		waitTimer = 0;
		state = FIGHT;
		KeyInput.clear();
		final GameState game = GameState.getInstance();
		game.pushBusy();
		game.setState((byte) 15);
		midlet.show(game);
	}

	// ---------------------------------------------------------------- painting

	/**
	 * The battlefield (under a screen only once after dirty), the open menu or screen, the hint bar
	 * and the front script window.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (dirty || state != SCREEN && state != RESULT) {
			dirty = false;
			g.setColor(0x304020);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < units.size(); i++) {
				final Unit unit = (Unit) units.elementAt(i);
				unit.paint(g);
				g.setColor(0x404040);
				g.fillRect(unit.getScreenX() - 16, unit.getScreenY() + 2, 32, 3);
				g.setColor(unit.isEnemy ? 0xE04020 : 0x20C040);
				g.fillRect(unit.getScreenX() - 16, unit.getScreenY() + 2, 32 * unit.stats[3] / unit.maxTroops, 3);
			}
		}
		switch (state) {
		case FADE:
			if (UiUtil.drawTransition(g, false, fadeFrame, fadeTiles, fadePattern)) {
				fadeDone = true;
			}
			return;
		case MENU:
			commandMenu.paint(g);
			break;
		case SCREEN:
			screen.paint(g);
			break;
		case PICK:
			final Unit unit = (Unit) candidates.elementAt(pick);
			g.drawImage(arrow, unit.getScreenX(), unit.getScreenY() - 34, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case RESULT:
			result.paint(g);
			break;
		}
		g.setClip(0, 0, 240, 320);
		hintBar.paint(g);
		if (windows.size() > 0) {
			((MessageBox) windows.elementAt(0)).paint(g);
		}
	}
}
