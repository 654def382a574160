package unnamed;

/**
 * One formation (阵法). Entry 0 of ResourceManager.formations is "no formation" with no members.
 * options[0] is the damage, in percent, that the formation takes off every blow against the party;
 * options[1] is 1 for a formation that needs a core unit (setCore), which costs an extra
 * saved byte.
 */
final class Stratagem {
	short id;
	String name;
	String description;
	/** Strategy points deducted when it is deployed. */
	short pointCost;
	/** The able party units it needs; below that the field drops back to formations[0]. */
	short capacity;
	/** Places it has; 0 only for the "no formation" entry. */
	short memberCount;
	short[] options;
}
