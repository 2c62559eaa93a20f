/*
 * Abstract activity base that initializes BaseInfo with itself on creation. It takes the
 * AlarmScheduler shared through the application when the application is a BaseApplication, and
 * otherwise leaves appInstance null. Its pending task list is emptied on destroy.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelnelor.tina.android.info.BaseInfo;
import com.pelnelor.tina.android.timer.AlarmScheduler;

import java.util.LinkedList;

public abstract class BaseActivity extends Activity {
	protected final LinkedList pendingTasks = new LinkedList();
	/** 调度器实例 */
	public AlarmScheduler appInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseInfo.init(this);
		Application application = getApplication();
		appInstance = application instanceof BaseApplication ? ((BaseApplication) application).getHelper() : null;
	}

	@Override
	protected void onDestroy() {
		// Queued tasks are dropped before the superclass teardown.
		pendingTasks.clear();
		super.onDestroy();
	}
}
