package unnamed;

import static unnamed.Harness.*;
import java.lang.reflect.Field;
import org.junit.Test;

public class ScratchFieldTest {
	static int ts() throws Exception {
		Field f = GameScreen.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(GameScreen.getInstance());
	}
	@Test
	public void explore() throws Exception {
		start(null);
		for (int i = 0; i < 100 && ts() != 5; i++) Thread.sleep(100);
		System.out.println("S " + ts());
		press(SOFT1);
		for (int i = 0; i < 200 && ts() != 6; i++) Thread.sleep(100);
		System.out.println("S " + ts());
		press(FIRE);
		System.out.println("S " + ts());
		press(UP, LEFT, DOWN, LEFT, RIGHT);
		System.out.println("S " + ts());
		press(FIRE);
		System.out.println("S " + ts());
		Thread.sleep(500);
		System.out.println("S " + ts());
		press(FIRE);
		System.out.println("S " + ts());
		press(FIRE);
		System.out.println("S " + ts() + " " + screen());
		Thread.sleep(3000);
		GameState g = GameState.getInstance();
		System.out.println("S " + ts() + " " + screen() + " gs " + g.getState() + " " + g.player + " " + GameState.currentSceneId);
	}
}
