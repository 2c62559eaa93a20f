/*
 * Converts between the objects above it and raw WebSocket bytes, keeping all per-connection state
 * in the channel's CodecContext: buffer, decodeState, accept, host and path, plus mode, which is 1
 * on the client. Outgoing, handleForward turns a PlainKeyPacket into the handshake text and a
 * Packet into one frame. Incoming, tryBackward moves bytes into ctx.buffer until it holds the
 * whole header block, or after the handshake has been decoded a whole frame. handleBackward then
 * empties the buffer into a Packet, or checks the handshake and calls finishHandshake.
 */
package com.pelnelor.tina.session.websocket;

import base.tina.external.io.DecodeState;
import base.tina.external.io.FilterResult;
import base.tina.external.io.Handler;
import base.tina.external.io.IoUtil;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.frame.Packet;
import com.pelnelor.tina.message.types.PlainKeyPacket;
import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.session.rc4.Rc4Filter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

/**
 * RFC 6455 between CommandFilter and Rc4Filter. A Packet goes out as one frame (flags the opcode,
 * header the mask of a client's frame) and a whole frame comes in as a Packet whose body is still
 * masked; a PlainKeyPacket goes out as the opening handshake (the client's request, or the
 * server's 101 answer to the Sec-WebSocket-Key it carries), and the handshake that comes in is
 * read into one. The context's mode tells the ends apart. Its constructor builds the chain
 * around it.
 */
public class FrameFilter extends Handler {

	private static final Random random = new Random();
	/**
	 * ISO-8859-1 maps each byte to one char and back, so header text and byte counts stay in step.
	 */
	private static final Charset HTTP = StandardCharsets.ISO_8859_1;

	public FrameFilter() {
		super("ws-frame-filter");
		new CommandFilter(this);
		new Rc4Filter(this);
	}

	@Override
	public final FilterResult tryForward(TinaChannel pipe, Object filteredMsg) {
		// Per HandlerTest, NOT_OK ends the forward walk with null, so only these two types can be
		// sent.
		if (filteredMsg instanceof Packet || filteredMsg instanceof PlainKeyPacket) {
			return FilterResult.HANDLED;
		}
		return FilterResult.NOT_OK;
	}

	@Override
	public final Object handleForward(TinaChannel pipe, Object filteredMsg, FilterResult result) {
		CodecContext ctx = (CodecContext) pipe.getListener();
		if (filteredMsg instanceof PlainKeyPacket) {
			byte[] key = ((PlainKeyPacket) filteredMsg).getKeyBytes();
			return ByteBuffer.wrap(handshake(pipe.url, ctx, key).getBytes(HTTP));
		}
		Packet pk = (Packet) filteredMsg;
		byte[] body = pk.body == null ? new byte[0] : pk.body;
		// Mode 1 builds the GET request in handshake, so it is the client, and per RFC 6455 only
		// client frames are masked.
		int mask = ctx.mode == 1 ? 0x80 : 0;
		// 14 is the longest header: 2 fixed bytes, 8 for an extended length and 4 for the mask.
		ByteBuffer frame = ByteBuffer.allocate(body.length + 14);
		// The FIN bit is always set, so every Packet goes out as one unfragmented frame; only the
		// low four bits of flags are used, as the opcode.
		frame.put((byte) (0x80 | pk.flags & 0xf));
		// A 100-byte body fits in the second byte. A 300-byte body writes 126 and then 300 in two
		// bytes, and 70000 bytes write 127 and then an eight-byte length.
		if (body.length < 126) {
			frame.put((byte) (mask | body.length));
		} else if (body.length < 0x10000) {
			frame.put((byte) (mask | 126)).putShort((short) body.length);
		} else {
			frame.put((byte) (mask | 127)).putLong(body.length);
		}
		if (mask != 0) {
			// The fresh mask replaces any header the packet had.
			pk.header = new byte[4];
			random.nextBytes(pk.header);
			frame.put(pk.header);
		}
		for (int i = 0; i < body.length; i++) {
			// i & 3 cycles through the four mask bytes, so body byte 5 is XORed with header[1].
			frame.put((byte) (mask == 0 ? body[i] : body[i] ^ pk.header[i & 3]));
		}
		// After flip the limit is the frame's end, so the spare room allocated is never read.
		frame.flip();
		return frame;
	}

	/** the client's opening request, or the server's answer to the client's key */
	private static String handshake(String url, CodecContext ctx, byte[] key) {
		// On the server, key holds the client's Sec-WebSocket-Key, the value handleBackward
		// returned.
		if (ctx.mode != 1) {
			return "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + accept(new String(key, HTTP)) + "\r\n\r\n";
		}
		String[] parts = IoUtil.splitURL(url);
		if (ctx.host == null) {
			ctx.host = parts[1] + (parts[2].length() > 0 ? ":" + parts[2] : "");
		}
		if (ctx.path == null) {
			ctx.path = parts[3].length() > 0 ? parts[3] : "/";
		}
		// The client ignores the packet's bytes and sends 16 random bytes in base64 as its key.
		key = new byte[16];
		random.nextBytes(key);
		String secKey = Base64.getEncoder().encodeToString(key);
		// Stored so handleBackward can compare it with the server's Sec-WebSocket-Accept.
		ctx.accept = accept(secKey);
		return "GET " + ctx.path + " HTTP/1.1\r\nHost: " + ctx.host
				+ "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + secKey
				+ "\r\nSec-WebSocket-Version: 13\r\n" + header("Origin", ctx.origin)
				+ header("Sec-WebSocket-Protocol", ctx.protocol)
				+ header("Sec-WebSocket-Extensions", ctx.extensions) + "\r\n";
	}

