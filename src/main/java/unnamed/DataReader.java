package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reader over a resource. Strings are readUTF strings; a short array is a short count and
 * the shorts; a script is a byte row count (0 for none), then per row a byte column count and the
 * strings of the row. A read past the end or a broken stream throws an unchecked exception.
 */
public final class DataReader {
	/** Left at true for scene, map and event data; help and news texts set it false. */
	public boolean encoded = true;
	private DataInputStream in;

	public DataReader() {
	}

	/** Opens a resource; false when it is missing. */
	public boolean open(String path) {
		final InputStream is = getClass().getResourceAsStream(path);
		if (is == null) {
			return false;
		}
		in = new DataInputStream(is);
		return true;
	}

	public String readString() {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public short[] readShortArray() {
		final short[] a = new short[readShort()];
		for (int i = 0; i < a.length; i++) {
			a[i] = readShort();
		}
		return a;
	}

	public String[][] readScript() {
		final int rows = readByte() & 0xff;
		if (rows == 0) {
			return null;
		}
		final String[][] script = new String[rows][];
		for (int i = 0; i < rows; i++) {
			script[i] = new String[readByte() & 0xff];
			for (int j = 0; j < script[i].length; j++) {
				script[i][j] = readString();
			}
		}
		return script;
	}

	public void readBytes(byte[] dst, int n) {
		try {
			in.readFully(dst, 0, n);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Closes the resource; a reader whose open failed closes quietly. */
	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}
	}
}
