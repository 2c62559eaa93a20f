/*
 * Shared session state that the channel's filters reach through the listener: connection and
 * decode states, a read buffer with offsets, key, iv and mac arrays, two lazily built stream
 * ciphers, and a cipher mode per direction. The mark methods raise a pending flag and the take
 * methods consume it once. Rc4Filter uses that hand-off to switch a direction to ENCRYPTED under
 * the current mac.
 */
package com.pelnelor.tina.session;

import base.tina.external.encrypt.StreamCipher;
import base.tina.external.io.ConnState;
import base.tina.external.io.DecodeState;
import base.tina.external.io.Selectable;
import base.tina.task.core.context.TaskContext;
import com.pelnelor.tina.crypto.CryptoSession;
import com.pelnelor.tina.crypto.SessionState;

import java.nio.ByteBuffer;

public abstract class TinaSession implements TaskContext, Selectable,
		CryptoSession {

	// ============================public Fields
	public DecodeState decodeState = DecodeState.DECODING_FRAME;
	public ConnState connState = ConnState.CLOSED;
	public int status = -0x2;
	public int mode;
	public ByteBuffer buffer;

	public int readOffset;
	public int writeOffset;

	// ===============================private Fields
	private int length;

	private byte[] key;
	private byte[] iv;
	private byte[] mac;

	private StreamCipher decoder;
	private StreamCipher encoder;

	// =================================boolean flag
	private boolean ready;

	// =================================pending status (set by the session handler, read by the IO threads)
	private volatile boolean pendingInput;
	private volatile boolean pendingOutput;

	// =================================State
	private SessionState inputCipherMode = SessionState.PLAIN;
	private SessionState outputCipherMode = SessionState.PLAIN;

	public TinaSession() {
		super();
		// mode starts at 1, and CodecContext.agree hashes the nonce of the mode-1 end first.
		this.mode = 1;
	}

	@Override
	public final boolean supportsEncryption() {
		return true;
	}

	public final void finishHandshake() {
		this.ready = true;
		this.decodeState = DecodeState.DECODED_HANDSHANKE;
	}

	@Override
	public void clear() {
		// Afterwards the cipher-mode getters return null and buffer is null. Each cipher is
		// cleared before its reference is dropped.
		decodeState = null;
		connState = null;
		mac = null;
		iv = null;
		key = null;
		buffer = null;
		outputCipherMode = null;
		inputCipherMode = null;
		if (decoder != null) {
			decoder.clear();
		}
		if (encoder != null) {
			encoder.clear();
		}
		decoder = encoder = null;
	}

	@Override
	public final StreamCipher getDecoder() {
		// Built once on first request, so every caller shares one cipher per direction and its
		// running state. Rc4Filter resets that state with clear rather than replacing the object.
		if (decoder == null) {
			decoder = new StreamCipher();
		}
		return decoder;
	}

	@Override
	public final StreamCipher getEncoder() {
		if (encoder == null) {
			encoder = new StreamCipher();
		}
		return encoder;
	}

	public final int getLength() {
		return length;
	}

	public final void setLength(int i) {
		this.length = i;
	}

	@Override
	public final void setKey(byte[] secureKey) {
		this.key = secureKey;
	}

	@Override
	public final void setIv(byte[] iv) {
		this.iv = iv;
	}

	@Override
	public final byte[] getKey() {
		return key;
	}

	@Override
	public final byte[] getIv() {
		return iv;
	}

	@Override
	public final byte[] getMac() {
		return mac;
	}

	@Override
	public final boolean takePendingInput() {
		// The read and the reset are separate volatile accesses, not one atomic step, so the
		// once-only result holds when a single thread takes.
		if (pendingInput) {
			pendingInput = false;
			return true;
		}
		return false;
	}

	public final void markPendingInput() {
		// Marks do not count: two marks before a take yield a single true.
		pendingInput = true;
	}

	public final void markPendingOutput() {
		pendingOutput = true;
	}

	@Override
	public final boolean takePendingOutput() {
		if (pendingOutput) {
			pendingOutput = false;
			return true;
		}
		return false;
	}

	@Override
	public final SessionState getInputCipherMode() {
		return inputCipherMode;
	}

	@Override
	public final SessionState getOutputCipherMode() {
		return outputCipherMode;
	}

	@Override
	public final void encryptInput() {
		// Nothing here sets a mode back to PLAIN; clear nulls it instead.
		inputCipherMode = SessionState.ENCRYPTED;
	}

	@Override
	public final void encryptOutput() {
		outputCipherMode = SessionState.ENCRYPTED;
	}

	public final void setMac(byte[] mac) {
		this.mac = mac;
	}
}
