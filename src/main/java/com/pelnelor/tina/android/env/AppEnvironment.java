/*
 * Forwards to BaseInfo; with reload false, a version code that has already been read is kept.
 */
package com.pelnelor.tina.android.env;

import android.content.Context;

import com.pelnelor.tina.android.info.BaseInfo;

/**
 * The SDK's name for {@link BaseInfo#initService(Context, boolean)}.
 */
public final class AppEnvironment {

	public static void init(Context context, boolean reload) {
		BaseInfo.initService(context, reload);
	}
}
