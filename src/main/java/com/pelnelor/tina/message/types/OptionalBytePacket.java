/*
 * Encodes an optional byte as a presence marker, either 1 followed by the value or 0 alone; type
 * 225 carries a guid.
 */
package com.pelnelor.tina.message.types;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 可选字节的数据包
 */
public final class OptionalBytePacket extends BasePacket {
    public boolean present;
    public byte value;

    public OptionalBytePacket() {
        super(225, true);
    }

    @Override
    public final int getSize() {
        // The body is 2 bytes when present and 1 otherwise.
        return 1 + (present ? 1 : 0);
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext codecCtx) {
        // Any marker other than 1 counts as absent, consumes one byte and leaves value unchanged.
        present = data[offset++] == 1;
        if (present) {
            value = data[offset++];
        }
        return offset;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext codecCtx) {
        if (present) {
            data[offset++] = 1;
            data[offset++] = value;
        } else {
            data[offset++] = 0;
        }
        return offset;
    }

}
