/*
 * Carries one 4-byte int time as its whole body. Type 53 has no guid, so encodeHeader produces an
 * 11-byte frame: 7 header and CRC bytes plus these 4.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 时间戳数据包
 */
public final class TimestampPacket extends BasePacket {
    public int time;

    public TimestampPacket() {
        super(53, false);
    }

    @Override
    public final int getSize() {
        return 4;
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext codecCtx) {
        // Read as a signed int, so values above 2^31 - 1 come back negative.
        this.time = IoUtil.readInt(data, offset);
        offset += 4;
        return offset;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext codecCtx) {
        offset += IoUtil.writeInt(time, data, offset);
        return offset;
    }
}
