package unnamed;

/**
 * One row of the item table. Carried items (category 1) and skills (category 0) share the table;
 * values holds the type, the category, the number shown in the list (the SP cost of a skill) and
 * the effect amount. Types 0, 1, 2 and 5 are recovery items, 6 and 7 attack items, -1 and others
 * skills.
 */
final class ItemInfo {
	short id;
	String name;
	String description;
	/** [0] type, [1] category, [2] cost, [3] amount. */
	short[] values;
	/** Money a piece costs when bought in battle; 0 for things that are not sold. */
	short price;
	/** Pieces owned; saved by ResourceManager.writeItemStates. */
	int count;

	int getCount() {
		return count;
	}
}
