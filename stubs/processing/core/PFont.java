/* Stand-in for Processing for Android's PFont (the renderer is not served here): a type only. */
package processing.core;

public class PFont {
}
