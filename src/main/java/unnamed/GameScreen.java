/*
 * Runs the game's front end as one shared canvas: splash logos, a sound prompt, an animated intro,
 * the main menu with its help, about, settings, save slot and exit screens, and the hand-off to
 * the game state once a slot is chosen. update advances a byte state machine once per tick, and
 * paint draws whatever the current state shows, so both must agree on what each state value means.
 * While the modal message box is not idle, update serves only that box, and paint hides the menus
 * beneath it. loadResources, which also calls loadMenus, runs during the splash, and
 * releaseResources frees everything when the screen is hidden. Save slots and the sound volume are
 * kept in two record stores.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A singleton: the constructor is private, and getInstance builds the screen on first use or after
 * releaseInstance has cleared it.
 */
public final class GameScreen extends BaseCanvas {
	/**
	 * Ticks left on the current splash logo; init sets it to 30.
	 */
	private short countdown;
	/**
	 * Screen state read by update and paint: 0 splash, 5 sound prompt, 14 intro animation, 13
	 * sliding intro, 6 blinking hint, 1 main menu, 2 slot list, 4 slot actions, 7 help, 8 about, 9
	 * settings, 10 loading a game, 11 portal screen.
	 */
	public byte state;
	private Image[] logoImages;
	private byte logoCount;
	private SlotScreen slotScreen;
	private ListMenu slotMenu;
	private byte selectedSlot;

	/**
	 * Starts at -1, so the first playMusic call with any other id always starts playback.
	 */
	public byte currentMusic;

	/**
	 * One flag for each of the three save slots; slot i is kept in record i + 1 of the save store.
	 */
	boolean[] slotSaved;

	private AnimSprite loadingSpinner;
	public Button backButton;
	public Image bgImage;

	public Image backIcon;

	private Image background;

	private Image hintIcon;

	private Image cornerIcon;

	private Image groundImage;

	private Image titleImage;

	/**
	 * Stage of the sliding intro in state 13, from 0 to 3; after stage 3 the screen moves to state
	 * 6.
	 */
	private byte introPhase;

	/**
	 * Tick counter for intro stages 1 and 3. In stage 2 it instead holds the x position of the
	 * sliding ground image, counting down from 240.
	 */
	private short phaseTimer;

	private boolean shakeEnabled;

	private byte blinkFrame;

	private static GameScreen instance;

	private HelpPage helpPage;

	private HelpPage aboutPage;

	private ListMenu mainMenu;

	private SettingsScreen settingsScreen;

	public final void releaseInstance() {
		GameScreen.instance = null;
	}

	public static GameScreen getInstance() {
		if (GameScreen.instance == null) {
			GameScreen.instance = new GameScreen();
		}
		return GameScreen.instance;
	}

	public boolean exitRequested;

	public final void requestExit() {
		exitRequested = true;
	}

	/**
	 * Cheat tracking starts armed at index 0. It only becomes -1 after a full match.
	 */
	private GameScreen() {
		currentMusic = -1;
		slotSaved = new boolean[3];
		splashIndex = 0;
		reloading = false;
		cheatKeys = new short[5];
		cheatIndex = 0;
	}

	public final void keyPressed(final int keyCode) {
		KeyInput.setKeyState(keyCode, true);
		// Presses are recorded only on the main menu and only until the sequence has matched once,
		// because a matched cheatIndex stays at -1.
		if ((state == 1) && (cheatIndex != -1)) {
			final int gameAction = Midlet.canvas.getGameAction(keyCode);
			// Game action 1 restarts the buffer, so a valid sequence must begin with it, and any
			// later press of it starts a new attempt from index 0.
			if (gameAction == 1) {
				cheatIndex = 0;
			}
			cheatKeys[cheatIndex++] = (short) gameAction;
			// After five recorded actions the buffer is compared in full. A mismatch rearms at
			// index 0 instead of sliding, so the player has to enter all five again.
			if (cheatIndex > (cheatKeys.length - 1)) {
				// A full match of this game action sequence sets cheatIndex to -1, which lifts the lock check in the main menu
				final short[] array = { 1, 2, 6, 2, 5 };
				boolean b = true;
				for (int i = 0; i < cheatKeys.length; ++i) {
					if (cheatKeys[i] != array[i]) {
						b = false;
						break;
					}
				}
				cheatIndex = (byte) (b ? -1 : 0);
			}
		}
	}

	public final void keyReleased(final int n) {
		KeyInput.setKeyState(n, false);
	}

