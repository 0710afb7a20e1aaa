package com.cyralix.spacewalk;

import android.app.Application;

/**
 * The real application that the shell (com.cyralix.iceshell.ISProxyApplication) creates by the
 * name ISSetting.APPNAME and forwards its lifecycle to.
 */
public class WalkrUnityApplication extends Application {
}
