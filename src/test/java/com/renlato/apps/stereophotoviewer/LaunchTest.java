/*
 * Launches the viewer from the launcher and checks the first bundled sample split between the
 * eyes, the immersive full-screen flags kept across pause and resume, and the above/below,
 * left-right-left and 2D formats read from a local folder.
 */
package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ViewerCase {

  @Test
  public void launcherOpensTheViewerOnTheFirstSampleSplitForEachEye() {
    launch();
    assertEquals(RED, pixel(viewer.leftEye, 1, 1));
    assertEquals(BLUE, pixel(viewer.rightEye, 1, 1));
    // The bundled sample is cut side by side, so each eye gets a 32x24 half.
    assertEquals("photo 32x24", shown(viewer.leftEye));
    // full screen for the headset, again when the user comes back to it
    int fullScreen = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    // Each round clears the flags by hand; pause and resume must put them back.
    for (int i = 0; i < 2; i++) {
      assertEquals(fullScreen, viewer.getWindow().getDecorView().getSystemUiVisibility());
      viewer.getWindow().getDecorView().setSystemUiVisibility(0);
      controller.pause().resume();
    }
  }

  @Test
  public void stereoFormatsSplitIntoTheTwoEyesAnd2DShowsTheWholePhoto() {
    File folder = folder("formats");
    // ab.png is red above blue, each eye 60x20; lrl.png is three 30-wide stripes, each eye 30x20.
    write(new File(folder, "ab.png"), image("png", 60, 40, true, 0xff0000, 0x0000ff));
    write(new File(folder, "lrl.png"), image("png", 90, 20, false, 0xff0000, 0x0000ff, 0xff0000));
    String[][] cases = {
        {"stereo_format", "abovebelow", "file://formats/ab.png", "photo 60x20"},
        {"stereo_format", "leftrightleft", "file://formats/lrl.png", "photo 30x20"},
        {"stereo_image", "2D", "file://formats/ab.png", "photo 60x40"}};
    for (String[] c : cases) {
      launch(c[0], c[1]);
      // The folder of the file is scanned; its listing is sorted, so ab.png comes first and SPACE
      // moves on to lrl.png.
      scan(c[2].substring(0, c[2].lastIndexOf('/')));
      if (c[2].endsWith("lrl.png")) press(KeyEvent.KEYCODE_SPACE);
      assertEquals(c[1], c[3], shown(viewer.leftEye));
      assertEquals(0xffff0000, pixel(viewer.leftEye, 1, 1));
      // In 2D both eyes get the whole red-topped photo, so the right eye reads red as well.
      assertEquals(c[1].equals("2D") ? 0xffff0000 : 0xff0000ff, pixel(viewer.rightEye, 1, 1));
    }
  }
}
