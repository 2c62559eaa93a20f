package stubs;

import base.tina.core.task.api.Job;
import base.tina.external.io.IdCodec;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.message.BasePacket;
import com.pelnelor.tina.message.types.AuthPacket;
import com.pelnelor.tina.message.types.BlobPacket;
import com.pelnelor.tina.message.types.CloseAckPacket;
import com.pelnelor.tina.message.types.DevicePacket;
import com.pelnelor.tina.message.types.EmptyPacket;
import com.pelnelor.tina.message.types.EncryptedKeyPacket;
import com.pelnelor.tina.message.types.EndpointPacket;
import com.pelnelor.tina.message.types.HandshakePacket;
import com.pelnelor.tina.message.types.KeyExchangePacket;
import com.pelnelor.tina.message.types.LoginPacket;
import com.pelnelor.tina.message.types.PublicKeyPacket;
import com.pelnelor.tina.message.types.RouteInfoPacket;
import com.pelnelor.tina.message.types.SessionPacket2;
import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.session.websocket.FrameFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the push server ws://server.example:5226, written from the client's callers
 * (PushConnection, CryptoSessionHandler) with the project's own packet and filter classes. It
 * accepts WebSocket connections on 127.0.0.1:PORT, answers the opening handshake, agrees on the
 * RC4 key, gives a DevicePacket a new session (AuthPacket), answers a KeyExchangePacket with a
 * LoginPacket (code 200 for a session it gave, 404 for another), answers pings, records the acks
 * X24 and X32 (answering X32 with X33), and sends an operator's push (X31, JSON text with msg, tag
 * and app_ids) or IM message (X23) to the connected clients: from stdin lines
 * "push JSON" and "im ORIGIN TARGET TEXT", or through push() and im(). A push for one session
 * ("pushto SESSION JSON", push(long, String)) goes to the clients logged in with it, or is kept
 * in offline for the HTTP API (ApiStub, on API_PORT when given) until they fetch and report it.
 *
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PushStub -Dexec.args="PORT API_PORT"
 */
public class PushStub implements Runnable {

	private static final SecureRandom random = new SecureRandom();

	/** the sessions given out, by id, with the device each was given to */
	public final Map<Long, DevicePacket> sessions = new ConcurrentHashMap<Long, DevicePacket>();
	/** the connections whose key agreement is done */
	public final List<Client> clients = new CopyOnWriteArrayList<Client>();
	/** the acks that came in: X24 (DeviceInfoPacket) and X32 (RouteInfoPacket) */
	public final List<BasePacket> acks = new CopyOnWriteArrayList<BasePacket>();
	/** the pushes kept for sessions that had no client connected: by session, JSON text by guid */
	public final Map<Long, Map<String, String>> offline = new HashMap<Long, Map<String, String>>();
	/** the heartbeat pings that came in */
	public final AtomicInteger pings = new AtomicInteger();
	private final ServerSocket server;
	private final Thread acceptor = new Thread(this, "push-stub");

