/* Stand-in for Processing for Android's PImage (the renderer is not served here): a bitmap. */
package processing.core;

import android.graphics.Bitmap;

public class PImage {
  public int width, height;
  /**
   * No pixels array is kept, unlike Processing's PImage, whose loadPixels fills one from the
   * image.
   */
  protected Bitmap bitmap;

  public PImage(Bitmap bitmap) {
    this.bitmap = bitmap;
    width = bitmap.getWidth();
    height = bitmap.getHeight();
  }

  // No GL texture to fill here
  public void loadPixels() {
  }

  public Object getNative() {
    return bitmap;
  }

  public void destroy() {
    bitmap = null;
  }
}
