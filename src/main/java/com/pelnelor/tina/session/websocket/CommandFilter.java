/*
 * Converts between BasePacket messages and Packet frames, and chains a ControlFilter before
 * itself. Outgoing, a BasePacket gets HANDLED and is wrapped into a Packet whose body is its
 * encoded header. Incoming, a Packet is unmasked with its header. A plain one at least two bytes
 * long becomes the BasePacket that PacketFactory makes for its second byte.
 */
package com.pelnelor.tina.session.websocket;

import base.tina.external.io.FilterResult;
import base.tina.external.io.Handler;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.frame.Packet;
import com.pelnelor.tina.message.BasePacket;
import com.pelnelor.tina.message.KeyPacket;
import com.pelnelor.tina.message.types.PacketFactory;
import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

final public class CommandFilter extends Handler {

	private CommandFilter(String name) {
		super(name);
	}

	public CommandFilter(Handler pre) {
		this("ws-command-filter");
		insertBefore(pre);
		new ControlFilter(this);
	}

	@Override
	public final FilterResult tryForward(TinaChannel pipe, Object filteredMsg) {
		if (filteredMsg == null) {
			return FilterResult.NOT_OK;
		}

		// BasePacket is checked first, so bm only decides between IGNORE and NOT_OK for KeyPacket
		// and Packet.
		boolean bm = filteredMsg instanceof BasePacket ? true
				: filteredMsg instanceof KeyPacket ? true
						: filteredMsg instanceof Packet ? true : false;

		if (filteredMsg instanceof BasePacket) {
			return FilterResult.HANDLED;
		}
		if (bm) {
			return FilterResult.IGNORE;
		}

		return FilterResult.NOT_OK;
	}

	@Override
	public final Object handleForward(TinaChannel p, Object filteredMsg,
			FilterResult result) {
		BasePacket data = (BasePacket) filteredMsg;
		Packet pk = new Packet();
		pk.body = data.encodeHeader((CodecContext) p.getListener());
		// timestamp holds the body length, or 0 when encodeHeader returns null.
		pk.timestamp = pk.body == null ? 0 : pk.body.length;
		// opcode of the outgoing frame
		boolean flag = (data.encoding & 0xF) == 0;
		// Only the low nibble counts: encoding 0x10 gives flags 2, and 0x11 gives flags 1.
		if (flag) {
			pk.flags = 2;
		} else if ((data.encoding & 0xF) != 0) {
			pk.flags = 1;
		}
		return pk;
	}

	@Override
	public final FilterResult tryBackward(TinaChannel p, Object filteredMsg) {
		if (filteredMsg == null || !(filteredMsg instanceof Packet)) {
			return FilterResult.NOT_OK;
		}
		Packet pk = (Packet) filteredMsg;
		// Only a plain frame is HANDLED, and only HANDLED frames are turned into a BasePacket
		// below.
		if (pk.isPlain()) {
			return FilterResult.HANDLED;
		}

		return FilterResult.OK;
	}

	@Override
	public final Object handleBackward(TinaChannel p, Object filteredMsg,
			FilterResult result) {
		Packet pk = (Packet) filteredMsg;
		byte[] data = pk.body;
		if (pk.header != null) {
			// XOR with the header undoes itself, in place; a 6-byte body uses header bytes 0, 1,
			// 2, 3, 0, 1.
			for (int i = 0; i < data.length; i++) {
				data[i] ^= pk.header[i & 0x3];
			}
		}
		// a frame too short for the flags and type bytes passes on undecoded, as an unknown type does
		if (FilterResult.HANDLED.equals(result) && data.length > 1) {
			// The & 0xff makes the type 0 to 255, so byte 0x81 is type 129, not -127.
			BasePacket ms = PacketFactory.createPacket(data[1] & 0xff);
			CodecContext context = (CodecContext) p.getListener();
			if (ms != null) {
				ms.decodeHeader(data, context);
				return ms;
			}
		}
		return filteredMsg;
	}
}
