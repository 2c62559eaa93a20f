/*
 * Encodes a fixed 53-byte record: userId, sessionId, one flag byte and a 36-byte device id.
 * Reading and writing share this order, and writeTo sends back whatever flag was last read.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class TokenPacket extends BasePacket {

    public byte[] deviceId;

    public long userId;

    public long sessionId;

    /**
     * Not exposed; it only changes through readFrom, so a fresh packet writes 0.
     */
    private byte flag;

    public TokenPacket() {
        super(38, false);
        deviceId = new byte[36];
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // userId
        userId = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // sessionId
        sessionId = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // The single byte between sessionId and deviceId.
        flag = data[pos0++];

        // deviceId
        System.arraycopy(data, pos0, deviceId, 0, 36);
        pos0 += deviceId.length;

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // userId
        pos0 += IoUtil.writeLong(userId, data, pos0);

        // sessionId
        pos0 += IoUtil.writeLong(sessionId, data, pos0);

        data[pos0++] = flag;

        // deviceId
        pos0 += IoUtil.write(deviceId, 0, data, pos0, 36);

        return pos0;
    }

    @Override
    public final int getSize() {
        // 36 + 1 + 8 + 8 = 53. The copy and write always move 36 bytes, so deviceId must stay that
        // length.
        return (deviceId.length + 1 + 8 + 8);
    }

}
