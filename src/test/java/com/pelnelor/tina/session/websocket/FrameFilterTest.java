/*
 * Runs a WebSocket client chain and a FrameFilter server chain against each other in memory.
 * processForward on one channel's head gives bytes that are handed to the other channel's tail
 * through processBackward. The opening handshake runs before each test; then packets, split and
 * joined frames, long frames and control frames pass each way, and the contexts' connState is
 * checked.
 */
package com.pelnelor.tina.session.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import base.tina.external.io.ConnState;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.core.protocol.crypto.cipher.CryptoContext;
import com.pelnelor.tina.core.protocol.crypto.cipher.CryptoKey;
import com.pelnelor.tina.frame.Packet;
import com.pelnelor.tina.message.types.BlobPacket;
import com.pelnelor.tina.message.types.EmptyPacket;
import com.pelnelor.tina.message.types.EncryptedKeyPacket;
import com.pelnelor.tina.message.types.PlainKeyPacket;
import com.pelnelor.tina.message.types.SecureKeyPacket;
import com.pelnelor.tina.message.types.SessionPacket2;
import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class FrameFilterTest {

	/** the client's chain as PushConnection makes it, and the stub's */
	final TinaChannel client = new TinaChannel("ws://127.0.0.1:5226/push", new CryptoKey());
	final TinaChannel server = new TinaChannel("ws://127.0.0.1", new FrameFilter());
	final CryptoContext clientContext = new CryptoContext();
	final CodecContext serverContext = new CodecContext();

	@Before
	public void openingHandshake() {
		client.setListener(clientContext);
		server.setListener(serverContext);
		serverContext.mode = 0;
		// The client's first PlainKeyPacket goes out as the HTTP upgrade request for the URL's
		// path and host:port.
		ByteBuffer request = send(client, new PlainKeyPacket());
		String text = StandardCharsets.ISO_8859_1.decode(request.duplicate()).toString();
		assertTrue(text, text.startsWith("GET /push HTTP/1.1\r\nHost: 127.0.0.1:5226\r\n"));
		// The server decodes the request into a PlainKeyPacket, and sending that packet back gives
		// the answer the client decodes, which completes the handshake.
		PlainKeyPacket key = (PlainKeyPacket) server.tail.processBackward(server, request);
		assertTrue(client.tail.processBackward(client, send(server, key)) instanceof PlainKeyPacket);
	}

	static ByteBuffer send(TinaChannel from, Object packet) {
		return (ByteBuffer) from.head.processForward(from, packet);
	}

	@Test
	public void packetsArriveEqualEachWayAndOnlyTheClientsFramesAreMasked() {
		SessionPacket2 sent = new SessionPacket2();
		sent.origin = 3;
		sent.target = 4;
		// 300 is over 125, so under RFC 6455 the length takes the 126 marker and a 16-bit field.
		sent.payload = new byte[300]; // a 16-bit frame length
		sent.payload[299] = 5;
		ByteBuffer frame = send(client, sent);
		// 0x82 is FIN plus the binary opcode, and the 0x80 mask bit in the next byte shows that
		// client frames are masked.
		assertEquals(0x82, frame.get(0) & 0xff);
		assertEquals(0x80 | 126, frame.get(1) & 0xff);
		// it may come in pieces, and with the next frame behind it
		ByteBuffer first = ByteBuffer.wrap(frame.array(), 0, 100);
		// 100 bytes are not a whole frame, so nothing is decoded yet. The rest then arrives with a
		// second whole frame in one buffer, and two calls read both frames out of it.
		assertNull(server.tail.processBackward(server, first));
		ByteBuffer rest = ByteBuffer.allocate(2 * frame.limit());
		rest.put(frame.array(), 100, frame.limit() - 100).put(send(client, sent)).flip();
		for (int i = 0; i < 2; i++) {
			SessionPacket2 got = (SessionPacket2) server.tail.processBackward(server, rest);
			assertEquals(4, got.target);
			assertArrayEquals(sent.payload, got.payload);
		}

		BlobPacket push = new BlobPacket();
		push.payload = "{\"msg\":\"hi\"}".getBytes(StandardCharsets.UTF_8);
		frame = send(server, push);
		// Worked through: the 12-byte JSON gives 12 + 7 + 36 + 8 + 2 = 65. That is below 126, so
		// it fits the 7-bit length, and because the byte equals it exactly, the mask bit is clear
		// and server frames are unmasked.
		assertEquals(push.payload.length + 7 + 36 + 8 + 2, frame.get(1));
		BlobPacket got = (BlobPacket) client.tail.processBackward(client, frame);
		assertArrayEquals(push.payload, got.payload);
	}

	@Test
	public void framesLongerThanTheContextsBufferPassWholeEachWay() {
		BlobPacket push = new BlobPacket();
		// Still under 65536, so the length takes the 16-bit form each way.
		push.payload = new byte[10240];
		Arrays.fill(push.payload, (byte) 'x');
		assertArrayEquals(push.payload, ((BlobPacket) client.tail.processBackward(client, send(server, push))).payload);
		SessionPacket2 sent = new SessionPacket2();
		sent.payload = push.payload;
		assertArrayEquals(sent.payload, ((SessionPacket2) server.tail.processBackward(server, send(client, sent))).payload);
	}

	@Test
	public void closePingAndPongFramesBecomeKeyPacketsAndShortFramesStayFrames() {
		assertTrue(server.tail.processBackward(server, send(client, new SecureKeyPacket(null))) instanceof SecureKeyPacket);
		assertEquals(ConnState.PONG, serverContext.connState);
		assertTrue(client.tail.processBackward(client, send(server, new EmptyPacket(null))) instanceof EmptyPacket);
		assertEquals(ConnState.NORMAL, clientContext.connState);

		// a data frame too short for a packet's flags and type passes on undecoded
		for (byte[] frame : new byte[][] { { (byte) 0x82, 0 }, { (byte) 0x82, 1, 7 } }) {
			assertTrue(client.tail.processBackward(client, ByteBuffer.wrap(frame)) instanceof Packet);
		}

		// the close that the client starts, answered
		assertTrue(server.tail.processBackward(server, send(client, new EncryptedKeyPacket(null))) instanceof EncryptedKeyPacket);
		// The client's close puts both sides into CLOSE_WAIT, and the server's answering close
		// then moves the client to CLOSED.
		assertEquals(ConnState.CLOSE_WAIT, clientContext.connState);
		assertEquals(ConnState.CLOSE_WAIT, serverContext.connState);
		assertTrue(client.tail.processBackward(client, send(server, new EncryptedKeyPacket(null))) instanceof EncryptedKeyPacket);
		assertEquals(ConnState.CLOSED, clientContext.connState);
	}

	@Test
	public void anAnswerWithAnotherAcceptIsRefused() {
		CryptoContext context = new CryptoContext();
		client.setListener(context);
		send(client, new PlainKeyPacket());
		try {
			// The client sent a fresh request under a new context, but this answer is built from a
			// given key instead, so its accept does not match and the client throws.
			client.tail.processBackward(client, send(server, new PlainKeyPacket("dGhlIHNhbXBsZSBub25jZQ==")));
			fail();
		} catch (SecurityException refused) {
			assertTrue(refused.getMessage().startsWith("websocket handshake refused: HTTP/1.1 101"));
		}
	}
}
