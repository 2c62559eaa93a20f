/*
 * Activity base that creates its IpcService through the ServiceConfig hook and swaps the scheduler
 * inherited from BaseActivity for its own AlarmScheduler. It binds to the service action when
 * shouldBind returns true.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelnelor.tina.android.timer.AlarmScheduler;

public abstract class RemoteActivity extends BaseActivity implements ServiceConfig {

	protected IpcService remote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remote = createService(this);
		if (remote == null) {
			// The activity fails to start if createService returns null.
			throw new NullPointerException();
		}
		appInstance = new AlarmScheduler();
		appInstance.init(this);
		if (shouldBind()) remote.bind(getAction());
	}

	public abstract boolean shouldBind();

	@Override
	protected void onDestroy() {
		// When a remote service is connected, it is sent onNoAction and then unbound, and only
		// after that is the scheduler released.
		RemoteService service = remote.getRemoteService();
		if (service != null) {
			try {
				service.onNoAction(remote.getClazzName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			remote.unbind();
			
		}
		appInstance.release();
		super.onDestroy();
	}
}
