/*
 * Reads the app's version code and caches it in a static field; init never forces a re-read.
 */
package com.pelnelor.tina.android.info;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * What the framework reads about the app it runs in.
 */
public final class BaseInfo {
	/** the app's version code, which its vote answers carry; -1 until read */
	public static int versionCode = -1;

	public static void init(Context context) {
		initService(context, false);
	}

	/**
	 * Reads the app's info once; again only when reload is set.
	 */
	public static void initService(Context context, boolean reload) {
		if (versionCode != -1 && !reload) return;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// A failure leaves -1, the not-read marker, so the next call tries again even without
			// reload.
			versionCode = -1;
		}
	}
}
