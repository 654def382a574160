package unnamed;

/**
 * A scene figure (scene object type 2) that watches the player: within three tiles on its row or
 * column it turns toward the player, otherwise it faces initialDirection again. While suspended, or
 * while the player is toggled (playerToggled), it does not notice the player.
 */
public final class SceneObject extends Entity {
	public static boolean suspended;
	public static boolean playerToggled;
	public byte initialDirection;

	public SceneObject(String image, short id) {
		super("", image, id);
	}

	public void update() {
		super.update();
		if (!suspended) {
			byte facing = initialDirection;
			int dx = Mouse.mouseX - x;
			int dy = Mouse.mouseY - y;
			int range = TileMap.tileSize * 3;
			if (!playerToggled && (dx == 0 || dy == 0) && Math.abs(dx) <= range && Math.abs(dy) <= range && (dx | dy) != 0) {
				if (dx > 0) {
					facing = 1;
				} else if (dx < 0) {
					facing = 3;
				} else if (dy > 0) {
					facing = 2;
				} else {
					facing = 0;
				}
			}
			if (facing != direction) {
				setDirection(facing);
			}
		}
	}
}
