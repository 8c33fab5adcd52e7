/*
 * Simulates one pooled shot that the scene launches, moves, draws and frees, with state picking
 * its kind: 0 and 1 are fast small shots, while 2 and 3 are slower large shots that coast to a
 * stop, and 3 also homes. Each tick, update moves the shot and wraps it on the toroidal world,
 * then tests in turn the player, the AI target, pickups and enemies, and the first hit frees it.
 * launch and deactivate raise and lower the scene's shared shot counters, so they must pair up.
 * draw also frees the shot once it leaves the screen.
 */
import javax.microedition.lcdui.Graphics;

public class Asteroid {

  public int state;    // -1 when inactive
  public int x, y;     // current position
  public int dx, dy;   // velocity
  public int timer;    // countdown; state 3 homes in once it reaches zero
  /**
   * Sprite edge in pixels; launch copies it from one of the scene's two sprite sizes.
   */
  public int size;     // image size
  /**
   * World units are pixels shifted left by four, so this is size times 16; a size of 8 gives a
   * radius of 128.
   */
  public int radius;   // collision size in world units
  
  /**
   * Scene that owns the direction tables, counters, pools, camera and score that this shot reads
   * and updates.
   */
  private final GameScene world;

  //==============================================
  
  Asteroid(GameScene world) {
    this.world = world;
    // Starts inactive so the scene's pool can hand it out through launch.
    state = -1;
  }
  
  /**
   * Picks speed and start point by kind. States 0 and 1 take 3/8 and 2/5 of the direction vector
   * and start one step ahead of the shooter; with DIR_DX 80, state 0 gives 20 + 10 = 30 and state
   * 1 gives 160 / 5 = 32. States 2 and 3 take one eighth and start eight steps out, about one
   * whole direction vector away. Their timer of 29 makes state 3 fly straight for 29 ticks before
   * homing.
   */
  void launch(int state, int x, int y, int angle) {
    this.state = state;
    world.playerShooting += 1;
    if (state < 2) {
      if (state == 0) {
        dx = (GameScene.DIR_DX[angle] >> 2) + (GameScene.DIR_DX[angle] >> 3);
        dy = (GameScene.DIR_DY[angle] >> 2) + (GameScene.DIR_DY[angle] >> 3);
      }
      else {
        dx = (GameScene.DIR_DX[angle] << 1) / 5;
        dy = (GameScene.DIR_DY[angle] << 1) / 5;
      }
      this.x = x + dx;
      this.y = y + dy;
      timer = 0;
      size = world.spriteSize3;
    }
    else {
      // Only the large kinds are counted here, matching the state >= 2 check in deactivate.
      world.bulletsFired += 1;
      dx = GameScene.DIR_DX[angle] >> 3;
      dy = GameScene.DIR_DY[angle] >> 3;
      this.x = x + (dx << 3);
      this.y = y + (dy << 3);
      timer = 29;
      size = world.spriteSize2;
    }
    radius = size << 4;
  }
  
  /**
   * Undoes the counter increments made by launch, then frees the slot for reuse.
   */
  void deactivate() {
    if (state >= 2) {
      world.bulletsFired -= 1;
    }
    world.playerShooting -= 1;
    state = -1;
  }

  //==============================================
  
