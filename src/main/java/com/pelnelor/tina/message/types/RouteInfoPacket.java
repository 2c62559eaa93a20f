package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class RouteInfoPacket extends BasePacket {

    public int index;

    public long startTime;

    public long endTime;

    public byte[] digest;

    public RouteInfoPacket() {
        super(50, false);
        // Exactly 36 bytes. getSize is the constant 54 while writeTo uses digest.length.
        this.digest = new byte[36];
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        index = IoUtil.readUnsignedShort(data, pos0);
        pos0 += 2;

        // The digest comes before the two times on the wire, and writeTo keeps that order.
        System.arraycopy(data, pos0, digest, 0, digest.length);
        pos0 += digest.length;

        startTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        endTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        pos0 += IoUtil.writeShort(index, data, pos0);

        pos0 += IoUtil.write(digest, 0, data, pos0, digest.length);

        pos0 += IoUtil.writeLong(startTime, data, pos0);

        pos0 += IoUtil.writeLong(endTime, data, pos0);

        return pos0;
    }

    @Override
    public final int getSize() {
        // 2 + 36 + 8 + 8 = 54.
        return 54;
    }

}
