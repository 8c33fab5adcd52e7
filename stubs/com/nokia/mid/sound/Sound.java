/*
 * Stand-in for the phone's own com.nokia.mid.sound.Sound (Nokia UI API), which no registry
 * serves. The tone player is a device: this plain stand-in has no audio output, but keeps its
 * state as the player does, playing from play() until stop() or release().
 */
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 1;

  private boolean playing = false;

  public Sound(byte[] data, int type) {
  }

  /**
   * SOUND_PLAYING while a clip plays, 0 otherwise.
   */
  public int getState() {
    return playing ? SOUND_PLAYING : 0;
  }

  public void setGain(int gain) {
  }

  public void play(int loop) {
    playing = true;
  }

  public void stop() {
    playing = false;
  }

  public void release() {
    playing = false;
  }
}
