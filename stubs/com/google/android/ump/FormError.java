// Stand-in for the consent SDK (not served here): the error a consent call reports.
package com.google.android.ump;

public final class FormError {
    private FormError() {
    }
}
