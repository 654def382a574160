package unnamed;

/** Loading progress of the field screen, in percent; loadScene and the scene cleanup set it. */
public final class GameConfig {
	public static int progress;

	private GameConfig() {
	}
}
