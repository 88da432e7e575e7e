// Stand-in for the consent SDK (not served here): what Ads.java uses of it, and no more.
package com.google.android.ump;

/** The parameters of a consent update; this stand-in takes none. */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