  void update() {
    //.. update position ..
    if (timer > 0) {
      // While the timer runs, state 3 flies straight; once the timer reaches zero, it steers every
      // tick.
      timer -= 1;
    }
    else if (state == 3) {
      steer();
    }
    x += dx;
    y += dy;
    // Large shots lose one unit of speed per axis per tick until that axis reaches zero, so they
    // coast to a stop; small shots keep a constant speed.
    if (state >= 2) {
      if (dx > 0) {
        dx -= 1;
      }
      else if (dx < 0) {
        dx += 1;
      }
      if (dy > 0) {
        dy -= 1;
      }
      else if (dy < 0) {
        dy += 1;
      }
    }
    
    // Wraps a single overshoot, which is enough while speeds stay below the world size.
    if (x < 0) {
      x += world.worldWidth;
    }
    else if (x > world.worldWidth) {
      x -= world.worldWidth;
    }
    if (y < 0) {
      y += world.worldHeight;
    }
    else if (y > world.worldHeight) {
      y -= world.worldHeight;
    }
    
    //.. react to objects ..
    if (state != 1 && world.phase == GameScene.PHASE_PLAY && world.playerMode == GameScene.MODE_ACTIVE && nearPlayer()) {
      if (state == 0) {
        world.takeDamage(25);
      }
      else {
        world.takeDamage(50);
      }
      deactivate();
      return;
    }
    
    // Only states 1 to 3 can score on the AI target or on pickups; state 0 goes straight to the
    // enemy test.
    if (state != 0) {
      if (world.aiState != -1 && nearTarget()) {
        world.score += GameScene.AI_BONUS[world.aiState];
        world.explode(true);
        deactivate();
        return;
      }
      
      // hitPickup frees the shot and returns true on a hit, so the enemy test is skipped.
      if (world.pickupCount > 0 && hitPickup()) {
        return;
      }
    }
    
    if (hitAsteroid()) {
      return;
    }
  }
  
  void draw(Graphics g) {
    // Subtraction runs before the shift, so the camera offset is taken in world units, then turned
    // into pixels; taking half the sprite makes x, y the sprite's center.
    int drawX = (x - world.cameraX >> 4) - (size >> 1);
    int drawY = (y - world.cameraY >> 4) - (size >> 1);
    // Chooses the nearest wrapped copy: an offset beyond half the map in pixels moves by one map
    // width, so a shot just across the seam is drawn next to the camera.
    if (drawX < -(world.mapPixelWidth >> 1)) {
      drawX += world.mapPixelWidth;
    }
    else if (drawX > world.mapPixelWidth >> 1) {
      drawX -= world.mapPixelWidth;
    }
    if (drawY < -(world.mapPixelHeight >> 1)) {
      drawY += world.mapPixelHeight;
    }
    else if (drawY > world.mapPixelHeight >> 1) {
      drawY -= world.mapPixelHeight;
    }
    // Drawn if any part overlaps the screen; otherwise the shot is freed, so leaving the screen
    // ends every shot.
    if (drawX > -(size) && drawX < world.screenWidth
     && drawY > -(size) && drawY < world.screenHeight) {
      //.. draw if partly visible ..
      g.setClip(drawX, drawY, size, size);
      // The clip shows one frame, and the sheet is shifted left by the frame index times size.
      // States 0 and 1 use frames 2 and 3 of sheet 3, and states 2 and 3 use frames 5 and 6 of
      // sheet 2.
      if (state < 2) {
        g.drawImage(world.spriteSheet3, drawX - (size * (2 + state)), drawY, Graphics.LEFT | Graphics.TOP);
      }
      else {
        g.drawImage(world.spriteSheet2, drawX - (size * (3 + state)), drawY, Graphics.LEFT | Graphics.TOP);
      }
    }
    else {
      //.. deactivate once off screen ..
      deactivate();
    }
  }

  //==============================================

