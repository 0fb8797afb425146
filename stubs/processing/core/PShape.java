/*
 * Stand-in for Processing for Android's PShape (the renderer is not served here): it records the
 * kind, texture, vertices (x, y, z, u, v) and children of a shape.
 */
package processing.core;

import java.util.ArrayList;
import java.util.List;

public class PShape {
  public int kind;
  public PImage texture;
  public final List<float[]> vertices = new ArrayList<float[]>();
  public final List<PShape> children = new ArrayList<PShape>();

  public PShape(int kind) {
    this.kind = kind;
  }

  public void beginShape(int kind) {
    this.kind = kind;
  }

  public void noStroke() {
  }

  /**
   * The mode is dropped here; Processing keeps it to read u and v as 0 to 1 under NORMAL or as
   * pixels under IMAGE.
   */
  public void textureMode(int mode) {
  }

  public void texture(PImage texture) {
    this.texture = texture;
  }

  public void vertex(float x, float y, float z, float u, float v) {
    vertices.add(new float[] {x, y, z, u, v});
  }

  public void endShape() {
  }

  public void endShape(int mode) {
  }

  public void addChild(PShape child) {
    children.add(child);
  }
}
