/* Stand-in for the Cardboard SDK's GvrViewerParams (a headset's lenses; the SDK is not served here). */
package com.google.vr.sdk.base;

/**
 * Has no members in this stub; the SDK's class carries the viewer's optical parameters.
 */
public class GvrViewerParams {
}
