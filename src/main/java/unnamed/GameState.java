/*
 * Runs the map screen of a tile game: it builds scenes from scene files, interprets
 * backquote-numbered script commands from a shared queue, and paints the map, sprites, effects,
 * HUD and transitions. When opcode 6 has left scene parameters, onShow sets a flag and the next
 * update unloads the old scene and loads the new one. Other updates advance the state byte, step
 * the world and run the script while busyCount is 0 and no wait is counting down. runScript
 * handles loops, conditionals and switches itself and passes other commands to executeCommand,
 * which in state 5 also hands them to the battle context. saveSlot and loadSlot share one record
 * layout.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState
        extends BaseCanvas {
    /**
     * Text appended after the formatted time in the header string that saveSlot writes first in
     * each record. loadSlot reads that header and discards it.
     */
    public static String saveHeader = "";
    /**
     * The single instance, made lazily by getInstance. reset sets it to null, so the next
     * getInstance builds a fresh object.
     */
    private static GameState instance;
    /**
     * Scene id set by opcode 6. It is written into saves and compared with the scene column of
     * layer placements. It stays -1 until the first scene is chosen, and reset puts it back to -1.
     */
    public static short currentSceneId = -1;
    /**
     * Result of the last choice, option or list screen, or 1 after opcode 111. Scripts read it
     * through the `44 token in expressions. A choice menu closed with no cursor leaves -1 here.
     */
    public int menuResult;
    /**
     * Short array read from the scene file by loadScene. checkSceneChange sets it to null when the
     * scene is unloaded.
     */
    public short[] tileIndices;
    /**
     * Set by opcode 75 from its arguments, or to null when that command has none.
     */
    public short[] tileOffsets;
    /**
     * While a full-screen scene is open (state 4), paint draws the world only when this is set,
     * and clears it at once, so the world under the scene is drawn a single time per request.
     * markRedraw and setState(4) set it.
     */
    public boolean redrawNeeded;
    /**
     * When this is set in state 3, update appends the script of pendingTransition to the queue,
     * clears both fields and runs the script in that same update.
     */
    public boolean transitionPending;
    public int money;
    /**
     * Party level. Opcode 98 with a mode of 0 sets the level relative to it, expressions read it
     * as `98, and saves store it as one byte.
     */
    public byte partyLevel = 1;
    public int experience;
    /**
     * False until the first opcode 6 creates the player. After that, each opcode 6 starts a scene
     * change instead of creating another player.
     */
    public boolean sceneReady;
    /**
     * Set by onHide. The next onShow, or a loadScene that has no pending parameters, then reloads
     * what cleanupScene released.
     */
    public boolean loadRequested;
    /**
     * Main command queue. While state is 5, most script operations read from and insert into the
     * battle context's queue instead, so code that must reach this queue names the field directly.
     */
    public CyclicList scriptQueue;
    /**
     * Party units. Opcode 26 adds a unit here only while fewer than 5 are present. Saves write
     * each unit as its id followed by its own data.
     */
    public Vector actors;
    /**
     * Ids of units that are not in the party. Opcode 26 adds here once the party holds 5, and
     * opcode 27 moves ids in and out.
     */
    public IntList reserveUnits = new IntList(10);
    /**
     * GameEvent objects built from the scene file. loadScene empties the list before it reads the
     * new scene's triggers.
     */
    public Vector triggers;
    public TileMap mapView;
    /**
     * Every Widget on the map: Heroes, Sprites, SceneObjects and the player Selector. updateWorld
     * keeps it sorted by y, which is also the draw order. checkSceneChange removes everything here
     * except Selectors.
     */
    public Vector sprites = new Vector();
    public Selector player;
    /**
     * Region objects from the scene file and from opcode 86. Opcode 36 removes them and opcode 85
     * enables or disables them.
     */
    public Vector hotspots = new Vector();
    /**
     * Region whose script update queues once transitionPending is set.
     */
    public Region pendingTransition;
    public AnimSprite rightButton;
    /**
     * Holds record 1, which addMoney and the `87 assignment set to the money, and the records
     * updated by opcode 113. Its data is part of each save.
     */
    public SaveManager saveManager;
    /**
     * Ids recorded by opcode 27 in mode 1. Saves store each id as one byte.
     */
    public IntList departedUnits = new IntList(1);
    /**
     * Number of loop openers (`31) that are currently active. While it is 0, commands are removed
     * as they are read. While it is above 0, they stay in the queue and the cursor walks over
     * them.
     */
    private byte loopDepth;
    /**
     * Count of open `49 switches. It indexes the top entry of switchValues and switchMatched.
     */
    private byte openSwitches;
    /**
     * Set to 1 by a `24 break that reaches the closer of a loop. The opener's next test then ends
     * the loop and resets this field to 0.
     */
    private byte loopBreak;
    /**
     * Tells which class activeScene holds, and so which cast update uses to see whether the scene
     * has closed. For example, 0 is a MessageBox, 1 a ChoiceMenu, 3 a PathScreen and 12 a
     * LevelUpScreen.
     */
    private byte sceneType;
    /**
     * Current state of the screen's state machine. setState changes it along with its side
     * effects, while some paths assign it directly to skip those effects.
     */
    private byte state;
    /**
     * When set, updateWorld adds a random offset of -2 to 2 to each scroll axis on every update.
     */
    private boolean shakeScreen;
    /**
     * Counts the reasons the script must wait, such as open modal screens, camera pans and
     * transitions. updateScript runs commands only while it is 0, so every pushBusy needs a
     * matching popBusy.
     */
    private byte busyCount;
    /**
     * Number of updates to skip before the script runs again. Opcode 18 sets it, and opcode 80
     * adds to it.
     */
    private short waitTimer;
    /**
     * Event ids run when one of the six mapped keys is pressed while the player is idle; -1 means
     * unbound. Opcode 11 sets them, and an argument of -2 keeps the old value.
     */
    private byte[] keyBindings = new byte[]{-1, -1, -1, -1, -1, -1};
    /**
     * Script integer variables (`13). Their size comes from a declaration statement or from a
     * loaded save.
     */
    private int[] variables;
    /**
     * Script flags (`28), packed eight to a byte. A declaration of 20 flags gives (20 + 7) / 8 = 3
     * bytes.
     */
    private byte[] flagBits;
    /**
     * The slot last loaded. saveSlot uses it when it is called with -1.
     */
    private byte lastSlot;
    /**
     * Read from the scene file. Any value other than 0 makes saveSlot refuse to save.
     */
    private byte saveDisabled;
    /**
     * -1 means there are no weather particles. The values 0 and 1 select the image and the
     * velocities used by spawnParticles and updateWorld.
     */
    private byte weatherType;
    /**
     * Frame counter of the running transition or fade. update increments it, and paint uses it to
     * draw the matching step.
     */
    private short transitionFrame;
    /**
     * Scene change request from opcode 6, holding the scene id, x, y and direction. loadScene
     * consumes it and sets it to null.
     */
    private int[] pendingParams;
    /**
     * Player fields from a loaded save, in the order stance, speed, toggled, layer mode. Opcode 6
     * copies them onto the new player.
     */
    private byte[] playerStateBackup;
    /**
     * Current and target scroll positions of a camera pan. In state 9, updateWorld moves the
     * current position toward the target.
     */
    private short cameraX;
    private short cameraY;
    private short cameraTargetX;
    private short cameraTargetY;
    /**
     * Number of pixels the camera moves per update during a pan.
     */
    private byte panSpeed;
    /**
     * A 120 x 160 ARGB buffer that drawFade reuses for each fade frame. It is dropped when a fade
     * ends.
     */
    private int[] fadeBuffer;
    /**
     * When set, paint tiles UiUtil.overlayPattern over the whole screen after the world is drawn.
     */
    private boolean showOverlay;
    /**
     * Colour of the fade steps. -1 means none, and opcode 68 turns an argument of -1 into 0xFFFFFF
     * (white).
     */
    private int fadeColor;
    /**
     * When set, paint fills the screen with clearColor instead of drawing the map and sprites, and
     * opcode 5 skips its transition.
     */
    private boolean useClearColor;
    private int clearColor;
    /**
     * Number of open input blocks; the constructor starts it at 1. updateInputLock keeps player
     * control disabled while it is above 0.
     */
    private byte lockCount;
    /**
     * Records whether updateInputLock has already applied the lock, so that it acts only when the
     * count changes.
     */
    private boolean inputLocked;
    /**
     * Set by the second and each later opcode 6. The next checkSceneChange then unloads the old
     * scene's sprites and resources.
     */
    private boolean unloadPending;
    /**
     * Set by onShow; the next update builds the scene.
     */
    private boolean sceneChangePending;
    /**
     * True while loadScene runs the scene's setup script in its loop; opcode 5 clears it. While it
     * is set, paint shows a black screen and camera commands jump straight to their target.
     */
    private boolean sceneLoading;
    /**
     * One value per transition tile. setState resets them to 16 for states 0, 2 and 15 and to 0
     * for states 1, 14 and 16, and UiUtil.drawTransition works on them.
     */
    private int[] fadeTiles = new int[21];
    /**
     * Set by paint when a transition or fade draws its last step. The next update reads it,
     * changes state and clears it.
     */
    private boolean transitionDone;
    private byte transitionPattern;
    /**
     * Set when executeCommand returns false, so that update can tell a region script stopped part
     * way.
     */
    private boolean scriptPaused;
    /**
     * Stack of evaluated switch values. switchMatched holds a parallel Integer per switch, which
     * becomes 1 once a case has matched. Both stacks become null when the last switch closes.
     */
    private IntList switchValues;
    private Vector switchMatched;
    /**
     * The message box, or the modal or full-screen widget, shown in states 4 and 8. sceneType
     * tells its class.
     */
    private Widget activeScene;
    /**
     * Script strings (`63). saveSlot writes null entries as empty strings, and loadSlot reads them
     * back as null.
     */
    private String[] stringTable;
    /**
     * Entries {name, count} for animations retained by opcode 41. The count is how many retains to
     * undo when the entry is released.
     */
    private Vector pendingLoads;
    /**
     * Entries {path, count} for action images loaded by opcode 91. clearActions releases each path
     * count times.
     */
    private Vector pendingActions;
    /**
     * Records of int[16] made by opcode 92, which paint draws and moves.
     */
    private Vector effects;
    /**
     * Weather particles made by spawnParticles. They are used only while weatherType is not -1.
     */
    private AnimSprite[] fxSprites;
    /**
     * Entity the camera follows when no pan is running. null makes updateWorld hold the camera at
     * its last target.
     */
    private Entity focusTarget;
    /**
     * Scratch list that paint fills with sprites to draw last, and empties after they are drawn.
     */
    private Vector deferredSprites;
    /**
     * Bottom HUD bar and corner images, loaded once in the constructor and released by
     * releaseResources.
     */
    private Image hudImage;
    private Image hudCorner;
    private AnimSprite leftButton;

    /**
     * Builds the lists, loads the shared HUD images and starts in state 3 with one input block
     * open.
     */
    protected GameState() {
        // Replaces the lists built by the field initializers; reserveUnits starts here with capacity
        // 1 instead of 10.
        this.reserveUnits = new IntList(1);
        this.scriptQueue = new CyclicList();
        this.deferredSprites = new Vector();
        this.actors = new Vector();
        this.sprites = new Vector();
        this.triggers = new Vector();
        this.hotspots = new Vector();
        // ResourceManager must be initialised before the load calls below.
        ResourceManager.init();
        this.saveManager = new SaveManager();
        // Only frames[0] of each loaded resource is kept, as a plain Image for the HUD.
        this.hudImage = ResourceManager.load("/system/24").frames[0];
        this.hudCorner = ResourceManager.load("/system/53").frames[0];
        // Both button sprites are built from one column of two frames. paint draws the two frames
        // at the bottom corners.
        this.leftButton = new AnimSprite("/system/25", 1, 2);
        this.rightButton = new AnimSprite("/system/15", 1, 2);
        // Starts with input locked: updateInputLock disables control on its first call and keeps it
        // off until endBlock brings the count to 0.
        this.lockCount = 1;
        // State 3 matches neither switch in setState, so this call adds no busy count or block.
        this.setState((byte) 3);
    }

    /**
     * Builds the scene named in pendingParams, or restores a scene released for a battle, and then
     * runs the scene script until it ends loading. GameConfig.progress rises in steps from 5 to
     * 100 as the work goes on. The fields are read strictly in the order of the scene file format.
     */
    public final void loadScene() {
        GameConfig.progress = 5;
        if (this.pendingParams != null) {
            GameConfig.progress = 10;
            short sceneId = (short) this.pendingParams[0];
            // Weather, fade colour, clear-colour mode, camera focus and transition frame are reset
            // here, so nothing from the old scene carries over.
            this.clearParticles();
            this.fadeColor = -1;
            this.useClearColor = false;
            this.focusTarget = this.player;
            this.transitionFrame = 0;
            this.weatherType = -1;
            DataReader reader = new DataReader();
            reader.open("/scene/" + sceneId + ".sce");
            short mapImageId = reader.readShort();
            short mapDataId = reader.readShort();
            this.tileIndices = reader.readShortArray();
            this.saveDisabled = reader.readByte();
            TileMap.tileSize = reader.readByte();
            // This is the scene's setup script. It is queued only after the map has been loaded.
            String[][] sceneScript = reader.readScript();
            GameConfig.progress = 20;
            byte objectCount = reader.readByte();
            // Each object record has the same twelve fields. All of them are read before the type
            // is checked, so a type other than 0 to 3 is skipped without losing the file position.
            for (int i = 0; i < objectCount; i++) {
                byte id = reader.readByte();
                short objectX = reader.readShort();
                short objectY = reader.readShort();
                String[][] talkScript = reader.readScript();
                byte type = reader.readByte();
                String name = reader.readString();
                byte direction = reader.readByte();
                String image = reader.readString();
                String[][] script = reader.readScript();
                byte mode = reader.readByte();
                byte action = reader.readByte();
                byte layer = reader.readByte();
                // Type 0 becomes a Hero with scripts and a talk script. Types 1 and 3 become a
                // Sprite that keeps the type. Type 2 becomes a SceneObject that remembers its
                // starting direction.
                switch (type) {
                    case 0: {
                        Hero hero = new Hero(name, image, id);
                        hero.setLayerMode(layer);
                        if (script != null) {
                            hero.setScript(script);
                        }
                        hero.setDirection(direction);
                        hero.talkScript = talkScript;
                        hero.setPosition(objectX, objectY);
                        hero.setMode(mode);
                        hero.setActive(true);
                        hero.setAction(action);
                        this.sprites.addElement(hero);
                        break;
                    }
                    case 1:
                    case 3: {
                        Sprite sprite = new Sprite(image, id, action, type);
                        sprite.setActive(true);
                        sprite.setDirection(direction);
                        sprite.setPosition(objectX, objectY);
                        this.sprites.addElement(sprite);
                        break;
                    }
                    case 2: {
                        SceneObject object = new SceneObject(image, id);
                        object.setPosition(objectX, objectY);
                        object.setDirection(direction);
                        object.initialDirection = direction;
                        object.setAction(action);
                        object.setActive(true);
                        object.setVisible(true);
                        object.layerMode = layer;
                        this.sprites.addElement(object);
                        break;
                    }
                    default:
                        break;
                }
            }
            GameConfig.progress = 30;
            byte regionCount = reader.readByte();
            // The file stores a width and height for each region, and right and bottom are
            // computed from them: left 32 with width 16 gives right 48.
            for (int i = 0; i < regionCount; i++) {
                Region region = new Region();
                region.enabled = true;
                region.id = reader.readByte();
                region.type = reader.readByte();
                region.left = reader.readShort();
                region.top = reader.readShort();
                region.right = (short) (region.left + reader.readShort());
                region.bottom = (short) (region.top + reader.readShort());
                region.script = reader.readScript();
                this.hotspots.addElement(region);
            }
            GameConfig.progress = 50;
            // Triggers are cleared here. Sprites and hotspots were already emptied by
            // checkSceneChange.
            this.triggers.removeAllElements();
            byte triggerCount = reader.readByte();
            for (int i = 0; i < triggerCount; i++) {
                byte triggerId = reader.readByte();
                byte triggerType = reader.readByte();
                byte triggerParam = reader.readByte();
                String script = reader.readString();
                this.triggers.addElement(new GameEvent(triggerId, triggerParam, triggerType, 0, script));
            }
            reader.close();
            String imagePath = "/mappic/" + mapImageId;
            String dataPath = "/mapdata/" + mapDataId + ".map";
            // The TileMap is made once and then reused; later scenes reload their images and data
            // into it.
            if (this.mapView == null) {
                this.mapView = new TileMap(imagePath, dataPath);
            } else {
                this.mapView.loadLevel(imagePath, dataPath);
            }
            GameConfig.progress = 60;
            // The setup script is queued at the front, so it runs before anything already waiting
            // in the queue.
            if (sceneScript != null) {
                this.queueCommands(sceneScript, true);
            }
            // The player is placed only after the new map exists, and the view is then centred on
            // the player's new position.
            this.player.setPosition(this.pendingParams[1], this.pendingParams[2]);
            this.player.setDirection((byte) this.pendingParams[3]);
            GameConfig.progress = 70;
            // Layer placements for this scene are applied after all objects exist, because they
            // look entities up by id.
            this.applyPlacements();
            this.mapView.centerOn(this.player.getX(), this.player.getY());
            this.mapView.redrawBuffer();
            this.pendingParams = null;
        } else if (this.loadRequested) {
            this.loadRequested = false;
            this.restoreScene();
        }
        // The state is set directly, not through setState, so no transition starts. busyCount is
        // zeroed so that the script loop below is not held back.
        this.state = 3;
        this.busyCount = 0;
        this.sceneLoading = true;
        GameConfig.progress = 77;
        // runScript is called again and again until a `5 command clears sceneLoading. A command
        // that returns false ends only one pass, and the loop then continues.
        while (this.sceneLoading) {
            this.runScript(this.scriptQueue);
        }
        GameConfig.progress = 100;
    }

    /**
     * Unloads the previous scene after a scene change. It clears the scene caches, the action and
     * animation references and the tile indices, disposes every sprite except Selectors, empties
     * the hotspots, and resets the player's visibility, mode and layer. It does nothing unless
     * opcode 6 has set unloadPending.
     */
    public final void checkSceneChange() {
        if (this.unloadPending) {
            this.unloadPending = false;
            SceneObject.suspended = false;
            ResourceManager.clearSceneCache();
            this.releasePendingLoads();
            this.clearActions();
            this.tileIndices = null;
            int i = 0;
            // The index advances only when a Selector is kept. After a removal, the next sprite
            // slides into the same index.
            while (i < this.sprites.size()) {
                Widget widget = (Widget) this.sprites.elementAt(i);
                if (widget instanceof Selector) {
                    i++;
                    continue;
                }
                widget.dispose();
                this.sprites.removeElementAt(i);
            }
            this.hotspots.removeAllElements();
            this.player.setVisible(true);
            this.player.setMode((byte) 1);
            // Layer modes 1 and 3 become 0 and 2 for the new scene. The early return only skips
            // the second test.
            if (this.player.getLayerMode() == 1) {
                this.player.setLayerMode((byte) 0);
                return;
            }
            if (this.player.getLayerMode() == 3) {
                this.player.setLayerMode((byte) 2);
            }
        }
    }

    /**
     * Drops everything the screen holds before returning to the title (opcode 69). Units and
     * sprites are released or disposed before their lists are set to null. The four HUD resources
     * loaded in the constructor are released by the same paths, and the midlet's battle context
     * and this screen are released too.
     */
    public final void releaseResources() {
        this.switchValues = null;
        this.switchMatched = null;
        this.activeScene = null;
        this.scriptQueue = null;
        this.stringTable = null;
        for (int i = 0; i < this.actors.size(); i++) {
            ((Unit) this.actors.elementAt(i)).release();
        }
        this.actors = null;
        this.reserveUnits = null;
        this.pendingLoads = null;
        this.pendingActions = null;
        this.triggers = null;
        this.mapView.releaseImages();
        this.mapView = null;
        for (int i = 0; i < this.sprites.size(); i++) {
            ((Widget) this.sprites.elementAt(i)).dispose();
        }
        this.sprites = null;
        this.player = null;
        this.hotspots = null;
        this.effects = null;
        this.fxSprites = null;
        this.focusTarget = null;
        this.pendingTransition = null;
        this.deferredSprites = null;
        ResourceManager.release("/system/24");
        this.hudImage = null;
        ResourceManager.release("/system/53");
        this.hudCorner = null;
        ResourceManager.release("/system/25");
        this.leftButton = null;
        ResourceManager.release("/system/15");
        this.rightButton = null;
        this.saveManager = null;
        this.departedUnits = null;
        // The battle context is released before this screen. Both midlet references are then
        // cleared, so a later run builds new ones.
        this.midlet.release(this.midlet.gameContext);
        this.midlet.gameContext = null;
        this.midlet.release(this.midlet.gameState);
        this.midlet.gameState = null;
        GameScreen.getInstance().playMusic(0);
        // System.gc followed by a 20 ms sleep, the same pattern used after saving, after cleaning
        // up a scene and when the script queue runs empty.
        System.gc();
        try {
            Thread.sleep(20L);
        }
        catch (Exception exception) {
        }
        GameConfig.progress = 100;
    }

    /**
     * The money is clamped to 0..99999999 and recorded as record 1. For example, 99999990 + 20
     * stores 99999999, and an int overflow from a huge n wraps negative and is clamped to 0.
     */
    public final void addMoney(int n) {
        this.money += n;
        if (this.money < 0) {
            this.money = 0;
        }
        if (this.money > 99999999) {
            this.money = 99999999;
        }
        this.saveManager.setRecord(1, this.money);
    }

    /**
     * Requests one redraw of the world under a full-screen scene. A path screen open as sceneType
     * 3 is also marked dirty.
     */
    public final void markRedraw() {
        this.redrawNeeded = true;
        if (this.activeScene != null && this.sceneType == 3) {
            ((PathScreen) this.activeScene).dirty = true;
        }
    }

    /**
     * Only static state is cleared here. The instance's own fields stay as they are, and the next
     * getInstance creates a new object.
     */
    public final void reset() {
        instance = null;
        currentSceneId = -1;
    }

    public final byte getState() {
        return this.state;
    }

    /**
     * The first show (from the title) and every scene change (state 1 shows this screen again)
     * build the scene at the start of the next update: state 1 pops its busy count after show
     * returns, which must come before the new scene's "`5" pushes one. Back from a battle, what
     * onHide released is restored, and the script goes on after the "`71".
     */
    public final void onShow() {
        if (this.loadRequested) {
            this.loadRequested = false;
            this.restoreScene();
        } else if (this.pendingParams != null) {
            this.sceneChangePending = true;
        }
    }

    /**
     * Only the battle replaces this screen while it lives (opcode 69 releases it before showing
     * the title): the scene stays, its map images are released until the battle returns.
     */
    public final void onHide() {
        this.cleanupScene();
        this.loadRequested = true;
    }

    public final void unload() {
        this.reset();
    }

    public final void pushBusy() {
        ++this.busyCount;
    }

    public final void popBusy() {
        --this.busyCount;
    }

    /**
     * Locks input at once through updateInputLock. endBlock does not unlock at once; updateInputLock does
     * that on the next script update that reaches it.
     */
    private void beginBlock() {
        ++this.lockCount;
        this.updateInputLock();
    }

    private void endBlock() {
        --this.lockCount;
    }

    /**
     * Changes state and does the work for entering it. The first switch opens a busy count and an
     * input block for states 1, 8, 9, 10, 11, 16 and 17, and a busy count alone for state 4;
     * update or updateWorld closes them when the state ends. For example, opcode 0 calls
     * setState(8), so busyCount goes from 0 to 1 and lockCount rises; when the box closes, update
     * calls endBlock, popBusy and setState(3).
     */
    public final void setState(byte newState) {
        switch (newState) {
            case 1:
            case 8:
            case 9:
            case 10:
            case 11:
            case 16:
            case 17:
                this.pushBusy();
                this.beginBlock();
                break;
            case 4:
                this.pushBusy();
                this.redrawNeeded = true;
                break;
            default:
                break;
        }
        switch (newState) {
            case 0:
            case 2:
            case 15:
                // Tiles start at 16 for the states that paint draws with drawTransition(false,
                // ...) and at 0 for those drawn with drawTransition(true, ...). A new random
                // pattern is chosen each time.
                for (int i = 0; i < this.fadeTiles.length; i++) {
                    this.fadeTiles[i] = 16;
                }
                this.transitionPattern = (byte) UiUtil.random(9);
                break;
            case 1:
            case 14:
            case 16:
                for (int i = 0; i < this.fadeTiles.length; i++) {
                    this.fadeTiles[i] = 0;
                }
                this.transitionPattern = (byte) UiUtil.random(9);
                break;
            default:
                break;
        }
        this.state = newState;
    }

    /**
     * Starts a new game by running event 0, or reads the save in the given record and restarts
     * play at the saved position. The reads follow exactly the order in which saveSlot writes. Any
     * exception ends the reading and is swallowed. The values read so far stay, and the scene
     * command is still queued with whatever scene id, position and direction were reached, each 0
     * by default.
     */
    public final void loadSlot(boolean newGame, int slot) {
        this.lastSlot = (byte) slot;
        if (newGame) {
            ResourceManager.getEvent(0).run();
            return;
        }
        short sceneId = 0;
        int posX = 0;
        int posY = 0;
        byte direction = 0;
        byte speed = 0;
        byte toggled = 0;
        byte stance = 0;
        byte pose = 0;
        try {
            // The store is opened without being created, and it is closed in finally even when
            // getRecord throws.
            RecordStore recordStore = RecordStore.openRecordStore("tstd_record", false);
            byte[] buffer;
            try {
                buffer = recordStore.getRecord(slot);
            } finally {
                recordStore.closeRecordStore();
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The header that saveSlot wrote (the time and saveHeader) is not needed here and is
            // skipped.
            dataInputStream.readUTF();
            Selector.characterId = dataInputStream.readByte();
            short leaderId = dataInputStream.readShort();
            short stringCount = dataInputStream.readShort();
            this.stringTable = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                this.stringTable[i] = dataInputStream.readUTF();
                // saveSlot writes null entries as empty strings, so an empty string turns back
                // into null here.
                if (this.stringTable[i].length() == 0) {
                    this.stringTable[i] = null;
                }
            }
            short variableCount = dataInputStream.readShort();
            this.variables = new int[variableCount];
            for (int i = 0; i < variableCount; i++) {
                this.variables[i] = dataInputStream.readInt();
            }
            short flagCount = dataInputStream.readShort();
            this.flagBits = new byte[flagCount];
            for (int i = 0; i < flagCount; i++) {
                this.flagBits[i] = dataInputStream.readByte();
            }
            sceneId = dataInputStream.readShort();
            posX = dataInputStream.readInt();
            posY = dataInputStream.readInt();
            direction = dataInputStream.readByte();
            speed = dataInputStream.readByte();
            toggled = dataInputStream.readByte();
            // The toggled byte sets SceneObject.playerToggled at once, and it is also kept for the
            // player that is built later.
            SceneObject.playerToggled = toggled == 1;
            stance = dataInputStream.readByte();
            pose = dataInputStream.readByte();
            ResourceManager.readEventStates(dataInputStream);
            ResourceManager.readLayerStates(dataInputStream);
            short reserveCount = dataInputStream.readByte();
            for (int i = 0; i < reserveCount; i++) {
                // Reserve ids are added to the list that already exists. Their count is stored in
                // one byte before them.
                this.reserveUnits.add(dataInputStream.readShort());
            }
            ResourceManager.readItemStates(dataInputStream);
            this.money = dataInputStream.readInt();
            this.partyLevel = dataInputStream.readByte();
            this.experience = dataInputStream.readInt();
            ResourceManager.readMiscStates(dataInputStream);
            short unitCount = dataInputStream.readByte();
            for (int i = 0; i < unitCount; i++) {
                // Each saved unit is its id followed by the data that Unit.write produced.
                Unit unit = new Unit(dataInputStream.readShort(), false);
                unit.read(dataInputStream);
                this.actors.addElement(unit);
            }
            GameContext gameContext = GameContext.getInstance();
            // The formation is stored as an index into ResourceManager.formations. An extra core
            // byte follows only when that formation has options[1] equal to 1.
            gameContext.setFormation(ResourceManager.formations[dataInputStream.readByte()], false, false, false, GameState.getInstance().actors);
            if (gameContext.formation.options[1] == 1) {
                GameContext.setCore(false, dataInputStream.readByte(), GameState.getInstance().actors);
            }
            // -1 is the value saveSlot writes when there is no leader.
            this.midlet.gameContext.setLeader(leaderId);
            this.saveManager.read(dataInputStream);
            GameScreen.getInstance().playMusic(dataInputStream.readByte());
            byte unlockedCount = dataInputStream.readByte();
            for (int i = 0; i < unlockedCount; i++) {
                this.departedUnits.add(dataInputStream.readByte());
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception exception) {
        }
        // The player does not exist yet, so its stance, speed, toggled flag and layer mode wait
        // here until opcode 6 creates it.
        this.playerStateBackup = new byte[]{stance, speed, toggled, pose};
        // The scene is entered through a queued `6 command, the same path that scripts use, and
        // event 1 runs after it.
        this.scriptQueue.add(new String[]{"`6", Integer.toString(sceneId), Integer.toString(posX), Integer.toString(posY), Integer.toString(direction)});
        ResourceManager.getEvent(1).run();
    }

    /**
     * Writes the whole game state to the given record, or to lastSlot for -1, and then queues a
     * message box that reports the outcome. Nothing is written when the scene has saving disabled.
     * The field order must stay the same as the order of loadSlot's reads.
     */
    private void saveSlot(int slot) {
        // Each branch picks its own message: one after the record is written, one when any step
        // throws, and one when saving is disabled.
        String message;
        if (this.saveDisabled == 0) {
            if (slot == -1) {
                slot = this.lastSlot;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            StringBuffer stringBuffer = new StringBuffer();
            // The header line is the formatted current time, a newline and saveHeader. loadSlot
            // skips it.
            try {
                stringBuffer.append(UiUtil.formatTime(System.currentTimeMillis()));
                stringBuffer.append("\n");
                stringBuffer.append(saveHeader);
                dataOutputStream.writeUTF(stringBuffer.toString());
                dataOutputStream.writeByte(Selector.characterId);
                // A missing leader is stored as -1.
                if (this.midlet.gameContext.leader != null) {
                    dataOutputStream.writeShort(this.midlet.gameContext.leader.id);
                } else {
                    dataOutputStream.writeShort(-1);
                }
                dataOutputStream.writeShort(this.stringTable.length);
                for (int i = 0; i < this.stringTable.length; i++) {
                    if (this.stringTable[i] == null) {
                        dataOutputStream.writeUTF("");
                    } else {
                        dataOutputStream.writeUTF(this.stringTable[i]);
                    }
                }
                dataOutputStream.writeShort(this.variables.length);
                for (int i = 0; i < this.variables.length; i++) {
                    dataOutputStream.writeInt(this.variables[i]);
                }
                dataOutputStream.writeShort(this.flagBits.length);
                for (int i = 0; i < this.flagBits.length; i++) {
                    dataOutputStream.writeByte(this.flagBits[i]);
                }
                dataOutputStream.writeShort(currentSceneId);
                dataOutputStream.writeInt(this.player.getX());
                dataOutputStream.writeInt(this.player.getY());
                dataOutputStream.writeByte(this.player.direction);
                dataOutputStream.writeByte(this.player.speed);
                dataOutputStream.writeByte(this.player.toggled ? 1 : 0);
                dataOutputStream.writeByte(this.player.stance);
                // The player's layerMode goes into the byte that loadSlot reads as pose and that
                // opcode 6 later restores as layerMode.
                dataOutputStream.writeByte(this.player.layerMode);
                ResourceManager.writeEventStates(dataOutputStream);
                ResourceManager.writeLayerStates(dataOutputStream);
                dataOutputStream.writeByte(this.reserveUnits.size);
                for (int i = 0; i < this.reserveUnits.size; i++) {
                    dataOutputStream.writeShort(this.reserveUnits.values[i]);
                }
                ResourceManager.writeItemStates(dataOutputStream);
                dataOutputStream.writeInt(this.money);
                dataOutputStream.writeByte(this.partyLevel);
                dataOutputStream.writeInt(this.experience);
                ResourceManager.writeMiscStates(dataOutputStream);
                dataOutputStream.writeByte(this.actors.size());
                for (int i = 0; i < this.actors.size(); i++) {
                    Unit unit = (Unit) this.actors.elementAt(i);
                    dataOutputStream.writeShort(unit.id);
                    unit.write(dataOutputStream);
                }
                GameContext.getInstance().write(dataOutputStream);
                this.saveManager.write(dataOutputStream);
                dataOutputStream.writeByte(GameScreen.getInstance().currentMusic);
                dataOutputStream.writeByte(this.departedUnits.size);
                for (int i = 0; i < this.departedUnits.size; i++) {
                    dataOutputStream.writeByte(this.departedUnits.values[i]);
                }
                // The bytes are taken from the buffer before the streams are closed.
                byte[] buffer = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                RecordStore recordStore = RecordStore.openRecordStore("tstd_record", true);
                // setRecord replaces an existing record id and does not create one. A missing id
                // throws, and the exception is caught below, which shows the failure message.
                try {
                    recordStore.setRecord(slot, buffer, 0, buffer.length);
                } finally {
                    recordStore.closeRecordStore();
                }
                message = "\u5b58\u50a8\u5b8c\u6bd5";
            }
            catch (Exception exception) {
                message = "\u5b58\u50a8\u5931\u8d25";
            }
        } else {
            message = "\u5f53\u524d\u573a\u666f\u4e0d\u80fd\u5b58\u6863";
        }
        // The message is inserted at the head of the main queue as a `0 window with preset style
        // -3, so it is the next command shown.
        GameState.getInstance().scriptQueue.insertAt(new String[]{"`0", "-3", message, "0", "1"}, 0);
        System.gc();
        try {
            Thread.sleep(20L);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Creates the single instance on first use and returns the same one after that.
     */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    public final void keyReleased(int keyCode) {
        KeyInput.setKeyState(keyCode, false);
    }

    /**
     * Key events only record their state in KeyInput. updateScript reads it when the player is
     * idle.
     */
    public final void keyPressed(int keyCode) {
        KeyInput.setKeyState(keyCode, true);
    }

    /**
     * Runs commands from the queue until it is empty or a command returns false. Each command is a
     * string array whose first entry is an opcode written as a backquote and a number. Opcodes 31
     * and 37 open and close a loop, 47 and 48 bracket a block that is skipped when its condition
     * is 0, and 49 opens a switch whose cases are 19, whose default is 22 and whose end is 23.
     * While loopDepth is 0, each command is removed as it is read. Inside a loop, commands stay
     * in the queue so the loop body can run again.
     */
    public final void runScript(CyclicList cyclicList) {
        if (cyclicList != null) {
            // scriptPaused is cleared at the start, so it reflects only this pass.
            this.scriptPaused = false;
            while (true) {
                // An empty queue ends the pass, with the same gc call and 20 ms sleep used
                // elsewhere.
                if (cyclicList.items.size() == 0) {
                    System.gc();
                    try {
                        Thread.sleep(20L);
                    }
                    catch (Exception exception) {
                    }
                    return;
                }
                // The command at the cursor is read without being removed. Commands are taken off
                // the queue only below, when loopDepth is 0.
                String[] command = cyclicList.next(true);
                int opcode = GameState.parseOpcode(command[0]);
                if (opcode != -1) {
                    // Structure commands act on the battle queue while state is 5, and that queue
                    // can differ from the one passed in.
                    CyclicList activeQueue = this.state == 5 ? Midlet.instance.gameContext.scriptQueue : this.scriptQueue;
                    boolean handled;
                    // Loop opener. loopDepth rises on every test and the closer lowers it, so one
                    // pass through the body leaves it unchanged.
                    if (opcode == 31) {
                        int depth = 0;
                        this.loopDepth++;
                        // loopBreak is set by opcode 24 on its way out of a loop. The next test of
                        // the opener then fails whatever the condition is, and the loop ends.
                        if (this.evaluate(command[1]) == 0 || this.loopBreak == 1) {
                            this.loopBreak = 0;
                            // The outermost loop has ended, so its whole body is removed from the
                            // head, with `31 and `37 counted until they balance. With [`31, A,
                            // `31, B, `37, `37, C], six commands are polled and only C remains,
                            // and the cursor returns to 0.
                            if (this.loopDepth == 1) {
                                do {
                                    String[] skipped = activeQueue.poll();
                                    if (skipped == null) {
                                        break;
                                    }
                                    int skippedOpcode = GameState.parseOpcode(skipped[0]);
                                    if (skippedOpcode == 31) {
                                        depth++;
                                    } else if (skippedOpcode == 37) {
                                        depth--;
                                    }
                                } while (depth != 0);
                                this.loopDepth = 0;
                                activeQueue.cursor = 0;
                            } else {
                                // skip forward to the end of the block
                                while (GameState.parseOpcode(activeQueue.next(true)[0]) != 37) {
                                }
                                // An inner loop that fails stays in the queue for the next pass of
                                // the outer loop. The cursor only moves past the next `37, and
                                // loopDepth is lowered.
                                this.loopDepth--;
                            }
                        }
                        handled = true;
                    } else if (opcode == 37) {
                        int depth = 1;
                        activeQueue.move(false);
                        activeQueue.cursor = activeQueue.cursor - 1;
                        String[] previous;
                        while ((previous = activeQueue.next(false)) != null) {
                            if (GameState.parseOpcode(previous[0]) == 31) {
                                depth--;
                            } else if (GameState.parseOpcode(previous[0]) == 37) {
                                depth++;
                            }
                            if (depth == 0) {
                                break;
                            }
                        }
                        activeQueue.move(true);
                        this.loopDepth--;
                        handled = true;
                    } else {
                        handled = false;
                    }
                    if (!handled) {
                        // Outside loops, the command is removed from the head now, before it runs,
                        // so a command that pauses the pass is not run a second time.
                        if (this.loopDepth == 0) {
                            cyclicList.cursor = 0;
                            command = cyclicList.poll();
                        }
                        // Conditional block. When the condition is 0, commands are skipped up to
                        // the matching `48, counting nested `47; outside a loop they are removed,
                        // and inside one only the cursor moves. When the condition holds, nothing
                        // is skipped and the body runs.
                        if (opcode == 47) {
                            int depth = 1;
                            if (this.evaluate(command[1]) == 0) {
                                do {
                                    String[] skipped;
                                    if (this.loopDepth == 0) {
                                        skipped = activeQueue.poll();
                                    } else {
                                        skipped = activeQueue.next(true);
                                    }
                                    if (skipped == null) {
                                        break;
                                    }
                                    if (GameState.parseOpcode(skipped[0]) == 47) {
                                        depth++;
                                    } else if (GameState.parseOpcode(skipped[0]) == 48) {
                                        depth--;
                                    }
                                } while (depth != 0);
                            }
                            continue;
                        }
                        // Each switch pushes its evaluated value and a matched flag of 0. openSwitches
                        // indexes the innermost switch, so nested switches keep separate values.
                        if (opcode == 49) {
                            if (this.switchValues == null) {
                                this.switchValues = new IntList(5);
                                this.switchMatched = new Vector();
                            }
                            this.switchValues.add(this.evaluate(command[1]));
                            this.switchMatched.addElement(new Integer(0));
                            this.openSwitches++;
                            continue;
                        }
                        // A false result ends this pass, and update or loadScene calls runScript
                        // again later. Commands with no case of their own, such as the `48 that
                        // closes a block, fall to the end of executeCommand and return false there
                        // unless state is 5.
                        if (!this.executeCommand(opcode, command)) {
                            this.scriptPaused = true;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false only for null input. With atFront set and a non-empty queue, the commands are
     * inserted in reverse at one position so they run next in their original order: [X] with [A,
     * B] becomes [A, B, X]. Inside a loop they go at the cursor instead of the head. Otherwise
     * they are appended.
     */
    final boolean queueCommands(String[][] commands, boolean atFront) {
        if (commands == null) {
            return false;
        }
        // While state is 5 the commands go into the battle context's queue.
        CyclicList cyclicList = this.state == 5 ? Midlet.instance.gameContext.scriptQueue : this.scriptQueue;
        int n = commands.length;
        if (atFront && cyclicList.items.size() > 0) {
            int n2 = n - 1;
            while (n2 >= 0) {
                cyclicList.insertAt(commands[n2], this.loopDepth == 0 ? 0 : cyclicList.cursor);
                --n2;
            }
        } else {
            int n3 = 0;
            while (n3 < n) {
                cyclicList.add(commands[n3]);
                ++n3;
            }
        }
        return true;
    }

    /**
     * Applies the stored layer states to the entities of the current scene. Each placement row is
     * {entity id, scene id, state}. Rows for other scenes, or for entities that are not present,
     * are ignored. Opcode 94 changes a row and applies it at once in the same way.
     */
    private void applyPlacements() {
        Layer[] layers = ResourceManager.layers;
        int n = layers.length;
        int i = 0;
        while (i < n) {
            if (layers[i].placements != null) {
                int n2 = layers[i].placements.length;
                int i2 = 0;
                while (i2 < n2) {
                    Entity entity;
                    if (layers[i].placements[i2][1] == currentSceneId && (entity = this.findSprite(layers[i].placements[i2][0])) != null) {
                        entity.applyState((byte) layers[i].placements[i2][2]);
                    }
                    ++i2;
                }
            }
            ++i;
        }
    }

    /**
     * Runs event n in place of the command that called it. Inside a loop that command is still in
     * the queue just before the cursor, so it is deleted and the cursor moves back. Outside a
     * loop, runScript has already removed it.
     */
    public final void popCommand(int n) {
        CyclicList cyclicList = this.state == 5 ? Midlet.instance.gameContext.scriptQueue : this.scriptQueue;
        if (this.loopDepth != 0) {
            cyclicList.items.removeElementAt(cyclicList.cursor - 1);
            cyclicList.cursor = cyclicList.cursor - 1;
        }
        ResourceManager.getEvent(n).run();
    }

    /**
     * Performs one script command on the queue chosen by state. A true result lets runScript go on
     * to the next command. A case that breaks reaches the end instead: in state 5 the command also
     * goes to the battle context unless decided is set, and otherwise false is returned, which
     * ends the pass. So commands that open screens, wait or pan yield after they start.
     */
    private boolean executeCommand(int opcode, String[] args) {
        CyclicList queue = this.state == 5 ? Midlet.instance.gameContext.scriptQueue : this.scriptQueue;
        switch (opcode) {
            // Message window. In battle it joins the battle context's windows with priority 9.
            // Elsewhere it becomes the active scene in state 8, which holds the script until
            // update sees that it is done.
            case 0: {
                MessageBox messageBox = this.createWindow(args);
                switch (this.state) {
                    case 5:
                        this.midlet.gameContext.insertWindow(messageBox, 0);
                        messageBox.priority = 9;
                        break;
                    default:
                        this.activeScene = messageBox;
                        this.sceneType = 0;
                        this.setState((byte) 8);
                        break;
                }
                break;
            }
            case 1:
                // An assignment returns true and the script goes on, unless it opened the level-up
                // screen (state 8).
                this.parseAssignment(args[1]);
                if (this.state != 8) {
                    return true;
                }
                break;
            // Adds a sprite. The arguments are id, type, name, direction, image, action, x
            // expression and y expression. Type 0 makes a Hero, and any other type makes a Sprite
            // of that type.
            case 3: {
                short id = (short) Integer.parseInt(args[1]);
                byte type = (byte) Integer.parseInt(args[2]);
                byte direction = (byte) Integer.parseInt(args[4]);
                byte action = (byte) Integer.parseInt(args[6]);
                int x = this.evaluate(args[7]);
                int y = this.evaluate(args[8]);
                if (type == 0) {
                    Hero hero = new Hero(args[3], args[5], id);
                    hero.setDirection(direction);
                    hero.setPosition(x, y);
                    hero.setActive(true);
                    this.sprites.addElement(hero);
                    hero.setAction(action);
                } else {
                    Sprite sprite = new Sprite(args[5], id, action, type);
                    sprite.setActive(true);
                    sprite.setDirection(direction);
                    sprite.setPosition(x, y);
                    this.sprites.addElement(sprite);
                }
                return true;
            }
            // Empties the main queue and ends the pass.
            case 4:
                this.scriptQueue.clear();
                break;
            // Ends scene setup. In battle it clears the battle context's running flag instead.
            case 5:
                switch (this.state) {
                    case 5:
                        GameContext.getInstance().running = false;
                        break;
                    default: {
                        this.sceneLoading = false;
                        byte nextState = (byte) Integer.parseInt(args[1]);
                        // With useClearColor set, the transition is skipped. A value of 1 switches
                        // straight to gameState and keeps the lock; any other value returns to
                        // state 3 and removes one lock.
                        boolean changeState = !this.useClearColor;
                        // setState(1) opens its own busy count, and every other state gets one
                        // here. For example, `5 2 enters state 2 with busyCount 1; when that
                        // transition finishes, update pops the count and calls endBlock, balancing
                        // the block opened by the constructor or by the state 1 transition.
                        if (changeState) {
                            this.setState(nextState);
                            if (nextState != 1) {
                                this.pushBusy();
                            }
                            break;
                        }
                        if (nextState == 1) {
                            this.beginBlock();
                            this.midlet.show(this.midlet.gameState);
                            break;
                        }
                        this.state = 3;
                        this.endBlock();
                        break;
                    }
                }
                break;
            // Scene change. The first call creates the player from characterId and restores any
            // loaded player fields. Later calls insert `5 1 at the head and set unloadPending:
            // state 1 plays its transition and shows this screen again, onShow marks the change,
            // and the next update unloads the old scene and loads the new one from pendingParams.
            case 6:
                currentSceneId = (short) this.evaluate(args[1]);
                this.pendingParams = new int[]{currentSceneId, this.evaluate(args[2]), this.evaluate(args[3]), this.evaluate(args[4])};
                if (!this.sceneReady) {
                    this.player = new Selector(Integer.toString(Selector.characterId));
                    this.player.setDirection((byte) this.pendingParams[3]);
                    this.player.setPosition(this.pendingParams[1], this.pendingParams[2]);
                    this.player.setActive(true);
                    this.sprites.addElement(this.player);
                    if (this.playerStateBackup != null) {
                        this.player.stance = this.playerStateBackup[0];
                        this.player.speed = this.playerStateBackup[1];
                        this.player.toggled = this.playerStateBackup[2] == 1;
                        this.player.layerMode = this.playerStateBackup[3];
                    }
                    this.sceneReady = true;
                    break;
                }
                this.scriptQueue.insertAt(new String[]{"`5", "1"}, 0);
                this.unloadPending = true;
                return true;
            case 7:
                // Runs an event in place of this command.
                this.popCommand(Integer.parseInt(args[1]));
                return true;
            // Three arguments start particles of a given type and count. Any other length stops
            // them.
            case 9:
                if (args.length == 3) {
                    this.spawnParticles(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                } else {
                    this.clearParticles();
                }
                return true;
            // An args[2] of 1 lifts the widget above the map: an Entity gets layer mode 2 and a
            // Sprite gets onTop. paint draws both kinds after the map's dirty areas.
            case 10: {
                byte onTop = (byte) Integer.parseInt(args[2]);
                Widget widget = (Widget) this.sprites.elementAt(this.indexOfSprite(Integer.parseInt(args[1])));
                if (widget instanceof Entity) {
                    ((Entity) widget).setLayerMode(onTop == 1 ? (byte) 2 : (byte) 0);
                    ((Entity) widget).setDirection(((Entity) widget).direction);
                } else if (widget instanceof Sprite) {
                    ((Sprite) widget).onTop = onTop == 1;
                }
                return true;
            }
            // Sets the six key bindings in order. An argument of -2 leaves that binding as it is.
            case 11:
                for (int i = 0; i < 6; i++) {
                    byte binding;
                    if ((binding = (byte) Integer.parseInt(args[i + 1])) != -2) {
                        this.keyBindings[i] = binding;
                    }
                }
                return true;
            // Opcodes 12, 15, 30, 32, 35, 64 and 80 use findSprite, which finds only Entities and
            // returns null otherwise, so their id must belong to an Entity.
            case 12:
                this.findSprite(Integer.parseInt(args[1])).setAction((byte) Integer.parseInt(args[2]));
                return true;
            case 15: {
                Entity entity = this.findSprite(Integer.parseInt(args[1]));
                entity.toggled = Integer.parseInt(args[2]) != 0;
                // Toggling the player also sets SceneObject.playerToggled, the value loadSlot
                // restores.
                if (entity instanceof Selector) {
                    SceneObject.playerToggled = entity.toggled;
                }
                return true;
            }
            // Wait: sets the wait counter and yields. updateScript lowers the counter once per
            // update while nothing is busy, so `18 3 lets three updates pass before the next
            // command runs. In battle, the battle context's counter is set instead.
            case 18:
                switch (this.state) {
                    case 5:
                        Midlet.instance.gameContext.waitTimer = (short) this.evaluate(args[1]);
                        break;
                    default:
                        this.waitTimer = (short) this.evaluate(args[1]);
                        break;
                }
                break;
            // Case (`19 with a value) and default (`22) of the innermost switch. Once any case of
            // that switch has matched, later labels are passed over, so execution continues into
            // them until a `24 or the `23.
            case 19:
            case 22:
                if (((Integer) this.switchMatched.elementAt(this.openSwitches - 1)).intValue() == 0) {
                    int value = this.switchValues.values[this.openSwitches - 1];
                    int expected = value;
                    if (opcode == 19) {
                        expected = Integer.parseInt(args[1]);
                    }
                    if (value != expected) {
                        // skip to the next case, default or end of this switch
                        int position = queue.cursor;
                        scan:
                        while (true) {
                            if (position >= queue.items.size()) {
                                return true;
                            }
                            int nextOpcode;
                            // A nested switch is skipped whole. The inner scan counts `49 up and
                            // `23 down from its opener and resumes after that switch's own `23.
                            if ((nextOpcode = GameState.parseOpcode(((String[]) queue.items.elementAt(position))[0])) == 49) {
                                int depth = 0;
                                int inner = position;
                                while (true) {
                                    if (inner >= queue.items.size()) {
                                        continue scan;
                                    }
                                    int innerOpcode;
                                    if ((innerOpcode = GameState.parseOpcode(((String[]) queue.items.elementAt(inner))[0])) == 49) {
                                        depth++;
                                    }
                                    if (innerOpcode == 23) {
                                        depth--;
                                    }
                                    if (depth == 0) {
                                        position = inner + 1;
                                        continue scan;
                                    }
                                    inner++;
                                }
                            }
                            if (nextOpcode == 22 || nextOpcode == 19 || nextOpcode == 23) {
                                break;
                            }
                            position++;
                        }
                        // Inside a loop, only the cursor moves to the label. Outside a loop,
                        // everything before the label is removed from the head, because the cursor
                        // there is 0 after runScript polled this command.
                        if (this.loopDepth != 0) {
                            queue.cursor = position;
                            return true;
                        }
                        for (int i = 0; i < position; i++) {
                            queue.items.removeElementAt(0);
                        }
                        return true;
                    }
                    // The label matched: the flag is set, and the case body that follows runs.
                    this.switchMatched.setElementAt(new Integer(1), this.openSwitches - 1);
                }
                return true;
            // Removes and disposes a sprite. An unknown id is ignored.
            case 20: {
                int index;
                if ((index = this.indexOfSprite(Integer.parseInt(args[1]))) == -1) {
                    return true;
                }
                ((Widget) this.sprites.elementAt(index)).dispose();
                this.sprites.removeElementAt(index);
                return true;
            }
            // Shows the sprite when the expression is 1 and hides it for any other value. An
            // unknown id is ignored.
            case 21: {
                int index;
                if ((index = this.indexOfSprite(Integer.parseInt(args[1]))) != -1) {
                    ((Widget) this.sprites.elementAt(index)).setVisible(this.evaluate(args[2]) == 1);
                }
                return true;
            }
            // Closes the innermost switch. Closing the last one drops both stacks.
            case 23:
                this.openSwitches--;
                if (this.openSwitches == 0) {
                    this.switchValues = null;
                    this.switchMatched = null;
                } else {
                    this.switchValues.removeAt(this.switchValues.size - 1);
                    this.switchMatched.removeElementAt(this.switchMatched.size() - 1);
                }
                return true;
            // Break: scans forward from the cursor for the closer of the innermost loop or switch,
            // counting nested `31 and `49 openers. Outside a loop each command passed is polled,
            // and inside one the cursor moves. A loop closer sets loopBreak, so when `37 sends
            // control back to the opener, the loop ends.
            case 24: {
                int blockDepth = 1;
                int switchDepth = 1;
                boolean found = false;
                int position = queue.cursor;
                do {
                    if (position >= queue.items.size()) {
                        return true;
                    }
                    switch (GameState.parseOpcode(((String[]) queue.items.elementAt(position))[0])) {
                        case 23:
                            if (--switchDepth == 0) {
                                if (this.loopDepth != 0) {
                                    queue.cursor = position;
                                } else {
                                    queue.poll();
                                }
                                found = true;
                                break;
                            }
                            position++;
                            break;
                        case 31:
                            if (this.loopDepth == 0) {
                                queue.poll();
                            } else {
                                position++;
                            }
                            blockDepth++;
                            break;
                        // Reaching the closer of the current loop sets loopBreak. When the opener
                        // is tested again, the loop ends instead of repeating.
                        case 37:
                            if (--blockDepth == 0) {
                                this.loopBreak = 1;
                                if (this.loopDepth != 0) {
                                    queue.cursor = position;
                                } else {
                                    queue.poll();
                                }
                                found = true;
                            } else {
                                position++;
                            }
                            queue.cursor = position;
                            break;
                        case 49:
                            if (this.loopDepth == 0) {
                                queue.poll();
                            } else {
                                position++;
                            }
                            switchDepth++;
                            break;
                        default:
                            if (this.loopDepth == 0) {
                                queue.poll();
                                break;
                            }
                            position++;
                            break;
                    }
                } while (!found);
                return true;
            }
            // Continue: moves the cursor to the next `37, so the closer runs and the opener is
            // tested again. If there is no `37 after the cursor, the cursor stays where it is.
            case 25: {
                int position = queue.cursor;
                while (true) {
                    if (position >= queue.items.size()) {
                        return true;
                    }
                    if (GameState.parseOpcode(((String[]) queue.items.elementAt(position))[0]) == 37) {
                        break;
                    }
                    position++;
                }
                queue.cursor = position;
                return true;
            }
            case 26: {
                int unitId = Integer.parseInt(args[1]);
                // A party holds at most 5 units, and further units go to reserveUnits. An args[2] of
                // 0 puts the new unit first.
                if (this.actors.size() < 5) {
                    Unit unit = new Unit(unitId, false);
                    if (Integer.parseInt(args[2]) == 0) {
                        this.actors.insertElementAt(unit, 0);
                    } else {
                        this.actors.addElement(unit);
                    }
                } else {
                    this.reserveUnits.add(unitId);
                }
                return true;
            }
            // Removes a unit from the party. Mode 1 records its id in departedUnits and, for a
            // unit not in the party, takes it out of reserveUnits. Mode 0 moves it into reserveUnits.
            case 27: {
                int unitId = Integer.parseInt(args[1]);
                boolean removed = false;
                Unit unit = null;
                for (int i = 0; i < this.actors.size(); i++) {
                    if ((unit = (Unit) this.actors.elementAt(i)).id == unitId) {
                        unit.release();
                        this.actors.removeElementAt(i);
                        removed = true;
                        break;
                    }
                }
                int mode;
                if ((mode = Integer.parseInt(args[2])) == 1) {
                    this.departedUnits.add(unitId);
                }
                if (!removed && mode == 1) {
                    for (int i = 0; i < this.reserveUnits.size; i++) {
                        if (this.reserveUnits.values[i] == unitId) {
                            this.reserveUnits.removeAt(i);
                            break;
                        }
                    }
                } else {
                    if (removed) {
                        unit.detach();
                    }
                    if (mode == 0) {
                        this.reserveUnits.add(unitId);
                    }
                }
                // When the removed unit led the party, or the party is now smaller than the
                // formation's capacity, the formation is reset to formations[0], but only if it
                // has members.
                if (removed) {
                    boolean rearrange = false;
                    if (GameContext.getInstance().leader != null && GameContext.getInstance().leader.id == unitId) {
                        rearrange = true;
                        GameContext.getInstance().leader = null;
                    }
                    if (this.actors.size() < GameContext.getInstance().formation.capacity) {
                        rearrange = true;
                    }
                    if (rearrange && GameContext.getInstance().formation.memberCount != 0) {
                        GameContext.getInstance().setFormation(ResourceManager.formations[0], false, false, false, this.actors);
                    }
                }
                return true;
            }
            // Adds items given as pairs of id and amount. [`29, 5, 2, 7, 1] gives pairCount (5 -
            // 1) >> 1 = 2, so item 5 gets 2 and item 7 gets 1.
            case 29: {
                int pairCount = args.length - 1 >> 1;
                for (int i = 1; i <= pairCount; i++) {
                    ResourceManager.addItem(Integer.parseInt(args[(i << 1) - 1]), Integer.parseInt(args[i << 1]));
                }
                return true;
            }
            case 30:
                this.findSprite(Integer.parseInt(args[1])).moveType = (byte) Integer.parseInt(args[2]);
                return true;
            case 32:
                this.findSprite(Integer.parseInt(args[1])).setMode((byte) Integer.parseInt(args[2]));
                return true;
            // Camera pan: 33 follows an entity and 34 aims at a point. The current scroll is kept
            // as the start, and centerOn computes the target scroll. During scene setup the view
            // jumps straight there. Otherwise the scroll is put back and state 9 pans toward the
            // target in updateWorld, holding the script until the camera arrives.
            case 33:
            case 34:
                this.cameraX = (short) this.mapView.scrollX;
                this.cameraY = (short) this.mapView.scrollY;
                if (opcode == 33) {
                    this.focusTarget = this.findSprite(Integer.parseInt(args[1]));
                    this.mapView.centerOn(this.focusTarget.getX(), this.focusTarget.getY());
                    this.panSpeed = (byte) Integer.parseInt(args[2]);
                } else {
                    this.focusTarget = null;
                    this.mapView.centerOn(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    this.panSpeed = (byte) Integer.parseInt(args[3]);
                }
                this.cameraTargetX = (short) this.mapView.scrollX;
                this.cameraTargetY = (short) this.mapView.scrollY;
                if (this.sceneLoading) {
                    this.mapView.scrollX = this.cameraTargetX;
                    this.mapView.scrollY = this.cameraTargetY;
                    this.mapView.redrawBuffer();
                    break;
                }
                this.mapView.scrollX = this.cameraX;
                this.mapView.scrollY = this.cameraY;
                this.setState((byte) 9);
                break;
            // Shows overlay animation args[2] on an entity, or hides the overlay for a negative
            // value. args[3] is an optional time that defaults to 0.
            case 35: {
                Entity entity = this.findSprite(Integer.parseInt(args[1]));
                int animation;
                if ((animation = Integer.parseInt(args[2])) >= 0) {
                    entity.overlay.setAnimation(animation);
                }
                entity.overlay.setVisible(animation >= 0);
                entity.setOverlayTime(args.length > 3 ? Integer.parseInt(args[3]) : 0);
                return true;
            }
            case 36:
                this.removeHotspot((byte) Integer.parseInt(args[1]));
                return true;
            case 38:
                this.shakeScreen = Integer.parseInt(args[1]) != 0;
                return true;
            // Plays music and ends the pass.
            case 39:
                GameScreen.getInstance().playMusic(Integer.parseInt(args[1]));
                break;
            // Reference counting for animations. With no arguments, every retain is undone. Mode 0
            // undoes all retains of one name and drops its entry. Any other mode counts one more
            // retain. Each counted retain matches one AnimObject.retain(name, true) call.
            case 41: {
                if (args.length == 1) {
                    this.releasePendingLoads();
                    return true;
                }
                int mode = Integer.parseInt(args[2]);
                String name = args[1];
                if (mode == 0) {
                    if (this.pendingLoads != null) {
                        for (int i = 0; i < this.pendingLoads.size(); i++) {
                            String[] entry;
                            if ((entry = (String[]) this.pendingLoads.elementAt(i))[0].equals(name)) {
                                int count = Integer.parseInt(entry[1]);
                                for (int j = 0; j < count; j++) {
                                    AnimObject.retain(entry[0], false);
                                }
                                this.pendingLoads.removeElementAt(i);
                                return true;
                            }
                        }
                        return true;
                    }
                } else {
                    if (this.pendingLoads == null) {
                        this.pendingLoads = new Vector();
                    }
                    boolean found = false;
                    for (int i = 0; i < this.pendingLoads.size(); i++) {
                        String[] entry;
                        if ((entry = (String[]) this.pendingLoads.elementAt(i))[0].endsWith(name)) {
                            entry[1] = Integer.toString(Integer.parseInt(entry[1]) + 1);
                            found = true;
                        }
                    }
                    if (!found) {
                        this.pendingLoads.addElement(new String[]{name, "1"});
                    }
                    AnimObject.retain(name, true);
                }
                return true;
            }
            // Choice menu as sceneType 1. update copies the chosen value into menuResult.
            case 43:
                this.sceneType = 1;
                this.activeScene = new ChoiceMenu(args);
                this.setState((byte) 8);
                break;
            // Sets a map cell. When args[1] is 2 there is no fifth value, and 0 is passed in its
            // place.
            case 45: {
                int extra = 0;
                if (Integer.parseInt(args[1]) != 2) {
                    extra = Integer.parseInt(args[5]);
                }
                this.mapView.setCell(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), extra);
                return true;
            }
            // Opens a path screen with the argument numbers as shorts, or with null when there are
            // none. It is a full-screen scene in state 4.
            case 46: {
                short[] points = null;
                if (args.length > 1) {
                    points = new short[args.length - 1];
                    for (int i = 0; i < args.length - 1; i++) {
                        points[i] = (short) Integer.parseInt(args[i + 1]);
                    }
                }
                this.sceneType = 3;
                this.activeScene = new PathScreen(points);
                this.setState((byte) 4);
                break;
            }
            // Gives an entity a path parsed from the text, or from a `63 string, with '/' between
            // rows and ',' between values, and switches the entity to mode 3. The pass then ends.
            case 62: {
                Entity entity;
                if ((entity = this.findSprite(Integer.parseInt(args[1]))) != null) {
                    entity.setPath(UiUtil.parseTable(this.resolveString(args[2]), '/', ','));
                    entity.setMode((byte) 3);
                }
                break;
            }
            case 64:
                this.findSprite(Integer.parseInt(args[1])).patrolPath = UiUtil.parseTable(this.resolveString(args[2]), '/', ',');
                return true;
            // Changes the default values that createWindow copies for each new message box. The
            // first value is an expression.
            case 67:
                MessageBox.defaults[0] = this.evaluate(args[1]);
                MessageBox.defaults[1] = Integer.parseInt(args[2]);
                MessageBox.defaults[2] = Integer.parseInt(args[3]);
                MessageBox.defaults[3] = Integer.parseInt(args[4]);
                MessageBox.defaults[4] = Integer.parseInt(args[5]);
                MessageBox.defaults[5] = Integer.parseInt(args[6]);
                return true;
            // With two or more arguments, starts a fade in colour args[1] (-1 means white): 0 in
            // args[2] selects state 11 and any other value selects state 10, starting at frame
            // args[3] or 0. The pass ends so the fade can play. With one argument, it sets
            // clear-colour mode with that colour, or turns the mode off when the argument is `69.
            case 68:
                if (args.length != 2) {
                    this.fadeColor = Integer.parseInt(args[1]);
                    if (this.fadeColor == -1) {
                        this.fadeColor = 16777215;
                    }
                    if (Integer.parseInt(args[2]) == 0) {
                        this.setState((byte) 11);
                    } else {
                        this.setState((byte) 10);
                    }
                    if (args.length >= 4) {
                        this.transitionFrame = (short) Integer.parseInt(args[3]);
                    } else {
                        this.transitionFrame = 0;
                    }
                    return false;
                }
                if (GameState.parseOpcode(args[1]) != 69) {
                    this.clearColor = Integer.parseInt(args[1]);
                    if (this.clearColor == -1) {
                        this.clearColor = 16777215;
                    }
                    this.useClearColor = true;
                } else {
                    this.useClearColor = false;
                }
                return true;
            // Returns to the title screen after releasing everything. GameScreen.reloading is set
            // before the title is shown.
            case 69:
                this.releaseResources();
                GameScreen.getInstance().reloading = true;
                Midlet.instance.show(Midlet.instance.titleScreen);
                break;
            // Starts a scripted battle. Party units, plus extra units from args[3] on, join the
            // battle context; args[1] is the battle id and args[2] says whether the battle can be
            // escaped. Commands up to `71 move from the main queue to the battle. Those before the
            // first `103 go to the battle queue, each `103 starts a wave (Slot), and later
            // commands fill the newest wave. The `71 is consumed, and what follows it stays for
            // after the battle.
            case 70: {
                int extraCount = args.length - 3;
                for (int i = 0; i < this.actors.size(); i++) {
                    Unit unit = (Unit) this.actors.elementAt(i);
                    this.midlet.gameContext.addUnit(unit);
                }
                for (int i = 0; i < extraCount; i++) {
                    Unit unit = new Unit(Integer.parseInt(args[i + 3]), true);
                    this.midlet.gameContext.addUnit(unit);
                }
                GameContext.getInstance().battleId = (short) Integer.parseInt(args[1]);
                GameContext.getInstance().escapable = Integer.parseInt(args[2]) != 0;
                GameContext.getInstance().scripted = true;
                boolean inWaves = false;
                String[] command;
                // move the battle script into the battle queue until its end marker
                while (this.scriptQueue.items.size() > 0 && GameState.parseOpcode((command = this.scriptQueue.poll())[0]) != 71) {
                    if (!inWaves) {
                        if (GameState.parseOpcode(command[0]) != 103) {
                            this.midlet.gameContext.scriptQueue.add(command);
                            continue;
                        }
                        inWaves = true;
                    }
                    if (GameState.parseOpcode(command[0]) == 103) {
                        GameContext gameContext = this.midlet.gameContext;
                        int waveId = Integer.parseInt(command[1]);
                        if (gameContext.waves == null) {
                            gameContext.waves = new Vector();
                        }
                        gameContext.waves.addElement(new Slot(waveId));
                        continue;
                    }
                    ((Slot) this.midlet.gameContext.waves.lastElement()).entries.addElement(command);
                }
                // State 16 plays a transition; update then enters state 5 and shows the battle
                // context.
                this.setState((byte) 16);
                break;
            }
            // Replaces the four Entity.moveKeys with the arguments.
            case 72:
                for (int i = 0; i < 4; i++) {
                    Entity.moveKeys[i] = (byte) Integer.parseInt(args[i + 1]);
                }
                return true;
            case 73:
                Midlet.instance.gameContext.setLeader(Integer.parseInt(args[1]));
                return true;
            case 74:
                this.saveSlot(Integer.parseInt(args[1]));
                return true;
            case 75:
                this.tileOffsets = null;
                if (args.length - 1 != 0) {
                    this.tileOffsets = new short[args.length - 1];
                    for (int i = 0; i < this.tileOffsets.length; i++) {
                        this.tileOffsets[i] = (short) Integer.parseInt(args[i + 1]);
                    }
                }
                return true;
            // Option bar as sceneType 2. update copies its selectedIndex into menuResult.
            case 77:
                this.sceneType = 2;
                this.activeScene = GameState.createOptionBar(args);
                this.setState((byte) 8);
                break;
            // Full-screen help text with the evaluated width and height, as sceneType 4.
            case 78: {
                this.sceneType = 4;
                HelpPage helpPage = new HelpPage(args[1]);
                int width = this.evaluate(args[2]);
                int height = this.evaluate(args[3]);
                helpPage.setBounds(0, 0, width - 16, height - 16);
                helpPage.setBounds(0, 0, width, height);
                helpPage.layout();
                this.activeScene = helpPage;
                this.setState((byte) 4);
                break;
            }
            // Starts an entity's mode 4 move of one tile and makes the script wait for it. With
            // tileSize 16 and speed 4, stepCount is 4 and waitTimer grows by 4.
            case 80: {
                Entity entity = this.findSprite(Integer.parseInt(args[1]));
                entity.setMode((byte) 4);
                entity.stepCount = (byte) (TileMap.tileSize / entity.speed);
                this.waitTimer += entity.stepCount;
                return true;
            }
            // Changes the player's character image. The id is also used when the player is
            // created, and it is saved.
            case 82:
                Selector.characterId = (byte) Integer.parseInt(args[1]);
                if (this.player != null) {
                    this.player.setImage(Integer.toString(Selector.characterId));
                }
                return true;
            // Moves a widget and sets its direction. If it is the entity the camera follows, and
            // the game is not in battle, the view recentres and redraws at once.
            case 83: {
                Widget widget = (Widget) this.sprites.elementAt(this.indexOfSprite(Integer.parseInt(args[1])));
                widget.setPosition(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                byte direction = (byte) Integer.parseInt(args[4]);
                if (widget instanceof Entity) {
                    if (this.focusTarget != null && this.state != 5 && ((Entity) widget).id == this.focusTarget.id) {
                        this.mapView.centerOn(widget.getX(), widget.getY());
                        this.mapView.redrawBuffer();
                    }
                    ((Entity) widget).setDirection(direction);
                } else if (widget instanceof Sprite) {
                    ((Sprite) widget).setDirection(direction);
                }
                return true;
            }
            // Popup panel as sceneType 5. Its width and height are evaluated, and args[2] and
            // args[6] become flags that are true unless the text is "0".
            case 84: {
                int width = this.evaluate(args[4]);
                int height = this.evaluate(args[5]);
                this.sceneType = 5;
                this.activeScene = new PopupPanel(args[1], !args[2].equals("0"), Integer.parseInt(args[3]), width, height, !args[6].equals("0"));
                this.setState((byte) 8);
                break;
            }
            // Without arguments, every hotspot is enabled. With ids, exactly the listed hotspots
            // are enabled and all others are disabled.
            case 85: {
                boolean enableAll = false;
                short[] regionIds = null;
                if (args.length == 1) {
                    enableAll = true;
                } else {
                    regionIds = new short[args.length - 1];
                    for (int i = 0; i < regionIds.length; i++) {
                        regionIds[i] = (short) Integer.parseInt(args[i + 1]);
                    }
                }
                for (int i = 0; i < this.hotspots.size(); i++) {
                    Region region = (Region) this.hotspots.elementAt(i);
                    if (!enableAll) {
                        boolean listed = false;
                        for (int j = 0; j < regionIds.length; j++) {
                            if (region.id == regionIds[j]) {
                                listed = true;
                                region.enabled = true;
                                break;
                            }
                        }
                        if (!listed) {
                            region.enabled = false;
                        }
                    } else {
                        region.enabled = true;
                    }
                }
                return true;
            }
            // Adds a hotspot. Unlike regions in the scene file, right and bottom are given as
            // coordinates rather than sizes, and the script is parsed from text.
            case 86: {
                Region region = new Region();
                region.enabled = true;
                region.id = (byte) Integer.parseInt(args[1]);
                region.type = (byte) Integer.parseInt(args[2]);
                region.left = (short) Integer.parseInt(args[3]);
                region.top = (short) Integer.parseInt(args[4]);
                region.right = (short) Integer.parseInt(args[5]);
                region.bottom = (short) Integer.parseInt(args[6]);
                region.script = UiUtil.parseTable(args[7], '/', ',');
                this.hotspots.addElement(region);
                return true;
            }
            // Loads replacement scripts for events from the event file. All ids come first, then
            // one string per id in the same order. A requested id is matched only when it is the
            // next one expected, so the arguments must list ids in file order: with file ids 3, 5,
            // 9 and arguments 5 9, both are assigned.
            case 88: {
                short[] eventIds = new short[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    eventIds[i - 1] = (short) Integer.parseInt(args[i]);
                }
                DataReader reader = new DataReader();
                reader.open("/bin/eevent.bin");
                short count = reader.readShort();
                short[] fileIds = new short[count];
                for (int i = 0; i < count; i++) {
                    fileIds[i] = reader.readShort();
                }
                int next = 0;
                for (int i = 0; i < fileIds.length; i++) {
                    String script = reader.readString();
                    if (next < eventIds.length && fileIds[i] == eventIds[next]) {
                        ResourceManager.getEvent(eventIds[next]).script = script;
                        next++;
                    }
                }
                reader.close();
                return true;
            }
            // Sets the animation and frame of a widget. For a Sprite of kind 3, the frame goes to
            // its composite body's animation.
            case 89: {
                short id = (short) Integer.parseInt(args[1]);
                Widget widget = (Widget) this.sprites.elementAt(this.indexOfSprite(id));
                if (widget instanceof Entity) {
                    ((Entity) widget).setAnimation(Integer.parseInt(args[2]));
                    ((Entity) widget).setFrame(Integer.parseInt(args[3]));
                } else {
                    ((Sprite) widget).setAnimation(Integer.parseInt(args[2]));
                    Sprite sprite = (Sprite) widget;
                    int frame = Integer.parseInt(args[3]);
                    if (sprite.kind == 3) {
                        sprite.composite.body.animation.setFrame(frame);
                    } else {
                        sprite.animation.setFrame(frame);
                    }
                }
                return true;
            }
            case 90:
                this.showOverlay = (byte) Integer.parseInt(args[1]) != 0;
                return true;
            // Action images are reference counted like opcode 41, but through ResourceManager.load
            // and release of "/action/" paths. No argument releases them all, mode 0 releases one
            // path fully, and mode 1 adds one load.
            case 91: {
                if (args.length == 1) {
                    this.clearActions();
                    return true;
                }
                int mode = Integer.parseInt(args[2]);
                String path = "/action/" + args[1];
                switch (mode) {
                    case 0:
                        if (this.pendingActions != null) {
                            for (int i = 0; i < this.pendingActions.size(); i++) {
                                String[] entry;
                                if ((entry = (String[]) this.pendingActions.elementAt(i))[0].equals(path)) {
                                    int count = Integer.parseInt(entry[1]);
                                    for (int j = 0; j < count; j++) {
                                        ResourceManager.release(path);
                                    }
                                    this.pendingActions.removeElementAt(i);
                                    break;
                                }
                            }
                        }
                        break;
                    case 1: {
                        if (this.pendingActions == null) {
                            this.pendingActions = new Vector();
                        }
                        boolean found = false;
                        for (int i = 0; i < this.pendingActions.size(); i++) {
                            String[] entry;
                            if ((entry = (String[]) this.pendingActions.elementAt(i))[0].endsWith(path)) {
                                entry[1] = Integer.toString(Integer.parseInt(entry[1]) + 1);
                                found = true;
                            }
                        }
                        if (!found) {
                            this.pendingActions.addElement(new String[]{path, "1"});
                        }
                        ResourceManager.load(path);
                        return true;
                    }
                    default:
                        break;
                }
                return true;
            }
            // One argument removes the effect with that id, releases its image and drops the list
            // once it is empty. Otherwise the command loads "/action/" + args[2] and adds a
            // record: 0 id, 1 image number, 2 and 3 x and y, 4 direction, 5 step, 6 draw mode, 7
            // and 8 source offset, 9 and 10 clip size, 11 to 14 movement bounds (0, 0, 240, 320 by
            // default), 15 frame counter.
            case 92:
                if (args.length == 2) {
                    if (this.effects != null) {
                        int effectId = Integer.parseInt(args[1]);
                        for (int i = 0; i < this.effects.size(); i++) {
                            int[] effect;
                            if ((effect = (int[]) this.effects.elementAt(i))[0] == effectId) {
                                ResourceManager.release("/action/" + effect[1]);
                                this.effects.removeElementAt(i);
                                break;
                            }
                        }
                        if (this.effects.size() == 0) {
                            this.effects = null;
                        }
                        return true;
                    }
                } else {
                    ResourceManager.load("/action/" + args[2]);
                    int[] effect = {Integer.parseInt(args[1]), Integer.parseInt(args[2]), this.evaluate(args[3]), this.evaluate(args[4]),
                            Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), this.evaluate(args[8]),
                            this.evaluate(args[9]), this.evaluate(args[10]), this.evaluate(args[11]), 0, 0, 240, 320, 0};
                    if (args.length > 12) {
                        effect[11] = this.evaluate(args[12]);
                        effect[12] = this.evaluate(args[13]);
                        effect[13] = this.evaluate(args[14]);
                        effect[14] = this.evaluate(args[15]);
                    }
                    if (this.effects == null) {
                        this.effects = new Vector();
                    }
                    this.effects.addElement(effect);
                }
                return true;
            // Opens a full-screen scene in state 4. No argument shows a TitleScreen. Kind 21 shows
            // a help page read unencoded from the help file. Other kinds show a DialogScreen whose
            // value (kind 0) or text list (kind 1) comes from the remaining arguments. Kind 20
            // instead opens settings as a modal in state 8 and ends the pass.
            case 93:
                if (args.length == 1) {
                    this.sceneType = 9;
                    this.activeScene = new TitleScreen();
                } else {
                    byte kind;
                    switch (kind = (byte) Integer.parseInt(args[1])) {
                        case 20: {
                            this.sceneType = 11;
                            this.activeScene = new SettingsScreen(GameScreen.getInstance());
                            this.setState((byte) 8);
                            return false;
                        }
                        case 21: {
                            this.sceneType = 13;
                            DataReader dataReader = new DataReader();
                            dataReader.open("/bin/help.bin");
                            dataReader.encoded = false;
                            String string = dataReader.readString();
                            dataReader.close();
                            HelpPage helpPage = new HelpPage(string);
                            this.activeScene = helpPage;
                            helpPage.setBounds(8, 8, 224, 304);
                            helpPage.setBounds(0, 0, 240, 320);
                            helpPage.layout();
                            break;
                        }
                        default: {
                            this.sceneType = 6;
                            DialogScreen dialogScreen = new DialogScreen(kind);
                            this.activeScene = dialogScreen;
                            if (kind == 0) {
                                dialogScreen.value = Integer.parseInt(args[2]);
                                break;
                            }
                            if (kind == 1) {
                                String[] items = new String[args.length - 2];
                                for (int i = 2; i < args.length; i++) {
                                    items[i - 2] = args[i];
                                }
                                dialogScreen.textList.setItems(items);
                            }
                            break;
                        }
                    }
                }
                this.setState((byte) 4);
                break;
            // With two arguments, sets a layer's state. With four, it changes the state in the
            // placement row for the given scene and entity, and applies it immediately when that
            // scene is current.
            case 94:
                if (args.length == 3) {
                    ResourceManager.getLayer(Integer.parseInt(args[1])).state = (byte) Integer.parseInt(args[2]);
                } else if (args.length == 5) {
                    Layer layer = ResourceManager.getLayer(Integer.parseInt(args[1]));
                    int characterId = Integer.parseInt(args[3]);
                    int sceneId = Integer.parseInt(args[2]);
                    for (int i = 0; i < layer.placements.length; i++) {
                        if (layer.placements[i][1] == sceneId && layer.placements[i][0] == characterId) {
                            layer.placements[i][2] = (short) Integer.parseInt(args[4]);
                            Entity entity;
                            if (layer.placements[i][1] == currentSceneId && (entity = this.findSprite(layer.placements[i][0])) != null) {
                                entity.applyState((byte) layer.placements[i][2]);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                return true;
            // Teaches each listed item to the party unit with the given id. Nothing happens if
            // that unit is not in the party.
            case 96: {
                short unitId = (short) Integer.parseInt(args[1]);
                int i = 0;
                while (i < this.actors.size()) {
                    Unit unit;
                    if ((unit = (Unit) this.actors.elementAt(i)).id != unitId) {
                        i++;
                        continue;
                    }
                    for (int j = 0; j < args.length - 2; j++) {
                        unit.learnSkill(ResourceManager.getItem(Integer.parseInt(args[j + 2])), true);
                    }
                    break;
                }
                return true;
            }
            // List screen as sceneType 7. update copies its cursor into menuResult.
            case 97:
                this.sceneType = 7;
                this.activeScene = new ListScreen(args);
                this.setState((byte) 8);
                break;
            // An args[2] of 0 makes the level relative to partyLevel: partyLevel 3 and amount 2 give
            // 5.
            case 98: {
                int amount = Integer.parseInt(args[1]);
                int level;
                if (Integer.parseInt(args[2]) == 0) {
                    level = this.partyLevel + amount;
                } else {
                    level = amount;
                }
                ResourceManager.setLevel(level);
                return true;
            }
            case 99:
                Integer.parseInt(args[1]);
                return true;
            // Item dialog (DialogScreen kind 8) with the argument numbers as its items, shown
            // full-screen in state 4.
            case 100: {
                int[] values = null;
                if (args.length > 1) {
                    values = new int[args.length - 1];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Integer.parseInt(args[i + 1]);
                    }
                }
                this.activeScene = new DialogScreen((byte) 8);
                ((DialogScreen) this.activeScene).itemList.setItems(values);
                this.sceneType = 8;
                this.setState((byte) 4);
                break;
            }
            // Sets or clears the locked flag of a party unit. The loop stops with unit on the
            // match, and the id test after it covers the case where no unit matched.
            case 101: {
                int unitId = Integer.parseInt(args[1]);
                Unit unit = null;
                for (int i = 0; i < this.actors.size() && (unit = (Unit) this.actors.elementAt(i)).id != unitId; i++) {
                }
                if (unit != null && unit.id == unitId) {
                    unit.locked = Integer.parseInt(args[2]) != 0;
                }
                return true;
            }
            // Outside battle, sets the formation by index, with args[2] as a flag. In battle, the
            // command goes on to the battle context.
            case 102:
                if (this.state != 5) {
                    GameContext.getInstance().setFormation(ResourceManager.formations[Integer.parseInt(args[1])], Integer.parseInt(args[2]) != 0, false, false, this.actors);
                    return true;
                }
                break;
            // Only kind 0 is handled: an args[2] of 0 suspends SceneObjects, and any other value
            // resumes them.
            case 110:
                if (Integer.parseInt(args[1]) == 0) {
                    SceneObject.suspended = Integer.parseInt(args[2]) == 0;
                }
                return true;
            case 111:
                this.menuResult = 1;
                break;
            // Restores all items and every party unit, and clears each unit's knocked-out state.
            case 112:
                ResourceManager.restoreAll();
                for (int i = 0; i < this.actors.size(); i++) {
                    Unit unit = (Unit) this.actors.elementAt(i);
                    unit.recover();
                    unit.setKnockedOut(false);
                }
                return true;
            // Updates each listed record in saveManager with the value in args[1].
            case 113: {
                int recordCount = args.length - 2;
                int value = Integer.parseInt(args[1]);
                for (int i = 0; i < recordCount; i++) {
                    this.saveManager.updateRecord(Integer.parseInt(args[i + 2]), value, true);
                }
                break;
            }
            default:
                break;
        }
        // in battle mode, commands fall through to the battle context
        if (this.state == 5 && !this.midlet.gameContext.decided) {
            return this.midlet.gameContext.executeCommand(opcode, args);
        }
        return false;
    }

    /**
     * Undoes every counted retain in pendingLoads and then drops the list.
     */
    private void releasePendingLoads() {
        if (this.pendingLoads != null) {
            for (int i = 0; i < this.pendingLoads.size(); i++) {
                String[] entry = (String[]) this.pendingLoads.elementAt(i);
                int count = Integer.parseInt(entry[1]);
                for (int j = 0; j < count; j++) {
                    AnimObject.retain(entry[0], false);
                }
            }
            this.pendingLoads = null;
        }
    }

    /**
     * Reads the last two characters of a path as a number and reports whether it lies in 0 to 58.
     * "/action/12" gives 12 and true, and "/action/107" gives 07 and also true.
     */
    private static boolean isSystemTag(String string) {
        int n = Integer.parseInt(string.substring(string.length() - 2, string.length()));
        return n >= 0 && n <= 58;
    }

    /**
     * Frees what the map screen can reload while a battle runs: map buffers, action images other
     * than those isSystemTag accepts, and retained animations. The pendingActions and pendingLoads
     * lists stay, so restoreScene can load them again.
     */
    public final void cleanupScene() {
        this.mapView.resetBuffers();
        GameConfig.progress = 3;
        if (this.pendingActions != null) {
            for (int i = 0; i < this.pendingActions.size(); i++) {
                String[] entry = (String[]) this.pendingActions.elementAt(i);
                int count = Integer.parseInt(entry[1]);
                for (int j = 0; j < count; j++) {
                    if (!GameState.isSystemTag(entry[0])) {
                        ResourceManager.release(entry[0]);
                    }
                }
            }
        }
        GameConfig.progress = 4;
        if (this.pendingLoads != null) {
            for (int i = 0; i < this.pendingLoads.size(); i++) {
                String[] entry = (String[]) this.pendingLoads.elementAt(i);
                int count = Integer.parseInt(entry[1]);
                for (int j = 0; j < count; j++) {
                    AnimObject.retain(entry[0], false);
                }
            }
        }
        System.gc();
        try {
            Thread.sleep(20L);
        }
        catch (Exception exception) {
        }
        GameConfig.progress = 6;
    }

    /**
     * Rebuilds what cleanupScene freed: the map buffers, each listed action image apart from those
     * isSystemTag accepts, and one retain per listed animation.
     */
    private void restoreScene() {
        this.mapView.initBuffers();
        GameConfig.progress = 20;
        if (this.pendingActions != null) {
            for (int i = 0; i < this.pendingActions.size(); i++) {
                String[] entry = (String[]) this.pendingActions.elementAt(i);
                if (!GameState.isSystemTag(entry[0])) {
                    ResourceManager.load(entry[0]);
                }
            }
        }
        GameConfig.progress = 30;
        if (this.pendingLoads != null) {
            for (int i = 0; i < this.pendingLoads.size(); i++) {
                AnimObject.retain(((String[]) this.pendingLoads.elementAt(i))[0], true);
            }
        }
        GameConfig.progress = 40;
    }

    /**
     * Releases every action image as many times as it was loaded, then drops the list.
     */
    private void clearActions() {
        if (this.pendingActions != null) {
            for (int i = 0; i < this.pendingActions.size(); i++) {
                String[] entry = (String[]) this.pendingActions.elementAt(i);
                int count = Integer.parseInt(entry[1]);
                for (int j = 0; j < count; j++) {
                    ResourceManager.release(entry[0]);
                }
            }
            this.pendingActions = null;
        }
    }

    /**
     * Builds a Label from a flag word in args[1], followed by optional fields in a fixed order
     * (anchor, colour, font, value, icon path with columns and rows, border) and finally the text.
     * With flags 12 (bits 4 and 8), the args [_, "12", "1", "3", "Hi"] give anchor 1, colour 3 and
     * the text "Hi".
     */
    public static Label createLabel(String[] args) {
        Label label = new Label();
        // args[1] holds the flags, optional fields follow
        int index = 2;
        short value = 0;
        int flags = Integer.parseInt(args[1]);
        if ((flags & 4) != 0) {
            index++;
            label.anchor = (byte) Integer.parseInt(args[2]);
        }
        if ((flags & 8) != 0) {
            label.colorIndex = (byte) Integer.parseInt(args[index++]);
        }
        if ((flags & 0x10) != 0) {
            label.fontIndex = (byte) Integer.parseInt(args[index++]);
        }
        if ((flags & 0x20) != 0) {
            value = (short) Integer.parseInt(args[index++]);
        }
        if ((flags & 0x40) != 0) {
            String path = "/system/" + args[index++];
            int columns = Integer.parseInt(args[index++]);
            int rows = Integer.parseInt(args[index++]);
            label.icon = new AnimSprite(path, columns, rows);
        }
        if ((flags & 0x80) != 0) {
            label.border = (byte) Integer.parseInt(args[index++]);
        }
        label.setup(flags, args[index], value);
        return label;
    }

    /**
     * Builds a centred option bar from the options in args[3] onward, with args[2] as an optional
     * text panel along the bottom. With options 100 pixels wide, the bar is 108 wide at x (240 -
     * 108) >> 1 = 66, y 147, and 26 high.
     */
    private static ListPanel createOptionBar(String[] args) {
        int mode = Integer.parseInt(args[1]);
        ListPanel optionBar = new ListPanel(0);
        // Mode 0 clears flag bit 2, and mode 1 clears bits 1 and 2. Other modes keep the flags set
        // by ListPanel(0).
        if (mode == 0) {
            optionBar.flags = optionBar.flags & ~ListPanel.WRAP;
        } else if (mode == 1) {
            optionBar.flags = optionBar.flags & ~(ListPanel.CANCEL | ListPanel.WRAP);
        }
        String text = args[2];
        if (optionBar.textPanel == null && text.length() != 0) {
            optionBar.textPanel = new HelpPage(text);
            // The panel is first bounded at width 224. Its lineCount then sets its height,
            // lineCount lines of LINE_HEIGHT plus 16, and it is placed against the bottom of the
            // 320-pixel screen.
            optionBar.textPanel.setBounds(0, 0, 224, optionBar.lineHeight * 3);
            int panelHeight = optionBar.textPanel.lineCount * UiUtil.LINE_HEIGHT + 16;
            optionBar.textPanel.setBounds(0, 320 - panelHeight, 240, panelHeight);
            optionBar.textPanel.layout();
        }
        for (int i = 3; i < args.length; i++) {
            int width = UiUtil.textWidth(args[i]);
            optionBar.addItem(args[i], 0, width, width + 4);
        }
        int barWidth = optionBar.getOptionsWidth() + 8;
        optionBar.setBounds(240 - barWidth >> 1, 147, barWidth, 26, 8);
        optionBar.layout();
        return optionBar;
    }

    /**
     * A string starting with `63 is looked up in the string table at the evaluated index between
     * the "[" and the last character, so "`63[2]" gives stringTable[2]. Other strings are returned
     * as they are.
     */
    private String resolveString(String string) {
        if (string.indexOf("`63") == 0) {
            String indexText = string.substring(string.indexOf("[") + 1, string.length() - 1);
            return this.stringTable[this.evaluate(indexText)];
        }
        return string;
    }

    /**
     * Expressions are space-separated tokens. resolveTokens replaces references such as "`13 [ 4
     * ]" with their values, then UiUtil.evaluate computes the result.
     */
    public final int evaluate(String expression) {
        Vector tokens = new Vector();
        UiUtil.split(expression, " ", tokens);
        this.resolveTokens(tokens);
        return UiUtil.evaluate(tokens);
    }

    /**
     * Handles statements of the form target = expression. Targets are `13 variables, `28 flag
     * bits, `42 UiUtil.globals and `63 the string table, each indexed with [ ]. `87 sets the
     * money, and `2 sets experience and opens the level-up screen.
     */
    private void parseAssignment(String expression) {
        Vector tokens = new Vector();
        UiUtil.split(expression, " ", tokens);
        int opcode = GameState.parseOpcode((String) tokens.elementAt(0));
        String valueText = null;
        if (opcode != -1) {
            int index = -1;
            switch (opcode) {
                // The evaluated value goes into experience. The level-up screen opens in state 8, which
                // makes opcode 1 pause the script.
                case 2: {
                    int i;
                    // find the '=' separator
                    for (i = 0; i < expression.length() && expression.charAt(i) != '='; i++) {
                    }
                    valueText = expression.substring(i + 1, expression.length());
                    this.experience = this.evaluate(valueText);
                    this.sceneType = 12;
                    this.activeScene = new LevelUpScreen(GameContext.getInstance(), false);
                    this.setState((byte) 8);
                    break;
                }
                case 13:
                case 28:
                case 42:
                case 63: {
                    // Four tokens form a size declaration: "`13 [ 10 ]" allocates ten variables,
                    // and "`28 [ 20 ]" allocates three flag bytes. `42 has no declaration.
                    if (tokens.size() == 4) {
                        String sizeText = (String) tokens.elementAt(2);
                        switch (opcode) {
                            case 13:
                                this.variables = new int[Integer.parseInt(sizeText)];
                                break;
                            case 28:
                                this.flagBits = new byte[(Integer.parseInt(sizeText) + 7) / 8];
                                break;
                            case 63:
                                this.stringTable = new String[Integer.parseInt(sizeText)];
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    int i;
                    // find the '=' separator
                    for (i = 0; i < expression.length() && expression.charAt(i) != '='; i++) {
                    }
                    String target = expression.substring(0, i);
                    valueText = expression.substring(i + 1, expression.length());
                    int depth = 0;
                    boolean opened = false;
                    int start = 0;
                    int end = 0;
                    // Finds the first "[" and its matching "]" by depth, so an index may itself
                    // contain brackets, as in `13 [ `13 [ 0 ] ] = 5.
                    for (int j = 0; j < target.length(); j++) {
                        switch (target.charAt(j)) {
                            case '[':
                                if (!opened) {
                                    start = j + 1;
                                    opened = true;
                                }
                                depth++;
                                break;
                            case ']':
                                depth--;
                                break;
                            default:
                                break;
                        }
                        if (depth == 0 && opened) {
                            end = j;
                            break;
                        }
                    }
                    index = this.evaluate(target.substring(start, end));
                    break;
                }
                case 87: {
                    int i;
                    // find the '=' separator
                    for (i = 0; i < expression.length() && expression.charAt(i) != '='; i++) {
                    }
                    // Unlike addMoney, this value is stored and recorded without clamping.
                    this.money = this.evaluate(expression.substring(i + 1, expression.length()));
                    this.saveManager.setRecord(1, this.money);
                    return;
                }
                default:
                    break;
            }
            // index stays -1 for the experience statement and for declarations, so nothing more is
            // assigned for them.
            if (index != -1) {
                if (opcode != 63) {
                    int value = this.evaluate(valueText);
                    switch (opcode) {
                        case 13:
                            this.variables[index] = value;
                            return;
                        case 28:
                            // Flags store only 0 or 1.
                            if (value != 0) {
                                value = 1;
                            }
                            UiUtil.setBit(this.flagBits, index, value);
                            return;
                        case 42:
                            UiUtil.globals[index] = value;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // A value text starting with '0' clears the string. Any other text is stored as
                // written, without evaluation.
                if (valueText.charAt(0) == '0') {
                    this.stringTable[index] = null;
                    return;
                }
                this.stringTable[index] = valueText;
            }
        }
    }

    /**
     * A token starting with a backquote is an opcode, so "`47" gives 47. Anything else gives -1.
     */
    public static int parseOpcode(String string) {
        if (string.charAt(0) == '`') {
            return Integer.parseInt(string.substring(1, string.length()));
        }
        return -1;
    }

    /**
     * Advances one frame. A pending scene change uses the whole update to unload the old scene and
     * load the new one. Otherwise the state decides what happens: transitions count frames until
     * paint reports they are done and then close their busy count and block, and full-screen (4)
     * and modal (8) scenes are updated and closed once finished. After that, the world is stepped
     * and the script is run.
     */
    public final void update() {
        if (this.sceneChangePending) {
            this.sceneChangePending = false;
            this.checkSceneChange();
            this.loadScene();
            return;
        }
        boolean skipWorld = false;
        switch (this.state) {
            // Transitions drawn with drawTransition(false, ...): when one is done, it returns to
            // state 3 and releases the busy count and block opened for it.
            case 0:
            case 2:
                if (this.transitionDone) {
                    this.setState((byte) 3);
                    this.popBusy();
                    this.endBlock();
                    this.transitionFrame = 0;
                    this.transitionDone = false;
                    return;
                }
                this.transitionFrame++;
                break;
            // Transition of a scene change: showing this screen again triggers onShow, and the
            // busy count is popped only after that.
            case 1:
            case 14:
                if (this.transitionDone) {
                    this.midlet.show(this.midlet.gameState);
                    this.popBusy();
                    this.transitionFrame = 0;
                    this.transitionDone = false;
                    return;
                }
                this.transitionFrame++;
                break;
            case 3:
                // A region script queued through transitionPending runs at once. If it stops part
                // way, the world is still stepped, but the script is not run a second time in this
                // update.
                if (this.transitionPending) {
                    this.queueCommands(this.pendingTransition.script, false);
                    this.pendingTransition = null;
                    this.transitionPending = false;
                    this.updateScript();
                    if (this.scriptPaused) {
                        this.scriptPaused = false;
                        this.updateWorld(false);
                        return;
                    }
                }
                break;
            // Full-screen scene: the world is not stepped while it is open. When it closes and
            // commands are waiting, the world step is skipped but the script runs in the same
            // update.
            case 4: {
                this.activeScene.update();
                boolean closed = false;
                switch (this.sceneType) {
                    case 3:
                        closed = ((PathScreen) this.activeScene).menu.closed;
                        break;
                    case 4:
                        closed = ((HelpPage) this.activeScene).closed;
                        break;
                    case 6:
                        closed = ((DialogScreen) this.activeScene).closed;
                        break;
                    case 8:
                        closed = ((DialogScreen) this.activeScene).closed;
                        break;
                    case 9:
                        closed = ((TitleScreen) this.activeScene).menu.closed;
                        break;
                    case 10:
                        closed = ((InfoScreen) this.activeScene).menu.closed;
                        break;
                    case 13:
                        closed = ((HelpPage) this.activeScene).closed;
                        break;
                    default:
                        break;
                }
                if (closed) {
                    this.activeScene.dispose();
                    this.activeScene = null;
                    this.setState((byte) 3);
                    this.popBusy();
                    skipWorld = this.scriptQueue.items.size() != 0;
                    System.gc();
                    if (!skipWorld) {
                        return;
                    }
                    break;
                }
                return;
            }
            // Modal scene over the world: its result is copied into menuResult where it has one,
            // and the world keeps moving while it is open.
            case 8: {
                this.activeScene.update();
                boolean closed = false;
                switch (this.sceneType) {
                    case 0:
                        closed = ((MessageBox) this.activeScene).isDone();
                        break;
                    case 1: {
                        closed = ((ChoiceMenu) this.activeScene).menu.closed;
                        ChoiceMenu choiceMenu = (ChoiceMenu) this.activeScene;
                        this.menuResult = choiceMenu.menu.cursor != -1 ? choiceMenu.values[choiceMenu.menu.cursor] : -1;
                        break;
                    }
                    case 2:
                        closed = ((ListPanel) this.activeScene).closed;
                        this.menuResult = ((ListPanel) this.activeScene).selectedIndex;
                        break;
                    case 5:
                        closed = ((PopupPanel) this.activeScene).closed;
                        break;
                    case 7:
                        closed = ((ListScreen) this.activeScene).menu.closed;
                        this.menuResult = ((ListScreen) this.activeScene).menu.cursor;
                        break;
                    case 11:
                        if (closed = ((SettingsScreen) this.activeScene).done) {
                            ((SettingsScreen) this.activeScene).apply();
                        }
                        break;
                    case 12:
                        closed = ((LevelUpScreen) this.activeScene).leaving;
                        break;
                    default:
                        break;
                }
                if (closed) {
                    this.activeScene.dispose();
                    this.activeScene = null;
                    this.endBlock();
                    this.popBusy();
                    this.setState((byte) 3);
                }
                break;
            }
            // Fades end back in state 3 and reset fadeColor to -1, and unlike the transitions they
            // go on to the world step in the same update.
            case 10:
            case 11:
                if (this.transitionDone) {
                    this.setState((byte) 3);
                    this.endBlock();
                    this.popBusy();
                    this.transitionFrame = 0;
                    this.fadeColor = -1;
                    this.transitionDone = false;
                    break;
                }
                this.transitionFrame++;
                break;
            case 15:
                if (this.transitionDone) {
                    this.setState((byte) 3);
                    this.popBusy();
                    this.endBlock();
                    this.transitionFrame = 0;
                    this.transitionDone = false;
                    return;
                }
                this.transitionFrame++;
                break;
            // Battle transition: when it is done, state 5 is set before the battle context is
            // shown.
            case 16:
                if (this.transitionDone) {
                    this.transitionFrame = 0;
                    this.setState((byte) 5);
                    this.midlet.show(Midlet.instance.gameContext);
                    this.popBusy();
                    this.transitionDone = false;
                    return;
                }
                this.transitionFrame++;
                break;
            // Five updates of the flashing screen that paint draws in state 17, after which the
            // battle starts without a transition.
            case 17:
                this.transitionFrame++;
                if (this.transitionFrame > 4) {
                    this.popBusy();
                    this.setState((byte) 5);
                    this.midlet.show(GameContext.getInstance());
                }
                return;
            default:
                break;
        }
        // Every branch above that does not return reaches this world step and script update.
        this.updateWorld(skipWorld);
        this.updateScript();
    }

    /**
     * Steps every sprite, orders the sprites by y and moves the weather particles. It then moves
     * the camera: a pan in state 9, otherwise following focusTarget, plus any shaking.
     */
    private void updateWorld(boolean skip) {
        if (this.mapView != null && !skip) {
            // Sprites are updated from the end, so removing a finished Sprite does not skip the
            // next one.
            int i = this.sprites.size() - 1;
            while (i >= 0) {
                Widget widget = (Widget) this.sprites.elementAt(i);
                widget.update();
                if (widget instanceof Sprite && ((Sprite) widget).finished) {
                    widget.dispose();
                    this.sprites.removeElementAt(i);
                }
                i--;
            }
            // sort by y so lower sprites are drawn later
            for (int first = 0; first < this.sprites.size() - 1; first++) {
                for (int second = first + 1; second < this.sprites.size(); second++) {
                    Widget upper = (Widget) this.sprites.elementAt(first);
                    Widget lower = (Widget) this.sprites.elementAt(second);
                    if (upper.getY() > lower.getY()) {
                        this.sprites.setElementAt(lower, first);
                        this.sprites.setElementAt(upper, second);
                    } else if (upper.getY() == lower.getY() && upper instanceof Selector) {
                        this.sprites.setElementAt(lower, first);
                        this.sprites.setElementAt(upper, second);
                    }
                }
            }
            if (this.weatherType != -1) {
                for (int j = 0; j < this.fxSprites.length; j++) {
                    this.fxSprites[j].move();
                    this.fxSprites[j].nextFrame();
                    // A particle that reaches its last frame restarts at frame 0 from a random
                    // point on the 240 x 320 screen with a new velocity. Type 0 gets x from -1 to
                    // 1 and y from 2 to 3. Type 1 gets x from -3 to -1 and y from 10 to 11.
                    if (this.fxSprites[j].getFrame() == this.fxSprites[j].getFrameCount() - 1) {
                        this.fxSprites[j].setFrame(0);
                        this.fxSprites[j].setPosition(Math.abs(UiUtil.rng.nextInt()) % 240, Math.abs(UiUtil.rng.nextInt()) % 320);
                        if (this.weatherType == 0) {
                            this.fxSprites[j].setVelocity(UiUtil.rng.nextInt() % 2, Math.abs(UiUtil.rng.nextInt()) % 2 + 2);
                        } else if (this.weatherType == 1) {
                            this.fxSprites[j].setVelocity(-(Math.abs(UiUtil.rng.nextInt() % 3) + 1), Math.abs(UiUtil.rng.nextInt()) % 2 + 10);
                        }
                    }
                }
            }
            // Pan: the longer axis moves by step, equal axes move by half a step each, and the
            // step shrinks to the gap between the axis distances when that gap is smaller, so both
            // axes reach zero together. From (0, 0) to (10, 4) at speed 4, the camera goes to (4,
            // 0), (6, 0), (8, 2), (10, 4), and then the pan ends.
            if (this.state == 9) {
                int distanceX = this.cameraX - this.cameraTargetX;
                int distanceY = this.cameraY - this.cameraTargetY;
                short step = this.panSpeed;
                short difference;
                if ((difference = (short) Math.abs(Math.abs(distanceX) - Math.abs(distanceY))) < this.panSpeed && difference > 0) {
                    step = difference;
                }
                // Arrival releases the busy count and block opened by setState(9) and returns to
                // state 3.
                if (distanceX == 0 && distanceY == 0) {
                    this.popBusy();
                    this.endBlock();
                    this.cameraX = (short) this.mapView.scrollX;
                    this.cameraY = (short) this.mapView.scrollY;
                    this.setState((byte) 3);
                } else if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (distanceX > 0) {
                        this.cameraX -= step;
                        if (this.cameraX < this.cameraTargetX) {
                            this.cameraX = this.cameraTargetX;
                        }
                    } else {
                        this.cameraX += step;
                        if (this.cameraX > this.cameraTargetX) {
                            this.cameraX = this.cameraTargetX;
                        }
                    }
                } else if (Math.abs(distanceX) < Math.abs(distanceY)) {
                    if (distanceY > 0) {
                        this.cameraY -= step;
                        if (this.cameraY < this.cameraTargetY) {
                            this.cameraY = this.cameraTargetY;
                        }
                    } else {
                        this.cameraY += step;
                        if (this.cameraY > this.cameraTargetY) {
                            this.cameraY = this.cameraTargetY;
                        }
                    }
                } else {
                    if (distanceX > 0) {
                        this.cameraX -= step >> 1;
                        if (this.cameraX < this.cameraTargetX) {
                            this.cameraX = this.cameraTargetX;
                        }
                    } else {
                        this.cameraX += step >> 1;
                        if (this.cameraX > this.cameraTargetX) {
                            this.cameraX = this.cameraTargetX;
                        }
                    }
                    if (distanceY > 0) {
                        this.cameraY -= step >> 1;
                        if (this.cameraY < this.cameraTargetY) {
                            this.cameraY = this.cameraTargetY;
                        }
                    } else {
                        this.cameraY += step >> 1;
                        if (this.cameraY > this.cameraTargetY) {
                            this.cameraY = this.cameraTargetY;
                        }
                    }
                }
                this.mapView.scrollX = this.cameraX;
                this.mapView.scrollY = this.cameraY;
                return;
            }
            // Outside a pan, the camera follows focusTarget, or stays on the last target scroll
            // when there is no focus.
            if (this.focusTarget != null) {
                this.mapView.centerOn(this.focusTarget.getX(), this.focusTarget.getY());
            } else {
                this.mapView.scrollX = this.cameraTargetX;
                this.mapView.scrollY = this.cameraTargetY;
            }
            // Shake adds UiUtil.rng.nextInt() % 3, which is -2 to 2, to each axis.
            if (this.shakeScreen) {
                this.mapView.scrollX += UiUtil.rng.nextInt() % 3;
                this.mapView.scrollY += UiUtil.rng.nextInt() % 3;
            }
        }
    }

    /**
     * Runs the script, or, when the queue is empty and the player is idle, turns a key into its
     * bound event. Nothing happens while busyCount is above 0, and a positive waitTimer is counted
     * down instead.
     */
    private void updateScript() {
        if (this.busyCount == 0) {
            if (this.waitTimer <= 0) {
                if (this.scriptQueue.items.size() > 0) {
                    this.runScript(this.scriptQueue);
                } else if (this.player.getStatus() == 1 && !this.sceneLoading && Entity.controlEnabled) {
                    int binding = -1;
                    // The KeyInput codes 256, 512, 1024, 2048, 32 and 64 select bindings 0 to 5 in
                    // that order. Keys are cleared once an event starts.
                    switch (KeyInput.getKey()) {
                        case 32:
                            binding = 4;
                            break;
                        case 64:
                            binding = 5;
                            break;
                        case 256:
                            binding = 0;
                            break;
                        case 512:
                            binding = 1;
                            break;
                        case 1024:
                            binding = 2;
                            break;
                        case 2048:
                            binding = 3;
                            break;
                        default:
                            break;
                    }
                    if (binding != -1 && this.keyBindings[binding] != -1) {
                        ResourceManager.getEvent(this.keyBindings[binding]).run();
                        KeyInput.clear();
                    }
                }
                // Apart from beginBlock, this is the only call to updateInputLock, so an unlock
                // waits for an update with no busy count and no wait running.
                this.updateInputLock();
                return;
            }
            this.waitTimer--;
        }
    }

    /**
     * Applies lockCount changes once. When the count goes above 0, it disables Entity control,
     * stops the player and clears the keys. When the count returns to 0, it enables control again.
     */
    private void updateInputLock() {
        if (this.lockCount > 0 && !this.inputLocked) {
            Entity.controlEnabled = false;
            if (this.player != null) {
                this.player.stop();
            }
            this.inputLocked = true;
            KeyInput.clear();
        }
        if (this.lockCount == 0 && this.inputLocked) {
            Entity.controlEnabled = true;
            this.inputLocked = false;
        }
    }

    /**
     * Draws the world for the states that show it, then the layer for the current state: a
     * transition, a fade or a scene. Transitions and fades report completion through
     * transitionDone for update to act on.
     */
    public final void paint(Graphics graphics) {
        // During scene setup the screen is black, and scrollView still runs on the map.
        if (this.sceneLoading) {
            this.mapView.scrollView();
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        boolean drawWorld = false;
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
                drawWorld = true;
                break;
            // Under a full-screen scene, the world is drawn only once per markRedraw or per entry
            // into state 4.
            case 4:
                if (this.redrawNeeded) {
                    drawWorld = true;
                    this.redrawNeeded = false;
                }
                break;
            default:
                break;
        }
        if (drawWorld) {
            graphics.fillRect(0, 0, 240, 320);
            if (this.mapView != null) {
                // State 17 flashes the screen, white on even frames and black on odd ones, with
                // nothing else drawn.
                if (this.state == 17) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(this.transitionFrame % 2 == 0 ? 16777215 : 0);
                    graphics.fillRect(0, 0, 240, 320);
                    return;
                }
                if (!this.useClearColor) {
                    this.mapView.render(graphics);
                    int size = this.sprites.size();
                    for (int i = 0; i < size; i++) {
                        Widget widget;
                        if ((widget = (Widget) this.sprites.elementAt(i)) instanceof Entity) {
                            Entity entity;
                            // Entities in layer modes 2 and 3, and onTop Sprites, are held back
                            // and drawn after drawDirty. Other entities draw now and mark a box
                            // for drawDirty that starts one tile above their y and is two tiles
                            // high.
                            if ((entity = (Entity) widget).getLayerMode() != 2 && entity.getLayerMode() != 3) {
                                entity.draw(graphics);
                                this.mapView.markDirty(entity.getLeft(), entity.getY() - TileMap.tileSize, entity.getWidth(-1), TileMap.tileSize << 1);
                            } else {
                                this.deferredSprites.addElement(entity);
                            }
                        } else {
                            Sprite sprite;
                            if ((sprite = (Sprite) widget).onTop) {
                                this.deferredSprites.addElement(sprite);
                            } else {
                                sprite.draw(graphics);
                            }
                        }
                    }
                    this.mapView.drawDirty(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    if (this.deferredSprites.size() != 0) {
                        int deferredCount = this.deferredSprites.size();
                        for (int i = 0; i < deferredCount; i++) {
                            Widget widget;
                            if ((widget = (Widget) this.deferredSprites.elementAt(i)) instanceof Entity) {
                                ((Entity) widget).draw(graphics);
                            } else {
                                ((Sprite) widget).draw(graphics);
                            }
                        }
                        this.deferredSprites.removeAllElements();
                    }
                    if (this.weatherType != -1) {
                        for (int i = this.fxSprites.length - 1; i >= 0; i--) {
                            this.fxSprites[i].draw(graphics);
                        }
                    }
                    if (this.effects != null) {
                        for (int i = this.effects.size() - 1; i >= 0; i--) {
                            int[] effect = (int[]) this.effects.elementAt(i);
                            // Effects are drawn from last to first. Mode 0 clips to a window at
                            // the effect's position and shifts the image by the source offset.
                            // Other modes use UiUtil.clipper.
                            Image image = ResourceManager.get("/action/" + effect[1]).frames[0];
                            if (effect[6] == 0) {
                                graphics.setClip(effect[2], effect[3], effect[9], effect[10]);
                                graphics.drawImage(image, effect[2] - effect[7], effect[3] - effect[8], 20);
                            } else {
                                graphics.setClip(0, 0, 240, 320);
                                UiUtil.clipper.drawClipped(graphics, image, effect[2], effect[3], effect[9], effect[10], effect[2], effect[3]);
                            }
                            // Every third paint, the effect moves by its step: direction 0 is up,
                            // 1 right, 2 down and 3 left, and it stops at the edges of its bounds
                            // (fields 11 to 14). This movement is driven by paint calls, not by
                            // updates.
                            effect[15]++;
                            if (effect[15] % 3 == 0) {
                                switch (effect[4]) {
                                    case 0:
                                        effect[3] -= effect[5];
                                        if (effect[3] < effect[12]) {
                                            effect[3] = effect[12];
                                        }
                                        break;
                                    case 1:
                                        effect[2] += effect[5];
                                        if (effect[2] + image.getWidth() > effect[11] + effect[13]) {
                                            effect[2] = effect[11] + effect[13] - image.getWidth();
                                        }
                                        break;
                                    case 2:
                                        effect[3] += effect[5];
                                        if (effect[3] + image.getHeight() > effect[12] + effect[14]) {
                                            effect[3] = effect[12] + effect[14] - image.getHeight();
                                        }
                                        break;
                                    case 3:
                                        effect[2] -= effect[5];
                                        if (effect[2] < effect[11]) {
                                            effect[2] = effect[11];
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                effect[15] = 0;
                            }
                        }
                    }
                    if (this.showOverlay) {
                        graphics.setClip(0, 0, 240, 320);
                        int clipHeight = graphics.getClipHeight();
                        // Repeat counts are rounded up, so a 320-pixel clip with a 48-pixel-tall
                        // pattern uses (320 + 47) / 48 = 7 rows.
                        UiUtil.overlayPattern.setRepeat((clipHeight + UiUtil.overlayPattern.height - 1) / UiUtil.overlayPattern.height, (graphics.getClipWidth() + UiUtil.overlayPattern.width - 1) / UiUtil.overlayPattern.width);
                        UiUtil.overlayPattern.draw(graphics, 0, 0, 0);
                    }
                } else {
                    // Clear-colour mode fills the screen with clearColor in place of the map and
                    // sprites.
                    this.mapView.scrollView();
                    graphics.setColor(this.clearColor);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                }
                // The HUD is drawn unless the scene is loading, a full-screen scene is open or a
                // modal is open. A message box whose style has bit 8 still shows it.
                if (!this.sceneLoading && this.state != 4 && (this.state != 8 || this.sceneType == 0 && (((MessageBox) this.activeScene).getStyle() & 8) != 0)) {
                    graphics.setClip(0, 0, 240, 320);
                    // Graphics anchors: 33 is BOTTOM|HCENTER, 36 is BOTTOM|LEFT and 40 is
                    // BOTTOM|RIGHT, so the bar sits centred on the bottom edge with a corner at
                    // each side.
                    graphics.drawImage(this.hudImage, 120, 320, 33);
                    graphics.drawImage(this.hudCorner, 0, 320, 36);
                    graphics.drawImage(this.hudCorner, 240, 320, 40);
                    int top = 320 - (this.leftButton.getHeight() + 3);
                    this.leftButton.draw(graphics, 8, top, 1);
                    this.leftButton.draw(graphics, 240 - (this.leftButton.getWidth() + 8), top, 0);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        switch (this.state) {
            // Transition and fade steps are drawn over the world. When one finishes,
            // transitionDone is set, and update changes state on its next call.
            case 0:
            case 2:
                if (UiUtil.drawTransition(graphics, false, this.transitionFrame, this.fadeTiles, this.transitionPattern)) {
                    this.transitionDone = true;
                    return;
                }
                break;
            case 1:
            case 14:
                if (UiUtil.drawTransition(graphics, true, this.transitionFrame, this.fadeTiles, this.transitionPattern)) {
                    this.transitionDone = true;
                    return;
                }
                break;
            case 4:
            case 8:
                this.activeScene.draw(graphics);
                // The rightButton images are drawn for full-screen scenes and for modals other
                // than message boxes, option bars and popups.
                if (this.sceneType != 0 && this.sceneType != 2 && this.sceneType != 5) {
                    graphics.setClip(0, 0, 240, 320);
                    int top = 320 - this.rightButton.getHeight();
                    this.rightButton.draw(graphics, 4, top, 0);
                    this.rightButton.draw(graphics, 240 - (this.rightButton.getWidth() + 4), top, 1);
                }
                break;
            case 10:
            case 11:
                if (this.drawFade(graphics, this.transitionFrame, this.state == 10)) {
                    this.transitionDone = true;
                    return;
                }
                break;
            case 15:
                if (UiUtil.drawTransition(graphics, false, this.transitionFrame, this.fadeTiles, this.transitionPattern)) {
                    this.transitionDone = true;
                    return;
                }
                break;
            case 16:
                if (UiUtil.drawTransition(graphics, true, this.transitionFrame, this.fadeTiles, this.transitionPattern)) {
                    this.transitionDone = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a message box from the style in args[1], the text in args[2] and optional values.
     * Styles -1 to -5 are presets. Each set bit, in the order 0x400, 0x800, 0x1000, 0x2000,
     * 0x4000, 0x10000, takes the next argument from args[3] on for values 1, 0, 2, 3, 4 and 5, and
     * 0x800 is evaluated as an expression. For example, -3 becomes 39244, whose 0x800 bit
     * evaluates values[0] from args[3] and whose 0x1000 bit sets values[2] to 0.
     */
    public final MessageBox createWindow(String[] args) {
        int style;
        switch (style = Integer.parseInt(args[1])) {
            case -5:
                style = 8546;
                break;
            case -4:
                style = 6476;
                break;
            case -3:
                style = 39244;
                break;
            case -2:
                style = 8530;
                break;
            case -1:
                style = 338;
                break;
            default:
                break;
        }
        int[] values = {MessageBox.defaults[0], MessageBox.defaults[1], MessageBox.defaults[2], MessageBox.defaults[3], MessageBox.defaults[4], MessageBox.defaults[5]};
        int index = 3;
        if ((style & 0x400) != 0) {
            values[1] = Integer.parseInt(args[3]);
            index++;
        }
        if ((style & 0x800) != 0) {
            values[0] = this.evaluate(args[index]);
            index++;
        }
        if ((style & 0x1000) != 0) {
            if (style == 39244) {
                values[2] = 0;
            } else {
                values[2] = Integer.parseInt(args[index]);
            }
            index++;
        }
        if ((style & 0x2000) != 0) {
            values[3] = Integer.parseInt(args[index]);
            index++;
        }
        if ((style & 0x4000) != 0) {
            values[4] = Integer.parseInt(args[index]);
            index++;
        }
        if ((style & 0x10000) != 0) {
            values[5] = Integer.parseInt(args[index]);
        }
        return new MessageBox(args[2], style, values);
    }

    /**
     * Replaces references in a token list with their values, scanning from the end. At a "[", the
     * token before it names the function. After each replacement the scan restarts from the end,
     * so inner brackets, which lie further right, resolve first. For example, [`13, [, 4, ], +, 1]
     * drops "[", "4" and "]" and puts variables[4] where `13 was.
     */
    private void resolveTokens(Vector tokens) {
        int index = tokens.size() - 1;
        int argument = 0;
        while (index >= 0) {
            String token;
            if ((token = (String) tokens.elementAt(index)).equals("[")) {
                String name = (String) tokens.elementAt(index - 1);
                int opcode;
                switch (opcode = GameState.parseOpcode(name)) {
                    // One-argument functions: `10 gives 1 if the entity is in layer mode 2 or 3,
                    // `13 a variable, `14 bit 1 of the event's flags, `28 a flag, `29 an item
                    // count, `76 the text width of the token itself, `94 a layer state, `106 the
                    // party size for 0 and otherwise the reserve size, and `111 the constant 1.
                    case 10:
                    case 13:
                    case 14:
                    case 28:
                    case 29:
                    case 76:
                    case 94:
                    case 106:
                    case 111:
                        if (opcode != 76) {
                            argument = Integer.parseInt((String) tokens.elementAt(index + 1));
                        } else {
                            token = (String) tokens.elementAt(index + 1);
                        }
                        for (int i = 0; i < 3; i++) {
                            tokens.removeElementAt(index);
                        }
                        switch (opcode) {
                            case 10: {
                                Entity entity = this.findSprite(argument);
                                tokens.setElementAt(Integer.toString(entity.getLayerMode() != 2 && entity.getLayerMode() != 3 ? 0 : 1), index - 1);
                                break;
                            }
                            case 13:
                                tokens.setElementAt(Integer.toString(this.variables[argument]), index - 1);
                                break;
                            case 14: {
                                GameEvent event = ResourceManager.getEvent(argument);
                                tokens.setElementAt((event.flags & 1) != 0 ? "1" : "0", index - 1);
                                break;
                            }
                            case 28:
                                tokens.setElementAt(Integer.toString(UiUtil.getBit(this.flagBits, (short) argument) ? 1 : 0), index - 1);
                                break;
                            case 29:
                                tokens.setElementAt(Integer.toString(ResourceManager.getItem(argument).count), index - 1);
                                break;
                            case 76:
                                tokens.setElementAt(Integer.toString(UiUtil.textWidth(token)), index - 1);
                                break;
                            case 94:
                                tokens.setElementAt(Integer.toString(ResourceManager.getLayer(argument).state), index - 1);
                                break;
                            case 106: {
                                int size;
                                if (argument == 0) {
                                    size = this.actors.size();
                                } else {
                                    size = this.reserveUnits.size;
                                }
                                tokens.setElementAt(Integer.toString(size), index - 1);
                                break;
                            }
                            case 111:
                                tokens.setElementAt("1", index - 1);
                                break;
                            default:
                                break;
                        }
                        index = tokens.size() - 1;
                        continue;
                    // Two-argument functions take the token after the bracket and the one four
                    // places later, then remove six tokens. The form `17 [ 3 ] [ 5 ] fits this
                    // layout.
                    case 15:
                    case 16:
                    case 17: {
                        argument = Integer.parseInt((String) tokens.elementAt(index + 1));
                        int second = Integer.parseInt((String) tokens.elementAt(index + 4));
                        for (int i = 5; i >= 0; i--) {
                            tokens.removeElementAt(index);
                        }
                        switch (opcode) {
                            case 15: {
                                // checks the four corners of a tile-sized box
                                int blocked = 0;
                                int x = argument;
                                int y = second;
                                // The corners are (x, y), (x + t - 1, y), (x, y + t - 1) and (x +
                                // t - 1, y + t - 1), where t is tileSize. The first blocked corner
                                // gives 1.
                                for (int corner = 0; corner < 4; corner++) {
                                    switch (corner) {
                                        case 1:
                                            x = argument + TileMap.tileSize - 1;
                                            break;
                                        case 2:
                                            x = argument;
                                            y = second + TileMap.tileSize - 1;
                                            break;
                                        case 3:
                                            x = argument + TileMap.tileSize - 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (this.mapView.isBlocked(x, y)) {
                                        blocked = 1;
                                        break;
                                    }
                                }
                                tokens.setElementAt(Integer.toString(blocked), index - 1);
                                break;
                            }
                            case 16: {
                                int result = 0;
                                Widget widget = (Widget) this.sprites.elementAt(this.indexOfSprite(argument));
                                AnimObject animation;
                                if (widget instanceof Entity) {
                                    animation = (Entity) widget;
                                } else if (widget instanceof Sprite) {
                                    Sprite sprite = (Sprite) widget;
                                    animation = sprite.kind == 3 ? sprite.composite.body.animation : sprite.animation;
                                } else {
                                    animation = null;
                                }
                                // Properties: 0 x, 1 y, 2 animation, 3 frame, 4 the sum of the
                                // animation's frame durations minus 3 (durations 2, 2, 3 give 4),
                                // 5 frame count, 6 direction through findSprite.
                                switch (second) {
                                    case 0:
                                        result = animation.getX();
                                        break;
                                    case 1:
                                        result = animation.getY();
                                        break;
                                    case 2:
                                        result = animation.getAnimation();
                                        break;
                                    case 3:
                                        result = animation.getFrame();
                                        break;
                                    case 4: {
                                        short frameCount = animation.getAnimationData().getFrameCount(animation.getAnimation());
                                        for (int frame = 0; frame < frameCount; frame++) {
                                            result += animation.getAnimationData().getFrameDuration(animation.getAnimation(), frame);
                                        }
                                        result -= 3;
                                        break;
                                    }
                                    case 5:
                                        result = animation.getAnimationData().getFrameCount(animation.getAnimation());
                                        break;
                                    case 6:
                                        result = this.findSprite(argument).direction;
                                        break;
                                    default:
                                        break;
                                }
                                tokens.setElementAt(Integer.toString(result), index - 1);
                                break;
                            }
                            case 17: {
                                // Random integer in an inclusive range whose ends may come in
                                // either order. 3 and 5 give a range of 3 and a result of 3, 4 or
                                // 5.
                                if (second < argument) {
                                    int swap = argument;
                                    argument = second;
                                    second = swap;
                                }
                                second++;
                                int range = Math.abs(second - argument);
                                tokens.setElementAt(Integer.toString(Math.abs(UiUtil.rng.nextInt()) % range + argument), index - 1);
                                break;
                            }
                            default:
                                break;
                        }
                        index = tokens.size() - 1;
                        continue;
                    }
                    default:
                        index--;
                        continue;
                }
            }
            // Plain tokens: `2 experience, `44 menuResult, `65 240 and `66 320 (the screen width
            // and height used throughout), `87 money, `95 the scene id, `98 the party level, and
            // `105 the leader id or -1.
            switch (GameState.parseOpcode(token)) {
                case 2:
                    tokens.setElementAt(Long.toString(this.experience), index);
                    break;
                case 44:
                    tokens.setElementAt(Integer.toString(this.menuResult), index);
                    break;
                case 65:
                    tokens.setElementAt(Integer.toString(240), index);
                    break;
                case 66:
                    tokens.setElementAt(Integer.toString(320), index);
                    break;
                case 87:
                    tokens.setElementAt(Long.toString(this.money), index);
                    break;
                case 95:
                    tokens.setElementAt(Long.toString(currentSceneId), index);
                    break;
                case 98:
                    tokens.setElementAt(Integer.toString(this.partyLevel), index);
                    break;
                case 105: {
                    short leaderId = -1;
                    if (GameContext.getInstance().leader != null) {
                        leaderId = GameContext.getInstance().leader.id;
                    }
                    tokens.setElementAt(Integer.toString(leaderId), index);
                    break;
                }
                default:
                    break;
            }
            index--;
        }
    }

    /**
     * Removes only the last hotspot with the given id, searching from the end.
     */
    private void removeHotspot(byte regionId) {
        for (int i = this.hotspots.size() - 1; i >= 0; i--) {
            if (((Region) this.hotspots.elementAt(i)).id == regionId) {
                this.hotspots.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Creates count particles. Type 0 uses image "69" with 4 frames at interval 4, and other types
     * use "57" with 3 frames at interval 3. Each particle starts at a random point and a random
     * frame. Types 0 and 1 get the same velocity ranges that updateWorld gives on restart.
     */
    private void spawnParticles(int type, int count) {
        this.weatherType = (byte) type;
        String name;
        int frames;
        if (this.weatherType == 0) {
            name = "69";
            frames = 4;
        } else {
            name = "57";
            frames = 3;
        }
        String path = "/system/" + name;
        this.fxSprites = new AnimSprite[count];
        count--;
        for (; count >= 0; count--) {
            this.fxSprites[count] = new AnimSprite(path, 1, frames);
            this.fxSprites[count].setInterval(this.weatherType == 0 ? 4 : 3);
            this.fxSprites[count].setPosition(Math.abs(UiUtil.rng.nextInt()) % 240, Math.abs(UiUtil.rng.nextInt()) % 320);
            if (this.weatherType == 0) {
                this.fxSprites[count].setVelocity(UiUtil.rng.nextInt() % 2, Math.abs(UiUtil.rng.nextInt()) % 2 + 2);
            } else if (this.weatherType == 1) {
                this.fxSprites[count].setVelocity(-(Math.abs(UiUtil.rng.nextInt() % 3) + 1), Math.abs(UiUtil.rng.nextInt()) % 2 + 10);
            }
            this.fxSprites[count].setFrame(UiUtil.random(this.fxSprites[count].getFrameCount()));
        }
    }

    /**
     * Disposes the particles, if any, and turns weather off.
     */
    private void clearParticles() {
        if (this.fxSprites != null) {
            for (int i = 0; i < this.fxSprites.length; i++) {
                this.fxSprites[i].dispose();
            }
            this.fxSprites = null;
        }
        this.weatherType = -1;
    }

    /**
     * Returns the index in sprites of the first Entity or Sprite with the given id, or -1. Opcodes
     * 10, 83 and 89 and the `16 token use the result directly, so for them the id must exist.
     */
    private int indexOfSprite(int id) {
        for (int i = 0; i < this.sprites.size(); i++) {
            Widget widget;
            if ((widget = (Widget) this.sprites.elementAt(i)) instanceof Entity) {
                if (((Entity) widget).id == id) {
                    return i;
                }
            } else if (widget instanceof Sprite && ((Sprite) widget).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first Entity with the given id, or null. Sprites are not searched.
     */
    public final Entity findSprite(int id) {
        for (int i = 0; i < this.sprites.size(); i++) {
            Widget widget;
            Entity entity;
            if ((widget = (Widget) this.sprites.elementAt(i)) instanceof Entity && (entity = (Entity) widget).id == id) {
                return entity;
            }
        }
        return null;
    }

    public final int getViewX() {
        return this.mapView.scrollX;
    }

    public final int getViewY() {
        return this.mapView.scrollY;
    }

    /**
     * Draws one fade step and returns true when the fade is complete. Alpha moves by 15 per frame:
     * fading in from 255, it drops below 0 at frame 18; fading out, it passes 255 at frame 18, and
     * the screen is then filled solid with fadeColor. Each step fills one 120 x 160 buffer (19200
     * pixels) with the colour and blends it onto the four quarters of the screen.
     */
    private boolean drawFade(Graphics graphics, int frame, boolean fadeIn) {
        graphics.setClip(0, 0, 240, 320);
        int alpha;
        if (fadeIn) {
            if ((alpha = 255 - frame * 15) < 0) {
                this.fadeBuffer = null;
                return true;
            }
        } else if ((alpha = frame * 15) > 255) {
            this.fadeBuffer = null;
            graphics.setColor(this.fadeColor);
            graphics.fillRect(0, 0, 240, 320);
            return true;
        }
        if (this.fadeBuffer == null) {
            this.fadeBuffer = new int[19200];
        }
        // The alpha goes in the top byte above the fade colour's RGB bits.
        int pixel = alpha << 24 | this.fadeColor;
        for (int i = this.fadeBuffer.length - 1; i >= 0; i--) {
            this.fadeBuffer[i] = pixel;
        }
        // the screen is covered in four 120x160 quarters
        short[][] origins = {{0, 0}, {120, 0}, {0, 160}, {120, 160}};
        for (int i = 3; i >= 0; i--) {
            graphics.drawRGB(this.fadeBuffer, 0, 120, origins[i][0], origins[i][1], 120, 160, true);
        }
        return false;
    }
}
