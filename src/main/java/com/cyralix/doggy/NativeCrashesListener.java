package com.cyralix.doggy;

import com.microsoft.appcenter.utils.async.AppCenterConsumer;

class NativeCrashesListener implements AppCenterConsumer<String> {

	final ISProxyApplication owner;

	NativeCrashesListener(ISProxyApplication owner) {
		this.owner = owner;
	}

	/**
	 * Null paths are ignored; others go to the native crash listener setup.
	 */
	@Override
	public void accept(String path) {
		if (path != null) {
			ISSetting.setupNativeCrashesListener(path);
		}
	}

}
