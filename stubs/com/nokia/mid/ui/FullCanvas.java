/*
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas (Nokia UI API), which no registry
 * serves: a Canvas that takes the whole screen, so getWidth() and getHeight() give the full
 * display and the host draws no soft-key bar. The soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
