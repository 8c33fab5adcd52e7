/*
 * Drives the one GameMIDlet that Emu starts, as a player would: key presses by the device's key
 * codes, and game ticks run by hand, with asserts on the public fields of GameScreen, GameScene
 * and MenuScreen and on pixels of Emu's frame image. All tests share the same screen, scene and
 * menu, so each one first calls Emu.mainMenu or Emu.play to reset that shared state. Timers,
 * positions and cooldowns are often set directly so that a test need not wait through many ticks.
 * Record stores live in memory, so saves made by one test can be read back by a later one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job in ../shared/jobs.md, driven through the running GameMIDlet as a player
 * drives it.
 */
public class JobsTest {
  /**
   * These three alias Emu's single instances, so a change made here is seen by every later test.
   */
  private static final GameScreen screen = Emu.screen;
  private static final GameScene scene = Emu.scene;
  private static final MenuScreen menu = Emu.menu;

  @Test
  public void job01StartShowsTheSplashesThenTheMenuWithNewGame() throws Exception {
    Emu.mainMenu();
    // Deleting every record store first makes the GameScene built below load as on a first run,
    // with no saved game or score table.
    String[] saved = RecordStore.listRecordStores();
    for (int i = 0; saved != null && i < saved.length; i++) {
      RecordStore.deleteRecordStore(saved[i]);
    }
    // A new GameScene brings its own menu controller with fresh splash counters; the test calls
    // its methods directly, because Emu.tick would run the shared menu instead.
    MenuScreen start = new GameScene(Emu.midlet, screen, screen.strings, screen.sound).controller;
    // Emu.mainMenu had set state 1, so this checks that building the scene put the shared screen
    // back into splash state 0.
    assertEquals(0, screen.state);
    int[] backdrops = new int[3];
    start.updateSplash();
    start.paintSplash(Emu.g);
    // The pixel at (0,0) samples the splash's backdrop: near-white on the first splash, black on
    // the later two.
    backdrops[0] = Emu.pixel(0, 0);
    // With the first call, this makes thirty updates, which the assert expects to be enough to
    // reach the second splash.
    for (int i = 0; i < 29; i++) {
      start.updateSplash();
    }
    start.paintSplash(Emu.g);
    backdrops[1] = Emu.pixel(0, 0);
    // The left soft key moves on to the third splash and stays in state 0; the right soft key
    // below leaves the splashes for menu state 1.
    screen.keyPressed(Emu.SOFT_LEFT);
    start.updateSplash();
    start.paintSplash(Emu.g);
    backdrops[2] = Emu.pixel(0, 0);
    assertArrayEquals(new int[] {0xFDFDFD, 0, 0}, backdrops);
    assertEquals("the third splash", 0, screen.state);
    screen.keyPressed(Emu.SOFT_RIGHT);
    start.updateSplash();
    assertEquals(1, screen.state);
    start.update();
    assertEquals(MenuScreen.ITEM_SECOND, start.item);
    // Down goes from the second item to the third. Up returns to the second, and a second Up wraps
    // to the seventh, because the first item is skipped when there is no game to continue.
    screen.keyPressed(Emu.DOWN);
    start.update();
    screen.keyPressed(Emu.UP);
    start.update();
    screen.keyPressed(Emu.UP);
    start.update();
    assertEquals("Continue is not offered without a game", MenuScreen.ITEM_SEVENTH, start.item);
  }

