/*
 * Stand-in for PApplet of Processing for Android in its Cardboard build (the renderer; that build
 * is not served here). There is no GL: the sketch runs on a plain thread from onResume to onPause,
 * drawing calls record or do nothing, and shape() keeps, for the last whole frame, the shapes each
 * eye drew. That record is the screen.
 */
package processing.core;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

import java.util.ArrayList;
import java.util.List;

public class PApplet extends GvrActivity {
  public static final String P3D = "processing.opengl.PGraphics3D";
  public static final int LANDSCAPE = 2;
  public static final int GROUP = 0;
  public static final int TRIANGLE_STRIP = 10;
  public static final int QUAD = 16;
  public static final int QUAD_STRIP = 18;
  public static final int CLOSE = 2;
  public static final int IMAGE = 2;
  public static final int NORMAL = 1;
  public static final float PI = (float) Math.PI;
  public static final float TWO_PI = 2 * PI;

  public static class PStereo {
    public float eyeSeparation;
  }

  public GvrView cardboardView;
  public final PStereo pStereo = new PStereo();
  public int displayWidth, displayHeight, width, height;
  public volatile int mouseX, mouseY, pmouseX, pmouseY;
  public volatile int keyCode;
  public volatile boolean doExit;

  /** Frames drawn so far, and the shapes each eye drew in the last of them. */
  public volatile int frameCount;
  public volatile List<PShape> leftEye = new ArrayList<PShape>();
  public volatile List<PShape> rightEye = new ArrayList<PShape>();

  private List<PShape> drawing = new ArrayList<PShape>();
  private volatile boolean running;
  private boolean setupDone;
  private Thread sketchThread;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    displayWidth = metrics.widthPixels;
    displayHeight = metrics.heightPixels;
    cardboardView = new GvrView(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    running = true;
    // The GL thread's stand-in: a plain thread without a Looper
    sketchThread = new Thread(this::runSketch, "sketch");
    sketchThread.start();
  }

  @Override
  public void onPause() {
    super.onPause();
    running = false;
    try {
      sketchThread.join(2000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void runSketch() {
    if (!setupDone) {
      setupDone = true;
      settings();
      setup();
    }
    while (running) {
      headTransform(cardboardView.getHeadTransform());
      drawing = new ArrayList<PShape>();
      draw();
      drawing = new ArrayList<PShape>();
      drawLeft();
      List<PShape> left = drawing;
      drawing = new ArrayList<PShape>();
      drawRight();
      leftEye = left;
      rightEye = drawing;
      pmouseX = mouseX;
      pmouseY = mouseY;
      frameCount++;
      if (doExit) {
        running = false;
        runOnUiThread(this::finish);
      }
      try {
        Thread.sleep(16); // about a phone display's 60 frames a second
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      keyCode = event.getKeyCode();
      // keyPressed runs here at once on the UI thread, possibly during draw, and only keyCode is
      // set. Processing instead queues the event and handles it on the sketch thread between
      // frames, also setting key.
      keyPressed();
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    mouseX = (int) event.getX();
    mouseY = (int) event.getY();
    return super.dispatchTouchEvent(event);
  }

  public void settings() {
  }

  public void setup() {
  }

  public void draw() {
  }

  public void drawLeft() {
  }

  public void drawRight() {
  }

  public void headTransform(HeadTransform headTransform) {
  }

  public void keyPressed() {
  }

  public void size(int width, int height, String renderer) {
    this.width = width;
    this.height = height;
  }

  public void orientation(int which) {
  }

  public PFont createFont(String name, float size) {
    return new PFont();
  }

  public PShape createShape() {
    return new PShape(-1);
  }

  public PShape createShape(int kind) {
    return new PShape(kind);
  }

  public PGraphics createGraphics(int width, int height) {
    return new PGraphics(width, height);
  }

  public int color(int r, int g, int b, int a) {
    // Components are packed without clamping, so values outside 0 to 255 spill into their
    // neighbours; Processing clamps each one to the colour range.
    return android.graphics.Color.argb(a, r, g, b);
  }

  // A shape that another thread dropped meanwhile draws nothing
  public void shape(PShape shape) {
    if (shape != null) drawing.add(shape);
  }

  public void background(int gray) {
  }

  public void textSize(float size) {
  }

  public void pushMatrix() {
  }

  public void popMatrix() {
  }

  public void translate(float x, float y, float z) {
  }

  public void scale(float s) {
  }

  public void rotateX(float angle) {
  }

  public void rotateY(float angle) {
  }

  public void rotateZ(float angle) {
  }

  public void stereoView(int width, int height, float eyeSeparation, float fovy, float near,
                         float far, float convergence) {
  }

  public void stereoPosition(float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
                             float centerZ, float upX, float upY, float upZ) {
  }

  public void clearGlError() {
  }

  public void checkGLError(String where) {
  }

  public static float sin(float angle) {
    return (float) Math.sin(angle);
  }

  public static float cos(float angle) {
    return (float) Math.cos(angle);
  }

  public static float radians(float degrees) {
    return degrees * PI / 180;
  }

  public static float degrees(float radians) {
    return radians * 180 / PI;
  }
}
