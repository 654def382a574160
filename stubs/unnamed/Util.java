package unnamed;

/**
 * A stand-in. The game's lock check, whose source is not in the program, is replaced by this one,
 * which answers locked, always. The main menu refuses "start game" while it holds; the key sequence
 * in GameScreen.keyPressed is the way past it that the code offers.
 */
public final class Util {
	private Util() {
	}

	public static boolean isLocked() {
		return true;
	}
}
