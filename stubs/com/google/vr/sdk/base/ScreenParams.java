/* Stand-in for the Cardboard SDK's ScreenParams (a device's screen; the SDK is not served here). */
package com.google.vr.sdk.base;

/**
 * Has no members in this stub; the SDK's class reports the screen's size.
 */
public class ScreenParams {
}
