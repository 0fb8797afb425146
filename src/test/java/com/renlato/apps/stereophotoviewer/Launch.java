/*
 * Runs the real start-up path under Robolectric and prints what each eye shows, and supplies the
 * helpers that ViewerCase builds on. start() launches MainActivity, takes the intent it fires and
 * starts the viewer with it, after routing every AsyncTask through a counter so settle() can tell
 * when all loads are done. frames() and settle() pump the main looper while the sketch draws, each
 * bounded to 20 seconds and stopping early once the activity finishes. press() and answerScan()
 * settle after each input, so what the last step started is on screen before the next one is read.
 */
package com.renlato.apps.stereophotoviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/**
 * Starts the app as the phone's launcher would and prints what the viewer shows.
 * mvn -q test -Dtest=Launch [-Dkeys=MENU,ENTER] [-Dlink=file://home/me/photos] [-Dpref.KEY=VALUE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /** Loads started and not yet done. */
  private static final AtomicInteger loads = new AtomicInteger();

  @Test
  public void launch() {
    // The phone's storage is this machine's file system, so file://home/me/photos is /home/me/photos
    ShadowEnvironment.setExternalStorageDirectory(Paths.get(""));
    // Every system property named pref.KEY becomes preference KEY, its type picked by store.
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("pref.")) store(prefs, name.substring(5), System.getProperty(name));
    }
    prefs.commit();
    // The link is also what a user copied, for PASTE
    if (System.getProperty("link") != null) copy(System.getProperty("link"));
    CardboardViewerActivity viewer = start().get();
    show(viewer, "start");
    // With no keys property the split yields one empty string, which the check below skips.
    for (String key : System.getProperty("keys", "").split(",")) {
      if (key.isEmpty()) continue;
      press(viewer, KeyEvent.keyCodeFromString("KEYCODE_" + key));
      // Called after every key: if that key opened the scanner it gets the link, otherwise nothing
      // was started and the call returns at once.
      answerScan(viewer, System.getProperty("link"));
      show(viewer, key);
    }
  }

  static void copy(String link) {
    RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
        .setPrimaryClip(ClipData.newPlainText("link", link));
  }

  /** A boolean for true or false, an int for a whole number, else a string. */
  static void store(SharedPreferences.Editor prefs, String key, String value) {
    // Only lowercase true and false become booleans; 5 or -3 become ints, but a number too large
    // for an int makes parseInt throw, and anything else, such as sphere360, is stored as a
    // string.
    if (value.equals("true") || value.equals("false")) prefs.putBoolean(key, Boolean.parseBoolean(value));
    else if (value.matches("-?\\d+")) prefs.putInt(key, Integer.parseInt(value));
    else prefs.putString(key, value);
  }

  /** Starts MainActivity, then the activity it starts. */
  static ActivityController<CardboardViewerActivity> start() {
    // setup() runs MainActivity.onCreate, which reads the preferences and fires the viewer intent
    // before it finishes.
    Robolectric.buildActivity(MainActivity.class).setup();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Each load runs on AsyncTask's own serial executor, counted until it has posted its result
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      loads.incrementAndGet();
      // SERIAL_EXECUTOR runs the loads one at a time, in order; the finally block lowers the count
      // even when a load throws, so settle cannot wait on it for the full 20 seconds.
      AsyncTask.SERIAL_EXECUTOR.execute(() -> {
        try {
          task.run();
        } finally {
          loads.decrementAndGet();
        }
      });
    });
    ActivityController<CardboardViewerActivity> viewer =
        Robolectric.buildActivity(CardboardViewerActivity.class, intent).setup();
    // setup() starts the first load before the first frame, which settle waits for
    settle(viewer.get());
    return viewer;
  }

  /**
   * Waits, bounded in time, until no load is running and the main thread has nothing left to do,
   * then until a frame drawn wholly after that is on the screen.
   */
  static void settle(CardboardViewerActivity viewer) {
    long end = System.currentTimeMillis() + 20000;
    do {
      // do-while, so at least one frame is drawn even when nothing is loading.
      frames(viewer, 1);
    } while ((loads.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && !viewer.isFinishing()
        && System.currentTimeMillis() < end);
    // The first of these frames may have begun before the last change landed, the second is drawn
    // wholly after it.
    frames(viewer, 2);
  }

  /** Lets the sketch draw n frames while the main thread does its work. */
  static void frames(CardboardViewerActivity viewer, int n) {
    // The target counts from the current frame, so n is a number of further frames, not an
    // absolute one.
    int target = viewer.frameCount + n;
    long end = System.currentTimeMillis() + 20000;
    while (viewer.frameCount < target && !viewer.isFinishing() && System.currentTimeMillis() < end) {
      // Idling the main looper each round runs what the sketch thread posts, such as a finished
      // load, while frames keep being drawn.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        return;
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void press(CardboardViewerActivity viewer, int keyCode) {
    // A full press is a down and an up, then settle so that whatever the key started is visible.
    viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    settle(viewer);
  }

  /** Answers a scan request as the QR scanner app would: the link, or cancelled without one. */
  static void answerScan(CardboardViewerActivity viewer, String link) {
    ShadowActivity.IntentForResult scan = shadowOf(viewer).getNextStartedActivityForResult();
    if (scan == null) return;
    // With a link it answers RESULT_OK and the link as SCAN_RESULT; without one it answers
    // RESULT_CANCELED.
    shadowOf(viewer).receiveResult(scan.intent, link != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
        new Intent().putExtra("SCAN_RESULT", link));
    settle(viewer);
  }

  static void show(CardboardViewerActivity viewer, String step) {
    System.out.println(step + ": left " + describe(viewer.leftEye) + ", right " + describe(viewer.rightEye)
        + (viewer.isFinishing() ? ", finished" : ""));
  }

  /** Messages in quotes, photos by their size. */
  static String describe(List<PShape> shapes) {
    StringBuilder text = new StringBuilder();
    for (PShape shape : shapes) {
      PImage image = texture(shape);
      // A PGraphics texture is a message and is printed with its text in quotes; any other texture
      // is a photo, printed by size; shapes with no texture are skipped.
      if (image instanceof PGraphics) text.append("\"").append(((PGraphics) image).text).append("\" ");
      else if (image != null) text.append("photo ").append(image.width).append("x").append(image.height).append(" ");
    }
    return text.length() == 0 ? "nothing" : text.toString().trim();
  }

  static PImage texture(PShape shape) {
    // A grouped shape such as the sphere carries its texture on its children, so the first child's
    // texture stands for the whole group.
    return shape.children.isEmpty() ? shape.texture : shape.children.get(0).texture;
  }
}
