/*
 * Handles control frames. Outgoing, a KeyPacket other than PlainKeyPacket gets HANDLED and becomes
 * a Packet whose flags are its key type. Incoming, every Packet gets HANDLED and becomes a
 * KeyPacket chosen by its low four flag bits. Both directions update the context's connState among
 * CLOSE_WAIT, CLOSED, PING, PONG and NORMAL. CommandFilter builds it and places it before itself.
 */
package com.pelnelor.tina.session.websocket;

import base.tina.external.io.ConnState;
import base.tina.external.io.FilterResult;
import base.tina.external.io.Handler;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.frame.Packet;
import com.pelnelor.tina.message.BasePacket;
import com.pelnelor.tina.message.KeyPacket;
import com.pelnelor.tina.message.types.EmptyPacket;
import com.pelnelor.tina.message.types.EncryptedKeyPacket;
import com.pelnelor.tina.message.types.PlainKeyPacket;
import com.pelnelor.tina.message.types.SecureKeyPacket;
import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

final public class ControlFilter extends Handler {

	private ControlFilter(String name) {
		super(name);
	}

	public ControlFilter(Handler pre) {
		this("ws-control-filter");
		insertBefore(pre);
	}

	@Override
	public final FilterResult tryForward(TinaChannel pipe, Object filteredMsg) {
		if (filteredMsg == null) {
			return FilterResult.NOT_OK;
		}
		if (filteredMsg instanceof BasePacket) {
			return FilterResult.OK;
		}
		// Tested ahead of the general KeyPacket case, so a PlainKeyPacket gets IGNORE, never
		// HANDLED.
		if (filteredMsg instanceof PlainKeyPacket) {
			return FilterResult.IGNORE;
		}

		if (filteredMsg instanceof KeyPacket) {
			return FilterResult.HANDLED;
		}
		return FilterResult.NOT_OK;
	}

	@Override
	public final FilterResult tryBackward(TinaChannel pipe, Object filteredMsg) {
		if (filteredMsg == null) {
			return FilterResult.NOT_OK;
		}
		if (filteredMsg instanceof Packet) {
			return FilterResult.HANDLED;
		}

		return FilterResult.NOT_OK;
	}

	@Override
	public final Object handleForward(TinaChannel pipe, Object filteredMsg,
			FilterResult result) {
		// Assumes a KeyPacket; any other type throws ClassCastException here.
		KeyPacket data = (KeyPacket) filteredMsg;
		CodecContext sh = (CodecContext) pipe.getListener();
		Packet pk = new Packet();
		pk.body = data.getKeyBytes();
		pk.timestamp = pk.body == null ? 0 : pk.body.length;
		pk.flags = data.getKeyType();
		// Only the low nibble counts, so key type 0x88 is a close. Sending anything but a close or
		// a ping sets NORMAL.
		switch (pk.flags & 0xf) {
		case 8: // close
			sh.connState = ConnState.CLOSE_WAIT;
			break;
		case 9: // ping
			sh.connState = ConnState.PING;
			break;
		case 10: // pong
			sh.connState = ConnState.NORMAL;
			break;
		default:
			sh.connState = ConnState.NORMAL;
		}
		return pk;
	}

	@Override
	public final Object handleBackward(TinaChannel pipe, Object filteredMsg,
			FilterResult result) {
		Packet pk = (Packet) filteredMsg;
		KeyPacket data = null;
		CodecContext sh = (CodecContext) pipe.getListener();
		switch (pk.flags & 0xf) {
		case 8: // close
			data = new EncryptedKeyPacket(pk.body);
			// A close received in CLOSE_WAIT ends at CLOSED, CLOSED stays as it is, and any other
			// state goes to CLOSE_WAIT.
			switch (sh.connState) {
			case CLOSE_WAIT:
				sh.connState = ConnState.CLOSED;
				break;
			case CLOSED:
				break;
			default:
				sh.connState = ConnState.CLOSE_WAIT;
			}
			break;
		case 9: // ping
			data = new SecureKeyPacket(pk.body);
			sh.connState = ConnState.PONG;
			break;
		case 10: // pong
			data = new EmptyPacket(pk.body);
			// falls through
		default:
			sh.connState = ConnState.NORMAL;
		}
		return data;
	}
}
