/*
 * Draws a tile map made of a lower layer, an optional overlay and a collision grid, all read by
 * loadMapData, and plans paths over the collision grid. The visible tiles live in an off-screen
 * buffer used as a ring: scrollView repaints only the column or row that scrolling exposes and
 * moves bufferOffsetX and bufferOffsetY, render paints the buffer in four pieces so the ring reads
 * in order, and redrawBuffer or initBuffers repaints it whole. markDirty and drawDirty redraw
 * overlay tiles straight onto the screen. For paths, call setStart and setGoal before searchPath,
 * then read the result with copyPath.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Widget {
  /**
   * Search state: each node is an int[4] of column, row, steps from the start, and that step count
   * plus the Manhattan distance to the goal; current is the node being expanded.
   */
  private Vector openNodes;
  private Vector closedNodes;
  private int[] lastNode;
  private int[] goal;

  private int[] current;
  /**
   * Offsets to the four edge neighbours (left, right, up, down); diagonals are never tried.
   */
  private byte[][] neighbourOffsets;

  private Image buffer;
  private Image tileSheet;
  private Graphics bufferGraphics;

  /* Layer data: lower layer, overlay, collision */
  private byte[] tileIds;
  private byte[] overlayIds;
  private byte[] tileFlags;  
  private byte[] overlayFlags;
  /**
   * Non-zero cells block; searchPath and isBlocked read it, and setCell with layer 2 writes it.
   */
  public byte[] collision;
  /**
   * Allocated only with an overlay, as (cells + 8) / 8 bytes, which leaves room for one bit per
   * cell; a 0 bit marks an overlay cell for drawDirty.
   */
  private byte[] dirty;      

  /* View and map dimensions in tiles */
  private short viewRows;    
  /**
   * Buffer size in tiles: with tileSize 24 the buffer is 264 by 360 pixels, so 11 columns and 15
   * rows.
   */
  private short viewCols;    
  private short mapRows;     
  public short mapCols;     
  public static byte tileSize = 24;  /**< In pixels */
  
  /* Screen buffer dimensions */
  private short bufferWidth;
  private short bufferHeight;
  /**
   * Tiles across one row of the sheet; tile id n is cut from sheet column n % tilesPerRow and row
   * n / tilesPerRow.
   */
  private short tilesPerRow;
  /**
   * Pixel position inside the buffer where map column firstCol and row firstRow begin; scrollView
   * moves these values a tile at a time, wrapping at bufferWidth and bufferHeight.
   */
  private short bufferOffsetX;
  private short bufferOffsetY;

  /* Tile grid coordinates */
  private short firstCol;
  /**
   * First map column and row held in the buffer, kept equal to scroll / tileSize by scrollView and
   * redrawBuffer.
   */
  private short firstRow;
  
  /* Screen clipping region */
  private static short clipX = 0;
  /**
   * These four statics give the screen area the map covers; loadMapData sets them and setClipRect
   * applies them, and because they are static the last loaded map sets them for every instance.
   */
  private static short clipY = 0;
  private static short clipW = 240;
  private static short clipH = 320;

  /**
   * Tile range last passed to markDirty, relative to firstCol and firstRow, with the end
   * exclusive.
   */
  private short regionCol0;
  private short regionRow0;
  private short regionCol1;
  private short regionRow1;
  
  /**
   * Pixel scroll of the view inside the map; centerOn makes these negative to centre a map smaller
   * than the screen.
   */
  public int scrollX = 0;
  public int scrollY = 0;
  
  /**
   * Drops the buffer and the tile sheet; unlike resetBuffers, it does not restore super.sheetPath
   * after unloadImages.
   */
  public final void releaseImages() {
    this.buffer = null;
    this.bufferGraphics = null;
    this.tileSheet = null;
    super.unloadImages();
  }
  
  public final short getMapWidth() {
    return super.width;
  }

  public final short getMapHeight() {
    return super.height;
  }

  /**
   * Frees the images but puts the sheet path back after unloadImages, so that initBuffers can
   * reload the same sheet.
   */
  public final void resetBuffers() {
    this.bufferGraphics = null;
    this.buffer = null;
    this.tileSheet = null;
    String sheetPath = super.sheetPath;
    super.unloadImages();
    super.sheetPath = sheetPath;
  }

  /**
   * Rebuilds the buffer and sheet that resetBuffers dropped, then repaints the whole view, so it
   * must run before render after a reset.
   */
  public final void initBuffers() {
    this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
    this.bufferGraphics = this.buffer.getGraphics();
    this.bufferGraphics.setColor(0);
    String sheetPath = super.sheetPath;
    super.sheetPath = null;
    this.setSheetPath(sheetPath);
    this.tileSheet = super.loadSheet();
    this.redrawBuffer();
  }
  
  public TileMap(String sheetPath, String mapPath) {
    super(sheetPath);
    this.openNodes = new Vector();
    this.closedNodes = new Vector();
    this.neighbourOffsets = new byte[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    this.visible = true;
    // One tile larger than the screen, plus one more tile when the screen size is not a multiple
    // of tileSize: 240 gives 264 pixels, while 320 (remainder 8) gives 312 + 24 + 24 = 360.
    this.bufferWidth = (short)(240 / tileSize * tileSize + tileSize);
    if (240 % tileSize != 0) {
      this.bufferWidth += tileSize;
    }

    this.bufferHeight = (short)(320 / tileSize * tileSize + tileSize);
    if (320 % tileSize != 0) {
      this.bufferHeight += tileSize;
    }

    this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
    this.bufferGraphics = this.buffer.getGraphics();
    this.bufferGraphics.setColor(0);

    this.viewRows = (short)(this.bufferHeight / tileSize);
    if (this.bufferHeight % tileSize != 0) {
      this.viewRows++;
    }

    this.viewCols = (short)(this.bufferWidth / tileSize);
    if (this.bufferWidth % tileSize != 0) {
      this.viewCols++;
    }

    // Nothing is painted into the buffer here; redrawBuffer does that.
    this.tileSheet = super.loadSheet();
    this.tilesPerRow = (short)(this.tileSheet.getWidth() / tileSize);
    this.bufferOffsetX = this.bufferOffsetY = 0;
    this.loadMapData(mapPath);
  }

  /**
   * Seeds the open list with the start node at step 0; searchPath empties the open list whenever
   * it finishes, so this must be called before each search.
   */
  public final void setStart(int col, int row) {
    this.lastNode = new int[]{col, row, 0, 0};
    this.current = this.lastNode;
    this.openNodes.addElement(this.lastNode);
  }

  /**
   * Only the column and row are set; the other goal fields stay 0.
   */
  public final void setGoal(int col, int row) {
    this.goal = new int[4];
    this.goal[0] = col;
    this.goal[1] = row;
  }

  /**
   * Fills dest with the closed nodes in order, as the same int[] objects; after a failed search
   * the closed list is empty.
   */
  public final void copyPath(Vector dest) {
    dest.removeAllElements();

    for (int i = 0; i < this.closedNodes.size(); ++i) {
      dest.addElement(this.closedNodes.elementAt(i));
    }
  }
  
  /* Path search toward the goal; steps == 0 means no depth limit */
  public final boolean searchPath(int steps) {
    int[] child = null;
    // Closed nodes from an earlier search are dropped here, but open nodes are not, so setStart
    // must already have reseeded the open list.
    this.closedNodes.removeAllElements();

    // Stops when the goal is reached or nothing is left to expand; current is taken to sit at
    // index 0 of openNodes, and setStart arranges that for the first pass.
    while (!this.openNodes.isEmpty() && (this.current[0] != this.goal[0] || this.current[1] != this.goal[1])) {
      // With a limit, a node that is already steps moves from the start is closed without being
      // expanded: steps 3 expands depths 0 to 2 only.
      if (this.current[2] < steps || steps == 0) {
        for (int i = 0; i < 4; ++i) {
          int col = this.current[0] + this.neighbourOffsets[i][0];
          int row = this.current[1] + this.neighbourOffsets[i][1];
          boolean valid = false;
          
          // A neighbour must lie on the map, have collision 0 and not already be closed.
          if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && this.collision[row * this.mapCols + col] == 0) {
            valid = true;

            int j;
            int[] path;
            for (j = 0; j < this.closedNodes.size(); ++j) {
              path = (int[])this.closedNodes.elementAt(j);
              if (path[0] == col && path[1] == row) {
                valid = false;
                break;
              }
            }

            if (valid) {
              // Only the last four open entries are compared, so the duplicate check covers the
              // most recently queued entries.
              for (j = this.openNodes.size() - 1; j >= this.openNodes.size() - 4 && j >= 0; --j) {
                path = (int[])this.openNodes.elementAt(j);
                if (path[0] == col && path[1] == row) {
                  valid = false;
                  break;
                }
              }
            }
          }

          if (valid) {
            child = new int[4];
            child[0] = this.current[0] + this.neighbourOffsets[i][0];
            child[1] = this.current[1] + this.neighbourOffsets[i][1];
            child[2] = this.current[2] + 1;
            // Cost is steps plus Manhattan distance: a child at step 3 that is two columns and one
            // row from the goal gets 3 + 2 + 1 = 6.
            child[3] = child[2] + Math.abs(child[0] - this.goal[0]) + Math.abs(child[1] - this.goal[1]);
            this.openNodes.addElement(child);
          }
        }
      }

      // Removes entry 0, which is current, and closes it, so closedNodes records every expanded
      // node in the order it was expanded.
      this.openNodes.removeElementAt(0);
      this.closedNodes.addElement(this.current);
      
      if (!this.openNodes.isEmpty()) {
        // The next current is whatever entry 0 holds after quickSort runs over the open list.
        this.quickSort(this.openNodes, 0, this.openNodes.size() - 1);
        this.current = (int[])this.openNodes.elementAt(0);
      }
    }

    // Goal reached: the goal node is closed too, and the closed list is then trimmed into a chain
    // of neighbouring cells.
    if (this.current[0] == this.goal[0] && this.current[1] == this.goal[1]) {
      this.openNodes.removeAllElements();
      this.closedNodes.addElement(this.current);

      // Walking back from the goal, an entry that is not adjacent to the entry after it is
      // removed: [(0,0),(1,0),(5,5),(2,0)] loses (5,5), leaving (0,0),(1,0),(2,0).
      for(int i = this.closedNodes.size() - 1; i > 0; --i) {
        if (Math.abs(((int[])this.closedNodes.elementAt(i))[0] - ((int[])this.closedNodes.elementAt(i - 1))[0]) 
           + Math.abs(((int[])this.closedNodes.elementAt(i))[1] - ((int[])this.closedNodes.elementAt(i - 1))[1]) > 1) {
          this.closedNodes.removeElementAt(i - 1);
        }
      }

      return true;
    } else {
      // Goal not reached: both lists are emptied, so a following copyPath gives an empty path.
      this.openNodes.removeAllElements();
      this.closedNodes.removeAllElements();
      return false;
    }
  }
  
  private void quickSort(Vector vector, int lo, int hi) {
    int pivot;
    int i;
    int j;
    // Ranges shorter than 8 entries go straight to insertionSort.
    if (hi - lo + 1 < 8) {
      insertionSort(vector, lo, hi);
      return;
    }

    // The pivot is the cost at the middle index, (lo + hi) >> 1 because + binds tighter than >>;
    // it is parked at lo so the scan can start at lo + 1.
    pivot = ((int[])vector.elementAt(lo + hi >> 1))[3];
    swapCost(vector, lo + hi >> 1, lo);
    i = lo + 1;
    j = hi;

    // i moves right past costs no greater than the pivot and j moves left past costs above it;
    // out-of-place pairs are swapped until the two indexes meet.
    while (true) {
      while (i <= j && ((int[])vector.elementAt(i))[3] <= pivot) {
        ++i;
      }

      while (i <= j && ((int[])vector.elementAt(j))[3] > pivot) {
        --j;
      }

      if (i < j) {
        swapCost(vector, i, j);
      }

      if (i >= j) {
        break;
      }
    }

    ((int[])vector.elementAt(lo))[3] = ((int[])vector.elementAt(j))[3];
    ((int[])vector.elementAt(j))[3] = pivot;

    // Each side recurses only while it holds at least 8 entries; smaller sides use insertionSort.
    if (j - lo >= 8) {
      this.quickSort(vector, lo, j - 1);
    } else {
      insertionSort(vector, lo, j - 1);
    }

    if (hi - j >= 8) {
      this.quickSort(vector, j + 1, hi);
    } else {
      insertionSort(vector, j + 1, hi);
    }

  }

  /**
   * Each pass finds the last entry in lo..hi with the smallest cost, swaps that cost into hi, then
   * shrinks hi by one; a range of one entry or none does nothing.
   */
  private static void insertionSort(Vector vector, int lo, int hi) {
    for (; hi > lo; --hi) {
      int min = lo;

      for (int i = lo; i <= hi; ++i) {
        if (((int[])vector.elementAt(i))[3] <= ((int[])vector.elementAt(min))[3]) {
          min = i;
        }
      }

      swapCost(vector, min, hi);
    }

  }

  /**
   * Exchanges the index-3 cost values of entries i and j.
   */
  private static void swapCost(Vector vector, int i, int j) {
    int hold = ((int[])vector.elementAt(i))[3];
    ((int[])vector.elementAt(i))[3] = ((int[])vector.elementAt(j))[3];
    ((int[])vector.elementAt(j))[3] = hold;
  }

  /**
   * Switches to another level: resets the scroll and buffer offsets, reloads the sheet and
   * tilesPerRow, then reads the new map.
   */
  public final void loadLevel(String sheetPath, String mapPath) {
    this.bufferOffsetX = this.bufferOffsetY = 0;
    this.scrollX = this.scrollY = 0;
    this.setSheetPath(sheetPath);
    this.tileSheet = super.loadSheet();
    this.tilesPerRow = (short)(this.tileSheet.getWidth() / tileSize);
    // Clearing every layer first means that a map with two or fewer layers leaves overlayIds and
    // dirty null instead of keeping the previous level's overlay.
    this.tileIds = this.overlayIds = this.collision = this.tileFlags = this.overlayFlags = this.dirty = null;
    this.loadMapData(mapPath);
  }

  public final void update() { 
  }

  /**
   * Changes one cell of layer 0 (lower), 1 (overlay) or 2 (collision); for a visible cell on layer
   * 0 or 1 it then repaints that cell in the buffer with both layers.
   */
  public final void setCell(int layer, int col, int row, int tileId, int flags) {
    switch (layer) {
      case 0:
        this.tileIds[row * this.mapCols + col] = (byte)tileId;
        this.tileFlags[row * this.mapCols + col] = (byte)flags;
        break;
      case 1:
        this.overlayIds[row * this.mapCols + col] = (byte)tileId;
        this.overlayFlags[row * this.mapCols + col] = (byte)flags;
        break;
      case 2:
        // Collision only; the fall-through into default does nothing more.
        this.collision[row * this.mapCols + col] = (byte)tileId;
      default:
        break;
    }

    if (layer != 2 && col >= this.firstCol && col < this.firstCol + this.viewCols && row >= this.firstRow && row < this.firstRow + this.viewRows) {
      tileId = this.tileIds[row * this.mapCols + col];
      int dstX = col - this.firstCol;
      int dstY = row - this.firstRow;
      // Places the cell in the ring buffer: for column firstCol + 10, with bufferOffsetX 48 and
      // width 264, x is (240 + 48) % 264 = 24.
      int tileX = (dstX * tileSize + this.bufferOffsetX) % this.bufferWidth;
      int tileY = (dstY * tileSize + this.bufferOffsetY) % this.bufferHeight;
      this.bufferGraphics.setClip(tileX, tileY, tileSize, tileSize);
      // The old graphic is cleared first, as redrawBuffer does, for id 0 and transparent tiles.
      this.bufferGraphics.fillRect(tileX, tileY, tileSize, tileSize);
      int srcY;
      int srcX;
      if (tileId != 0) {
        // Ids are stored as signed bytes, so negative values are lifted back into 128..255: -1
        // becomes 255.
        if (tileId < 0) {
          tileId += 256;
        }

        // With tilesPerRow 10, id 37 is cut from sheet column 7, row 3.
        srcY = tileId / this.tilesPerRow;
        srcX = tileId % this.tilesPerRow;
        Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.tileFlags[row * this.mapCols + col], tileX, tileY, 20);
      }

      // The overlay, when present, is drawn over the lower tile, reusing tileId for its id.
      if (this.overlayIds != null && (tileId = this.overlayIds[row * this.mapCols + col]) != 0) {
        if (tileId < 0) {
          tileId += 256;
        }

        srcY = tileId / this.tilesPerRow;
        srcX = tileId % this.tilesPerRow;
        Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.overlayFlags[row * this.mapCols + col], tileX, tileY, 20);
      }

    }
  }

  public final void render(Graphics graphics) {
    // Brings the buffer up to date with the scroll before drawing.
    this.scrollView();
    
    // Sub-tile scroll as a negative shift: scrollX 50 gives x -2.
    super.x = (short)(-(this.scrollX % tileSize));
    super.y = (short)(-(this.scrollY % tileSize));
    
    // Part from the offset to the buffer end: with width 264 and offset 48, buffer x 48..263 lands
    // at x onward. Anchor 20 is TOP|LEFT.
    setClipRect(graphics, super.x, super.y, this.bufferWidth - this.bufferOffsetX, this.bufferHeight - this.bufferOffsetY);
    graphics.drawImage(this.buffer, super.x - this.bufferOffsetX, super.y - this.bufferOffsetY, 20);
    
    // The part from buffer x 0 up to the offset wraps round to continue at x + width - offset;
    // with the figures above, it lands 216 pixels right of x.
    setClipRect(graphics, super.x + this.bufferWidth - this.bufferOffsetX, super.y, this.bufferOffsetX, this.bufferHeight - this.bufferOffsetY);
    graphics.drawImage(this.buffer, super.x + this.bufferWidth - this.bufferOffsetX, super.y - this.bufferOffsetY, 20);
    
    // The same wrap downward: buffer rows above bufferOffsetY are drawn below the first part.
    setClipRect(graphics, super.x, super.y + this.bufferHeight - this.bufferOffsetY, this.bufferWidth - this.bufferOffsetX, this.bufferOffsetY);
    graphics.drawImage(this.buffer, super.x - this.bufferOffsetX, super.y + this.bufferHeight - this.bufferOffsetY, 20);
        
    // The corner piece, wrapped both ways; setClipRect also clips each draw to the map's screen
    // area.
    setClipRect(graphics, super.x + this.bufferWidth - this.bufferOffsetX, super.y + this.bufferHeight - this.bufferOffsetY, this.bufferOffsetX, this.bufferOffsetY);
    graphics.drawImage(this.buffer, super.x + this.bufferWidth - this.bufferOffsetX, super.y + this.bufferHeight - this.bufferOffsetY, 20);
    
    // Leaves the full 240 by 320 screen clip in place for later drawing.
    graphics.setClip(0, 0, 240, 320);
  }
  
  /**
   * Marks the overlay cells under a rectangle given in map pixels for drawDirty by clearing their
   * bits; it does nothing when there is no overlay.
   */
  final void markDirty(int x, int y, int w, int h) {
    if (this.overlayIds != null) {
      this.regionCol0 = (short)(x / tileSize);
      this.regionRow0 = (short)(y / tileSize);
      // The end rounds up so partly touched tiles are covered: x 30 with w 24 gives columns 1 up
      // to 3, so cells 1 and 2.
      this.regionCol1 = (short)((x + w) / tileSize);
      if ((x + w) % tileSize != 0) {
        ++this.regionCol1;
      }

      this.regionRow1 = (short)((y + h) / tileSize);
      if ((y + h) % tileSize != 0) {
        ++this.regionRow1;
      }

      // Turned into view-relative bounds; the loop adds firstCol and firstRow back, so it still
      // visits map cells.
      this.regionCol0 -= this.firstCol;
      this.regionRow0 -= this.firstRow;
      this.regionCol1 -= this.firstCol;
      this.regionRow1 -= this.firstRow;

      for (short row = this.regionRow0; row < this.regionRow1; ++row) {
        for (short col = this.regionCol0; col < this.regionCol1; ++col) {
          int index;
          // Only in-range cells with a non-zero overlay are marked.
          if ((index = (row + this.firstRow) * this.mapCols + (col + this.firstCol)) >= 0 && index < this.overlayIds.length && this.overlayIds[index] != 0) {
            UiUtil.setBit(this.dirty, index, 0);
          }
        }
      }

    }
  }

  /**
   * Draws straight onto graphics each visible overlay cell whose bit is 0, then sets that bit to
   * 1, so the cell is not drawn again until markDirty clears it.
   */
  public final void drawDirty(Graphics graphics) {
    if (this.overlayIds != null) {
      // Same sub-tile shift as render, so these tiles line up with the buffer image.
      super.x = (short)(-(this.scrollX % tileSize));
      super.y = (short)(-(this.scrollY % tileSize));

      for (int row = 0; row < this.viewRows; ++row) {
        for (int col = 0; col < this.viewCols; ++col) {
          int index;
          if ((index = (row + this.firstRow) * this.mapCols + (col + this.firstCol)) < this.overlayIds.length && index >= 0 && !UiUtil.getBit(this.dirty, index)) {
            int i = this.overlayIds[index];
            if (i != 0) {
              if (i < 0) {
                i += 256;
              }

              int srcY = i / this.tilesPerRow;
              int srcX = i % this.tilesPerRow;
              // Screen position comes from the view column and row, not from the ring buffer.
              int x = super.x + col * tileSize;
              int y = super.y + row * tileSize;
              setClipRect(graphics, x, y, tileSize, tileSize);
              Effects.drawTile(graphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.overlayFlags[index], x, y, 20);
              UiUtil.setBit(this.dirty, index, 1);
            }
          }
        }
      }

    }
  }

  /**
   * Repaints the whole buffer from the current scroll, places firstCol and firstRow at its
   * top-left, and drops any ring offset.
   */
  public final void redrawBuffer() {
    this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
    short startCol = this.firstCol = (short)(this.scrollX / tileSize);
    short startRow = this.firstRow = (short)(this.scrollY / tileSize);
    this.bufferOffsetX = this.bufferOffsetY = 0;
    // Local counts shadow the fields and are cut at the map edge: with 40 map rows and firstRow
    // 30, only 10 rows are drawn.
    int viewRows = this.viewRows;
    if (startRow + viewRows > this.mapRows) {
      viewRows = this.mapRows - startRow;
    }

    int viewCols = this.viewCols;
    if (startCol + viewCols > this.mapCols) {
      viewCols = this.mapCols - startCol;
    }

    for (int row = 0; row < viewRows; ++row) {
      for (int col = 0; col < viewCols; ++col) {
        int index = (row + startRow) * this.mapCols + (col + startCol);
        
        if (index < this.tileIds.length && index >= 0) {
          // Masking with 255 reads the byte as 0..255; id 0 is filled with the black set above
          // instead of being drawn.
          int tileId = this.tileIds[index] & 255;
          int x = col * tileSize;
          int y = row * tileSize;
          this.bufferGraphics.setClip(x, y, tileSize, tileSize);

          if (tileId >= 0) {
            if (tileId > 0) {
              int srcY = tileId / this.tilesPerRow;
              int srcX = tileId % this.tilesPerRow;
              Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.tileFlags[(row + startRow) * this.mapCols + (col + startCol)], x, y, 20);
            } else {
              this.bufferGraphics.fillRect(x, y, tileSize, tileSize);
            }
          }

          int cellId;
          // Overlay ids above 0 are drawn over the lower tile.
          if (this.overlayIds != null && (cellId = this.overlayIds[(row + startRow) * this.mapCols + (col + startCol)] & 255) > 0) {
            int srcY = cellId / this.tilesPerRow;
            int srcX = cellId % this.tilesPerRow;
            Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.overlayFlags[(row + startRow) * this.mapCols + (col + startCol)], x, y, 20);
          }
        }
      }
    }
  }
    
  /**
   * Sets the scroll so the tile at centerX, centerY sits mid-screen, clamped to the map, or
   * centres a map that is smaller than the screen.
   */
  public final void centerOn(int centerX, int centerY) {
    if (super.width > 240) {
      // Moves the tile middle to the screen middle: centerX 500 on a map 960 wide gives 500 + 12 -
      // 120 = 392, which is kept within 0..720.
      this.scrollX = centerX + (tileSize >> 1) - 120;
      if (this.scrollX + 240 > super.width) {
        this.scrollX = super.width - 240;
      }

      if (this.scrollX < 0) {
        this.scrollX = 0;
      }
    } else {
      // A narrow map gets a negative scroll of half the spare width: width 192 gives -48 >> 1 =
      // -24.
      this.scrollX = (short)(-(240 - super.width) >> 1);
    }

    if (super.height > 320) {
      this.scrollY = centerY + (tileSize >> 1) - 160;
      if (this.scrollY + 320 > super.height) {
        this.scrollY = super.height - 320;
      }

      if (this.scrollY < 0) {
        this.scrollY = 0;
      }
    } else {
      this.scrollY = (short)(-(320 - super.height) >> 1);
    }

  }

  /**
   * When the first visible column or row changes, only the column or row coming into view is
   * painted, into the buffer slot the leaving one held; each call paints at most one column and
   * one row.
   */
  public final void scrollView() {
    short nextCol = (short)(this.scrollX / tileSize);
    short nextRow = (short)(this.scrollY / tileSize);
    if (nextCol != this.firstCol || nextRow != this.firstRow) {
      // tileRow here holds the map column to paint, or -1 for none.
      int tileRow = -1;
      if (nextCol < this.firstCol) {
        // Scrolling left: the offset steps back one tile, wrapping below 0, and the new leftmost
        // column is painted at that slot.
        this.bufferOffsetX -= tileSize;
        if (this.bufferOffsetX < 0) {
          this.bufferOffsetX += this.bufferWidth;
        }
      }

      short tileX = this.bufferOffsetX;
      int tileY = this.bufferOffsetY;
      if (nextCol < this.firstCol) {
        tileRow = this.firstCol = nextCol;
      } else if (nextCol > this.firstCol) {
        // Scrolling right: the column entering at the right edge is painted into the slot of the
        // leaving leftmost column; moving from firstCol 3 with offset 0, column 3 + 11 = 14 goes
        // to buffer x 0, and the offset then becomes 24.
        tileRow = nextCol + this.viewCols - 1;
      }

      int row;
      int col;
      int mapIndex;
      if (tileRow != -1) {
        for (row = 0; row < this.viewRows; ++row) {
          if ((mapIndex = (row + this.firstRow) * this.mapCols + tileRow) < this.tileIds.length && mapIndex >= 0) {
            // In these loops col holds the tile id.
            col = this.tileIds[mapIndex] & 255;
            this.bufferGraphics.setClip(tileX, tileY, tileSize, tileSize);
            if (col >= 0) {
              if (col > 0) {
                int srcY = col / this.tilesPerRow;
                int srcX = col % this.tilesPerRow;
                Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.tileFlags[mapIndex], tileX, tileY, 20);
              } else {
                this.bufferGraphics.fillRect(tileX, tileY, tileSize, tileSize);
              }
            }

            int cellId;
            if (this.overlayIds != null && (cellId = this.overlayIds[mapIndex] & 255) > 0) {
              short srcY = (short)(cellId / this.tilesPerRow);
              short srcX = (short)(cellId % this.tilesPerRow);
              Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.overlayFlags[mapIndex], tileX, tileY, 20);
            }
          }

          // Walks down the buffer column, wrapping at bufferHeight.
          tileY = (tileY + tileSize) % this.bufferHeight;
        }
      }

      if (nextCol > this.firstCol) {
        this.firstCol = nextCol;
        this.bufferOffsetX += tileSize;
        this.bufferOffsetX %= this.bufferWidth;
      }

      // The same steps for rows, with tileRow now a map row and the loop running over viewCols.
      tileRow = -1;
      if (nextRow < this.firstRow) {
        this.bufferOffsetY -= tileSize;
        if (this.bufferOffsetY < 0) {
          this.bufferOffsetY += this.bufferHeight;
        }
      }

      tileX = this.bufferOffsetX;
      tileY = this.bufferOffsetY;
      if (nextRow < this.firstRow) {
        tileRow = this.firstRow = nextRow;
      } else if (nextRow > this.firstRow) {
        tileRow = nextRow + this.viewRows - 1;
      }

      if (tileRow != -1) {
        for (row = 0; row < this.viewCols; ++row) {
          if ((mapIndex = tileRow * this.mapCols + (this.firstCol + row)) < this.tileIds.length && mapIndex >= 0) {
            col = this.tileIds[mapIndex] & 255;
            this.bufferGraphics.setClip(tileX, tileY, tileSize, tileSize);
            if (col >= 0) {
              if (col > 0) {
                int srcY = col / this.tilesPerRow;
                int srcX = col % this.tilesPerRow;
                Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.tileFlags[tileRow * this.mapCols + (this.firstCol + row)], tileX, tileY, 20);
              } else {
                this.bufferGraphics.fillRect(tileX, tileY, tileSize, tileSize);
              }
            }

            if (this.overlayIds != null) {
              short cellId;
              if ((cellId = this.overlayIds[mapIndex]) < 0) {
                cellId += 256;
              }

              if (cellId > 0) {
                short srcY = (short)(cellId / this.tilesPerRow);
                short srcX = (short)(cellId % this.tilesPerRow);
                Effects.drawTile(this.bufferGraphics, this.tileSheet, srcX * tileSize, srcY * tileSize, tileSize, tileSize, this.overlayFlags[tileRow * this.mapCols + (this.firstCol + row)], tileX, tileY, 20);
              }
            }
          }

          // Walks across the buffer row, wrapping at bufferWidth.
          tileX = (short)((tileX + tileSize) % this.bufferWidth);
        }
      }

      if (nextRow > this.firstRow) {
        this.firstRow = nextRow;
        this.bufferOffsetY += tileSize;
        this.bufferOffsetY %= this.bufferHeight;
      }

    }
  }

  /**
   * Converts the pixel point to a tile; a point off the map counts as blocked.
   */
  public final boolean isBlocked(int x, int y) {
    int col = x / tileSize;
    int row = y / tileSize;
    if (col < this.mapCols && row < this.mapRows && col >= 0 && row >= 0) {
      return this.collision[row * this.mapCols + col] != 0;
    } else {
      return true;
    }
  }

  /**
   * True when a tile-sized box at pixel x, y lies wholly within the map.
   */
  public final boolean isInside(int x, int y) {
    return x >= 0 && y >= 0 && x + tileSize <= super.width && y + tileSize <= super.height;
  }
  
  /**
   * Reads the map file: int columns, int rows, a layer count byte and one skipped byte, then per
   * cell the lower ids and flags, the overlay ids and flags when there are more than 2 layers, and
   * collision; after that come the sprite paths and the sprite placements.
   */
  private void loadMapData(String mapPath) {
    DataReader dataReader = new DataReader();
    dataReader.open(mapPath);
    this.mapCols = (short)dataReader.readInt();
    this.mapRows = (short)dataReader.readInt();
    // The map size in pixels goes into super.width and super.height, which getMapWidth, centerOn
    // and isInside use.
    super.height = (short)(this.mapRows * tileSize);
    super.width = (short)(this.mapCols * tileSize);
    byte layerCount = dataReader.readByte();
    dataReader.readByte();
    int numCells = this.mapRows * this.mapCols;

    // Load lower layer tile arrangement
    this.tileIds = new byte[numCells];
    this.tileFlags = new byte[numCells];
    dataReader.readBytes(this.tileIds, numCells);
    dataReader.readBytes(this.tileFlags, numCells);

    // Load overlay layer
    if (layerCount > 2) {
      this.overlayIds = new byte[numCells];
      dataReader.readBytes(this.overlayIds, numCells);
      this.overlayFlags = new byte[numCells];
      dataReader.readBytes(this.overlayFlags, numCells);
      this.dirty = new byte[(numCells + 8) / 8];
    }

    // Load collision map
    this.collision = new byte[numCells];
    dataReader.readBytes(collision, numCells);
  
    // Load sprites
    short numSpritePaths;
    if ((numSpritePaths = dataReader.readShort()) != 0) {
      String[] spritePaths = new String[numSpritePaths];
      for (int i = 0; i < numSpritePaths; ++i) {
        spritePaths[i] = dataReader.readString();
      }
      
      int numSprites = dataReader.readShort();
      for (int j = 0; j < numSprites; ++j) {
        int spriteX = dataReader.readShort();
        int spriteY = dataReader.readShort();
        // Each sprite record is five shorts: x, y, an index into the path table, a start frame,
        // and a value used as frame time for kind 3 and as speed otherwise.
        String path = spritePaths[dataReader.readShort()];
        int animIndex = dataReader.readShort();
        int otherParam = dataReader.readShort();
        Sprite sprite = new Sprite(path, -1, (short)0, 1);
        sprite.setActive(true);
        sprite.setFrame((short)animIndex);
        if (sprite.getKind() == 3) {
          sprite.setNextFrameTime(otherParam);
        } else {
          sprite.setSpeed((short)otherParam);
        }

        sprite.setPosition(spriteX, spriteY);
        // Sprites go into GameState's shared list, not into this map.
        GameState.getInstance().sprites.addElement(sprite);
      }
    }

    dataReader.close();
    // The clip area is the map centred on the 240 by 320 screen and cut to fit it: width 192 gives
    // x 24 and width 192, while width 960 gives x 0 and width 240.
    if ((clipX = (short)(240 - super.width >> 1)) < 0) {
        clipX = 0;
    }

    if ((clipY = (short)(320 - super.height >> 1)) < 0) {
        clipY = 0;
    }

    if ((clipW = (short)(clipX + super.width)) > 240) {
        clipW = 240;
    }

    clipW -= clipX;
    if ((TileMap.clipH = (short)(clipY + super.height)) > 320) {
        TileMap.clipH = 320;
    }

    TileMap.clipH -= clipY;
  }

  /**
   * Intersects the rectangle with the static clip area before setting it on graphics.
   */
  private static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
    int right = x + w;
    int bottom = y + h;

    if (x < clipX) {
        x = clipX;
    }

    if (y < clipY) {
        y = clipY;
    }

    if (right > clipX + clipW) {
        right = clipX + clipW;
    }

    if (bottom > clipY + clipH) {
        bottom = clipY + clipH;
    }

    graphics.setClip(x, y, right - x, bottom - y);
  }
}
