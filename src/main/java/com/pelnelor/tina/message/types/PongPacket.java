/*
 * Empty-body packet of type 229 with a guid; its whole frame is the 43 header and CRC bytes.
 */
package com.pelnelor.tina.message.types;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 无数据体的数据包
 */
public final class PongPacket extends BasePacket {

    public PongPacket() {
        super(229, true);
    }

    @Override
    public final int getSize() {
        return 0;
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext codecCtx) {
        return offset;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext codecCtx) {
        return offset;
    }
}
