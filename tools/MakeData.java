import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into src/main/resources from the readable text in tools/data:
 * the data files (big-endian, strings as readUTF) and the placeholder art and sounds (one uniform
 * colour or transparent, silent). Run from the repository root: java tools/MakeData.java
 */
public class MakeData {
	static final String OUT = "src/main/resources";

	public static void main(String[] args) throws IOException {
		engine();
		ui();
		field();
		battle();
	}

	// ---------------------------------------------------------------- engine: logos, title art, help texts, sounds

	static void engine() throws IOException {
		// Logos: splash (centred), the sound prompt's bar (bottom left) and the 更多精彩 page's logo.
		png("/logo/gameLogo.png", 160, 60, 0xff2040a0);
		png("/logo/soundAsk.png", 240, 30, 0xff404040);
		png("/logo/last.png", 120, 60, 0xff2040a0);
		// Title art: the intro's background (240x320), ground (from y 205), title (at 25,97), the
		// corner icon (bottom right), "press any key" hint, loading picture, back icon, panel picture.
		png("/action/0.png", 240, 320, 0xff203050);
		png("/system/66.png", 240, 115, 0xff405020);
		png("/system/67.png", 190, 100, 0xffa08020);
		png("/system/65.png", 32, 32, 0xff808080);
		png("/system/58.png", 120, 20, 0xffe0e0e0);
		png("/system/50.png", 100, 20, 0xff808080);
		png("/system/63.png", 24, 24, 0xffc0c0c0);
		png("/system/56.png", 240, 320, 0xff102030);
		// Sheets: loading spinner and rising particles (1 x 2 frames each), the message box cursor.
		sheet("/system/15", 0xffffffff, 16, 32);
		sheet("/system/68", 0xffffe080, 4, 8);
		sheet("/system/13", 0xffffffff, 8, 12);
		// Help and about texts.
		StringBuilder help = new StringBuilder();
		StringBuilder about = new StringBuilder();
		StringBuilder text = help;
		for (String line : lines("help.txt")) {
			if (line.equals("[about]")) {
				text = about;
			} else {
				text.append(text.length() == 0 ? "" : "\n").append(line);
			}
		}
		data("/bin/help.bin", out -> {
			out.writeUTF(help.toString());
			out.writeUTF(about.toString());
		});
		// Sounds: 0 is the title music, 999 the jingle after the sound prompt.
		wav("/sound/0.wav", 1000);
		wav("/sound/999.wav", 500);
	}

	// ---------------------------------------------------------------- ui: widget and window art

	static void ui() throws IOException {
		// The main menu's row pictures: one column of seven 80x20 frames (rows 0-5, and frame 6 for
		// row 1 while sound is on).
		sheet("/system/59", 0xff806030, 80, 140);
		// Named animations (Button): one image per frame. 3 is the intro played once after the sound
		// prompt, 101 the title's back button.
		sheet("/button/3", 0xff804020, 120, 60, 120, 60, 120, 60, 120, 60, 120, 60, 120, 60);
		sheet("/button/101", 0xffc0c0c0, 48, 24, 48, 24);
		// Script windows: the field overlay tile of opcode 90 (24x24, a see-through dark) and the
		// route map behind the path screen of opcode 46.
		sheet("/system/70", 0x60000000, 24, 24);
		sheet("/system/71", 0xff507040, 240, 320);
	}

	// ---------------------------------------------------------------- field: events, scenes, maps, field art

