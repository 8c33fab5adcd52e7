/*
 * Stand-in for the phone's own com.nokia.mid.ui.DeviceControl (Nokia UI API), which no registry
 * serves. The vibrator is a device: this plain stand-in has no motor to drive, and only keeps
 * whether it was told to vibrate.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  private static boolean vibrating = false;

  private DeviceControl() {
  }

  public static void startVibra(int freq, long duration) {
    vibrating = true;
  }

  public static void stopVibra() {
    vibrating = false;
  }
}
