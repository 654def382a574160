package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One general, in the party or among the enemies, built from its UnitData at a level. stats[0..2]
 * are attack, defence and wits, [3] the troops left, [4] the strategy points left, [5] speed and
 * [6] luck; maxTroops is the most troops and maxPoints the most strategy points. A unit whose troops
 * reach 0 is knocked out. Its battle sheet is loaded on the first paint only, so units can be
 * built outside battle cheaply.
 */
public final class Unit {
	short id;
	UnitData data;
	int[] stats = new int[7];
	int maxTroops;
	int maxPoints;
	/** Learned skills (item ids), new ones appended. */
	short[] skillIds;
	/** Learned formations (formation ids), new ones appended. */
	short[] stratagems;
	/** Set for the enemies of a battle: their defeat rolls data.drops. */
	boolean isEnemy;
	boolean locked;
	/** The percent the current formation takes off blows against this unit. */
	int guard;
	private boolean knockedOut;
	private short screenX;
	private short screenY;
	private boolean mirrored;
	private String sheetPath;
	private Image[] frames;
	private byte frame;
	/** Counts down after a hit; the unit blinks meanwhile. */
	private byte flash;

	Unit(int id, boolean enemy) {
		this.id = (short) id;
		this.data = ResourceManager.units[id];
		this.isEnemy = enemy;
		// Enemies face the party, which stands on the left.
		this.mirrored = enemy;
		setLevel(enemy ? data.attributes[10] : GameState.getInstance().partyLevel);
		recover();
		stats[4] = maxPoints;
	}

	/**
	 * Stats, troops and strategy points from the table at the level; skills and formations learned
	 * up to it are appended. A gain in the maximum troops or points is added to what is left.
	 */
	void setLevel(int newLevel) {
		final short[] row = data.attributes;
		final int steps = newLevel - 1;
		for (int i = 0; i < 3; i++) {
			stats[i] = row[i] + row[7] * steps;
		}
		stats[5] = row[5];
		stats[6] = row[6];
		final int oldMaxTroops = maxTroops;
		final int oldMaxPoints = maxPoints;
		maxTroops = row[3] + row[8] * steps;
		maxPoints = row[4] + row[9] * steps;
		if (oldMaxTroops != 0 && !knockedOut) {
			stats[3] += maxTroops - oldMaxTroops;
			stats[4] += maxPoints - oldMaxPoints;
		}
		if (data.skillTable != null) {
			for (int i = 0; i + 2 < data.skillTable.length; i += 3) {
				if (data.skillTable[i + 1] <= newLevel) {
					skillIds = append(skillIds, data.skillTable[i], true);
				}
			}
		}
		if (data.stratagemIds != null) {
			for (int i = 0; i < data.stratagemIds.length; i++) {
				if (data.stratagemLevels[i] <= newLevel) {
					stratagems = append(stratagems, data.stratagemIds[i], true);
				}
			}
		}
	}

	/** Appends value; with once set, a value already present is not added again. */
	private static short[] append(short[] array, short value, boolean once) {
		if (array == null) {
			return new short[] { value };
		}
		if (once) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value) {
					return array;
				}
			}
		}
		final short[] longer = new short[array.length + 1];
		System.arraycopy(array, 0, longer, 0, array.length);
		longer[array.length] = value;
		return longer;
	}

	boolean isDefeated() {
		return knockedOut;
	}

	/** Knocking out leaves no troops. */
	void setKnockedOut(boolean out) {
		knockedOut = out;
		if (out) {
			stats[3] = 0;
		}
	}

	/** Refills the troops. */
	void recover() {
		stats[3] = maxTroops;
	}

	/** Changes the strategy points left, within 0..maxPoints. */
	void adjustStrategy(int delta) {
		stats[4] += delta;
		if (stats[4] < 0) {
			stats[4] = 0;
		}
		if (stats[4] > maxPoints) {
			stats[4] = maxPoints;
		}
	}

	/** Takes troops away; at 0 the unit is knocked out. Returns true when it was. */
	boolean hit(int damage) {
		stats[3] -= damage;
		flash = 12;
		if (stats[3] <= 0) {
			setKnockedOut(true);
			return true;
		}
		return false;
	}

	/** Teaches a skill; with once set, a skill already known is not added twice. */
	void learnSkill(ItemInfo item, boolean once) {
		skillIds = append(skillIds, item.id, once);
	}

	String getName() {
		return data.name;
	}

	/** Two standing frames, eight updates each, and the blink after a hit. */
	void update() {
		frame = (byte) ((frame + 1) & 15);
		if (flash > 0) {
			flash--;
		}
	}

	/**
	 * Draws the unit standing on (screenX, screenY), its sheet loaded on first use, then sets the
	 * clip back to the whole screen.
	 */
	void paint(Graphics g) {
		if (!knockedOut && (flash & 2) == 0) {
			if (frames == null) {
				sheetPath = "/battle/u" + data.sprite;
				frames = ResourceManager.load(sheetPath).frames;
			}
			final Image image = frames[(frame >> 3) % frames.length];
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
					screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setClip(0, 0, 240, 320);
	}

	short getScreenX() {
		return screenX;
	}

	short getScreenY() {
		return screenY;
	}

	void setScreenPos(int x, int y) {
		screenX = (short) x;
		screenY = (short) y;
	}

	/** Turns the unit the other way; called in pairs around a paint that shows it facing out. */
	void toggleMirror() {
		mirrored = !mirrored;
	}

	/** What can differ from the table after the id: troops, points, states and learned lists. */
	void read(DataInputStream in) throws IOException {
		stats[3] = in.readShort();
		stats[4] = in.readShort();
		knockedOut = in.readBoolean();
		locked = in.readBoolean();
		skillIds = readShorts(in);
		stratagems = readShorts(in);
	}

	void write(DataOutputStream out) throws IOException {
		out.writeShort(stats[3]);
		out.writeShort(stats[4]);
		out.writeBoolean(knockedOut);
		out.writeBoolean(locked);
		writeShorts(out, skillIds);
		writeShorts(out, stratagems);
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		final int n = in.readByte();
		if (n == 0) {
			return null;
		}
		final short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	private static void writeShorts(DataOutputStream out, short[] a) throws IOException {
		out.writeByte(a == null ? 0 : a.length);
		for (int i = 0; a != null && i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	/** Gives back the battle sheet. */
	void release() {
		if (frames != null) {
			ResourceManager.release(sheetPath);
			frames = null;
		}
	}

	/** Leaves the battle lists after leaving the party. */
	void detach() {
		GameContext.getInstance().units.removeElement(this);
	}
}
