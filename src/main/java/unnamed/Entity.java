package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A figure that walks the tile map one tile at a time. Directions are 0 up, 1 right, 2 down and
 * 3 left; the animation shown is stance * 4 + direction. Status 1 stands on a tile, 2 is inside a
 * step of speed pixels per tick. Modes: 0 stands; 1 walks by the held keys in moveKeys; 2 patrols
 * (moveType 0 follows patrolPath in a loop, 1 takes random steps); 3 walks the waypoints given by
 * setPath while the script waits; 4 takes one step forward. Paths are "col,row" tile waypoints.
 */
public class Entity extends AnimObject {
	/** Off while any script lock is held; the player walks and talks only while it is on. */
	public static boolean controlEnabled = true;
	/** The key code for each direction, up, right, down, left; 0 disables one. */
	public static byte[] moveKeys = { 1, 8, 2, 4 };
	private static final int[] STEP_X = { 0, 1, 0, -1 };
	private static final int[] STEP_Y = { -1, 0, 1, 0 };

	public short id;
	public String name;
	public byte direction;
	public byte lastFacing;
	/** Set when a talk turned the entity; a figure that does not walk by keys turns back to lastFacing afterwards. */
	public boolean facingChanged;
	/** Set when the entity arrives on a tile or turns, so the player's hotspot scan runs once. */
	public boolean needsRecalc;
	public byte speed = 4;
	public byte stepCount;
	/** A toggled entity blocks no one; for the player, SceneObjects also stop noticing it. */
	public boolean toggled;
	public byte stance;
	/** The layer mode: 0 drawn with the map, 2 above the map's top layer; 1 and 3 hold for one scene. */
	public byte layerMode;
	public byte moveType;
	/** Waypoints for mode 2, rows of "col", "row" text (UiUtil.parseTable of "c,r/c,r"). */
	public String[][] patrolPath;
	public AnimObject overlay;
	/** The marker drawn over the figure while the player can talk to it. */
	public AnimObject marker;
	public String[][] talkScript;
	private String[][] script;
	private byte status = 1;
	private byte mode;
	private byte returnMode;
	private String[][] path;
	private int pathIndex;
	private byte walkHold;
	private int overlayTime;
	private final Vector route = new Vector();

	/** name is the scene file's name for the figure, image the name of its animation resource. */
	public Entity(String name, String image, short id) {
		super(image);
		this.name = name;
		this.id = id;
		overlay = new AnimObject("98");
		overlay.setVisible(false);
		marker = new AnimObject("99");
		marker.setRunning(false);
	}

	public void setDirection(byte direction) {
		this.direction = direction;
		setAnimation(stance * 4 + direction);
	}

	public byte getDirection() {
		return direction;
	}

	public void setAction(byte action) {
		stance = action;
		setAnimation(stance * 4 + direction);
	}

	public byte getStatus() {
		return status;
	}

	/** Entering a walk (modes 3 and 4) keeps the mode to return to when it ends. */
	public void setMode(byte mode) {
		if ((mode == 3 || mode == 4) && this.mode != 3 && this.mode != 4) {
			returnMode = this.mode;
		}
		this.mode = mode;
	}

	/** Waypoints for mode 3, rows like patrolPath; the script waits (one busy hold) until the last one is reached. */
	public void setPath(String[][] path) {
		this.path = path;
		pathIndex = 0;
		if (walkHold == 0) {
			walkHold = 1;
			GameState.getInstance().pushBusy();
		}
	}

	public byte getWalkHold() {
		return walkHold;
	}

	public void setWalkHold(byte walkHold) {
		this.walkHold = walkHold;
	}

	/** Ends the scripted walk of entity id: its path is dropped, its mode returns and the waiting script goes on. */
	public void endWalk(int id) {
		Entity entity = GameState.getInstance().findSprite(id);
		entity.path = null;
		entity.mode = entity.returnMode;
		GameState.getInstance().popBusy();
	}

	public void setLayerMode(byte layerMode) {
		this.layerMode = layerMode;
	}

	public byte getLayerMode() {
		return layerMode;
	}

	/** A placement state from a Layer: 0 takes the entity out of the scene, n > 0 shows it with action n - 1. */
	public void applyState(byte state) {
		setActive(state != 0);
		setVisible(state != 0);
		if (state != 0) {
			setAction((byte) (state - 1));
		}
	}

	/** Commands the entity queues once, on its first update in the scene. */
	public void setScript(String[][] script) {
		this.script = script;
	}

	/** Hides the overlay after n ticks; 0 keeps it. */
	public void setOverlayTime(int n) {
		overlayTime = n;
	}

	/** Puts a walking entity on the tile it was stepping to. */
	public void stop() {
		if (status == 2) {
			setPosition(x + STEP_X[direction] * speed * stepCount, y + STEP_Y[direction] * speed * stepCount);
			stepCount = 0;
			status = 1;
			needsRecalc = true;
		}
	}

