package unnamed;

/** Set to 100 by the title when it is shown again after a game (GameScreen.init). */
public final class GameData {
	public static int initialValue;

	private GameData() {
	}
}
