package unnamed;

import static unnamed.Harness.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;

import Engine.Midlet;

public class BattleScratchTest {
	static Object obj(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int get(Object o, Class<?> c, String name) {
		return ((Number) obj(o, c, name)).intValue();
	}

	static void shot(String name) throws Exception {
		javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) obj(Midlet.instance, Midlet.class, "buffer");
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 240, 320, rgb, 0, 240);
		ImageIO.write(b, "png", new File("/tmp/b/" + name + ".png"));
	}

	static void st(GameContext ctx, String what) {
		System.out.println(what + ": state " + get(ctx, GameContext.class, "state") + " q " + ctx.scriptQueue.items.size() + " windows "
				+ ((java.util.Vector) obj(ctx, GameContext.class, "windows")).size() + " screen " + obj(ctx, GameContext.class, "screen")
				+ " sp " + ctx.strategyPoints);
	}

	@Test
	public void explore() throws Exception {
		start(null);
		waitFor(() -> get(GameScreen.getInstance(), GameScreen.class, "state") == 5, 20000);
		press(SOFT1);
		waitFor(() -> get(GameScreen.getInstance(), GameScreen.class, "state") == 6, 20000);
		press(FIRE);
		Thread.sleep(500);
		press(UP, LEFT, DOWN, LEFT, RIGHT, FIRE);
		waitFor(() -> get(GameScreen.getInstance(), GameScreen.class, "state") == 2, 5000);
		press(FIRE, FIRE);
		final GameState game = GameState.getInstance();
		waitFor(() -> screen() == game && game.getState() == 3 && game.player != null, 20000);
		press(LEFT, LEFT, LEFT, DOWN, DOWN);
		waitFor(() -> game.player.getStatus() == 1, 3000);
		System.out.println("player " + game.player.getX() + "," + game.player.getY() + " dir " + game.player.direction);
		press(LEFT, FIRE);
		System.out.println("state " + game.getState());
		shot("f1");
		press(FIRE, FIRE);
		final GameContext ctx = GameContext.getInstance();
		waitFor(() -> screen() == ctx, 10000);
		Thread.sleep(300);
		shot("b0");
		waitFor(() -> get(ctx, GameContext.class, "state") == 0, 10000);
		Thread.sleep(500);
		st(ctx, "prologue");
		shot("b1");
		press(FIRE);
		Thread.sleep(500);
		st(ctx, "after fire");
		shot("b2");
		press(FIRE);
		Thread.sleep(500);
		st(ctx, "after fire2");
		shot("b3");
		for (int i = 0; i < 60 && get(ctx, GameContext.class, "state") != 6; i++) {
			int state = get(ctx, GameContext.class, "state");
			if (state == 1) {
				press(DOWN, FIRE);
			} else {
				press(FIRE);
			}
			st(ctx, "loop" + i);
		}
		for (int i = 0; i < 20 && screen() == ctx; i++) {
			Thread.sleep(400);
			shot("v" + i);
			press(FIRE);
			System.out.println("level " + game.tickCount + " exp " + game.timestamp + " score " + game.score);
		}
		waitFor(() -> screen() == game, 5000);
		Thread.sleep(1500);
		System.out.println("field state after " + game.getState());
		shot("back");
		System.out.println("field state " + game.getState() + " items " + ResourceManager.getItem(2).count + " " + ResourceManager.getItem(3).count);
	}
}
