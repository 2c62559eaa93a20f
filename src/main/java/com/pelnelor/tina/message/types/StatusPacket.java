/*
 * Carries a signed 16-bit status and an unsigned 16-bit timeout, 4 bytes in all; type 3 has no
 * guid, so the frame is 11 bytes.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 状态数据包
 */
public final class StatusPacket extends BasePacket {
    public short status;
    public int timeout;

    public StatusPacket() {
        super(3, false);
    }

    @Override
    public final int getSize() {
        return 4;
    }

    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        this.status = IoUtil.readShort(src, offset);
        offset += 2;
        // Read unsigned, so timeout ranges from 0 to 65535, while status keeps its sign.
        timeout = IoUtil.readUnsignedShort(src, offset);
        offset += 2;
        return offset;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        offset += IoUtil.writeShort(this.status, dest, offset);
        offset += IoUtil.writeShort(this.timeout, dest, offset);
        return offset;
    }

}
