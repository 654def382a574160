package unnamed;

/**
 * The screen of sceneType 10. GameState only reads its menu; no command of the first commit opens
 * it.
 */
final class InfoScreen extends Widget {
	ListMenu menu;
}
