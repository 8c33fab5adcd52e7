import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Coordinates of the player, camera, roaming enemy and bubble are world units of 1/16 pixel, so a
 * shift by 4 converts to pixels. Timers count update ticks; the comments take 15 ticks per second,
 * and the HUD clock uses 67 ms per tick.
 */
public class GameScene {
    public final GameMIDlet midlet;
    public final GameScreen game;
    public final Strings resources;
    public final SoundManager sound;

    public final MenuScreen controller;

    // Screen dimensions
    public final int screenWidth;
    public final int screenHeight;
    public final int halfWidth;
    public final int halfHeight;
    public int hudFontHeight;

    // ---------- Phase and UI timing ----------
    public static final int PHASE_INTRO = 0;
    public static final int PHASE_READY = 1;
    public static final int PHASE_PLAY = 2;
    public static final int PHASE_CLEAR = 3;
    public static final int PHASE_GAME_OVER = 4;
    public static final int PHASE_COMPLETED = 5;

    public int phase;
    public boolean showBanner;
    public int endPromptStage;  // 0 = completed, 1 = press key again
    public int endTimer;
    public int levelTimer;
    public int levelIndex;

    // ---------- Player state ----------
    public static final int MODE_ACTIVE = 0;
    public static final int MODE_DEAD   = 1;

    public int playerMode;
    public int lives;
    public int score;
    public int health;
    public int hitCooldown;
    public int savedPosX, savedPosY;
    public int posX, posY;
    public int velX, velY;
    public int heading;
    public int fireCooldown;
    public int bombCooldown;
    public int specialMode;
    public int specialTimer;
    public int rearCharges;
    public int homingCharges;
    public boolean randomAim;
    public int randomAimTimer;
    public boolean fastThrust;
    public int fastThrustTimer;
    public int reserved;
    public int recoilTimer;
    public int recoilFrame;
    public int deathTimer;

    public static int cellSize, bigRange, doubleCellRange, halfCell; // Unit cell size in pixels for collision and rendering

    public int patrolTimer;
    public int aiState;
    public int targetX, targetY;
    public int enemyHeading;
    public int turnTimer;
    public int reloadTimer;
    public int renderedX, renderedY;
    public boolean visible;
    public int offscreenTimer;
    public int spriteRadius, spriteSpan;

    public static final int[] AI_BONUS = { 200, 1000 };

    public int emoteKind;
    public int emoteX, emoteY;
    public int emoteLife;      // remaining lifetime, also drives the blinking
    public boolean emoteVisible;
    public int emoteSize, emoteSpan; // Rendered pixel size of the emote sprite

    public int halfSprite1;   // half of spriteHalf1
    public int halfSprite2;   // half frame height of sprite sheet 2
    public int halfSprite3;   // half frame height of sprite sheet 3
    public int halfSprite4;   // half frame height of sprite sheet 4

    // ---------- Enemy arrays ----------
    public static final int MAX_ENEMIES = 21;
    public static final int[] ENEMY_SCORES = { 20, 50, 100 };
    /**
     * Indexed by enemy kind: kind 0 hits for 20, kind 1 for 10 and kind 2 for 5, out of 100
     * health.
     */
    public static final int[] ENEMY_DAMAGE = { 20, 10, 5 };

    public int enemyCount;
    public Enemy[] enemies = new Enemy[MAX_ENEMIES];

    // ---------- Shot arrays ----------
    public static final int MAX_SHOTS = 32;

    public int playerShooting;
    public int bulletsFired;
    public Asteroid[] shots = new Asteroid[MAX_SHOTS];

    // ---------- Debris/particle effect arrays ----------
    public static final int MAX_EFFECTS = 16;
    // Effects: explosion visuals, debris, engine trail
    public Particle[] effects = new Particle[MAX_EFFECTS];

    // ---------- Item pickup arrays ----------
    public static final int MAX_PICKUPS = 7;
    public static final int[] ITEM_BONUS = { 50, 100, 200 };
    public int pickupSpawnTimer;
    public int pickupCount; // live pickups, non-zero while any is active
    public Actor[] pickups = new Actor[MAX_PICKUPS];

    // ---------- Level configuration table ----------
    // Each entry: [type0Count, type1Count, type2Count, patrolTicks, pickupSpawn]
    private static final int[][] LEVEL_TABLE = {
        { 1,0,0, 298, 597 },   // Level 1
        { 1,0,1, 283, 597 },
        { 1,0,2, 268, 522 },
        { 1,1,1, 253, 522 },
        { 1,2,0, 238, 373 },
        { 2,0,0, 223, 373 },   // Level 6
        { 2,0,1, 208, 298 },
        { 2,0,2, 194, 298 },
        { 2,1,1, 179, 268 },
        { 2,2,0, 164, 268 },
        { 3,0,0, 149, 238 },   // Level 11
        { 3,0,1, 134, 238 },
        { 3,0,2, 119, 208 },
        { 3,1,1, 104, 208 },
        { 3,2,0,  89, 179 },
        { 4,0,0,  74, 179 },   // Level 16
        { 4,0,1,  59, 149 },
        { 4,0,2,  44, 149 },
        { 4,1,1,  29, 119 },
        { 4,2,0,  14, 119 },   // Level 20 (final)
    };

    // ---------- Direction vector tables (16 compass directions) ----------
    // Index: 0=N, 4=E, 8=S, 12=W
    public static final int[] DIR_DX = {
          0,  98, 181, 237, 256, 237, 181,  98,
          0, -98, -181,-237,-256,-237,-181,-98
    };
    /**
     * Both tables are 16 directions at 22.5 degree steps, clockwise from north with y growing
     * downward, scaled to length 256 (98, 181 and 237 are 256 times sin 22.5, 45 and 67.5
     * degrees). (h + 8) & 15 is the opposite direction, and (h ± 4) & 15 are the perpendiculars.
     */
    public static final int[] DIR_DY = {
       -256,-237,-181, -98,   0,  98, 181, 237,
        256, 237, 181,  98,   0, -98,-181,-237
    };

    // Angle lookup table indexed by [quadrant*8 + slope band]
    public static final int[] ANGLE_TABLE = {
        0,1,2,3,4,0,0,0,
        8,7,6,5,4,0,0,0,
        0,15,14,13,12,0,0,0,
        8,9,10,11,12,0,0,0
    };

    // ---------- Sprite images ----------
    public Image spriteSheet1;
    public Image spriteSheet2;
    public Image spriteSheet3;
    public Image spriteSheet4;

    public int spriteHalf1;   // frame height / 2 for sheet 1
    public int spriteSize2;   // frame height for sheet 2
    public int spriteSize3;   // frame height for sheet 3
    public int spriteSize4;   // frame height for sheet 4
    /**
     * This is the world point at the screen's top-left corner, always kept in [0, world size).
     */
    public int cameraX;  // Camera position in world units (1/16 pixel)
    public int cameraY;
    public int mapPixelWidth;  // Map size in pixels
    public int mapPixelHeight;
    public int worldWidth;     // World size in 1/16 pixel units
    public int worldHeight;
    public int mapCols;
    public int mapRows;
    private int tilesAcross;
    private int tilesDown;

    private Image background = null;
    private Image[] tileImages;
    private byte[] tileMap;

    private int tileCount;
    private int tileWidth;
    private int tileHeight;

	public int bannerTimer;
	public int waveTimer;
	public int finishTimer;

    /**
     * The controller is created before the sprites, and loadSprites creates every pool, so the
     * pools exist before loadGame is called.
     */
    public GameScene(GameMIDlet midlet, GameScreen game, Strings resources,
                   SoundManager sound) {
        this.midlet = midlet;
        this.game = game;
        this.resources = resources;
        this.sound = sound;

        controller = new MenuScreen(midlet, game, this, resources, sound);

        screenWidth = game.screenWidth;
        screenHeight = game.screenHeight;
        halfWidth = screenWidth >> 1;  // screenWidth / 2
        halfHeight = screenHeight >> 1; // screenHeight / 2

        loadSprites();

        controller.loadSettings();
        controller.loadScores();
        if (game.paused) {
            controller.loadGame();
        }
        sound.loadSounds();

        game.state = GameScreen.stateSplash;
        controller.screen = MenuScreen.SCREEN_MAIN;
        // Item 0 is preselected when a game can be continued, otherwise item 1.
        if (game.paused) {
            controller.item = 0;
        } else {
            controller.item = 1;
        }
    }

