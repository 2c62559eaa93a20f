package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class DeviceInfoPacket extends BasePacket {

    public int index;

    public byte[] deviceId;

    public long timestamp;

    public DeviceInfoPacket() {
        super(36, false);
        // Exactly 36 bytes. getSize is the constant 46 while writeTo uses deviceId.length, so a
        // different size would make them disagree.
        this.deviceId = new byte[36];
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        index = IoUtil.readUnsignedShort(data, pos0);
        pos0 += 2;

        timestamp = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // Wire order is index, timestamp, deviceId, and writeTo must keep it.
        System.arraycopy(data, pos0, deviceId, 0, deviceId.length);
        pos0 += deviceId.length;

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        pos0 += IoUtil.writeShort(index, data, pos0);

        pos0 += IoUtil.writeLong(timestamp, data, pos0);

        pos0 += IoUtil.write(deviceId, 0, data, pos0, deviceId.length);

        return pos0;
    }

    @Override
    public final int getSize() {
        // 2 + 8 + 36 = 46.
        return 46;
    }

}
