package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation played from a named resource: the sheet /action/NAME (one image per picture) and the
 * table /action/NAME.ani, which lists per animation its frames as (picture, duration in ticks).
 * x and y are map pixels of the tile the object stands on; a frame is drawn with its bottom centre
 * on the bottom centre of that tile. Resources are shared and counted per name through retain.
 */
public class AnimObject extends Widget {
	private static final Hashtable loaded = new Hashtable();

	private String name;
	private Data data;
	private int animation;
	private int frame;
	private int timer;
	private boolean running = true;

	/**
	 * The .ani table of one name: byte animation count, then per animation a byte frame count and
	 * per frame a byte picture index and a byte duration. refs counts the retains not yet released.
	 */
	public static final class Data {
		Image[] pictures;
		byte[][] frames;
		byte[][] durations;
		int refs;

		public short getFrameCount(int animation) {
			return (short) frames[animation].length;
		}

		public int getFrameDuration(int animation, int frame) {
			return durations[animation][frame];
		}
	}

	public AnimObject(String name) {
		setImage(name);
	}

	/** Takes (true) or gives back (false) one hold on a name; the last release frees its data and sheet. */
	public static void retain(String name, boolean retain) {
		Data data = (Data) loaded.get(name);
		if (retain) {
			if (data == null) {
				data = new Data();
				DataReader reader = new DataReader();
				reader.open("/action/" + name + ".ani");
				int count = reader.readByte();
				data.frames = new byte[count][];
				data.durations = new byte[count][];
				for (int i = 0; i < count; i++) {
					int frames = reader.readByte();
					data.frames[i] = new byte[frames];
					data.durations[i] = new byte[frames];
					for (int j = 0; j < frames; j++) {
						data.frames[i][j] = reader.readByte();
						data.durations[i][j] = reader.readByte();
					}
				}
				reader.close();
				data.pictures = ResourceManager.load("/action/" + name).frames;
				loaded.put(name, data);
			}
			data.refs++;
		} else if (data != null && --data.refs <= 0) {
			loaded.remove(name);
			ResourceManager.release("/action/" + name);
		}
	}

	/** Changes to another named resource, starting from animation 0, frame 0. */
	public void setImage(String name) {
		retain(name, true);
		if (this.name != null) {
			retain(this.name, false);
		}
		this.name = name;
		this.data = (Data) loaded.get(name);
		this.animation = 0;
		this.frame = 0;
		this.timer = 0;
	}

	public Data getAnimationData() {
		return data;
	}

	public int getAnimation() {
		return animation;
	}

	/** Starts another animation from its first frame; the same animation again keeps playing. */
	public void setAnimation(int animation) {
		if (animation != this.animation) {
			this.animation = animation;
			this.frame = 0;
			this.timer = 0;
		}
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
		this.timer = 0;
	}

	/** A stopped animation keeps its frame; Entity draws its target marker only while it runs. */
	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	/** Advances one tick; true when the animation has just wrapped back to its first frame. */
	public boolean advance() {
		if (++timer >= data.getFrameDuration(animation, frame)) {
			timer = 0;
			frame++;
			if (frame >= data.getFrameCount(animation)) {
				frame = 0;
				return true;
			}
		}
		return false;
	}

	public void update() {
		if (running) {
			advance();
		}
	}

	/** The picture of a frame of the current animation; -1 is the current frame. */
	public Image getPicture(int frame) {
		return data.pictures[data.frames[animation][frame == -1 ? this.frame : frame]];
	}

	/** The width of a frame of the current animation; -1 is the current frame. */
	public int getWidth(int frame) {
		return getPicture(frame).getWidth();
	}

	/** The map x of the current frame's left edge. */
	public int getLeft() {
		return x + ((TileMap.tileSize - getWidth(-1)) >> 1);
	}

	public void paint(Graphics g) {
		GameState state = GameState.getInstance();
		g.drawImage(getPicture(-1), getLeft() - state.getViewX(), y + TileMap.tileSize - state.getViewY(), Graphics.LEFT | Graphics.BOTTOM);
	}

	/** Gives back the hold on the resource. */
	public void dispose() {
		if (name != null) {
			retain(name, false);
			name = null;
		}
		super.dispose();
	}
}
