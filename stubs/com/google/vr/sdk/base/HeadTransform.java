/*
 * Stand-in for the Cardboard SDK's HeadTransform (the head tracker's reading; the SDK is not
 * served here). It gives the pose as a quaternion and as Euler angles computed from it.
 */
package com.google.vr.sdk.base;

public class HeadTransform {
  private final float[] quaternion;

  public HeadTransform(float[] quaternion) {
    this.quaternion = quaternion;
  }

  public void getQuaternion(float[] quaternion, int offset) {
    System.arraycopy(this.quaternion, 0, quaternion, offset, 4);
  }

  /** Radians: pitch about x, yaw (heading) about the vertical y, roll about z. */
  public void getEulerAngles(float[] eulerAngles, int offset) {
    float x = quaternion[0], y = quaternion[1], z = quaternion[2], w = quaternion[3];
    float sinPitch = Math.max(-1, Math.min(1, 2 * (w * x - y * z)));
    eulerAngles[offset] = (float) Math.asin(sinPitch);
    eulerAngles[offset + 1] = (float) Math.atan2(2 * (w * y + x * z), 1 - 2 * (x * x + y * y));
    eulerAngles[offset + 2] = (float) Math.atan2(2 * (w * z + x * y), 1 - 2 * (x * x + z * z));
  }
}
