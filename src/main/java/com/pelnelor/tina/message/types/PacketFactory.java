/*
 * Maps a numeric packet type to a new packet instance and stamps it with a per-type serial taken
 * from a shared counter map. The whole method is synchronized, so reading a count, creating the
 * packet and storing count + 1 form one step even when threads call it together. Counts live as
 * long as the class and are never reset here.
 */
package com.pelnelor.tina.message.types;

import com.pelnelor.tina.message.BasePacket;

import java.util.HashMap;

/**
 * Description : 数据包类型工厂(提供各种类型数据包实例的创建)
 */
public final class PacketFactory {
    /**
     * Keys are boxed type numbers and values are boxed counts; a type appears only after its first
     * successful creation.
     */
    private static final HashMap countByType = new HashMap();

    public static synchronized final BasePacket createPacket(int packetType) {
        Integer count = (Integer) countByType.get(packetType);
        // A missing entry means none has been made yet, so the first packet of a type gets serial
        // 0, the next 1, and so on; e.g. the third DataPacket gets 2.
        int counter = count == null ? 0 : count.intValue();
        BasePacket packet = null;
        // Each case value must match the type the class passes to its own constructor, e.g. 2 for
        // DataPacket and 228 for BytesPacket, so created packets carry the type they were asked
        // for.
        switch (packetType) {
            case 0:
                packet = new SessionPacket();
                break;
            case 1:
                packet = new PublicKeyPacket();
                break;
            case 2:
                packet = new DataPacket();
                break;
            case 3:
                packet = new StatusPacket();
                break;
            case 4:
                packet = new HandshakePacket();
                break;
            case 5:
                packet = new EndpointPacket();
                break;
            case 6:
                packet = new DevicePacket();
                break;
            case 7:
                packet = new AuthPacket();
                break;
            case 16:
                packet = new KeyExchangePacket();
                break;
            case 17:
                packet = new LoginPacket();
                break;
            case 32:
                packet = new DataPacket2();
                break;
            case 33:
                packet = new StatusPacket2();
                break;
            case 35:
                packet = new SessionPacket2();
                break;
            case 36:
                packet = new DeviceInfoPacket();
                break;
            case 37:
                packet = new AckPacket();
                break;
            case 38:
                packet = new TokenPacket();
                break;
            case 39:
                packet = new TokenReplyPacket();
                break;
            case 49:
                packet = new BlobPacket();
                break;
            case 50:
                packet = new RouteInfoPacket();
                break;
            case 51:
                packet = new CloseAckPacket();
                break;
            case 52:
                packet = new MessagePacket();
                break;
            case 53:
                packet = new TimestampPacket();
                break;
            case 225:
                packet = new OptionalBytePacket();
                break;
            case 226:
                packet = new PingPacket();
                break;
            case 228:
                packet = new BytesPacket();
                break;
            case 229:
                packet = new PongPacket();
                break;
        }
        // an unknown type makes no packet; CommandFilter passes its frame on undecoded
        if (packet != null) {
            packet.setSerial(counter);
            countByType.put(packetType, counter + 1);
        }
        return packet;
    }
}
