package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene decoration that plays an animation (scene objects of types 1 and 3, and the sprites of a
 * .map file). Kind 3 is a one-shot effect built as a composite: its body's animation advances one
 * frame every nextFrameTime ticks and the sprite is finished after the last frame. Other kinds loop
 * their animation, advancing speed ticks of it per game tick (0 holds the frame). The animation
 * shown is action * 4 + direction.
 */
public final class Sprite extends Widget {
	public short id;
	public byte kind;
	public AnimObject animation;
	public Composite composite;
	public boolean onTop;
	public boolean finished;
	private byte action;
	private short speed = 1;
	private int nextFrameTime = 1;
	private int timer;

	/** The parts of a kind 3 sprite. */
	public static final class Composite {
		public Part body;
	}

	public static final class Part {
		public AnimObject animation;
	}

	public Sprite(String image, int id, int action, int kind) {
		this.id = (short) id;
		this.action = (byte) action;
		this.kind = (byte) kind;
		AnimObject shown = new AnimObject(image);
		shown.setAnimation(this.action * 4);
		if (this.kind == 3) {
			composite = new Composite();
			composite.body = new Part();
			composite.body.animation = shown;
		} else {
			animation = shown;
		}
	}

	public byte getKind() {
		return kind;
	}

	private AnimObject shown() {
		return kind == 3 ? composite.body.animation : animation;
	}

	public void setPosition(int x, int y) {
		super.setPosition(x, y);
		shown().setPosition(x, y);
	}

	public void setDirection(byte direction) {
		shown().setAnimation(action * 4 + direction);
	}

	public void setAnimation(int animation) {
		shown().setAnimation(animation);
	}

	public void setFrame(short frame) {
		shown().setFrame(frame);
	}

	public void setNextFrameTime(int ticks) {
		nextFrameTime = ticks;
	}

	public void setSpeed(short speed) {
		this.speed = speed;
	}

	public void update() {
		AnimObject shown = shown();
		if (kind == 3) {
			if (++timer >= nextFrameTime) {
				timer = 0;
				if (shown.getFrame() + 1 >= shown.getAnimationData().getFrameCount(shown.getAnimation())) {
					finished = true;
				} else {
					shown.setFrame(shown.getFrame() + 1);
				}
			}
		} else {
			for (int i = 0; i < speed; i++) {
				shown.advance();
			}
		}
	}

	public void paint(Graphics g) {
		shown().paint(g);
	}

	public void dispose() {
		shown().dispose();
		super.dispose();
	}
}