    /**
     * Loads all sprite sheets and the background tiles, computes sizes and
     * builds the entity pools. Called once at startup.
     *   sheet1 = player ship, roaming enemy, lives icon
     *   sheet2 = bonus icons and off-screen indicators
     */
    public void loadSprites() {
        try { spriteSheet1 = Image.createImage("/sprites1.png"); } catch (IOException ioe) {}

        try { spriteSheet2 = Image.createImage("/sprites2.png"); } catch (IOException ioe) {}

        try { spriteSheet3 = Image.createImage("/sprites3.png"); } catch (IOException ioe) {}

        try { spriteSheet4 = Image.createImage("/sprites4.png"); } catch (IOException ioe) {}

        // Sheet 1 holds two rows of square frames, each half the image height. Row 1 holds ship
        // headings 0-14. Row 2 holds heading 15 at frame 0, the roaming enemy at frames 1-2,
        // recoil at frames 9-12 and the lives icon at frame 13.
        spriteHalf1 = spriteSheet1.getHeight() >> 1;  // spriteSheet1.getHeight() / 2
        spriteSize2    = spriteSheet2.getHeight();     // Sheet 2 is used at full height
        spriteSize3    = spriteSheet3.getHeight();
        spriteSize4    = spriteSheet4.getHeight();
        halfSprite1 = spriteHalf1 >> 1;  // spriteHalf1 / 2
        halfSprite2 = spriteSize2 >> 1;  // spriteSize2 / 2
        halfSprite3 = spriteSize3 >> 1;  // spriteSize3 / 2
        halfSprite4 = spriteSize4 >> 1;  // spriteSize4 / 2

        // computeSizes places the player at the world centre, so the tiles must be loaded first to
        // set worldWidth and worldHeight.
        loadTiles();
        computeSizes();

        for (int index = 0; index < MAX_ENEMIES; index++) {
            enemies[index] = new Enemy(this);
        }
        for (int index = 0; index < MAX_SHOTS; index++) {
            shots[index] = new Asteroid(this);
        }
        for (int index = 0; index < MAX_EFFECTS; index++) {
            effects[index] = new Particle(this);
        }
        for (int index = 0; index < MAX_PICKUPS; index++) {
            pickups[index] = new Actor(this);
        }
    }

    /**
     * Resets all game state for a new game.
     * Regenerates the background map, resets level to 0, clears shots and
     * effects, and sets the game state to playing.
     */
    public void startLevel() {
        // The order matters: the new map comes first, then computeSizes resets the player to the
        // centre with 3 lives and score 0, then the camera follows that position, then level 0 is
        // set up.
        controller.restart();
        generateMap();
        computeSizes();
        resetBubble();
        updateCamera();
        levelIndex = 0;
        setupLevel(levelIndex);
        playerShooting = 0;
        bulletsFired = 0;

        for (int index = 0; index < MAX_SHOTS; index++) {
            shots[index].state = -1; // Mark as inactive
        }
        for (int index = 0; index < MAX_EFFECTS; index++) {
            effects[index].type = -1; // Mark as inactive
        }

        game.state = GameScreen.stateGame;
        // paused stays set while a game is in progress. It decides whether the constructor loads a
        // saved game.
        game.paused = true;
        // This is cached here because drawHud reads hudFontHeight on every frame.
        hudFontHeight = game.smallFont.getHeight();
    }

    /**
     * Resumes a game in progress. Shows the banner again unless the level
     * is already cleared or the game has ended.
     */
    public void continueGame() {
        controller.restart();

        game.state = GameScreen.stateGame;
        game.paused = true;

        // A resumed intro restarts its own 29-tick countdown. Ready and play phases get the freeze
        // banner instead, and cleared or ended games get neither.
        if (phase < PHASE_CLEAR) {
            if (phase != PHASE_INTRO) {
                showBanner = true;
            }
            bannerTimer = 29; // 2 seconds at 15 FPS
        }

        hudFontHeight = game.smallFont.getHeight();
    }

    /**
     * Initializes a single level: spawns enemies per the level table,
     * deactivates special shots, initializes the roaming enemy, configures
     * pickups, resets the bonus bubble, and starts the intro phase.
     */
    public void setupLevel(int level) {
        velX = 0;
        velY = 0;
        enemyCount = 0;

        for (int index = 0; index < MAX_ENEMIES; index++) {
            enemies[index].kind = -1; // Mark as inactive
        }

        // The slot used is always enemies[enemyCount], so each spawn must advance enemyCount for
        // the next enemy to get a fresh slot. The level table needs at most 6 of the 21 slots.
        for (int type = 0; type < 3; type++) {
            for (int count = 0; count < LEVEL_TABLE[level][type]; count++) {
                enemies[enemyCount].spawn(type, -1, -1, GameScreen.randomInt(16));
            }
        }

        for (int index = 0; index < MAX_SHOTS; index++) {
            // Only shots with state 2 or higher are removed between levels. Shots in states 0 and
            // 1 carry over.
            if (shots[index].state >= 2) {
                shots[index].deactivate();
            }
        }

        initNavigation();
        pickupCount = 0;
        pickupSpawnTimer = LEVEL_TABLE[level][4]; // 5th column = pickup spawn interval

        for (int index = 0; index < MAX_PICKUPS; index++) {
            pickups[index].type = -1; // Mark as inactive
        }

        resetBubble();
        phase = PHASE_INTRO;
        // levelTimer * 67 / 1000 gives 90 for 1358 ticks, so the HUD shows 1:30.
        levelTimer = 1358; // 90 seconds at 15 FPS
        bannerTimer = 29; // Banner display time
        waveTimer = 29;
        endPromptStage = 0;
    }

    /**
     * Executed every game tick. Order of operations:
     * 1. Check left soft key for pause
     * 2. Resume banner countdown (if showing)
     * 3. Phase state machine (intro -> ready -> play -> cleared)
     * 4. Update player, camera, roaming enemy, pickups, bubble, enemies, shots, effects
     * 5. Level clear, game over and game completed handling
     */
    public void update() {
        if (game.leftSoftPressed) {
            game.leftSoftPressed = false;
            game.rightSoftPressed = false;
            controller.item = 0;
            game.state = GameScreen.stateMenu;
            return;
        }

        // After a resume, the whole simulation is frozen until the banner countdown ends.
        if (showBanner) {
            if (--bannerTimer <= 0) {
                showBanner = false;
            }
            return;
        }

        // During the intro, bannerTimer drives the countdown to PHASE_READY. In later phases,
        // waveTimer counts down the "wave N" caption instead.
        if (phase == PHASE_INTRO) {
            if (--bannerTimer <= 0) {
                phase = PHASE_READY;
            }
        } else if (waveTimer > 0) {
            waveTimer--;
        }

        // Play starts only once the roaming enemy is dormant or at least 1.5 cells away on one
        // axis, so a level cannot open inside it.
        if (phase == PHASE_READY && isClearOfTarget()) {
            phase = PHASE_PLAY;
        }

        if (phase == PHASE_PLAY) {
            if (levelTimer > 0) {
                levelTimer--;
            } else if (playerMode == MODE_ACTIVE) {
                hitCooldown = 0;
                takeDamage(100);
            }
        }

        // The player can neither move nor die during the intro or ready phases, and keeps flying
        // while a cleared level counts down.
        if (phase == PHASE_PLAY || phase == PHASE_CLEAR) {
            updateMode();
        }

        // The camera follows the player's new position before enemies and pickups run, so their
        // on-screen checks use this tick's view.
        updateCamera();

        if (phase != PHASE_INTRO) {
            updateEnemy();
            updatePickups();
            updateBubble();
            updateEnemies();
            updateShots();
        }

        updateEffects();

        // This runs after the enemy and shot updates, so kills made this tick can clear the level.
        if (phase == PHASE_PLAY && playerMode != MODE_DEAD && enemyCount == 0) {
            sound.playSound(SoundManager.sfxWaveCleared, 75, 1);
            phase = PHASE_CLEAR;
            finishTimer = 29;
        }

        // The decrement also runs on the tick the level was cleared, so the pause lasts 29 ticks
        // in total.
        if (phase == PHASE_CLEAR && --finishTimer <= 0) {
            // After the 20th level, levelIndex is 20 and is out of range for LEVEL_TABLE.
            if (++levelIndex >= 20) { // 20 levels total (indices 0-19)
                endTimer = 0;
                endPromptStage = 0;
                phase = PHASE_COMPLETED;
            } else {
                setupLevel(levelIndex);
            }
        }

        if (phase == PHASE_GAME_OVER) {
            // Clearing paused means there is no game left to continue. The constructor only loads
            // a saved game when paused is set.
            game.paused = false;
            if (endTimer == 3) {
                sound.playSound(SoundManager.sfxGameOver, 75, 1);
            }
            if (++endTimer > 74) { // 5 seconds at 15 FPS
                game.state = GameScreen.stateMenu;
                // scores[9] is the last entry of the score table, and beating it opens name entry.
                if (score > controller.scores[9]) {
                    controller.screen = MenuScreen.SCREEN_NAME_ENTRY;
                } else {
                    controller.screen = MenuScreen.SCREEN_MAIN;
                }
            }
        } else if (phase == PHASE_COMPLETED) {
            // For the first 45 ticks, key presses are discarded so a key held from play cannot
            // skip the screen. After that, the first press switches the prompt and the second
            // restarts.
            if (++endTimer > 44) {
                if (game.keyAny) {
                    game.keyAny = false;
                    if (endPromptStage == 0) {
                        endPromptStage = 1;
                    } else {
                        // setupLevel does not touch score or lives, so the new run starts from
                        // level 1 with both kept.
                        levelIndex = 0;
                        setupLevel(levelIndex);
                    }
                }
            } else {
                game.keyAny = false;
            }
        }
    }

