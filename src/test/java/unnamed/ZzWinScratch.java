package unnamed;

import static unnamed.Harness.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import Engine.Midlet;

public class ZzWinScratch {
	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	static int ts() throws Exception {
		return ((Number) get(GameScreen.class, GameScreen.getInstance(), "state")).intValue();
	}
	static void shot(String name) throws Exception {
		Image img = (Image) get(Midlet.class, Midlet.instance, "buffer");
		int[] rgb = new int[240 * 320];
		synchronized (get(Midlet.class, Midlet.instance, "frameLock")) {
			img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		}
		BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 240, 320, rgb, 0, 240);
		ImageIO.write(b, "png", new File("/tmp/winshots/" + name + ".png"));
	}
	static void run(GameState g, String script) throws Exception {
		String[] rows = script.split(" ; ");
		String[][] cmds = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) cmds[i] = rows[i].split("\\|", -1);
		synchronized (get(Midlet.class, Midlet.instance, "frameLock")) {
			g.queueCommands(cmds, false);
		}
	}
	static String st(GameState g) throws Exception {
		return "state " + g.getState() + " scene " + get(GameState.class, g, "activeScene") + " result " + g.menuResult + " q " + g.scriptQueue.items.size();
	}
	@Test
	public void explore() throws Exception {
		start(null);
		waitFor(() -> { try { return ts() == 5; } catch (Exception e) { return false; } }, 20000);
		press(SOFT1);
		waitFor(() -> { try { return ts() == 6; } catch (Exception e) { return false; } }, 20000);
		press(FIRE);
		press(UP, LEFT, DOWN, LEFT, RIGHT);
		while (((ListMenu) get(GameScreen.class, GameScreen.getInstance(), "mainMenu")).cursor != 0) press(UP);
		press(FIRE);
		Thread.sleep(500);
		press(FIRE, FIRE);
		final GameState g = GameState.getInstance();
		waitFor(() -> screen() == g && g.getState() == 3 && g.player != null, 20000);
		System.out.println("IN " + st(g));
		String[] steps = System.getProperty("steps", "").split("@@");
		int n = 0;
		for (String step : steps) {
			step = step.trim();
			if (step.isEmpty()) continue;
			if (step.startsWith("keys ")) {
				for (String k : step.substring(5).split(" ")) {
					int code = k.equals("F") ? FIRE : k.equals("U") ? UP : k.equals("D") ? DOWN : k.equals("L") ? LEFT : k.equals("R") ? RIGHT : k.equals("S1") ? SOFT1 : k.equals("S2") ? SOFT2 : Integer.parseInt(k);
					press(code);
				}
			} else if (step.startsWith("wait ")) {
				Thread.sleep(Integer.parseInt(step.substring(5)));
			} else if (step.startsWith("shot")) {
				shot("s" + (n++));
			} else {
				run(g, step);
				Thread.sleep(400);
			}
			System.out.println("STEP [" + step + "] -> " + st(g));
		}
	}
}
