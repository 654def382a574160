package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The image cache (sheets reassembled by SpriteSheetLoader, counted per load and release) and the
 * game's tables.
 */
public final class ResourceManager {
	private static final Hashtable cache = new Hashtable();

	private ResourceManager() {
	}

	// ---------------------------------------------------------------- image cache

	/** Takes one more hold on a sheet, loading it the first time. */
	public static synchronized ImageSet load(String path) {
		ImageSet set = (ImageSet) cache.get(path);
		if (set == null) {
			set = new ImageSet(readSheet(path));
			cache.put(path, set);
		}
		set.refs++;
		return set;
	}

	/** The sheet without taking a hold; loaded on first use. */
	public static synchronized ImageSet get(String path) {
		final ImageSet set = (ImageSet) cache.get(path);
		if (set != null) {
			return set;
		}
		final ImageSet loaded = load(path);
		loaded.refs--;
		return loaded;
	}

	/** Gives back one hold; the sheet is dropped when none is left. */
	public static synchronized void release(String path) {
		final ImageSet set = (ImageSet) cache.get(path);
		if (set != null && --set.refs <= 0) {
			cache.remove(path);
		}
	}

	/** Drops every sheet that is not a /system one when a scene is left. */
	public static synchronized void clearSceneCache() {
		for (Enumeration e = cache.keys(); e.hasMoreElements();) {
			final String path = (String) e.nextElement();
			if (!path.startsWith("/system/")) {
				cache.remove(path);
			}
		}
	}

	private static Image[] readSheet(String path) {
		final SpriteSheetLoader loader = new SpriteSheetLoader();
		try {
			if (!loader.load(path)) {
				throw new RuntimeException("no sheet " + path);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		final int count = loader.count;
		final Image[] images = new Image[count];
		final int[] starts = new int[count + 1];
		for (int i = 0; i < count; i++) {
			starts[i] = loader.offsets[i] - ((count + 1) << 2) + (loader.headerSize + loader.pltLength) * i;
		}
		starts[count] = loader.output.length;
		for (int i = 0; i < count; i++) {
			images[i] = Image.createImage(loader.output, starts[i], starts[i + 1] - starts[i]);
		}
		return images;
	}

	// ---------------------------------------------------------------- game tables

	/** Loads the game's tables; the GameState constructor calls it once. */
	public static void init() {
		initField();
		initBattle();
	}

	// ---------------------------------------------------------------- field tables (events, layers, item states)

	/** The events by id, null where a file names none. */
	static GameEvent[] events;
	static Layer[] layers;

	/**
	 * Reads /bin/event.bin (short count, the count event ids as shorts, then the count scripts as
	 * strings, in the order of the ids: the layout of /bin/eevent.bin) and /bin/layer.bin (byte
	 * count, then per layer a byte state, a short row count and per row three shorts: character
	 * id, scene id, state).
	 */
	static void initField() {
		DataReader in = new DataReader();
		in.open("/bin/event.bin");
		short[] ids = new short[in.readShort()];
		int size = 0;
		for (int i = 0; i < ids.length; i++) {
			ids[i] = in.readShort();
			if (ids[i] >= size) {
				size = ids[i] + 1;
			}
		}
		events = new GameEvent[size];
		for (int i = 0; i < ids.length; i++) {
			events[ids[i]] = new GameEvent((byte) ids[i], (byte) 0, (byte) 0, 0, in.readString());
		}
		in.close();
		in = new DataReader();
		in.open("/bin/layer.bin");
		layers = new Layer[in.readByte()];
		for (int i = 0; i < layers.length; i++) {
			Layer layer = new Layer();
			layer.state = in.readByte();
			layer.placements = new short[in.readShort()][3];
			for (int j = 0; j < layer.placements.length; j++) {
				for (int k = 0; k < 3; k++) {
					layer.placements[j][k] = in.readShort();
				}
			}
			layers[i] = layer;
		}
		in.close();
	}

	static GameEvent getEvent(int id) {
		return events[id];
	}

	static Layer getLayer(int index) {
		return layers[index];
	}

	/** A short count, then every event's flags as an int (0 where there is no event). */
	static void writeEventStates(DataOutputStream out) throws IOException {
		out.writeShort(events.length);
		for (int i = 0; i < events.length; i++) {
			out.writeInt(events[i] == null ? 0 : events[i].flags);
		}
	}

	static void readEventStates(DataInputStream in) throws IOException {
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			int flags = in.readInt();
			if (events[i] != null) {
				events[i].flags = flags;
			}
		}
	}

	/** A byte count, then per layer its state byte, a short row count and each row's state as a short. */
	static void writeLayerStates(DataOutputStream out) throws IOException {
		out.writeByte(layers.length);
		for (int i = 0; i < layers.length; i++) {
			out.writeByte(layers[i].state);
			out.writeShort(layers[i].placements.length);
			for (int j = 0; j < layers[i].placements.length; j++) {
				out.writeShort(layers[i].placements[j][2]);
			}
		}
	}

	static void readLayerStates(DataInputStream in) throws IOException {
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			layers[i].state = in.readByte();
			int rows = in.readShort();
			for (int j = 0; j < rows; j++) {
				layers[i].placements[j][2] = in.readShort();
			}
		}
	}