	/** Everything the field reads, from tools/data/field.txt (its head describes the text). */
	static void field() throws IOException {
		java.util.Map<Integer, String> events = new java.util.TreeMap<>();
		java.util.Map<Integer, String> eevents = new java.util.TreeMap<>();
		List<String> layers = new java.util.ArrayList<>();
		List<String> all = lines("field.txt");
		for (int i = 0; i < all.size(); i++) {
			String line = all.get(i).trim();
			if (line.startsWith("[event ") || line.startsWith("[eevent ")) {
				StringBuilder text = new StringBuilder();
				int j = i + 1;
				for (; !all.get(j).trim().equals("[end]"); j++) {
					text.append(text.length() == 0 ? "" : "\n").append(all.get(j).trim());
				}
				int id = Integer.parseInt(line.substring(line.indexOf(' ') + 1, line.length() - 1).trim());
				(line.startsWith("[event ") ? events : eevents).put(id, text.toString());
				i = j;
			} else if (line.startsWith("[scene ")) {
				int j = i + 1;
				while (!all.get(j).trim().equals("[end]")) {
					j++;
				}
				scene(Integer.parseInt(line.substring(7, line.length() - 1).trim()), all.subList(i + 1, j));
				i = j;
			} else if (line.startsWith("[map ")) {
				int j = i + 1;
				while (!all.get(j).trim().equals("[end]")) {
					j++;
				}
				map(line.substring(5, line.length() - 1).trim().split("\\s+"), all.subList(i + 1, j));
				i = j;
			} else if (line.startsWith("layer =")) {
				layers.add(value(line));
			} else if (line.startsWith("anim =")) {
				String[] a = value(line).split("\\s*\\|\\s*");
				int animations = Integer.parseInt(a[4]);
				int frames = Integer.parseInt(a[5]);
				int[] sizes = new int[2 * frames];
				for (int f = 0; f < frames; f++) {
					sizes[2 * f] = Integer.parseInt(a[2]);
					sizes[2 * f + 1] = Integer.parseInt(a[3]);
				}
				sheet("/action/" + a[0], (int) Long.parseLong(a[1], 16), sizes);
				data("/action/" + a[0] + ".ani", out -> {
					out.writeByte(animations);
					for (int n = 0; n < animations; n++) {
						out.writeByte(frames);
						for (int f = 0; f < frames; f++) {
							out.writeByte(f);
							out.writeByte(Integer.parseInt(a[6]));
						}
					}
				});
			} else if (line.startsWith("sheet =")) {
				String[] a = value(line).split("\\s*\\|\\s*");
				int[] sizes = new int[a.length - 2];
				for (int n = 0; n < sizes.length; n++) {
					sizes[n] = Integer.parseInt(a[n + 2]);
				}
				sheet(a[0], (int) Long.parseLong(a[1], 16), sizes);
			}
		}
		data("/bin/event.bin", out -> eventTable(out, events));
		if (!eevents.isEmpty()) {
			data("/bin/eevent.bin", out -> eventTable(out, eevents));
		}
		data("/bin/layer.bin", out -> {
			out.writeByte(layers.size());
			for (String layer : layers) {
				String[] a = layer.split("\\s*\\|\\s*", 2);
				out.writeByte(Integer.parseInt(a[0].trim()));
				String[] rows = a.length < 2 || a[1].trim().isEmpty() ? new String[0] : a[1].trim().split("\\s*/\\s*");
				out.writeShort(rows.length);
				for (String row : rows) {
					for (String n : row.split("\\s*,\\s*")) {
						out.writeShort(Integer.parseInt(n));
					}
				}
			}
		});
	}

	/** The layout of /bin/event.bin and /bin/eevent.bin: short count, the ids, then the scripts. */
	static void eventTable(DataOutputStream out, java.util.Map<Integer, String> events) throws IOException {
		out.writeShort(events.size());
		for (int id : events.keySet()) {
			out.writeShort(id);
		}
		for (String script : events.values()) {
			out.writeUTF(script);
		}
	}

	/** The text after "key =". */
	static String value(String line) {
		return line.substring(line.indexOf('=') + 1).trim();
	}

	/** A field script as DataReader.readScript reads it: commands split at " ; ", arguments at '|'. */
	static void fieldScript(DataOutputStream out, String text) throws IOException {
		String[] rows = text.isEmpty() ? new String[0] : text.split("\\s+;\\s+");
		out.writeByte(rows.length);
		for (String row : rows) {
			String[] cols = row.trim().split("\\|", -1);
			out.writeByte(cols.length);
			for (String c : cols) {
				out.writeUTF(c);
			}
		}
	}

