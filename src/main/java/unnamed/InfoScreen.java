package unnamed;

/**
 * The screen of sceneType 10. GameState only reads its menu; no script command opens it.
 */
final class InfoScreen extends Widget {
	ListMenu menu;
}
