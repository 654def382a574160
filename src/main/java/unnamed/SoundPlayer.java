package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays /sound/<id>.wav through MMAPI, one sound at a time. Id 999 is the jingle after the sound
 * prompt and plays once; music loops with -1. While sound is off a request only remembers the music,
 * which starts when sound is turned on again. A platform that cannot play gives silence, not an error.
 */
public final class SoundPlayer {
	public boolean enabled = true;
	/** 0..100. */
	public byte volume = 40;
	private Player player;
	private int musicId = -1;

	public void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stop();
		} else if (musicId != -1 && player == null) {
			start(musicId, -1);
		}
	}

	public void setVolume(int level) {
		volume = (byte) level;
		applyVolume();
	}

	/** Plays a sound loops times (-1 forever), replacing the one that plays. */
	public void play(int id, int loops) {
		if (loops == -1) {
			musicId = id;
		}
		if (enabled) {
			start(id, loops);
		}
	}

	/** Stops and frees the sound that plays. */
	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	private void start(int id, int loops) {
		stop();
		final InputStream in = getClass().getResourceAsStream("/sound/" + id + ".wav");
		if (in == null) {
			return;
		}
		try {
			player = Manager.createPlayer(in, "audio/x-wav");
			player.realize();
			applyVolume();
			if (loops != 1) {
				player.setLoopCount(loops);
			}
			player.start();
		} catch (Exception e) {
			// No audio device or no decoder in this emulator: the game goes on silent.
			stop();
		}
	}

	private void applyVolume() {
		if (player != null) {
			final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}
}
