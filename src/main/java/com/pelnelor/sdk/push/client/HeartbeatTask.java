package com.pelnelor.sdk.push.client;

import base.tina.task.AbstractJob;

import com.pelnelor.tina.message.types.SecureKeyPacket;

final class HeartbeatTask extends AbstractJob {
	final PushConnection connection;

	HeartbeatTask(PushConnection connection, int inteval) {
		super(720);
		this.connection = connection;
	}

	@Override
	public final int getType() {
		return hashCode();
	}

	@Override
	protected final boolean execute() {
		// Returns true to stop when canceled or disconnected, and false after sending a heartbeat.
		if (canceled)
			return true;
		if (connection.session == null || !connection.isConnected())
			return true;

		SecureKeyPacket request = new SecureKeyPacket(null);
		connection.sendMessage(connection.session, request);
		return false;
	}
}
