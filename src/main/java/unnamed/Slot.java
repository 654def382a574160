/*
 * Pairs an index, cut to a short, with an initially empty Vector of entries.
 */
package unnamed;

import java.util.Vector;

final class Slot {
  public short index;
  public Vector entries;

  public Slot(int index) {
    this.index = (short)index;
    this.entries = new Vector();
  }
}
