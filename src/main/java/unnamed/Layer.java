package unnamed;

/**
 * A table of figure placements, one row {character id, scene id, state} each, with a state of its
 * own that scripts read and set (opcode 94). Rows for the current scene give their state to the
 * figures present (Entity.applyState).
 */
public final class Layer {
	public byte state;
	public short[][] placements;
}
