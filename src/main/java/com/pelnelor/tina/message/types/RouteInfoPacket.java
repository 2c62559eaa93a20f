/*
 * Encodes a fixed 54-byte record: a 2-byte unsigned local id, a 36-byte guid, then two longs,
 * startTime and origin. readFrom and writeTo share this order, and getSize returns the fixed
 * total.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class RouteInfoPacket extends BasePacket {

    public int localId;

    public long startTime;

    public long origin;

    public byte[] msgGuid;

    public RouteInfoPacket() {
        super(50, false);
        // Exactly 36 bytes. getSize is the constant 54 while writeTo uses msgGuid.length.
        this.msgGuid = new byte[36];
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        localId = IoUtil.readUnsignedShort(data, pos0);
        pos0 += 2;

        // The msgGuid comes before the two times on the wire, and writeTo keeps that order.
        System.arraycopy(data, pos0, msgGuid, 0, msgGuid.length);
        pos0 += msgGuid.length;

        startTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        origin = IoUtil.readLong(data, pos0);
        pos0 += 8;

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        pos0 += IoUtil.writeShort(localId, data, pos0);

        pos0 += IoUtil.write(msgGuid, 0, data, pos0, msgGuid.length);

        pos0 += IoUtil.writeLong(startTime, data, pos0);

        pos0 += IoUtil.writeLong(origin, data, pos0);

        return pos0;
    }

    @Override
    public final int getSize() {
        // 2 + 36 + 8 + 8 = 54.
        return 54;
    }

}
