/*
 * Encodes a channel, a session id, a timestamp and one length-prefixed payload. The wire order is
 * channel, sessionId, timestamp, then the payload prefix and bytes, and readFrom and writeTo must
 * both keep it. getSize caches the payload prefix that writeTo writes, so getSize has to be called
 * before each writeTo.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class DataPacket2 extends BasePacket {

    public int channel;

    public long timestamp;

    public long sessionId;

    public byte[] payload;

    private byte[] lengthPrefix;

    public DataPacket2() {
        super(32, true);
        setEncoding(encodingCode(charset), 0);
    }

    @Override
    public final void clear() {
        payload = null;
        lengthPrefix = null;
        super.clear();
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        /// channel
        channel = IoUtil.readUnsignedShort(data, pos0);
        pos0 += 2;

        // sessionId
        sessionId = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // timestamp
        timestamp = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // data
        final ByteBuffer byteBuffer = ByteBuffer.wrap(data, pos0, data.length - pos0);
        int length = IoUtil.readVariableLength(byteBuffer);

        if (length > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }

        // Takes the buffer's position after the prefix as the absolute start of the payload bytes,
        // because the wrap shares data's indexing.
        pos0 = byteBuffer.position();

        if (length > 0) {
            payload = new byte[length];
            // Copies straight from the array instead of through the buffer; the remaining check
            // above keeps this copy in bounds.
            System.arraycopy(data, pos0, payload, 0, payload.length);
            pos0 += payload.length;
        }

        return pos0;
    }

    @Override
    public final int getSize() {
        lengthPrefix = IoUtil.variableLength(payload != null ? payload.length : 0);

        // 18 is the 2-byte channel plus the two 8-byte longs. For example, a 5-byte payload gives
        // 18 + prefix length + 5.
        return (18 + lengthPrefix.length + (payload != null ? payload.length : 0));
    }

    /**
     * The sessionId is written before the timestamp, matching readFrom rather than the field
     * declaration order.
     */
    @Override
    public final int writeTo(byte[] out, int offset, CodecContext context) {

        int pos0 = offset;

        // channel
        pos0 += IoUtil.writeShort(channel, out, pos0);

        // sessionId
        pos0 += IoUtil.writeLong(sessionId, out, pos0);

        // timestamp
        pos0 += IoUtil.writeLong(timestamp, out, pos0);

        // data length-prefix
        pos0 += IoUtil.write(lengthPrefix, 0, out, pos0, lengthPrefix.length);

        // data
        if (payload != null && payload.length > 0) {
            pos0 += IoUtil.write(payload, 0, out, pos0, payload.length);
        }

        return pos0;
    }

}
