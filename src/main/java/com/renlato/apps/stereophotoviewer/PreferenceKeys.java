/*
 * Gives each preference key the viewer reads a single fixed string, so reader and writer share one
 * spelling.
 */
package com.renlato.apps.stereophotoviewer;

/** Keys of the default preferences that the viewer reads. */
public class PreferenceKeys {

  public static String getStereoModePreferenceKey() {
    return "stereo_mode";
  }

  public static String getStereoFormatPreferenceKey() {
    return "stereo_format";
  }

  public static String getStereoImagePreferenceKey() {
    return "stereo_image";
  }

  public static String getPanZoomPreferenceKey() {
    return "panzoom_mode";
  }
}
