package com.pelnelor.tina.session.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.api.Job;
import base.tina.external.io.BaseSession;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.TinaPeer;
import base.tina.task.Scheduler;

import com.pelnelor.tina.core.protocol.crypto.cipher.CryptoContext;
import com.pelnelor.tina.core.protocol.crypto.cipher.CryptoKey;
import com.pelnelor.tina.crypto.SessionState;
import com.pelnelor.tina.message.types.PlainKeyPacket;
import com.pelnelor.tina.message.types.SecureKeyPacket;
import com.pelnelor.tina.message.types.SessionPacket;
import com.pelnelor.tina.message.types.SessionPacket2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stubs.PushStub;

public class CryptoSessionHandlerTest {

	final Scheduler scheduler = new Scheduler();
	final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
	/** what the stub sends, as it crosses the wire */
	final ByteArrayOutputStream wire = new ByteArrayOutputStream();
	PushStub stub;
	ServerSocket relay;

	/** the session as PushConnection runs it: SessionPacket at stage 780 */
	class Session extends CryptoSessionHandler {
		Session(String url) {
			super(url, new TinaPeer(scheduler), true);
		}

		@Override
		public void onHandshake(TinaChannel connection) {
			CryptoContext context = (CryptoContext) connection.getListener();
			if (context.getState().equals(SessionState.ENCRYPTED)) {
				heard.add(SessionState.ENCRYPTED);
			} else if (context.stage == 780) {
				sendMessage(session, new SessionPacket());
			}
		}

		@Override
		public boolean handleMessage(Job job, Scheduler scheduler) {
			return super.handleMessage(job, scheduler) || heard.add(job);
		}

		@Override
		public void onOpen(TinaChannel connection) {
			CryptoContext context = new CryptoContext();
			context.init();
			connection.setListener(context);
			sendMessage(connection, new PlainKeyPacket());
		}

		@Override
		public void onClose(TinaChannel connection) {
			heard.add("close");
		}

		@Override
		public void onError(BaseSession task) {
			heard.add(task.getError());
		}
	}

	@After
	public void tearDown() throws Exception {
		scheduler.stop();
		stub.close();
		relay.close();
	}

	/** passes bytes from one socket to the other, keeping a copy when asked */
	void pump(final InputStream in, final OutputStream out, final OutputStream copy) {
		Thread pump = new Thread() {
			@Override
			public void run() {
				byte[] bytes = new byte[1460];
				try {
					for (int n; (n = in.read(bytes)) > 0;) {
						if (copy != null) {
							synchronized (copy) {
								copy.write(bytes, 0, n);
							}
						}
						out.write(bytes, 0, n);
					}
				} catch (Exception closed) {
				}
			}
		};
		pump.setDaemon(true);
		pump.start();
	}

	@Test
	public void aSessionWithTheStubTurnsEncryptedAndIsAnsweredUnderTheKey() throws Exception {
		stub = new PushStub(0);
		relay = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Session session = new Session("ws://127.0.0.1:" + relay.getLocalPort() + "/");
		assertTrue(session.connect(new CryptoKey()));
		Socket near = relay.accept();
		Socket far = new Socket("127.0.0.1", stub.getPort());
		pump(near.getInputStream(), far.getOutputStream(), null);
		pump(far.getInputStream(), near.getOutputStream(), wire);

		assertEquals(SessionState.ENCRYPTED, heard.poll(5, TimeUnit.SECONDS));
		assertEquals(1, stub.im(1, 2, "words under the key"));
		SessionPacket2 message = (SessionPacket2) heard.poll(5, TimeUnit.SECONDS);
		assertEquals("words under the key", new String(message.payload, "UTF-8"));
		session.sendMessage(session.session, new SecureKeyPacket(null));
		assertEquals(259, ((Job) heard.poll(5, TimeUnit.SECONDS)).getType()); // the pong

		String sent;
		synchronized (wire) {
			sent = wire.toString("ISO-8859-1");
		}
		assertTrue(sent.startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
		assertFalse(sent.contains("words under the key"));
		// a plain pong is the two bytes 0x8a 0x00
		assertFalse(sent.endsWith("\u008a\u0000"));
	}
}
