import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once for the whole run in MicroEmulator's headless host, holds its game
 * thread, and drives the screen with the device's key codes and ticks of the game's own
 * update and paint, as GameScreen.run does.
 */
class Emu {
  static final GameMIDlet midlet = start();
  static final GameScreen screen = midlet.game;
  static final GameScene scene = screen.game;
  static final MenuScreen menu = scene.controller;
  static final Image frame = Image.createImage(screen.screenWidth, screen.screenHeight);
  static final Graphics g = frame.getGraphics();
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int UP = screen.getKeyCode(Canvas.UP), DOWN = screen.getKeyCode(Canvas.DOWN),
      LEFT = screen.getKeyCode(Canvas.LEFT), RIGHT = screen.getKeyCode(Canvas.RIGHT),
      FIRE = screen.getKeyCode(Canvas.FIRE);

  private static GameMIDlet start() {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
    for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
        && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).game.running); i++) {
      sleep(50);
    }
    return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Holds the game thread (starting it again after an exit) so that only the test ticks. */
  static void holdLoop() {
    if (!screen.running) {
      screen.start();
    }
    screen.pause();
    sleep(150);
    screen.sound.resume();
  }

  /** One pass of GameScreen.run's loop: the state's update, then GameScreen.paint's drawing. */
  static void tick() {
    switch (screen.state) {
      case 0:
        menu.updateSplash();
        break;
      case 1:
        menu.update();
        break;
      case 2:
        scene.update();
        break;
    }
    if (screen.state == 0) {
      menu.paintSplash(g);
    } else if (screen.state == 1 && menu.ready) {
      menu.paint(g);
    } else if (screen.state == 2) {
      scene.render(g);
    }
  }

  static void ticks(int n) {
    for (int i = 0; i < n; i++) {
      tick();
    }
  }

  /** Presses and releases a key, with one tick while it is down. */
  static void press(int key) {
    screen.keyPressed(key);
    tick();
    screen.keyReleased(key);
  }

  /** Holds a key down for n ticks. */
  static void hold(int key, int n) {
    screen.keyPressed(key);
    ticks(n);
    screen.keyReleased(key);
  }

  /** The main menu with no game in progress, sound on, vibration off and a fixed random seed. */
  static void mainMenu() {
    holdLoop();
    GameScreen.random.setSeed(1);
    screen.state = 1;
    screen.paused = false;
    screen.soundOn = true;
    screen.vibrationOn = false;
    screen.keyLeft = screen.keyRight = screen.keyUp = screen.keyDown = screen.keyFire = false;
    screen.keyAny = screen.leftSoftPressed = screen.rightSoftPressed = false;
    screen.upPressed = screen.downPressed = screen.leftPressed = screen.rightPressed = false;
    menu.screen = MenuScreen.SCREEN_MAIN;
    menu.item = MenuScreen.ITEM_SECOND;
    menu.resetScores();
    tick();
  }

  /** A new game from the main menu, run on until its intro is over. */
  static void play() {
    mainMenu();
    press(SOFT_LEFT);
    for (int i = 0; i < 100 && scene.phase != GameScene.PHASE_PLAY; i++) {
      tick();
    }
  }

  /** Empties the field of asteroids without clearing the wave. */
  static void clearField() {
    for (int i = 0; i < GameScene.MAX_ENEMIES; i++) {
      scene.enemies[i].kind = -1;
    }
  }

  /** Puts one asteroid of the given size at a world position, as the game spawns one. */
  static Enemy asteroid(int kind, int x, int y) {
    Enemy e = scene.enemies[scene.findFreeEnemy()];
    e.spawn(kind, x, y, 0);
    e.x = x;
    e.y = y;
    e.vx = e.vy = 0;
    return e;
  }

  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    frame.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  static int[] pixels() {
    int[] rgb = new int[screen.screenWidth * screen.screenHeight];
    frame.getRGB(rgb, 0, screen.screenWidth, 0, 0, screen.screenWidth, screen.screenHeight);
    return rgb;
  }

  /** Reads a field that the code keeps private (the device's state, a playing clip). */
  static Object field(Class<?> type, Object owner, String name) {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Seeds the game's random source so that its next randomInt(bound) gives value. */
  static void seedFor(int bound, int value) {
    for (long seed = 0;; seed++) {
      GameScreen.random.setSeed(seed);
      if (GameScreen.randomInt(bound) == value) {
        GameScreen.random.setSeed(seed);
        return;
      }
    }
  }
}