    /**
     * Renders the complete game scene in painter's order (bottom to top):
     * background, bonus bubble, roaming enemy, pickups, shots, enemies,
     * effects, player ship, HUD, end-of-game overlay, soft key labels.
     */
    public void render(Graphics graphics) {
        graphics.setFont(game.smallFont);

        drawBackground(graphics);
        drawBubble(graphics);
        drawEnemy(graphics);

        for (int index = 0; index < MAX_PICKUPS; index++) {
            if (pickups[index].type != -1) {
                pickups[index].draw(graphics);
            }
        }

        // Shots are skipped entirely while playerShooting is 0, as in updateShots.
        if (playerShooting != 0) {
            for (int index = 0; index < MAX_SHOTS; index++) {
                if (shots[index].state != -1) {
                    shots[index].draw(graphics);
                }
            }
        }

        for (int index = 0; index < MAX_ENEMIES; index++) {
            if (enemies[index].kind != -1) {
                enemies[index].draw(graphics);
            }
        }

        for (int index = 0; index < MAX_EFFECTS; index++) {
            if (effects[index].type != -1) {
                effects[index].draw(graphics);
            }
        }

        // The ship is not drawn on the game-over screen.
        if (phase != PHASE_GAME_OVER) {
            drawPlayer(graphics);
        }

        drawHud(graphics);
        graphics.setFont(game.smallFont);

        if (phase == PHASE_GAME_OVER) {
            int height = game.smallFont.getHeight();
            graphics.setColor(0xFFFFFF);
            graphics.drawString(Strings.getString(Strings.gameOverIndex), halfWidth,
                    halfHeight - 2 * height, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == PHASE_COMPLETED) {
            int lineHeight = game.smallFont.getHeight() + 2;
            int lineY = halfHeight - 3 * lineHeight;
            graphics.setColor(0xFFFFFF);
            graphics.drawString(Strings.getString(Strings.gameCompletedIndex),
                    halfWidth, lineY, Graphics.HCENTER | Graphics.TOP);
            lineY += lineHeight;
            int offset;
            // Before the first key press, strings +1..+3 after the title are shown; afterwards,
            // strings +4..+6.
            if (endPromptStage == 0) {
                offset = 1;
            } else {
                offset = 4;
            }
            // lineY advances before each line, which leaves one empty row under the title.
            for (int line = 0; line < 3; line++) {
                lineY += lineHeight;
                graphics.drawString(
                        Strings.getString(Strings.gameCompletedIndex + line + offset),
                        halfWidth, lineY, Graphics.HCENTER | Graphics.TOP);
            }
        }

        game.drawSoftKeys(null, GameScreen.leftSoftAltIndex, -1);
    }

    /**
     * Computes cell size from sprite sheet dimensions, places the player at
     * the center of the world, and resets lives, score and combat state.
     */
    public void computeSizes() {
        // Compute units sizes, based on sprite size
        cellSize = spriteHalf1;
        // For a 16 px cell: doubleCellRange = 256 units (one cell), bigRange = 128 units (half a
        // cell), halfCell = 8.
        doubleCellRange = cellSize << 4;
        halfCell = cellSize >> 1;
        bigRange = cellSize << 3;

        // Place the player at the center of the world
        posX = worldWidth >> 1;
        posY = worldHeight >> 1;

        // Initialize gameplay mode
        lives = 3;
        score = 0;
        heading = 0;
        fireCooldown = 14;              // prevents rapid bullet
        bombCooldown = 14;

        resetCombatState();
    }

    /**
     * Resets player combat properties (mode, health, special weapons, velocity).
     * Called after death and at game start.
     */
    public void resetCombatState() {
        playerMode = MODE_ACTIVE;
        health = 100;
        specialMode = 0;
        rearCharges = 0;
        homingCharges = 0;
        randomAim = false;
        fastThrust = false;
        fastThrustTimer = 0;
        hitCooldown = 0;
        recoilTimer = 0;
        recoilFrame = 0;
        velX = 0;
        velY = 0;
    }

    
    /**
     * State machine for the player (ACTIVE / DEAD).
     * When ACTIVE: handles rotation, thrust, friction, fire, special weps.
     * When DEAD: plays the explosion and then respawns or ends the game.
     */
    void updateMode() {
        // This is the position before this tick's move. attackEnemy restores it, so the player is
        // pushed back out of an overlap found later in the same tick.
        savedPosX = posX;
        savedPosY = posY;

        switch (playerMode) {
            case MODE_ACTIVE:
                if (specialMode > 0 && --specialTimer <= 0) {
                    specialMode = 0;
                }
                if (randomAim && --randomAimTimer <= 0) {
                    randomAim = false;
                }
                if (fastThrust && --fastThrustTimer <= 0) {
                    fastThrust = false;
                }
                if (hitCooldown > 0) hitCooldown--;

                // While recoiling, rotation and thrust are ignored, but the ship keeps drifting,
                // firing and wrapping below.
                if (recoilTimer > 0) {
                    recoilTimer--;
                    recoilFrame++;
                    recoilFrame &= 3;
                } else {
                    // keyLeft turns counter-clockwise and keyRight turns clockwise, one step per
                    // tick. The & 15 turns -1 into 15.
                    if (game.keyLeft) {
                        heading--;
                    } else if (game.keyRight) {
                        heading++;
                    }
                    heading &= 15;
                    if (game.keyUp) {
                        int dx = DIR_DX[heading];
                        int dy = DIR_DY[heading];
                        int stepX = dx >> 2;
                        int stepY = dy >> 2;

                        // The per-axis cap is a quarter of the direction vector: 64 units heading
                        // due east. Thrust adds 1/32 of it (8 units), or 1/16 (16 units) with
                        // fastThrust. The cap is checked before the add, so speed can end one
                        // increment above it. An axis with a zero component gets no thrust.
                        if (((stepX > 0) && velX < stepX) || ((stepX < 0) && velX > stepX)) {
                            if (fastThrust) {
                                velX += dx >> 4;
                            } else {
                                velX += dx >> 5;
                            }
                        }

                        if (((stepY > 0) && velY < stepY) || ((stepY < 0) && velY > stepY)) {
                            if (fastThrust) {
                                velY += dy >> 4;
                            } else {
                                velY += dy >> 5;
                            }
                        }
                    }
                }

                // Wrapping subtracts or adds one world size only once, which holds as long as a
                // single tick's move is smaller than the world.
                posX += velX;
                posY += velY;

                // Wrap coordinates inside the playgound
                if (posX >= worldWidth) {
                    posX -= worldWidth;
                } else if (posX < 0) {
                    posX += worldWidth;
                }
                
                if (posY >= worldHeight) {
                    posY -= worldHeight;
                } else if (posY < 0) {
                    posY += worldHeight;
                }

                // Friction
                if (velX > 0) {
                    // Friction is one unit per tick per axis, so a ship at 64 units per tick
                    // coasts for 64 ticks.
                    velX--;
                } else if (velX < 0) {
                    velX++;
                }
                if (velY > 0) {
                    velY--;
                } else if (velY < 0) {
                    velY++;
                }

                if (fireCooldown > 0) fireCooldown--;

                if (game.keyFire) {
                    // The fire key is consumed here, so holding it fires once per press, and never
                    // within 9 ticks of the last shot.
                    game.keyFire = false;
                    if (fireCooldown <= 0) {
                        fireCooldown = 9;
                        fireWeapon();
                    }
                }

                if (bombCooldown > 0) bombCooldown--;
                // keyDown is not consumed, so holding it fires a charged shot every 14 ticks while
                // charges last.
                if (game.keyDown && bombCooldown <= 0) {
                    bombCooldown = 14;
                    fireCharged();
                }

                if (fastThrust) {
                    int effect = findFreeEffect();
                    if (effect != -1) {
                        // This is a trail puff half a vector (128 units) behind the ship, jittered
                        // by a fraction of halfCell.
                        int effectX = posX + (DIR_DX[(heading + 8) & 15] >> 1) - (halfCell >> 2) + GameScreen.randomInt(halfCell >> 1);
                        int effectY = posY + (DIR_DY[(heading + 8) & 15] >> 1) - (halfCell >> 2) + GameScreen.randomInt(halfCell >> 1);
                        effects[effect].init(1, effectX, effectY, 0, 0, 8);
                    }
                }
                break;
            case MODE_DEAD:
                // Lives only drop after the 29-tick death animation ends. Reaching 0 lives shows
                // the game-over text and then returns to the menu.
                if (deathTimer <= 0) {
                    if (--lives <= 0) {
                        endTimer = 0;
                        phase = PHASE_GAME_OVER;
                    } else {
                        resetCombatState();
                        // After a time-out death the level restarts with a fresh timer. Otherwise
                        // the player respawns where the ship was, with the level state unchanged.
                        if (levelTimer <= 0) {
                            setupLevel(levelIndex);
                        }
                    }
                } else {
                    deathTimer--;
                    // An explosion is added every 4th tick of the death countdown, around the
                    // wreck.
                    if ((deathTimer & 3) == 0) {
                        int effect = findFreeEffect();
                        if (effect != -1) {
                            effects[effect].init(0,
                                    posX + GameScreen.randomInt(doubleCellRange) - halfCell,
                                    posY + GameScreen.randomInt(doubleCellRange) - halfCell,
                                    0, 0, 8);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Draws the player's ship on screen with animation frames.
     */
    void drawPlayer(Graphics graphics) {
        if (playerMode == MODE_ACTIVE) {
            // The ship is always drawn centred on the screen; the world scrolls under it.
            int playerX = halfWidth - (cellSize >> 1);
            int playerY = halfHeight - (cellSize >> 1);

            graphics.setClip(playerX, playerY, cellSize, cellSize);
            // Heading 15 has no frame in the first row and is drawn from the start of the second
            // row.
            if (heading >= 15) {
                graphics.drawImage(spriteSheet1, playerX, playerY - cellSize, 0x14);
            } else {
                graphics.drawImage(spriteSheet1, playerX - cellSize * heading, playerY, 0x14);
            }

            if (recoilTimer > 0) {
                graphics.setClip(playerX, playerY, cellSize, cellSize);
                graphics.drawImage(spriteSheet1,
                        playerX - cellSize * (9 + recoilFrame),
                        playerY - spriteHalf1, 0x14);
            }
        }
    }

    /**
     * Applies damage from collision with an enemy. Knocks the player back away
     * from the enemy using angleBetween().
     */
    void attackEnemy(Enemy enemy) {
        takeDamage(ENEMY_DAMAGE[enemy.kind]);

        // The knockback only happens when the hit did not kill. The two positions are shifted into
        // the same half of the wrapped world first, so the angle from enemy to player points the
        // short way round. The push then sets speed to the full thrust cap of 64 units per axis.
        if (health > 0) {
            int playerX = posX;
            int playerY = posY;
            int enemyX = enemy.x;
            int enemyY = enemy.y;

            // Loop playground: put entities in one half of it
            if (posX - enemy.x > worldWidth >> 1) {
                // The enemy is more than half a world to the left across the seam, so it is moved
                // one world width to the right.
                enemyX += worldWidth;
            } else if (posX - enemy.x < -(worldWidth >> 1)) {
                playerX = posX + worldWidth;
            }

            if (posY - enemy.y > worldHeight >> 1) {
                enemyY += worldHeight;
            } else if (posY - enemy.y < -(worldHeight >> 1)) {
                playerY = posY + worldHeight;
            }

            // Calculate direction from enemy to player
            int angle = angleBetween(enemyX, enemyY, playerX, playerY);

            // Set new velocity (knockback away from enemy)
            velX = DIR_DX[angle] >> 2;
            velY = DIR_DY[angle] >> 2;

            // Reset collision position
            posX = savedPosX;
            posY = savedPosY;
        }
    }

    /**
     * Reduces player health by the specified amount.
     * If health reaches 0, transitions to MODE_DEAD and plays death sound.
     * Otherwise, plays hit sound and triggers brief invincibility.
     */
    void takeDamage(int damage) {
        // A hit is ignored while hitCooldown is non-zero, which gives 3 ticks of immunity after
        // each accepted hit. Health of exactly 0 also counts as death.
        if (hitCooldown == 0) {
            hitCooldown = 3;
            health -= damage;
            if (health > 0) {
                sound.playSound(SoundManager.sfxHit, 127, 1);
                sound.vibrate(75, 200);
            } else {
                playerMode = MODE_DEAD;
                deathTimer = 29;
                sound.playSound(SoundManager.sfxDeath, 75, 1);
                sound.vibrate(100, 300);
            }
            // This is set on every accepted hit, including the fatal one. It locks steering and
            // thrust for 14 ticks and plays the recoil frames.
            recoilTimer = 14;
        }
    }

    /**
     * Fires player projectile based on current special weapon mode.
     * Mode 0 = single shot, 1 = twin parallel shot, 2 = three-way spread,
     * 3 = front and back shot.
     */
    void fireWeapon() {
        switch (specialMode) {
            case 0: {
                int shot = findFreeShot();
                if (shot != -1) {
                    shots[shot].launch(1, posX, posY, heading);
                    // The sound plays only if the first shot found a slot, even when other shots
                    // of the volley did.
                    sound.playSound(SoundManager.sfxShoot, 75, 1);
                }
                break;
            }
            case 1: {
                int shot = findFreeShot();
                if (shot != -1) {
                    // Twin shots start a quarter vector (64 units, 4 px) to either side of the
                    // ship along the perpendicular directions, and both fly along the heading.
                    shots[shot].launch(1, posX + (DIR_DX[(heading - 4) & 15] >> 2), posY + (DIR_DY[(heading - 4) & 15] >> 2), heading);
                    sound.playSound(SoundManager.sfxMultiShot, 75, 1);
                }
                int shotRear = findFreeShot();
                if (shotRear != -1) {
                    shots[shotRear].launch(1, posX + (DIR_DX[(heading + 4) & 15] >> 2), posY + (DIR_DY[(heading + 4) & 15] >> 2), heading);
                }
                break;
            }
            case 2: {
                int shot = findFreeShot();
                if (shot != -1) {
                    shots[shot].launch(1, posX, posY, heading);
                    sound.playSound(SoundManager.sfxMultiShot, 75, 1);
                }
                int shotLeft = findFreeShot();
                if (shotLeft != -1) {
                    shots[shotLeft].launch(1, posX, posY, (heading - 1) & 15);
                }
                int shotRight = findFreeShot();
                if (shotRight != -1) {
                    shots[shotRight].launch(1, posX, posY, (heading + 1) & 15);
                }
                break;
            }
            case 3: {
                int shot = findFreeShot();
                if (shot != -1) {
                    shots[shot].launch(1, posX, posY, heading);
                    sound.playSound(SoundManager.sfxMultiShot, 75, 1);
                }
                int shotW = findFreeShot();
                if (shotW != -1) {
                    shots[shotW].launch(1, posX, posY, (heading + 8) & 15);
                }
                break;
            }
        }
    }

    void fireCharged() {
        // Charges are only spent when a shot slot is free. homingCharges charges are used before
        // rearCharges ones, and both fire backwards.
        if (rearCharges == 0 && homingCharges == 0) return;
        int shot = findFreeShot();
        if (shot == -1) return;
        
        if (homingCharges != 0) {
            homingCharges--;
            shots[shot].launch(3, posX, posY, (heading + 8) & 15);
        } else {
            rearCharges--;
            shots[shot].launch(2, posX, posY, (heading + 8) & 15);
        }
    }

    void fireSpread() {
        // This fires the 8 even directions, while fireRing fires all 16. Either can take half of
        // the 32-slot shot pool or more, and directions without a free slot are skipped.
        for (int angle = 0; angle < 16; angle += 2) {
            int shot = findFreeShot();
            if (shot != -1) {
                shots[shot].launch(1, posX, posY, angle);
            }
        }
        sound.playSound(SoundManager.sfxBurst, 75, 1);
    }

    void fireRing() {
        for (int angle = 0; angle < 16; angle++) {
            int shot = findFreeShot();
            if (shot != -1) {
                shots[shot].launch(1, posX, posY, angle);
            }
        }
        sound.playSound(SoundManager.sfxRing, 75, 1);
    }

    /**
     * Initializes the roaming enemy for a new level.
     * Sets AI state to DORMANT and configures sprite type dimensions.
     */
    void initNavigation() {
        // Dormant: updateEnemy will respawn it after the level's patrol interval.
        aiState = -1; // DORMANT - enemies spawn later via respawnEnemy()
        patrolTimer = LEVEL_TABLE[levelIndex][3];
        spriteRadius = spriteHalf1;
        spriteSpan = spriteRadius << 3;
    }

    /**
     * Respawns the roaming enemy just outside one edge of the visible screen area.
     * Picks the edge from the player's current velocity, then sets
     * position, heading and timers.
     */
    void respawnEnemy() {
        int dir = -1;
        if (GameScreen.randomInt(5) == 1) {
            // 1 in 5: fast type
            aiState = 1; 
        } else {
            // slow type
            aiState = 0;
        }

        // Enter on the side the player is moving toward
        if (velX < 0) dir = 0;             // Player moving left -> enter from the left
        else if (velX > 0) dir = 1;        // Player moving right -> enter from the right
        // When the player moves vertically, this overrides the horizontal choice half the time.
        if (velY != 0) {
            if (GameScreen.randomInt(2) == 0) {
                if (velY < 0) dir = 2;     // Player moving up -> enter from the top
                else dir = 3;              // Player moving down -> enter from the bottom
            }
        }
        if (dir == -1) {
            dir = GameScreen.randomInt(4);
        }
        
        // Place just outside the chosen screen edge
        int spawnMargin = spriteRadius << 3;
        
        // The enemy is placed half a sprite beyond the chosen screen edge. Along that edge it is
        // set a quarter of the screen in, plus a random offset within half the screen. It heads
        // inward (4 = E, 12 = W, 8 = S, 0 = N).
        if (dir == 0) {
            targetX = cameraX - spawnMargin;
            targetY = cameraY + (screenHeight << 2) + GameScreen.randomInt(screenHeight << 3);
            enemyHeading = 4;                 // Heading east
        } else if (dir == 1) {
            targetX = cameraX + (screenWidth << 4) + spawnMargin;
            targetY = cameraY + (screenHeight << 2) + GameScreen.randomInt(screenHeight << 3);
            enemyHeading = 12;                // Heading west
        } else if (dir == 2) {
            targetX = cameraX + (screenWidth << 2) + GameScreen.randomInt(screenWidth << 3);
            targetY = cameraY - spawnMargin;
            enemyHeading = 8;                 // Heading south
        } else {
            targetX = cameraX + (screenWidth << 2) + GameScreen.randomInt(screenWidth << 3);
            targetY = cameraY + (screenHeight << 4) + spawnMargin;
            enemyHeading = 0;                 // Heading north
        }
        
        // Wrap spawn position within playgound
        if (targetX >= worldWidth) {
            targetX -= worldWidth;
        } else if (targetX < 0) {
            targetX += worldWidth;
        }
        
        if (targetY >= worldHeight) {
            targetY -= worldHeight;
        } else if (targetY < 0) {
            targetY += worldHeight;
        }
        
        // The heading holds for 14 ticks before its first drift, and the first shot waits 29
        // ticks.
        turnTimer = 14;
        reloadTimer = 29;
        visible = false;
        offscreenTimer = 0;
    }

    /**
     * Updates the roaming enemy: respawns it when dormant, moves and turns
     * it, despawns it after a long time off screen, fires at the player and
     * explodes it on contact or when the level is cleared.
     */
    void updateEnemy() {
        if (aiState == -1) {
            // DORMANT state - wait to respawn
            if (phase != PHASE_PLAY) return;
            
            // patrolTimer is only counted down while dormant and in PHASE_PLAY, and it is refilled
            // on each respawn. So every respawn comes a full level interval after going dormant.
            if (--patrolTimer <= 0) {
                patrolTimer = LEVEL_TABLE[levelIndex][3];
                respawnEnemy();
            }
        } else {
            if (phase == PHASE_CLEAR) {
                explode(false);
                return;
            }

            // Off-screen timeout: despawn after ~10 seconds off screen
            if (!visible) {
                // While off screen the reload is held at its full value, so the first shot comes a
                // full reload (29 or 14 ticks) after the enemy comes into view.
                if (aiState == 0) {
                    reloadTimer = 29;
                } else {
                    reloadTimer = 14;
                }
                // After 150 consecutive off-screen ticks the enemy goes dormant without an
                // explosion or sound.
                if (++offscreenTimer > 149) { // 10 seconds at 15 FPS
                    aiState = -1;
                    return;
                }
            } else {
                offscreenTimer = 0;
            }

            // Collision with player ship
            if (phase == PHASE_PLAY && playerMode == MODE_ACTIVE &&
                   isWithinRange((bigRange + spriteSpan) >> 1)) {
                // The range is (bigRange + spriteSpan) / 2, and both terms equal half a cell in
                // world units. With a 16 px cell that is 128 units, i.e. 8 px on each axis.
                explode(true);
                takeDamage(50);
                return;
            }

            // Update position
            if (aiState == 0) {
                // The slow type moves 1/8 of the direction vector per tick (32 units, 2 px on an
                // axis). The fast type moves 1/4 (64 units, 4 px).
                targetX += DIR_DX[enemyHeading] >> 3;
                targetY += DIR_DY[enemyHeading] >> 3;
            } else {
                targetX += DIR_DX[enemyHeading] >> 2;
                targetY += DIR_DY[enemyHeading] >> 2;
            }

            // Wrap around world
            if (targetX >= worldWidth) {
                targetX -= worldWidth;
            } else if (targetX < 0) {
                targetX += worldWidth;
            }
            
            if (targetY >= worldHeight) {
                targetY -= worldHeight;
            } else if (targetY < 0) {
                targetY += worldHeight;
            }

            // Occasionally adjust heading
            if (--turnTimer <= 0) {
                turnTimer = 14;
                // Every 14 ticks the heading drifts by -2..+2 steps, and the & 15 wraps it back
                // into the table.
                enemyHeading += -2 + GameScreen.randomInt(5);
                enemyHeading &= 15;
            }

            // Fire at the player while on screen
            if (visible && --reloadTimer <= 0) {
                // The aim is computed in screen pixels from the position saved by the last
                // drawEnemy, toward the screen centre where the player is always drawn. So this
                // relies on render having run since the enemy became visible.
                int aim;
                if (randomAim) {
                    aim = GameScreen.randomInt(16); // Random
                } else {
                    // Calculate angle to player
                    int angle = angleBetween(renderedX, renderedY, halfWidth, halfHeight);
                    
                    // Add spread based on AI type
                    int turn;
                    if (aiState == 0) {
                        turn = angle + (-2 + GameScreen.randomInt(5));
                    } else {
                        turn = angle + (-1 + GameScreen.randomInt(3));
                    }

                    aim = turn & 15;
                }
                
                // If the shot pool is full, reloadTimer stays at or below zero and the enemy tries
                // again on the next tick.
                int shot = findFreeShot();
                if (shot != -1) {
                    shots[shot].launch(0, targetX, targetY, aim);
                    if (aiState == 0) {
                        reloadTimer = 29;
                    } else {
                        reloadTimer = 14;
                    }
                    sound.playSound(SoundManager.sfxEnemyShot, 75, 1);
                }
            }
        }
    }
    
    /**
     * Checks if the roaming enemy is within range of the player.
     * Uses wrapped distance on X and Y axes.
     */
    boolean isWithinRange(int range) {
        // This uses wrapped distances per axis: a difference above half the world is measured the
        // other way round.
        int dx = posX - targetX;
        if (dx < 0) dx = -dx;
        if (dx > worldWidth >> 1) {
            dx = worldWidth - dx;
        }

        int dy = posY - targetY;
        if (dy < 0) dy = -dy;
        if (dy > worldHeight >> 1) {
            dy = worldHeight - dy;
        }

        // This is a square test with a strict bound on both axes, not a circle.
        if (dx < range && dy < range) {
            return true;
        }
        return false;
    }

    /**
     * Destroys the roaming enemy and creates explosion effects at its position.
     */
    void explode(boolean playSound) {
        if (playSound) {
            sound.playSound(SoundManager.sfxExplosion, 75, 1);
        }
        // Going dormant restarts the patrol wait before the next respawn.
        aiState = -1; // DORMANT
        
        // Big explosion in center
        int effect = findFreeEffect();
        if (effect != -1) {
            effects[effect].init(0, targetX, targetY, 0, 0, 8);
        }

        // Small debris particles
        for (int index = 0; index < 3; index++) {
            int spark = findFreeEffect();
            if (spark != -1) {
                effects[spark].init(2, targetX, targetY, -50 + GameScreen.randomInt(100), -50 + GameScreen.randomInt(100), 0);
            }
        }
    }

    void drawEnemy(Graphics graphics) {
        if (aiState != -1) {
            int sx = ((targetX - cameraX) >> 4) - (spriteRadius >> 1);
            int sy = ((targetY - cameraY) >> 4) - (spriteRadius >> 1);

            // The screen offset is folded into plus or minus half the map, so objects just across
            // the world seam are drawn next to the camera and not a whole map away.
            if (sx < -(mapPixelWidth >> 1)) {
                sx += mapPixelWidth;
            } else if (sx > (mapPixelWidth >> 1)) {
                sx -= mapPixelWidth;
            }

            if (sy < -(mapPixelHeight >> 1)) {
                sy += mapPixelHeight;
            } else if (sy > (mapPixelHeight >> 1)) {
                sy -= mapPixelHeight;
            }

            // visible and renderedX/Y are written during rendering and read by the next
            // updateEnemy. respawnEnemy clears visible so that no stale value survives a respawn.
            if (sx > -spriteRadius && sx < screenWidth && sy > -spriteRadius && sy < screenHeight) {
                visible = true;
                renderedX = sx;
                renderedY = sy;
                GameScreen.setClipRect(graphics, sx, sy, spriteRadius, spriteRadius);
                // The frame is picked by aiState, so the slow and fast types use frames 1 and 2 of
                // the second row of sheet 1.
                graphics.drawImage(spriteSheet1, sx - spriteRadius * (1 + aiState), sy - spriteHalf1, 0x14);
            } else {
                visible = false;
            }
        }
    }

    void resetBubble() {
        emoteKind = -1; // = Hidden
        emoteSize = spriteSheet2.getHeight();
        // This is the bubble size in world units, at 16 units per pixel.
        emoteSpan = emoteSize << 4; // * 16
    }

    boolean spawnBubble(int x, int y) {
        // Only one bubble exists at a time, and a call while one is showing returns false without
        // changing it.
        if (emoteKind == -1) {
            emoteKind = GameScreen.randomInt(15);
            
            // No extra life at 9 lives or more: give extra time instead
            if (emoteKind == 10 && lives >= 3 * 3) {
                // An extra life is replaced once lives reach 9. Charge bubbles (kinds 5 and 6) are
                // replaced while charges remain or once bulletsFired reaches 3.
                emoteKind = 11; // +10 seconds
            }
            
            // No new charges while shots or charges remain: give extra time instead
            if (emoteKind == 5 || emoteKind == 6) {
                if (bulletsFired >= 3 || rearCharges > 0 || homingCharges > 0) {
                    emoteKind = 11; // +10 seconds
                }
            }

            emoteX = x;
            emoteY = y;
            emoteLife = 149; // Lifetime in ticks
            emoteVisible = false;

            return true;
        }
        
    	return false;
    }

    void updateBubble() {
        if (emoteKind != -1) {
            if (emoteVisible) {
                emoteLife--;
            } else {
                // Off screen the bubble ages twice as fast, so its 149 ticks last about 75.
                emoteLife -= 2; // Faster expiration when not visible
            }

            if (emoteLife <= 0) {
                // Time's up, remove item
                emoteKind = -1;
            } else if (emoteVisible) {
                // Collision detection - wrap-aware distance check
                int dx = posX - emoteX;
                if (dx < 0) dx = -dx;
                if (dx > worldWidth >> 1) {
                    dx = worldWidth - dx;
                }

                int dy = posY - emoteY;
                if (dy < 0) dy = -dy;
                if (dy > worldHeight >> 1) {
                    dy = worldHeight - dy;
                }

                // This adds half the player's cell to half the bubble size. A 16 px cell and a 12
                // px bubble give (256 + 192) / 2 = 224 units, i.e. 14 px per axis.
                int reach = (doubleCellRange + emoteSpan) >> 1;
                if (dx < reach && dy < reach) {
                	sound.playSound(SoundManager.sfxBonus, 75, 1);
                    // Apply the effect based on the kind
                    switch (emoteKind) {
                        case 0: 
                        case 1:
                        case 2: {
                        	// 10 seconds of a special fire mode
                        	specialMode = emoteKind + 1;
                            specialTimer = 149; // 10 seconds at 15 FPS
                            break;
                        }

                        case 3:
                            fireSpread(); // Burst: 8 projectiles in a star
                            break;
                            
                        case 4:
                            fireRing(); // Ring: fire 16 projectiles at once
                            break;

                        case 5:
                            rearCharges = 3; // 3 rear-shot charges
                            break;
                            
                        case 6:
                            homingCharges = 3; // 3 homing rear-shot charges
                            break;
                            
                        case 7:
                            health = 100; // Full health
                            break;
                            
                        case 8:
                            randomAim = true; // 10 seconds of enemies aiming at random
                            randomAimTimer = 149;
                            break;
                            
                        case 9:
                            fastThrust = true; // 10 seconds of faster thrust
                            fastThrustTimer = 149;
                            break;
                            
                        case 10:
                            lives++; // Extra life
                            break;
                            
                        case 11:
                            levelTimer += 149; // +10 seconds
                            break;
                            
                        case 12:
                            levelTimer += 223; // +15 seconds
                            break;
                        case 13:
                            levelTimer += 298; // +20 seconds
                            break;
                            
                        case 14:
                            levelTimer += 373; // +25 seconds
                            break;
                    }

                    emoteKind = -1; // = Hidden
                }
            }
        }
    }

    void drawBubble(Graphics graphics) {
        // The bubble is shown on ticks where bit 2 of its life is set, which makes it blink.
        // emoteVisible keeps its last value on hidden ticks.
        if (emoteKind != -1 && (emoteLife & 4) != 0) {
            int sx = ((emoteX - cameraX) >> 4) - (emoteSize >> 1);
            int sy = ((emoteY - cameraY) >> 4) - (emoteSize >> 1);

            if (sx < -(mapPixelWidth >> 1)) {
                sx += mapPixelWidth;
            } else if (sx > (mapPixelWidth >> 1)) {
                sx -= mapPixelWidth;
            }

            if (sy < -(mapPixelHeight >> 1)) {
                sy += mapPixelHeight;
            } else if (sy > (mapPixelHeight >> 1)) {
                sy -= mapPixelHeight;
            }

            if (sx > -emoteSize && sx < screenWidth && sy > -emoteSize && sy < screenHeight) {
                emoteVisible = true;
                GameScreen.setClipRect(graphics, sx, sy, emoteSize, emoteSize);
                // The bubble frame index equals its kind, so sheet 2 must hold frames 0-14 in the
                // same order as the cases in updateBubble.
                graphics.drawImage(spriteSheet2, sx - emoteSize * emoteKind, sy, 0x14);
            } else {
                emoteVisible = false;
            }
        }
    }

    private void loadTiles() {
        // Load background image
        try {
            background = Image.createImage("/background.png");
        } catch (IOException ioe) {
        }

        // Create tile images
        tileCount = 22;    // Number of tiles
        tileImages = new Image[tileCount];
        // The background image holds two rows of square tiles, each half the image height. Tiles
        // 0-10 come from the top row and 11-21 from the bottom row.
        tileWidth = background.getHeight() >> 1;
        tileHeight = background.getHeight() >> 1;
        
        // The map is about twice the screen on each axis, rounded up to whole tiles. For example,
        // a 176 px width with 24 px tiles gives 352 / 24 = 14, plus 1 for the remainder, so 15
        // columns.
        mapCols = (screenWidth << 1) / tileWidth;
        mapRows = (screenHeight << 1) / tileHeight;

        if (screenWidth % tileWidth != 0) mapCols++;
        if (screenHeight % tileHeight != 0) mapRows++;

        // Create tiles by cropping from background image
        for (int index = 0; index < tileCount; index++) {
            tileImages[index] = Image.createImage(tileWidth, tileHeight);
            Graphics graphics = tileImages[index].getGraphics();

            graphics.setClip(0, 0, tileWidth, tileHeight);
            // Each tile is cut out by drawing the whole image at a negative offset into a
            // tile-sized image clipped to that tile.
            if (index >= 11) {
                graphics.drawImage(background, -((index - 11) * tileWidth), -tileHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(background, -(index * tileWidth), 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The source image is dropped once the tiles are cut, and the tile images alone are kept.
        background = null;

        // Playground size
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        // The world size is the map size in pixels times 16. It is the wrap limit for every world
        // coordinate.
        worldWidth = mapPixelWidth << 4;
        worldHeight = mapPixelHeight << 4;

        tilesAcross = screenWidth / tileWidth;
        tilesDown = screenHeight / tileHeight;
        if (screenWidth % tileWidth != 0) tilesAcross++;
        if (screenHeight % tileHeight != 0) tilesDown++;

        tileMap = new byte[mapCols * mapRows];
    }

    /**
     * Generates the background map layout by scattering tiles and tile
     * blocks randomly across the tilemap. Called once per new game.
     */
    public void generateMap() {
        // Generate random tiles
        for (int index = 0; index < mapCols * mapRows; index++) {
            // About 4 cells in 5 stay empty (tile 0). Values 1-4 are single tiles, and anything
            // below 5 counts as free space for the blocks placed next.
            if (GameScreen.randomInt(5) == 1) {
                // 20% chance to put a tile
                if (GameScreen.randomInt(7) == 1) {
                    tileMap[index] = 4;
                } else {
                    tileMap[index] = (byte)(1 + GameScreen.randomInt(3));
                }
            } else {
                // Keep empty
                tileMap[index] = 0;
            }
        }

        // 3x3 block (9-17)
        for (int block = 0; block < 1; block++) {
            // The block is kept fully inside the map, with no wrapping, and there is a single
            // attempt: if any of the 9 cells is taken, no 3x3 block is placed.
            int col = GameScreen.randomInt(mapCols - 3);
            int row = GameScreen.randomInt(mapRows - 3);
            
            // Check if area is clear
            if (tileMap[col + row * mapCols] < 5 && tileMap[col + 1 + row * mapCols] < 5
                && tileMap[col + 2 + row * mapCols] < 5 && tileMap[col + (row + 1) * mapCols] < 5
                && tileMap[col + 1 + (row + 1) * mapCols] < 5 && tileMap[col + 2 + (row + 1) * mapCols] < 5
                && tileMap[col + (row + 2) * mapCols] < 5 && tileMap[col + 1 + (row + 2) * mapCols] < 5
                && tileMap[col + 2 + (row + 2) * mapCols] < 5) {
                tileMap[col + row * mapCols] = 9;
                tileMap[col + 1 + row * mapCols] = 10;
                tileMap[col + 2 + row * mapCols] = 11;
                tileMap[col + (row + 1) * mapCols] = 12;
                tileMap[col + 1 + (row + 1) * mapCols] = 13;
                tileMap[col + 2 + (row + 1) * mapCols] = 14;
                tileMap[col + (row + 2) * mapCols] = 15;
                tileMap[col + 1 + (row + 2) * mapCols] = 16;
                tileMap[col + 2 + (row + 2) * mapCols] = 17;
            }
        }
        
        // 2x2 blocks (5-8)
        byte largeCount = (byte)(3 + GameScreen.randomInt(3));
        for (int block = 0; block < largeCount; block++) {
            int col = GameScreen.randomInt(mapCols - 2);
            int row = GameScreen.randomInt(mapRows - 2);
            // Three rows are checked but only two are written, so a 2x2 block also needs a free
            // row below it. These are placement attempts, not a guaranteed count.
            if (tileMap[col + row * mapCols] < 5 && tileMap[col + 1 + row * mapCols] < 5
                 && tileMap[col + (row + 1) * mapCols] < 5 && tileMap[col + 1 + (row + 1) * mapCols] < 5
                 && tileMap[col + (row + 2) * mapCols] < 5 && tileMap[col + 1 + (row + 2) * mapCols] < 5) {
                 tileMap[col + row * mapCols] = 5;
                 tileMap[col + 1 + row * mapCols] = 6;
                 tileMap[col + (row + 1) * mapCols] = 7;
                 tileMap[col + 1 + (row + 1) * mapCols] = 8;
            }
        }
        
        // 2x2 blocks (18-21)
        byte smallCount = (byte)(2 + GameScreen.randomInt(3));
        for (int block = 0; block < smallCount; block++) {
            int col = GameScreen.randomInt(mapCols - 2);
            int row = GameScreen.randomInt(mapRows - 2);
            if (tileMap[col + row * mapCols] < 5 && tileMap[col + 1 + row * mapCols] < 5
                && tileMap[col + (row + 1) * mapCols] < 5 && tileMap[col + 1 + (row + 1) * mapCols] < 5
                && tileMap[col + (row + 2) * mapCols] < 5 && tileMap[col + 1 + (row + 2) * mapCols] < 5) {
                tileMap[col + row * mapCols] = 18;
                tileMap[col + 1 + row * mapCols] = 19;
                tileMap[col + (row + 1) * mapCols] = 20;
                tileMap[col + 1 + (row + 1) * mapCols] = 21;
            }
        }
    }

    /**
     * Draws the scrolling background by iterating visible tiles based on the
     * current camera position. Respects the world wrap so the background
     * tiles seamlessly.
     */
    public void drawBackground(Graphics graphics) {
        int camX = cameraX >> 4;
        int camY = cameraY >> 4;

        // Screen size in tiles
        int cols = tilesAcross;
        int rows = tilesDown;

        // Position of top-left camera tile
        int tileX = camX / tileWidth;
        int tileY = camY / tileHeight;
        // A negative start offset means the first column or row is only partly on screen, which is
        // why one more is drawn below.
        int drawX = -(camX % tileWidth);
        int drawY = -(camY % tileHeight);
        int offsetX = camX % tileWidth; // fix X pos for each tile row
        int startTileX = camX / tileWidth;

        // Fill background with black before drawing tiles
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // A partially visible tile needs one more column/row
        if (drawX < 0) cols++;
        if (drawY < 0) rows++;

        // Render visible tiles
        for (int row = 0; row < rows; row++) {
            // map Y
            if (tileY >= mapRows) {
                tileY -= mapRows;
            }

            // cell indexes the current row, and stepping past the last column pulls it back by
            // mapCols. One wrap per axis is enough because the map is at least as large as the
            // screen.
            int cell = tileX + tileY * mapCols;
            for (int col = 0; col < cols; col++) {
                // map X
                if (tileX >= mapCols) {
                    tileX -= mapCols;
                    cell -= mapCols;
                }

                byte tile = tileMap[cell];
                // Tile 0 is empty and never drawn; the black fill shows through.
                if (tile != 0) {
                    graphics.drawImage(tileImages[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }

                drawX += tileWidth;
                cell++;
                tileX++;
            }

            drawX = -offsetX;
            drawY += tileHeight;
            tileX = startTileX;
            tileY++;
        }
    }

    /**
     * The camera is the player's position minus half the screen in world units (screenWidth * 16 /
     * 2), which keeps the ship at the screen centre.
     */
    public void updateCamera() {
        // Center camera on the player
        cameraX = posX - (screenWidth << 3);
        cameraY = posY - (screenHeight << 3);

        // Wrap around the world
        if (cameraX < 0) {
            cameraX += worldWidth;
        } else if (cameraX >= worldWidth) {
            cameraX -= worldWidth;
        }

        if (cameraY < 0) {
            cameraY += worldHeight;
        } else if (cameraY >= worldHeight) {
            cameraY -= worldHeight;
        }
    }

    /**
     * Draws all HUD elements: off-screen enemy indicators at the screen
     * edges, lives icon, powerup status icons, health bar, score, lives,
     * timer and banner.
     */
    void drawHud(Graphics graphics) {
        int sizeX, sizeY;
        int icon;

        // Each enemy that is not visible gets an edge arrow, using the shorter way round the
        // wrapped world on each axis.
        for (int index = 0; index < MAX_ENEMIES; index++) {
            if (enemies[index].kind != -1 && !enemies[index].visible) {
                // Calculate minimum distances from player (using wrapped coordinates)
                int toLeft = posX - enemies[index].x;
                if (toLeft < 0) toLeft += worldWidth;

                int toRight = enemies[index].x - posX;
                if (toRight < 0) toRight += worldWidth;

                int toUp = posY - enemies[index].y;
                if (toUp < 0) toUp += worldHeight;

                int toDown = enemies[index].y - posY;
                if (toDown < 0) toDown += worldHeight;

                int gapX, gapY;
                
                // Find minimum distance for each axis
                if (toLeft < toRight) { 
                    gapX = toLeft;
                } else {
                    gapX = toRight;
                }
                if (toUp < toDown) {
                    gapY = toUp;
                } else {
                    gapY = toDown;
                }

                // A smaller horizontal gap means the enemy is off screen mainly above or below, so
                // the arrow goes on the top or bottom edge, clamped inside the screen.
                if (gapX < gapY) {
                    // Enemy is mostly above or below - place on top/bottom edge
                    if (toUp < toDown) {
                        // Place on top edge
                        icon = 16;
                        sizeY = 0;
                    } else {
                        // Place on bottom edge
                        icon = 15;
                        sizeY = screenHeight - spriteSize2;
                    }
                    
                    // Calculate X position based on enemy's position
                    sizeX = ((enemies[index].x - cameraX) >> 4) - (enemies[index].size >> 1);

                    // Handle wrapping
                    if (sizeX < -(mapPixelWidth >> 1)) {
                        sizeX += mapPixelWidth;
                    } else if (sizeX > (mapPixelWidth >> 1)) {
                        sizeX -= mapPixelWidth;
                    }

                    // Clamp to screen bounds
                    if (sizeX < 0) {
                        sizeX = 0;
                    } else if (sizeX > screenWidth - spriteSize2) {
                        sizeX = screenWidth - spriteSize2;
                    }
                } else {
                    // Enemy is mostly left or right - place on left/right edge
                    if (toLeft < toRight) {
                        // Place on left edge
                        icon = 17;
                        sizeX = 0;
                    } else {
                        // Place on right edge
                        icon = 18;
                        sizeX = screenWidth - spriteSize2;
                    }
                    
                    // Calculate Y position based on enemy's position
                    sizeY = ((enemies[index].y - cameraY) >> 4) - (enemies[index].size >> 1);

                    // Handle wrapping
                    if (sizeY < -(mapPixelHeight >> 1)) {
                        sizeY += mapPixelHeight;
                    } else if (sizeY > (mapPixelHeight >> 1)) {
                        sizeY -= mapPixelHeight;
                    }

                    // Clamp to screen bounds
                    if (sizeY < 0) {
                        sizeY = 0;
                    } else if (sizeY > screenHeight - spriteSize2) {
                        sizeY = screenHeight - spriteSize2;
                    }
                }

                // Draw the arrow
                graphics.setClip(sizeX, sizeY, spriteSize2, spriteSize2);
                graphics.drawImage(spriteSheet2, sizeX - spriteSize2 * icon, sizeY, 0x14);
            }
        }

        // Draw lives icon
        int offsetX = 1;
        // The status icons stack upward, one sheet 2 frame at a time, starting just above the
        // lives icon in the bottom-left corner.
        int offsetY = screenHeight - cellSize - spriteSize2 - 2;
        
        graphics.setClip(offsetX, screenHeight - cellSize, cellSize, cellSize);
        graphics.drawImage(spriteSheet1, offsetX - cellSize * 13, screenHeight - cellSize - spriteHalf1, 0x14);
        offsetX = 4;
 
        // Draw active powerups, blinking when about to run out
        if (specialMode != 0) {
        	// Show special firing mode
            if (specialTimer > 37 || (specialTimer & 2) == 0) {
                // The frame specialMode - 1 is the bubble frame that granted the mode. The
                // random-aim, thrust and charge icons likewise reuse frames 8, 9, 5 and 6.
                graphics.setClip(offsetX, offsetY, spriteSize2, spriteSize2);
                graphics.drawImage(spriteSheet2, offsetX - spriteSize2 * (specialMode - 1), offsetY, 0x14);
            }
            offsetY -= spriteSize2;
        }

        if (randomAim) {
            // Icons are drawn steadily until 37 ticks remain. After that they are shown only on
            // ticks where bit 1 is clear, which flashes them 2 ticks on and 2 off.
            if (randomAimTimer > 37 || (randomAimTimer & 2) == 0) {
                graphics.setClip(offsetX, offsetY, spriteSize2, spriteSize2);
                graphics.drawImage(spriteSheet2, offsetX - spriteSize2 * 8, offsetY, 0x14);
            }
            offsetY -= spriteSize2;
        }

        if (fastThrust) {
            if (fastThrustTimer > 37 || (fastThrustTimer & 2) == 0) {
                graphics.setClip(offsetX, offsetY, spriteSize2, spriteSize2);
                 graphics.drawImage(spriteSheet2, offsetX - spriteSize2 * 9, offsetY, 0x14);
            }
            offsetY -= spriteSize2;
        }

        // Rear-shot charges
        for (int index = 0; index < rearCharges; index++) {
            graphics.setClip(offsetX, offsetY, spriteSize2, spriteSize2);
            graphics.drawImage(spriteSheet2, offsetX - spriteSize2 * 5, offsetY, 0x14);
            offsetY -= spriteSize2;
        }

        // Homing rear-shot charges
        for (int index = 0; index < homingCharges; index++) {
            graphics.setClip(offsetX, offsetY, spriteSize2, spriteSize2);
            graphics.drawImage(spriteSheet2, offsetX - spriteSize2 * 6, offsetY, 0x14);
            offsetY -= spriteSize2;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Draw health bar
        if (health > 0) {
            graphics.setColor(0x34C254);
            // The bar spans from 2 cells in to 5 px from the right edge, scaled by health out of
            // 100. With a 176 px screen and a 16 px cell it is 139 px full and 69 px at half
            // health.
            int healthBarWidth = (screenWidth - (cellSize << 1) - 5) * health / 100;
            graphics.fillRect(cellSize << 1, screenHeight - 9, healthBarWidth, 4);
        }

        // Draw remaining lives
        String livesText = "" + lives;
        graphics.setColor(0xFFFF00);
        graphics.drawString(livesText, cellSize, screenHeight - hudFontHeight - 2,
                Graphics.TOP | Graphics.LEFT);

        // Draw score
        String scoreText = "" + score;
        graphics.drawString(scoreText, 2, 4, Graphics.TOP | Graphics.LEFT);

        // Draw level timer
        int seconds = levelTimer * 67 / 1000;
        // Ticks are converted at 67 ms each. 1358 ticks gives 90 s, shown as "1:30", and 100 ticks
        // gives 6 s, shown as "0:06".
        int minutes = seconds / 60;
        seconds %= 60;
        
        String timeText;
        if (seconds > 9) {
            timeText = "" + minutes + ":" + seconds;
        } else if (seconds > 0) {
            timeText = "" + minutes + ":0" + seconds;
        } else {
            timeText = "" + minutes + ":00";
        }
        
        graphics.drawString(timeText, screenWidth - 2, 4, Graphics.TOP | Graphics.RIGHT);

        // Show banner if active
		if (bannerTimer > 0) {
		    // The ready text takes priority over the cleared text, which takes priority over the
		    // wave caption, and only one is drawn per frame.
		    graphics.setColor(0xFFFFFF);
		    graphics.setFont(game.smallFont);
		    Font font = graphics.getFont();
		    graphics.drawString(Strings.getString(Strings.readyIndex), halfWidth,
		        (font.getHeight() << 1), Graphics.HCENTER | Graphics.TOP);
		} 
		else if (phase == PHASE_CLEAR) {
		    graphics.setColor(0xFFFFFF);
		    graphics.setFont(game.smallFont);
		    Font font = graphics.getFont();
		    graphics.drawString(Strings.getString(Strings.waveCompletedIndex), halfWidth,
		        (font.getHeight() << 1), Graphics.HCENTER | Graphics.TOP);
		}
		else if (waveTimer > 0) {
		    graphics.setColor(0xFFFFFF);
		    graphics.setFont(game.smallFont);
		    Font font = graphics.getFont();
		    graphics.drawString(
		        Strings.getString(Strings.waveIndex) + (levelIndex + 1),
		        halfWidth, (font.getHeight() << 1), Graphics.HCENTER | Graphics.TOP);
		}
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // ========== Pool search ==========
    int findFreeEnemy() {
        for (int index = 0; index < MAX_ENEMIES; index++) {
            if (enemies[index].kind == -1) return index;
        }
        return -1;
    }

    /**
     * Each pool marks a free slot with -1 and is searched from index 0, and -1 is returned when
     * the pool is full.
     */
    int findFreeShot() {
        for (int index = 0; index < MAX_SHOTS; index++) {
            if (shots[index].state == -1) return index;
        }
        return -1;
    }

    int findFreePickup() {
        for (int index = 0; index < MAX_PICKUPS; index++) {
            if (pickups[index].type == -1) return index;
        }
        return -1;
    }

    int findFreeEffect() {
        for (int index = 0; index < MAX_EFFECTS; index++) {
            if (effects[index].type == -1) return index;
        }
        return -1;
    }

    
    void updateEffects() {
        for (int index = 0; index < MAX_EFFECTS; index++) {
            if (effects[index].type != -1) {
                effects[index].update();
            }
        }
    }

    void updateEnemies() {
        if (enemyCount == 0) return;
        
        for (int index = 0; index < MAX_ENEMIES; index++) {
            if (enemies[index].kind != -1) {
                enemies[index].move();
            }
        }
    }

    void updateShots() {
        // When playerShooting is 0, shots are neither updated nor drawn (see render).
        if (playerShooting == 0) return;
        
        for (int index = 0; index < MAX_SHOTS; index++) {
            if (shots[index].state != -1) {
                shots[index].update();
            }
        }
    }

    /**
     * Manages pickups. While pickups are active they are updated; otherwise
     * a new one is spawned whenever the level's spawn interval runs out.
     */
    void updatePickups() {
        // While any pickup is live, pickups are updated instead of spawned. The spawn interval
        // restarts even when the pool is full.
        if (pickupCount != 0) {
            for (int index = 0; index < MAX_PICKUPS; index++) {
                if (pickups[index].type != -1) {
                    pickups[index].update();
                }
            }
        } else if (phase == PHASE_PLAY && --pickupSpawnTimer <= 0) {
            pickupSpawnTimer = LEVEL_TABLE[levelIndex][4];
            int pickup = findFreePickup();
            if (pickup != -1) {
                pickups[pickup].spawn(0, -1, -1);
            }
        }
    }

    boolean isClearOfTarget() {
        if (aiState == -1) {
            return true;
        }
        // The clearance is one cell plus half a cell in world units: 384 units, i.e. 24 px, for a
        // 16 px cell.
        if (isWithinRange(doubleCellRange + spriteSpan)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the diagonal direction (2, 6, 10 or 14) pointing from (x, y)
     * toward (centerX, centerY).
     */
    public static int quadrantIndex(int x, int y, int centerX, int centerY) {
        // The result points toward the centre: top-left gives 6 (down-right), top-right gives 10,
        // bottom-left gives 2 and bottom-right gives 14. Points level with the centre count as
        // right or lower.
        int quadrant;
        
        if (y < centerY) {
            // Upper half
            if (x < centerX) {
                quadrant = 6;  // Top-left
            } else {
                quadrant = 10; // Top-right
            }
        } else {
            // Lower half
            if (x < centerX) {
                quadrant = 2;  // Bottom-left
            } else {
                quadrant = 14; // Bottom-right
            }
        }
        
        return quadrant;
    }

    /**
     * Calculates the angle from point (x1,y1) to point (x2,y2).
     * Result is a value from 0-15 corresponding to compass directions.
     * Used by enemy targeting and knockback.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // Set delta
        int dx = x2 - x1;
        // The y difference is negated so that "up" on screen is positive, matching the DIR_DY
        // table where north is -256.
        int dy = -y2 - (-y1);

        int quadrant = 0;
        
        // Take absolute values for calculation
        if (dy < 0) {
            // Bit 0 of the quadrant is set when the target is below, and bit 1 when it is to the
            // left. The quadrant times 8 selects the ANGLE_TABLE row.
            quadrant = 1;
            dy = -dy;
        }

        if (dx < 0) {
            quadrant |= 2;
            dx = -dx;
        }

        // Avoid division by zero
        if (dx == 0) dx++;
        // Zero deltas become 1 so the division cannot fail. Equal points give dx = dy = 1, a slope
        // of 65536, band 2 and direction 2.
        if (dy == 0) dy++;

        // Calculate step and look up angle
        int slope = (dy << 16) / dx;

        // The slope is |dy|/|dx| in 16.16 fixed point. The thresholds are about 3.08, 1.38, 0.73
        // and 0.32, the tangents of 72, 54, 36 and 18 degrees. Each quadrant is cut into five
        // bands, from steepest (band 0) to flattest (band 4).
        if (slope > 201699) {
            // Each table row runs from the vertical direction to the horizontal one for that
            // quadrant. Row 0 runs 0..4 (N to E), row 1 runs 8..4, row 2 runs 0,15..12 and row 3
            // runs 8..12. Entries 5-7 of each row are never read.
            return ANGLE_TABLE[quadrant << 3];
        } else if (slope > 90202) {
            return ANGLE_TABLE[quadrant * 8 + 1];
        } else if (slope > 47615) {
            return ANGLE_TABLE[quadrant * 8 + 2];
        } else if (slope > 21293) {
            return ANGLE_TABLE[quadrant * 8 + 3];
        } else {
            return ANGLE_TABLE[quadrant * 8 + 4];
        }
    }

    /**
     * Returns true if the given world position falls on the visible screen
     * area (with size margin). Handles world wrapping.
     */
    public boolean isOnScreen(int x, int y, int size) {
        // Convert to camera relative position
        int sx = ((x - cameraX) >> 4) - (size >> 1);
        int sy = ((y - cameraY) >> 4) - (size >> 1);

        if (sx < -(mapPixelWidth >> 1)) {
            sx += mapPixelWidth;
        } else if (sx > (mapPixelWidth >> 1)) {
            sx -= mapPixelWidth;
        }

        if (sy < -(mapPixelHeight >> 1)) {
            sy += mapPixelHeight;
        } else if (sy > (mapPixelHeight >> 1)) {
            sy -= mapPixelHeight;
        }

        // The check passes when any part of an object of the given size overlaps the screen, after
        // folding across the world seam.
        return sx > -size && sx < screenWidth && sy > -size && sy < screenHeight;
    }
}
