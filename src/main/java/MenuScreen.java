/*
 * Runs the game's front end: a timed splash sequence, a set of menu screens with a scrolling
 * high-score table, three-letter name entry and wrapped text pages, and record-store persistence
 * of settings, scores and a saved game. The canvas calls update and paint as a per-frame pair.
 * Both read the shared `screen` and `item` fields and the line metrics that initLayout computes on
 * the first update after `ready` is cleared. update consumes and clears the key flags on the
 * canvas and routes the soft keys to select and back, which switch screens. Text pages are wrapped
 * into wrappedLines by wrapText when entered and released by clearLines when left. Each save
 * method deletes and recreates its store and writes one record, which the matching load method
 * reads back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds references to the midlet, canvas, scene, strings and sound objects given to the
 * constructor and never replaces them. Key input arrives as boolean flags on the canvas, and this
 * class clears each flag it acts on so that one press is handled once.
 */
public class MenuScreen {
    private final GameMIDlet midlet;
    private final GameScreen canvas;
    /**
     * Supplies the screen centre used for drawing. It also holds the game state that saveGame and
     * loadGame copy field by field, and the score and level that insertScore records.
     */
    private final GameScene layout;
    private final Strings resources;
    private final SoundManager sound;

    /**
     * Set by initLayout when fewer than 13 small-font lines fit on the screen. In compact mode the
     * title is hidden, lines are packed tighter and the main menu drops its last entry.
     */
    private boolean compact;
    /**
     * Vertical step between menu and text lines: the small font height in compact mode, otherwise
     * one and a half times that height. For example, a 12-pixel font on a 160-pixel screen gives
     * 160 / 12 = 13 lines, so the layout is not compact and the step is 12 + 6 = 18.
     */
    private int lineSpacing;
    private int lineHeight;

    /**
     * Current splash step. nextSplash advances it before loading an image, so the first image
     * shown is step 1, and passing step 3 ends the sequence.
     */
    private int splashIndex = 0;
    /**
     * Frames left for the current splash. It starts at zero, so the very first updateSplash call
     * advances straight to step 1.
     */
    private int splashTimer = 0;
    private Image splashImage = null;
    /**
     * Background colour for each splash step, indexed by splashIndex. Once splashIndex reaches 4
     * the image is null, paintSplash draws nothing, and this array is never read past its end.
     */
    private static final int[] fadeColors = new int[] { 255, 16645629, 0, 0 };

    /**
     * False until initLayout has run. paint draws nothing while it is false, and restart clears it
     * so that the next update rebuilds the layout, the particles and the menu tune.
     */
    public boolean ready = false;

    private static final int maxLines = 50;
    /**
     * Wrapped lines of the current text page, up to maxLines of them. The array is created by
     * wrapText and set to null by clearLines, so it only exists while a text page is open.
     */
    private StringBuffer[] wrappedLines = null;
    /**
     * Index of the first wrapped line shown on a text page. It only moves by up and down keys and
     * is bounded by lineCount minus the number of visible rows.
     */
    private int scrollOffset;
    private int lineCount;

    public static final int SCREEN_MAIN = 0;
    public static final int SCREEN_OPTIONS = 1;
    public static final int SCREEN_HISCORES = 2;
    public static final int SCREEN_INSTRUCTIONS = 3;
    public static final int SCREEN_HOW_TO_PLAY = 4;
    public static final int SCREEN_CONTROLS = 5;
    public static final int SCREEN_CREDITS = 6;
    public static final int SCREEN_NAME_ENTRY = 7;
    public static final int SCREEN_CLEAR_SCORES = 8;
    /**
     * Current menu screen, one of the SCREEN_ constants. update also uses it to index its
     * per-screen item counts, so the constants must stay consecutive from zero.
     */
    public int screen;

    public static final int ITEM_FIRST = 0;
    public static final int ITEM_SECOND = 1;
    public static final int ITEM_THIRD = 2;
    public static final int ITEM_FOURTH = 3;
    public static final int ITEM_FIFTH = 4;
    public static final int ITEM_SIXTH = 5;
    public static final int ITEM_SEVENTH = 6;

    public static final int MODE_NONE = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_CONFIRM = 2;

    public static final int DIR_UP = 0;
    public static final int DIR_DOWN = 1;

    public static final int FIELD_FIRST = 0;
    public static final int FIELD_SECOND = 1;
    public static final int FIELD_THIRD = 0;
    public static final int FIELD_FOURTH = 1;
    /**
     * Highlighted entry on list screens. On the main screen, entry 0 is only reachable while the
     * game is paused.
     */
    public int item;
    /**
     * Letter position being edited on the name entry screen, from 0 to 2. It returns to 0 after a
     * name is stored.
     */
    private int column;

    /**
     * Three-letter name being entered on SCREEN_NAME_ENTRY, one character per column 0 to 2. A
     * space is drawn as an underscore.
     */
    private StringBuffer nameBuffer = new StringBuffer("   ");
    /**
     * Order in which up and down cycle a letter. The first character is the space that stands for
     * an empty slot, and the ends wrap around to each other.
     */
    private static final String CHARSET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.";

