package unnamed;

/**
 * The game's keys as bit codes: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right
 * soft key, 256/512/1024/2048 the keys 1, 3, 7 and 9. A press is latched until a reader clears it;
 * the held mask follows presses and releases.
 */
public final class KeyInput {
	private static int pressed;
	private static int held;

	private KeyInput() {
	}

	/** Translates a raw Canvas key code into the game's bit code, 0 for keys the game does not use. */
	public static int toGameKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			return 1;
		case -2:
		case '8':
			return 2;
		case -3:
		case '4':
			return 4;
		case -4:
		case '6':
			return 8;
		case -5:
		case '5':
			return 16;
		case -6:
			return 32;
		case -7:
			return 64;
		case '1':
			return 256;
		case '3':
			return 512;
		case '7':
			return 1024;
		case '9':
			return 2048;
		}
		return 0;
	}

	public static synchronized void setKeyState(int keyCode, boolean down) {
		final int key = toGameKey(keyCode);
		if (key == 0) {
			return;
		}
		if (down) {
			pressed = key;
			held |= key;
		} else {
			held &= ~key;
		}
	}

	/** The last key pressed and not yet consumed, 0 for none. */
	public static synchronized int getKey() {
		return pressed;
	}

	/** The keys held down now. */
	public static synchronized int getHeld() {
		return held;
	}

	/** Consumes the latched press. */
	public static synchronized void consumeKey() {
		pressed = 0;
	}

	/** Consumes the latched press and forgets the held keys. */
	public static synchronized void clear() {
		pressed = 0;
		held = 0;
	}
}
