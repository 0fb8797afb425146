/*
 * Inspects the shapes the viewer builds for each eye: a rectangle for a planar photo,
 * triangle-strip groups for the sphere and Mercator panoramas, a quad strip for the cylinder, and
 * a text shape for a message that goes away after its frames. It reads vertex fields and texture
 * sizes straight from the PShape objects.
 */
package com.renlato.apps.stereophotoviewer;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PShape;

@RunWith(RobolectricTestRunner.class)
public class ShapesTest extends ViewerCase {

  @Test
  public void aPlanarPhotoIsARectangleAtItsAspect() {
    launch();
    PShape frame = viewer.leftEye.get(0);
    assertEquals(PApplet.QUAD, frame.kind);
    // The rectangle is as high as 1 and as wide as the aspect ratio, 32 / 24.
    assertEquals(32f / 24, frame.vertices.get(1)[0], 0.0001f);
    assertEquals(1, frame.vertices.get(2)[1], 0);
  }

  @Test
  public void panoramasWrapASphereOrACylinder() {
    String[] modes = {"sphere360", "mercator"};
    // Expected texture v of the first vertex of the first strip: on the sphere it follows a
    // cosine, on Mercator it is linear in the 100 rows, 1 / 100.
    float[] secondRow = {(1 - (float) Math.cos(Math.PI / 100)) / 2, 0.01f};
    for (int i = 0; i < modes.length; i++) {
      launch("stereo_mode", modes[i]);
      PShape sphere = viewer.leftEye.get(0);
      assertEquals(PApplet.GROUP, sphere.kind);
      assertEquals(100, sphere.children.size());
      assertEquals(PApplet.TRIANGLE_STRIP, sphere.children.get(0).kind);
      assertEquals(modes[i], secondRow[i], sphere.children.get(0).vertices.get(0)[4], 0.00001f);
    }
    launch("stereo_mode", "cylindrical360");
    PShape cylinder = viewer.leftEye.get(0);
    assertEquals(PApplet.QUAD_STRIP, cylinder.kind);
    // 722 vertices are 361 pairs, so the strip closes on itself; the pair at 720 carries a u of
    // 32, the photo's width.
    assertEquals(722, cylinder.vertices.size());
    assertEquals(32, cylinder.vertices.get(720)[3], 0.001f);
    // the circumference is twice the photo's width
    assertEquals(64 / (2 * Math.PI), viewer.CYLINDER_RADIUS, 0.01f);
  }

  @Test
  public void messagesAreTextShapesClearedAfterTheirFrames() {
    launch();
    press(KeyEvent.KEYCODE_FORWARD);
    PShape message = viewer.leftEye.get(1);
    assertEquals("Frozen", ((PGraphics) message.texture).text);
    // The message texture is 280 pixels wide and its quad is 280 / 120 units wide; after 90 frames
    // only the photo shape is left.
    assertEquals(280, message.texture.width);
    assertEquals(280 / 120f, message.vertices.get(1)[0], 0.0001f);
    frames(90);
    assertEquals(1, viewer.leftEye.size());
  }
}
