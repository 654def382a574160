/*
 * Holds items in a Vector, read back as string arrays, with a cursor that wraps at both ends, so
 * next cycles through them in either direction, while poll takes items from the front.
 */
package unnamed;

import java.util.Vector;

public final class CyclicList {
  public Vector items;
  int cursor = 0;

  public CyclicList() {
    this.items = new Vector();
  }

  public final void insertAt(String[] what, int where) {
    this.items.insertElementAt(what, where);
  }

  public final void add(Object what) {
    this.items.addElement(what);
  }
  
  public final void clear() {
    this.items.removeAllElements();
    this.cursor = 0;
  }
  
  public final String[] poll() {
    String[] item = null;
    if (this.items.size() > 0) {
      item = (String[])this.items.elementAt(0);
      this.items.removeElementAt(0);
    }

    return item;
  }
  
  /**
   * Stepping back from 0 goes to the last index, and stepping forward past the last goes to 0:
   * with 3 items, 2 forward gives 0.
   */
  public final void move(boolean forward) {
    if (!forward) {
      if (--this.cursor >= 0) {
        return;
      }
      
      this.cursor = this.items.size() - 1;
      return;
    }

    if (++this.cursor < this.items.size()) {
      return;
    }
    
    this.cursor = 0;
  }

  public final String[] next(boolean forward) {
    String[] item = (String[])this.items.elementAt(this.cursor);
    this.move(forward);
    return item;
  }
}
