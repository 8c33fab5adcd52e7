/*
 * Stand-in for the phone's own com.nokia.mid.ui.DeviceControl (Nokia UI API), which no registry
 * serves. The vibrator is a device: this plain stand-in has no motor to drive.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  private DeviceControl() {
  }

  public static void startVibra(int freq, long duration) {
  }

  public static void stopVibra() {
  }
}