    public static final int maxHiscores = 10;
    /**
     * Table that resetScores copies back into names, scores and levels. These rows are kept
     * separate so that the live arrays can be changed and reloaded without losing the defaults.
     */
    private String[] defaultNames = { "AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ" };
    private int[] defaultScores = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000 };
    private int[] defaultLevels = { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
    /**
     * Live high-score table, kept sorted by score from highest to lowest. Row i of names, scores
     * and levels always describes the same entry, so any reordering must move all three together.
     */
    public String[] names = { "AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ" };
    public int[] scores = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000 };
    public int[] levels = { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
    /**
     * First high-score row shown on screen, which acts as the scroll position of the table.
     */
    public int selectedRow;
    /**
     * Row drawn in the highlight colour, set by insertScore to the entry just added. The value -1
     * matches no row.
     */
    public int highlightRow;

    private static final int PARTICLE_COUNT = 64;
    /**
     * Positions and per-frame horizontal speeds of the background star field. All three arrays are
     * null until initParticles runs and again after clearParticles.
     */
    private int[] particleX = null;
    private int[] particleY = null;
    private int[] particleSpeed = null;

    public MenuScreen(GameMIDlet midlet, GameScreen canvas, GameScene layout, Strings resources, SoundManager sound) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.layout = layout;
        this.resources = resources;
        this.sound = sound;
    }

    /**
     * Called each frame during the splash sequence. A soft key press skips the rest of the current
     * image, and clearing the flags keeps that press from also acting on the menu that follows.
     */
    void updateSplash() {
        if (--splashTimer <= 0 || canvas.leftSoftPressed || canvas.rightSoftPressed) {
            canvas.leftSoftPressed = false;
            canvas.rightSoftPressed = false;
            nextSplash();
        }
    }

    /**
     * Fills the whole screen with the colour for the current step, then draws the image centred,
     * since anchor 3 combines horizontal and vertical centring. When no image loaded, the screen
     * is left as it is.
     */
    void paintSplash(Graphics graphics) {
        if (splashImage != null) {
            graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            graphics.setColor(fadeColors[splashIndex]);
            graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            graphics.drawImage(splashImage, layout.halfWidth, layout.halfHeight, 3);
        }
    }

    /**
     * Drops the previous image before loading the next one, so only one splash image is held in
     * memory at a time.
     */
    void nextSplash() {
        splashImage = null;
        // Each image stays for 29 calls to updateSplash unless a soft key skips it.
        splashTimer = 29;

        // With the index starting at 0, three calls show steps 1 to 3 and the fourth call hands
        // control to the menu.
        if (++splashIndex > 3) {
            // splash sequence finished, switch to the menu state
            canvas.state = GameScreen.stateMenu;
        } else {
            try {
                if (splashIndex == 0) {
                    splashImage = null;
                } else if (splashIndex == 1) {
                    splashImage = Image.createImage("/IFone.png");
                } else if (splashIndex == 2) {
                    splashImage = Image.createImage("/Atari.png");
                } else {
                    splashImage = Image.createImage("/asteroidsdeluxe.png");
                }
            } catch (IOException ex) {
                // A missing or unreadable image leaves this step blank for the full time instead
                // of stopping the sequence.
                splashImage = null;
                System.gc();
            }
        }
    }

    /**
     * Lazily computes the line metrics from the canvas's small font. It runs from update rather
     * than the constructor, and then starts the particles and the menu tune.
     */
    private void initLayout() {
        lineHeight = canvas.smallFont.getHeight();
        // The threshold counts whole small-font lines. For example, a 128-pixel screen with a
        // 12-pixel font gives 10 lines and selects compact mode.
        if (canvas.screenHeight / lineHeight < 13) {
            compact = true;
            lineSpacing = lineHeight;
        } else {
            compact = false;
            lineSpacing = lineHeight + (lineHeight >> 1);
        }
        initParticles();
        sound.playSound(SoundManager.sfxMenuTune, 70, 0);
        ready = true;
    }

    /**
     * Forces the next update to run initLayout again, which reseeds the particles and restarts the
     * menu tune.
     */
    void restart() {
        clearParticles();
        ready = false;
    }

    /**
     * One frame of menu logic. Soft keys are handled first, then nothing more runs unless the
     * canvas is still in the menu state. After that, the up and down keys either cycle a letter,
     * scroll a page or the score table, or move the selected entry with wrap-around. Left and
     * right only act on name entry.
     */
    void update() {
        // Number of entries on each screen, indexed by the SCREEN_ constants. For example, main
        // has 7, options 3, instructions 2 and the clear-scores confirmation 2. Screens that only
        // scroll count 1.
        int[] itemMax = { 7, 3, 1, 2, 1, 1, 1, 1, 2 };

        if (!ready) {
            initLayout();
        }

        // Soft keys are acted on before the state check below. A select that starts or continues
        // the game leaves the menu state and makes this call return at once.
        if (canvas.leftSoftPressed) {
            canvas.leftSoftPressed = false;
            select();
        } else if (canvas.rightSoftPressed) {
            canvas.rightSoftPressed = false;
            back();
        }

        // only handle input while in the menu state
        if (canvas.state != GameScreen.stateMenu) {
            return;
        }

        updateParticles();

        // While sound is on, the menu sound is restarted whenever it finishes.
        if (canvas.soundOn && !sound.isPlaying()) {
            sound.playSound(SoundManager.sfxMenuTune, 70, 0);
        }

        // The main screen's entry 0 only exists while a game is paused, so when it is not paused
        // the selection is pushed down to entry 1.
        if (!canvas.paused && screen == SCREEN_MAIN && item == ITEM_FIRST) {
            item = ITEM_SECOND;
        }

        // Lowest reachable entry: 0 on every screen except an unpaused main screen, where it is 1.
        int minItem;
        if (canvas.paused || screen != SCREEN_MAIN) {
            minItem = ITEM_FIRST;
        } else {
            minItem = ITEM_SECOND;
        }

        // In compact mode, paint draws only six main entries, so the seventh is made unreachable
        // here as well.
        int maxItem = itemMax[screen] - 1;
        if (screen == SCREEN_MAIN && compact) {
            maxItem--;
        }

        // Matches headerY in paint, so that the row counts worked out here for the scroll limits
        // agree with what paint actually shows.
        int spacing;
        if (compact) {
            spacing = canvas.mediumFont.getHeight() >> 1;
        } else {
            spacing = canvas.mediumFont.getHeight() << 1;
        }

        if (canvas.upPressed) {
            canvas.upPressed = false;

            if (screen == SCREEN_NAME_ENTRY) {
                // A character not found in CHARSET gives -1, which the increment turns into 0, the
                // space.
                int charIndex = CHARSET.indexOf(nameBuffer.charAt(column));
                charIndex++;
                // Wraps forward. After the last character the letter returns to the space at index
                // 0.
                if (charIndex > CHARSET.length() - 1) {
                    charIndex = 0;
                }
                char letter = CHARSET.charAt(charIndex);
                nameBuffer.setCharAt(column, letter);
            } else if (screen == SCREEN_HOW_TO_PLAY || screen == SCREEN_CONTROLS || screen == SCREEN_CREDITS) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            } else if (screen == SCREEN_HISCORES) {
                if (selectedRow > 0) {
                    selectedRow--;
                }
            } else {
                // Moving up from the first reachable entry wraps to the last.
                if (item > minItem) {
                    item--;
                } else {
                    item = maxItem;
                }
                // On options, unsupported entries are stepped over in the same direction the key
                // moved.
                if (screen == SCREEN_OPTIONS) {
                    moveSelection(-1);
                }
            }
        } else if (canvas.downPressed) {
            canvas.downPressed = false;

            if (screen == SCREEN_NAME_ENTRY) {
                int charIndex = CHARSET.indexOf(nameBuffer.charAt(column));
                // Wraps backward. Below the space, the letter becomes the last character. A
                // character not found in CHARSET gives -1, which also goes below zero and lands on
                // the last character.
                if (--charIndex < 0) {
                    charIndex = CHARSET.length() - 1;
                }
                char letter = CHARSET.charAt(charIndex);
                nameBuffer.setCharAt(column, letter);
            } else if (screen == SCREEN_HOW_TO_PLAY || screen == SCREEN_CONTROLS || screen == SCREEN_CREDITS) {
                // Same row count as paint uses for text pages. For example, with a 160-pixel
                // screen, a step of 18 and a spacing of 30, the rows are 1 + (160 - 36 - 30) / 18
                // = 1 + 5 = 6, so with 10 wrapped lines the offset stops at 4.
                int visibleRows = 1 + (canvas.screenHeight - (lineSpacing << 1) - spacing) / lineSpacing;
                if (scrollOffset < lineCount - visibleRows) {
                    scrollOffset++;
                }
            } else if (screen == SCREEN_HISCORES) {
                // Score rows are lineHeight + 2 pixels apart, as in paint. For example, with a
                // 160-pixel screen, a step of 18, a spacing of 30 and a 12-pixel font, listY is 30
                // + 27 = 57 and the rows are 1 + 67 / 14 = 5, so selectedRow can reach at most 10
                // - 5 = 5.
                int listY = spacing + (lineSpacing + (lineSpacing >> 1));
                int visibleRows = 1 + (canvas.screenHeight - (lineSpacing << 1) - listY) / (lineHeight + 2);
                // A tall screen shows no more rows than there are scores, so the limit never
                // drops below zero.
                if (visibleRows > maxHiscores) {
                    visibleRows = maxHiscores;
                }
                // The second check also pulls back a selectedRow that was already past the limit,
                // for instance one set by insertScore.
                if (selectedRow < maxHiscores - visibleRows) {
                    selectedRow++;
                }
                if (selectedRow > maxHiscores - visibleRows) {
                    selectedRow = maxHiscores - visibleRows;
                }
            } else {
                if (item < maxItem) {
                    item++;
                } else {
                    item = minItem;
                }
                if (screen == SCREEN_OPTIONS) {
                    moveSelection(DIR_DOWN);
                }
            }
        }

        // On the name entry screen, left moves to the previous letter and right to the next.
        // Columns stay within 0 to 2.
        if (canvas.leftPressed) {
            canvas.leftPressed = false;
            if (screen == SCREEN_NAME_ENTRY && column > 0) {
                column--;
            }
        } else if (canvas.rightPressed) {
            canvas.rightPressed = false;
            if (screen == SCREEN_NAME_ENTRY && column < 2) {
                column++;
            }
        }
    }

    /**
     * Left soft key action. On the main screen it starts or resumes play, opens a sub-screen or
     * exits. On options it toggles a setting or asks for confirmation. On instructions it opens a
     * text page. On name entry it advances or stores the name. On the confirmation screen it
     * returns to options, clearing scores only for the second entry.
     */
    public void select() {
        switch (screen) {
            case SCREEN_MAIN:
                switch (item) {
                    case ITEM_FIRST:
                        sound.stopSound();
                        layout.continueGame();
                        break;
                    case ITEM_SECOND:
                        sound.stopSound();
                        layout.startLevel();
                        break;
                    case ITEM_THIRD:
                        screen = SCREEN_OPTIONS;
                        item = 0;
                        // Entry 0 may be unsupported on this device, so the same skipping as a
                        // down key press puts the selection on the first entry that is drawn.
                        moveSelection(DIR_DOWN);
                        break;
                    case ITEM_FOURTH:
                        screen = SCREEN_HISCORES;
                        selectedRow = 0;
                        // The table opens at the top with no row highlighted. Only insertScore
                        // sets a highlight.
                        highlightRow = -1;
                        break;
                    case ITEM_FIFTH:
                        screen = SCREEN_INSTRUCTIONS;
                        item = 0;
                        break;
                    case ITEM_SIXTH:
                        screen = SCREEN_CREDITS;
                        // Wraps the credits text before the first paint, since paint reads
                        // lineCount and wrappedLines for this screen.
                        wrapText(resources.creditsListIndex);
                        break;
                    case ITEM_SEVENTH:
                        midlet.exitGame();
                        break;
                }
                break;

            case SCREEN_OPTIONS:
                switch (item) {
                    case ITEM_FIRST:
                        if (canvas.soundOn) {
                            sound.stopSound();
                            canvas.soundOn = false;
                        } else {
                            canvas.soundOn = true;
                            sound.playSound(SoundManager.sfxMenuTune, 70, 0);
                        }
                        break;
                    case ITEM_SECOND:
                        if (canvas.vibrationOn) {
                            canvas.vibrationOn = false;
                        } else {
                            canvas.vibrationOn = true;
                            // A short vibration when it is switched on gives immediate feedback
                            // that the setting works.
                            sound.vibrate(75, 200);
                        }
                        break;
                    case ITEM_THIRD:
                        screen = SCREEN_CLEAR_SCORES;
                        // The confirmation opens on its first entry, so a careless second press
                        // leaves the scores untouched.
                        item = 0;
                        break;
                }
                break;

            case SCREEN_INSTRUCTIONS:
                if (item == ITEM_FIRST) {
                    screen = SCREEN_HOW_TO_PLAY;
                    wrapText(resources.helpTextIndex);
                } else {
                    screen = SCREEN_CONTROLS;
                    wrapText(resources.controlsTextIndex);
                }
                break;

            case SCREEN_NAME_ENTRY:
                if (screen == SCREEN_NAME_ENTRY) {
                    // The soft key also moves to the next letter. On the last letter, the name is
                    // stored, the cursor goes back to the first letter for the next entry, and the
                    // table is shown with the new row highlighted.
                    if (column < 2) {
                        column++;
                    } else {
                        insertScore();
                        column = 0;
                        screen = SCREEN_HISCORES;
                    }
                }
                break;

            case SCREEN_CLEAR_SCORES:
                // Only the second entry clears the table, and only in memory. Either way the user
                // returns to options with the clear entry still selected.
                if (item == ITEM_SECOND) {
                    resetScores();
                }
                screen = SCREEN_OPTIONS;
                item = ITEM_THIRD;
                break;
        }
    }

    /**
     * Right soft key action. Each sub-screen returns to its parent with the entry that opened it
     * selected again, and text pages release their wrapped lines. Name entry has no case here, so
     * this key does nothing there; paint also passes -1 for that key on name entry.
     */
    public void back() {
        switch (screen) {
            // Back from the top level closes the application through the midlet.
            case SCREEN_MAIN:
                midlet.exitGame();
                break;
            case SCREEN_OPTIONS:
                screen = SCREEN_MAIN;
                item = ITEM_THIRD;
                break;
            case SCREEN_HISCORES:
                screen = SCREEN_MAIN;
                item = ITEM_FOURTH;
                break;
            case SCREEN_INSTRUCTIONS:
                screen = SCREEN_MAIN;
                item = ITEM_FIFTH;
                break;
            case SCREEN_HOW_TO_PLAY:
                screen = SCREEN_INSTRUCTIONS;
                item = ITEM_FIRST;
                clearLines();
                break;
            case SCREEN_CONTROLS:
                screen = SCREEN_INSTRUCTIONS;
                item = ITEM_SECOND;
                clearLines();
                break;
            case SCREEN_CREDITS:
                screen = SCREEN_MAIN;
                item = ITEM_SIXTH;
                clearLines();
                break;
            case SCREEN_CLEAR_SCORES:
                screen = SCREEN_OPTIONS;
                item = ITEM_THIRD;
                break;
        }
    }

    // skips option entries the device does not support
    void moveSelection(int direction) {
        // A direction of -1 or DIR_DOWN moves past entry 0 when sound is unavailable and past
        // entry 1 when vibration is unavailable. Entry 0 is checked a second time because stepping
        // up from a skipped entry 1 can land on it. For example, moving up from 2 with neither
        // feature gives 1, then 0, then -1, which wraps to the clear entry, the only one that is
        // always shown.
        if (item == ITEM_FIRST && !sound.canPlaySound()) {
            item += direction;
        }
        if (item == ITEM_SECOND && !sound.canVibrate()) {
            item += direction;
        }
        if (item == ITEM_FIRST && !sound.canPlaySound()) {
            item += direction;
        }
        if (item < ITEM_FIRST) {
            item = ITEM_THIRD;
        }
    }

    /**
     * Draws one centred menu line. A selected line gets a filled bar 12 pixels wider than the text
     * on each side and a different text colour. Anchor 0x11 means horizontally centred with y at
     * the top of the text.
     */
    void drawItem(Graphics graphics, String text, int y, int height, boolean selected) {
        if (selected) {
            int textWidth = canvas.smallFont.stringWidth(text);
            graphics.setColor(255);
            // The bar is centred on halfWidth to match the centred text and is as tall as the
            // height passed in.
            graphics.fillRect(layout.halfWidth - (textWidth >> 1) - 12, y, textWidth + 24, height);
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16776960);
        }
        graphics.drawString(text, layout.halfWidth, y, 0x11);
    }

    /**
     * Draws a 3-pixel track at the right edge and a thumb sized and placed in proportion, but only
     * when not all of the content fits.
     */
    void drawScrollBar(Graphics graphics, int total, int visible, int position, int top, int height) {
        if (visible < total) {
            graphics.setColor(0xc0c0c0);
            graphics.fillRect(canvas.screenWidth - 4, top, 3, height);
            int thumbOffset;
            // A position of zero or less puts the thumb at the top and also avoids dividing by
            // zero below.
            if (position <= 0) {
                thumbOffset = 0;
            } else {
                // Scaling by 16 keeps some fraction in integer division. For example, with a
                // height of 100, a total of 10 and a position of 3: 1600 / (160 / 3 = 53) = 30
                // pixels down. A visible count of 5 gives a thumb of 1600 / 32 = 50 pixels.
                thumbOffset = (height << 4) / ((total << 4) / position);
            }
            int thumbHeight = (height << 4) / ((total << 4) / visible);
            graphics.setColor(16711680);
            graphics.fillRect(canvas.screenWidth - 4, top + thumbOffset, 3, thumbHeight);
        }
    }

    // splits the given text into lines that fit the screen width
    void wrapText(short textIndex) {
        // Fills wrappedLines from the string at textIndex and resets the page to its top. Words
        // are added to the current line while the line stays narrower than the screen width minus
        // a 6-pixel margin. A newline ends a line early, and at most maxLines lines are kept, any
        // further text being dropped.
        scrollOffset = 0;
        lineCount = 0;

        // The array is created on demand because clearLines sets it to null when a page is left.
        if (wrappedLines == null) {
            wrappedLines = new StringBuffer[maxLines];
            for (int k = 0; k < maxLines; k++) {
                wrappedLines[k] = new StringBuffer();
            }
        }

        int margin = 6;
        int pos = 0;

        while (true) {
            int wordLength = 0;
            StringBuffer line = new StringBuffer();

            // One space or newline is skipped at the start of each line, so a line broken at a
            // word or at a newline does not begin with that separator.
            char first = resources.getString(textIndex).charAt(pos);
            if (first == ' ' || first == '\n') {
                pos++;
            }

            // Collects one word per pass. After the first word, the word starts at the separating
            // space, so each word carries its leading space and lines are joined without adding
            // spaces.
            while (true) {
                StringBuffer word = new StringBuffer();
                int wordStart = pos;

                // The word runs up to the next space, newline or end of text. Reading past the end
                // throws IndexOutOfBoundsException, which is turned into the '\0' end marker.
                char next = resources.getString(textIndex).charAt(pos);
                while (next != '\n') {
                    word.append(next);
                    pos++;
                    wordLength++;
                    try {
                        next = resources.getString(textIndex).charAt(pos);
                    } catch (IndexOutOfBoundsException ex) {
                        next = '\0';
                    }
                    if (next == ' ' || next == '\0' || next == '\n') {
                        break;
                    }
                }

                int lineWidth = canvas.smallFont.stringWidth(line.toString())
                        + canvas.smallFont.stringWidth(word.toString());

                // The width is measured with the word added, so a word that would cross the margin
                // is kept for the next line.
                if (lineWidth < canvas.screenWidth - margin) {
                    line.append(word);
                } else {
                    // Rewinding to the word's start makes the overflowing word, with its leading
                    // space, be read again as the start of the next line.
                    pos = wordStart;
                    next = resources.getString(textIndex).charAt(pos);
                }

                word = null;

                // A line is stored when it is full, when the text ends, or when a newline follows.
                // The inner break then starts a new line, while return ends the wrap at the end of
                // the text or when maxLines is reached.
                if (lineWidth >= canvas.screenWidth - margin || next == '\0' || next == '\n') {
                    wrappedLines[lineCount] = line;
                    line = null;
                    lineCount++;
                    if (lineCount < maxLines && next != '\0') {
                        break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Draws count consecutive wrapped lines starting at index first, each centred 2 pixels left of
     * the middle and one lineSpacing apart. Nothing is drawn when no text has been wrapped.
     */
    void drawLines(Graphics graphics, int y, int first, int count) {
        if (lineCount > 0) {
            for (int k = 0; k < count; k++) {
                graphics.drawString(wrappedLines[first].toString(), layout.halfWidth - 2, y, 0x11);
                y += lineSpacing;
                first++;
            }
        }
    }

    /**
     * Releases the wrapped text so its memory can be reclaimed. The next wrapText call creates a
     * fresh array.
     */
    void clearLines() {
        if (lineCount > 0) {
            for (int k = 0; k < maxLines; k++) {
                wrappedLines[k] = null;
            }
            wrappedLines = null;
        }
    }

    /**
     * Clears the screen, draws the star field and the title when there is room, then draws the
     * current screen's lines and soft key labels. The positions depend on lineSpacing, lineHeight
     * and compact from initLayout, so nothing is drawn until ready is set.
     */
    void paint(Graphics graphics) {
        if (!ready) {
            return;
        }

        graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        paintParticles(graphics);
        graphics.setColor(16776960);

        // The title is omitted in compact mode and on name entry, which uses the top of the screen
        // for its own heading.
        if (!compact && screen != SCREEN_NAME_ENTRY) {
            graphics.setFont(canvas.mediumFont);
            graphics.drawString(resources.getString(resources.titleIndex),
                    layout.halfWidth, 4, 0x11);
        }

        graphics.setFont(canvas.smallFont);

        // Top of screen content below the title: half the medium font height in compact mode,
        // otherwise twice it. update computes the same value as its spacing.
        int headerY;
        if (compact) {
            headerY = canvas.mediumFont.getHeight() >> 1;
        } else {
            headerY = canvas.mediumFont.getHeight() << 1;
        }

        int bottomY = canvas.screenHeight - lineHeight - 2;
        int y;

        switch (screen) {
            case SCREEN_MAIN:
                // Starts four steps above the centre, shifted down by one medium font height, so
                // that the seven entries sit around the middle of the screen.
                y = (canvas.screenHeight >> 1) - 4 * lineSpacing + canvas.mediumFont.getHeight();
                int first;
                // While paused, the extra entry 0 is shown and the block moves up half a step to
                // stay centred.
                if (canvas.paused) {
                    first = 0;
                    y -= lineSpacing >> 1;
                } else {
                    first = 1;
                }
                int count;
                // Compact mode draws entries up to index 5 only, which matches the maxItem
                // reduction in update.
                if (compact) {
                    count = 6;
                } else {
                    count = 7;
                }
                for (int i = first; i < count; i++) {
                    // Entry labels come from consecutive string indexes starting at continueIndex,
                    // so entry i uses continueIndex + i.
                    drawItem(graphics, resources.getString(resources.continueIndex + i), y, lineHeight, item == i);
                    y += lineSpacing;
                }
                canvas.drawSoftKeys(graphics, GameScreen.leftSoftIndex, GameScreen.rightSoftAltIndex);
                break;

            case SCREEN_OPTIONS:
                graphics.drawString(resources.getString(resources.settingsIndex),
                        layout.halfWidth, headerY, 0x11);
                y = headerY + (lineSpacing << 1);
                // Only entries the device supports are drawn, and y advances only for drawn ones,
                // so the clear entry moves up to fill the gap.
                if (sound.canPlaySound()) {
                    String label;
                    if (!canvas.soundOn) {
                        label = new StringBuffer().append(resources.getString(resources.soundIndex)).append(": ")
                                .append(resources.getString(resources.offIndex)).toString();
                    } else {
                        label = new StringBuffer().append(resources.getString(resources.soundIndex)).append(": ")
                                .append(resources.getString(resources.onIndex)).toString();
                    }
                    drawItem(graphics, label, y, lineHeight, item == ITEM_FIRST);
                    y += lineSpacing;
                }
                if (sound.canVibrate()) {
                    String label;
                    if (!canvas.vibrationOn) {
                        label = new StringBuffer().append(resources.getString(resources.vibrationIndex)).append(": ")
                                .append(resources.getString(resources.offIndex)).toString();
                    } else {
                        label = new StringBuffer().append(resources.getString(resources.vibrationIndex)).append(": ")
                                .append(resources.getString(resources.onIndex)).toString();
                    }
                    drawItem(graphics, label, y, lineHeight, item == ITEM_SECOND);
                    y += lineSpacing;
                }
                drawItem(graphics, resources.getString(resources.clearHighScoresIndex), y, lineHeight, item == ITEM_THIRD);
                canvas.drawSoftKeys(graphics, GameScreen.leftSoftIndex, GameScreen.rightSoftIndex);
                break;

            case SCREEN_HISCORES:
                graphics.drawString(resources.getString(resources.highScoresIndex),
                        layout.halfWidth, headerY, 0x11);

                // The list starts one and a half steps below the header, and the row count formula
                // matches update's down key limit.
                int listY = headerY + (lineSpacing + (lineSpacing >> 1));
                int visibleRows = 1 + (canvas.screenHeight - (lineSpacing << 1) - listY) / (canvas.smallFont.getHeight() + 2);
                if (visibleRows > maxHiscores) {
                    visibleRows = maxHiscores;
                }

                // Clamped here as well as in update, because insertScore can set selectedRow to a
                // row too low to fill the screen from.
                if (selectedRow > maxHiscores - visibleRows) {
                    selectedRow = maxHiscores - visibleRows;
                }

                // This works out to headerY, so the scroll bar starts at the header and ends two
                // steps above the screen bottom.
                int listTop = listY - (lineSpacing + (lineSpacing >> 1));
                drawScrollBar(graphics, maxHiscores, visibleRows, selectedRow, listTop,
                        canvas.screenHeight - listTop - (lineSpacing << 1));

                int rowY = listTop + (lineSpacing + (lineSpacing >> 1));
                // Draws visibleRows rows starting at selectedRow, with the name at the left edge
                // (anchor 0x14 is left and top) and the score right-aligned (0x18 is right and
                // top), both 8 pixels in from the sides.
                for (int row = selectedRow; row < selectedRow + visibleRows; row++) {
                    if (row == highlightRow) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16776960);
                    }
                    graphics.drawString(names[row], 8, rowY, 0x14);
                    graphics.drawString(new StringBuffer().append("").append(scores[row]).toString(),
                            canvas.screenWidth - 8, rowY, 0x18);
                    rowY += lineHeight + 2;
                }
                canvas.drawSoftKeys(graphics, -1, GameScreen.rightSoftIndex);
                break;

            case SCREEN_INSTRUCTIONS:
                y = (canvas.screenHeight >> 1) - 3 * lineSpacing + canvas.mediumFont.getHeight();
                graphics.drawString(resources.getString(resources.instructionsIndex),
                        layout.halfWidth, y, 0x11);
                y += lineSpacing + (lineSpacing >> 1);
                drawItem(graphics, resources.getString(resources.howToPlayIndex), y, lineHeight, item == ITEM_FIRST);
                y += lineSpacing;
                drawItem(graphics, resources.getString(resources.controlsIndex), y, lineHeight, item == ITEM_SECOND);
                canvas.drawSoftKeys(graphics, GameScreen.leftSoftIndex, GameScreen.rightSoftIndex);
                break;

            case SCREEN_HOW_TO_PLAY:
            case SCREEN_CONTROLS:
                // The same row count update uses for scrolling these pages. The scroll bar
                // compares it with lineCount.
                visibleRows = 1 + (canvas.screenHeight - (lineSpacing << 1) - headerY) / lineSpacing;
                drawScrollBar(graphics, lineCount, visibleRows, scrollOffset, headerY,
                        canvas.screenHeight - headerY - (lineSpacing << 1));
                graphics.setColor(16776960);
                drawLines(graphics, headerY, scrollOffset, visibleRows);
                canvas.drawSoftKeys(graphics, -1, GameScreen.rightSoftIndex);
                break;

            case SCREEN_CREDITS:
                visibleRows = 1 + (canvas.screenHeight - (lineSpacing << 1) - headerY) / lineSpacing;
                drawScrollBar(graphics, lineCount, visibleRows, scrollOffset, headerY,
                        canvas.screenHeight - headerY - (lineSpacing << 1));
                graphics.setColor(16776960);
                drawLines(graphics, headerY, scrollOffset, visibleRows);
                canvas.drawSoftKeys(graphics, -1, GameScreen.rightSoftIndex);
                break;

            case SCREEN_NAME_ENTRY:
                // The heading sits one step above headerY and is skipped when that position is not
                // below the top edge, which can happen in compact mode.
                y = headerY - lineSpacing;
                if (y > 0) {
                    graphics.drawString(resources.getString(resources.highScoreIndex),
                            layout.halfWidth, y, 0x11);
                }
                y += lineSpacing;
                graphics.drawString(resources.getString(resources.enterNameIndex),
                        layout.halfWidth, y, 0x11);
                y += lineSpacing;
                graphics.drawString(resources.getString(resources.emptyIndex),
                        layout.halfWidth, y, 0x11);

                // The width of 'W' is used as the box width for every letter, so that any
                // character fits its box.
                int charWidth = canvas.smallFont.charWidth('W');
                int fieldY = layout.halfHeight + lineSpacing;
                int fieldStep = charWidth + (charWidth >> 1);
                // Three boxes are spaced one and a half box widths apart, with the middle one
                // centred. For example, a width of 8 gives a step of 12 and boxes starting at
                // halfWidth - 16, -4 and +8, so the middle box is centred on halfWidth.
                int fieldX = layout.halfWidth - fieldStep - (charWidth >> 1);

                for (int field = 0; field < 3; field++) {
                    if (field == column) {
                        lineHeight = canvas.smallFont.getHeight();
                        graphics.setColor(255);
                        graphics.fillRect(fieldX, fieldY, charWidth, lineHeight + 1);
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16776960);
                    }
                    char ch = nameBuffer.charAt(field);
                    if (ch == ' ') {
                        ch = '_';
                    }
                    graphics.drawString(new StringBuffer().append("").append(ch).toString(),
                            fieldX + (charWidth >> 1), fieldY, 0x11);
                    fieldX += fieldStep;
                }
                canvas.drawSoftKeys(graphics, GameScreen.leftSoftIndex, -1);
                break;

            case SCREEN_CLEAR_SCORES:
                y = (canvas.screenHeight >> 1) - 3 * lineSpacing + canvas.mediumFont.getHeight();
                graphics.drawString(resources.getString(resources.clearHighScoresIndex),
                        layout.halfWidth, y, 0x11);
                y += lineSpacing;
                graphics.drawString(resources.getString(resources.confirmIndex),
                        layout.halfWidth, y, 0x11);
                y += lineSpacing;
                // "no" is the first item and "yes" the second.
                drawItem(graphics, resources.getString(resources.noIndex), y, lineHeight, item == ITEM_FIRST);
                y += lineSpacing;
                drawItem(graphics, resources.getString(resources.yesIndex), y, lineHeight, item == ITEM_SECOND);
                canvas.drawSoftKeys(graphics, GameScreen.leftSoftIndex, GameScreen.rightSoftIndex);
                break;
        }
    }

    /**
     * Scatters PARTICLE_COUNT points at random positions, each with a leftward speed of one more
     * than randomInt(5), negated.
     */
    void initParticles() {
        particleX = new int[PARTICLE_COUNT];
        particleY = new int[PARTICLE_COUNT];
        particleSpeed = new int[PARTICLE_COUNT];

        for (int i = 0; i < PARTICLE_COUNT; i++) {
            particleX[i] = GameScreen.randomInt(canvas.screenWidth);
            particleY[i] = GameScreen.randomInt(canvas.screenHeight);
            particleSpeed[i] = -(1 + GameScreen.randomInt(5));
        }
    }

    /**
     * Moves each point left by its speed. A point that leaves the left edge re-enters from the
     * right with a new random speed, while its y position never changes. Nothing happens before
     * initParticles.
     */
    void updateParticles() {
        if (particleX != null) {
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                particleX[i] += particleSpeed[i];
                if (particleX[i] < 0) {
                    particleX[i] += canvas.screenWidth;
                    particleSpeed[i] = -(1 + GameScreen.randomInt(5));
                }
            }
        }
    }

    /**
     * Each point is drawn as a one-pixel line, in a single colour set once before the loop.
     */
    void paintParticles(Graphics graphics) {
        if (particleX != null) {
            graphics.setColor(16777215);
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                graphics.drawLine(particleX[i], particleY[i], particleX[i], particleY[i]);
            }
        }
    }

    /**
     * Drops the arrays so that update, while not ready, and paint skip the star field until
     * initParticles runs again.
     */
    void clearParticles() {
        particleX = null;
        particleY = null;
        particleSpeed = null;
    }

    /**
     * Copies the default names, scores and levels back into the live table. Nothing is written to
     * the record store here.
     */
    void resetScores() {
        for (int i = 0; i < maxHiscores; i++) {
            names[i] = defaultNames[i];
            scores[i] = defaultScores[i];
            levels[i] = defaultLevels[i];
        }
    }

    /**
     * Puts the current score, level and the entered name into the last row, re-sorts the table
     * from highest to lowest, and highlights and scrolls to the new row. The last row is
     * overwritten whatever its score was.
     */
    void insertScore() {
        scores[maxHiscores - 1] = layout.score;
        levels[maxHiscores - 1] = layout.levelIndex;
        names[maxHiscores - 1] = nameBuffer.toString();

        boolean swapped;
        do {
            swapped = false;
            // A bubble sort that repeats until a pass makes no swap. It only swaps when a score is
            // strictly lower, so equal scores keep their order and the new entry stays below any
            // existing entry with the same score.
            for (int i = 0; i < maxHiscores - 1; i++) {
                if (scores[i] < scores[i + 1]) {
                    int tmpScore = scores[i];
                    scores[i] = scores[i + 1];
                    scores[i + 1] = tmpScore;
                    int tmpLevel = levels[i];
                    levels[i] = levels[i + 1];
                    levels[i + 1] = tmpLevel;
                    String tmpName = names[i];
                    names[i] = names[i + 1];
                    names[i + 1] = tmpName;
                    swapped = true;
                }
            }
        } while (swapped == true);

        // The scan goes upward from the bottom, so with tied scores it finds the new entry, which
        // the sort left lowest among its equals. The new score is always somewhere in the table,
        // so the loop ends. For example, inserting 9500 into the defaults moves it to row 1.
        highlightRow = maxHiscores - 1;
        while (scores[highlightRow] != layout.score) {
            highlightRow--;
        }
        selectedRow = highlightRow;
    }

    /**
     * The store is deleted and recreated so that record 1 holds only the latest data; setRecord is
     * used only if the deletion failed. Bytes 0 to 2 hold paused, soundOn and vibrationOn in
     * the order loadSettings reads them, and the rest of the 20 bytes stay zero. Errors are
     * ignored.
     */
    void saveSettings() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore(GameScreen.settingsKey);
        } catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore(GameScreen.settingsKey, true);
            byte[] data = new byte[20];
            data[0] = (byte) (canvas.paused ? 1 : 0);
            data[1] = (byte) (canvas.soundOn ? 1 : 0);
            data[2] = (byte) (canvas.vibrationOn ? 1 : 0);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Restores paused, sound and vibration from the first three bytes of record 1. When the store
     * does not exist, or any read fails, the current values are kept and the error is ignored.
     */
    void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(GameScreen.settingsKey, false);
            byte[] record = store.getRecord(1);
            canvas.paused = record[0] != 0;
            canvas.soundOn = record[1] != 0;
            canvas.vibrationOn = record[2] != 0;
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Serialises the ten rows as a UTF name followed by the score and the level, in the order
     * loadScores reads them, and stores them as the single record 1 of a freshly recreated store.
     * Errors are ignored.
     */
    void saveScores() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore(GameScreen.hiscoresKey);
        } catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore(GameScreen.hiscoresKey, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < maxHiscores; i++) {
                    out.writeUTF(names[i]);
                    out.writeInt(scores[i]);
                    out.writeInt(levels[i]);
                }
            } catch (IOException ignored) {
            }
            // The data stream is closed before its bytes are taken, so that nothing written is
            // still held inside the stream when toByteArray copies them.
            out.close();
            out = null;
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Reads the rows back in the order saveScores wrote them. A short or damaged record throws
     * part way through and leaves the rows read so far updated and the rest as they were.
     */
    void loadScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(GameScreen.hiscoresKey, false);
            byte[] record = store.getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            for (int i = 0; i < maxHiscores; i++) {
                names[i] = input.readUTF();
                scores[i] = input.readInt();
                levels[i] = input.readInt();
            }
            input.close();
            input = null;
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Writes the scene state to record 1 of a recreated store as a fixed sequence of ints and
     * booleans: the main fields, then every enemy, shot and pickup slot up to the MAX_ constants.
     * loadGame reads the same sequence, so adding, removing or reordering a field here needs the
     * same change there, and older records stop loading correctly.
     */
    void saveGame() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore(GameScreen.saveKey);
        } catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore(GameScreen.saveKey, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(layout.phase);
                out.writeInt(layout.endTimer);
                out.writeInt(layout.levelTimer);
                out.writeInt(layout.levelIndex);
                out.writeInt(layout.playerMode);
                out.writeInt(layout.lives);
                out.writeInt(layout.score);
                out.writeInt(layout.health);
                out.writeInt(layout.savedPosX);
                out.writeInt(layout.savedPosY);
                out.writeInt(layout.posX);
                out.writeInt(layout.posY);
                out.writeInt(layout.velX);
                out.writeInt(layout.velY);
                out.writeInt(layout.heading);
                out.writeInt(layout.specialMode);
                out.writeInt(layout.specialTimer);
                out.writeInt(layout.rearCharges);
                out.writeInt(layout.homingCharges);
                out.writeBoolean(layout.randomAim);
                out.writeInt(layout.randomAimTimer);
                out.writeBoolean(layout.fastThrust);
                out.writeInt(layout.fastThrustTimer);
                out.writeInt(layout.reserved);
                out.writeInt(layout.recoilTimer);
                out.writeInt(layout.recoilFrame);
                out.writeInt(layout.deathTimer);
                out.writeInt(layout.patrolTimer);
                out.writeInt(layout.aiState);
                out.writeInt(layout.targetX);
                out.writeInt(layout.targetY);
                out.writeInt(layout.enemyHeading);
                out.writeInt(layout.turnTimer);
                out.writeInt(layout.reloadTimer);
                out.writeInt(layout.renderedX);
                out.writeInt(layout.renderedY);
                out.writeBoolean(layout.visible);
                out.writeInt(layout.offscreenTimer);
                out.writeInt(layout.emoteKind);
                out.writeInt(layout.emoteX);
                out.writeInt(layout.emoteY);
                out.writeInt(layout.emoteLife);
                out.writeBoolean(layout.emoteVisible);
                out.writeInt(layout.cameraX);
                out.writeInt(layout.cameraY);
                out.writeInt(layout.bannerTimer);
                out.writeInt(layout.waveTimer);
                out.writeInt(layout.finishTimer);
                out.writeInt(layout.enemyCount);
                // Every slot is written, in use or not, so the record size depends only on
                // MAX_ENEMIES, MAX_SHOTS and MAX_PICKUPS.
                for (int i = 0; i < GameScene.MAX_ENEMIES; i++) {
                    out.writeInt(layout.enemies[i].kind);
                    out.writeInt(layout.enemies[i].x);
                    out.writeInt(layout.enemies[i].y);
                    out.writeInt(layout.enemies[i].vx);
                    out.writeInt(layout.enemies[i].vy);
                    out.writeInt(layout.enemies[i].size);
                    out.writeInt(layout.enemies[i].hitRadius);
                    out.writeBoolean(layout.enemies[i].visible);
                }
                out.writeInt(layout.playerShooting);
                out.writeInt(layout.bulletsFired);
                for (int i = 0; i < GameScene.MAX_SHOTS; i++) {
                    out.writeInt(layout.shots[i].state);
                    out.writeInt(layout.shots[i].x);
                    out.writeInt(layout.shots[i].y);
                    out.writeInt(layout.shots[i].dx);
                    out.writeInt(layout.shots[i].dy);
                    out.writeInt(layout.shots[i].timer);
                    out.writeInt(layout.shots[i].size);
                    out.writeInt(layout.shots[i].radius);
                }
                out.writeInt(layout.pickupSpawnTimer);
                out.writeInt(layout.pickupCount);
                for (int i = 0; i < GameScene.MAX_PICKUPS; i++) {
                    out.writeInt(layout.pickups[i].type);
                    out.writeInt(layout.pickups[i].x);
                    out.writeInt(layout.pickups[i].y);
                    out.writeInt(layout.pickups[i].velX);
                    out.writeInt(layout.pickups[i].velY);
                    out.writeInt(layout.pickups[i].timer);
                    out.writeInt(layout.pickups[i].size);
                    out.writeInt(layout.pickups[i].radius);
                    out.writeBoolean(layout.pickups[i].visible);
                }
            } catch (IOException ignored) {
            }
            out.close();
            out = null;
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Rebuilds the map and then overwrites the scene state from the record that saveGame wrote,
     * reading the fields in the same order and types.
     */
    void loadGame() {
        RecordStore store = null;
        // The map is generated before reading, so the saved fields below replace whatever state
        // generateMap set up.
        layout.generateMap();
        try {
            store = RecordStore.openRecordStore(GameScreen.saveKey, false);
            byte[] record = store.getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            layout.phase = input.readInt();
            layout.endTimer = input.readInt();
            layout.levelTimer = input.readInt();
            layout.levelIndex = input.readInt();
            layout.playerMode = input.readInt();
            layout.lives = input.readInt();
            layout.score = input.readInt();
            layout.health = input.readInt();
            layout.savedPosX = input.readInt();
            layout.savedPosY = input.readInt();
            layout.posX = input.readInt();
            layout.posY = input.readInt();
            layout.velX = input.readInt();
            layout.velY = input.readInt();
            layout.heading = input.readInt();
            layout.specialMode = input.readInt();
            layout.specialTimer = input.readInt();
            layout.rearCharges = input.readInt();
            layout.homingCharges = input.readInt();
            layout.randomAim = input.readBoolean();
            layout.randomAimTimer = input.readInt();
            layout.fastThrust = input.readBoolean();
            layout.fastThrustTimer = input.readInt();
            layout.reserved = input.readInt();
            layout.recoilTimer = input.readInt();
            layout.recoilFrame = input.readInt();
            layout.deathTimer = input.readInt();
            layout.patrolTimer = input.readInt();
            layout.aiState = input.readInt();
            layout.targetX = input.readInt();
            layout.targetY = input.readInt();
            layout.enemyHeading = input.readInt();
            layout.turnTimer = input.readInt();
            layout.reloadTimer = input.readInt();
            layout.renderedX = input.readInt();
            layout.renderedY = input.readInt();
            layout.visible = input.readBoolean();
            layout.offscreenTimer = input.readInt();
            layout.emoteKind = input.readInt();
            layout.emoteX = input.readInt();
            layout.emoteY = input.readInt();
            layout.emoteLife = input.readInt();
            layout.emoteVisible = input.readBoolean();
            layout.cameraX = input.readInt();
            layout.cameraY = input.readInt();
            layout.bannerTimer = input.readInt();
            layout.waveTimer = input.readInt();
            layout.finishTimer = input.readInt();
            layout.enemyCount = input.readInt();
            for (int i = 0; i < GameScene.MAX_ENEMIES; i++) {
                layout.enemies[i].kind = input.readInt();
                layout.enemies[i].x = input.readInt();
                layout.enemies[i].y = input.readInt();
                layout.enemies[i].vx = input.readInt();
                layout.enemies[i].vy = input.readInt();
                layout.enemies[i].size = input.readInt();
                layout.enemies[i].hitRadius = input.readInt();
                layout.enemies[i].visible = input.readBoolean();
            }
            layout.playerShooting = input.readInt();
            layout.bulletsFired = input.readInt();
            for (int i = 0; i < GameScene.MAX_SHOTS; i++) {
                layout.shots[i].state = input.readInt();
                layout.shots[i].x = input.readInt();
                layout.shots[i].y = input.readInt();
                layout.shots[i].dx = input.readInt();
                layout.shots[i].dy = input.readInt();
                layout.shots[i].timer = input.readInt();
                layout.shots[i].size = input.readInt();
                layout.shots[i].radius = input.readInt();
            }
            layout.pickupSpawnTimer = input.readInt();
            layout.pickupCount = input.readInt();
            for (int i = 0; i < GameScene.MAX_PICKUPS; i++) {
                layout.pickups[i].type = input.readInt();
                layout.pickups[i].x = input.readInt();
                layout.pickups[i].y = input.readInt();
                layout.pickups[i].velX = input.readInt();
                layout.pickups[i].velY = input.readInt();
                layout.pickups[i].timer = input.readInt();
                layout.pickups[i].size = input.readInt();
                layout.pickups[i].radius = input.readInt();
                layout.pickups[i].visible = input.readBoolean();
            }
            input.close();
            input = null;
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
            // A record that cannot be read fully clears paused, which hides the main menu's
            // continue entry, since that entry is only shown and reachable while paused. When the
            // store is missing, paused is left unchanged.
            canvas.paused = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }
}