	public final void update() {
		// The message box is modal: while it is not idle, no state logic runs, and the method
		// returns after handling the box's own input.
		if (!messageBox.isIdle()) {
			if (messageBox.visible) {
				// A box without options is a timed notice that closes once its timer passes 30
				// ticks, without any key.
				if (messageBox.options == null) {
					if (messageBox.timer++ > 30) {
						messageBox.close();
					}
				} else {
					// cursorFrame cycles 0 to 3, and paint shifts the cursor by cursorFrame >> 1,
					// which makes it nudge one pixel back and forth.
					++messageBox.cursorFrame;
					messageBox.cursorFrame %= 4;
					if (KeyInput.getKey() != 0) {
						switch (KeyInput.getKey()) {
						case 1: {
							if (messageBox.selection > 0) {
								messageBox.selection--;
							}
							break;
						}
						// Selection is clamped to the option list, so up on the first option and
						// down on the last do nothing.
						case 2: {
							if (messageBox.selection + 1 < messageBox.options.size()) {
								messageBox.selection++;
							}
							break;
						}
						case 32:
						case 16: {
							messageBox.close();
							break;
						}
						// Key 64 cancels: selection becomes -1 before closing, and callers treat
						// -1 as no choice.
						case 64: {
							messageBox.selection = -1;
							messageBox.close();
							break;
						}
						}
						KeyInput.consumeKey();
					}
				}
			}
			return;
		}
		switch (state) {
		// Splash timing: init sets countdown to 30, the first tick lowers it to 29, and the tick
		// after that loads the data and forces countdown to 0. The tick after that advances
		// splashIndex. init sets logoCount to 1, so that advance lands directly in the sound
		// prompt, state 5.
		case 0: {
			if (countdown <= 0) {
				++splashIndex;
				if (splashIndex < logoCount) {
					state = 0;
					this.countdown = 30;
					return;
				}
				this.state = 5;
				ImageLoader.load("/system/50.png");
				this.loadingSpinner = new AnimSprite("/system/15", 1, 2);
				return;
			} else {
				// The load time is padded with a sleep to at least 2500 ms, so the logo stays up
				// for that long even on a fast device. For example, a 900 ms load sleeps 1600 ms.
				if (splashIndex == 0 && countdown == 29) {
					final long currentTimeMillis = System.currentTimeMillis();
					loadResources();
					final long n = System.currentTimeMillis() - currentTimeMillis;
					if (n < 2500L) {
						try {
							Thread.sleep(2500L - n);
						} catch (Exception e) {
						} 
					}
					countdown = 0;
				}
				else if (splashIndex == 1 && countdown == 29) {
					final long currentTimeMillis2 = System.currentTimeMillis();
					loadMenus();
					final long n2 = System.currentTimeMillis() - currentTimeMillis2;
					if (n2 < 2500L) {
						try {
							Thread.sleep(2500L - n2);
						} catch (Exception e2) {
						} 
					}
					countdown = 0;
				}
				else {
					countdown--;
				}
				return;
			}
		}
		case 1: {
			mainMenu.update();
			if (mainMenu.closed) {
				switch (mainMenu.cursor) {
				// A cursor of -1 means the menu was backed out of, which replays the intro
				// animation instead of exiting.
				case -1: {
					replayIntro();
					return;
				}
				case 0: {
					// Starting a game is refused while Util.isLocked() holds, unless the cheat
					// sequence has matched and set cheatIndex to -1.
					if (Util.isLocked() && cheatIndex != -1) {
						mainMenu.reset();
						return;
					}
					state = 2;
					slotScreen.menu.reset();
					return;
				}
				case 1: {
					state = 9;
					if (settingsScreen == null) {
						settingsScreen = new SettingsScreen(this);
					}
					settingsScreen.open();
					return;
				}
				case 2: {
					state = 7;
					helpPage.closed = false;
					return;
				}
				case 3: {
					state = 8;
					aboutPage.closed = false;
					return;
				}
				case 4: {
					// Without a WAPURL property this entry does nothing and only reopens the menu.
					if (wapUrl != null) {
						try {
							Midlet.instance.platformRequest(wapUrl);
						}
						catch (Exception ex) {}
						Midlet.instance.destroyApp(true);
						return;
					}
					mainMenu.reset();
					return;
				}
				case 5: {
					// mainMenu.closed is not reset while the prompt is open, so once the box
					// closes this same case runs again with exitPromptShown true and reads the
					// chosen option.
					if (!exitPromptShown) {
						exitPromptShown = true;
						messageBox.visible = true;
						messageBox.message = "是否决定退出游戏？";
						messageBox.options = new Vector<>();
						String choices = "返回|退出";
						// Splits the choice string on '|'. For "返回|退出" (5 chars): i=0 finds the
						// bar at 2, adds "返回" and leaves "退出". i=1 finds no bar and adds "退出". i=2
						// fails the test 2 < 2, so the list holds exactly two options.
						for (int i = 0; i < choices.length(); ++i) {
							final int index = choices.indexOf('|');
							if (index != -1) {
								messageBox.options.addElement(choices.substring(0, index));
								choices = choices.substring(index + 1, choices.length());
							}
							else if (choices.length() > 0) {
								messageBox.options.addElement(choices);
							}
						}
						for (int j = 0; j < messageBox.options.size(); ++j) {
							final int textWidth = UiUtil.textWidth((String) messageBox.options.elementAt(j));
							if (textWidth > messageBox.maxWidth) {
								messageBox.maxWidth = textWidth;
							}
						}

						// Box width covers the widest option plus the cursor image and padding.
						// The box is then centred on the 240x320 screen, where shift binds looser
						// than minus: a width of 100 gives x = (240 - 100) >> 1 = 70.
						messageBox.width = (short)(messageBox.maxWidth + 4 + messageBox.cursor.getWidth()  + 18);
						messageBox.height = (short)(messageBox.options.size() * UiUtil.LINE_HEIGHT + 8);
						messageBox.x = (short)(240 - messageBox.width >> 1);
						messageBox.y = (short)(320 - messageBox.height >> 1);

						messageBox.selection = 0;
						return;
					}
					exitPromptShown = false;
					// Option 1 is the second entry, the exit choice. Option 0 and a cancel (-1)
					// both reopen the main menu.
					if (messageBox.selection == 1) {
						if (wapUrl == null) {
							Midlet.instance.destroyApp(true);
							return;
						}
						// With a portal address, exiting first shows the portal screen (state 11).
						// exitOnly makes both of its keys quit instead of returning to the menu.
						state = 11;
						exitOnly = true;
						return;
					}
					else {
						mainMenu.reset();
						return;
					}
				}
				default: {
					mainMenu.reset();
					return;
				}
				}
			}
			break;
		}
		case 2: {
			// The slot list is rebuilt whenever its menu is missing.
			if (slotScreen.menu == null) {
				createSlotMenu();
			}
			slotScreen.update();
			if (slotScreen.menu.closed) {
				// The slot cursor is stored before the action menu opens, because state 4 uses
				// selectedSlot + 1 as the record id.
				selectedSlot = (byte) slotScreen.menu.cursor;
				switch (selectedSlot) {
				case -1: {
					state = 1;
					mainMenu.reset();
					return;
				}
				default: {
					state = 4;
					slotMenu.reset();
					return;
				}
				}
			}
			break;
		}
		case 4: {
			slotMenu.update();
			if (slotMenu.closed) {
				switch (slotMenu.cursor) {
				case 0: {
					// The first argument is true when the chosen slot has no save, so an empty
					// slot starts a new game. Record ids start at 1, so slot 0 maps to record 1.
					GameState.getInstance().loadSlot(!slotSaved[slotScreen.menu.cursor], selectedSlot + 1);
					state = 10;
					return;
				}
				case 1: {
					try {
						// Deleting overwrites the slot's record with the same UTF string that
						// loadResources writes into fresh records, and clears the slot's saved
						// flag. Any store error is ignored, and the slot list is rebuilt either
						// way.
						final RecordStore openRecordStore = RecordStore.openRecordStore("tstd_record", true);
						final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
						dataOutputStream.writeUTF("新的开始");
						final byte[] byteArray = byteArrayOutputStream.toByteArray();
						openRecordStore.setRecord(selectedSlot + 1, byteArray, 0, byteArray.length);
						slotSaved[selectedSlot] = false;
						dataOutputStream.close();
						byteArrayOutputStream.close();
						openRecordStore.closeRecordStore();
					}
					catch (Exception ex2) {}
					createSlotMenu();
					break;
				}
				}
				// Delete, the back entry and a cancel all return to the slot list, with its menu
				// reset.
				state = 2;
				slotScreen.menu.reset();
				return;
			}
			break;
		}
		case 5: {
			int n3 = -1;
			// Key 32 answers the sound prompt with sound off and key 64 with sound on. Any other
			// key is consumed and ignored, so the prompt waits.
			if (KeyInput.getKey() == 32) {
				Midlet.instance.sound.setEnabled(false);
				n3 = 0;
			}
			else if (KeyInput.getKey() == 64) {
				Midlet.instance.sound.setEnabled(true);
				n3 = 1;
			}
			if (n3 != -1) {
				state = 14;
				Midlet.instance.sound.play(999, 1);
				// Row 1 of the main menu shows "6" when sound is on and "1" when it is off,
				// matching what loadMenus sets up.
				mainMenu.setCell(1, 0, Integer.toString(!Midlet.instance.sound.enabled ? 1 : 6));
			}
			KeyInput.consumeKey();
			return;
		}
		case 6: {
			// blinkFrame runs 0 to 7, and paint shows the hint only for frames 0 to 3, so the hint
			// blinks with an eight-tick period.
			++blinkFrame;
			blinkFrame %= 8;
			if (KeyInput.getKey() != 0) {
				state = 1;
				mainMenu.reset();
				mainMenu.activate();
				KeyInput.consumeKey();
				return;
			}
			break;
		}
		case 7: {
			helpPage.update();
			if (helpPage.closed) {
				state = 1;
				mainMenu.reset();
				return;
			}
			break;
		}
		case 8: {
			aboutPage.update();
			if (this.aboutPage.closed) {
				state = 1;
				mainMenu.reset();
				return;
			}
			break;
		}
		case 9: {
			settingsScreen.update();
			// Leaving settings applies them, replays the intro, and refreshes the sound cell in
			// case sound was toggled.
			if (settingsScreen.done) {
				settingsScreen.apply();
				replayIntro();
				mainMenu.reset();
				mainMenu.setCell(1, 0, (!Midlet.instance.sound.enabled) ? "1" : "6");
				return;
			}
			break;
		}
		case 10: {
			// GameState is stepped here until its scene is ready, then the midlet switches to it
			// as the displayed screen.
			GameState.getInstance().update();
			if (GameState.getInstance().sceneReady) {
				Midlet.instance.show(Midlet.instance.gameState);
				return;
			}
			break;
		}
		case 11: {
			if (KeyInput.getKey() != 0) {
				switch (KeyInput.getKey()) {
				case 32: {
					try {
						Midlet.instance.platformRequest(wapUrl);
					}
					catch (Exception ex3) {}
					// Both keys leave the portal screen. Key 32 first passes the portal address to
					// the platform, and exitOnly decides between quitting and returning to the
					// menu.
					if (exitOnly) {
						Midlet.instance.destroyApp(true);
					}
					else {
						state = 1;
						mainMenu.reset();
					}
					KeyInput.consumeKey();
					break;
				}
				case 64: {
					if (exitOnly) {
						Midlet.instance.destroyApp(true);
					}
					else {
						state = 1;
						mainMenu.reset();
					}
					KeyInput.consumeKey();
					break;
				}
				}
			}
			return;
		}
		case 13: {
			// Stage 0 speeds up by one each tick before moving, starting from a speed of 5.
			// Offsets run 6, 13, 21 and so on, reaching 238 after 17 ticks and 261 after 18. The
			// test on the next tick then switches to stage 1; paint clamps the overshoot to 240.
			if (introPhase == 0) {
				++phaseTimer;
				++introSpeed;
				if (this.slideOffset >= 240) {
					++introPhase;
					shakeEnabled = true;
					phaseTimer = 0;
				}
				slideOffset += introSpeed;
				return;
			}
			// Stage 1 shakes the picture for 11 ticks (phaseTimer 1 to 11).
			if (introPhase == 1) {
				++phaseTimer;
				if (phaseTimer > 10) {
					introPhase++;
					// phaseTimer is reused as the ground image's x position, and speed decays from
					// 35. Positions go 205, 171, 138, 106, 75, 45, 16, then -12, so stage 3 begins
					// after 8 ticks.
					phaseTimer = 240;
					shakeEnabled = false;
					introSpeed = 35;
					introDirection = -1;
					return;
				}else
					break;
			}
			if (introPhase == 2) {
				phaseTimer += introSpeed * introDirection;
				introSpeed+= introDirection;
				if (phaseTimer < 0) {
					introPhase++;
					phaseTimer = 0;
					return;
				}else
					break;
			}
			// Stage 3 reveals the title and shakes from tick 21 to tick 40, then hands over to the
			// blinking hint in state 6.
			if (introPhase == 3) {
				++phaseTimer;
				if (phaseTimer > 20) {
					shakeEnabled = true;
				}
				if (phaseTimer > 40) {
					shakeEnabled = false;
					state = 6;
				}
			}
			break;
		}
		case 14: {
			introAnim.animate(true);
			if (this.introAnim.isFinished()) {
				// playMusic(0) starts music 0 on the sound player once, because playMusic ignores the
				// music already playing.
				this.playMusic(0);
				state = 13;
			}
			break;
		}
		}
	}

