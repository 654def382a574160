package unnamed;

/** The pointer coordinates; Selector keeps them in step with the player. */
public final class Mouse {
	public static short mouseX;
	public static short mouseY;

	private Mouse() {
	}
}
