/*
 * Moves each direction of a channel from plain to stream-cipher processing when the session's
 * pending flags are taken. On a switch the session's mac is copied in, into iv for output and into
 * key for input. That direction's cipher is then reset, so its stream starts over.
 */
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
		// The channel's listener must be a TinaSession, or this cast throws ClassCastException.
		TinaSession ses = (TinaSession) pipe.getListener();
		if (ses.getOutputCipherMode().equals(SessionState.ENCRYPTED)) {
			return FilterResult.HANDLED;
		}
		// The message that triggers the switch still gets IGNORE. Only later messages find
		// ENCRYPTED and get HANDLED.
		if (ses.takePendingOutput()) {
			ses.setIv(ses.getMac());
			ses.getEncoder().clear();
			ses.encryptOutput();
		}
		return FilterResult.IGNORE;
	}

	@Override
	public final Object handleForward(TinaChannel pipe, Object filteredMsg,
			FilterResult result) {
		TinaSession ses = (TinaSession) pipe.getListener();

		if (filteredMsg instanceof ByteBuffer) {
			ByteBuffer data = (ByteBuffer) filteredMsg;
			// The encoder is given iv and the decoder is given key, though both come from the same
			// mac.
			ses.getEncoder().process(data, ses.getIv());
			if (ses.takePendingOutput()) {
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
		if (ses.takePendingInput()) {
			ses.setKey(ses.getMac());
			ses.getDecoder().clear();
			ses.encryptInput();
		}
		// Read after the switch above, so the incoming message that triggers it already gets OK.
		SessionState t = ses.getInputCipherMode();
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
			if (ses.takePendingInput()) {
				ses.setKey(ses.getMac());
				ses.getDecoder().clear();
			}

			// Only a buffer at position 0 is decrypted; any other passes on unchanged.
			if (data.position() == 0) {
				ses.getDecoder().process(data, ses.getKey());
			}
		}
		return filteredMsg;
	}
}