	/** The four move keys (Entity.moveKeys), then a short count and the script globals (UiUtil.globals) as ints. */
	static void writeMiscStates(DataOutputStream out) throws IOException {
		out.write(Entity.moveKeys);
		out.writeShort(UiUtil.globals.length);
		for (int i = 0; i < UiUtil.globals.length; i++) {
			out.writeInt(UiUtil.globals[i]);
		}
	}

	static void readMiscStates(DataInputStream in) throws IOException {
		in.readFully(Entity.moveKeys);
		UiUtil.globals = new int[in.readShort()];
		for (int i = 0; i < UiUtil.globals.length; i++) {
			UiUtil.globals[i] = in.readInt();
		}
	}

	// ---------------------------------------------------------------- battle tables (units, items, formations)

	static UnitData[] units;
	static ItemInfo[] items;
	static Stratagem[] formations;
	/** [L] is the experience from level L to L + 1; [0] is unused and the last level is length - 1. */
	static int[] expThresholds;

	/**
	 * Reads /bin/battle.bin: the units (name, sprite, then the short arrays attributes, skillTable,
	 * stratagemIds, stratagemLevels, drops), the items (name, description, short array values,
	 * price), the formations (name, description, pointCost, capacity, memberCount, short array
	 * options), then the experience thresholds (short count, ints). Each table starts with a short
	 * count; the index of a row is its id.
	 */
	static void initBattle() {
		final DataReader in = new DataReader();
		in.open("/bin/battle.bin");
		units = new UnitData[in.readShort()];
		for (int i = 0; i < units.length; i++) {
			final UnitData unit = new UnitData();
			unit.name = in.readString();
			unit.sprite = in.readShort();
			unit.attributes = in.readShortArray();
			unit.skillTable = in.readShortArray();
			unit.stratagemIds = in.readShortArray();
			unit.stratagemLevels = in.readShortArray();
			unit.drops = in.readShortArray();
			units[i] = unit;
		}
		items = new ItemInfo[in.readShort()];
		for (int i = 0; i < items.length; i++) {
			final ItemInfo item = new ItemInfo();
			item.id = (short) i;
			item.name = in.readString();
			item.description = in.readString();
			item.values = in.readShortArray();
			item.price = in.readShort();
			items[i] = item;
		}
		formations = new Stratagem[in.readShort()];
		for (int i = 0; i < formations.length; i++) {
			final Stratagem formation = new Stratagem();
			formation.id = (short) i;
			formation.name = in.readString();
			formation.description = in.readString();
			formation.pointCost = in.readShort();
			formation.capacity = in.readShort();
			formation.memberCount = in.readShort();
			formation.options = in.readShortArray();
			formations[i] = formation;
		}
		expThresholds = new int[in.readShort()];
		for (int i = 0; i < expThresholds.length; i++) {
			expThresholds[i] = in.readInt();
		}
		in.close();
	}

	static ItemInfo getItem(int id) {
		return items[id];
	}

	/** Adds n pieces of an item (n < 0 takes them away). */
	static void addItem(int id, int n) {
		items[id].count += n;
	}

	/** Collects the owned items whose category (values[1]) is one of categories, in table order. */
	static void fillList(short[] categories, Vector out) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].count > 0) {
				for (int j = 0; j < categories.length; j++) {
					if (items[i].values[1] == categories[j]) {
						out.addElement(items[i]);
						break;
					}
				}
			}
		}
	}

	/** The party level becomes level; every party unit takes the stats and lists of it. */
	static void setLevel(int level) {
		final GameState state = GameState.getInstance();
		state.partyLevel = (byte) level;
		for (int i = 0; i < state.actors.size(); i++) {
			((Unit) state.actors.elementAt(i)).setLevel(level);
		}
	}

	/** The rest of opcode 112: every party unit's strategy points are refilled (GameState refills the troops). */
	static void restoreAll() {
		final Vector actors = GameState.getInstance().actors;
		for (int i = 0; i < actors.size(); i++) {
			final Unit unit = (Unit) actors.elementAt(i);
			unit.stats[4] = unit.maxPoints;
		}
	}

	/** The item counts, one short each in table order, after a short count. */
	static void readItemStates(DataInputStream in) throws IOException {
		final int n = in.readShort();
		for (int i = 0; i < n; i++) {
			items[i].count = in.readShort();
		}
	}

	static void writeItemStates(DataOutputStream out) throws IOException {
		out.writeShort(items.length);
		for (int i = 0; i < items.length; i++) {
			out.writeShort(items[i].count);
		}
	}
}
