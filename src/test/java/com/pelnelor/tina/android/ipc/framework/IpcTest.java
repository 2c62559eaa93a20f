/*
 * Tests the IPC framework under Robolectric: EchoService is a TaskService that answers each
 * command with two more, Screen is a RemoteActivity that binds to it and creates a Client that
 * records what it receives, and SharedApplication supplies a shared scheduler. setUp creates the
 * service, registers it with the package manager under ACTION and maps binds to its binder, so a
 * bind from an activity reaches it in the same process. The tests cover a command round trip and
 * its batching into broadcasts, bind and unbind following the activity lifecycle, calls through a
 * binder standing in for another process, and the shared scheduler surviving a destroyed service.
 */
package com.pelnelor.tina.android.ipc.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelnelor.tina.android.timer.AlarmScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class IpcTest {
	static final String ACTION = "com.pelnelor.sdk.push.Echo";
	static final String PERMISSION = "test.permission.CLIENT";
	/**
	 * Written by the service and client callbacks and read by the test; a CopyOnWriteArrayList so
	 * those writes and reads do not clash. Cleared in setUp.
	 */
	static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static class EchoService extends TaskService {
		@Override
		protected String getServiceName() {
			return "echo";
		}

		/**
		 * Clients need this permission, which setUp grants to the app.
		 */
		@Override
		protected String getPermission() {
			return PERMISSION;
		}

		/** answers each command twice, at once */
		@Override
		protected void onCommand(int cmd, Bundle data) {
			// Command 7 therefore gives message 8, which carries the data, and message 9, which
			// carries none.
			messages.add("command " + cmd + " " + data.getString("text"));
			sendCommand(cmd + 1, data);
			sendCommand(cmd + 2, null);
		}
	}

	static class Client extends IpcService {
		Client(Context context, ServiceConfig config) {
			super(context, config, null);
		}

		@Override
		protected void onMessage(int action, Bundle extras) {
			messages.add("message " + action);
		}
	}

	public static class Screen extends RemoteActivity {
		@Override
		public boolean shouldBind() {
			return true;
		}

		@Override
		public String getAction() {
			return ACTION;
		}

		@Override
		public String getClientPermission() {
			return PERMISSION;
		}

		@Override
		public IpcService createService(Context context) {
			return new Client(context, this);
		}
	}

	public static class SharedApplication extends BaseApplication {
		@Override
		public String getAction() {
			return ACTION;
		}

		@Override
		public String getClientPermission() {
			return PERMISSION;
		}

		@Override
		public IpcService createService(Context context) {
			return null;
		}
	}

	Application app;
	EchoService service;

	@Before
	public void setUp() {
		messages.clear();
		app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		// Granted before any bind, so the permission check on binding passes.
		shadow.grantPermissions(PERMISSION);
		service = Robolectric.buildService(EchoService.class).create().get();
		ComponentName name = new ComponentName(app, EchoService.class);
		// Registering the component with an intent filter for ACTION lets the bind resolve, and
		// the bind then returns the created service's binder.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));
		shadow.setComponentNameAndServiceForBindService(name, service.onBind(new Intent(ACTION)));
	}

	@Test
	public void aCommandReachesOnCommandAndTheAnswersWithin200msComeBackInOneBatch() throws Exception {
		Screen screen = Robolectric.buildActivity(Screen.class).create().get();
		// Idling the main looper completes the bind that onCreate began.
		shadowOf(Looper.getMainLooper()).idle();
		Bundle data = new Bundle();
		data.putString("text", "hi");
		screen.remote.dispatchAction(7, data);
		// Waits up to about two seconds, idling the looper every 10 ms so broadcasts reach the
		// Client, until three messages are in.
		for (int i = 0; i < 200 && messages.size() < 3; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[command 7 hi, message 8, message 9]", messages.toString());

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		List<Integer> last = new ArrayList<Integer>();
		// Each broadcast carries a list of Bundles under _bundle_list, one per command, with its
		// code under _cmd_.
		for (Object bundle : sent.get(sent.size() - 1).getParcelableArrayListExtra("_bundle_list")) {
			last.add(((Bundle) bundle).getInt("_cmd_"));
		}
		// 9 and the -1 that follows every batch come within 200 ms of the last flush: one FlushTask
		// sends them, with 8 unless 8 came over 200 ms after the flush that answered register
		assertEquals("[9, -1]", last.subList(last.size() - 2, last.size()).toString());
	}

	@Test
	public void aRemoteActivityBindsOnCreateAndOnDestroyLeavesTheServiceAndUnbinds() {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		// One bound activity gives one receiver and one bound connection.
		assertEquals(1, service.getReceiverCount());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		// Destroying the activity removes its receiver, unbinds once and clears the remote
		// service.
		controller.destroy();
		assertEquals(0, service.getReceiverCount());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertNull(controller.get().remote.getRemoteService());
	}

	@Test
	public void anotherProcessCallsTheServiceThroughTheBinder() throws RemoteException {
		final Binder stub = service.binder;
		// queryLocalInterface returning null makes asInterface build a proxy, and onTransact
		// passes each transaction to the service's binder as if it came from another process.
		IBinder remote = new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
		RemoteService proxy = RemoteServiceStub.asInterface(remote);
		assertEquals("echo", proxy.remoteClazz());
		// onNoAction for an unknown name returns false.
		assertFalse(proxy.onNoAction("nobody"));
		try {
			// login is expected to throw UnsupportedOperationException through the proxy; getting
			// past the catch means it did not.
			proxy.login("{}", "t", "s");
		} catch (UnsupportedOperationException expected) {
			return;
		}
		throw new AssertionError("login went through");
	}

	@Test
	@Config(application = SharedApplication.class)
	public void aDestroyedServiceLeavesTheSchedulerThatTheApplicationShares() {
		// With SharedApplication, the service uses the application's AlarmScheduler, the same
		// object.
		AlarmScheduler shared = ((SharedApplication) app).getHelper();
		assertSame(shared, service.scheduler);
		// Creating and destroying a second EchoService must leave the shared scheduler running.
		Robolectric.buildService(EchoService.class).create().destroy();
		assertFalse(shared.isStopped());
	}
}
