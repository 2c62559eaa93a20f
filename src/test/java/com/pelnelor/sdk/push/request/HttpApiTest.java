/*
 * Runs SdkService's HTTP jobs against an ApiStub that shares a PushStub's sessions, with both
 * stubs on free loopback ports named through the push.api and push.offline properties. SESSION is
 * written into the stored SDK info before the service is created, and the stubs accept it only
 * once it is put into push.sessions. Outcomes are read from the log: a proxy LogHandler collects
 * each message, and await polls for a line with a given start for up to five seconds. The tests
 * cover tags and uid, tag slots and an added tag, a refused connection, and an offline push
 * fetched on start.
 */
package com.pelnelor.sdk.push.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import base.tina.log.Log;
import base.tina.log.LogHandler;

import com.pelnelor.sdk.push.IMsgReceiver;
import com.pelnelor.sdk.push.PushAPI;
import com.pelnelor.sdk.push.PushApiTest;
import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.storage.model.AppInfo;
import com.pelnelor.sdk.push.storage.model.MsgRecord;
import com.pelnelor.sdk.push.storage.store.AppInfoStore;
import com.pelnelor.sdk.push.storage.store.SdkInfoStore;
import com.pelnelor.tina.message.types.DevicePacket;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ApiStub;
import stubs.PushStub;

/** SdkService's HTTP jobs against the API stub, which shares the push stub's sessions */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

	/**
	 * The session id stored before each test; the API stub honours it only once push.sessions
	 * holds it.
	 */
	static final long SESSION = 4242L;
	/**
	 * Static so the Receiver, registered by class, can record into it; cleared in setUp.
	 */
	static final List<String> pushes = new CopyOnWriteArrayList<String>();
	final Context context = RuntimeEnvironment.getApplication();
	final List<String> logged = new CopyOnWriteArrayList<String>();
	PushStub push;
	ApiStub api;
	ServiceController<SdkService> controller;

	public static class Receiver extends IMsgReceiver {
		@Override
		public void onActionHandle(Bundle data) {
		}

		@Override
		public void onPushReceive(String guid, String msg) {
			pushes.add(guid + " " + msg);
		}

		@Override
		public void onImReceive(String guid, long origin, long target, String msg) {
		}

		@Override
		public void onDebug(String log) {
		}
	}

	@Before
	public void setUp() throws Exception {
		new PushApiTest().newProcess();
		push = new PushStub(0);
		api = new ApiStub(push, 0);
		System.setProperty("push.api", "http://127.0.0.1:" + api.getPort() + "/api.htm");
		System.setProperty("push.offline", "http://127.0.0.1:" + api.getPort() + "/pushOffline");
		// PushResultHandler's outcomes are its log lines
		Log.setHandler((LogHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { LogHandler.class },
				(proxy, method, args) -> {
					// args[1] is the logged message; await compares only its start, so lines that
					// carry extra detail still match.
					logged.add(String.valueOf(args[1]));
					return null;
				}));
		// The session is stored before the service is created, so the very first job already has
		// it.
		SdkInfoStore sdk = new SdkInfoStore(context);
		MsgRecord record = sdk.loadSdkInfo();
		record.setSessionId(SESSION);
		sdk.saveSdkInfo(record);
		pushes.clear();
		controller = Robolectric.buildService(SdkService.class).create();
	}

	@After
	public void tearDown() throws Exception {
		// The service goes first, then the log handler, stubs and properties, so later tests do
		// not reach this test's ports.
		controller.destroy();
		Log.setHandler(null);
		api.close();
		push.close();
		System.clearProperty("push.api");
		System.clearProperty("push.offline");
	}

	void send(int action) {
		// Each action arrives as the _action extra, the way a started Intent would carry it.
		controller.get().onStartCommand(new Intent().putExtra("_action", action), 0, 1);
	}

	void await(String line) throws InterruptedException {
		// 100 tries 50 ms apart give about five seconds; the error lists everything that was
		// logged.
		for (int i = 0; i < 100; i++) {
			for (String one : logged) {
				if (one.startsWith(line)) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(line + " not in " + logged);
	}

	@Test
	public void tagsAndUidReachTheApiForASessionItGaveOnly() throws Exception {
		PushAPI.setTags(context, new String[] { "news", "sport" });
		PushAPI.setTuid(context, "user-7");
		send(14); // the push side never gave SESSION: resultCode 1001
		await("set tag is fail");
		await("get uid is fail");
		AppInfo app = new AppInfoStore(context).loadAppInfo();
		// A failed job leaves the app neither synced nor registered, and the stub holds no tags.
		assertFalse(app.isSynced() || app.isRegistered());
		assertTrue(api.tags.isEmpty());

		// Once the stub knows SESSION, the same action succeeds.
		push.sessions.put(SESSION, new DevicePacket());
		send(14);
		await("set tag is success");
		await("get uid is success");
		app = new AppInfoStore(context).loadAppInfo();
		assertTrue(app.isSynced());
		// The uid stored is the one the stub handed out for tuid user-7.
		assertEquals((long) api.uids.get("user-7"), app.getUid());
		assertEquals("[\"news\",\"sport\"]", api.tags.get(SESSION));
	}

	@Test
	public void tagsSlotAndAddedTagReachTheApiAndARefusedConnectionReachesOnError() throws Exception {
		push.sessions.put(SESSION, new DevicePacket());
		// Sent back to back; between them they must give the stub a slot list and an added tag for
		// SESSION.
		send(18);
		send(19);
		await("tagsslot is success");
		await("set tag is success");
		assertEquals("[{\"tag\":\"aa\",\"slot\":0}]", api.slots.get(SESSION));
		assertEquals("[\"bb\"]", api.tags.get(SESSION));

		// Pointing push.api at a port that was just closed makes the next request be refused,
		// which also shows the property is read at request time.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("push.api", "http://127.0.0.1:" + closed.getLocalPort() + "/api.htm");
		send(19);
		// The failure is logged as "set Tag is exception:" followed by the exception class name.
		await("set Tag is exception:java.net.ConnectException");
	}

	@Test
	public void aPushKeptOfflineIsFetchedOnStartReceivedAndReported() throws Exception {
		push.sessions.put(SESSION, new DevicePacket());
		PushAPI.registerReceiver(context, Receiver.class);
		PushAPI.setTags(context, new String[] { "news" });
		// The push is kept offline for SESSION under a new guid, which is read back from the
		// stub's offline map.
		assertEquals(0, push.push(SESSION, "{\"msg\":\"hello\",\"tag\":[\"news\"]}"));
		String guid = push.offline.get(SESSION).keySet().iterator().next();

		// start fetches the offline push, delivers it to the receiver and reports it.
		controller.get().start();
		await("report offline is success");
		assertEquals(Arrays.asList(guid + " hello"), pushes);
		// The delivered guid also becomes the last push guid.
		assertEquals(guid, new AppInfoStore(context).loadAppInfo().getLastPushGuid());

		// A second fetch after the report succeeds with no tasks left.
		OfflineTaskRequest again = new OfflineTaskRequest(System.getProperty("push.offline") + "?cid=" + SESSION + "&row=10");
		again.run();
		assertTrue(again.success);
		assertEquals(0, again.offlineTasks.length());
		// a result that comes when the service holds no engine is dropped
		assertTrue(new PushResultHandler(Robolectric.buildService(SdkService.class).get()).onResult(again, null));
	}
}
