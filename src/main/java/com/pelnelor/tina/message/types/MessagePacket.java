/*
 * Encodes a 4-byte flags int followed by a length-prefixed byte array. getSize computes and caches
 * that prefix in lengthPrefix, and writeTo writes the cached value, so getSize must be called
 * before writeTo. clear drops both the data and the cached prefix.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class MessagePacket extends BasePacket {

    public byte[] data;

    public int flags;

    private byte[] lengthPrefix;

    public MessagePacket() {
        super(52, false);
    }

    @Override
    public final int readFrom(byte[] inputData, int offset, CodecContext context) {

        int pos0 = offset;

        /// flags
        flags = IoUtil.readInt(inputData, pos0);
        pos0 += 4;

        // data
        final ByteBuffer byteBuffer = ByteBuffer.wrap(inputData, pos0, inputData.length - pos0);
        // The buffer shares inputData's indexing, so the prefix is read starting at the absolute
        // position pos0.
        final int length = IoUtil.readVariableLength(byteBuffer);

        if (length > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }

        // A zero length leaves any earlier data in place.
        if (length > 0) {
            this.data = new byte[length];
            byteBuffer.get(this.data);
        }

        // Absolute index just past the data bytes in inputData.
        return byteBuffer.position();
    }

    @Override
    public final int getSize() {
        // For example, with 10 data bytes the size is 4 + prefix length + 10.
        lengthPrefix = IoUtil.variableLength(data != null ? data.length : 0);
        return (4 + lengthPrefix.length + (data != null ? data.length : 0));
    }

    @Override
    public final int writeTo(byte[] out, int offset, CodecContext context) {

        int pos0 = offset;

        // flags
        pos0 += IoUtil.writeInt(flags, out, pos0);

        /// data length prefix
        pos0 += IoUtil.write(lengthPrefix, 0, out, pos0, lengthPrefix.length);

        if (data != null && data.length > 0) {
            // data bytes
            pos0 += IoUtil.write(data, 0, out, pos0, data.length);
        }

        return pos0;
    }

    @Override
    public final void clear() {
        data = null;
        lengthPrefix = null;
        super.clear();
    }

}
