package unnamed;

/** A growing list of ints: values[0..size-1]. */
public final class IntList {
	public int size;
	public int[] values;

	public IntList(int capacity) {
		values = new int[capacity];
	}

	public void add(int value) {
		if (size == values.length) {
			int[] grown = new int[values.length * 2 + 1];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
		}
		values[size++] = value;
	}

	/** Removes one entry; the ones after it move down. */
	public void removeAt(int index) {
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		size--;
	}
}
