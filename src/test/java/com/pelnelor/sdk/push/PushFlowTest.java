/*
 * Runs the push client end to end under Robolectric: MasterService is created and bound,
 * PushAPI.startWork starts SdkService, and both talk to a local PushStub whose address is set in
 * the push.server property. The tests wait on conditions with await, which idles the main looper
 * between sleeps so posted work runs, and read stored state through the stores. They cover login,
 * push and IM delivery with their acks, session resume after a drop, one connection after a drop
 * plus a second start, endpoint moves, and calls that need no connection. tearDown releases the
 * services' schedulers and closes the stub.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import base.tina.external.io.TinaPeer;
import base.tina.task.Task;

import com.pelnelor.sdk.push.client.PushConnection;

import com.pelnelor.sdk.push.storage.model.AppInfo;
import com.pelnelor.sdk.push.storage.model.MsgRecord;
import com.pelnelor.sdk.push.storage.store.AppInfoStore;
import com.pelnelor.sdk.push.storage.store.HistoryStore;
import com.pelnelor.sdk.push.storage.store.SdkInfoStore;
import com.pelnelor.tina.message.types.RouteInfoPacket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.PushStub;

@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

	/**
	 * Static so the Receiver, registered by class rather than by instance, can reach it; cleared
	 * in host.
	 */
	static final List<String> received = new CopyOnWriteArrayList<String>();

	public static class Receiver extends IMsgReceiver {
		@Override
		public void onActionHandle(Bundle data) {
		}

		/**
		 * Each callback adds a string the tests look for, such as "push hello" or "im 7>42 hi".
		 */
		@Override
		public void onPushReceive(String guid, String msg) {
			received.add("push " + msg);
		}

		@Override
		public void onImReceive(String guid, long origin, long target, String msg) {
			received.add("im " + origin + ">" + target + " " + msg);
		}

		@Override
		public void onDebug(String log) {
			received.add("debug " + log);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	PushStub stub;
	ServiceController<MasterService> master;
	ServiceController<SdkService> sdk;

	@Before
	public void host() throws Exception {
		// Resets the database statics as PushApiTest does, so each test starts with no stored
		// session.
		new PushApiTest().newProcess();
		received.clear();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Port 0 gives the stub a free port, which is published through push.server before any
		// service is built.
		stub = new PushStub(0);
		System.setProperty("push.server", "ws://127.0.0.1:" + stub.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// Releasing the schedulers keeps work from one test's services out of the next test.
		if (master != null) {
			master.get().scheduler.release();
		}
		if (sdk != null) {
			sdk.get().taskExecutor.release();
		}
		stub.close();
	}

	/**
	 * Tags and receiver are stored before the services exist. MasterService's binder is registered
	 * so a bind reaches it, and the intent that startWork started builds SdkService and delivers
	 * its start command.
	 */
	void start() {
		PushAPI.setTags(app, new String[] { "news", "cars" });
		PushAPI.registerReceiver(app, Receiver.class);
		master = Robolectric.buildService(MasterService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MasterService.class),
				master.get().onBind(new Intent()));
		PushAPI.startWork(app);
		sdk = Robolectric.buildService(SdkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
	}

	/** idles the main looper, as Android would run it, until the condition holds (10 s at most) */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms of looper time plus a 50 ms sleep bound the wait at about 10 s; the
		// final assert reports the failure when time runs out.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	long storedSession() {
		MsgRecord record = new SdkInfoStore(app).loadSdkInfo();
		// -1 marks that no session is stored.
		return record.hasSession() ? record.getSessionId() : -1;
	}

	long loggedIn() throws InterruptedException {
		// Logged in means that a session is stored and that the stub knows that session id.
		await(() -> storedSession() != -1 && stub.sessions.containsKey(storedSession()));
		return storedSession();
	}

	@Test
	public void startWorkConnectsLogsInAndDeliversPushAndImMessagesWithTheirAcks() throws Exception {
		AppInfoStore apps = new AppInfoStore(app);
		AppInfo info = apps.loadAppInfo();
		// uid 42 is stored so the IM addressed to 42 is ours and the one addressed to 43 is not.
		info.setUid(42);
		apps.saveAppInfo(info);
		start();
		long session = loggedIn();
		// Exactly one connection, carrying the stored session.
		await(() -> stub.clients.size() == 1 && stub.clients.get(0).sessionId == session);

		// The first push names another app id and the second has a tag this client lacks; only the
		// third matches both.
		stub.push("{\"msg\":\"not ours\",\"tag\":[],\"app_ids\":[\"other_app\"]}");
		stub.push("{\"msg\":\"not our tags\",\"tag\":[\"sports\"]}");
		stub.push("{\"msg\":\"hello\",\"tag\":[\"news\"],\"app_ids\":[\"demo_app\"]}");
		stub.im(7, 43, "not for us");
		stub.im(7, 42, "hi");
		// two X24 and at least two X32 (a push's row may be resent once before its X33 comes)
		await(() -> received.contains("push hello") && received.contains("im 7>42 hi") && stub.acks.size() >= 4);
		assertFalse(received.contains("push not ours"));
		assertFalse(received.contains("push not our tags"));
		assertFalse(received.contains("im 7>43 not for us"));
		// Delivering a push and an IM stores each one's guid as the last one seen.
		AppInfo after = apps.loadAppInfo();
		assertNotNull(after.getLastPushGuid());
		assertNotNull(after.getLastImGuid());
		// the X33 that answers each X32 removes its history row
		await(() -> new HistoryStore(app).queryOtherHistory(-1) == null);

		// action 17 resends the history rows still pending, and X33 removes them too
		new HistoryStore(app).saveHistory(9, "aa", new byte[36], 5);
		Intent resend = new Intent(app, SdkService.class).putExtra("_action", 17);
		// startCommand hands the resend intent to the SdkService that is already running.
		sdk.withIntent(resend).startCommand(0, 1);
		// An ack carrying local id 9 shows that the resent row reached the stub.
		await(() -> stub.acks.stream().anyMatch(a -> a instanceof RouteInfoPacket && ((RouteInfoPacket) a).localId == 9));
		await(() -> new HistoryStore(app).queryOtherHistory(-1) == null);

		// the heartbeat, once due, pings
		Task heartbeat = (Task) field(master.get().pushClient, "heartbeatTask");
		heartbeat.reschedule(System.currentTimeMillis());
		await(() -> stub.pings.get() > 0);
	}

	@Test
	public void aDroppedConnectionResumesItsSessionAndARefusedResumeLogsInAgain() throws Exception {
		start();
		long first = loggedIn();
		// After the first drop the client reconnects with the same session id.
		stub.drop();
		await(() -> !stub.clients.isEmpty() && stub.clients.get(0).sessionId == first);

		// Clearing the stub's sessions makes it refuse the resume, so after the second drop a new
		// session must be stored and known to the stub.
		stub.sessions.clear();
		stub.drop();
		await(() -> storedSession() != first && stub.sessions.containsKey(storedSession()));
	}

	@Test
	public void aDropAndAnotherStartWorkEndWithOneConnection() throws Exception {
		start();
		loggedIn();
		stub.drop();
		// A second startWork while the dropped connection is coming back; the two paths must end
		// in a single connection.
		PushAPI.startWork(app);
		sdk.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		// past the 15 s after which a socket task's ReconnectTask restarts a connect that is down
		Thread.sleep(17000);
		await(() -> stub.clients.size() == 1);
		stub.push("{\"msg\":\"once\",\"tag\":[\"news\"],\"app_ids\":[\"demo_app\"]}");
		await(() -> received.contains("push once"));
		// The extra wait and looper idle give a duplicate delivery time to show up before "push
		// once" is counted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.stream().filter("push once"::equals).count());
	}

	@Test
	public void anEndpointPacketMovesTheConnectionAndAFifthMoveIsRefused() throws Exception {
		PushStub other = new PushStub(0);
		try {
			start();
			loggedIn();
			// The redirect names the other stub's port, and the client is expected to connect
			// there.
			stub.redirect(other.getPort());
			await(() -> !other.clients.isEmpty());
		} finally {
			other.close();
		}
		// A fresh MasterService accepts four url updates and refuses the fifth.
		MasterService service = new MasterService();
		for (int move = 1; move <= 4; move++) {
			assertTrue(service.tryUpdateUrl("ws://127.0.0.1:" + move + "/"));
		}
		assertFalse(service.tryUpdateUrl("ws://127.0.0.1:5/"));
	}

	@Test
	public void action17TheLastUnbindAndALateCloseNeedNoLiveConnection() {
		master = Robolectric.buildService(MasterService.class).create();
		MasterService service = master.get();
		// Action 17 with null data must complete without a live connection.
		service.handleAction(17, null);
		// A PushConnection that is created, disposed and then told it closed must leave the
		// service's task null.
		PushConnection late = new PushConnection(System.getProperty("push.server"), new TinaPeer(service.scheduler), service);
		late.dispose();
		late.onClose(null);
		assertNull(service.task);
		// The last unbind makes the service stop itself.
		service.onUnbind(new Intent());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, so the field has to be declared
		// there and not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
