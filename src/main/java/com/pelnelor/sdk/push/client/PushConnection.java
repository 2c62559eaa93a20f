/*
 * Client handler for the push server connection. On open it installs a CryptoContext and sends a
 * PlainKeyPacket, then moves state through CONNECTED, ENCRYPTING and ENCRYPTED as handshake
 * callbacks arrive. Once encrypted it logs in and starts a heartbeat. Login either resumes with a
 * stored session id via a time-sync packet, or registers with device info and waits for the
 * server's AuthPacket id, which is persisted in SdkInfoStore. handleMessage dispatches inbound
 * packets by type id: it forwards push and IM payloads to MasterService as Bundles, acknowledges
 * them, and tracks sent routes in HistoryStore. Close and error schedule a reconnect until dispose
 * clears running.
 */
package com.pelnelor.sdk.push.client;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import base.tina.task.Scheduler;
import base.tina.core.task.api.Job;
import base.tina.task.Task;
import base.tina.external.io.BaseSession;
import base.tina.external.io.IdCodec;
import base.tina.external.io.IoUtil;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.TinaPeer;

import com.pelnelor.sdk.push.network.NetworkCheckTask;
import com.pelnelor.sdk.push.MasterService;
import com.pelnelor.sdk.push.PushDbManager;
import com.pelnelor.sdk.push.R;
import com.pelnelor.sdk.push.storage.store.HistoryStore;
import com.pelnelor.sdk.push.storage.store.SdkInfoStore;
import com.pelnelor.sdk.push.storage.model.MsgRecord;
import com.pelnelor.tina.core.protocol.crypto.cipher.CryptoContext;
import com.pelnelor.tina.core.protocol.crypto.cipher.CryptoKey;
import com.pelnelor.tina.message.types.AckPacket;
import com.pelnelor.tina.message.types.BlobPacket;
import com.pelnelor.tina.message.types.CloseAckPacket;
import com.pelnelor.tina.message.types.DeviceInfoPacket;
import com.pelnelor.tina.message.types.DevicePacket;
import com.pelnelor.tina.message.types.EncryptedKeyPacket;
import com.pelnelor.tina.message.types.EndpointPacket;
import com.pelnelor.tina.message.types.KeyExchangePacket;
import com.pelnelor.tina.message.types.LoginPacket;
import com.pelnelor.tina.message.types.PlainKeyPacket;
import com.pelnelor.tina.message.types.RouteInfoPacket;
import com.pelnelor.tina.message.types.SessionPacket;
import com.pelnelor.tina.message.types.SessionPacket2;
import com.pelnelor.tina.message.types.StatusPacket2;
import com.pelnelor.tina.message.types.TokenReplyPacket;
import com.pelnelor.tina.message.types.AuthPacket;
import com.pelnelor.tina.session.crypto.CryptoSessionHandler;
import com.pelnelor.tina.core.session.handler.CryptoStatus;
import com.pelnelor.tina.crypto.SessionState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushConnection extends CryptoSessionHandler {
	MasterService service;
	SdkInfoStore configStore;
	/**
	 * -1 means no session; any other value is a server-issued id that login resumes with.
	 */
	long sessionId = -1L;
	/**
	 * Volatile because dispose and the close or error callbacks that read it may run on different
	 * threads.
	 */
	private volatile boolean running = true;
	HistoryStore msgStore;
	/**
	 * Only feeds the sequence number in the time-sync log line.
	 */
	AtomicInteger counter = new AtomicInteger(0);
	int state = CryptoStatus.IDLE;
	Task heartbeatTask;

	public PushConnection(String url, TinaPeer peer, MasterService service) {
		super(url, peer, true);
		this.service = service;
		this.configStore = new SdkInfoStore(this.service);
		this.msgStore = new HistoryStore(this.service);
		// Loading the stored session here lets a restarted connection resume login instead of
		// registering again.
		MsgRecord config = this.configStore.loadSdkInfo();
		if (config.hasSession()) {
			this.sessionId = config.getSessionId();
		}
	}

	/**
	 * Does nothing after dispose; otherwise it asks the service to schedule a connect task with
	 * delay 3.
	 */
	private void scheduleReconnect() {
		if (!this.running)
			return;
		service.scheduleTask(3);
		log("reconnect wait...");
	}

	public final void checkConnection() {
		if (!this.isConnected()) {
			// While disconnected, this starts a network check rather than connecting directly, once
			// per connection: MasterService replaces one whose connect failed. Once encrypted, it
			// re-runs login.
			if (connector == null)
				taskManager.getEngine().submit(connector = new NetworkCheckTask(this, new CryptoKey()), false, getId());
		} else if (this.state == CryptoStatus.ENCRYPTED) {
			authenticate();
		}
	}

	/**
	 * With a session, it tells the client code 2 and sends a time sync carrying the id. Without
	 * one, it sends device info; the AuthPacket reply (case 7) then supplies the id and sends the
	 * time sync.
	 */
	private void authenticate() {
		if (hasSession()) {
			service.notifyClient(2, null);
			sendTimeSync(-1L);
		} else {
			sendDeviceInfo();
		}
	}

	private boolean hasSession() {
		if (sessionId != -1L)
			return true;
		return false;
	}

	@Override
	public final void onOpen(TinaChannel connection) {
		// Each channel gets a fresh CryptoContext, and onHandshake reads its stage and state back
		// from the listener.
		CryptoContext response = new CryptoContext();
		response.init();
		connection.setListener(response);

		sendMessage(connection, new PlainKeyPacket());
		this.state = CryptoStatus.CONNECTED;
		log("连接成功");
	}

	@Override
	public final void onClose(TinaChannel connection) {
		log("连接断开");
		scheduleReconnect();
	}

	@Override
	public final void onError(BaseSession session) {
		log("连接失败");
		scheduleReconnect();
	}

	@Override
	public final void dispose() {
		// Cleared before super.dispose so that any close or error callback reached during or after
		// disposal schedules no reconnect.
		this.running = false;
		super.dispose();
		service = null;
		configStore = null;
	}

	// 握手与加密状态更新
	@Override
	public final void onHandshake(TinaChannel connection) {
		// The cast relies on onOpen having set a CryptoContext as this channel's listener.
		CryptoContext response = (CryptoContext) connection.getListener();
		if (!response.getState().equals(SessionState.ENCRYPTED)) {
			// Before encryption, only stage 780 sends the SessionPacket and moves state to
			// ENCRYPTING; other stages change nothing.
			if (response.stage == 780) {
				// 发送 session
				SessionPacket packet = new SessionPacket();
				sendMessage(session, packet);
				this.state = CryptoStatus.ENCRYPTING;
				log("握手成功,正在加密");
			}
		} else {
			this.state = CryptoStatus.ENCRYPTED;
			log("加密成功");
			authenticate();
			// An unfinished heartbeat from an earlier encryption is cancelled so that only one
			// runs after a re-handshake.
			if (heartbeatTask != null) {
				if (!heartbeatTask.isFinished()) {
					heartbeatTask.cancel();
				}
			}
			// The interval evaluates to 11 * 60 + 60 = 720.
			heartbeatTask = new HeartbeatTask(this, 11 * 60 + 60);
			taskManager.getEngine().submit(heartbeatTask, false, getId());
		}

	}

	@Override
	public final boolean handleMessage(Job job, Scheduler scheduler) {
		// The base handler consumes its own packet types first. Ids listed below, including the
		// ignored 225 and 229, return true; any other id returns false.
		boolean processed = super.handleMessage(job, scheduler);

		if (processed)
			return true;

		int id = job.getType();
		switch (id) {
		case 225:
			break;
		case 7: { // x07;
			AuthPacket response = (AuthPacket) job;
			log("receive X07");
			// The id is persisted before the time sync is sent, so a restart resumes with it
			// rather than registering again.
			sessionId = IdCodec.fromBytes(response.session);

			MsgRecord record = configStore.loadSdkInfo();
			record.setSessionId(sessionId);
			configStore.saveSdkInfo(record);
			sendTimeSync(-1L);
		}
			break;
		case 229:
			break;
		case 5: { // EndpointPacket
			final EndpointPacket response = (EndpointPacket) job;
			log("receive X07");
			// The EncryptedKeyPacket is sent only when the service accepts the endpoint URL.
			if (this.service.handleEndpoint(response.getUrl())) {
				EncryptedKeyPacket packet = new EncryptedKeyPacket(null);
				sendMessage(this.session, packet);
			}
		}
			break;
		case 51: { // X33
			CloseAckPacket closeAck = (CloseAckPacket) job;
			int local_id = closeAck.localId;
			// Deleting the history row by local id stops resendPendingMsgs from sending that route
			// again.
			this.msgStore.deleteHistory(local_id);
		}
			break;

		case 17: { // X11 登陆
			LoginPacket loginPkg = (LoginPacket) job;
			// Example: start 100, end 180, receive 120, update 130 gives (80 - 10) >> 1 = 35.
			log("receive X11: " + IdCodec.fromBytes(loginPkg.sessionId) + " dataDelay:" + ((loginPkg.endTime - loginPkg.startTime - (loginPkg.updateTime - loginPkg.receiveTime)) >> 1));
			log("登录: " + loginPkg.code);

			// Any code other than 200 clears the stored session and sets sessionId to -1, so the
			// following authenticate call registers again with device info.
			if (loginPkg.code == 200) {
				service.notifyClient(2, null);
			} else {
				MsgRecord record = this.configStore.loadSdkInfo();
				record.clearSession();
				sessionId = -1L;
				configStore.saveSdkInfo(record);

				// 重新登陆
				this.authenticate();
			}
		}
			break;
		case 35: { // X23 收消息
			SessionPacket2 msg = (SessionPacket2) job;
			MsgRecord record = configStore.loadSdkInfo();

			// Each received IM is acknowledged with the next local id from SdkInfoStore, and the
			// incremented counter is saved first so that ids stay distinct across restarts.
			DeviceInfoPacket response = new DeviceInfoPacket();
			response.localId = record.getLocalId();
			record.increaseLocalId();
			configStore.saveSdkInfo(record);
			// msg.guid must hold at least msgGuid.length bytes, or arraycopy throws before the ack
			// is sent.
			System.arraycopy(msg.guid, 0, response.msgGuid, 0, response.msgGuid.length);
			response.sender = msg.origin;
			String guid = IoUtil.bin2Hex(msg.guid);
			try {
				// An unknown charset throws here; it is caught, so the client is not notified, but
				// the ack below is still sent.
				String data = new String(msg.payload, msg.charset);
				log("from" + msg.origin + " recv: " + data);
				Bundle b = new Bundle();
				b.putString("_data", data);
				b.putLong("_origin", msg.origin);
				b.putLong("_target", msg.target);
				b.putString("_msg_guid", guid);
				service.notifyClient(4, b);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendMessage(session, response);
			log("确认接收 x23 -- x24 local_id" + response.localId);
		}
			break;
		case 33: { // X21 发消息
			StatusPacket2 msg = (StatusPacket2) job;
			log("已送达服务器! -- x21 local_id:" + msg.localId);
		}
			break;

		case 39: { // X27
			final TokenReplyPacket response = (TokenReplyPacket) job;
			String guid = IoUtil.bin2Hex(response.userGuid);
			log("receive X27,guid:" + guid);
		}
			break;

		case 37: { // X25 ack 发送成功标记
			final AckPacket response = (AckPacket) job;
			log("receive X25, local_id:" + response.localId);
		}
			break;

		case 49: { // X31 message
			BlobPacket msg = (BlobPacket) job;
			// A null payload gets no client notification, no history row and no route reply.
			if (msg.payload != null) {
				try {
					RouteInfoPacket route = new RouteInfoPacket();
					System.arraycopy(msg.guid, 0, route.msgGuid, 0, route.msgGuid.length);
					String guid = IoUtil.bin2Hex(msg.guid);
					try {
						String data = new String(msg.payload, msg.charset);
						Bundle b = new Bundle();
						b.putString("_data", data);
						b.putString("_msg_guid", guid);
						service.notifyClient(3, b);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The local id is reserved and saved before the route is stored and sent. For
					// example, if the counter holds 6, this route gets 6 and 7 is saved. The
					// history row keyed by 6 then stays until a CloseAck for 6 deletes it.
					MsgRecord record = this.configStore.loadSdkInfo();
					int local_id = record.getLocalId();
					route.localId = local_id;
					route.origin = msg.origin;
					record.increaseLocalId();
					this.configStore.saveSdkInfo(record);
					msgStore.saveHistory(local_id, guid, route.msgGuid, msg.origin);
					sendMessage(session, route);

					// Any failure above is caught for the whole block, so a message that fails
					// part-way may leave the local id consumed without a route being sent.
					resendPendingMsgs(local_id);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			break;

		case 259: { // X103
			log("receive X103");
		}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Cancels whatever heartbeat was last started, whether or not it has already finished.
	 */
	public final void stopHeartbeat() {
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
		}
	}

	/**
	 * Does nothing without a session. Entries returned by queryOtherHistory for this local id are
	 * cast to RouteInfoPacket and sent again on the current session.
	 */
	public final void resendPendingMsgs(int local_id) {
		if (!hasSession())
			return;
		ArrayList elements = msgStore.queryOtherHistory(local_id);
		if (elements != null && elements.size() > 0) {
			Iterator iterator = elements.iterator();
			while (iterator.hasNext()) {
				RouteInfoPacket packet = (RouteInfoPacket) iterator.next();
				sendMessage(session, packet);
			}
		}
	}

	private void log(String msg) {
		MasterService service = this.service;
		// a disposed connection has no service to tell
		if (service == null)
			return;
		// Code 1 carries log text under "_data".
		Bundle b = new Bundle();
		b.putString("_data", msg);
		service.notifyClient(1, b);
	}

	/**
	 * Blocks the calling thread: when no MAC is reported, it polls up to 10 times, one second
	 * apart. A MAC such as "0a:1b:2c:3d:4e:5f" loses its colons and is parsed in base 16 to
	 * 0x0A1B2C3D4E5FL; when no MAC is found, 0 is sent.
	 */
	public final void sendDeviceInfo() {
		WifiManager wifiManager = (WifiManager) this.service.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifiManager.getConnectionInfo().getMacAddress();
		// With Wi-Fi off and no MAC, Wi-Fi is switched on and back off once before the MAC is read
		// again.
		if (macAddress == null && !wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
			wifiManager.setWifiEnabled(false);
			macAddress = wifiManager.getConnectionInfo().getMacAddress();
		}
		int i = 0;
		while (macAddress == null && i++ < 10) {
			SystemClock.sleep(1000L);
			macAddress = wifiManager.getConnectionInfo().getMacAddress();
		}
		long mac = 0L;
		if (macAddress != null) {
			macAddress = macAddress.replaceAll(":", "");
			mac = Long.parseLong(macAddress, 16);
		}
		long randomId = new Random().nextLong();
		TelephonyManager manager = (TelephonyManager) this.service.getSystemService(Context.TELEPHONY_SERVICE);
		DevicePacket deviceInfo = new DevicePacket();
		// Token and extra are SHA-256 hashes of the app id and app key string resources.
		deviceInfo.token = PushDbManager.crypt.sha256(service.getString(R.string.sdk_appid).getBytes());
		deviceInfo.extra = PushDbManager.crypt.sha256(service.getString(R.string.sdk_appkey).getBytes());
		// A new random value is generated on every call, so each registration sends a different
		// one.
		deviceInfo.secondaryMac = randomId;
		deviceInfo.model = this.service.getResources().getString(R.string.sdk_app_domain);
		String subscriber = manager.getSubscriberId() == null ? "" : manager.getSubscriberId();
		byte[] uuid = new byte[16];
		// The subscriber id is copied into a zero-padded 16-byte array and cut off after 16
		// characters; the device id is treated the same way at 15 below.
		System.arraycopy(subscriber.getBytes(), 0, uuid, 0, subscriber.length() > 16 ? 16 : subscriber.length());
		String imei = manager.getDeviceId() == null ? "" : manager.getDeviceId();
		byte[] imeiBytes = new byte[15];
		System.arraycopy(imei.getBytes(), 0, imeiBytes, 0, imei.length() > 15 ? 15 : imei.length());
		deviceInfo.serial = imeiBytes;
		deviceInfo.uuid = uuid;
		deviceInfo.primaryMac = mac;
		deviceInfo.name = "1";
		sendMessage(this.session, deviceInfo);
	}

	/**
	 * Does nothing without a session. A nonce of -1 is sent as 0, and the server nonce field
	 * carries the stored sessionId, which is -1 when there is none.
	 */
	public final void sendTimeSync(long clientNonce) {
		if (session == null)
			return;
		if (clientNonce == -1)
			clientNonce = 0;

		KeyExchangePacket response = new KeyExchangePacket();
		response.clientNonce = IdCodec.toBytes(clientNonce);
		response.serverNonce = IdCodec.toBytes(sessionId);
		sendMessage(session, response);

		log("[" + this.hashCode() + "]" + "send X10 ThreadId:" + Thread.currentThread().getId() + " :" + counter.getAndIncrement() + " time:" + System.currentTimeMillis());
	}
}