  void steer() {
    // Finds the nearest candidate among live enemies, live pickups, the AI target and the active
    // player, measuring each as the wrapped |dx| + |dy|. Only a strictly smaller distance replaces
    // the best, so a tie keeps the candidate checked first, in that order.
    int attractX = 0, attractY = 0;
    // If no candidate exists, 999999 stays and never passes the 768 limit, so the velocity is left
    // unchanged.
    int attractDist = 999999, ax, ay;
    for (int i = 0; i < GameScene.MAX_ENEMIES; i++) {
      if (world.enemies[i].kind != -1) {
        ax = world.enemies[i].x - x;
        if (ax < 0) {
          ax = 0 - ax;
        }
        // Takes the short way across the seam: in a world 4096 wide, a gap of 3000 counts as 1096.
        if (ax > world.worldWidth >> 1) {
          ax = world.worldWidth - ax;
        }
        ay = world.enemies[i].y - y;
        if (ay < 0) {
          ay = 0 - ay;
        }
        if (ay > world.worldHeight >> 1) {
          ay = world.worldHeight - ay;
        }
        if (ax + ay < attractDist) {
          attractDist = ax + ay;
          attractX = world.enemies[i].x;
          attractY = world.enemies[i].y;
        }
      }
    }
    for (int i = 0; i < GameScene.MAX_PICKUPS; i++) {
      if (world.pickups[i].type != -1) {
        ax = world.pickups[i].x - x;
        if (ax < 0) {
          ax = 0 - ax;
        }
        if (ax > world.worldWidth >> 1) {
          ax = world.worldWidth - ax;
        }
        ay = world.pickups[i].y - y;
        if (ay < 0) {
          ay = 0 - ay;
        }
        if (ay > world.worldHeight >> 1) {
          ay = world.worldHeight - ay;
        }
        if (ax + ay < attractDist) {
          attractDist = ax + ay;
          attractX = world.pickups[i].x;
          attractY = world.pickups[i].y;
        }
      }
    }
    if (world.aiState != -1) {
      ax = world.targetX - x;
      if (ax < 0) {
        ax = 0 - ax;
      }
      if (ax > world.worldWidth >> 1) {
        ax = world.worldWidth - ax;
      }
      ay = world.targetY - y;
      if (ay < 0) {
        ay = 0 - ay;
      }
      if (ay > world.worldHeight >> 1) {
        ay = world.worldHeight - ay;
      }
      if (ax + ay < attractDist) {
        attractDist = ax + ay;
        attractX = world.targetX;
        attractY = world.targetY;
      }
    }
    // The player is a candidate only while the ship is active.
    if (world.playerMode == GameScene.MODE_ACTIVE) {
      ax = world.posX - x;
      if (ax < 0) {
        ax = 0 - ax;
      }
      if (ax > world.worldWidth >> 1) {
        ax = world.worldWidth - ax;
      }
      ay = world.posY - y;
      if (ay < 0) {
        ay = 0 - ay;
      }
      if (ay > world.worldHeight >> 1) {
        ay = world.worldHeight - ay;
      }
      if (ax + ay < attractDist) {
        attractDist = ax + ay;
        attractX = world.posX;
        attractY = world.posY;
      }
    }
    // Within 768 units, each axis gains 1/32 of the direction vector per tick while its speed
    // toward the candidate is below 1/8 of that vector. The shot therefore turns gradually, and
    // the push from homing stays capped.
    if (attractDist < 768) {
      int angle = GameScene.angleBetween(x, y, attractX, attractY);
      ax = GameScene.DIR_DX[angle] >> 3;
      ay = GameScene.DIR_DY[angle] >> 3;
      if ((ax > 0 && dx < ax) || (ax < 0 && dx > ax)) {
        dx += GameScene.DIR_DX[angle] >> 5;
      }
      if ((ay > 0 && dy < ay) || (ay < 0 && dy > ay)) {
        dy += GameScene.DIR_DY[angle] >> 5;
      }
    }
  }

  /**
   * Box test on the wrapped gap along each axis: a hit needs both gaps below half of bigRange +
   * radius, so bigRange 256 with radius 128 gives a limit of 192.
   */
  boolean nearPlayer() {
    int rx = world.posX - x;
    if (rx < 0) {
      rx = 0 - rx;
    }
    if (rx > world.worldWidth >> 1) {
      rx = world.worldWidth - rx;
    }
    int ry = world.posY - y;
    if (ry < 0) {
      ry = 0 - ry;
    }
    if (ry > world.worldHeight >> 1) {
      ry = world.worldHeight - ry;
    }
    if (rx < (GameScene.bigRange + radius) >> 1 && ry < (GameScene.bigRange + radius) >> 1) {
      return true;
    }
    return false;
  }

