/*
 * Checks the rules behind the jobs by calling GameScene, Enemy, Asteroid, MenuScreen and
 * SoundManager methods directly on the shared emulated game, not through key presses. Each test
 * first resets through Emu.play or Emu.mainMenu, and several run a table of cases through one
 * assert, naming the failing case in the message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the jobs rest on: aiming, the wrapped world, damage, bubbles, weapons, the score
 * table, text wrapping, loading and the sound priority.
 */
public class RulesTest {
  /**
   * These alias Emu's single instances, so every test works on the same game.
   */
  private static final GameScreen screen = Emu.screen;
  private static final GameScene scene = Emu.scene;
  private static final MenuScreen menu = Emu.menu;

  @Test
  public void angleBetweenGivesTheDirectionByQuadrantAndSlopeBand() {
    // Each row gives dx, dy and the expected heading, in sixteen steps clockwise from 0 (up), with
    // 4 right, 8 down and 12 left. The last rows test the slope bands: (100, -400) is steep enough
    // for 0, (100, -200) gives 1, (200, -100) gives 3 and (400, -100) gives 4. A zero offset gives
    // 2.
    int[][] cases = {
      {0, -100, 0}, {100, -100, 2}, {100, 0, 4}, {100, 100, 6},
      {0, 100, 8}, {-100, 100, 10}, {-100, 0, 12}, {-100, -100, 14},
      {100, -400, 0}, {100, -200, 1}, {200, -100, 3}, {400, -100, 4}, {0, 0, 2},
    };
    for (int i = 0; i < cases.length; i++) {
      assertEquals("to " + cases[i][0] + "," + cases[i][1], cases[i][2],
          GameScene.angleBetween(0, 0, cases[i][0], cases[i][1]));
    }
  }

  @Test
  public void theWorldWrapsForTheShipAsteroidsAndCamera() {
    Emu.play();
    Emu.clearField();
    // The ship at worldWidth - 10 moving 40 wraps to 30; at y 5 moving -20 it wraps to worldHeight
    // - 15.
    scene.posX = scene.worldWidth - 10;
    scene.velX = 40;
    scene.posY = 5;
    scene.velY = -20;
    scene.updateMode();
    assertEquals(30, scene.posX);
    assertEquals(scene.worldHeight - 15, scene.posY);
    // The rock wraps the same way: x 5 - 20 gives worldWidth - 15, and y worldHeight - 5 + 20
    // gives 15.
    Enemy rock = Emu.asteroid(2, 5, scene.worldHeight - 5);
    rock.vx = -20;
    rock.vy = 20;
    rock.move();
    assertEquals(scene.worldWidth - 15, rock.x);
    assertEquals(15, rock.y);
    // With the ship at the origin, the camera wraps to worldWidth - (screenWidth << 3) and
    // worldHeight - (screenHeight << 3).
    scene.posX = 0;
    scene.posY = 0;
    scene.updateCamera();
    assertEquals(scene.worldWidth - (screen.screenWidth << 3), scene.cameraX);
    assertEquals(scene.worldHeight - (screen.screenHeight << 3), scene.cameraY);
    // A rock just past the seam from that camera must still be drawn visible.
    rock.x = 16 * 20;
    rock.y = 16 * 20;
    rock.draw(Emu.g);
    assertTrue("drawn across the seam", rock.visible);
  }

  @Test
  public void aHitLocksSteeringAndExactlyZeroHealthKills() {
    Emu.play();
    Emu.clearField();
    // A 30 hit locks steering: five ticks holding right leave heading 0. After ten more ticks
    // turning works again, and 70 more damage on 70 health reaches exactly 0, which kills.
    scene.takeDamage(30);
    Emu.hold(Emu.RIGHT, 5);
    assertEquals("no turning while recoiling", 0, scene.heading);
    Emu.ticks(10);
    Emu.hold(Emu.RIGHT, 1);
    assertEquals(1, scene.heading);
    scene.takeDamage(70);
    assertEquals(0, scene.health);
    assertEquals(GameScene.MODE_DEAD, scene.playerMode);
  }

