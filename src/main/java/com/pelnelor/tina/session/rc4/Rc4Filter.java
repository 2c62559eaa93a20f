package com.pelnelor.tina.session.rc4;

import base.tina.external.io.FilterResult;
import base.tina.external.io.Handler;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.crypto.SessionState;
import com.pelnelor.tina.session.TinaSession;

import java.nio.ByteBuffer;

final public class Rc4Filter extends Handler {

	public Rc4Filter(Handler pre) {
		super("tgx-rc4-fliter");
		insertAfter(pre);
	}

	@Override
	public final FilterResult tryForward(TinaChannel pipe, Object filteredMsg) {
		if (filteredMsg == null) {
			return FilterResult.NOT_OK;
		}
		TinaSession ses = (TinaSession) pipe.getListener();
		if (ses.getRecvChannel().equals(SessionState.ENCRYPTED)) {
			return FilterResult.HANDLED;
		}
		if (ses.isClosed()) {
			ses.setIv(ses.getMac());
			ses.getEncoder().clear();
			ses.close();
		}
		return FilterResult.IGNORE;
	}

	@Override
	public final Object handleForward(TinaChannel pipe, Object filteredMsg,
			FilterResult result) {
		TinaSession ses = (TinaSession) pipe.getListener();

		if (filteredMsg instanceof ByteBuffer) {
			ByteBuffer data = (ByteBuffer) filteredMsg;
			ses.getEncoder().process(data, ses.getIv());
			if (ses.isClosed()) {
				ses.getEncoder().clear();
				ses.setIv(ses.getMac());
			}
		}
		return filteredMsg;
	}

	@Override
	public final FilterResult tryBackward(TinaChannel pipe, Object filteredMsg) {
		if (filteredMsg == null) {
			return FilterResult.NOT_OK;
		}
		TinaSession ses = (TinaSession) pipe.getListener();
		if (ses.isConnected()) {
			ses.setKey(ses.getMac());
			ses.getDecoder().clear();
			ses.reset();
		}
		SessionState t = ses.getSendChannel();
		if (t.equals(SessionState.PLAIN)) {
			return FilterResult.IGNORE;
		}
		return FilterResult.OK;
	}

	@Override
	public final Object handleBackward(TinaChannel pipe, Object filteredMsg,
			FilterResult result) {
		TinaSession ses = (TinaSession) pipe.getListener();

		if (filteredMsg instanceof ByteBuffer) {
			ByteBuffer data = (ByteBuffer) filteredMsg;
			if (ses.isConnected()) {
				ses.setKey(ses.getMac());
				ses.getDecoder().clear();
			}

			if (data.position() == 0) {
				ses.getDecoder().process(data, ses.getKey());
			}
		}
		return filteredMsg;
	}
}
