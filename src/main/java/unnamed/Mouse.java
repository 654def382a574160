package unnamed;

/** The player's position in the world, which Selector keeps up to date. */
public final class Mouse {
	public static short mouseX;
	public static short mouseY;

	private Mouse() {
	}
}