  @Test
  public void bubblesGiveTimeForALifeOrChargesNotNeeded() {
    Emu.play();
    // Kind 10 becomes 11 at 9 lives and stays 10 at 8. Kind 5 becomes 11 when a rear charge is
    // held. Kind 6 becomes 11 with a homing charge or with bulletsFired at 3, and stays 6 at 2.
    int[][] cases = {
      // kind drawn, lives, rearCharges, homingCharges, bulletsFired, kind given
      {10, 9, 0, 0, 0, 11}, {10, 8, 0, 0, 0, 10}, {5, 3, 1, 0, 0, 11},
      {6, 3, 0, 1, 0, 11}, {6, 3, 0, 0, 3, 11}, {6, 3, 0, 0, 2, 6},
    };
    for (int i = 0; i < cases.length; i++) {
      scene.emoteKind = -1;
      scene.lives = cases[i][1];
      scene.rearCharges = cases[i][2];
      scene.homingCharges = cases[i][3];
      scene.bulletsFired = cases[i][4];
      Emu.seedFor(15, cases[i][0]);
      assertTrue(scene.spawnBubble(100, 200));
      assertEquals("case " + i, cases[i][5], scene.emoteKind);
    }
    // The last case's bubble is still out, so another is refused and its position stays at 100.
    assertFalse("one bubble at a time", scene.spawnBubble(300, 400));
    assertEquals(100, scene.emoteX);
  }

  @Test
  public void eachFireModeLaunchesItsVolley() {
    Emu.play();
    Emu.clearField();
    // The expected shots per volley for specialMode 0 to 3; the shots are freed before each mode,
    // so every volley finds free slots.
    int[] volley = {1, 2, 3, 2};
    for (int mode = 0; mode < 4; mode++) {
      for (int i = 0; i < GameScene.MAX_SHOTS; i++) {
        scene.shots[i].state = -1;
      }
      scene.playerShooting = 0;
      scene.specialMode = mode;
      scene.fireWeapon();
      assertEquals("mode " + mode, volley[mode], scene.playerShooting);
    }
  }

  @Test
  public void enemyShotsHurtTheShipAndBreakAsteroidsWithoutScoring() {
    Emu.play();
    Emu.clearField();
    Enemy rock = Emu.asteroid(0, 1000, 1000);
    Asteroid shot = scene.shots[scene.findFreeShot()];
    // An enemy shot launched on a kind-0 asteroid breaks it without adding to the score.
    shot.launch(0, rock.x, rock.y, 0);
    shot.x = rock.x;
    shot.y = rock.y;
    shot.update();
    assertEquals(-1, rock.kind);
    assertEquals(0, scene.score);
    shot = scene.shots[scene.findFreeShot()];
    // The same kind of shot on the ship costs 25 health and is deactivated.
    shot.launch(0, scene.posX, scene.posY, 0);
    shot.x = scene.posX;
    shot.y = scene.posY;
    shot.update();
    assertEquals(75, scene.health);
    assertEquals(-1, shot.state);
  }

  @Test
  public void aHomingChargeIsDrawnOnlyToTargetsWithinReachAcrossTheSeam() {
    Emu.play();
    Emu.clearField();
    // The rock is 1600 units right of the ship at y 0. The charge starts either 300 units below
    // it, or worldWidth - 100 below it, wrapped by worldHeight. Zeroing dx and dy means any dy
    // after steer comes from turning toward the rock.
    Enemy rock = Emu.asteroid(2, scene.posX + 16 * 100, 0);
    Asteroid charge = scene.shots[scene.findFreeShot()];
    int[] reach = {300, scene.worldWidth - 100};
    boolean[] drawn = new boolean[2];
    for (int i = 0; i < 2; i++) {
      charge.launch(3, rock.x, rock.y + reach[i], 0);
      charge.x = rock.x;
      charge.y = (rock.y + reach[i]) % scene.worldHeight;
      charge.dx = charge.dy = 0;
      charge.steer();
      drawn[i] = charge.dy != 0;
      charge.deactivate();
    }
    assertTrue("near", drawn[0]);
    assertFalse("1636 units away the short way round", drawn[1]);
  }

