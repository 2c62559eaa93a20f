/*
 * Drives the push SDK inside a Robolectric test while playing the host's part. It sets up storage
 * and permissions, then makes the app's calls: tags, user id, receiver and start of work. It
 * creates the two push services by hand, then loops for example.seconds seconds. Each round it
 * delivers every service start the SDK asked for to MasterService or SdkService and advances the
 * main looper by 50 ms. The receiver prints each callback, so the run can be followed on standard
 * output.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.pelnelor.sdk.push.IMsgReceiver;
import com.pelnelor.sdk.push.MasterService;
import com.pelnelor.sdk.push.PushAPI;
import com.pelnelor.sdk.push.SdkService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The SDK in its host, under Robolectric: this class does the host's part only (it mounts the
 * storage, grants the permissions a device would, creates the services Android would start, hands
 * over the bound binder and runs the main looper); the rest is what an app calls. It runs for
 * -Dexample.seconds (60) against the servers that push.server, push.api and push.offline name.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/** the app's receiver: prints what the SDK hands it */
	public static class PrintingReceiver extends IMsgReceiver {
		@Override
		public void onActionHandle(Bundle data) {
			System.out.println("action: " + data);
		}

		@Override
		public void onPushReceive(String guid, String msg) {
			System.out.println("push " + guid + ": " + msg);
		}

		@Override
		public void onImReceive(String guid, long origin, long target, String msg) {
			System.out.println("im " + guid + " from " + origin + " to " + target + ": " + msg);
		}

		@Override
		public void onDebug(String log) {
			System.out.println("debug: " + log);
		}
	}

	@Test
	public void run() throws Exception {
		// The application Robolectric built for this test, used as the context of every SDK call
		// below.
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Grants what a device user would have granted, so the SDK's permission checks pass under
		// the shadow.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);

		// the app
		PushAPI.setTags(app, new String[] { "news" });
		PushAPI.setTuid(app, "example-user");
		PushAPI.registerReceiver(app, PrintingReceiver.class);
		PushAPI.startWork(app);

		// the host: the push service binds, started services start, the main looper runs
		ServiceController<MasterService> master = Robolectric.buildService(MasterService.class).create();
		// Registers the binder that the created MasterService returns from onBind, so a
		// bindService to that component is handed this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MasterService.class),
				master.get().onBind(new Intent()));
		ServiceController<SdkService> sdk = Robolectric.buildService(SdkService.class).create();
		// Integer.getInteger reads the system property and falls back to 60 when it is unset or
		// not a number; -Dexample.seconds=5 gives end = now + 5000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("example.seconds", 60);
		while (System.currentTimeMillis() < end) {
			Intent started;
			// Drains every start request queued since the last round; getNextStartedService
			// returns null once none is left.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (new ComponentName(app, MasterService.class).equals(started.getComponent())) {
					master.withIntent(started).startCommand(0, 0);
				} else {
					// Any other component is taken to be SdkService, the only other service
					// created here.
					sdk.withIntent(started).startCommand(0, 0);
				}
			}
			// Runs the main-looper messages due within the next 50 ms of shadow time, while the
			// sleep lets the same span pass in real time for threads off the looper.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		System.out.println("example ends");
	}
}
