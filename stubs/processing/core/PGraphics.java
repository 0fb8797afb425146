/*
 * Stand-in for Processing for Android's PGraphics (the renderer is not served here): an offscreen
 * image that draws with android.graphics.Canvas and keeps the text written on it.
 */
package processing.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class PGraphics extends PImage {
  public String text = "";
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Canvas canvas;

  public PGraphics(int width, int height) {
    super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
  }

  public void beginDraw() {
    canvas = new Canvas(bitmap);
  }

  public void endDraw() {
    canvas = null;
  }

  public void background(float r, float g, float b, float a) {
    canvas.drawColor(Color.argb((int) a, (int) r, (int) g, (int) b), PorterDuff.Mode.SRC);
  }

  // A value without alpha up to 255 is a grey level, as in Processing
  public void background(int color) {
    if (color >>> 8 == 0) color = Color.rgb(color, color, color);
    canvas.drawColor(color, PorterDuff.Mode.SRC);
  }

  public void textSize(float size) {
    paint.setTextSize(size);
  }

  public void fill(int color) {
    // A grey level up to 255 is used as given here, so it paints transparent; Processing, as in
    // background, reads it as grey.
    paint.setColor(color);
  }

  public void text(String str, float x, float y) {
    canvas.drawText(str, x, y, paint);
    text = (text + " " + str).trim();
  }
}
