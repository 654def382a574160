package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import Engine.Midlet;

/**
 * Runs Engine.Midlet in MicroEmulator without a window, set up the way org.microemu.app.Headless
 * does it, with the large 240x320 device and RMS in memory. Keys go to the Canvas through the
 * emulator's key events; platformRequest only records the address asked for. All runs share one JVM:
 * before a start the old run's screens are dropped through their unload hooks; other static state
 * of the game stays as the old run left it.
 */
public final class Harness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/** The last address the game asked the platform to open, null for none. */
	public static volatile String requested;
	private static volatile Throwable failure;
	private static RecordStoreManager rms;
	private static String jad;

	private Harness() {
	}

	/** Starts the game on an empty RMS; wapUrl is the WAPURL app property (null: not set). */
	public static void start(String wapUrl) throws Exception {
		rms = new MemoryRecordStoreManager();
		jad = null;
		if (wapUrl != null) {
			final File file = File.createTempFile("game", ".jad");
			file.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(("WAPURL: " + wapUrl + "\n").getBytes("UTF-8"));
			}
			jad = file.getPath();
		}
		launch();
	}

	/** Ends the running game and starts it again on the same RMS, like a new start on the phone. */
	public static void restart() throws Exception {
		launch();
	}

	private static void launch() throws Exception {
		final Midlet old = Midlet.instance;
		if (old != null) {
			if (!ended()) {
				old.destroyApp(true);
				Thread.sleep(200);
			}
			for (BaseCanvas screen : new BaseCanvas[] { old.titleScreen, old.gameState, old.gameContext }) {
				if (screen != null) {
					screen.unload();
				}
			}
		}
		KeyInput.clear();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure = e);
		failure = null;
		requested = null;
		Midlet.instance = null;
		Midlet.canvas = null;
		final Common common = new Common(new Context());
		common.setRecordStoreManager(rms);
		final List<String> args = new ArrayList<>();
		args.add("--usesystemclassloader");
		args.add("--quiet");
		args.add("--device");
		args.add("org/microemu/device/large/device.xml");
		args.add("Engine.Midlet");
		if (jad != null) {
			args.add("--propertiesjad");
			args.add(jad);
		}
		common.initParams(args, null, J2SEDevice.class);
		common.initMIDlet(true);
		waitFor(() -> Midlet.instance != null && Midlet.canvas != null, 10000);
	}

	/** The screen the frame loop runs now. */
	public static BaseCanvas screen() {
		return (BaseCanvas) get(Midlet.instance, "current");
	}

	/** True once the game has told the platform it is destroyed. */
	public static boolean ended() {
		return (Boolean) get(Midlet.instance, "destroyed");
	}

	/** A field of target or of its superclasses, private ones too. */
	public static Object get(Object target, String name) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Presses and releases each raw key code, the way the emulator delivers a key, and lets a few frames pass. */
	public static void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
			Thread.sleep(250);
			check();
		}
	}

	/** Waits until the condition holds; fails after timeoutMillis or when a game thread threw. */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws Exception {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			check();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	private static void check() {
		if (failure != null) {
			throw new AssertionError("a game thread threw", failure);
		}
	}

	/** The headless emulator context of org.microemu.app.Headless, with platformRequest recorded. */
	private static final class Context implements EmulatorContext {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public java.io.InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			requested = url;
			return false;
		}
	}
}
