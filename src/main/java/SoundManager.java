/*
 * Plays short tone clips through Nokia Sound objects and drives the vibrator through
 * DeviceControl. The clip table, the priority table and the sfx constants must share one order.
 * loadSounds() has to run before anything plays, and nothing plays until resume() clears the
 * stopped flag. Only one clip is active at a time, and a request replaces the current clip only
 * when its priority is at least as high. pause() silences sound and vibration, and releaseSounds()
 * frees every Sound object. The Sound array and the current index are static, so all instances
 * share them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundManager {
    private GameScreen game;

    //play/vibration vars
    private volatile boolean stopped=true;
    /**
     * Index of the clip started last, or -1 after stopSound() or a playback error.
     */
    private static int playingIndex=-1;
    /**
     * Null until loadSounds() runs and again after releaseSounds(); playSound() and stopSound()
     * check for that.
     */
    private static Sound[]sounds=null;
    /**
     * Priority of the clip started last, compared against each new request in playSound().
     */
    private volatile int playingPriority=0;
    
    /**
     * Each clip is a tone-format byte sequence handed to Sound with FORMAT_TONE.
     */
    public static final byte[]clipShoot=new byte[]{2,74,58,64,4,0,19,34,-78,52,57,67,84,51,67,20,65,58,0,0};
    public static final byte[]clipAsteroid=new byte[]{2,74,58,64,4,0,13,32,-125,-108,53,67,52,45,64,0};
    public static final byte[]clipEnemyShot=new byte[]{2,74,58,64,4,0,21,34,-94,-108,73,-54,23,-95,42,32,-51,9,80,0};
    public static final byte[]clipMultiShot=new byte[]{2,74,58,64,4,0,13,32,-125,-108,53,67,52,45,64,0};
    public static final byte[]clipExplosion=new byte[]{2,74,58,64,4,0,35,28,-94,52,73,-54,26,-95,-118,22,-95,90,19,-95,26,32,-27,13,80,-59,11,80,-83,0,0};
    public static final byte[]clipBonus=new byte[]{2,74,58,64,4,0,49,28,70,-120,49,68,-108,-95,26,23,-95,74,26,-95,122,40,-115,18,106,-118,41,66,-76,45,66,-12,49,67,52,53,67,116,0};
    public static final byte[]clipBurst=new byte[]{2,74,58,64,4,0,65,28,-126,116,41,66,-76,45,66,-12,49,67,52,53,67,116,57,67,52,53,67,116,57,67,52,53,67,116,57,67,52,53,67,116,57,67,52,53,67,116,57,67,52,53,67,116,57,64,0};
    public static final byte[]clipRing=new byte[]{2,74,58,64,4,0,81,28,-77,20,43,66,84,81,-70,23,-94,-52,80,-83,9,81,70,-24,94,-117,49,66,-76,37,69,27,-95,122,44,-59,10,-48,-107,20,110,-122,40,86,-124,-88,-109,116,49,66,-76,37,68,27,-95,-118,21,-96,0};
    public static final byte[]clipHit=new byte[]{2,74,58,64,4,0,9,28,70,-120,35,64,0};
    public static final byte[]clipMenuTune=new byte[]{2,74,58,64,4,1,-1,16,90,8,55,84,-106,-87,42,-96,-35,82,110,-91,-22,82,-91,-22,82,-92,106,82,-92,106,-125,85,73,74,-111,-86,13,85,37,-86,74,-88,55,84,-106,-87,42,-96,-35,84,90,-92,-86,-109,117,81,42,-92,-35,75,84,-35,75,-44,-91,77,-44,-67,74,85,69,42,70,-87,51,85,17,-86,76,-44,-91,76,-44,-75,73,84,-51,75,84,-107,84,74,-87,55,82,-11,55,82,-11,41,85,20,-87,26,-92,-51,84,70,-87,51,82,-43,81,106,-110,-86,77,-43,68,-86,-109,117,47,85,23,-87,74,-111,-87,74,-111,-86,76,-43,70,106,90,-92,-86,90,-92,-86,-109,53,81,106,-110,-86,77,-43,68,-86,-109,117,45,85,18,-86,77,-44,-67,77,-44,-67,73,84,-35,75,-44,-91,75,-44,-91,80,110,-87,47,82,-107,65,-102,-92,-67,74,84,-115,75,-44,-75,73,84,-75,73,85,6,106,-110,85,65,-70,-105,-86,73,85,6,106,94,-87,35,84,25,-87,106,-92,-107,80,102,-91,-86,102,-91,-86,74,-90,106,90,-92,-86,102,-91,-86,78,-90,106,90,-92,-22,114,-91,-86,78,-90,-22,90,-92,-22,102,-91,-22,82,-90,-22,94,-91,42,110,-91,-22,82,-87,35,84,23,-87,74,-92,-99,80,94,-91,42,-110,-107,65,-70,-105,-86,74,85,7,42,90,-87,41,84,27,-87,106,-92,-99,80,110,-91,-22,-110,-107,65,-70,-105,-87,-70,-105,-87,74,-101,-87,122,-108,-87,-70,-104,-87,90,-101,-87,-118,-107,-86,73,85,6,42,86,-87,35,84,24,-88,0};
    public static final byte[]clipGameOver=new byte[]{2,74,58,64,4,0,77,24,-78,-76,41,66,116,37,66,-76,41,66,116,37,66,-76,41,66,116,37,66,-76,41,66,116,37,66,52,81,-54,27,-95,-86,17,-94,78,80,-35,13,80,-51,12,80,-67,11,80,-83,10,80,-99,9,81,5,-112,0};
    public static final byte[]clipWaveCleared=new byte[]{2,74,58,64,4,0,-127,24,-93,-108,47,66,-108,65,122,16,-94,-117,-48,-91,18,114,-120,57,69,23,-95,74,36,-27,16,114,-118,47,66,-108,73,-54,32,-27,20,94,-123,40,-109,-108,65,-54,40,-67,10,81,39,40,-125,-108,81,122,20,-94,78,81,7,40,-94,-12,41,68,-100,-94,14,81,69,-24,82,-119,57,68,28,-96,0};
    /**
     * Indexed by the sfx constants below. clipExplosion appears twice, so sfxDeath (4) and
     * sfxExplosion (5) play the same tune.
     */
    private static final byte[][]clipTable=new byte[][]{clipShoot,clipAsteroid,clipEnemyShot,clipMultiShot,
    clipExplosion,clipExplosion,clipBonus,clipBurst,clipRing,clipHit,clipMenuTune,clipGameOver,clipWaveCleared};
    /**
     * Same order as clipTable. A higher value wins and equal values interrupt, so sfxMenuTune,
     * sfxGameOver and sfxWaveCleared (20) cut off every other clip.
     */
    private static final byte[]clipPriorities=new byte[]{5,5,5,5,8,5,5,5,5,5,20,20,20};
    /**
     * Each constant takes the current count and then increments it, so the sfx values run from 0
     * to 12 in declaration order and the count ends at 13, which sizes the Sound array. A new
     * sound needs its clip and priority added at the matching position in both tables.
     */
    private static byte soundCount=0;
    public static final byte sfxShoot=soundCount++;
    public static final byte sfxAsteroid=soundCount++;
    public static final byte sfxEnemyShot=soundCount++;
    public static final byte sfxMultiShot=soundCount++;
    public static final byte sfxDeath=soundCount++;
    public static final byte sfxExplosion=soundCount++;
    public static final byte sfxBonus=soundCount++;
    public static final byte sfxBurst=soundCount++;
    public static final byte sfxRing=soundCount++;
    public static final byte sfxHit=soundCount++;
    public static final byte sfxMenuTune=soundCount++;
    public static final byte sfxGameOver=soundCount++;
    public static final byte sfxWaveCleared=soundCount++;

    SoundManager(GameScreen game) {
        this.game=game;
    }

    public void onStart(){
    }
    
    /**
     * The flag is volatile, and writes go through this synchronized setter so that other threads
     * see the change.
     */
    private synchronized void setStopped(boolean stop){
        stopped=stop;
    }

    void pause() {
        // The stopped flag is set first, so that no new clip can start while the current one is
        // being stopped.
        setStopped(true);
        stopSound();
        stopVibration();
    }

    void resume() {
        setStopped(false);
    }

    public boolean canPlaySound() {
        return true;
    }
    
    //Audio
    
    public void loadSounds() {
        // An existing array is reused; each slot gets a new Sound built from clipTable at the same
        // index.
        if (sounds==null){sounds=new Sound[soundCount];}
        for (int i=0;i<soundCount;i++){
            sounds[i]=new Sound(clipTable[i],Sound.FORMAT_TONE);
        }
    }

    public void releaseSounds(){
        if (sounds!=null){
            // The current clip is stopped before any Sound is released.
            stopSound();
            for (int i=0;i<soundCount;i++){
                sounds[i].release();
                sounds[i]=null;
            }
            sounds=null;
        }
    }
    
    public void playSound(byte index, int gain, int time) {
        // Stays silent until resume() clears stopped, which starts true, and while
        // game.soundOn is false.
        if (sounds==null||stopped||!game.soundOn){return;}
        try{
          // When nothing was started, or the last clip has finished, the new clip plays at once.
          // Otherwise priorities decide: an explosion (5) cuts off a shot (5), but a shot is
          // ignored while the death clip (8) is still playing.
          if ((playingIndex==-1)||(sounds[playingIndex].getState()!=Sound.SOUND_PLAYING)){
              playingIndex=index;
              sounds[index].setGain(gain);
              sounds[index].play(time);
              playingPriority=clipPriorities[index];
          }else{
              //Interrupt only if the new sound's priority is at least the current one
              if (clipPriorities[index]>=playingPriority){
                  // The old clip is stopped before the shared index moves on, so only one Sound
                  // plays.
                  sounds[playingIndex].stop();
                  playingIndex=index;
                  sounds[playingIndex].setGain(gain);
                  sounds[playingIndex].play(time);
                  playingPriority=clipPriorities[index];
              }
          }
        }catch(Exception e){
            // After any playback exception the state is reset, so the next request starts as
            // though nothing were playing.
            playingIndex=-1;
            playingPriority=0;
        }
    }
    
    public void stopSound() {
        if (sounds != null) {
            // playingPriority is left as it is, because playSound() treats index -1 as idle no
            // matter what the priority is.
            if (playingIndex != -1) {
                sounds[playingIndex].stop();
                playingIndex = -1;
            }
        }
    }

    public boolean isPlaying() {
        // Reports true only for a clip that was started and that the device still reports as
        // playing.
        if (sounds != null && playingIndex != -1 && sounds[playingIndex].getState() == Sound.SOUND_PLAYING) {
            return true;
        }
        return false;
    }

    //Vibration
    
    public boolean canVibrate(){
        return false;
    }
    
    void vibrate(int freq,int duration) {
        // Vibrates only when game.vibrationOn is true. Device errors are swallowed.
        if (game.vibrationOn){
            try {
                // The frequency and duration go straight to the device call.
                DeviceControl.startVibra(freq,duration);
            }catch(Exception e){}
        }
    }
    
    public void stopVibration(){
        // Runs whatever the vibration setting is, so pause() always stops any ongoing vibration.
        DeviceControl.stopVibra();
    }
    
}
