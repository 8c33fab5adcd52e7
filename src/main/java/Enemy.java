import javax.microedition.lcdui.Graphics;

public class Enemy {
  private GameScene world;
  public int kind, x, y, vx, vy, size, hitRadius;
  public boolean visible;
  public Enemy(GameScene game)
  {
    world = game;
    kind = -1;
  }
  /**
   * Every spawn adds to enemyCount and die removes one, so each spawn needs exactly one die.
   */
  void spawn(int type2, int x2, int y2, int dir)
  {
    kind = type2;
    world.enemyCount++;
    visible = false;
    // (-1, -1) spawns at a random point at least one screen width and height past the camera,
    // wrapped into the world. worldWidth and worldHeight must exceed the screen size times 16 so
    // the randomInt argument stays positive.
    if(x2 == -1 && y2 == -1)
    {
      x = world.cameraX + (world.screenWidth << 4) + GameScreen.randomInt(world.worldWidth - (world.screenWidth << 4));
      y = world.cameraY + (world.screenHeight << 4) + GameScreen.randomInt(world.worldHeight - (world.screenHeight << 4));
      if(x > world.worldWidth)
        x -= world.worldWidth;
      if(y > world.worldHeight)
        y -= world.worldHeight;
    }
    else
    {
      x = x2;
      y = y2;
    }
    // The divisor is 6..14, and a larger divisor means a slower enemy. The enemy then starts four
    // steps ahead along its direction.
    int speed = 6 + GameScreen.randomInt(9);
    vx = GameScene.DIR_DX[dir] / speed;
    vy = GameScene.DIR_DY[dir] / speed;
    x += vx << 2;
    y += vy << 2;
    if(x < 0)
      x += world.worldWidth;
    else
    if(x > world.worldWidth)
      x -= world.worldWidth;
    if(y < 0)
      y += world.worldHeight;
    else
    if(y > world.worldHeight)
      y -= world.worldHeight;
    if(kind == 0)
      size = world.spriteSize4;
    else if(kind == 1)
      size = world.spriteHalf1;
    else
      size = world.spriteSize2;
    // hitRadius is size times 12, three quarters of the sprite side in 1/16 pixel. Size 16 gives 192.
    hitRadius = (size << 4) - (size << 2);
  }
  void move()
  {
    x += vx;
    y += vy;
    if(x < 0)
      x += world.worldWidth;
    else
    if(x > world.worldWidth)
      x -= world.worldWidth;
    if(y < 0)
      y += world.worldHeight;
    else
    if(y > world.worldHeight)
      y -= world.worldHeight;
    // visible comes from the last draw, so only an on-screen enemy is attacked.
    if(world.phase == GameScene.PHASE_PLAY && world.playerMode == GameScene.MODE_ACTIVE && visible && isNear())
      world.attackEnemy(this);
  }
  void draw(Graphics g)
  {
    int px = (x - world.cameraX >> 4) - (size >> 1);
    int py = (y - world.cameraY >> 4) - (size >> 1);
    if(px < -(world.mapPixelWidth >> 1))
      px += world.mapPixelWidth;
    else
    if(px > world.mapPixelWidth >> 1)
      px -= world.mapPixelWidth;
    if(py < -(world.mapPixelHeight >> 1))
      py += world.mapPixelHeight;
    else
    if(py > world.mapPixelHeight >> 1)
      py -= world.mapPixelHeight;
    if(px <= -size || px >= world.screenWidth || py <= -size || py >= world.screenHeight)
    {
      visible = false;
      return;
    }
    visible = true;
    GameScreen.setClipRect(g, px, py, size, size);
    if(kind == 0)
      g.drawImage(world.spriteSheet4, px, py, 20);
    else if(kind == 1)
      g.drawImage(world.spriteSheet1, px - size * 3, py - world.spriteHalf1, 20);
    else
      g.drawImage(world.spriteSheet2, px - size * 23, py, 20);
  }
  void die(boolean blowup) {
    // Debris count is 5 - kind: 5, 4 or 3. kind is cleared only after this loop because the count
    // reads it.
    for(int i = 0; i < 5 - kind; i++)
    {
      int num = world.findFreeEffect();
      if(num != -1)
        world.effects[num].init(2, x, y, -50 + GameScreen.randomInt(100), -50 + GameScreen.randomInt(100), 0);
    }
    world.sound.playSound(SoundManager.sfxAsteroid, 127, 1);
    kind = -1;
    world.enemyCount--;
    // On a blowup, half the time a bubble is tried. The marker effect appears only if spawnBubble
    // reports success.
    if(blowup && GameScreen.randomInt(2) == 1 && world.spawnBubble(x, y)) {
      int num = world.findFreeEffect();
      if(num != -1)
        world.effects[num].init(0, x, y, 0, 0, 8);
    }
  }
  boolean isNear()
  {int u = 0, v = 0;
    // Distance on each axis is taken the short way round the wrapped world, and the test is a
    // square box. + binds before >>, so the limit is half of bigRange + hitRadius.
    if((u = world.posX - x) < 0) u = -u;
    if(u > world.worldWidth >> 1) u = world.worldWidth - u; if((v = world.posY - y) < 0)
      v = -v;
    if(v > world.worldHeight >> 1) v = world.worldHeight - v;
    if(u < (world.bigRange + hitRadius >> 1) && v < (world.bigRange + hitRadius >> 1)) return true;
    else return false;
  }
}
