/*
 * Drives the player's selector tile each update, and only while the GameState script queue is
 * empty, control is enabled, the status is 1 and the entity is active. When needsRecalc is set, it
 * tests the tile against each enabled hotspot Region and records the first scripted match as
 * GameState's pending transition. It then finds the other active Hero overlapping it most, keeps
 * that Hero's marker running and stores its id in targetId. Key 16 turns both entities to face
 * each other and queues the target's talk script; the position is mirrored into
 * Mouse.mouseX/mouseY.
 */
package unnamed;

import java.util.Vector;

/**
 * Player-controlled entity that triggers hotspots it walks into and
 * interacts with the actor it stands next to.
 */

public final class Selector extends Entity {

	public static byte characterId;
	
	/**
	 * Each placement also copies the coordinates into Mouse.mouseX and Mouse.mouseY, so the
	 * pointer follows the selector.
	 */
	public final void setPosition(int x, int y){
  	super.setPosition(x, y);
  	Mouse.mouseX = (short)x;
  	Mouse.mouseY = (short)y;
  }	

	/**
	 * Id of the Hero whose marker is running, or -1 when there is none; every path that changes it
	 * first stops the old marker.
	 */
	private short targetId = -1;
	/**
	 * Id of the region last entered, or -1 after an update that matched no region.
	 */
	private byte lastRegionId;
    
  /**
   * Creates a new instance of Selector
   */
  public Selector(String name) {
    super("", name, (short)0);
    setMode((byte)1);
  } 
    
