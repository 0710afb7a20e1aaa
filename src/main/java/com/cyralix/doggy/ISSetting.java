/*
 * Static configuration read by ISProxyApplication: APPNAME names the application class to
 * instantiate, and PPATH, when non-null, is an extra library loaded after the bundled one.
 */
package com.cyralix.doggy;

import android.app.Application;
import android.content.Context;

public class ISSetting {

	public static void stub() {}

	public static String PPATH = null;
	public static String JNIPPATH = null;
	public static String PKGNAME = "com.cyralix.spacewalk";
	public static String APPNAME = "com.cyralix.spacewalk.SWUnityApplicationGooglePlay";
	public static String LIBDIRECTORY = null;

	public static native void attach(Application application, Context context);

	public static native void setupNativeCrashesListener(String path);

	public static native void setupAppCenter(Application application);
}
