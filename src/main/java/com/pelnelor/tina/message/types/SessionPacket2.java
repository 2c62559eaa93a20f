/*
 * Encodes four longs (origin, target, sessionId, createTime) followed by a length-prefixed
 * payload. getSize computes the payload prefix and caches it for writeTo, so the two must be
 * called in that order. readFrom returns an absolute index taken from a buffer wrapped over the
 * input array. createTime is set when the packet is built and is replaced by any value read.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class SessionPacket2 extends BasePacket {

    public long origin;

    public long target;

    public long sessionId;

    public long createTime;

    public byte[] payload;

    private byte[] lengthPrefix;

    public SessionPacket2() {
        super(35, true);
        setEncoding(encodingCode(charset), 0);
        // Sent as is by writeTo unless readFrom overwrites it.
        createTime = System.currentTimeMillis();
    }

    @Override
    public final void clear() {
        payload = null;
        lengthPrefix = null;
        super.clear();
    }

    @Override
    public final int getSize() {
        lengthPrefix = IoUtil.variableLength(payload != null ? payload.length : 0);

        // 32 covers the four 8-byte fields: origin, target, sessionId and createTime.
        return (32 + lengthPrefix.length + (payload != null ? payload.length : 0));
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // consumer-id
        origin = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // session-room-id
        target = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // session-id
        sessionId = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // create-time
        createTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // Wraps the same array, so the position stays an absolute index into data.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(data, pos0, data.length - pos0);

        // data:length prefix
        final int length = IoUtil.readVariableLength(byteBuffer);

        // An over-long declared length fails before any allocation, leaving payload unchanged.
        if (length > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }

        if (length > 0) {
            // data bytes
            payload = new byte[length];

            byteBuffer.get(payload);
        }

        // For offset 0 and a 4-byte payload, this is 32 + prefix length + 4.
        return byteBuffer.position();
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // consumer-id
        pos0 += IoUtil.writeLong(origin, data, pos0);

        // session-room-id
        pos0 += IoUtil.writeLong(target, data, pos0);

        // session-id
        pos0 += IoUtil.writeLong(sessionId, data, pos0);

        // create-time
        pos0 += IoUtil.writeLong(createTime, data, pos0);

        // data:length prefix
        pos0 += IoUtil.write(lengthPrefix, 0, data, pos0, lengthPrefix.length);

        // A null and an empty payload both send only the zero-length prefix.
        if (payload != null && payload.length > 0) {
            // data bytes
            pos0 += IoUtil.write(payload, 0, data, pos0, payload.length);
        }

        return pos0;
    }

}
