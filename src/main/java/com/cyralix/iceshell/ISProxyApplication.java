package com.cyralix.iceshell;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;

import java.lang.reflect.Field;

public class ISProxyApplication extends Application {
	public static Application realApplication = null;
	/**
	 * Set at class initialization, so the cost logged in onCreate includes the native library
	 * loads and attachBaseContext.
	 */
	private static long startTime = System.currentTimeMillis();
	static {
		// Runs before any instance method, so the native methods in ISSetting are bound before the
		// first attach call.
		System.loadLibrary("iceshell");
		if (ISSetting.PPATH != null) {
			System.load(ISSetting.PPATH);
		}
	}
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			// Instantiate the wrapped application and hand it to the native side
			Class clazz = getClassLoader().loadClass(ISSetting.APPNAME);
			realApplication = (Application) clazz.newInstance();
			ISSetting.attach(realApplication, base);
		} catch (Exception e) {
			// If the named class can't be loaded or created, the proxy stands in for itself and
			// every forwarding method below skips delegation.
			realApplication = this;
		}
		// Runs on both paths, with no application and the base context.
		ISSetting.attach(null, base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		long endTime = System.currentTimeMillis();
		Log.d("JasonGuard", "totally cost " + (endTime - startTime) + " milliseconds");
        
		ISSetting.attach(realApplication, null);
        AppCenter.start(realApplication, "<APP_CENTER_APP_SECRET>",
                    Analytics.class, Crashes.class);
        Crashes.getMinidumpDirectory().thenAccept(
            new AppCenterConsumer<String>() {
                @Override
                public void accept(String path) {
                    if (path != null) {
                        ISSetting.setupNativeCrashesListener(path);
                    }
                }
            }  
        );
        // The guard matters because calling onCreate on this instance would re-enter this method
        // without end.
        if (realApplication != this) {
			realApplication.onCreate();
			// Point the shared LayoutInflater at the real application context
			LayoutInflater inflater = LayoutInflater.from(realApplication);
			try {
				// If the private field can't be reached, the inflater keeps its original context.
				Field mContext = LayoutInflater.class.getDeclaredField("mContext");
				mContext.setAccessible(true);
				mContext.set(inflater, realApplication);
			} catch (Exception e) {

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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (realApplication != this) {
			realApplication.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (realApplication != this) {
			realApplication.onLowMemory();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		try {
			super.onTrimMemory(level);
			if (realApplication != this) {
				realApplication.onTrimMemory(level);
			}
		} catch (Exception e) {

		}
	}

}
