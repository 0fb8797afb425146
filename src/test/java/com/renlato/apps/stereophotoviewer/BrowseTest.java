/*
 * Drives browsing through the bundled two-photo album and through a local folder, checking the
 * pixel at (1, 1) of each eye after each input. With two items every step, forward or back, lands
 * on the other item, so both pairs of colours simply alternate.
 */
package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ViewerCase {

  private void assertShows(int left, int right) {
    // Compared as hex strings so that a failure prints readable colours instead of signed decimal
    // ints.
    assertEquals(Integer.toHexString(left), Integer.toHexString(pixel(viewer.leftEye, 1, 1)));
    assertEquals(Integer.toHexString(right), Integer.toHexString(pixel(viewer.rightEye, 1, 1)));
  }

  private void click(float x) {
    // A primary-button press followed by a hover at the same x, then settle so the resulting load
    // is on screen before the caller checks.
    mouse(MotionEvent.ACTION_BUTTON_PRESS, x, 0);
    mouse(MotionEvent.ACTION_HOVER_ENTER, x, 0);
    settle();
  }

  @Test
  public void triggerKeysAndMouseStepThroughTheAlbumAndWrap() {
    launch();
    tap();
    assertShows(GREEN, ORANGE);
    press(KeyEvent.KEYCODE_SPACE);
    assertShows(RED, BLUE);
    press(KeyEvent.KEYCODE_SLASH);
    assertShows(GREEN, ORANGE);
    press(KeyEvent.KEYCODE_MEDIA_NEXT);
    assertShows(RED, BLUE);
    press(KeyEvent.KEYCODE_MOVE_END);
    assertShows(GREEN, ORANGE);
    press(KeyEvent.KEYCODE_MOVE_HOME);
    assertShows(RED, BLUE);
    // The two clicks fall in the left and the right half of the display; with only two items
    // either direction gives the other pair.
    click(viewer.displayWidth / 4);
    assertShows(GREEN, ORANGE);
    click(viewer.displayWidth * 3 / 4);
    assertShows(RED, BLUE);
  }

  @Test
  public void thePositionIsSavedAndRestoredAndRescanStopsAtTheEnd() {
    launch();
    press(KeyEvent.KEYCODE_SPACE);
    // The second launch restores the saved position, the second item; with rescan on, SPACE at the
    // last item stays there instead of wrapping.
    launch("rescan", "true");
    assertShows(GREEN, ORANGE);
    press(KeyEvent.KEYCODE_SPACE);
    assertShows(GREEN, ORANGE);
  }

  @Test
  public void pairsAndTimestampNeighboursAreOneItemLoadedAsTwoFiles() {
    File folder = folder("pairs");
    // The two timestamp names are two seconds apart, so they form one item; b-l and b-r pair by
    // suffix. The third SPACE wraps back to the first item.
    write(new File(folder, "20240101_120000.png"), image("png", 8, 8, false, 0xff0000));
    write(new File(folder, "20240101_120002.png"), image("png", 8, 8, false, 0x0000ff));
    write(new File(folder, "b-l.png"), image("png", 8, 8, false, 0x00ff00));
    write(new File(folder, "b-r.png"), image("png", 8, 8, false, 0xffff00));
    launch();
    scan("file://pairs");
    assertShows(0xffff0000, 0xff0000ff);
    press(KeyEvent.KEYCODE_SPACE);
    assertShows(0xff00ff00, 0xffffff00);
    press(KeyEvent.KEYCODE_SPACE);
    assertShows(0xffff0000, 0xff0000ff);
  }
}
