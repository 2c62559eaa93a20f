/*
 * Wraps an arbitrary byte array as a 4-byte length followed by the bytes. Type 228 carries a guid,
 * and its encoding starts as 0x10 because the default charset is UTF-8.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

import java.nio.BufferUnderflowException;

/**
 * Description : 字节数据包
 */
public final class BytesPacket extends BasePacket {
    public byte[] data;

    public BytesPacket() {
        super(228, true);
        this.setEncoding(encodingCode(this.charset), 0);
    }

    @Override
    public final int getSize() {
        // E.g. a 5-byte array gives 4 + 5 = 9 body bytes.
        return 4 + data.length;
    }

    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        int size = IoUtil.readInt(src, offset);
        offset += 4;
        // A negative length, or one beyond the remaining bytes, throws before allocating.
        if (size < 0 || size > src.length - offset) {
            throw new BufferUnderflowException();
        }
        // A size of zero yields an empty array rather than null.
        this.data = new byte[size];
        System.arraycopy(src, offset, this.data, 0, this.data.length);
        offset += this.data.length;
        return offset;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        int size = this.data.length;
        offset += IoUtil.writeInt(size, dest, offset);
        System.arraycopy(this.data, 0, dest, offset, size);
        offset += this.data.length;
        return offset;
    }
}