  public final void update() {
  	super.update();
  	CyclicList scriptQueue = GameState.getInstance().scriptQueue;
  	// A non-empty script queue suspends all of this, including the target search and key handling.
  	if(scriptQueue.items.size() == 0 && Entity.controlEnabled && getStatus() == 1 && isActive()){
      if(needsRecalc){
  			// The flag is cleared before the checks, so hotspots are tested once per recalculation
  			// request rather than on every frame.
  			needsRecalc = false;
  			{
  				Selector ex = this;
  	  	
  	  		Vector hotspots = GameState.getInstance().hotspots;
  	
  		  	boolean inTransition = false;
  	
  		  	short fx = 0;
  		  	short fy = 0;
  		  	short sx = 0;
  		  	short sy = 0;
  		  	
  		  	// two probe points just beyond the edge being faced
  	  		switch(ex.direction) {
						// For example, facing up at (32,48) with tileSize 16 gives probes (33,47)
						// and (47,47), one pixel above the tile and one pixel in from each side.
						case 0: // up
						case 2: // down
							fx = (short)(ex.getX() + 1);
							if(ex.direction == 0)
								fy = (short)(ex.getY() - 1);
							else
								fy = (short)(ex.getY() + TileMap.tileSize + 1);
								
							sx = (short)(ex.getX() + TileMap.tileSize - 1);
							sy = fy;
							break;
						case 1: // right
						case 3: // left
							fy = (short)(ex.getY() + 1);
							if(ex.direction == 3)
								fx = (short)(ex.getX() - 1);
							else
								fx = (short)(ex.getX() + TileMap.tileSize + 1);
								
							sy = (short)(ex.getY() + TileMap.tileSize - 1);
							sx = fx;
						break;
  	  		}
  	
  		  	for(int i = 0; i < hotspots.size(); i++){
  		  		Region region;
  		  		if((region = (Region)(hotspots.elementAt(i))).enabled){
  		  			boolean val = false;
  		  			switch(region.type){
  		  			case 0: // whole tile inside the region
  			  			// Type 0 needs both inset corners, (x+1,y+1) and (x+size-1,y+size-1),
  			  			// inside the region.
  			  			if(UiUtil.intersects(ex.getX() + 1, ex.getY() + 1, region.left, region.top, region.getWidth(), region.getHeight()))
  			  				if(UiUtil.intersects(ex.getX() + TileMap.tileSize - 1, ex.getY() + TileMap.tileSize - 1, region.left, region.top, region.getWidth(), region.getHeight()))
  					  	  			val = true;
  		  			break;
  		  			case 1: // either probe point in front
  			  			if(UiUtil.intersects(fx, fy, region.left, region.top, region.getWidth(), region.getHeight()))
  			  				val = true;
  			  			else if(UiUtil.intersects(sx, sy, region.left, region.top, region.getWidth(), region.getHeight()))
  			  				val = true;
  		  			break;
  		  			case 2: // tile centre
  			  			if(UiUtil.intersects((ex.getX() + (TileMap.tileSize >> 1)), ex.getY() + (TileMap.tileSize >> 1), region.left, region.top, region.getWidth(), region.getHeight()))
  			  				val = true;
  		  			break;
  		  			}
  		
  			  		if(val){
  			  			inTransition = true;
  			  			// lastRegionId is the region last entered, so standing in the same region does
  			  			// not queue its action again until the entity leaves every region.
  			  			if(region.id != ex.lastRegionId){
  			  				ex.lastRegionId = region.id;
  	  			 			if(region.script != null){
  	  	  						GameState.getInstance().transitionPending = true;
  	  	  						GameState.getInstance().pendingTransition = region;
  	  	  						// stop highlighting the current target
  	  	  						if(ex.targetId != -1){
  					  					Entity target;
  					  					if((target = GameState.getInstance().findSprite(ex.targetId)) != null)
  					  						target.marker.setRunning(false);
  					  					ex.targetId = -1;
  	  	  						}
  	  	  					}
  			  			}
  		  	  			// Stops at the first matching region, so regions earlier in the hotspots
  		  	  			// vector take priority when several overlap.
  		  	  			break;
  		  			}
  		  		}
  		  	}
  		  		
  		  	// Only the lastRegionId reset depends on this test; the pointer update below always runs.
  		  	if(!inTransition)
  	  			ex.lastRegionId = -1;
  				Mouse.mouseX = x;
  				Mouse.mouseY = y;
  			}
  		}
  			{
  				// find the actor overlapping most with this one
  				Selector ex = this;
  				
  		  	int greatestOverlap = 0;
  		  	short collId = -1;
  		  	short x0 = ex.getX();
  		  	short y0 = ex.getY();
  			byte w0 = TileMap.tileSize;
  		  	byte h0 = TileMap.tileSize;
  			int x1 = 0;
  			int y1 = 0;
  		  	// Each Hero's box starts one pixel before its tile and is two pixels wider and taller,
  		  	// so a Hero on a neighbouring tile can still register.
  		  	int w1 = TileMap.tileSize + 2;
  		  	int h1 = TileMap.tileSize + 2;
  	
  		  	
  		  	
  		  	for(int i = 0; i < GameState.getInstance().sprites.size(); i++){
  		  		Widget r;
  		  		if((r = (Widget)(GameState.getInstance().sprites.elementAt(i))) instanceof Hero && r.isActive()){
  		  			Hero r0;
  		  			if((r0 = ((Hero)r)).id != ex.id){
  		  				x1 = r0.getX() - 1;
  		  				y1 = r0.getY() - 1;
  		  	
  		  				if(UiUtil.intersects(x0, y0, w0, h0, x1, y1, w1, h1)){
  		  					int overlap;
  		  					// The comparison is strictly greater, so ties keep the Hero found
  		  					// first and a zero overlap is never chosen.
  		  					if((overlap = UiUtil.overlapArea(x0, y0, w0, h0, x1, y1, w1, h1)) > greatestOverlap){
  		  						greatestOverlap = overlap;
  		  						collId = r0.id;
  		  					}
  		  				}
  		  			}
  		  		}
  		  	}
  		  	if(collId != -1){
  				// A new target stops the old target's marker and starts the new one from frame 1;
  				// an unchanged target is left alone.
  				if(collId != ex.targetId){
  		  			if(ex.targetId != -1){
  		  				Entity target;
  					  	if((target = GameState.getInstance().findSprite(ex.targetId)) != null)
  		  					target.marker.setRunning(false);
  		  			}
  					ex.targetId = collId;
  					Entity target;
  		  			(target = GameState.getInstance().findSprite(ex.targetId)).marker.setFrame(1);
  					target.marker.setRunning(true);
  		  		}
  	  		}else{
  		  		if(ex.targetId != -1){
  		  			Entity target;
  		  			if((target = GameState.getInstance().findSprite(ex.targetId)) != null)
  		  				target.marker.setRunning(false);
  					ex.targetId = -1;
  		  		}	        	              		
  	  		}
  			}
      // The key is consumed even when the target has no talk script.
      if(targetId != -1 && KeyInput.getKey() == 16){
        Hero actor;
        if((actor = (Hero)(GameState.getInstance().findSprite(targetId))).talkScript != null){
            // calculate relative location between objects
            int deltaX = (this.x - actor.getX());
            int deltaY = (this.y - actor.getY());
              
            // calculate appropriate direction of each individual
            byte thisDirection = 0;
            byte thatDirection = 0;
            
            // Horizontal facing wins only when |deltaX| is strictly larger; ties face vertically.
            // For example, this at (32,48) and the actor at (48,48) give deltaX -16 and deltaY 0,
            // so this faces 1 and the actor faces 3.
            if(Math.abs(deltaX) > Math.abs(deltaY)){
              if(deltaX < 0){
                thisDirection = 1;
                thatDirection = 3;
              }
              else{
                thisDirection = 3;
                thatDirection = 1;
              }
            }
            else{
              if(deltaY < 0){
                thisDirection = 2;
                thatDirection = 0;
              }
              else{
                thisDirection = 0;
                thatDirection = 2;
              }
            }
            
            if(thisDirection != this.direction){
              // The previous direction is saved and facingChanged is raised only when the facing
              // actually changes.
              this.lastFacing = this.direction;
	          this.setDirection(thisDirection);
				        this.facingChanged = true;
            }
            if(thatDirection != actor.direction){
              actor.lastFacing = actor.direction;
	          actor.setDirection(thatDirection);
				        actor.facingChanged = true;
            }
            
            // Queuing the talk script makes the script queue non-empty, which pauses this update
            // until it drains, so the marker is stopped and the target is cleared first.
            actor.marker.setRunning(false);
            targetId = -1;
            
            GameState.getInstance().queueCommands(actor.talkScript, false);
        }
        KeyInput.consumeKey();
      }
  	}
  }
}
