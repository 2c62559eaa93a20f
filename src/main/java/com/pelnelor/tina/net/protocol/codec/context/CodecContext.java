/*
 * Holds per-connection state for the codec filters on top of TinaSession: handshake header
 * strings, a nonce pair that yields a shared key, and a SessionState of its own. init must run
 * before agree, because agree reads this end's nonce. agree then stores the sha256 digest through
 * setMac. clear drops the header strings and then everything the base class holds.
 */
package com.pelnelor.tina.net.protocol.codec.context;

import base.tina.external.encrypt.TinaCrypt;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.crypto.SessionState;
import com.pelnelor.tina.frame.Packet;
import com.pelnelor.tina.session.TinaSession;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The context of one connection, the listener of its channel, that the filters and packets read:
 * the opening handshake's headers, the bytes of the frame being read, and the key agreement whose
 * key Rc4Filter takes up. mode 1 is the client's end (it sends the opening request and masks its
 * frames), 0 the server's.
 */
public class CodecContext extends TinaSession {

	private static final SecureRandom random = new SecureRandom();

	public int counter;
	public String host;
	public String path;
	public String protocol;
	public String origin;
	public String extensions;
	public Packet pr;
	public int initialWindow = 13;
	/** the Sec-WebSocket-Accept that the answer to this end's opening request must carry */
	public String accept;
	/** this end's nonce for the key agreement */
	public byte[] nonce;
	/** 780 once the key is agreed */
	public int stage;
	/**
	 * Kept apart from the base class's per-direction cipher modes. Only the two handshake methods
	 * change it, and either one alone sets ENCRYPTED.
	 */
	private SessionState state = SessionState.PLAIN;

	public CodecContext() {
		buffer = ByteBuffer.allocate(4094);
	}

	/** makes this end's nonce for a new connection */
	public final void init() {
		nonce = new byte[32];
		random.nextBytes(nonce);
	}

	/**
	 * with the peer's nonce both ends hold the key: sha256 of the client's nonce and the server's,
	 * kept for Rc4Filter until the ends switch
	 */
	public final void agree(byte[] peer) {
		// The client's nonce always goes first. A client with nonce A and peer B, and a server
		// with nonce B and peer A, both hash A then B, so their digests match.
		byte[] first = mode == 1 ? nonce : peer;
		byte[] second = mode == 1 ? peer : nonce;
		// copyOf zero-pads to the full length and arraycopy fills the tail, so two 32-byte nonces
		// make a 64-byte input.
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		setMac(new TinaCrypt().sha256(both));
		stage = 780;
	}

	/** ENCRYPTED once the HandshakePacket that ends the key agreement has passed under the key */
	public final SessionState getState() {
		return state;
	}

	public final void handshakeEncoded() {
		state = SessionState.ENCRYPTED;
	}

	public final void handshakeDecoded() {
		state = SessionState.ENCRYPTED;
	}

	@Override
	public final void onSessionEvent(TinaChannel channel) {
	}

	@Override
	public final void clear() {
		extensions = null;
		origin = null;
		protocol = null;
		path = null;
		host = null;
		// After this, buffer is null, and only the constructor allocates one.
		super.clear();
	}
}
