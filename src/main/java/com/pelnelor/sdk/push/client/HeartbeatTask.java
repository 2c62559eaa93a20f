/*
 * Timer task that sends a SecureKeyPacket on the connection's session each time it runs. It
 * returns true without sending once it is cancelled, or when the session is missing or
 * disconnected.
 */
package com.pelnelor.sdk.push.client;

import base.tina.core.task.timer.ScheduledTask;

import com.pelnelor.tina.message.types.SecureKeyPacket;

final class HeartbeatTask extends ScheduledTask {
	final PushConnection connection;

	HeartbeatTask(PushConnection connection, int interval) {
		super(720);
		this.connection = connection;
	}

	@Override
	public final int getType() {
		return hashCode();
	}

	@Override
	protected final boolean doTask() {
		if (isCancelled())
			return true;
		if (connection.session == null || !connection.isConnected())
			return true;

		SecureKeyPacket request = new SecureKeyPacket(null);
		connection.sendMessage(connection.session, request);
		return false;
	}
}