	/** /scene/ID.sce in the order GameState.loadScene reads it. */
	static void scene(int id, List<String> body) throws IOException {
		java.util.Map<String, String> head = new java.util.HashMap<>();
		List<String[]> objects = new java.util.ArrayList<>();
		List<String[]> regions = new java.util.ArrayList<>();
		List<String[]> triggers = new java.util.ArrayList<>();
		for (String line : body) {
			String key = line.substring(0, line.indexOf('=')).trim();
			String v = value(line);
			switch (key) {
				case "object":
					// the fields, then the talk and object scripts
					objects.add(java.util.Arrays.copyOf(v.split("\\s*\\|\\s*"), 12));
					break;
				case "talk":
					objects.get(objects.size() - 1)[10] = v;
					break;
				case "objectScript":
					objects.get(objects.size() - 1)[11] = v;
					break;
				case "region":
					regions.add(java.util.Arrays.copyOf(v.split("\\s*\\|\\s*"), 7));
					break;
				case "regionScript":
					regions.get(regions.size() - 1)[6] = v;
					break;
				case "trigger":
					triggers.add(v.split("\\s*\\|\\s*", 4));
					break;
				default:
					head.put(key, v);
			}
		}
		data("/scene/" + id + ".sce", out -> {
			String[] map = head.get("map").split("\\s*\\|\\s*");
			out.writeShort(Integer.parseInt(map[0]));
			out.writeShort(Integer.parseInt(map[1]));
			String[] tiles = head.get("tiles").isEmpty() ? new String[0] : head.get("tiles").split("\\s+");
			out.writeShort(tiles.length);
			for (String t : tiles) {
				out.writeShort(Integer.parseInt(t));
			}
			out.writeByte(Integer.parseInt(head.get("saveDisabled")));
			out.writeByte(Integer.parseInt(head.get("tileSize")));
			fieldScript(out, head.get("script"));
			out.writeByte(objects.size());
			for (String[] o : objects) {
				out.writeByte(Integer.parseInt(o[0]));
				out.writeShort(Integer.parseInt(o[2]));
				out.writeShort(Integer.parseInt(o[3]));
				fieldScript(out, o[10] == null ? "" : o[10]);
				out.writeByte(Integer.parseInt(o[1]));
				out.writeUTF(o[5]);
				out.writeByte(Integer.parseInt(o[4]));
				out.writeUTF(o[6]);
				fieldScript(out, o[11] == null ? "" : o[11]);
				out.writeByte(Integer.parseInt(o[7]));
				out.writeByte(Integer.parseInt(o[8]));
				out.writeByte(Integer.parseInt(o[9]));
			}
			out.writeByte(regions.size());
			for (String[] r : regions) {
				out.writeByte(Integer.parseInt(r[0]));
				out.writeByte(Integer.parseInt(r[1]));
				for (int n = 2; n < 6; n++) {
					out.writeShort(Integer.parseInt(r[n]));
				}
				fieldScript(out, r[6] == null ? "" : r[6]);
			}
			out.writeByte(triggers.size());
			for (String[] t : triggers) {
				out.writeByte(Integer.parseInt(t[0]));
				out.writeByte(Integer.parseInt(t[1]));
				out.writeByte(Integer.parseInt(t[2]));
				out.writeUTF(t[3].replace(" ; ", "\n"));
			}
		});
	}