	/**
	 * Asked before each step in direction dir; true refuses it: the tile ahead is blocked on the map
	 * or another active entity that is not toggled stands on it.
	 */
	public boolean isStepBlocked(byte dir) {
		int tx = x + STEP_X[dir] * TileMap.tileSize;
		int ty = y + STEP_Y[dir] * TileMap.tileSize;
		GameState state = GameState.getInstance();
		if (state.mapView.isBlocked(tx, ty)) {
			return true;
		}
		for (int i = 0; i < state.sprites.size(); i++) {
			Object other = state.sprites.elementAt(i);
			if (other != this && other instanceof Entity) {
				Entity entity = (Entity) other;
				if (entity.isActive() && !entity.toggled && Math.abs(entity.x - tx) < TileMap.tileSize && Math.abs(entity.y - ty) < TileMap.tileSize) {
					return true;
				}
			}
		}
		return false;
	}

	/** Turns to dir and steps that way unless isStepBlocked refuses. */
	private void tryStep(byte dir) {
		if (dir != direction) {
			setDirection(dir);
			needsRecalc = true;
		}
		if (!isStepBlocked(dir)) {
			status = 2;
			stepCount = (byte) (TileMap.tileSize / speed);
		}
	}

	/** One step toward a waypoint {col, row} along the map's path search; true once the entity stands there or no way leads there. */
	private boolean stepToward(String[] waypoint) {
		int col = Integer.parseInt(waypoint[0]);
		int row = Integer.parseInt(waypoint[1]);
		int fromCol = x / TileMap.tileSize;
		int fromRow = y / TileMap.tileSize;
		if (fromCol == col && fromRow == row) {
			return true;
		}
		TileMap map = GameState.getInstance().mapView;
		map.setStart(fromCol, fromRow);
		map.setGoal(col, row);
		if (!map.searchPath(0)) {
			return true;
		}
		map.copyPath(route);
		int[] next = (int[]) route.elementAt(1);
		byte dir;
		if (next[0] > fromCol) {
			dir = 1;
		} else if (next[0] < fromCol) {
			dir = 3;
		} else if (next[1] > fromRow) {
			dir = 2;
		} else {
			dir = 0;
		}
		tryStep(dir);
		return false;
	}

	public void update() {
		super.update();
		GameState state = GameState.getInstance();
		if (script != null) {
			state.queueCommands(script, false);
			script = null;
		}
		overlay.setPosition(x, y - (TileMap.tileSize << 1));
		overlay.update();
		if (overlayTime > 0 && --overlayTime == 0) {
			overlay.setVisible(false);
		}
		marker.setPosition(x, y);
		marker.update();
		if (facingChanged && mode != 1 && controlEnabled && state.scriptQueue.items.size() == 0) {
			facingChanged = false;
			setDirection(lastFacing);
		}
		// A step ends with status 1 in the same update, so the player's scan sees every tile it
		// reaches; the next step starts on the following update.
		if (status == 2) {
			setPosition(x + STEP_X[direction] * speed, y + STEP_Y[direction] * speed);
			if (--stepCount <= 0) {
				status = 1;
				needsRecalc = true;
				if (mode == 4) {
					mode = returnMode;
				}
			}
			return;
		}
		switch (mode) {
			case 1:
				if (controlEnabled && isActive()) {
					int keys = KeyInput.getHeld();
					int pressed = KeyInput.getKey();
					// A press released before this update still makes one step.
					if ((pressed & (moveKeys[0] | moveKeys[1] | moveKeys[2] | moveKeys[3])) != 0) {
						keys |= pressed;
						KeyInput.consumeKey();
					}
					for (byte dir = 0; dir < 4; dir++) {
						if ((keys & moveKeys[dir]) != 0) {
							tryStep(dir);
							break;
						}
					}
				}
				break;
			case 2:
				if (moveType == 1) {
					if (UiUtil.random(32) == 0) {
						tryStep((byte) UiUtil.random(4));
					}
				} else if (patrolPath != null) {
					if (pathIndex >= patrolPath.length) {
						pathIndex = 0;
					}
					if (stepToward(patrolPath[pathIndex])) {
						pathIndex++;
					}
				}
				break;
			case 3:
				if (stepToward(path[pathIndex]) && ++pathIndex >= path.length) {
					walkHold = 0;
					endWalk(id);
				}
				break;
			case 4:
				status = 2;
				stepCount = (byte) (TileMap.tileSize / speed);
				break;
			default:
				break;
		}
	}

	/** The figure, then its overlay when shown and its marker while it runs. */
	public void paint(Graphics g) {
		super.paint(g);
		overlay.draw(g);
		if (marker.isRunning()) {
			marker.draw(g);
		}
	}

	public void dispose() {
		overlay.dispose();
		marker.dispose();
		super.dispose();
	}
}
