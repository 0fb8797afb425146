/*
 * Checks what keys, touches, mouse events and the slideshow timer do to the viewer: zoom, pan,
 * freeze, on-screen readouts, eye swap, exit and recentering. Most expectations are read back as
 * the pan and zoom fields iX, iY, iZ and as the text of the message shape beside the photo.
 */
package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest extends ViewerCase {

  /**
   * Key downs without key ups, as a held key repeats, and without settling between them.
   */
  private void hold(int keyCode, int times) {
    for (int i = 0; i < times; i++) viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }

  @Test
  public void keysZoomPanFreezeAndReadOut() {
    write(new java.io.File(folder("keys"), "shot.png"), image("png", 64, 24, false, 0xff0000));
    launch();
    scan("file://keys");
    // Z shows the zoom readout; pressing Z again hides it and N shows the file name instead.
    press(KeyEvent.KEYCODE_Z);
    assertEquals("photo 32x24 \"iZ=-3.5\"", shown(viewer.leftEye));
    press(KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_N);
    assertEquals("photo 32x24 \"shot.png\"", shown(viewer.leftEye));
    press(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_RIGHT_BRACKET);
    // Each ] moves the zoom by 0.05, from -3.5 to -3.45; three [ bring it back and hold it at
    // -3.5.
    assertEquals(-3.45f, viewer.iZ, 0.001f);
    hold(KeyEvent.KEYCODE_LEFT_BRACKET, 3);
    assertEquals(-3.5f, viewer.iZ, 0);
    // Eighty PAGE_UP steps run past 0 and the zoom stops there.
    hold(KeyEvent.KEYCODE_PAGE_UP, 80);
    assertEquals(0, viewer.iZ, 0);
    press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP);
    // Each DPAD step moves the pan by 0.01: left raises iX, up lowers iY.
    assertEquals(0.01f, viewer.iX, 0.0001f);
    assertEquals(-0.01f, viewer.iY, 0.0001f);

    press(KeyEvent.KEYCODE_FORWARD);
    assertEquals("photo 32x24 \"Frozen\"", shown(viewer.leftEye));
    frames(90);
    pose(0.15f, 0, 0.15f);
    frames(20);
    // While frozen, a head pose outside the dead zone leaves the pan where it was.
    assertEquals(-0.01f, viewer.iY, 0.0001f);
    press(KeyEvent.KEYCODE_FORWARD);
    assertEquals("photo 32x24 \"Look Around\"", shown(viewer.leftEye));
    press(KeyEvent.KEYCODE_VOLUME_UP);
    assertEquals("photo 32x24 \"Zoom Off\"", shown(viewer.leftEye));
    // the message holds the view for its 90 frames, then the head pans again
    frames(100);
    assertEquals(0, viewer.iZ, 0);
    assertTrue(viewer.iY > 0);
  }

  @Test
  public void swapKeyExchangesTheEyesAndIsKeptForTheNextLaunch() {
    launch();
    press(KeyEvent.KEYCODE_S);
    // S swaps which half each eye gets and stores swap_lr_mode; clearing the static and
    // relaunching shows the swap is read back from the preference.
    assertEquals(BLUE, pixel(viewer.leftEye, 1, 1));
    assertEquals(RED, pixel(viewer.rightEye, 1, 1));
    assertTrue(PreferenceManager.getDefaultSharedPreferences(viewer).getBoolean("swap_lr_mode", false));
    MainActivity.swapLR = false;
    launch();
    assertEquals(BLUE, pixel(viewer.leftEye, 1, 1));
  }

  @Test
  public void theSlideshowAdvancesEachIntervalUntilStopped() throws InterruptedException {
    launch("update_interval", "1");
    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertEquals("photo 32x24 \"Start Slideshow\"", shown(viewer.leftEye));
    // paused past the interval, it stays on the saved photo, and goes on once resumed
    controller.pause();
    Thread.sleep(1500);
    shadowOf(Looper.getMainLooper()).idle();
    // The saved position lives in a separate private preference file under current; it is still 0,
    // so the paused timer did not advance.
    assertEquals(0, viewer.getSharedPreferences("com.example.cardboard", Context.MODE_PRIVATE).getInt("current", -1));
    controller.resume();
    // the timer's trigger moves on within a second, while the next photo may still be loading
    for (int i = 0; i < 100 && photo(viewer.leftEye).getNative() != null && pixel(viewer.leftEye, 1, 1) == RED; i++) {
      frames(10);
    }
    settle();
    assertEquals(GREEN, pixel(viewer.leftEye, 1, 1));
    // The same key toggles, so the second press reports the slideshow stopped.
    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(shown(viewer.leftEye).endsWith("\"Stop Slideshow\""));
  }

  @Test
  public void zoomIsKeptPerPlanarAndPanoramicViewAcrossPauseAndResume() {
    launch();
    // Two ] steps give -3.4; after pause and resume the planar zoom is unchanged.
    press(KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.KEYCODE_RIGHT_BRACKET);
    controller.pause().resume();
    frames(5);
    assertEquals(-3.4f, viewer.iZ, 0.001f);
    launch("stereo_mode", "sphere360");
    // A panoramic view starts at 200 and one ] moves it by 5, to 195; relaunching planar brings
    // back -3.4, so each kind of view keeps its own zoom.
    assertEquals(200, viewer.iZ, 0);
    press(KeyEvent.KEYCODE_RIGHT_BRACKET);
    controller.pause().resume();
    frames(5);
    assertEquals(195, viewer.iZ, 0.001f);
    launch("stereo_mode", "stereoscopic");
    assertEquals(-3.4f, viewer.iZ, 0.001f);
  }

  @Test
  public void backButtonYAndALongPressExit() {
    for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_Y}) {
      launch();
      press(key);
      assertTrue(viewer.isFinishing());
    }
    launch();
    // A 70-frame press with the long-press option off neither exits nor advances, so the first
    // photo, red, is still shown.
    touch(MotionEvent.ACTION_DOWN, 10, 10);
    frames(70);
    touch(MotionEvent.ACTION_UP, 10, 10);
    settle();
    assertFalse(viewer.isFinishing());
    assertEquals(RED, pixel(viewer.leftEye, 1, 1));
    MainActivity.longpress_option = true;
    touch(MotionEvent.ACTION_DOWN, 10, 10);
    frames(70);
    touch(MotionEvent.ACTION_UP, 10, 10);
    settle();
    assertTrue(viewer.isFinishing());
  }

  @Test
  public void dragPansWheelZoomsAndAClickOnThePromptRecentersWithoutAdvancing() {
    launch();
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    frames(5);
    float x = viewer.iX;
    touch(MotionEvent.ACTION_MOVE, 50, 100);
    frames(5);
    // Dragging 50 pixels left moves iX by 0.03, and one wheel step moves the zoom by 0.005 from
    // -3.5.
    assertEquals(x - 0.03f, viewer.iX, 0.0001f);
    mouse(MotionEvent.ACTION_SCROLL, 0, 1);
    assertEquals(-3.495f, viewer.iZ, 0.0001f);

    // Five hundred DPAD steps run the pan to its limit, which brings up the prompt; a click then
    // recenters iX to 0 and the same photo is shown again.
    hold(KeyEvent.KEYCODE_DPAD_LEFT, 500);
    frames(5);
    assertEquals("\"Click to recenter\"", shown(viewer.leftEye));
    mouse(MotionEvent.ACTION_BUTTON_PRESS, 250, 0);
    tap();
    mouse(MotionEvent.ACTION_HOVER_ENTER, 250, 0);
    settle();
    assertEquals(0, viewer.iX, 0);
    assertEquals("photo 32x24", shown(viewer.leftEye));
  }
}
