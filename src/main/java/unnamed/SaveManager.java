package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's records (counters kept with the save, record 1 is the money): opcode 113 adds to
 * them, and they are saved and read back with the slot.
 */
public final class SaveManager {
	private int[] records = new int[8];

	public SaveManager() {
	}

	public void setRecord(int id, int value) {
		updateRecord(id, value, false);
	}

	/** add true adds value to the record, false replaces it. */
	public void updateRecord(int id, int value, boolean add) {
		if (id >= records.length) {
			int[] grown = new int[id + 1];
			System.arraycopy(records, 0, grown, 0, records.length);
			records = grown;
		}
		records[id] = add ? records[id] + value : value;
	}

	/** A short count, then the records as ints. */
	public void write(DataOutputStream out) throws IOException {
		out.writeShort(records.length);
		for (int i = 0; i < records.length; i++) {
			out.writeInt(records[i]);
		}
	}

	public void read(DataInputStream in) throws IOException {
		records = new int[in.readShort()];
		for (int i = 0; i < records.length; i++) {
			records[i] = in.readInt();
		}
	}
}
