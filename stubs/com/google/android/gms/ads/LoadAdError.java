// Stand-in for the ad SDK (not served here): what Ads.java uses of it, and no more.
package com.google.android.gms.ads;

/** Why an ad could not be loaded. */
public class LoadAdError extends AdError {
}