  /**
   * Same box test, with half of spriteSpan plus the full radius as the limit.
   */
  boolean nearTarget() {
    int rx = world.targetX - x;
    if (rx < 0) {
      rx = 0 - rx;
    }
    if (rx > world.worldWidth >> 1) {
      rx = world.worldWidth - rx;
    }
    int ry = world.targetY - y;
    if (ry < 0) {
      ry = 0 - ry;
    }
    if (ry > world.worldHeight >> 1) {
      ry = world.worldHeight - ry;
    }
    if (rx < (world.spriteSpan + (radius << 1)) >> 1 && ry < (world.spriteSpan + (radius << 1)) >> 1) {
      return true;
    }
    return false;
  }

  /**
   * Tests live enemies in slot order and handles only the first overlap. Kinds 0 and 1 first split
   * into two of the next kind at the enemy's spot; a child is skipped when findFreeEnemy returns
   * -1. State 0 removes the enemy through die(false) with no score, and other states add the
   * enemy's ENEMY_SCORES entry and call die(true).
   */
  boolean hitAsteroid() {
    // These locals hide the velocity fields, so the collision maths never changes the shot's
    // motion.
    int dx, dy;
    for (int i = 0; i < GameScene.MAX_ENEMIES; i++) {
      if (world.enemies[i].kind != -1) {
        dx = world.enemies[i].x - x;
        if (dx < 0) {
          dx = 0 - dx;
        }
        if (dx > world.worldWidth >> 1) {
          dx = world.worldWidth - dx;
        }
        dy = world.enemies[i].y - y;
        if (dy < 0) {
          dy = 0 - dy;
        }
        if (dy > world.worldHeight >> 1) {
          dy = world.worldHeight - dy;
        }
        if (dx < (world.enemies[i].hitRadius + (radius << 1)) >> 1 && dy < (world.enemies[i].hitRadius + (radius << 1)) >> 1) {
          if (world.enemies[i].kind < 2) {
            //.. spawn two new asteroids ..
            int child = world.findFreeEnemy();
            int angle = GameScreen.randomInt(16);
            if (child != -1) {
              world.enemies[child].spawn(world.enemies[i].kind + 1, world.enemies[i].x, world.enemies[i].y, angle);
            }
            child = world.findFreeEnemy();
            // Addition binds tighter than the mask, so the sum is wrapped into 0 to 15 before it
            // is used as an angle.
            angle = 4 + GameScreen.randomInt(9) & 0xf;
            if (child != -1) {
              world.enemies[child].spawn(world.enemies[i].kind + 1, world.enemies[i].x, world.enemies[i].y, angle);
            }
          }
          if (state == 0) {
            world.enemies[i].die(false);
          }
          else {
            world.score += GameScene.ENEMY_SCORES[world.enemies[i].kind];
            world.enemies[i].die(true);
          }
          deactivate();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The first live pickup that overlaps, by the same box test with the pickup's radius, adds
   * ITEM_BONUS for its type, explodes, and frees the shot.
   */
  boolean hitPickup() {
    int dx, dy;
    for (int i = 0; i < GameScene.MAX_PICKUPS; i++) {
      if (world.pickups[i].type != -1) {
        dx = world.pickups[i].x - x;
        if (dx < 0) {
          dx = 0 - dx;
        }
        if (dx > world.worldWidth >> 1) {
          dx = world.worldWidth - dx;
        }
        dy = world.pickups[i].y - y;
        if (dy < 0) {
          dy = 0 - dy;
        }
        if (dy > world.worldHeight >> 1) {
          dy = world.worldHeight - dy;
        }
        if (dx < (world.pickups[i].radius + (radius << 1)) >> 1 && dy < (world.pickups[i].radius + (radius << 1)) >> 1) {
          world.score += GameScene.ITEM_BONUS[world.pickups[i].type];
          world.pickups[i].explode(true);
          deactivate();
          return true;
        }
      }
    }
    return false;
  }
}
