/*
 * Carries a 4-byte session id only when bit 4 of flags is set; otherwise the body is empty and
 * sessionId stays -1.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 会话ID数据包
 */
public final class SessionPacket extends BasePacket {
    public int sessionId = -1;

    public SessionPacket() {
        super(0, false);
    }

    @Override
    public final int getSize() {
        // The constructor sets bit 4, so a fresh packet sends the id. A decoded one follows the
        // received flags, since decodeHeader assigns flags before readFrom.
        if (hasCompressionFlag()) {
            return 4;
        }
        return 0;
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext codecCtx) {
        if (hasCompressionFlag()) {
            sessionId = IoUtil.readInt(data, offset);
            offset += 4;
        }
        return offset;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext codecCtx) {
        if (hasCompressionFlag()) {
            offset += IoUtil.writeInt(sessionId, data, offset);
        }
        return offset;
    }
}
