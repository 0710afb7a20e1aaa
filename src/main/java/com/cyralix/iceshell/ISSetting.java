/*
 * Holds package and application class names in static fields and declares native methods that take
 * the application, its context or a path.
 */
package com.cyralix.iceshell;

import android.app.Application;
import android.content.Context;

public class ISSetting {
    public static String LIBDIRECTORY;
    public static String APPNAME;
    public static String PKGNAME;
    public static String PPATH;

    static {
        PKGNAME = "com.cyralix.spacewalk";
        APPNAME = "com.cyralix.spacewalk.WalkrUnityApplication";
        LIBDIRECTORY = null;
        PPATH = null;
    }

    public static native void attach(final Application application, final Context context);

    /**
     * Has an empty body, so calling it only triggers class initialization and the static block
     * above.
     */
    public static void stub() {
    }

    public static native void setupAppCenter(final Application application);

    public static native void setupNativeCrashesListener(final String path);
}
