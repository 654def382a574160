package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import Engine.Midlet;

import java.lang.reflect.Field;

import org.junit.Test;

/** The field, played from the title with the phone's keys. */
public class FieldTest {
	private static Object titleField(String name) {
		try {
			final Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(GameScreen.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int titleState() {
		return ((Number) titleField("state")).intValue();
	}

	/** From a fresh start to the main menu, past the lock, into slot 1 (a new game there unless saved). */
	private static GameState enterSlot1() throws Exception {
		waitFor(() -> titleState() == 5, 20000);
		press(SOFT1);
		waitFor(() -> titleState() == 6, 20000);
		press(FIRE);
		press(UP, LEFT, DOWN, LEFT, RIGHT);
		while (((ListMenu) titleField("mainMenu")).cursor != 0) {
			press(UP);
		}
		press(FIRE);
		waitFor(() -> titleState() == 2, 5000);
		press(FIRE, FIRE);
		final GameState game = GameState.getInstance();
		waitFor(() -> screen() == game && game.getState() == 3 && game.player != null && Entity.controlEnabled, 20000);
		return game;
	}

	/** Presses each arrow and waits until the step it starts has ended. */
	private static void walk(GameState game, int... keys) throws Exception {
		for (int key : keys) {
			press(key);
			waitFor(() -> game.player.getStatus() == 1, 3000);
		}
	}

	/** Opcode 6 sets currentSceneId at once; the scene is built frames later, which clears pendingParams. */
	private static void waitForScene(GameState game, int id) throws Exception {
		waitFor(() -> {
			synchronized (get(Midlet.instance, "frameLock")) {
				return GameState.currentSceneId == id && game.getState() == 3 && get(game, "pendingParams") == null;
			}
		}, 10000);
	}

	private static void closeMessage(GameState game) throws Exception {
		waitFor(() -> game.getState() == 8, 5000);
		press(FIRE, FIRE);
		waitFor(() -> game.getState() == 3, 5000);
	}

	/** Event 0 builds scene 1 with its figures and region, it fades in and the player has control. */
	@Test
	public void newGameBuildsTheFirstScene() throws Exception {
		start(null);
		final GameState game = enterSlot1();
		assertEquals(1, GameState.currentSceneId);
		assertEquals(168, game.player.getX());
		assertEquals(240, game.player.getY());
		assertEquals(2, game.player.direction);
		for (int id = 1; id <= 4; id++) {
			assertTrue(game.findSprite(id) instanceof Hero);
		}
		assertEquals(1, game.hotspots.size());
		assertEquals(1, ResourceManager.getEvent(0).flags & 1);
		assertEquals(2, game.actors.size());
		assertTrue(Entity.controlEnabled);
	}

	/** One tile per arrow press, a blocked tile stops the player, the view follows. */
	@Test
	public void walkingStopsAtBlockedTiles() throws Exception {
		start(null);
		final GameState game = enterSlot1();
		walk(game, LEFT);
		assertEquals(144, game.player.getX());
		final int scrollY = game.mapView.scrollY;
		walk(game, RIGHT, UP);
		assertEquals(168, game.player.getX());
		assertEquals(216, game.player.getY());
		assertTrue(game.mapView.scrollY < scrollY);
		// the tile above (7, 8) is a wall
		walk(game, UP);
		assertEquals(216, game.player.getY());
		assertEquals(0, game.player.direction);
	}

	/** Facing a figure, fire turns it toward the player and opens its talk; it turns back after. */
	@Test
	public void talkingTurnsBothAndRunsTheTalkScript() throws Exception {
		start(null);
		final GameState game = enterSlot1();
		walk(game, LEFT, LEFT, LEFT, UP, UP, UP, UP);
		assertEquals(144, game.player.getY());
		assertEquals(96, game.player.getX());
		final Entity villager = game.findSprite(1);
		// walking into the villager only turns the player toward it
		walk(game, LEFT);
		assertEquals(96, game.player.getX());
		assertEquals(3, game.player.direction);
		press(FIRE);
		assertEquals(8, game.getState());
		assertEquals(1, villager.direction);
		closeMessage(game);
		waitFor(() -> villager.direction == 2, 2000);
	}

	/** Stepping into the exit region changes to scene 2 with the player where its script says. */
	@Test
	public void exitRegionChangesTheScene() throws Exception {
		start(null);
		final GameState game = enterSlot1();
		walk(game, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		waitForScene(game, 2);
		assertEquals(120, game.player.getX());
		assertEquals(24, game.player.getY());
		assertEquals(1, game.hotspots.size());
		assertNull(game.findSprite(2));
		assertTrue(game.findSprite(1) instanceof Hero);
		// and back through scene 2's exit
		press(UP);
		waitForScene(game, 1);
		assertEquals(384, game.player.getY());
	}

	/** The scribe saves (`74); after a restart, continuing slot 1 puts everything back. */
	@Test
	public void saveAndContinue() throws Exception {
		start(null);
		final GameState game = enterSlot1();
		walk(game, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP, UP);
		assertEquals(168, game.player.getY());
		assertEquals(288, game.player.getX());
		press(FIRE);
		// the scribe's words, then in the same frame the save's own message, shown at once
		press(FIRE, FIRE, FIRE);
		waitFor(() -> game.getState() == 3, 5000);
		restart();
		final GameState loaded = enterSlot1();
		assertEquals(1, GameState.currentSceneId);
		assertEquals(288, loaded.player.getX());
		assertEquals(168, loaded.player.getY());
		assertEquals(0, loaded.player.direction);
		assertEquals(2, loaded.actors.size());
		assertEquals(200, loaded.money);
		assertEquals(1, ResourceManager.getEvent(0).flags & 1);
	}

	/** The old man's `69 returns to the title and drops the field. */
	@Test
	public void returnToTitle() throws Exception {
		start(null);
		final GameState game = enterSlot1();
		walk(game, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, RIGHT);
		assertEquals(264, game.player.getX());
		assertEquals(288, game.player.getY());
		press(FIRE);
		closeMessage(game);
		waitFor(() -> screen() instanceof GameScreen, 5000);
		assertNull(game.player);
		assertTrue(GameState.getInstance() != game);
	}
}
