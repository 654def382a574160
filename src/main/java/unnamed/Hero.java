package unnamed;

public final class Hero extends Entity {
  public Hero(String name, String image, short id) {
    super(name, image, id);
  }
  
  /**
   * When the player's direction is 1 and it overlaps this hero's box grown one pixel per side, so
   * touching counts, the step is refused and a scripted walk of this hero ends.
   */
  public final boolean isStepBlocked(byte dir) {
    Selector player = GameState.getInstance().player;
    
    if (player.getDirection() == 1) {
      if (UiUtil.intersects(getX() - 1, getY() - 1, TileMap.tileSize + 2, TileMap.tileSize + 2, player.getX(), player.getY(), TileMap.tileSize, TileMap.tileSize)) {
        if (this.getWalkHold() != 0) {
          this.setWalkHold((byte)0);
          this.endWalk(this.id);
        }

        return true;
      }
    }

    return super.isStepBlocked(dir);
  }
}