	/** /mapdata/ID.map (base, an empty overlay, collision, no sprites) and its tile sheet /mappic/ID. */
	static void map(String[] head, List<String> rows) throws IOException {
		int cols = Integer.parseInt(head[1]);
		int rowCount = Integer.parseInt(head[2]);
		sheet("/mappic/" + head[0], (int) Long.parseLong(head[3], 16), 72, 24);
		data("/mapdata/" + head[0] + ".map", out -> {
			out.writeInt(cols);
			out.writeInt(rowCount);
			out.writeByte(3);
			out.writeByte(0);
			byte[] base = new byte[cols * rowCount];
			byte[] blocked = new byte[cols * rowCount];
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < cols; c++) {
					boolean wall = rows.get(r).trim().charAt(c) == 'X';
					base[r * cols + c] = (byte) (wall ? 0 : 1);
					blocked[r * cols + c] = (byte) (wall ? 1 : 0);
				}
			}
			out.write(base);
			out.write(new byte[cols * rowCount]);
			out.write(new byte[cols * rowCount]);
			out.write(new byte[cols * rowCount]);
			out.write(blocked);
			out.writeShort(0);
		});
	}

	// ---------------------------------------------------------------- battle: units, items, formations, battle art

	static void battle() throws IOException {
		List<String> units = new java.util.ArrayList<>();
		List<String> items = new java.util.ArrayList<>();
		List<String> formations = new java.util.ArrayList<>();
		int[] levels = new int[0];
		for (String line : lines("battle.txt")) {
			String[] kv = line.split("=", 2);
			String key = kv[0].trim();
			String[] f = kv[1].split("\\|", -1);
			if (key.equals("unit")) {
				units.add(kv[1]);
			} else if (key.equals("item")) {
				items.add(kv[1]);
			} else if (key.equals("formation")) {
				formations.add(kv[1]);
			} else if (key.equals("levels")) {
				levels = battleNumbers(kv[1]);
			} else if (key.equals("sheet")) {
				int[] sizes = new int[f.length - 2];
				for (int i = 2; i < f.length; i++) {
					sizes[i - 2] = Integer.parseInt(f[i].trim());
				}
				sheet(f[0].trim(), (int) Long.parseLong(f[1].trim(), 16), sizes);
			}
		}
		int[] thresholds = levels;
		data("/bin/battle.bin", out -> {
			out.writeShort(units.size());
			for (String u : units) {
				String[] f = u.split("\\|", -1);
				out.writeUTF(f[0].trim());
				out.writeShort(Integer.parseInt(f[1].trim()));
				for (int i = 2; i <= 6; i++) {
					battleShorts(out, battleNumbers(f[i]));
				}
			}
			out.writeShort(items.size());
			for (String it : items) {
				String[] f = it.split("\\|", -1);
				out.writeUTF(f[0].trim());
				out.writeUTF(f[1].trim());
				battleShorts(out, battleNumbers(f[2]));
				out.writeShort(Integer.parseInt(f[3].trim()));
			}
			out.writeShort(formations.size());
			for (String fo : formations) {
				String[] f = fo.split("\\|", -1);
				out.writeUTF(f[0].trim());
				out.writeUTF(f[1].trim());
				for (int i = 2; i <= 4; i++) {
					out.writeShort(Integer.parseInt(f[i].trim()));
				}
				battleShorts(out, battleNumbers(f[5]));
			}
			out.writeShort(thresholds.length);
			for (int t : thresholds) {
				out.writeInt(t);
			}
		});
	}

	/** The numbers of a field separated by spaces; an empty field has none. */
	static int[] battleNumbers(String field) {
		String t = field.trim();
		if (t.isEmpty()) {
			return new int[0];
		}
		String[] parts = t.split("\\s+");
		int[] n = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			n[i] = Integer.parseInt(parts[i]);
		}
		return n;
	}

	/** A short array as DataReader.readShortArray reads it: a short count, then the shorts. */
	static void battleShorts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int v : values) {
			out.writeShort(v);
		}
	}

	// ---------------------------------------------------------------- shared writers

	/** The lines of a text file in tools/data, without blank lines and lines starting with '#'. */
	static List<String> lines(String name) throws IOException {
		List<String> all = Files.readAllLines(Paths.get("tools/data", name), StandardCharsets.UTF_8);
		all.removeIf(l -> l.trim().isEmpty() || l.startsWith("#"));
		return all;
	}

	/** A data file: the caller writes into the stream, the bytes go to OUT + path. */
	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	static void data(String path, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		body.write(out);
		out.flush();
		save(path, bytes.toByteArray());
	}

	/** A plain PNG of one colour (argb; alpha 0 is transparent). */
	static void png(String path, int w, int h, int argb) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
		b.write(ihdr(w, h));
		b.write(palette(argb));
		b.write(idat(w, h));
		b.write(chunk("IEND", new byte[0]));
		save(path, b.toByteArray());
	}

	/**
	 * A sheet in the form SpriteSheetLoader reassembles: path.plt holds the palette chunks, path_data
	 * the image count, one offset per image from the start of the resource, then per image its IHDR
	 * chunk and its image data chunks. sizes holds a width and a height per image.
	 */
	static void sheet(String path, int argb, int... sizes) throws IOException {
		int count = sizes.length / 2;
		save(path + ".plt", palette(argb));
		byte[][] images = new byte[count][];
		for (int i = 0; i < count; i++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(ihdr(sizes[2 * i], sizes[2 * i + 1]));
			b.write(idat(sizes[2 * i], sizes[2 * i + 1]));
			images[i] = b.toByteArray();
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(count);
		int offset = 4 + 4 * count;
		for (byte[] image : images) {
			out.writeInt(offset);
			offset += image.length;
		}
		for (byte[] image : images) {
			out.write(image);
		}
		save(path + "_data", b.toByteArray());
	}

	/** A silent 8 kHz 8-bit mono WAV of the given length. */
	static void wav(String path, int millis) throws IOException {
		int samples = 8 * millis;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			out.writeByte(128);
		}
		save(path, b.toByteArray());
	}

	static byte[] ihdr(int w, int h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(w);
		out.writeInt(h);
		out.write(new byte[] { 8, 3, 0, 0, 0 });
		return chunk("IHDR", b.toByteArray());
	}

	static byte[] palette(int argb) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(chunk("PLTE", new byte[] { (byte) (argb >> 16), (byte) (argb >> 8), (byte) argb }));
		b.write(chunk("tRNS", new byte[] { (byte) (argb >>> 24) }));
		return b.toByteArray();
	}

	static byte[] idat(int w, int h) throws IOException {
		byte[] raw = new byte[(w + 1) * h];
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		int n = d.deflate(buf);
		byte[] z = new byte[n];
		System.arraycopy(buf, 0, z, 0, n);
		return chunk("IDAT", z);
	}

	static byte[] chunk(String type, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
		return b.toByteArray();
	}

	static void save(String path, byte[] bytes) throws IOException {
		File f = new File(OUT + path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
	}
}
