/*
 * Holds one short-lived effect sprite in the wrapped world, with positions in 1/16 pixel. init
 * fills a slot and picks the sprite side from type. update moves the sprite with wraparound and
 * advances the frame. draw maps it to the screen the short way round the world and draws one cell
 * of a strip. type -1 marks a free slot, and update sets it once the animation or life runs out.
 */
import javax.microedition.lcdui.Graphics;

public class Particle {
  private final GameScene world;
  public int type;
  public int x, y, dx, dy, frame, frameStep, life;
  private int size;
  Particle(GameScene game) { world = game;
    type = -1;
  }
  void init(int type2, int x2, int y2, int dx2, int dy2, int step)
  {
    type = type2;
    x = x2;
    y = y2;
    dx = dx2;
    dy = dy2;
    frame = 0;
    frameStep = step;
    // life falls by one per update, so a particle is freed on its 13th update at the latest.
    life = 12;
    if(type == 0) size = world.spriteHalf1;
    else if(type == 1) size = world.spriteSize2;
    else {
      size = world.spriteSize3;
      if(type == 3) frame = 1;
    } }
  void update()
  {
    if(dx != 0 || dy != 0)
    {
      x += dx;
      y += dy;
      if(x < 0) x += world.worldWidth;
      else if(x > world.worldWidth) x -= world.worldWidth;
      if(y < 0) y += world.worldHeight;
      else if(y > world.worldHeight) y -= world.worldHeight;
    }
    frame += frameStep;
    if(type == 0) { if(frame >> 4 >= 4) type = -1; }
    else if(type == 1) { if(frame >> 4 >= 3) type = -1; } if(--life < 0) type = -1;
  }
  void draw(Graphics g)
  {
    int px = (x - world.cameraX >> 4) - (size >> 1);
    int py = (y - world.cameraY >> 4) - (size >> 1);
    if(px < -(world.mapPixelWidth >> 1)) {
      px += world.mapPixelWidth;
    }
    else if(px > world.mapPixelWidth >> 1)
      px -= world.mapPixelWidth;
    if(py < -(world.mapPixelHeight >> 1))
      py += world.mapPixelHeight;
    else
    if(py > world.mapPixelHeight >> 1)
      py -= world.mapPixelHeight;
    if(px <= -size || px >= world.screenWidth || py <= -size || py >= world.screenHeight)
      return;
    GameScreen.setClipRect(g, px, py, size, size);
    // Types 0 and 1 pick the cell from frame/16; other types use frame itself as the cell index.
    if(type == 0)
      g.drawImage(world.spriteSheet1, px - size * (5 + (frame >> 4)), py - world.spriteHalf1, 20);
    else
      if(type == 1)
        g.drawImage(world.spriteSheet2, px - size * (19 + (frame >> 4)), py, 20);
      else
        g.drawImage(world.spriteSheet3, px - size * frame, py, 20);
  }
}
