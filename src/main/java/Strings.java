/*
 * Holds the game's interface text in one static array, addressed by short ids handed out in
 * declaration order. Constructing an instance fills the array and builds the controls text from
 * the handset's own key names through the canvas. getString then reads the array statically by id
 * and rejects ids outside it.
 */
import javax.microedition.lcdui.Canvas;

public class Strings {
  /**
   * Declared before the ids because static fields initialise in source order. Each id takes the
   * current value and moves the counter on, so ids run 0, 1, 2 with no gaps.
   */
  private static short nextIndex = 0;

  /**
   * A new string needs a new id here and a matching assignment in loadStrings, or its slot stays
   * null.
   */
  static final short titleIndex = nextIndex++;
  static final short quitIndex = nextIndex++;
  static final short okIndex = nextIndex++;
  static final short backIndex = nextIndex++;
  static final short pauseIndex = nextIndex++;
  static final short continueIndex = nextIndex++;
  static final short newGameIndex = nextIndex++;
  static final short settingsIndex = nextIndex++;
  static final short highScoresIndex = nextIndex++;
  static final short instructionsIndex = nextIndex++;
  static final short creditsIndex = nextIndex++;
  static final short exitIndex = nextIndex++;
  static final short clearHighScoresIndex = nextIndex++;
  static final short confirmIndex = nextIndex++;
  static final short noIndex = nextIndex++;
  static final short yesIndex = nextIndex++;
  static final short soundIndex = nextIndex++;
  static final short vibrationIndex = nextIndex++;
  static final short offIndex = nextIndex++;
  static final short onIndex = nextIndex++;
  static final short waveIndex = nextIndex++;
  static final short waveCompletedIndex = nextIndex++;
  static final short readyIndex = nextIndex++;
  static final short gameOverIndex = nextIndex++;
  static final short howToPlayIndex = nextIndex++;
  static final short controlsIndex = nextIndex++;
  static final short helpTextIndex = nextIndex++;
  static final short controlsTextIndex = nextIndex++;
  static final short highScoreIndex = nextIndex++;
  static final short enterNameIndex = nextIndex++;
  static final short emptyIndex = nextIndex++;
  static final short gameCompletedIndex = nextIndex++;
  static final short congratulationsIndex = nextIndex++;
  static final short destroyedIndex = nextIndex++;
  static final short allAsteroidsIndex = nextIndex++;
  static final short keepGoingIndex = nextIndex++;
  static final short achieveIndex = nextIndex++;
  static final short recordIndex = nextIndex++;
  static final short creditsListIndex = nextIndex++;
  
  /**
   * Read after the last increment, so it equals the number of ids and sizes the array.
   */
  static final short count = nextIndex;

  private static Strings instance = null;
  private static String[] strings;

  private Canvas canvas;

  /**
   * Each construction rebuilds the static table and replaces it. strings is only assigned here, so
   * an instance must exist before the first getString call.
   */
  Strings(Canvas canvas, String locale, String encoding) {
    this.canvas = canvas;
    strings = loadStrings();
  }

  private String[] loadStrings() {
    String[] strs = new String[count];

    strs[titleIndex] = "Asteroids Deluxe";
    strs[quitIndex] = "Quit";
    strs[okIndex] = "OK";
    strs[backIndex] = "Back";
    strs[pauseIndex] = "Pause";
    strs[continueIndex] = "Continue";
    strs[newGameIndex] = "New Game";
    strs[settingsIndex] = "Settings";
    strs[highScoresIndex] = "High Scores";
    strs[instructionsIndex] = "Instructions";
    strs[creditsIndex] = "Credits";
    strs[exitIndex] = "Exit";
    strs[clearHighScoresIndex] = "Clear High Scores";
    strs[confirmIndex] = "Are you sure?";
    strs[noIndex] = "No";
    strs[yesIndex] = "Yes";
    strs[soundIndex] = "Sound";
    strs[vibrationIndex] = "Vibration";
    strs[offIndex] = "Off";
    strs[onIndex] = "On";
    strs[waveIndex] = "Wave: ";
    strs[waveCompletedIndex] = "Wave Completed";
    strs[readyIndex] = "Get Ready!!!";
    strs[gameOverIndex] = "Game Over";
    strs[howToPlayIndex] = "How to play";
    strs[controlsIndex] = "Controls";
    strs[helpTextIndex] = "Destroy all the asteroids in the allotted time.\n" +
      "Avoid collisions with asteroids as your shield depletes every time your ship is hit.\n" +
      "Avoid or shoot UFOs and multi-segmented Killer Satellites.\n" + 
      "Collect the pickups to aid you.\n" +
      "Use the directional indicators on the edge of the screen to help you find and destroy the remaining asteroids.";
    // getKeyCode maps a game action to this device's key code, and getKeyName gives that key's
    // printable label. The controls text therefore names the keys of the current handset, which is
    // why the canvas must be set before loadStrings runs.
    String upKey = canvas.getKeyName(canvas.getKeyCode(Canvas.UP));
    String downKey = canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN));
    String leftKey = canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT));
    String rightKey = canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT));
    String fireKey = canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE));
    // Rotation uses the left and right actions, thrust uses up, fire uses the fire action and
    // secondary fire uses down; the pause line is fixed text.
    strs[controlsTextIndex] = 
      "Rotate = " + leftKey + " & " + rightKey + "," + "\n" +
      "Thrust = " + upKey + "," + "\n" +
      "Fire = " + fireKey + "," + "\n" +
      "Secondary Fire = " + downKey + "," + "\n" +
      
      "" + "Left Soft Key to Pause.";
    
    strs[highScoreIndex] = "HIGH SCORE";
    strs[enterNameIndex] = "Enter your name";
    strs[emptyIndex] = "";
    strs[gameCompletedIndex] = "GAME COMPLETED";
    strs[congratulationsIndex] = "Congratulations,";
    strs[destroyedIndex] = "You have destroyed";
    strs[allAsteroidsIndex] = "all of the asteroids.";
    strs[keepGoingIndex] = "Keep going and see if";
    strs[achieveIndex] = "you can achieve a";
    strs[recordIndex] = "record high score.";
    
    // Line breaks separate headings from entries, and blank lines separate sections.
    strs[creditsListIndex] = "PRODUCERS:\n" +
                             "Sam Porter\n" +
                             "Chris Holden\n" +
                             "Pat Morgan\n" +
                             "\n" +
                             "PROGRAMMING:\n" +
                             "Lee Harper\n" +
                             "\n" +
                             "GRAPHICS:\n" +
                             "Robin Hale\n" +
                             "\n" +
                             "LEVEL DESIGN:\n" +
                             "Chris Holden\n" +
                             "\n" +
                             "MUSIC & SOUND FX:\n" +
                             "Jamie Cole" +
                             "\n" +
                             "\n" +
                             "Asteroids Deluxe(r) (c) 2004 Northwind Games Corp.\n" +
                             "All rights reserved.\n" +
                             "\n" +
                             "ASTEROIDS DELUXE and the NORTHWIND trademark and logo are registered trademarks of Northwind Games Corp. or its affiliates.\n" +
                             "Used with permission.\n" +
                             "Manufactured and marketed by Bluefield Mobile.\n" +
                             "\n" +
                             "All other trademarks are the property of their respective owners.";        
    return strs;
  }

  public static String getString(int id) {
    // Checks against the loaded array's length rather than count, and puts the bad id and that
    // length in the exception.
    if (id < 0 || id >= strings.length) {
      throw new IllegalArgumentException("id=" + id + " is out of bounds. max=" + strings.length);
    }
    return strings[id];
  }
}
