package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import Engine.Midlet;

public class ZzUiScratch {
	static void shot(String name) throws Exception {
		Field f = Midlet.class.getDeclaredField("buffer");
		f.setAccessible(true);
		Image img = (Image) f.get(Midlet.instance);
		int[] px = new int[240 * 320];
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 240, 320, px, 0, 240);
		ImageIO.write(b, "png", new File("/tmp/ui_shots/" + name + ".png"));
	}

	static GameScreen gs() { return Midlet.instance.titleScreen; }

	@Test
	public void field() throws Exception {
		if (System.getProperty("steps") == null) return;
		Harness.start(null);
		Harness.waitFor(() -> gs().state == 5, 20000);
		Harness.press(Harness.SOFT1);
		Harness.waitFor(() -> gs().state == 6, 20000);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.UP, Harness.LEFT, Harness.DOWN, Harness.LEFT, Harness.RIGHT);
		Harness.press(Harness.FIRE);
		Thread.sleep(500);
		Harness.press(Harness.FIRE, Harness.FIRE);
		final GameState g = GameState.getInstance();
		Harness.waitFor(() -> Harness.screen() == g && g.getState() == 3 && g.player != null, 20000);
		int n = 0;
		for (String step : System.getProperty("steps").split("@@")) {
			if (step.startsWith("keys ")) {
				for (String k : step.substring(5).split(" ")) {
					Harness.press(k.equals("F") ? Harness.FIRE : k.equals("U") ? Harness.UP : k.equals("D") ? Harness.DOWN : k.equals("L") ? Harness.LEFT : k.equals("R") ? Harness.RIGHT : k.equals("S1") ? Harness.SOFT1 : Harness.SOFT2);
				}
			} else if (step.equals("shot")) {
				Thread.sleep(200);
				shot("s" + (n++));
			} else {
				String[] rows = step.split(" ; ");
				String[][] cmds = new String[rows.length][];
				for (int i = 0; i < rows.length; i++) cmds[i] = rows[i].split("\\|", -1);
				g.queueCommands(cmds, false);
				Thread.sleep(400);
			}
			System.out.println("STEP [" + step + "] -> " + g.getState() + " result " + g.menuResult);
		}
	}

	@Test
	public void savedSlot() throws Exception {
		if (System.getProperty("slot") == null) return;
		Harness.start(null);
		Harness.waitFor(() -> gs().state == 5, 20000);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		new java.io.DataOutputStream(b).writeUTF("12-17 03:00\n\u6843\u56ed \u5218\u5907");
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("tstd_record", true);
		rs.setRecord(2, b.toByteArray(), 0, b.size());
		rs.closeRecordStore();
		Harness.restart();
		Harness.waitFor(() -> gs().state == 5, 20000);
		Harness.press(Harness.SOFT1);
		Harness.waitFor(() -> gs().state == 6, 20000);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.UP, Harness.LEFT, Harness.DOWN, Harness.LEFT, Harness.RIGHT, Harness.FIRE);
		Thread.sleep(500);
		Harness.press(Harness.DOWN);
		shot("slot_saved");
		System.out.println("saved " + java.util.Arrays.toString(gs().slotSaved));
	}

	@Test
	public void battle() throws Exception {
		String keys = System.getProperty("bkeys");
		if (keys == null) return;
		Harness.start(null);
		Harness.waitFor(() -> gs().state == 5, 20000);
		Harness.press(Harness.SOFT1);
		Harness.waitFor(() -> gs().state == 6, 20000);
		Harness.press(Harness.FIRE);
		Thread.sleep(500);
		Harness.press(Harness.UP, Harness.LEFT, Harness.DOWN, Harness.LEFT, Harness.RIGHT, Harness.FIRE);
		Harness.waitFor(() -> gs().state == 2, 5000);
		Harness.press(Harness.FIRE, Harness.FIRE);
		final GameState game = GameState.getInstance();
		Harness.waitFor(() -> Harness.screen() == game && game.getState() == 3 && game.player != null, 20000);
		Harness.press(Harness.LEFT, Harness.LEFT, Harness.LEFT, Harness.DOWN, Harness.DOWN);
		Thread.sleep(1500);
		Harness.press(Harness.LEFT, Harness.FIRE);
		Harness.press(Harness.FIRE, Harness.FIRE);
		final GameContext ctx = GameContext.getInstance();
		Harness.waitFor(() -> Harness.screen() == ctx, 10000);
		Thread.sleep(1500);
		Harness.press(Harness.FIRE);
		Thread.sleep(500);
		Harness.press(Harness.FIRE);
		Thread.sleep(500);
		int n = 0;
		shot("bt" + (n++));
		for (String k : keys.split(" ")) {
			if (k.equals("S")) { Thread.sleep(300); shot("bt" + (n++)); continue; }
			Harness.press(k.equals("F") ? Harness.FIRE : k.equals("U") ? Harness.UP : k.equals("D") ? Harness.DOWN : k.equals("L") ? Harness.LEFT : k.equals("R") ? Harness.RIGHT : k.equals("S1") ? Harness.SOFT1 : Harness.SOFT2);
		}
	}

	@Test
	public void run() throws Exception {
		if (System.getProperty("bkeys") != null) return;
		if (System.getProperty("steps") != null) return;
		Harness.start(null);
		Harness.waitFor(() -> gs().state == 5, 15000);
		shot("a_prompt");
		Harness.press(Harness.SOFT2);
		Harness.waitFor(() -> gs().state == 6, 30000);
		Harness.press(Harness.FIRE);
		Harness.waitFor(() -> gs().state == 1, 5000);
		Thread.sleep(500);
		shot("b_menu");
		Harness.press(Harness.DOWN);
		Thread.sleep(300);
		shot("c_menu_down");
		Harness.press(Harness.FIRE);
		Thread.sleep(500);
		System.out.println("state after settings " + gs().state);
		shot("d_settings");
		Harness.press(Harness.RIGHT, Harness.DOWN, Harness.LEFT);
		shot("e_settings_changed");
		Harness.press(Harness.FIRE);
		Thread.sleep(300);
		System.out.println("state after settings ok " + gs().state + " sound " + Midlet.instance.sound.enabled + " vol " + Midlet.instance.sound.volume);
		Harness.waitFor(() -> gs().state == 6, 30000);
		Harness.press(Harness.FIRE);
		Harness.waitFor(() -> gs().state == 1, 5000);
		Thread.sleep(500);
		shot("f_menu_soundoff");
		Harness.press(Harness.DOWN, Harness.FIRE);
		Thread.sleep(300);
		System.out.println("help state " + gs().state);
		shot("g_help");
		Harness.press(Harness.DOWN, Harness.DOWN);
		shot("h_help_scrolled");
		Harness.press(Harness.SOFT2);
		Thread.sleep(300);
		System.out.println("after help back " + gs().state);
		Harness.press(Harness.DOWN, Harness.FIRE);
		Thread.sleep(300);
		shot("i_about");
		Harness.press(Harness.SOFT2);
		Thread.sleep(300);
		// cheat: UP LEFT DOWN LEFT RIGHT
		Harness.press(Harness.UP, Harness.LEFT, Harness.DOWN, Harness.LEFT, Harness.RIGHT);
		Thread.sleep(300);
		System.out.println("menu state " + gs().state);
		shot("j_menu_after_cheat");
		// cursor now? go to row 0
		Harness.press(Harness.UP, Harness.UP, Harness.UP);
		shot("k_menu_top");
		Harness.press(Harness.FIRE);
		Thread.sleep(500);
		System.out.println("slots state " + gs().state);
		shot("l_slots");
		Harness.press(Harness.FIRE);
		Thread.sleep(300);
		System.out.println("slot action state " + gs().state);
		shot("m_slot_actions");
		Harness.press(Harness.UP, Harness.FIRE);
		Thread.sleep(300);
		System.out.println("after back " + gs().state);
		shot("n_back_to_slots");
		Harness.press(Harness.SOFT2);
		Thread.sleep(300);
		System.out.println("after cancel slots " + gs().state);
		Harness.press(Harness.UP);
		Thread.sleep(300);
		shot("o_menu_wrap");
		Harness.press(Harness.FIRE);
		Thread.sleep(500);
		shot("p_exit_prompt");
		Harness.press(Harness.SOFT2);
		Thread.sleep(500);
		System.out.println("after exit prompt cancel " + gs().state);
	}
}
