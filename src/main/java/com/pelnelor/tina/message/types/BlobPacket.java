/*
 * Carries an 8-byte origin followed by two length-prefixed byte blocks, decoded from and encoded
 * into a caller-supplied byte array. getSize computes both length prefixes and caches them in
 * private fields, and writeTo emits those cached prefixes. So getSize must run after the last
 * change to payload or secondBlock and before writeTo. clear drops the blocks and the cached
 * prefixes, then delegates to the base class.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Layout is an 8-byte origin, then two blocks, each with its own variable-length prefix.
 */
public final class BlobPacket extends BasePacket {

    public long origin;

    public byte[] payload;

    public byte[] secondBlock;

    private byte[] firstLengthPrefix;

    private byte[] secondLengthPrefix;

    public BlobPacket() {
        super(49, true);
        setEncoding(encodingCode(charset), 0);
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // origin
        origin = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // The buffer wraps the same array, so its position starts at pos0 and stays an absolute
        // index into data rather than a count relative to the wrap.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(data, pos0, data.length - pos0);

        int length = IoUtil.readVariableLength(byteBuffer);

        // Rejects a declared length larger than the bytes left, before any array is allocated; the
        // second block gets the same check.
        if (length > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }

        // A zero length keeps any earlier payload. The same holds for secondBlock below.
        if (length > 0) {
            payload = new byte[length];
            byteBuffer.get(payload);
        }

        length = IoUtil.readVariableLength(byteBuffer);

        if (length > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }

        if (length > 0) {
            secondBlock = new byte[length];
            byteBuffer.get(secondBlock);
        }

        // Because the array is shared, this is the absolute index just past the second block. For
        // offset 0 with two empty blocks it is 8 plus both prefix lengths.
        return byteBuffer.position();
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // origin
        pos0 += IoUtil.writeLong(origin, data, pos0);

        // first-part length
        pos0 += IoUtil.write(firstLengthPrefix, 0, data, pos0, firstLengthPrefix.length);

        if (payload != null && payload.length > 0) {

            // first-part bytes
            pos0 += IoUtil.write(payload, 0, data, pos0, payload.length);
        }

        // second-part length
        pos0 += IoUtil.write(secondLengthPrefix, 0, data, pos0, secondLengthPrefix.length);

        if (secondBlock != null && secondBlock.length > 0) {
            // second-part bytes
            pos0 += IoUtil.write(secondBlock, 0, data, pos0, secondBlock.length);
        }

        return pos0;
    }

    @Override
    public final int getSize() {

        // Refreshes the prefixes that writeTo reads. A null block is encoded the same as an empty
        // one, as length zero.
        firstLengthPrefix = IoUtil.variableLength(payload != null ? payload.length : 0);
        secondLengthPrefix = IoUtil.variableLength(secondBlock != null ? secondBlock.length : 0);

        return (8 + firstLengthPrefix.length + (payload != null ? payload.length : 0) + secondLengthPrefix.length + (secondBlock != null ? secondBlock.length : 0));
    }

    @Override
    public final void clear() {
        // The prefixes are cleared with the blocks, so getSize has to run again before the next
        // writeTo.
        payload = null;
        firstLengthPrefix = null;
        secondBlock = null;
        secondLengthPrefix = null;
        super.clear();
    }

}
