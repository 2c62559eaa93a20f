/*
 * Dispatches each incoming job by its type. Type 256 sends the context's nonce, but only when
 * encrypt is set. Type 1 agrees the key from the server's nonce and marks both directions pending.
 * Type 4 does nothing but move on. Type 258 is answered with an empty packet. The three agreement
 * cases all end in onHandshake, even 256 when no nonce went out. Pings return without calling
 * onHandshake, and every other type returns false, unhandled.
 */
package com.pelnelor.tina.session.crypto;

import base.tina.core.task.api.Job;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.TinaPeer;
import base.tina.external.io.net.tcp.TinaSessionBase;
import base.tina.task.Scheduler;

import com.pelnelor.tina.message.types.EmptyPacket;
import com.pelnelor.tina.message.types.PublicKeyPacket;
import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

/**
 * A client session that agrees on its connection's key. Once the server answers the opening
 * handshake it sends its nonce (PublicKeyPacket); the server's nonce, the server's last plain
 * packet, agrees the key (stage 780), and the next packet this end sends (the SessionPacket that
 * onHandshake sends) is its last plain one; the server's HandshakePacket, its first under the key,
 * makes the context ENCRYPTED. Each step calls onHandshake. Pings are answered with pongs.
 */
public abstract class CryptoSessionHandler extends TinaSessionBase {
	/** whether the session agrees on a key once the opening handshake is answered */
	protected final boolean encrypt;

	public CryptoSessionHandler(String url, TinaPeer peer, boolean encrypt) {
		super(url, peer);
		this.encrypt = encrypt;
	}

	/** the key agreement of the connection's context has moved on */
	public abstract void onHandshake(TinaChannel connection);

	/** @return true for the packets of the key agreement and pings, which it handles */
	@Override
	public boolean handleMessage(Job job, Scheduler scheduler) {
		TinaChannel channel = session;
		// The channel's listener must be a CodecContext; any other listener makes this cast throw
		// ClassCastException.
		CodecContext context = (CodecContext) channel.getListener();
		switch (job.getType()) {
		case 256: // the opening handshake is answered
			if (encrypt) {
				PublicKeyPacket nonce = new PublicKeyPacket();
				nonce.publicKey = context.nonce;
				sendMessage(channel, nonce);
			}
			break;
		case 1: // the server's nonce: both directions switch after the next packet each way
			// The server's nonce is taken from the job, so a type-1 job must be a PublicKeyPacket.
			context.agree(((PublicKeyPacket) job).publicKey);
			context.markPendingInput();
			context.markPendingOutput();
			break;
		case 4: // HandshakePacket
			break;
		case 258: // ping
			sendMessage(channel, new EmptyPacket(null));
			return true;
		default:
			return false;
		}
		// Reached only from cases 256, 1 and 4, so the subclass sees every step of the agreement
		// and nothing else.
		onHandshake(channel);
		return true;
	}
}
