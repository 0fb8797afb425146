/*
 * Checks how the viewer turns a folder link into its album: sorting, skipping non-images,
 * downscaling wide photos, splitting MPO and JPS files, pairing neighbouring files into one item,
 * and mapping a saved file position to an item. Private methods are reached through reflection on
 * the running viewer, so launch() must run before each call().
 */
package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FolderTest extends ViewerCase {

  /**
   * Looks the method up by exact parameter types, so the types array must match the declaration,
   * for example ArrayList.class rather than List.class.
   */
  private Object call(String name, Class<?>[] types, Object... args) throws Exception {
    Method method = CardboardViewerActivity.class.getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(viewer, args);
  }

  @Test
  public void aFolderLinkShowsItsPhotosSortedDownscaledWithMpoAndJpsSplit() {
    File folder = folder("local");
    // The listing is sorted without regard to case (a.mpo, B.png, c.jps) and notes.txt is skipped,
    // so a fourth SPACE wraps to a.mpo.
    write(new File(folder, "c.jps"), image("png", 64, 24, false, 0x0000ff, 0xff0000));
    write(new File(folder, "a.mpo"), mpo(0xff0000, 0x0000ff));
    write(new File(folder, "B.png"), image("png", 2560, 480, false, 0x00ff00, 0xffff00));
    write(new File(folder, "notes.txt"), new byte[] {1});
    launch();
    scan("file://local");
    assertColor(0xffff0000, pixel(viewer.leftEye, 1, 1));
    assertColor(0xff0000ff, pixel(viewer.rightEye, 1, 1));
    press(KeyEvent.KEYCODE_SPACE);
    // 2560 pixels wide is past the screen width, so it is decoded at a power-of-two fraction
    int scale = Integer.highestOneBit(2560 / viewer.displayWidth - 1) * 2;
    assertEquals("photo " + 1280 / scale + "x" + 480 / scale, shown(viewer.leftEye));
    assertEquals(0xff00ff00, pixel(viewer.leftEye, 1, 1));
    press(KeyEvent.KEYCODE_SPACE);
    // c.jps is blue then red, yet the left eye reads red and the right blue: its halves are taken
    // the other way round.
    assertEquals(0xffff0000, pixel(viewer.leftEye, 1, 1));
    assertEquals(0xff0000ff, pixel(viewer.rightEye, 1, 1));
    press(KeyEvent.KEYCODE_SPACE);
    assertColor(0xffff0000, pixel(viewer.leftEye, 1, 1));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aSphereIsMirroredToBeSeenFromInside() {
    write(new File(folder("sphere"), "pano.png"), image("png", 64, 32, false, 0xff0000, 0x0000ff));
    launch("stereo_mode", "sphere360", "stereo_image", "2D");
    scan("file://sphere");
    // The panorama is red on its left half, yet the texture's pixel (1, 1) is blue, so it is
    // flipped horizontally.
    assertEquals(0xff0000ff, pixel(viewer.leftEye, 1, 1));
  }

  @Test
  public void neighboursPairByNameOrByTimestampsUpToTwoSecondsApart() throws Exception {
    launch();
    String[][] albums = {
        {"d/a_l.jpg", "d/a_r.jpg", "d/b.jpg"},
        {"d/a-l.png", "d/a-r.png"},
        {"d/a_l.jpg", "d/b_r.jpg"},
        {"my_d/a-l.png", "my_d/a-r.png"},
        {"d/a_l.jpg", "d/b-r.jpg"},
        {"d/a_r.jpg", "d/a_l.jpg"},
        {"IMG_20240101_120000.jpg", "IMG_20240101_120002.jpg"},
        {"IMG_20240101_120000.jpg", "IMG_20240101_120003.jpg"},
        {"20240101_120000_l.jpg", "20240101_120001.jpg"},
        {}};
    // Each entry lists the index of the first file of each item. Matching _l/_r or -l/-r names
    // pair only in left-then-right order and with the same base name; timestamps pair at two
    // seconds apart but not three, and a timestamp with an _l suffix does not pair.
    int[][] items = {{0, 2}, {0}, {0, 1}, {0}, {0, 1}, {0, 1}, {0}, {0, 1}, {0, 1}, {}};
    for (int i = 0; i < albums.length; i++) {
      Object index = call("indexFiles", new Class<?>[] {ArrayList.class}, new ArrayList<String>(Arrays.asList(albums[i])));
      assertArrayEquals(Arrays.toString(albums[i]), items[i], (int[]) index);
    }
  }

  @Test
  public void aSavedPositionMapsToTheItemHoldingIt() throws Exception {
    launch();
    Class<?>[] types = {int.class, int[].class};
    // Items start at files 0, 2 and 3: file 1 lies in item 0, file 3 is item 2, a position past
    // the end falls to the last item, and an empty index gives -1.
    int[] fileIndex = {0, 2, 3};
    assertEquals(0, call("getCurrent", types, 1, fileIndex));
    assertEquals(2, call("getCurrent", types, 3, fileIndex));
    assertEquals(2, call("getCurrent", types, 9, fileIndex));
    assertEquals(-1, call("getCurrent", types, 0, new int[0]));
  }

  @Test
  public void imageOffsetsFindEachJpegWithAnApp1Segment() throws Exception {
    launch();
    // The JPEG start at offset 1 has an APP0 marker and is not counted; those at 5 and 10 have
    // APP1. A request past the last one still gives 10, and a buffer with none gives 0.
    byte[] buf = {0, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF,
        (byte) 0xE1, 0, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 0};
    Class<?>[] types = {byte[].class, int.class};
    assertEquals(5, call("findImageOffset", types, buf, 1));
    assertEquals(10, call("findImageOffset", types, buf, 2));
    assertEquals(10, call("findImageOffset", types, buf, 3));
    assertEquals(0, call("findImageOffset", types, new byte[8], 1));
  }
}
