package unnamed;

/**
 * A hotspot on the map, in map pixels. Type 0 fires when the player's whole tile is inside, 1 when
 * a point just in front of the player is inside, 2 when the centre of the player's tile is inside.
 * The script runs once on entering; disabled regions are skipped.
 */
public final class Region {
	public byte id;
	public byte type;
	public short left;
	public short top;
	public short right;
	public short bottom;
	public boolean enabled;
	public String[][] script;

	public short getWidth() {
		return (short) (right - left);
	}

	public short getHeight() {
		return (short) (bottom - top);
	}
}
