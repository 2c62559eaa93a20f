/*
 * Drives the restart vote under Robolectric by feeding a BroadcastManager or RestartScheduler fake
 * answers from other apps. Each round is closed by advancing the main looper, and the outcome is
 * read from the Sdk's recorded start and stop calls and its token, or from the last broadcast the
 * app sent. Sdk is both the configuration and the listener, so one object supplies the action
 * names and permission and also records what the vote decided. Watch runs the package watcher with
 * such an Sdk to check which removals are announced.
 */
package com.pelnelor.tina.android.restart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.pelnelor.tina.android.info.BaseInfo;
import com.pelnelor.tina.android.ipc.framework.IpcProvider;
import com.pelnelor.tina.android.ipc.framework.IpcService;
import com.pelnelor.tina.android.ipc.framework.RemoteListener;
import com.pelnelor.tina.android.ipc.framework.broadcast.BroadcastConfig;
import com.pelnelor.tina.android.ipc.framework.broadcast.BroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoteTest {
	static final long HOUR = 3600000L;

	/** the SDK's part: names of the vote, the token and the start */
	static class Sdk extends ContextWrapper implements BroadcastConfig, IpcProvider, RemoteListener {
		/**
		 * Set through setToken and read back by getAction; the vote test reads it to see which
		 * app's boot action won.
		 */
		String token;
		/**
		 * Records start and stop in call order, so a test can compare it as a string such as
		 * [start, stop].
		 */
		final List<String> events = new ArrayList<String>();

		Sdk(Context base) {
			super(base);
		}

		public String getIntentAction() { return "test.vote"; }
		public String getFilterAction() { return "test.consult"; }
		public String getScheme() { return "tina"; }
		public String getAuthority() { return "push.test"; }
		public String getDataUri() { return "tina://push.test"; }
		public String getSendPermission() { return "test.permission.VOTE"; }
		public String getPermission() { return "test.permission.VOTE"; }
		public String getAction() { return token; }
		public void setToken(String token) { this.token = token; }
		public String getClassName() { return "Push"; }
		public String getClientPermission() { return null; }
		public IpcService createService(Context context) { return null; }
		public void start() { events.add("start"); }
		public void stop() { events.add("stop"); }
	}

	public static class Watch extends PackageWatchService {
		@Override
		public void onCreate() {
			super.onCreate();
			Sdk sdk = new Sdk(this);
			// The package com.host.app prefixes this action, and the removal test expects only
			// that package's removal to be announced.
			sdk.token = "com.host.app.Push";
			init(sdk, sdk);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	Application app;
	long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("test.permission.VOTE");
	}

	/**
	 * Builds a consult answer as another app would send it: its name, its name plus .Push as boot
	 * action, its SDK version and its last run time, where 0 stands for never having run.
	 */
	Intent answer(String app, int version, long lastRun) {
		return new Intent("test.consult").putExtra("_app_name", app).putExtra("_boot_action", app + ".Push")
				.putExtra("_sdk_version", version).putExtra("_last_runing_time", lastRun);
	}

	/**
	 * Moves the main looper's clock one second ahead; the tests expect a vote round to have closed
	 * by then.
	 */
	void endRound() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void theAppThatTheEntriesRankFirstIsStartedAndTheOthersStopped() {
		// With its own version at 7, the first round's answers of 5 and 6 are lower, so this app
		// wins and starts with its own .Push token. In the second round, 9 outranks it, so it
		// stops and takes x.nine.Push.
		BaseInfo.versionCode = 7;
		Sdk sdk = new Sdk(app);
		BroadcastManager.init(sdk, new IpcService(app, sdk, null) {
			@Override
			protected void onMessage(int action, Bundle extras) {
			}
		}, sdk, sdk);
		BroadcastManager.getInstance().requestLeaderVote();
		app.sendBroadcast(answer("x.five", 5, now), "test.permission.VOTE");
		app.sendBroadcast(answer("x.six", 6, now), "test.permission.VOTE");
		endRound();
		assertEquals("[start]", sdk.events.toString());
		assertEquals(app.getPackageName() + ".Push", sdk.token);

		BroadcastManager.getInstance().requestLeaderVote();
		app.sendBroadcast(answer("x.nine", 9, 0), "test.permission.VOTE");
		endRound();
		assertEquals("[start, stop]", sdk.events.toString());
		assertEquals("x.nine.Push", sdk.token);
		// Releases the singleton so that it does not carry over into other tests.
		BroadcastManager.getInstance().destroy();
	}

	String restartBest(Intent... answers) {
		RestartScheduler scheduler = new RestartScheduler(app, new Sdk(app), new Listener() {
			public void onFinished(RestartScheduler scheduler) {
			}
		});
		for (Intent answer : answers) scheduler.onReceive(app, answer);
		endRound();
		// Every round is expected to end in a broadcast with _action 4 that names the chosen app.
		assertEquals(4, lastBroadcast().getIntExtra("_action", 0));
		return lastBroadcast().getStringExtra("_app_name");
	}

	@Test
	public void aVersionOutranksARunAndTheNewestVersionIdleForADayGivesWayToOneThatNeverRan() {
		// b has never run, yet its version 4 beats a's 3 and c's 2.
		assertEquals("b", restartBest(answer("a", 3, now - HOUR), answer("b", 4, 0), answer("c", 2, now)));
		// At equal versions, a run an hour ago beats never having run.
		assertEquals("a", restartBest(answer("b", 3, 0), answer("a", 3, now - HOUR)));
		String self = app.getPackageName();
		// Between two equal entries that both ran just now, the app's own package is expected to
		// win.
		assertEquals(self, restartBest(answer("x", 3, now), answer(self, 3, now)));
		// newest version last run over 24 h ago: one of its version that never ran, else the last
		assertEquals("b", restartBest(answer("a", 3, now - 25 * HOUR), answer("b", 3, 0), answer("c", 2, now)));
		// No version 3 app is free of runs here, so b, idle for 30 h, is expected over a, idle for
		// 25 h, and over c, whose lower version never ran.
		assertEquals("b", restartBest(answer("b", 3, now - 30 * HOUR), answer("a", 3, now - 25 * HOUR), answer("c", 2, 0)));
	}

	@Test
	public void theRemovalOfThePackageThatPrefixesTheServiceActionIsAnnounced() {
		Robolectric.buildService(Watch.class).create();
		int before = shadowOf(app).getBroadcastIntents().size();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other")));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the test's own removal broadcast is counted, so removing com.other announces
		// nothing.
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.host.app")));
		shadowOf(Looper.getMainLooper()).idle();
		// Removing com.host.app, the prefix of the token, is announced on the vote action with
		// _action 5 and this app's name.
		assertEquals(5, lastBroadcast().getIntExtra("_action", 0));
		assertEquals("test.vote", lastBroadcast().getAction());
		assertEquals(app.getPackageName(), lastBroadcast().getStringExtra("_app_name"));
	}
}
