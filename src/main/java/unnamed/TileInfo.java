package unnamed;

/**
 * This class contains information that pertains to tile environments.
 */

public final class TileInfo {
  
  public short index;
  
  public String name;
  
  /**
   * Parallel arrays: entry i of xs, ys, ws and hs describes one rectangle.
   */
  public short[] xs;
  public short[] ys;
  public short[] ws;
  public short[] hs;
  
  public TileInfo(short index, String name, short[] xs, short[] ys, short[] ws, short[] hs) {
    this.index = index;
    this.name = name;
    this.xs = xs;
    this.ys = ys;
    this.ws = ws;
    this.hs = hs;
  }
}
