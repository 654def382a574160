package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * Sound on or off and the volume. Keys 1 and 2 pick the row, 4 and 8 change it (the volume by 10
 * in 0..100); 16 or 32 keeps the changes and 64 drops them. Either sets done; the owner then calls
 * apply(), which hands the settings to the sound player and stores the volume in "syscfg".
 */
public final class SettingsScreen extends Widget {
	private static final String[] NAMES = { "\u58f0\u97f3", "\u97f3\u91cf" };

	public boolean done;

	private final GameScreen owner;
	private int row;
	private boolean soundOn;
	private int volume;
	private boolean openedSoundOn;
	private int openedVolume;

	/** The screen starts open. */
	public SettingsScreen(GameScreen owner) {
		this.owner = owner;
		width = 160;
		height = (short) (UiUtil.LINE_HEIGHT * 3 + 2 * UiUtil.PADDING);
		x = (short) (240 - width >> 1);
		y = (short) (320 - height >> 1);
		open();
	}

	/** Starts from the sound player's settings, on the first row. */
	public void open() {
		done = false;
		row = 0;
		openedSoundOn = soundOn = Midlet.instance.sound.enabled;
		openedVolume = volume = Midlet.instance.sound.volume;
	}

	public void update() {
		final int key = KeyInput.getKey();
		if (done || key == 0) {
			return;
		}
		switch (key) {
		case 1:
		case 2:
			row = 1 - row;
			break;
		case 4:
		case 8:
			if (row == 0) {
				soundOn = !soundOn;
			} else {
				volume = Math.max(0, Math.min(100, volume + (key == 4 ? -10 : 10)));
			}
			break;
		case 16:
		case 32:
			done = true;
			break;
		case 64:
			soundOn = openedSoundOn;
			volume = openedVolume;
			done = true;
			break;
		default:
			return;
		}
		KeyInput.consumeKey();
	}

	/** Hands the settings to the sound player and stores the volume. */
	public void apply() {
		Midlet.instance.sound.setEnabled(soundOn);
		Midlet.instance.sound.setVolume(volume);
		owner.persistConfig(true);
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		UiUtil.drawBox(g, 0, x, y, width, height);
		final int left = x + UiUtil.PADDING;
		final int titleY = y + UiUtil.PADDING;
		UiUtil.drawText(g, "\u8bbe\u7f6e", x + (width - UiUtil.textWidth("\u8bbe\u7f6e") >> 1), titleY, 0xffff80, false);
		for (int i = 0; i < NAMES.length; i++) {
			final int rowY = titleY + (i + 1) * UiUtil.LINE_HEIGHT;
			if (i == row) {
				g.setColor(0x3060a0);
				g.fillRect(x + 2, rowY - 1, width - 4, UiUtil.LINE_HEIGHT);
			}
			UiUtil.drawText(g, NAMES[i], left, rowY, 0xffffff, false);
			final int valueX = left + UiUtil.textWidth(NAMES[i]) + UiUtil.PADDING;
			if (i == 0) {
				UiUtil.drawText(g, soundOn ? "\u5f00" : "\u5173", valueX, rowY, 0xffffff, false);
			} else {
				final int barWidth = x + width - UiUtil.PADDING - valueX;
				g.setColor(0xffffff);
				g.drawRect(valueX, rowY + 4, barWidth - 1, 8);
				g.fillRect(valueX, rowY + 4, barWidth * volume / 100, 8);
			}
		}
	}
}
