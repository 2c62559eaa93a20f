package com.pelnelor.tina.session.websocket;

import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.frame.Packet;
import com.pelnelor.tina.session.TinaSession;

import java.nio.ByteBuffer;

public final class CodecContext extends TinaSession {

	public int counter;
	public String host;
	public String path;
	public String protocol;
	public String origin;
	public String extensions;
	public Packet pr;
	public int initialWindow = 13;

	public CodecContext() {
		buffer = ByteBuffer.allocate(4094);
	}

	@Override
	public final void onSessionEvent(TinaChannel sessionHandler) {
	}

	@Override
	public final void clear() {
		extensions = null;
		origin = null;
		protocol = null;
		path = null;
		host = null;
		super.clear();
	}
}