	/**
	 * Particles drift upward at fixed speeds. Any particle that rises above y 97 is moved back to
	 * a random spot on the ground band at y 205 or a little below, which keeps the 15 sprites
	 * cycling.
	 */
	private void paintSprites(final Graphics graphics) {
		if (particles != null) {
			for (int i = 0; i < particles.length; ++i) {
				AnimSprite animSprite;
				(animSprite = this.particles[i]).paint(graphics);
				animSprite.nextFrame();
				animSprite.move();
				if (animSprite.getY() < 97) {
					// groundImage must already be loaded here, because its width sets the range of
					// the respawn x.
					animSprite.setPosition(25 + UiUtil.random(this.groundImage.getWidth()), 205 + UiUtil.random(10));
				}
			}
		}
	}

	/**
	 * Draws a box in the bottom-right corner sized to the label plus 12 pixels, with the label 6
	 * pixels in from the right edge. The clip is reset first because the help pages may leave it
	 * narrowed.
	 */
	private static void paintBackButton(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		final String label = "返回";
		final int width = UiUtil.textWidth(label);
		UiUtil.drawBox(graphics, 0, 240 - (width + 12), 294, width + 12, 26);
		graphics.setColor(16777215);
		graphics.drawString(label, 240 - (width + 6), 298, 20);
	}

