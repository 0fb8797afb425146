/*
 * Loads the viewer's options from the default shared preferences into static fields, then starts
 * CardboardViewerActivity and finishes itself, so it is only a start-up step. The static fields
 * and the album, source and position accessors are state shared across the app: a value stays
 * until the process ends or something assigns it again. The bitmap helpers keep no state of their
 * own, except that orientPhoto reads rotate_left and rotate_right, so onCreate must have run
 * before it gives the stored rotation.
 */
package com.renlato.apps.stereophotoviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * The launcher. It holds the viewer's settings, reads them and the stored left/right swap back
 * from the default preferences and opens the viewer.
 */
public class MainActivity extends Activity {

  /**
   * NONE is not handled on its own by splitBitmap, so it is cut in halves the same way as
   * SIDE_BY_SIDE.
   */
  public enum StereoFormat { SIDE_BY_SIDE, ABOVE_BELOW, LEFT_RIGHT_LEFT, NONE }

  public enum StereoMode { STEREOSCOPIC, EQUI_RECTANGULAR, STEREOSCOPE_SWIVEL, STEREOSCOPE_SWIVEL180, CYLINDRICAL }

  public enum StereoViewer { }

  /**
   * Static, so these values outlive each activity instance; onCreate uses the current value of
   * each as its default.
   */
  static boolean longpress_option = false;
  static boolean distortion_correction = true;
  static boolean highres_option = false;
  static boolean transitionView = false;
  static boolean rescan = false;
  // the trigger and the slideshow advance to the next photo
  static boolean touch_advance = true;
  static boolean vibrate_option = false;
  static boolean swapLR = false;
  static boolean tilt_zoom = false;
  static boolean rokit3Dpro = false;
  static boolean volume_advance = false;
  // degrees
  static int rotate_left = 0;
  static int rotate_right = 0;
  // slideshow seconds
  static int update_interval = 5;

  private static ArrayList<String> album;
  // 0 = bundled samples, 1 = local folder, 2 = web album
  private static int displaySource = 0;
  private static int current = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Unlike the options below, the swap defaults to a fixed false rather than to the current
    // static value.
    swapLR = prefs.getBoolean("swap_lr_mode", false);
    // Each option is kept under its own name, the value it holds until then as the default
    longpress_option = prefs.getBoolean("longpress_option", longpress_option);
    distortion_correction = prefs.getBoolean("distortion_correction", distortion_correction);
    highres_option = prefs.getBoolean("highres_option", highres_option);
    transitionView = prefs.getBoolean("transitionView", transitionView);
    rescan = prefs.getBoolean("rescan", rescan);
    touch_advance = prefs.getBoolean("touch_advance", touch_advance);
    vibrate_option = prefs.getBoolean("vibrate_option", vibrate_option);
    tilt_zoom = prefs.getBoolean("tilt_zoom", tilt_zoom);
    rokit3Dpro = prefs.getBoolean("rokit3Dpro", rokit3Dpro);
    volume_advance = prefs.getBoolean("volume_advance", volume_advance);
    rotate_left = prefs.getInt("rotate_left", rotate_left);
    rotate_right = prefs.getInt("rotate_right", rotate_right);
    update_interval = prefs.getInt("update_interval", update_interval);
    // The intent carries no extras, so the viewer has to read everything from these statics and
    // the preferences; finish() takes the launcher off the back stack.
    startActivity(new Intent(this, CardboardViewerActivity.class));
    finish();
  }

  static ArrayList<String> getAlbum() {
    return album;
  }

  static int getDisplaySource() {
    return displaySource;
  }

  static void setCurrent(int position) {
    current = position;
  }

  /**
   * Returns a new bitmap with the left or right view of one stereo picture: the left or right half
   * side by side, the top or bottom half above/below, the first or second third for left-right-left.
   */
  static Bitmap splitBitmap(Bitmap bitmap, boolean left, StereoFormat format) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    if (format == StereoFormat.ABOVE_BELOW) {
      // Above/below keeps the full width and takes h / 2 rows; for an odd height the integer
      // division drops the last row.
      return Bitmap.createBitmap(bitmap, 0, left ? 0 : h / 2, w, h / 2);
    }
    // For a 90x20 left-right-left picture viewWidth is 30: left is x 0..29, right is x 30..59, and
    // the last third is never used. For 64x24 side by side each eye is 32x24, right starting at x
    // 32.
    int viewWidth = (format == StereoFormat.LEFT_RIGHT_LEFT) ? w / 3 : w / 2;
    return Bitmap.createBitmap(bitmap, left ? 0 : viewWidth, 0, viewWidth, h);
  }

  static Bitmap convertForDisplay(Bitmap bitmap) {
    // A null bitmap and one already in ARGB_8888 come back as the same object; any other config is
    // copied to a new, immutable ARGB_8888 bitmap.
    if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) return bitmap;
    return bitmap.copy(Bitmap.Config.ARGB_8888, false);
  }

  static Bitmap orientPhoto(Bitmap bitmap, boolean left) {
    // A rotation of 0 returns the input unchanged; otherwise a new filtered bitmap is made, and 90
    // or 270 degrees swaps its width and height.
    int degrees = left ? rotate_left : rotate_right;
    if (degrees == 0) return bitmap;
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