  @Test
  public void insertScoreKeepsTheTableSortedAndHighlightsTheNewRow() {
    Emu.mainMenu();
    // 20000 takes row 0, pushing 10000 to row 1 and 2000 to the last row.
    scene.score = 20000;
    menu.insertScore();
    assertEquals(0, menu.highlightRow);
    assertEquals(10000, menu.scores[1]);
    assertEquals(2000, menu.scores[9]);
    // 9000 at wave 7 goes below the equal 9000 already in row 2 (wave 9), so it takes row 3, and
    // the last row becomes 3000.
    scene.score = 9000;
    scene.levelIndex = 7;
    menu.insertScore();
    assertEquals("below the equal score", 3, menu.highlightRow);
    assertEquals(3, menu.selectedRow);
    assertEquals(9, menu.levels[2]);
    assertEquals(7, menu.levels[3]);
    assertEquals(3000, menu.scores[9]);
  }

  @Test
  public void wrapTextBreaksBetweenWordsWithinTheScreenAndKeepsBlankLines() {
    Emu.mainMenu();
    // Every wrapped line must fit within screenWidth - 6, and at least one must be blank. Joining
    // the lines with spaces must give back the source with newlines turned into spaces, so no text
    // is lost.
    menu.wrapText(Strings.creditsListIndex);
    int count = ((Integer) Emu.field(MenuScreen.class, menu, "lineCount")).intValue();
    StringBuffer[] lines = (StringBuffer[]) Emu.field(MenuScreen.class, menu, "wrappedLines");
    StringBuffer joined = new StringBuffer();
    boolean blank = false;
    for (int i = 0; i < count; i++) {
      String line = lines[i].toString();
      assertTrue(line, screen.smallFont.stringWidth(line) < screen.screenWidth - 6);
      blank |= line.length() == 0;
      joined.append(i > 0 ? " " : "").append(line);
    }
    assertTrue(blank);
    assertTrue(count > 30);
    assertEquals(Strings.getString(Strings.creditsListIndex).replace('\n', ' '), joined.toString());
  }

  @Test
  public void loadingSkipsAMissingStoreAndDropsADamagedGame() throws Exception {
    Emu.mainMenu();
    try {
      // With the Hiscores store deleted, loadScores keeps the names in memory, as the KKK check
      // shows.
      RecordStore.deleteRecordStore("Hiscores");
    } catch (Exception missing) {
    }
    menu.names[0] = "KKK";
    menu.loadScores();
    assertEquals("KKK", menu.names[0]);
    try {
      RecordStore.deleteRecordStore("SaveGame");
    } catch (Exception missing) {
    }
    // A SaveGame record of six zero bytes stands for a damaged save; loading it must clear paused
    // and not offer a game to continue.
    RecordStore store = RecordStore.openRecordStore("SaveGame", true);
    store.addRecord(new byte[6], 0, 6);
    store.closeRecordStore();
    screen.paused = true;
    menu.loadGame();
    assertFalse(screen.paused);
  }

  @Test
  public void aClipInterruptsOnlyClipsOfNoHigherPriority() {
    Emu.mainMenu();
    SoundManager sound = screen.sound;
    // Each row gives the clip played and the clip expected after it. Shoot does not interrupt
    // death, while the wave-cleared clip and the menu tune each replace the clip before them.
    byte[][] plays = {
      // clip played, clip playing after it
      {SoundManager.sfxDeath, SoundManager.sfxDeath}, {SoundManager.sfxShoot, SoundManager.sfxDeath},
      {SoundManager.sfxWaveCleared, SoundManager.sfxWaveCleared}, {SoundManager.sfxMenuTune, SoundManager.sfxMenuTune},
    };
    sound.stopSound();
    for (int i = 0; i < plays.length; i++) {
      sound.playSound(plays[i][0], 75, 1);
      assertEquals("play " + i, (int) plays[i][1], Emu.field(SoundManager.class, null, "playingIndex"));
    }
    // After stopSound even a low clip such as shoot plays, and with sound off no clip starts.
    sound.stopSound();
    sound.playSound(SoundManager.sfxShoot, 75, 1);
    assertEquals("a stopped clip frees the player", (int) SoundManager.sfxShoot,
        Emu.field(SoundManager.class, null, "playingIndex"));
    sound.stopSound();
    screen.soundOn = false;
    sound.playSound(SoundManager.sfxWaveCleared, 75, 1);
    assertFalse("sound off", sound.isPlaying());
  }
}
