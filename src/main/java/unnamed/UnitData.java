package unnamed;

/**
 * The fixed record of one unit id. attributes holds the whole attribute row: [0..2] the stats
 * attack, defence and wits at level 1, [3] troops, [4] strategy points, [5] speed, [6] luck,
 * [7] the stat gain per level, [8] the troop gain, [9] the SP gain, [10] the level an enemy
 * fights at, [11] the experience and [12] the gold its defeat gives.
 */
final class UnitData {
	String name;
	/** Picks the battle sheet /battle/uN. */
	short sprite;
	short[] attributes;
	/** Triples: skill id, the level it is learned at, the percent chance an enemy uses it. */
	short[] skillTable;
	short[] stratagemIds;
	/** The level each entry of stratagemIds is learned at. */
	short[] stratagemLevels;
	/** Pairs: item id, percent chance it drops. */
	short[] drops;
}