	public final void paint(final Graphics graphics) {
		// The two intro states clear to black and draw their own frames; every other state takes
		// the shared path below.
		if (state == 13) {
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			int n = 0;
			int n2 = 0;
			if (shakeEnabled) {
				// When shaking, each axis moves by nextInt() % 3, which lies between -2 and 2
				// because the remainder keeps the sign of a negative int.
				n = UiUtil.rng.nextInt() % 3;
				n2 = UiUtil.rng.nextInt() % 3;
			}
			if (introPhase == 0){
				if (slideOffset > 240)
					slideOffset = 240;
				// Stage 0 draws the background twice: the top 205 rows slide in from the left edge
				// and the remaining 115 rows from the right, meeting when slideOffset reaches 240.
				graphics.setClip(0, 0, slideOffset, 205);
				graphics.drawImage(background, slideOffset - 240, n2, 20);
				graphics.setClip(240 - slideOffset, 205, slideOffset, 115);
				graphics.drawImage(background, 240 - slideOffset, n2, 20);
			}
			if (introPhase > 0) {
				if (introPhase == 1) {
					graphics.drawImage(background, n, 0, 20);
				} else {
					graphics.drawImage(background, n, n2, 20);
				}
			}
			if (introPhase > 1) {
				if (introPhase == 2) {
					// In stage 2 the ground's x is phaseTimer, capped at 240 so it starts
					// off-screen and slides in from the right.
					graphics.drawImage(groundImage, n + phaseTimer > 240?240:(int)phaseTimer, n2 + 205, 20);
				} else {
					graphics.drawImage(groundImage, n, n2 + 205, 20);
				}
			}
			if (introPhase > 2) {
				// The title appears at tick 20 of stage 3, together with the start of the shake.
				if (phaseTimer >= 20)
					graphics.drawImage(titleImage, n + 25, n2 + 97, 20);
			}
			paintSprites(graphics);
		}
		else if (state == 14) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			introAnim.paint(graphics, 240 >> 1, 320 >> 1);
		}
		else {
			graphics.setClip(0, 0, 240, 320);
			// The portal screen paints its own black background later, so the shared scene is
			// skipped. The splash clears to white and the sound prompt to black.
			if (state != 11) {
				if (state != 0 && state != 5 && state != 14) {
					graphics.drawImage(background, 0, 0, 20);
					graphics.drawImage(groundImage, 0, 205, 20);
					graphics.drawImage(titleImage, 25, 97, 20);
					UiUtil.clipper.drawClipped(graphics, background, 0, 280, 240, 40, 0, 280);
					paintSprites(graphics);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(cornerIcon, 240, 320, 40);
				}
				else {
					graphics.setColor((state == 0) ? 16777215 : 0);
					graphics.fillRect(0, 0, 240, 320);
				}
			}
			// Menus and pages are drawn only while no message box is active; during the box only
			// the background scene shows behind it.
			if (messageBox.isIdle()) {
				switch (state) {
				case 0: {
					graphics.drawImage(logoImages[splashIndex], 240 - logoImages[splashIndex].getWidth() >> 1, 320 - logoImages[splashIndex].getHeight() >> 1, 20);
					break;
				}
				case 1: {
					mainMenu.paint(graphics);
					break;
				}
				case 10: {
					break;
				}
				case 9: {
					settingsScreen.paint(graphics);
					break;
				}
				case 5: {
					// The sound prompt reuses the splash logos: index 0 centred and index 2 in the
					// bottom-left corner. Both are loaded by init only when it runs in state 0.
					graphics.drawImage(logoImages[0], 120, 160, Graphics.HCENTER|Graphics.VCENTER);
					graphics.drawImage(logoImages[2], 0, 320, Graphics.BOTTOM|Graphics.LEFT);
					break;
				}
				case 6: {
					if (blinkFrame < 4) {
						graphics.drawImage(hintIcon, 228, 308, Graphics.RIGHT|Graphics.BOTTOM);
						break;
					}
					break;
				}
				case 2: {
					slotScreen.paint(graphics);
					break;
				}
				case 4: {
					slotMenu.paint(graphics);
					break;
				}
				case 8: {
					aboutPage.paint(graphics);
					paintBackButton(graphics);
					break;
				}
				case 7: {
					helpPage.paint(graphics);
					paintBackButton(graphics);
					break;
				}
				case 11: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					graphics.drawImage(logoImages[1], 240 >> 1, 320 >> 1, Graphics.HCENTER|Graphics.VCENTER);
					graphics.setColor(16777215);
					graphics.drawString("更多精彩", 240 >> 1, (320 >> 1) - 9, Graphics.HCENTER|Graphics.BOTTOM);
					graphics.drawString("尽在游戏频道", 240 >> 1, (320 >> 1) + 9, Graphics.HCENTER|Graphics.BOTTOM);
					graphics.drawString("wap.portal.example", 240 >> 1, (320 >> 1) + 27, Graphics.HCENTER|Graphics.BOTTOM);
					String s;
					String s2;
					if (exitOnly) {
						s = "确定";
						s2 = "退出";
					}
					else {
						s = "是";
						s2 = "否";
					}
					graphics.drawString(s, 5, 320, Graphics.LEFT|Graphics.BOTTOM);
					graphics.drawString(s2, 240 - 5, 320, Graphics.RIGHT|Graphics.BOTTOM);
					break;
				}
				}
			}
		}
		if (messageBox.visible) {
			graphics.setClip(0, 0, 240, 320);
			int optionY = 4;
			UiUtil.drawBox(graphics, 0, messageBox.x, messageBox.y, messageBox.width, messageBox.height);
			// A timed notice without options gets only its frame. A question also gets a
			// full-width strip at the bottom with the message text and the option list inside the
			// centred box.
			if (messageBox.options == null) {
				return;
			}
			UiUtil.drawBox(graphics, 0, 0, 276, 240, 44);
			graphics.setColor(16777215);
			graphics.drawString(messageBox.message, 9, 280, 20);
			for (int i = 0; i < messageBox.options.size(); ++i) {
				final String option = (String) messageBox.options.elementAt(i);
				if (i == messageBox.selection) {
					// The cursor marks the selected option, and options advance by
					// UiUtil.LINE_HEIGHT from a 4-pixel top margin.
					graphics.drawImage(messageBox.cursor, messageBox.x + 9 + (messageBox.cursorFrame >> 1), messageBox.y + optionY, 20);
				}
				graphics.drawString(option, messageBox.x + (9 + (messageBox.cursor.getWidth() + 4)), messageBox.y + optionY, 20);
				optionY += UiUtil.LINE_HEIGHT;
			}
		}
	}

	private byte splashIndex;
	public boolean reloading;
	private boolean exitOnly;
	private byte introSpeed;
	private byte introDirection;
	private AnimSprite[] particles;
	private short[] cheatKeys;
	/**
	 * Next write position in cheatKeys; -1 once the cheat has matched.
	 */
	private byte cheatIndex;
	private Button introAnim;
	private MessageBox2 messageBox;
	/**
	 * Set while the exit question is open, so that the second pass through main menu case 5 reads
	 * the answer instead of opening the box again.
	 */
	private boolean exitPromptShown;

	/**
	 * Prepares the screen each time it is shown: creates a fresh message box, unloads any running
	 * game state, loads logos, reads the WAPURL property and resets every intro counter. Splash
	 * and sound-prompt logos load only when state is 0. Resources load right away only when
	 * reloading; otherwise the splash ticks load them. Finally the stored volume is read.
	 */
	public final void init() {
		messageBox = new MessageBox2();
		// A reload also sets GameData.initialValue to 100 before anything else.
		if (reloading) {
			GameData.initialValue = 100;
		}

		if (Midlet.instance.gameState != null) {
			Midlet.instance.gameState.unload();
		}
		logoImages = new Image[3];
		if (state == 0) {
			logoImages[0] = ImageLoader.load("/logo/gameLogo.png");
			logoImages[2] = ImageLoader.load("/logo/soundAsk.png");
		}
		logoImages[1] = ImageLoader.load("/logo/last.png");
		logoCount = 1;
		wapUrl = Midlet.getProperty("WAPURL");
		countdown = 30;
		selectedSlot = -1;
		introPhase = 0;
		phaseTimer = 0;
		introSpeed = 5;
		introDirection = 1;
		slideOffset = 0;
		introAnim = new Button("3", false);
		introAnim.setLoopCount(1);
		if(logoCount == 0 || reloading)
			loadResources();
		
		if(reloading)
			reloading = false;
		persistConfig(false);
	}

	private short slideOffset;

	/**
	 * Needs groundImage already loaded for the particle positions, which is why loadResources
	 * loads the images before calling this. Reads the help and about texts as the first two
	 * strings of /bin/help.bin, then builds the six-row main menu, both text pages and 15 rising
	 * particles.
	 */
	private void loadMenus() {
		Midlet.instance.gameContext = GameContext.getInstance();
		Midlet.instance.prepare(Midlet.instance.gameContext);
		final DataReader dataReader = new DataReader();
		dataReader.open("/bin/help.bin");
		dataReader.encoded = false;
		final String helpText = dataReader.readString();
		final String aboutText = dataReader.readString();
		dataReader.close();
		mainMenu = new ListMenu(6);
		mainMenu.layoutMode = 2;
		mainMenu.loadSprites("/system/59", 7);
		mainMenu.setMinWidth((byte) 4, mainMenu.sprites[0].getHeight());
		mainMenu.measureRows();
		for (int i = 0; i < 6; ++i) {
			mainMenu.setRow(i, 0);
			mainMenu.setCell(i, 0, Integer.toString(i));
		}
		if (Midlet.instance.sound.enabled) {
			mainMenu.setCell(1, 0, Integer.toString(6));
		}
		// Menu height is six rows plus 8 pixels of padding, and the menu is centred with the same
		// (size) >> 1 pattern used for the message box.
		final int n = mainMenu.rowHeight * 6 + 8;
		mainMenu.setBounds(240 - (mainMenu.contentWidth() + 8) >> 1, 320 - n >> 1, mainMenu.contentWidth() + 24, n);
		mainMenu.layout();
		(helpPage = new HelpPage(helpText)).setBounds(8, 8, 224, 282);
		helpPage.setBounds(0, 0, 240, 320);
		helpPage.layout();
		(aboutPage = new HelpPage(aboutText)).setBounds(8, 8, 224, 282);
		aboutPage.setBounds(0, 0, 240, 320);
		aboutPage.layout();
		this.particles = new AnimSprite[15];
		for (int j = 0; j < this.particles.length; ++j) {
			this.particles[j] = new AnimSprite("/system/68", 1, 2);
			this.particles[j].setPosition(25 + UiUtil.random(this.groundImage.getWidth()), 205 + UiUtil.random(10));
			this.particles[j].setVelocity(0, -(UiUtil.random(3) + 1));
		}
	}

	/**
	 * Portal address from the WAPURL property; null when absent, which disables the portal entry
	 * and makes exit quit at once.
	 */
	private String wapUrl;

	/**
	 * Saves or loads the sound volume as a single byte in record 1 of the "syscfg" store. Save
	 * first adds an empty record if the store is empty, so that setRecord(1) has a target. Load
	 * replaces a stored value of 0 or below with 1, uses 40 when nothing is stored, and silently
	 * ignores store errors.
	 */
	final void persistConfig(boolean save) {
		if (save) {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			try {
				dataOutputStream.writeByte(Midlet.instance.sound.volume);
				final RecordStore openRecordStore = RecordStore.openRecordStore("syscfg", true);
				if (openRecordStore.getNumRecords() == 0) {
					openRecordStore.addRecord(null, 0, 0);
				}
				openRecordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
				openRecordStore.closeRecordStore();
				dataOutputStream.close();
				byteArrayOutputStream.close();
			}
			catch (Exception ex) {}
		}
		else {
			try {
				final RecordStore openRecordStore2 = RecordStore.openRecordStore("syscfg", true);
				if (openRecordStore2.getNumRecords() != 0) {
					final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(openRecordStore2.getRecord(1));
					final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
					byte byte1 = dataInputStream.readByte();
					if(byte1 <= 0)
						byte1 = 1;
					Midlet.instance.sound.setVolume(byte1);
					dataInputStream.close();
					byteArrayInputStream.close();
				}
				else {
					Midlet.instance.sound.setVolume(40);
				}
				openRecordStore2.closeRecordStore();
			}
			catch (Exception ex2) {}
		}
	}

	/**
	 * Makes sure the save store has records, then loads images and news and prepares the game
	 * state. When logoCount is below 2 or a reload is running, it also builds the menus, after
	 * groundImage is set.
	 */
	private void loadResources() {
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore("tstd_record", true);
			// A new store receives four identical records holding the fresh-slot string, with ids
			// 1 to 4, so the three slots (records 1 to 3) exist before any setRecord call.
			if (openRecordStore.getNumRecords() == 0) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeUTF("新的开始");
				final byte[] byteArray = byteArrayOutputStream.toByteArray();
				for (int i = 0; i < 3; ++i) {
					openRecordStore.addRecord(byteArray, 0, byteArray.length);
				}
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
				dataOutputStream.close();
				byteArrayOutputStream.close();
			}
			openRecordStore.closeRecordStore();
		}
		catch (Exception ex) {}
		// The background image and back button are built only once; later calls keep them.
		if (bgImage == null) {
			bgImage = ImageLoader.load("/system/56.png");
			backIcon = ImageLoader.load("/system/63.png");
			if (this.backButton != null) {
				this.backButton.dispose();
				this.backButton = null;
			}
			this.backButton = new Button("101", false);
			this.backButton.setPosition(70 - this.backIcon.getWidth(), 272);
			this.backButton.setFrameDelay(5);
			this.backButton.setLoopCount(-1);
		}
		this.loadingSpinner = new AnimSprite("/system/15", 1, 2);
		final DataReader dataReader = new DataReader();
		// The news file starts with an entry count followed by three strings per entry. When the
		// file cannot be opened, newsItems keeps its previous value.
		if (dataReader.open("/news")) {
			dataReader.encoded = false;
			newsItems = new String[dataReader.readInt() * 3];
			for (int i = 0; i < newsItems.length; ++i) {
				newsItems[i] = dataReader.readString();
			}
		}
		dataReader.close();
		cornerIcon = ImageLoader.load("/system/65.png");
		groundImage = ImageLoader.load("/system/66.png");
		titleImage = ImageLoader.load("/system/67.png");
		background = ImageLoader.load("/action/0.png");
		hintIcon = ImageLoader.load("/system/58.png");
		createSlotMenu();
		Midlet.instance.gameState = GameState.getInstance();
		Midlet.instance.prepare(Midlet.instance.gameState);
		if (logoCount < 2 || reloading) {
			loadMenus();
		}
	}

	private String[] newsItems;

	/**
	 * Expects a full prior load: every menu, page, sprite and the intro animation is disposed
	 * without a null check except the settings screen, which exists only if it was opened.
	 */
	public final void releaseResources() {
		background = null;
		hintIcon = null;
		slotScreen.dispose();
		slotScreen = null;
		slotMenu.dispose();
		slotMenu = null;
		// state is left at 13, so the next init skips the splash logos and the screen restarts at
		// the sliding intro.
		state = 13;
		mainMenu.dispose();
		mainMenu = null;
		helpPage.dispose();
		helpPage = null;
		aboutPage.dispose();
		aboutPage = null;
		if (settingsScreen != null) {
			settingsScreen.dispose();
			settingsScreen = null;
		}
		loadingSpinner.dispose();
		loadingSpinner = null;
		newsItems = null;
		cornerIcon = null;
		groundImage = null;
		titleImage = null;
		for (int i = 0; i < particles.length; ++i) {
			particles[i].dispose();
		}
		particles = null;
		logoImages = null;
		introAnim.dispose();
		introAnim = null;

		
		ResourceManager.release("/system/13");
		this.messageBox.cursor = null;
		this.messageBox = null;
	}

	/**
	 * Builds a new slot screen and the three-entry action menu, and resets selectedSlot to 0.
	 */
	private void createSlotMenu() {
		slotScreen = new SlotScreen(this);
		selectedSlot = 0;
		final String[] array = { "进入游戏", "删除存档", "返回上级" };
		final ListMenu m = new ListMenu(6);
		m.setMinWidth((byte) 2, UiUtil.getFontHeight() << 2);
		for (int i = 0; i < array.length; ++i) {
			m.setRow(i, 0);
			m.setCell(i, 0, array[i]);
		}
		// The first setBounds only measures (content width, 18 pixels per row). The menu is then
		// grown by 16 pixels and centred: for a content width of 80, it ends up 96x70 at (72,
		// 125).
		m.setBounds(0, 0, m.contentWidth(), 18 * array.length);
		final int n = m.width + 16;
		final int n2 = m.height + 16;
		m.setBounds(240 - n >> 1, 320 - n2 >> 1, n, n2);
		m.layout();
		slotMenu = m;
		slotMenu.layoutMode = 2;
	}

	public final void playMusic(final int id) {
		// Repeated requests for the same music do not restart it. currentMusic keeps only the
		// low byte of id.
		if (this.currentMusic != id) {
			this.currentMusic = (byte) id;
			Midlet.instance.sound.play(id, -1);
		}
	}

	/** Puts the intro back at its first phase, as init does, so that state 13 plays it again. */
	private void replayIntro() {
		state = 13;
		introPhase = 0;
		introSpeed = 5;
		slideOffset = 0;
	}

	/**
	 * Shown and hidden map to init and releaseResources, so each display of the screen reloads
	 * what the previous hide freed.
	 */
	public final void onShow() {
		init();
	}

	public final void onHide() {
		releaseResources();
	}

	/**
	 * Unloading drops the singleton, so the next getInstance call builds a new screen with its
	 * constructor defaults.
	 */
	public final void unload() {
		releaseInstance();
	}
}
