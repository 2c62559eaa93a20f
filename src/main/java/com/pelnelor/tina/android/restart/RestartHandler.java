/*
 * Runs on the looper's thread given to it; only message 100 has an effect, handing the scheduler
 * to RestartScheduler.restartBest, and every other message is dropped.
 */
package com.pelnelor.tina.android.restart;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 100 ends a round of the vote: the entries collected so far are weighed.
 */
final class RestartHandler extends Handler {
	final RestartScheduler scheduler;

	RestartHandler(RestartScheduler scheduler, Looper looper) {
		super(looper);
		this.scheduler = scheduler;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 100) RestartScheduler.restartBest(scheduler);
	}
}
