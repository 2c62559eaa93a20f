/*
 * Collects replies from apps as broadcasts, turning each into an AppEntry, and one second after
 * the first reply of a round picks one app to restart. The running flag lets only the first reply
 * arm message 100 on a RestartHandler, while later replies just join the list. restartBest sorts
 * the entries and chooses one. launchRestart broadcasts the chosen package with "_action" 4, then
 * ends the round by cancelling the message, clearing the list and calling the listener.
 */
package com.pelnelor.tina.android.restart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelnelor.tina.android.ipc.framework.broadcast.BroadcastConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 伪守护进程设计，所有app进程同一时候被杀掉的概率低。
 *
 */
public class RestartScheduler extends BroadcastReceiver {
	
	Context context;
	private BroadcastConfig config;
	private Listener listener;
	List entries;
	private Handler handler;
	private volatile boolean running = false;

	
	public RestartScheduler(Context context, BroadcastConfig config, Listener listener) {
		this.context = context;
		this.config = config;
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent anIntent) {
		// The list is created lazily on the first reply and reused across rounds.
		if (entries == null) entries = new ArrayList();
		String packageName = anIntent.getStringExtra("_app_name");
		String anAction = anIntent.getStringExtra("_boot_action");
		// A missing run time gives 0, which restartBest treats as never run, and a missing version
		// gives -1.
		long lastRunTime = anIntent.getLongExtra("_last_runing_time", 0);
		int version = anIntent.getIntExtra("_sdk_version", -1);
		AppEntry item = new AppEntry(this, packageName, anAction, lastRunTime, version);
		entries.add(item);
		if (!running) {
			running = true;
			// The handler uses the looper of the thread delivering the broadcast; it is created
			// once and then reused.
			if (handler == null) handler = new RestartHandler(this, Looper.myLooper());
			handler.sendEmptyMessageDelayed(100, 1000L);
		}
	}
	
	final void launchRestart(AppEntry aMatchedEntry, String lastRunningPkg) {
		Intent intent = new Intent(config.getIntentAction());
		intent.putExtra("_action", 4);
		intent.putExtra("_app_name", aMatchedEntry.packageName);
		intent.putExtra("_last_runing_app_name", lastRunningPkg);
		intent.putExtra("_boot_action", aMatchedEntry.bootAction);
		
		intent.setData(Uri.parse(config.getDataUri()));
		context.sendBroadcast(intent, config.getSendPermission());
		
		// Cancelling the message and resetting running lets the next reply start a new round.
		if (handler != null) handler.removeMessages(100);
		running = false;
		entries.clear();
		listener.onFinished(this);
	}

	/**
	 * 排序后选出要重启的应用：最新版本的应用超过一天未运行时，
	 * 在同版本中查找未记录运行时间的应用，否则取同版本中的最后一个
	 */
	static void restartBest(RestartScheduler scheduler) {
		if (scheduler.entries != null && !scheduler.entries.isEmpty()) {
			Collections.sort(scheduler.entries);
			AppEntry first = (AppEntry) scheduler.entries.get(0);
			// The search goes further only when the top entry has run before and more than
			// 86,400,000 ms (one day) ago, for example 30 hours; otherwise the top entry is
			// restarted.
			if (first.lastRunTime > 0 && System.currentTimeMillis() - first.lastRunTime >= 86400000L) {
				int count = 0;
				for (Object obj : scheduler.entries) {
					AppEntry entry = (AppEntry) obj;
					if (entry.version == first.version) {
						// Same-version entries with a recorded run time are counted and skipped,
						// and the first one without a run time is restarted.
						if (entry.lastRunTime > 0 && System.currentTimeMillis() - first.lastRunTime >= 86400000L) {
							count++;
							continue;
						}
						scheduler.launchRestart(entry, entry.packageName);
						return;
					}
				}
				// Entries with the top version lead the sorted list, so index count - 1 is the
				// last of them; for example, three version-7 entries that all have run times give
				// index 2.
				AppEntry last = (AppEntry) scheduler.entries.get(count - 1);
				scheduler.launchRestart(last, last.packageName);
				return;
			}
			scheduler.launchRestart(first, first.packageName);
		}
	}
}