	public PushStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor.start();
	}

	public final int getPort() {
		return server.getLocalPort();
	}

	public final void close() throws IOException {
		server.close();
		for (Client client : clients) {
			client.socket.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread reader = new Thread(new Client(server.accept()), "push-stub-client");
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException closed) {
			System.out.println("push stub closed");
		}
	}

	/** sends a push (X31) with this JSON text to the connected clients; @return how many */
	public final int push(String json) {
		BlobPacket push = new BlobPacket();
		push.payload = json.getBytes(StandardCharsets.UTF_8);
		return sendAll(push, null);
	}

	/** sends a push (X31) to the clients logged in with this session, or keeps it for pushOffline
	 * when there is none; @return how many got it */
	public final int push(long sessionId, String json) {
		BlobPacket push = new BlobPacket();
		push.payload = json.getBytes(StandardCharsets.UTF_8);
		int sent = sendAll(push, sessionId);
		if (sent == 0) {
			synchronized (offline) {
				if (!offline.containsKey(sessionId)) {
					offline.put(sessionId, new LinkedHashMap<String, String>());
				}
				offline.get(sessionId).put(new String(push.guid, StandardCharsets.US_ASCII), json);
			}
		}
		return sent;
	}

	/** sends an IM message (X23) to the connected clients; @return how many */
	public final int im(long origin, long target, String text) {
		SessionPacket2 message = new SessionPacket2();
		message.origin = origin;
		message.target = target;
		message.payload = text.getBytes(StandardCharsets.UTF_8);
		return sendAll(message, null);
	}

	/** drops the connections of the clients; @return how many */
	public final int drop() throws IOException {
		int dropped = clients.size();
		for (Client client : clients) {
			client.socket.close();
		}
		return dropped;
	}

	/** moves the clients to the stub on 127.0.0.1:port (an endpoint packet); @return how many */
	public final int redirect(int port) {
		EndpointPacket endpoint = new EndpointPacket();
		endpoint.readFrom(new byte[] { 0, 127, 0, 0, 1, (byte) (port >> 8), (byte) port }, 0, null);
		return sendAll(endpoint, null);
	}

	/** to the clients of the target session, or to every client when it is null */
	private int sendAll(BasePacket message, Long target) {
		if (message.guid != null) {
			System.arraycopy(UUID.randomUUID().toString().getBytes(), 0, message.guid, 0, 36);
		}
		int sent = 0;
		for (Client client : clients) {
			if (target != null && client.sessionId != target) {
				continue;
			}
			try {
				client.send(message);
				sent++;
			} catch (IOException e) {
				System.out.println("send failed: " + e);
			}
		}
		return sent;
	}

	/** one connection: its socket, its channel with the server's chain, the session it logged in with */
	public final class Client implements Runnable {
		final Socket socket;
		final TinaChannel channel = new TinaChannel("ws://127.0.0.1", new FrameFilter());
		final CodecContext context = new CodecContext();
		public long sessionId = -1;

		Client(Socket socket) {
			this.socket = socket;
			context.mode = 0;
			context.init();
			channel.setListener(context);
		}

		/** encodes down the chain and writes; one at a time, as the RC4 stream needs */
		public synchronized void send(Object packet) throws IOException {
			ByteBuffer bytes = (ByteBuffer) channel.head.processForward(channel, packet);
			socket.getOutputStream().write(bytes.array(), bytes.position(), bytes.remaining());
		}

		@Override
		public void run() {
			ByteBuffer in = ByteBuffer.allocate(1460);
			try {
				int read;
				while ((read = socket.getInputStream().read(in.array())) > 0) {
					in.position(0).limit(read);
					while (in.hasRemaining()) {
						Object job = channel.tail.processBackward(channel, in);
						if (job instanceof Job) {
							handle((Job) job);
						}
					}
				}
			} catch (Exception e) {
				System.out.println("client dropped: " + e);
			} finally {
				clients.remove(this);
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		private void handle(Job job) throws IOException {
			switch (job.getType()) {
			case 256: // the opening request: the 101 answer
				send(job);
				break;
			case 1: { // the client's nonce: ours goes back as our last plain packet
				context.agree(((PublicKeyPacket) job).publicKey);
				context.markPendingOutput();
				PublicKeyPacket nonce = new PublicKeyPacket();
				nonce.publicKey = context.nonce;
				send(nonce);
			}
				break;
			case 0: { // SessionPacket, the client's last plain packet: encrypted from here on
				context.markPendingInput();
				HandshakePacket done = new HandshakePacket();
				done.clientId = socket.getPort();
				// listed first, so that whoever sees the client encrypted can send to it
				clients.add(this);
				send(done);
			}
				break;
			case 6: { // DevicePacket: a new session
				long id = random.nextLong() & 0xFFFFFFFFFFFFL;
				sessions.put(id, (DevicePacket) job);
				sessionId = id;
				AuthPacket auth = new AuthPacket();
				auth.session = IdCodec.toBytes(id);
				send(auth);
				System.out.println("new session " + id);
			}
				break;
			case 16: { // KeyExchangePacket: resume the session it names
				KeyExchangePacket sync = (KeyExchangePacket) job;
				long id = IdCodec.fromBytes(sync.serverNonce);
				LoginPacket login = new LoginPacket();
				login.code = (short) (sessions.containsKey(id) ? 200 : 404);
				if (login.code == 200) {
					sessionId = id;
				}
				System.arraycopy(sync.serverNonce, 0, login.sessionId, 0, 16);
				login.startTime = sync.serverTime;
				login.endTime = System.currentTimeMillis();
				send(login);
				System.out.println("login " + id + ": " + login.code);
			}
				break;
			case 36: // X24, the ack of an IM message
				acks.add((BasePacket) job);
				break;
			case 50: { // X32, the ack of a push, closed by X33
				acks.add((BasePacket) job);
				CloseAckPacket close = new CloseAckPacket();
				close.localId = ((RouteInfoPacket) job).localId;
				send(close);
			}
				break;
			case 258: // ping
				pings.incrementAndGet();
				send(new EmptyPacket(null));
				break;
			case 257: // close: answered, then the connection ends
				send(new EncryptedKeyPacket(null));
				socket.close();
				break;
			}
		}
	}

	/** serves until killed; stdin, while open, takes the operator's lines */
	public static void main(String[] args) throws Exception {
		PushStub stub = new PushStub(Integer.parseInt(args[0]));
		System.out.println("push stub on ws://127.0.0.1:" + stub.getPort() + "/");
		if (args.length > 1) {
			ApiStub api = new ApiStub(stub, Integer.parseInt(args[1]));
			System.out.println("api stub on http://127.0.0.1:" + api.getPort() + "/api.htm and /pushOffline");
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ", 4);
			if (words[0].equals("push") && words.length > 1) {
				System.out.println("sent to " + stub.push(line.trim().substring(5)));
			} else if (words[0].equals("pushto") && words.length > 2) {
				words = line.trim().split(" ", 3);
				System.out.println("sent to " + stub.push(Long.parseLong(words[1]), words[2]) + " (0: kept)");
			} else if (words[0].equals("im") && words.length == 4) {
				System.out.println("sent to " + stub.im(Long.parseLong(words[1]), Long.parseLong(words[2]), words[3]));
			} else if (words[0].length() > 0) {
				System.out.println("push JSON | pushto SESSION JSON | im ORIGIN TARGET TEXT");
			}
		}
		stub.acceptor.join();
	}
}
