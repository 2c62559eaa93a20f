/*
 * Abstract application base that, on creation, initializes BaseInfo with the application context,
 * builds the remote framework service through the ServiceConfig createService hook, and makes one
 * AlarmScheduler that activities and services fetch through getHelper.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.app.Application;

import com.pelnelor.tina.android.info.BaseInfo;
import com.pelnelor.tina.android.timer.AlarmScheduler;

import base.tina.log.Log;

public abstract class BaseApplication extends Application implements ServiceConfig {

	private AlarmScheduler helper;
	/** 当前启动的 远程框架服务 */
	private IpcService remoteManager;

	@Override
	public void onCreate() {
		super.onCreate();
		BaseInfo.init(getApplicationContext());
		remoteManager = createService(getApplicationContext());
		// The scheduler is created after createService, so getHelper returns null until onCreate
		// has finished.
		helper = new AlarmScheduler();
	}

	public final AlarmScheduler getHelper() {
		return helper;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.info(null, "-Terminate-");
	}
}
