/*
 * Stands in as the process's Application: it loads the native library, instantiates the class
 * named by ISSetting.APPNAME through the class loader, and passes it to native attach. Each later
 * lifecycle callback is forwarded to that instance. If instantiation throws, realApplication falls
 * back to this object, and every forwarding check then skips delegation.
 */
package com.cyralix.doggy;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;

import java.lang.reflect.Field;

public class ISProxyApplication extends Application {

	public static Application realApplication = null;
	private static long startTime;

	{
		// Instance initializer runs when the object is constructed, before attachBaseContext, so
		// the cost logged in onCreate spans construction to onCreate.
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void attachBaseContext(Context ctx) {
		super.attachBaseContext(ctx);
		// Must run before any ISSetting native call below, since attach has no Java body.
		System.loadLibrary("doggy");
		if (ISSetting.PPATH != null) {
			System.load(ISSetting.PPATH);
		}

		try {
			ClassLoader loader = getClassLoader();
			realApplication = (Application) loader.loadClass(ISSetting.APPNAME).newInstance();
			ISSetting.attach(realApplication, ctx);
		} catch (Exception e) {
			realApplication = this;
		}

		// Runs on both the success and fallback paths, after the first attach when one happened.
		ISSetting.attach(null, ctx);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		long cost = System.currentTimeMillis() - startTime;
		Log.d("JasonGuard", "totally cost " + cost + " milliseconds");

		// Second phase: the application is passed with a null context.
		ISSetting.attach(realApplication, null);

		if (realApplication != this) {
			realApplication.onCreate();

			// Point the inflater's context at the real application
			LayoutInflater li = LayoutInflater.from(realApplication);
			try {
				// Private field accessed reflectively; any failure is swallowed, leaving the
				// inflater's context unchanged.
				Field field = LayoutInflater.class.getDeclaredField("mContext");
				field.setAccessible(true);

				field.set(li, realApplication);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		if (realApplication != this) {
			realApplication.onTerminate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		if (realApplication != this) {
			realApplication.onConfigurationChanged(config);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (realApplication != this) {
			realApplication.onLowMemory();
		}
	}

	@TargetApi(14)
	@Override
	public void onTrimMemory(int level) {
		// Exceptions from either call are swallowed.
		try {
			super.onTrimMemory(level);
			if (realApplication != this) {
				realApplication.onTrimMemory(level);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
}
