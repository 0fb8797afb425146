package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/** Launches the app as a phone would and reads what each eye draws. */
abstract class ViewerCase {
  /**
   * The bundled samples' colours: the first pair is RED left and BLUE right, the second GREEN and
   * ORANGE.
   */
  static final int RED = 0xffd03030, BLUE = 0xff3050d0, GREEN = 0xff30a040, ORANGE = 0xffe09020;

  ActivityController<CardboardViewerActivity> controller;
  CardboardViewerActivity viewer;

  /** Stops the sketch of the viewer still running, if any. */
  private void pauseViewer() {
    // A viewer that is already finishing is left alone rather than paused.
    if (controller != null && !viewer.isFinishing()) controller.pause();
  }

  @After
  public void close() {
    // Tests assign these statics directly, and MainActivity uses each one's current value as its
    // default, so a leftover value would quietly become the next test's setting.
    pauseViewer();
    MainActivity.longpress_option = false;
    MainActivity.rescan = false;
    MainActivity.swapLR = false;
    MainActivity.rotate_left = 0;
    MainActivity.update_interval = 5;
  }

  /** Stores default preferences as key, value, key, value ... and launches from MainActivity. */
  void launch(String... preferences) {
    pauseViewer();
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    // Pairs are read two at a time, so an odd count throws on the missing value. The editor is
    // never cleared, so keys from an earlier launch in the same test stay set unless overwritten.
    for (int i = 0; i < preferences.length; i += 2) Launch.store(editor, preferences[i], preferences[i + 1]);
    editor.commit();
    controller = Launch.start();
    viewer = controller.get();
  }

  void press(int... keyCodes) {
    for (int keyCode : keyCodes) Launch.press(viewer, keyCode);
  }

  void frames(int n) {
    Launch.frames(viewer, n);
  }

  /** Until what the last input started is on the screen. */
  void settle() {
    Launch.settle(viewer);
  }

  /** MENU, the trigger, and the scanner's answer. */
  void scan(String link) {
    // MENU then the trigger opens the scanner, which answerScan then replies to with the link.
    press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_ENTER);
    Launch.answerScan(viewer, link);
  }

  /** A tap where the pointer is, so that it does not also drag. */
  void tap() {
    // Down and up at the current pointer position, so the viewer sees no movement and does not
    // start a drag.
    touch(MotionEvent.ACTION_DOWN, viewer.mouseX, viewer.mouseY);
    touch(MotionEvent.ACTION_UP, viewer.mouseX, viewer.mouseY);
    settle();
  }

  void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** A mouse event at x: a button press, a hover or a wheel turn (scroll). */
  void mouse(int action, float x, float scroll) {
    // Marked as a mouse, with VSCROLL for the wheel and the primary button only on a press.
    MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
    properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
    coords[0].x = x;
    coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
    long now = SystemClock.uptimeMillis();
    int buttons = action == MotionEvent.ACTION_BUTTON_PRESS ? MotionEvent.BUTTON_PRIMARY : 0;
    viewer.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, action, 1, properties, coords, 0, buttons,
        1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
  }

  /** Head pose as a rotation quaternion (x, y, z, w), w taken from the rest. */
  void pose(float x, float y, float z) {
    // w makes the quaternion unit length; if x² + y² + z² exceeds 1 the root is NaN.
    viewer.cardboardView.setHeadRotation(x, y, z, (float) Math.sqrt(1 - x * x - y * y - z * z));
  }

  /**
   * The first texture that is not a message; null when the eye shows only messages or nothing, in
   * which case pixel throws.
   */
  static PImage photo(List<PShape> eye) {
    for (PShape shape : eye) {
      PImage image = Launch.texture(shape);
      if (image != null && !(image instanceof PGraphics)) return image;
    }
    return null;
  }

  static int pixel(List<PShape> eye, int x, int y) {
    // The native object of a PImage here is the Android Bitmap, so pixel reads it directly.
    return ((Bitmap) photo(eye).getNative()).getPixel(x, y);
  }

  static String shown(List<PShape> eye) {
    return Launch.describe(eye);
  }

  static void assertColor(int expected, int actual) {
    // Each of red, green and blue may differ by less than 24 and alpha is ignored, which allows
    // for lossy JPEG colours.
    assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
        Math.abs(Color.red(expected) - Color.red(actual)) < 24
            && Math.abs(Color.green(expected) - Color.green(actual)) < 24
            && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
  }

  /** A folder on the phone's storage, for a file:// link. */
  static File folder(String name) {
    File folder = new File(Environment.getExternalStorageDirectory(), name);
    folder.mkdirs();
    return folder;
  }

  /** An image of equal stripes in these colours, side by side, or one above the other with rows. */
  static byte[] image(String format, int w, int h, boolean rows, int... colors) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // The stripe index is x times the number of colours over w: for w 90 and three colours, x
        // 0..29 gets the first, 30..59 the second.
        image.setRGB(x, y, colors[rows ? y * colors.length / h : x * colors.length / w]);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, format, out);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    return out.toByteArray();
  }

  /** Two JPEGs, each starting FF D8 FF E1 as in a camera's MPO file. */
  static byte[] mpo(int left, int right) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int color : new int[] {left, right}) {
      byte[] jpeg = image("jpg", 32, 24, false, color);
      out.write(jpeg, 0, 2);
      // After each JPEG's FF D8 comes an APP1 marker whose length, 2, counts only its own two
      // bytes, so the segment is empty and the picture still decodes.
      out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, 2}, 0, 4);
      out.write(jpeg, 2, jpeg.length - 2);
    }
    return out.toByteArray();
  }

  static void write(File file, byte[] data) {
    try {
      // IO failures become AssertionErrors, so a test fails at the write instead of going on
      // without its file.
      java.nio.file.Files.write(file.toPath(), data);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }
}
