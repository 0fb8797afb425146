/*
 * Stand-in for the Cardboard SDK's GvrView (the headset's stereo view and head tracker; the SDK is
 * not served here). It holds the head pose that the phone's sensors would report, and a tap that
 * the view's OnTouchListener leaves unconsumed pulls the Cardboard trigger.
 */
package com.google.vr.sdk.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class GvrView extends View {
  private final float[] pose = {0, 0, 0, 1};
  private boolean transitionView;
  private Runnable transitionViewDone;

  public GvrView(Context context) {
    super(context);
  }

  /**
   * These setters do nothing here, whereas the SDK's GvrView changes its lens distortion and head
   * model with them.
   */
  public void setDistortionCorrectionEnabled(boolean enabled) {
  }

  public void setNeckModelEnabled(boolean enabled) {
  }

  public void setTransitionViewEnabled(boolean enabled) {
    transitionView = enabled;
  }

  public void setOnTransitionViewDoneListener(Runnable listener) {
    transitionViewDone = listener;
  }

  /**
   * A fresh empty object on each call, without the SDK's lens or screen values.
   */
  public GvrViewerParams getGvrViewerParams() {
    return new GvrViewerParams();
  }

  public ScreenParams getScreenParams() {
    return new ScreenParams();
  }

  public void shutdown() {
  }

  /** Sets the head pose as the sensors report it: a rotation quaternion x, y, z, w. */
  public synchronized void setHeadRotation(float x, float y, float z, float w) {
    pose[0] = x;
    pose[1] = y;
    pose[2] = z;
    pose[3] = w;
  }

  public synchronized HeadTransform getHeadTransform() {
    return new HeadTransform(pose.clone());
  }

  /** Turns the heading back to straight ahead; pitch and roll stay as the head holds them. */
  public synchronized void recenterHeadTracker() {
    float x = pose[0], y = pose[1], z = pose[2], w = pose[3];
    double heading = Math.atan2(2 * (w * y + x * z), 1 - 2 * (x * x + y * y));
    // q = r * q, with r the rotation by -heading about the vertical axis
    float ry = (float) -Math.sin(heading / 2);
    float rw = (float) Math.cos(heading / 2);
    setHeadRotation(rw * x + ry * z, rw * y + ry * w, rw * z - ry * x, rw * w - ry * y);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (transitionView) {
        transitionView = false;
        if (transitionViewDone != null) transitionViewDone.run();
      } else {
        ((GvrActivity) getContext()).onCardboardTrigger();
      }
    }
    return true;
  }
}