  @Test
  public void job02MainMenuMovesWrapsOpensAndQuitSavesAndExits() {
    Emu.mainMenu();
    // Same wrapping as in job01, but through the shared menu: down, up, up reaches the seventh
    // item, and one more down wraps back to the second.
    Emu.press(Emu.DOWN);
    assertEquals(MenuScreen.ITEM_THIRD, menu.item);
    Emu.press(Emu.UP);
    Emu.press(Emu.UP);
    assertEquals(MenuScreen.ITEM_SEVENTH, menu.item);
    Emu.press(Emu.DOWN);
    assertEquals(MenuScreen.ITEM_SECOND, menu.item);
    // A second down reaches the third item, which the left soft key opens as the options screen.
    Emu.press(Emu.DOWN);
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_OPTIONS, menu.screen);
    Emu.press(Emu.SOFT_RIGHT);
    assertEquals(MenuScreen.SCREEN_MAIN, menu.screen);
    // Marking the top name before the right soft key (quit) lets the test prove it was saved:
    // after the exit, the name is overwritten with AAA and reloading brings QQQ back.
    menu.names[0] = "QQQ";
    Emu.press(Emu.SOFT_RIGHT);
    // Quitting stops the loop and removes this MIDlet as the emulator's current one; Emu.holdLoop
    // starts the loop again for later tests.
    assertFalse(screen.running);
    assertNotSame(Emu.midlet, MIDletBridge.getCurrentMIDlet());
    menu.names[0] = "AAA";
    menu.loadScores();
    assertEquals("QQQ", menu.names[0]);
  }

  @Test
  public void job03NewGameShowsTheWaveIntroThenPlaysWithTheHud() {
    Emu.mainMenu();
    Emu.press(Emu.SOFT_LEFT);
    // The left soft key on the second main item starts wave 1: state 2, the intro phase and one
    // asteroid.
    assertEquals(2, screen.state);
    assertEquals(GameScene.PHASE_INTRO, scene.phase);
    assertEquals(1, scene.enemyCount);
    // The intro banner's white span must fit within "Get Ready!!!" and be wider than "Wave: 1", so
    // it is the longer text.
    int ready = screen.smallFont.stringWidth("Get Ready!!!");
    int wave = screen.smallFont.stringWidth("Wave: 1");
    int width = captionWidth();
    assertTrue("banner width " + width, width <= ready && width > wave);
    assertEquals(0x34C254, Emu.pixel(2 * GameScene.cellSize, screen.screenHeight - 9));
    // levelTimer counts ticks; at 67 ms a tick, 1358 ticks times 67, divided by 1000, gives 90
    // seconds after integer division.
    assertEquals(90, scene.levelTimer * 67 / 1000);
    assertEquals(3, scene.lives);
    assertEquals(0, scene.score);
    assertFalse("the asteroid starts off screen, shown by an edge arrow", scene.enemies[0].visible);
    // Twenty-nine more ticks end the intro; the caption is then narrower than "Wave: 1" but more
    // than half its width.
    Emu.ticks(29);
    width = captionWidth();
    assertTrue("caption width " + width, width <= wave && width > wave / 2);
    assertEquals(GameScene.PHASE_PLAY, scene.phase);
  }

  /** The width of the white text in the HUD's caption row of the last frame. */
  private static int captionWidth() {
    // The caption row is the third line of small-font text, rows 2h up to but not including 3h.
    int h = screen.smallFont.getHeight();
    int[] px = Emu.pixels();
    int left = screen.screenWidth, right = -1;
    for (int y = 2 * h; y < 3 * h; y++) {
      for (int x = 0; x < screen.screenWidth; x++) {
        // Only pure white pixels count as caption text, after the alpha byte is masked off.
        if ((px[y * screen.screenWidth + x] & 0xFFFFFF) == 0xFFFFFF) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
      }
    }
    // With no white pixel, left stays screenWidth and right stays -1, giving -screenWidth, which
    // fails every width assert.
    return right - left + 1;
  }

  @Test
  public void job04ShipRotatesThrustsFiresAndFiresRearCharges() {
    Emu.play();
    // Clearing the field keeps asteroids from hitting the ship while it turns and moves.
    Emu.clearField();
    // Heading moves in sixteen steps: one right turn gives 1, and two left turns go from 1 through
    // 0 to 15.
    Emu.hold(Emu.RIGHT, 1);
    assertEquals(1, scene.heading);
    Emu.hold(Emu.LEFT, 2);
    assertEquals(15, scene.heading);
    // Back at heading 0, which points up, so thrust makes velY negative.
    Emu.hold(Emu.RIGHT, 1);
    // Starting 40 units from the top, four ticks of thrust carry the ship past 0, and it wraps
    // near the bottom of the world.
    scene.posY = 40;
    Emu.hold(Emu.UP, 4);
    assertTrue(scene.velY < -20);
    assertTrue("wrapped past the top", scene.posY > scene.worldHeight - 200);
    Emu.ticks(40);
    assertEquals("friction stops the ship", 0, scene.velY);
    Emu.ticks(15);
    // Two presses one tick apart: the second comes within the fire cooldown, so only one shot is
    // counted.
    Emu.press(Emu.FIRE);
    Emu.press(Emu.FIRE);
    assertEquals("the second shot waits for the cooldown", 1, scene.playerShooting);
    // After nine more ticks the cooldown has run out, and the next press fires.
    Emu.ticks(9);
    Emu.press(Emu.FIRE);
    assertEquals(2, scene.playerShooting);
    // With a single rear charge, holding down for thirty ticks fires once and spends the charge.
    scene.rearCharges = 1;
    Emu.hold(Emu.DOWN, 30);
    assertEquals(1, scene.bulletsFired);
    assertEquals(0, scene.rearCharges);
  }

  @Test
  public void job05AsteroidsSplitScoreAndHurtOnContact() {
    Emu.play();
    Emu.clearField();
    // The kind-0 asteroid sits 640 units (16 * 40) straight above the ship, on the line of heading
    // 0. Setting the cooldown to zero lets the press fire at once.
    Enemy rock = Emu.asteroid(0, scene.posX, scene.posY - 16 * 40);
    scene.heading = 0;
    scene.fireCooldown = 0;
    Emu.press(Emu.FIRE);
    // Waits up to twenty ticks for the shot to reach the rock and change its kind.
    for (int i = 0; i < 20 && rock.kind == 0; i++) {
      Emu.tick();
    }
    // A kind-0 hit scores 20 and leaves two kind-1 asteroids.
    assertEquals(20, scene.score);
    int children = 0;
    for (int i = 0; i < GameScene.MAX_ENEMIES; i++) {
      children += scene.enemies[i].kind == 1 ? 1 : 0;
    }
    assertEquals(2, children);
    assertTrue(screen.sound.isPlaying());
    Emu.clearField();
    // With the hit cooldown cleared, a kind-1 asteroid on top of the ship hits within two ticks,
    // taking health from 100 to 90.
    scene.hitCooldown = 0;
    Emu.asteroid(1, scene.posX, scene.posY);
    Emu.ticks(2);
    assertEquals(90, scene.health);
    assertTrue("knocked back", scene.velX != 0 && scene.velY != 0);
  }

  @Test
  public void job06WavesFollowTheTableAndRestartAfterTheLast() {
    Emu.play();
    Emu.clearField();
    // clearField leaves the wave's asteroid count as it was, so the count is zeroed as well; the
    // next tick then sees the wave as cleared.
    scene.enemyCount = 0;
    Emu.tick();
    assertEquals(GameScene.PHASE_CLEAR, scene.phase);
    // After twenty-nine ticks of the clear phase, wave index 1 starts its intro with two
    // asteroids.
    Emu.ticks(29);
    assertEquals(1, scene.levelIndex);
    assertEquals(GameScene.PHASE_INTRO, scene.phase);
    assertEquals(2, scene.enemyCount);
    // Index 19 is taken as the last wave, so clearing it leads to the completed phase instead of
    // another wave.
    scene.levelIndex = 19;
    scene.phase = GameScene.PHASE_PLAY;
    scene.score = 777;
    Emu.clearField();
    scene.enemyCount = 0;
    Emu.ticks(30);
    assertEquals(GameScene.PHASE_COMPLETED, scene.phase);
    // A press straight after completion is ignored; after 45 ticks one press moves the end prompt
    // on, and a second press restarts from wave 0 with the score kept.
    Emu.press(Emu.FIRE);
    assertEquals("presses are ignored at first", 0, scene.endPromptStage);
    Emu.ticks(45);
    Emu.press(Emu.FIRE);
    assertEquals(1, scene.endPromptStage);
    Emu.press(Emu.FIRE);
    assertEquals(0, scene.levelIndex);
    assertEquals(GameScene.PHASE_INTRO, scene.phase);
    assertEquals(777, scene.score);
  }

  @Test
  public void job07RoamingEnemyAppearsFiresHurtsAndScores() {
    Emu.play();
    Emu.clearField();
    // A patrol timer of 1 brings the roaming enemy in on the next tick, so aiState leaves -1.
    scene.patrolTimer = 1;
    Emu.tick();
    assertTrue(scene.aiState != -1);
    // targetX and targetY place the enemy 640 units right of the ship; a reload timer of 1 makes
    // it fire on the next tick, which adds one to playerShooting.
    scene.targetX = scene.posX + 16 * 40;
    scene.targetY = scene.posY;
    Emu.tick();
    scene.reloadTimer = 1;
    int shooting = scene.playerShooting;
    Emu.tick();
    assertEquals("it fires at the ship", shooting + 1, scene.playerShooting);
    scene.hitCooldown = 0;
    // Moving the enemy onto the ship costs 50 health and removes the enemy, so aiState is -1
    // again.
    scene.targetX = scene.posX;
    scene.targetY = scene.posY;
    Emu.tick();
    assertEquals(50, scene.health);
    assertEquals(-1, scene.aiState);
    // The enemy is brought back and placed on the ship's right. Both headings are set to 4,
    // pointing right, and a long reload keeps it from firing while the ship's shot travels to it.
    scene.patrolTimer = 1;
    Emu.tick();
    scene.aiState = 0;
    scene.targetX = scene.posX + 16 * 40;
    scene.targetY = scene.posY;
    scene.enemyHeading = 4;
    scene.reloadTimer = 100;
    scene.heading = 4;
    scene.fireCooldown = 0;
    scene.score = 0;
    Emu.press(Emu.FIRE);
    for (int i = 0; i < 20 && scene.aiState != -1; i++) {
      Emu.tick();
    }
    // Destroying the roaming enemy scores 200.
    assertEquals(200, scene.score);
  }

  @Test
  public void job08SatellitesSpawnChaseHurtAndSplit() {
    Emu.play();
    Emu.clearField();
    // A spawn timer of 1 places a satellite in pickup slot 0 on the next tick.
    scene.pickupSpawnTimer = 1;
    Emu.tick();
    Actor satellite = scene.pickups[0];
    assertEquals(0, satellite.type);
    long before = distance(satellite.x, satellite.y);
    Emu.ticks(15);
    assertTrue("it closes in", distance(satellite.x, satellite.y) < before);
    // The satellite is moved 640 units above the ship, on the line of heading 0, so one shot
    // reaches it.
    satellite.x = scene.posX;
    satellite.y = scene.posY - 16 * 40;
    scene.heading = 0;
    scene.fireCooldown = 0;
    scene.score = 0;
    Emu.press(Emu.FIRE);
    for (int i = 0; i < 20 && scene.score == 0; i++) {
      Emu.tick();
    }
    // The shot scores 50 and splits the satellite into three pickups.
    assertEquals(50, scene.score);
    assertEquals("split into three", 3, scene.pickupCount);
    for (int i = 0; i < GameScene.MAX_PICKUPS; i++) {
      scene.pickups[i].type = -1;
    }
    scene.pickupCount = 0;
    // All pickups are cleared, then a type-2 pickup is placed on the ship; its contact takes 25
    // health.
    scene.pickups[0].spawn(2, scene.posX, scene.posY);
    scene.hitCooldown = 0;
    Emu.ticks(2);
    assertEquals(75, scene.health);
  }

  /**
   * Squared distance from the ship across the wrapped world. Each axis uses the shorter of the
   * direct gap and the gap around the seam; for example, a gap of worldWidth - 10 counts as 10.
   * long keeps the squares from overflowing.
   */
  private static long distance(int x, int y) {
    long dx = Math.abs(scene.posX - x), dy = Math.abs(scene.posY - y);
    dx = Math.min(dx, scene.worldWidth - dx);
    dy = Math.min(dy, scene.worldHeight - dy);
    return dx * dx + dy * dy;
  }

  @Test
  public void job09BubblesAreLeftByAsteroidsAndPickedUp() {
    Emu.play();
    Emu.clearField();
    scene.emoteKind = -1;
    for (int i = 0; i < 50 && scene.emoteKind == -1; i++) {
      // Destroys kind-2 asteroids at (1000, 2000), up to fifty times, until one leaves a bubble;
      // the bubble's x matches the asteroid's.
      Emu.asteroid(2, 1000, 2000).die(true);
    }
    assertTrue(scene.emoteKind != -1);
    assertEquals(1000, scene.emoteX);
    scene.emoteKind = -1;
    scene.health = 30;
    // The seed makes randomInt(15) return 7, so the bubble spawned on the ship is of kind 7, which
    // the test expects to restore health from 30 to 100.
    Emu.seedFor(15, 7);
    scene.spawnBubble(scene.posX, scene.posY);
    for (int i = 0; i < 10 && scene.emoteKind != -1; i++) {
      Emu.tick();
    }
    assertEquals(-1, scene.emoteKind);
    assertEquals("full health", 100, scene.health);
  }

  @Test
  public void job10DamageDeathRespawnTimeOutAndGameOver() {
    Emu.play();
    Emu.clearField();
    // The second hit falls within the hit cooldown and is ignored: 100 - 60 = 40.
    scene.takeDamage(60);
    scene.takeDamage(60);
    assertEquals("cooldown", 40, scene.health);
    // Three ticks let the cooldown run out, so a 60 hit on 40 health kills.
    Emu.ticks(3);
    scene.takeDamage(60);
    assertEquals(GameScene.MODE_DEAD, scene.playerMode);
    // Thirty ticks bring the ship back with one life fewer and full health.
    Emu.ticks(30);
    assertEquals(2, scene.lives);
    assertEquals(GameScene.MODE_ACTIVE, scene.playerMode);
    assertEquals(100, scene.health);
    // A level timer of 1 runs out; after thirty-two ticks a life is lost and the wave restarts
    // with 1358 ticks on its timer.
    scene.levelTimer = 1;
    Emu.ticks(32);
    assertEquals(1, scene.lives);
    assertEquals("the wave restarts", GameScene.PHASE_INTRO, scene.phase);
    assertEquals(1358, scene.levelTimer);
    Emu.ticks(30);
    // On the last life, a 100 hit ends the game. The loop waits up to 120 ticks for the game-over
    // phase to hand control back to the main menu, unpaused.
    scene.hitCooldown = 0;
    scene.takeDamage(100);
    for (int i = 0; i < 120 && screen.state == 2; i++) {
      Emu.tick();
    }
    assertEquals(GameScene.PHASE_GAME_OVER, scene.phase);
    assertEquals(1, screen.state);
    assertEquals(MenuScreen.SCREEN_MAIN, menu.screen);
    assertFalse(screen.paused);
  }

  @Test
  public void job11HighScoreAsksForANameAndShowsItInTheTable() {
    Emu.play();
    Emu.clearField();
    // A score of 5500 on the last life makes the game end with an entry for the score table.
    scene.score = 5500;
    scene.lives = 1;
    scene.takeDamage(100);
    for (int i = 0; i < 120 && screen.state == 2; i++) {
      Emu.tick();
    }
    assertEquals(MenuScreen.SCREEN_NAME_ENTRY, menu.screen);
    // The expected result of these presses is the name "AB." and a move on to the high-score
    // table.
    Emu.press(Emu.LEFT);
    Emu.press(Emu.LEFT);
    Emu.press(Emu.UP);
    Emu.press(Emu.RIGHT);
    Emu.press(Emu.UP);
    Emu.press(Emu.UP);
    Emu.press(Emu.SOFT_LEFT);
    Emu.press(Emu.DOWN);
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_HISCORES, menu.screen);
    // 5500 ranks sixth, index 5, and that row is highlighted.
    assertEquals("AB.", menu.names[5]);
    assertEquals(5500, menu.scores[5]);
    assertEquals(5, menu.highlightRow);
  }

  @Test
  public void job12PauseOpensTheMenuAndContinueResumesBehindTheBanner() {
    Emu.play();
    // The left soft key during play pauses into the menu; after one tick, the first item,
    // Continue, is selected.
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(1, screen.state);
    assertTrue(screen.paused);
    Emu.tick();
    assertEquals(MenuScreen.ITEM_FIRST, menu.item);
    // Continuing brings back state 2 behind a banner. For twenty-eight ticks the level timer stays
    // frozen; by thirty-one ticks the banner is gone and the timer counts down again.
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(2, screen.state);
    int timer = scene.levelTimer;
    Emu.ticks(28);
    assertTrue(scene.showBanner);
    assertEquals("frozen behind the banner", timer, scene.levelTimer);
    Emu.ticks(3);
    assertFalse(scene.showBanner);
    assertTrue(scene.levelTimer < timer);
  }

  @Test
  public void job13SettingsToggleSoundSkipVibrationAndClearScores() {
    Emu.mainMenu();
    // Down to the third main item, then open the options, where the menu tune is playing.
    Emu.press(Emu.DOWN);
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_OPTIONS, menu.screen);
    assertEquals(MenuScreen.ITEM_FIRST, menu.item);
    assertTrue("menu tune", screen.sound.isPlaying());
    // The left soft key on the first option turns sound off and stops the tune; a second press
    // turns it back on.
    Emu.press(Emu.SOFT_LEFT);
    assertFalse(screen.soundOn);
    assertFalse(screen.sound.isPlaying());
    Emu.press(Emu.SOFT_LEFT);
    assertTrue(screen.sound.isPlaying());
    Emu.press(Emu.DOWN);
    // Down goes past the vibration option straight to the third item, as the emulated device has
    // no vibration.
    assertEquals("no vibration on this device", MenuScreen.ITEM_THIRD, menu.item);
    // Marking the top score shows whether the table was cleared.
    menu.scores[0] = 1;
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_CLEAR_SCORES, menu.screen);
    // The left soft key on the confirmation's first item leaves the table as it was. The second
    // item, reached after reopening it and pressing down, resets the table to its defaults, with
    // 10000 at the top.
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(1, menu.scores[0]);
    Emu.press(Emu.SOFT_LEFT);
    Emu.press(Emu.DOWN);
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_OPTIONS, menu.screen);
    assertEquals(10000, menu.scores[0]);
  }

  @Test
  public void job14HighScoresShowTheTableAndScroll() throws Exception {
    Emu.mainMenu();
    // Marking the last row makes the scrolled frame differ from the top one.
    menu.names[9] = "ZZZ";
    Emu.press(Emu.DOWN);
    Emu.press(Emu.DOWN);
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_HISCORES, menu.screen);
    boolean[] top = text();
    for (int i = 0; i < 10; i++) {
      Emu.press(Emu.DOWN);
    }
    // Ten downs scroll the table to its end, where selectedRow plus 8 reaches the ten rows.
    assertTrue(menu.selectedRow > 0);
    assertTrue(menu.selectedRow + 8 >= 10);
    assertFalse(Arrays.equals(top, text()));
    // On a screen taller than the ten rows the table stays at its top row.
    Field height = GameScreen.class.getField("screenHeight");
    height.setAccessible(true);
    int shown = screen.screenHeight;
    height.setInt(screen, shown * 4);
    try {
      Emu.press(Emu.DOWN);
      assertEquals(0, menu.selectedRow);
    } finally {
      height.setInt(screen, shown);
    }
  }

  @Test
  public void job15InstructionsShowHowToPlayAndTheDevicesControls() {
    Emu.mainMenu();
    // Three downs from the second item reach the instructions.
    for (int i = 0; i < 3; i++) {
      Emu.press(Emu.DOWN);
    }
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_INSTRUCTIONS, menu.screen);
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_HOW_TO_PLAY, menu.screen);
    assertScrolls();
    // Back out with the right soft key, then down to the controls page.
    Emu.press(Emu.SOFT_RIGHT);
    Emu.press(Emu.DOWN);
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_CONTROLS, menu.screen);
    String controls = Strings.getString(Strings.controlsTextIndex);
    // The controls text names the device's own keys for thrust and fire, as given by getKeyName.
    assertTrue(controls, controls.indexOf("Thrust = " + screen.getKeyName(Emu.UP)) >= 0);
    assertTrue(controls.indexOf("Fire = " + screen.getKeyName(Emu.FIRE)) >= 0);
  }

  @Test
  public void job16CreditsAreWrappedAndScrolled() {
    Emu.mainMenu();
    // Four downs from the second item reach the credits; backing out keeps the sixth item
    // selected.
    for (int i = 0; i < 4; i++) {
      Emu.press(Emu.DOWN);
    }
    Emu.press(Emu.SOFT_LEFT);
    assertEquals(MenuScreen.SCREEN_CREDITS, menu.screen);
    assertScrolls();
    Emu.press(Emu.SOFT_RIGHT);
    assertEquals(MenuScreen.ITEM_SIXTH, menu.item);
  }

  /** The yellow text of the menu's frame; the drifting dots are white. */
  private static boolean[] text() {
    // One tick repaints the frame first. Only pure yellow pixels are kept, so the white dots,
    // which move from frame to frame, do not affect the comparison.
    Emu.tick();
    int[] px = Emu.pixels();
    boolean[] text = new boolean[px.length];
    for (int i = 0; i < px.length; i++) {
      text[i] = (px[i] & 0xFFFFFF) == 0xFFFF00;
    }
    return text;
  }

  /**
   * Down must change the text that is shown, and up must bring back exactly the first frame's
   * text.
   */
  private static void assertScrolls() {
    boolean[] top = text();
    Emu.press(Emu.DOWN);
    boolean[] next = text();
    assertFalse("scrolled", Arrays.equals(top, next));
    Emu.press(Emu.UP);
    assertTrue("back at the top", Arrays.equals(top, text()));
  }

  @Test
  public void job17ExitSavesAndTheNextStartRestores() {
    Emu.play();
    // Sets a score and a wave to look for after the restart, then pauses into the menu with the
    // left soft key.
    scene.score = 4321;
    scene.levelIndex = 3;
    Emu.press(Emu.SOFT_LEFT);
    screen.soundOn = false;
    menu.names[0] = "ZZZ";
    // destroyApp saves the game. paused and soundOn are then set to the opposite of the saved
    // values, so the asserts below can only pass if the new GameScene loads them from storage.
    Emu.midlet.destroyApp(true);
    screen.paused = false;
    screen.soundOn = true;
    GameScene next = new GameScene(Emu.midlet, screen, screen.strings, screen.sound);
    assertTrue(screen.paused);
    assertEquals("Continue preselected", MenuScreen.ITEM_FIRST, next.controller.item);
    assertEquals(4321, next.score);
    assertEquals(3, next.levelIndex);
    assertFalse(screen.soundOn);
    assertEquals("ZZZ", next.controller.names[0]);
  }

  @Test
  public void job18HostPauseHoldsTheGameAndResumeReturnsToTheMenu() {
    Emu.play();
    scene.fireCooldown = 0;
    // A shot starts a clip, so pausing has something to silence.
    Emu.press(Emu.FIRE);
    assertTrue(screen.sound.isPlaying());
    Emu.midlet.pauseApp();
    assertTrue(screen.suspended);
    assertFalse(screen.sound.isPlaying());
    // A clip asked for while suspended does not start.
    screen.sound.playSound(SoundManager.sfxShoot, 75, 1);
    assertFalse(screen.sound.isPlaying());
    Emu.midlet.startApp();
    assertFalse(screen.suspended);
    // showNotify after resuming returns to the menu with Continue selected; holdLoop then holds
    // the game thread again, so later tests do the ticking.
    screen.showNotify();
    assertEquals(1, screen.state);
    assertEquals(MenuScreen.ITEM_FIRST, menu.item);
    Emu.holdLoop();
  }

  @Test
  public void job19EventsPlayTheirClipsAndHitsVibrate() {
    Emu.play();
    Emu.clearField();
    // Stopping the clip first lets the shot's clip start, so playingIndex, a private static read
    // with a null owner, shows the shot.
    screen.sound.stopSound();
    scene.fireCooldown = 0;
    Emu.press(Emu.FIRE);
    assertEquals((int) SoundManager.sfxShoot, Emu.field(SoundManager.class, null, "playingIndex"));
    screen.vibrationOn = true;
    // With vibration on, a kind-2 asteroid on the ship costs 5 health, plays the hit clip and sets
    // DeviceControl's vibrating flag.
    screen.sound.stopVibration();
    Emu.asteroid(2, scene.posX, scene.posY);
    Emu.ticks(2);
    assertEquals(95, scene.health);
    assertEquals((int) SoundManager.sfxHit, Emu.field(SoundManager.class, null, "playingIndex"));
    assertEquals(Boolean.TRUE, Emu.field(com.nokia.mid.ui.DeviceControl.class, null, "vibrating"));
    // With vibration off, the next hit after three ticks still costs 5, but vibrating stays false.
    screen.vibrationOn = false;
    screen.sound.stopVibration();
    Emu.ticks(3);
    assertEquals(90, scene.health);
    assertEquals(Boolean.FALSE, Emu.field(com.nokia.mid.ui.DeviceControl.class, null, "vibrating"));
  }
}
