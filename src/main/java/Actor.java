/*
 * Moves one pooled object through a wrapping world whose coordinates are sixteenths of a screen
 * pixel, as the draw offsets (>> 4) show; type -1 marks a free slot. spawn() places type 0 just
 * outside one edge of the camera view, and other types at a given point with a random drift.
 * update() re-steers every few ticks and wraps the position. It uses the visible flag that draw()
 * set on the previous frame to decide whether contact with the player can count. explode() frees
 * the slot and, on a hit, refills free pickup slots with the next type up.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    private final GameScene world;
    public int type;
    public int x, y, velX, velY;
    public int timer;
    public int size;
    public int radius;
    public boolean visible;

    Actor(GameScene w) {
        world=w;
        type=-1;
    }

    void spawn(int pType,int pX,int pY) {
        type = pType;
        world.pickupCount++;
        visible = false;
        timer=0;

        if (pType==0) {
            size=world.spriteSize4;
        } else if (pType==1) {
            size=world.spriteHalf1;
        }else{
            size=world.spriteSize2;
        }
        // Half the sprite size in world units, for example 32 pixels gives 256.
        radius=size<<3;

        if (type == 0) {
            int dir;
            // Type 0 enters through a random one of the four camera edges, half a sprite beyond
            // it, somewhere across the middle half of that edge.
            switch(world.game.randomInt(4)) {
                case 0:
                    x = world.cameraX - (size << 3);
                    y = world.cameraY + (world.screenHeight << 2) + world.game.randomInt(world.screenHeight << 3);
                    dir=4;
                    break;
                case 1:
                    x = world.cameraX + (world.screenWidth << 4) + (size << 3);
                    y = world.cameraY + (world.screenHeight << 2) + world.game.randomInt(world.screenHeight << 3);
                    dir=12;
                    break;
                case 2:
                    x = world.cameraX + (world.screenWidth << 2) + world.game.randomInt(world.screenWidth << 3);
                    y = world.cameraY - (size << 3);
                    dir=8;
                    break;
                default:
                case 3:
                    x = world.cameraX + (world.screenWidth << 2) + world.game.randomInt(world.screenWidth << 3);
                    y = world.cameraY + (world.screenHeight << 4) + (size << 3);
                    dir=0;
                    break;
            }
            // The direction index picks an entry in the 16-step direction tables; the entry
            // shifted right by 3 is the cruising speed.
            velX=GameScene.DIR_DX[dir]>>3;
            velY=GameScene.DIR_DY[dir]>>3;
            if (x>=world.worldWidth){x-=world.worldWidth;}else if (x<0){x+=world.worldWidth;}
            if (y>=world.worldHeight){y-=world.worldHeight;}else if (y<0){y+=world.worldHeight;}
            // spawned at rest; steering in update() builds the velocity up
            velX=0;
            velY=0;
        } else {
            x = pX;
            y = pY;
            // Random drift of -32 up to 31 on each axis.
            velX = -32 + world.game.randomInt(64);
            velY = -32 + world.game.randomInt(64);
        }
    }

    void update() {
        // When the wave is cleared, the object is removed without spawning children or playing a
        // sound.
        if (world.phase==GameScene.PHASE_CLEAR) {
            explode(false);
            return;
        }
        timer--;
        if (timer<=0){
            // Type 0 re-steers every 14 ticks; other types re-steer every 3.
            timer=(type==0)?14:3;
            int dir;
            if (world.randomAim){
                dir=world.game.randomInt(16);
            }else{
                dir=GameScene.angleBetween(x,y,world.posX,world.posY);
                if (world.playerMode==GameScene.MODE_ACTIVE&&world.phase==GameScene.PHASE_PLAY&&world.recoilTimer==0){
                    dir+=-2+world.game.randomInt(5);
                }else{
                    // Adding half of the 16 steps turns the heading away from the player. This
                    // happens whenever the player is not actively playable or is recoiling.
                    dir+=8;
                }
                dir&=15;
            }
            int tX=GameScene.DIR_DX[dir]>>3;
            int tY=GameScene.DIR_DY[dir]>>3;
            // Each re-steer adds a quarter of the cruising speed while the velocity is short of
            // the target or points the other way. For example, a target of 64 with a velocity of
            // -16 gains 16 per re-steer.
            if ((tX>0&&velX<tX)||(tX<0&&velX>tX)){velX+=(GameScene.DIR_DX[dir]>>5);}
            if ((tY>0&&velY<tY)||(tY<0&&velY>tY)){velY+=(GameScene.DIR_DY[dir]>>5);}
        }
        x+=velX;
        y+=velY;

        if (x<0){x+=world.worldWidth;}else if (x>world.worldWidth){x-=world.worldWidth;}
        if (y<0){y+=world.worldHeight;}else if (y>world.worldHeight){y-=world.worldHeight;}
        // Collision only counts during active play, and only for an object drawn on screen last
        // frame.
        if (world.phase!=GameScene.PHASE_PLAY||world.playerMode!=GameScene.MODE_ACTIVE||!visible){return;}
        int tX = world.posX - x;
        if (tX < 0) {
            tX = -tX;
        }
        // The shorter distance around the wrap is used, so with a width of 4096 a gap of 4000
        // counts as 96.
        if (tX > (world.worldWidth >>1)) {
            tX = world.worldWidth - tX;
        }
        int tY = world.posY - y;
        if (tY < 0) {
            tY = - tY;
        }
        if (tY > (world.worldHeight >>1)) {
            tY = world.worldHeight - tY;
        }
        int hitRange=(GameScene.bigRange+radius)>>1;
        if (tX < hitRange && tY < hitRange) {
            explode(true);
            world.takeDamage(25);
        }
    }

    void draw(Graphics g) {
        // The position is converted to pixels and shifted up and left by half the sprite, which
        // centres the sprite on the point.
        int sX = (x - world.cameraX >> 4) - (size >> 1);
        int sY = (y - world.cameraY >> 4) - (size >> 1);
        // Folds the offset into plus or minus half the map so that objects across the wrap seam
        // still show.
        if (sX < -(world.mapPixelWidth >> 1)) {sX += world.mapPixelWidth;} else if (sX > world.mapPixelWidth>>1) {sX -= world.mapPixelWidth;}
        if (sY < -(world.mapPixelHeight >> 1)) {sY += world.mapPixelHeight;} else if (sY > world.mapPixelHeight>>1) {sY -= world.mapPixelHeight;}
        if (sX > -size && sX < world.screenWidth && sY > -size && sY < world.screenHeight) {
            visible = true;
            // The clip leaves one size-square frame of the sheet visible. The image is then offset
            // to choose that frame: the second column for type 0, the fifth column half a sprite
            // up for type 1, and the 23rd column for type 2.
            GameScreen.setClipRect(g,sX, sY, size, size);
            if (type == 0) {
                g.drawImage(world.spriteSheet4, sX - (size *1), sY, 20);
            }else if (type==1){
                g.drawImage(world.spriteSheet1, sX -(size<<2), sY-world.spriteHalf1, 20);
            }else{
                g.drawImage(world.spriteSheet2, sX - (size <<4) - (size *6),sY, 20);
            }
        } else {
            visible = false;
        }
    }
    
    void explode(boolean attack){
        for (int i=0;i<3;i++){
            int e=world.findFreeEffect();
            if (e!=-1){
                // Three debris effects are created, each with a random velocity of -50 up to 49
                // per axis.
                world.effects[e].init(2,x,y,-50+world.game.randomInt(100),-50+world.game.randomInt(100),0);
            }
        }
        if (attack){
            // Types 0 and 1 split into pieces of the next type: type 0 into three and type 1 into
            // two. This happens only while free pickup slots remain.
            if (type<2){
                int p=world.findFreePickup();
                if (p!=-1){
                    world.pickups[p].spawn(type+1,x,y);
                }
                p=world.findFreePickup();
                if (p!=-1){
                    world.pickups[p].spawn(type+1,x,y);
                }
                if (type==0){
                    p=world.findFreePickup();
                    if (p!=-1){
                        world.pickups[p].spawn(type+1,x,y);
                    }
                }
            }
            world.sound.playSound(SoundManager.sfxExplosion,75,1);
        }
        type=-1;
        // Balances the increment made in spawn().
        world.pickupCount--;
    }
    
}
