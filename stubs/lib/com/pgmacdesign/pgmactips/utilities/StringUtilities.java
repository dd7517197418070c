// Small stand-in for the pgmactips library, which no registry serves.
package com.pgmacdesign.pgmactips.utilities;

import android.net.Uri;

import java.net.URI;

public final class StringUtilities {

    public static Uri convertJavaURIToAndroidUri(URI uri) {
        return Uri.parse(uri.toString());
    }
}
