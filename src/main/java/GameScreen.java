/*
 * Runs the game on a full-screen canvas. One worker thread loops through an update, a repaint and
 * a wait of up to 62 ms per tick, calling splash, menu or GameScene code by state, and paint draws
 * by the same state. Key callbacks turn presses into boolean flags under this object's monitor for
 * the update code to read. start creates the loop thread, pause and resume flip suspended and
 * notify the loop, and stop saves data and clears gameThread so the loop ends.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {
  public static final boolean
    controlFeature = false,
    useColors = true,
    classicGame = false,
    forcePortrait = false,
    fifthOption = false,
    sixthOption = false,
    seventhOption = false,
    eighthOption = false,
    ninthOption = false,
    tenthOption = false,
    eleventhOption = false,
    twelfthOption = false,
    thirteenthOption = false,
    fourteenthOption = false,
    fifteenthOption = false,
    sixteenthOption = false,
    seventeenthOption = false,
    eighteenthOption = false,
    nineteenthOption = false,
    twentiethOption = false,
    twentyFirstOption = false,
    twentySecondOption = false,
    twentyThirdOption = true;
  private static short indexCounter = 0;
  /**
   * indexCounter is declared first, so it is 0 when these run. They become 0 to 4 in order, and
   * softKeyCount is 5, the size of both soft key arrays.
   */
  public static final int
  keyLeftIndex = indexCounter++,
  leftSoftIndex = indexCounter++,
  leftSoftAltIndex = indexCounter++,
  rightSoftIndex = indexCounter++,
  rightSoftAltIndex = indexCounter++,
  softKeyCount = indexCounter;
  // Commands of the left and right soft keys
  private Command[] softKeyCommands =
    new Command[softKeyCount];
  // Whether each soft key is enabled
  private boolean[] softKeyEnabled =
    new boolean[softKeyCount];
  // Whether the left and right soft keys are to be drawn
  public boolean leftSoftVisible = false;
  public boolean rightSoftVisible = false;
  public static final int clearKeyCode = 67;
  
  public final GameMIDlet midlet;
  public final GameScene game;
  public final Strings strings;
  public final SoundManager sound;
  public static final Random random = new Random();
  
  public static final String saveKey = "SaveGame";
  public static final String settingsKey = "Settings";
  public static final String hiscoresKey = "Hiscores";
  public boolean soundOn, vibrationOn;
  
  // Two flags: "running" (the main loop runs) and "paused" (a game is in progress to continue)
  public boolean paused = false;
  public boolean running = false;
  
  public final Font smallFont, mediumFont;
  public final int screenWidth, screenHeight;
  /**
   * The run loop keeps going only while this field names its own thread, so replacing or clearing
   * it ends that loop.
   */
  private volatile Thread gameThread = null;
  public volatile boolean suspended = false;
  public int fps;

  public static final int stateSplash = 0;
  public static final int stateMenu = 1;
  public static final int stateGame = 2;
  public int state;
  
  /**
   * keyLeft to keyFire follow both press and release in game state. keyAny and the *Pressed flags
   * are only ever set true by key callbacks; showNotify clears the *Pressed flags but never
   * keyAny.
   */
  public boolean keyLeft = false, keyRight = false, keyUp = false, keyDown = false, keyFire = false, keyAny = false, leftSoftPressed = false, rightSoftPressed = false, upPressed = false, downPressed = false, leftPressed = false, rightPressed = false;

  public GameScreen(GameMIDlet midlet) {
    Font systemMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font systemLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    // Strings and sound are built before GameScene because the scene takes both.
    strings = new Strings(this, System.getProperty("microedition.locale"), System.getProperty("microedition.encoding"));
    sound = new SoundManager(this);
    soundOn = sound.canPlaySound();
    vibrationOn = sound.canVibrate();
    game = new GameScene(midlet, this, strings, sound);
    int mediumHeight = systemMedium.getHeight();
    int largeHeight = systemLarge.getHeight();
    // smallFont is the largest system font that fits more than 14 lines in the screen height, and
    // mediumFont the largest that fits more than 7. With height 320, large 22 and medium 18:
    // 320/22 is 14, so smallFont is medium (320/18 is 17), and mediumFont is large.
    if(screenHeight / largeHeight > 14) smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    else if(screenHeight / mediumHeight > 14) smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    else smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    if(screenHeight / largeHeight > 7) mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    else if(screenHeight / mediumHeight > 7) mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    else mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    leftSoftVisible = false;
    rightSoftVisible = false;
  }

  protected void showNotify() {
    // On return from a hide, any state other than the splash goes back to the menu.
    if(state != stateSplash) state = stateMenu;
    // Menu item 0 is preselected when a game is paused, item 1 otherwise.
    if(paused) game.controller.item = 0;
    else game.controller.item = 1;
    resume();
    // Held and latched keys are cleared so that a key released while hidden does not stay down;
    // keyAny is left as it is.
    keyLeft = leftSoftPressed = rightSoftPressed = keyRight = keyUp = keyDown = keyFire = upPressed = downPressed = rightPressed = leftPressed = false;
  }

  protected void hideNotify() {
    pause();
  }

  public void paint(Graphics g) {
    // Nothing is drawn until start has set running, and the menu also waits for its controller to
    // be ready.
    if(running) switch(state) {
      case stateSplash:
        game.controller.paintSplash(g);
        break;
      case stateMenu:
        if(game.controller.ready) game.controller.paint(g);
        break;
      case stateGame:
        game.render(g);
        break;
    }
  }

  protected void keyPressed(int keyCode) {
    int action;
    // getGameAction can throw for an unmapped key code. Such a key is dropped here, before the
    // soft key checks.
    try {
      action = getGameAction(keyCode);
    } catch(Exception _ex) {
      return;
    }
    // Key codes -6 and -7 count as the left and right soft keys in every state, before the state
    // switch.
    if(keyCode == -6) {
      synchronized(this) {
        leftSoftPressed = true;
      }
      return;
    }
    if(keyCode == -7) {
      synchronized(this) {
        rightSoftPressed = true;
      }
      return;
    }
    switch(state) { 
      case stateSplash:
      default:
        break;
      case stateMenu:
        if(action == Canvas.UP)
          synchronized(this) {
            upPressed = true;
          }
        else
	if(action == Canvas.DOWN)
            synchronized(this) {
              downPressed = true;
            }
        // In the menu a left press stops here and never sets rightPressed.
        if(action == Canvas.LEFT) {
          synchronized(this) {
            leftPressed = true;
          }
          break;
        }
        if(action == Canvas.RIGHT)
          synchronized(this) {
            rightPressed = true;
          }
        break;
      case stateGame:
        synchronized(this) {
          keyAny = true;
        }
        setKeyState(action, true);
        break;
    }
  }

  protected void keyReleased(int keyCode) {
    try {
      // A release clears held flags in every state; latched flags are not touched.
      setKeyState(getGameAction(keyCode), false);
    } catch(Exception _ex) {}
  }

  public void run()
  {
    int frames = 0;
    long fpsDeadline = System.currentTimeMillis() + 1000;
    Thread me = Thread.currentThread();
    try
    {
    do
    {
      // The loop ends once gameThread no longer names this thread, after stop or a newer start.
      // While suspended it waits on this screen until resume or stop notifies.
      if(me != gameThread) break;
      do
      { 
        if(!suspended || me != gameThread) break;
        try
        {
          synchronized(this)
          {
            wait();
          }
        }
        catch(Exception _ex) {}
      } while(true);
      if(running && !suspended && me == gameThread)
      {
        long cycle = System.currentTimeMillis();
        switch(state)
        {
          case stateSplash:
            game.controller.updateSplash();
            break;
          case stateMenu:
            game.controller.update();
            break;
          case stateGame:
            game.update();
            break;
          default:
            break;
        }
        sound.onStart();
        repaint();
        // serviceRepaints waits for paint to finish, so the measured time covers both update and
        // drawing.
        serviceRepaints();
        frames++;
        if(fpsDeadline <= System.currentTimeMillis())
        {
          fpsDeadline = System.currentTimeMillis() + 1000;
          fps = frames;
          frames = 0;
        }
        long delay = System.currentTimeMillis() - cycle;
        // Ticks are paced to 62 ms: a 20 ms tick waits 42 ms and a 70 ms tick does not wait. The
        // wait here is at least 1 ms, so it is never wait(0), which would block until notified. A
        // notify from resume or stop cuts it short.
        if(delay < 62L)
          synchronized(this)
          {
            wait(62L - delay);
          }
        Thread.yield();
      }
    } while(true);
    }
    catch(InterruptedException _ex) {}
  }
    
  public synchronized void start()
  {
    // A newer thread replaces any older one, which ends at its next identity check.
    gameThread = new Thread(this);
    gameThread.start();
    game.sound.resume();
    running = true;  }
  public synchronized void stop()
  {
    // Settings and scores are always saved, the game only when paused. Clearing gameThread ends
    // the run loop at its next check, and notify wakes a loop held by pause so it can end.
    game.controller.saveSettings();
    game.controller.saveScores();
    if(paused) game.controller.saveGame();
    game.sound.pause();
    gameThread = null;
    running = false;
    notify();
  }
  public void pause()
  {
    // Only a running screen is suspended. The loop blocks at its next suspend check, not in the
    // middle of a tick.
    if(running)
    {
      synchronized(this)
      {
        suspended = true;
      }
      game.sound.pause();
    }
  }
  public void resume()
  {
    synchronized(this)
    {
      suspended = false;
    }
    synchronized(this)
    {
      notify();
    }
    game.sound.resume();
  }
  public static int randomInt(int i)
  {
    // Shifting left and then unsigned right clears the sign bit, so r is 0 to 2^31-1 and the
    // result is 0 to i-1. For nextInt -5, r is 2147483643 and randomInt(10) is 3. An i of 0 throws
    // ArithmeticException.
    int r = random.nextInt() << 1 >>> 1;
    return r % i;
  }

  void setKeyState(int action, boolean flag) {
    synchronized(this) {
      // Only the five game actions change a flag. Any other action, including 0 for no action,
      // returns and leaves every flag as it was.
      switch(action) {
        case Canvas.UP:
          keyUp = flag;
          break;
        case Canvas.LEFT:
          keyLeft = flag;
          break;
        case Canvas.RIGHT:
          keyRight = flag;
          break;
        case Canvas.DOWN:
          keyDown = flag;
          break;
        case Canvas.FIRE:
          keyFire = flag;
          break;
        case 0:
        case 3:
        case 4:
        case 7:
        default:
          return;
      }
    }
  }
  /**
   * A code of -1 hides that side; any other code must be 0 to 4. Afterwards softKeyEnabled is true
   * only at the two given codes. With g null, only this state is updated. Otherwise the strings at
   * okIndex or pauseIndex (left) and backIndex or quitIndex (right) are drawn in yellow above the
   * bottom edge; keyLeftIndex gets no label. For example, drawSoftKeys(g, leftSoftIndex, -1)
   * labels the left side and leaves only index 1 enabled.
   */
  void drawSoftKeys(Graphics g, int leftCommandCode, int rightCommandCode)
  {
    if(leftCommandCode == -1)
      leftSoftVisible = false;
    else
      leftSoftVisible = true;
    if(rightCommandCode == -1)
      rightSoftVisible = false;
    else
      rightSoftVisible = true;
    for(int k = 0; k < softKeyCount; k++)
    {
      if(k != leftCommandCode && k != rightCommandCode && 
        softKeyEnabled[k] == true)
      {
        softKeyEnabled[k] = false;
      }
    }
    if(leftCommandCode != -1)
    {
      if(softKeyEnabled[leftCommandCode] == false)
      {
        softKeyEnabled[leftCommandCode] = true;
      }
    }
    if(rightCommandCode != -1)
    {
      if(softKeyEnabled[rightCommandCode] == false)
      {
        softKeyEnabled[rightCommandCode] = true;
      }
    }
    if(g != null)
    {
      int y = screenHeight - smallFont.getHeight() - 2;
      g.setColor(0xFFFF00);
      if(leftCommandCode == leftSoftIndex)
      {
        g.drawString(Strings.getString(Strings.okIndex), 2, y, Graphics.TOP | Graphics.LEFT);
      }
      if(leftCommandCode == leftSoftAltIndex)
      {
        g.drawString(Strings.getString(Strings.pauseIndex), 2, y, Graphics.TOP | Graphics.LEFT);
      }
      if(rightCommandCode == rightSoftIndex)
      {
        g.drawString(Strings.getString(Strings.backIndex), screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
      }
      if(rightCommandCode == rightSoftAltIndex)
      {
        g.drawString(Strings.getString(Strings.quitIndex), screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
      }
    }
  }

  public void commandAction(Command c, Displayable d)
  {
    // Either left command sets leftSoftPressed, the same flag key code -6 sets, and either right
    // command sets rightSoftPressed.
    if(c == softKeyCommands[leftSoftIndex] ||
       c == softKeyCommands[leftSoftAltIndex])
    {
      synchronized(this)
      { leftSoftPressed = true; }
    }
    else if(c == softKeyCommands[rightSoftIndex] ||
            c == softKeyCommands[rightSoftAltIndex])
    {
      synchronized(this)
      { rightSoftPressed = true; }
    }
  }
  /**
   * Graphics.setClip replaces the current clip rather than intersecting it.
   */
  public static void setClipRect(Graphics g, int x, int y, int width, int height) { g.setClip(x, y, width, height); }
}
