package unnamed;

public final class Hero extends Entity {
  public Hero(String sheetPath, String itemSheetPath, short slotIndex) {
    super(sheetPath, itemSheetPath, slotIndex);
  }
  
  /**
   * When the player's direction is 1 and it overlaps this hero's box grown one pixel per side, so
   * touching counts, the key is consumed and any held item dropped.
   */
  public final boolean onKeyPressed(byte key) {
    GameState gameState = GameState.getInstance();
    Selector player = gameState.player;
    Widget widget = player;
    
    if (player.getDirection() == 1) {
      Entity entity = this;
      if (UiUtil.intersects(entity.getX() - 1, entity.getY() - 1, TileMap.tileSize + 2, TileMap.tileSize + 2, widget.getX(), widget.getY(), TileMap.tileSize, TileMap.tileSize)) {
        if (this.getHeldItem() != 0) {
          this.setHeldItem((byte)0);
          this.dropItem(this.id);
        }

        return true;
      }
    }

    return super.onKeyPressed(key);
  }
}
