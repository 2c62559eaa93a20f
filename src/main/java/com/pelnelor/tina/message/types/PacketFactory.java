package com.pelnelor.tina.message.types;

import com.pelnelor.tina.message.BasePacket;

import java.util.HashMap;

/**
 * Description : 数据包类型工厂(提供各种类型数据包实例的创建)
 */
public final class PacketFactory {
    private static final HashMap countByType = new HashMap();

    public static final BasePacket createPacket(int packetType) {
        Integer count = (Integer) countByType.get(packetType);
        int counter = count == null ? 0 : count.intValue();
        BasePacket packet = null;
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
            case 6:
                packet = new DevicePacket();
                break;
            case 7:
                packet = new AuthPacket();
                break;
            case 16:
                packet = new Packet0x10();
                break;
            case 17:
                packet = new Packet0x11();
                break;
            case 32:
                packet = new Packet0x20();
                break;
            case 33:
                packet = new Packet0x21();
                break;
            case 35:
                packet = new Packet0x23();
                break;
            case 36:
                packet = new Packet0x24();
                break;
            case 37:
                packet = new Packet0x25();
                break;
            case 38:
                packet = new Packet0x26();
                break;
            case 39:
                packet = new Packet0x27();
                break;
            case 49:
                packet = new Packet0x31();
                break;
            case 50:
                packet = new Packet0x32();
                break;
            case 51:
                packet = new Packet0x33();
                break;
            case 52:
                packet = new Packet0x34();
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
        packet.setSerial(counter);
        return packet;
    }
}