	private static String header(String name, String value) {
		return value == null ? "" : name + ": " + value + "\r\n";
	}

	/**
	 * Computes the RFC 6455 accept value: SHA-1 over the key joined with the fixed GUID, then
	 * base64. Every Java platform must provide SHA-1, so the catch is not expected to run.
	 */
	private static String accept(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(HTTP));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * moves bytes into the context's buffer one at a time, so that it never takes more than the
	 * handshake or the one frame it reads, growing it for a longer one: OK once a frame is whole,
	 * HANDLED once the handshake is
	 */
	@Override
	public final FilterResult tryBackward(TinaChannel pipe, Object filteredMsg) {
		if (!(filteredMsg instanceof ByteBuffer)) {
			return FilterResult.NOT_OK;
		}
		ByteBuffer data = (ByteBuffer) filteredMsg;
		CodecContext ctx = (CodecContext) pipe.getListener();
		// Until the handshake has been decoded, bytes are gathered as header text; after that they
		// are gathered as frames.
		boolean frames = DecodeState.DECODED_HANDSHANKE.equals(ctx.decodeState);
		// Checked again after every byte, because frameLength learns more as header bytes arrive
		// and headersEnd looks only at the last four.
		while (frames ? ctx.buffer.position() < frameLength(ctx.buffer) : !headersEnd(ctx.buffer)) {
			// A partial frame or header block stays in ctx.buffer, and the next call goes on from
			// there.
			if (!data.hasRemaining()) {
				return FilterResult.NEED_DATA;
			}
			// The full buffer is flipped and copied into one twice its size, with the position at
			// the copied data's end.
			if (!ctx.buffer.hasRemaining()) { // a longer frame: twice the room
				ctx.buffer = ByteBuffer.allocate(2 * ctx.buffer.capacity()).put(ctx.buffer.flip());
			}
			ctx.buffer.put(data.get());
		}
		// Bytes past the finished frame stay unread in data.
		return frames ? FilterResult.OK : FilterResult.HANDLED;
	}

	/** the length of the frame that the buffer starts, as far as the bytes read tell it */
	private static int frameLength(ByteBuffer buffer) {
		int read = buffer.position();
		if (read < 2) {
			return 2;
		}
		int length = buffer.get(1) & 0x7f;
		// A negative signed byte means the high bit, the mask flag, is set.
		int head = 2 + (length == 126 ? 2 : length == 127 ? 8 : 0) + (buffer.get(1) < 0 ? 4 : 0);
		if (read < head) {
			return head;
		}
		if (length == 126) {
			length = buffer.getShort(2) & 0xffff;
		} else if (length == 127) {
			length = (int) buffer.getLong(2);
		}
		return head + length;
	}

	private static boolean headersEnd(ByteBuffer buffer) {
		int read = buffer.position();
		// True once the last four bytes are CR LF CR LF, the blank line that ends HTTP headers.
		return read >= 4 && buffer.getInt(read - 4) == 0x0d0a0d0a;
	}

	@Override
	public final Object handleBackward(TinaChannel pipe, Object filteredMsg, FilterResult result) {
		CodecContext ctx = (CodecContext) pipe.getListener();
		// The bytes are copied out before clear, so the buffer can take the next frame while this
		// one is parsed.
		byte[] data = Arrays.copyOf(ctx.buffer.array(), ctx.buffer.position());
		ctx.buffer.clear();
		if (FilterResult.OK.equals(result)) {
			Packet pk = new Packet();
			pk.flags = (byte) (data[0] & 0xf);
			int length = data[1] & 0x7f;
			// The offset skips the two fixed bytes and the 2- or 8-byte extended length: 2, 4 or
			// 10.
			int offset = length == 126 ? 4 : length == 127 ? 10 : 2;
			if (data[1] < 0) {
				// The range is offset to offset+4, and afterwards offset points past the mask, at
				// the body.
				pk.header = Arrays.copyOfRange(data, offset, offset += 4);
			}
			pk.body = Arrays.copyOfRange(data, offset, data.length);
			pk.timestamp = pk.body.length;
			return pk;
		}
		// the client checks the server's 101 answer, the server takes the client's key
		String[] lines = new String(data, HTTP).split("\r\n");
		String name = ctx.mode == 1 ? "Sec-WebSocket-Accept:" : "Sec-WebSocket-Key:";
		String value = null;
		for (String line : lines) {
			// The name is matched case-insensitively; if it appears twice, the last line wins.
			if (line.regionMatches(true, 0, name, 0, name.length())) {
				value = line.substring(name.length()).trim();
			}
		}
		// && binds tighter than ||, so a missing value always refuses. A client also refuses
		// unless the status is 101 and the value equals ctx.accept; a server accepts any key
		// present.
		if (value == null || ctx.mode == 1
				&& !(lines[0].startsWith("HTTP/1.1 101") && value.equals(ctx.accept))) {
			throw new SecurityException("websocket handshake refused: " + lines[0]);
		}
		ctx.finishHandshake();
		// The server's copy carries the client's key for handleForward to answer.
		return new PlainKeyPacket(value);
	}
}
