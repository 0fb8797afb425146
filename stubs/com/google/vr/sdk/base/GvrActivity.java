/*
 * Stand-in for the Cardboard SDK's GvrActivity (the SDK drives a headset device and is not served
 * here). It shows the GvrView it is given and lets the sketch override the trigger.
 */
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {
  private GvrView gvrView;

  /**
   * scanForCardboard is ignored in this stub, whereas the SDK's activity uses it to decide whether
   * to scan for a viewer.
   */
  public void setGvrView(GvrView gvrView, boolean scanForCardboard) {
    this.gvrView = gvrView;
    setContentView(gvrView);
  }

  public GvrView getGvrView() {
    return gvrView;
  }

  // called when the Cardboard trigger is pressed
  public void onCardboardTrigger() {
  }
}
