/*
 * Feeds head poses to the viewer's Cardboard view and watches the pan offsets iX, iY and the zoom
 * iZ change over drawn frames. It covers the dead zone for planar photos, panning slower when
 * zoomed in, the recenter prompt at the pan limit, head tracking in the swivel and panorama modes,
 * tilt zoom, and the preference that turns head movement off.
 */
package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadTrackingTest extends ViewerCase {
  /**
   * A unit rotation quaternion holds sin of half the angle, so this component means a 30 degree
   * turn.
   */
  private static final float SIN_15 = (float) Math.sin(Math.PI / 12);

  private float panOver30Frames() {
    float start = viewer.iY;
    frames(30);
    return viewer.iY - start;
  }

  @Test
  public void aPlanarPhotoPansPastADeadZoneSlowerZoomedInAndStopsAtTheRecenterPrompt() {
    launch();
    // A component of 0.05 stays inside the dead zone, so the photo must not move; 0.15 lies
    // outside it.
    pose(0.05f, 0, 0);
    frames(20);
    assertEquals(0, viewer.iY, 0);
    pose(0.15f, 0, 0);
    for (int i = 0; i < 80; i++) viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
    float zoomedIn = panOver30Frames();
    for (int i = 0; i < 80; i++) viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
    float zoomedOut = panOver30Frames();
    // Zoomed out, the same head pose must pan more than four times as far in 30 frames as zoomed
    // in.
    assertTrue(zoomedIn + " " + zoomedOut, zoomedIn > 0 && zoomedOut > 4 * zoomedIn);
    // Held long enough the pan reaches its limit, where both eyes show only the prompt; a tap then
    // recenters iY to 0 and brings the photo back.
    frames(400);
    assertEquals("\"Click to recenter\"", shown(viewer.leftEye));
    assertEquals("\"Click to recenter\"", shown(viewer.rightEye));
    tap();
    frames(20);
    assertEquals(0, viewer.iY, 0);
    assertEquals("photo 32x24", shown(viewer.leftEye));

    pose(0, 0, -0.15f);
    frames(20);
    // A head tilt alone must move the zoom in from -3.5 by more than 0.1 within 20 frames.
    assertTrue(viewer.iZ > -3.4f);
  }

  @Test
  public void swivelSphereAndCylinderFollowTheHeadAndTiltZooms() {
    String[] modes = {"swivel", "swivel180", "sphere360", "cylindrical360"};
    for (int i = 0; i < modes.length; i++) {
      launch("stereo_mode", modes[i]);
      // swivel shifts by the heading over half the display width, swivel180 twice as far
      float rate = (32f / 24 + 0.1f) / (viewer.displayWidth / 2) * (float) (2 * Math.PI);
      // After the 30 degree turn, swivel moves 30 times rate and swivel180 60 times; the sphere
      // and the cylinder both expect 210.
      float[] x = {30 * rate, 60 * rate, 210, 210};
      pose(0, SIN_15, 0);
      frames(10);
      assertEquals(modes[i], x[i], viewer.iX, 0.01f);
      float zoom = viewer.iZ;
      pose(0, 0, -SIN_15);
      frames(10);
      assertTrue(modes[i], viewer.iZ != zoom);
    }
    // swivel180 keeps its place once the head turns past 90 degrees
    launch("stereo_mode", "swivel180");
    pose(0, SIN_15, 0);
    frames(10);
    float x = viewer.iX;
    // A half angle of 50 degrees is a 100 degree turn, past the 90 where swivel180 stops
    // following.
    pose(0, (float) Math.sin(Math.toRadians(50)), 0);
    frames(10);
    assertEquals(x, viewer.iX, 0);
  }

  @Test
  public void thePanZoomPreferenceCanTurnHeadMovesOff() {
    launch("panzoom_mode", "disablepanzoom");
    pose(0.15f, 0, -0.15f);
    frames(30);
    assertEquals(0, viewer.iY, 0);
    // With head moves off, neither pan nor zoom leaves its start value of 0 and -3.5.
    assertEquals(-3.5f, viewer.iZ, 0);
  }
}
