package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class DeviceInfoPacket extends BasePacket {

    public int localId;

    public byte[] msgGuid;

    public long sender;

    public DeviceInfoPacket() {
        super(36, false);
        // Exactly 36 bytes. getSize is the constant 46 while writeTo uses msgGuid.length, so a
        // different size would make them disagree.
        this.msgGuid = new byte[36];
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        localId = IoUtil.readUnsignedShort(data, pos0);
        pos0 += 2;

        sender = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // Wire order is localId, sender, msgGuid, and writeTo must keep it.
        System.arraycopy(data, pos0, msgGuid, 0, msgGuid.length);
        pos0 += msgGuid.length;

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        pos0 += IoUtil.writeShort(localId, data, pos0);

        pos0 += IoUtil.writeLong(sender, data, pos0);

        pos0 += IoUtil.write(msgGuid, 0, data, pos0, msgGuid.length);

        return pos0;
    }

    @Override
    public final int getSize() {
        // 2 + 8 + 36 = 46.
        return 46;
    }

}
