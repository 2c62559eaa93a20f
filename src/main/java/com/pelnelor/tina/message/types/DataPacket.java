/*
 * Carries a session id, a 16-bit port and an unprefixed body; type 2 has no guid, so the body
 * length is inferred from the whole frame size.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 数据包
 */
public final class DataPacket extends BasePacket {
    public int sessionId;
    public int port;
    public byte[] body;

    public DataPacket() {
        super(2, false);
    }

    @Override
    public final int getSize() {
        return 4 + 2 + body.length;
    }

    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        this.sessionId = IoUtil.readInt(src, offset);
        offset += 4;
        this.port = IoUtil.readUnsignedShort(src, offset);
        offset += 2;
        // 7 covers flags, type, encoding and CRC, and 6 covers sessionId and port; e.g. a 20-byte
        // frame leaves a 7-byte body. src must be the whole frame starting at byte 0.
        body = new byte[src.length - 7 - 6];
        System.arraycopy(src, offset, body, 0, body.length);
        offset += body.length;
        return offset;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        offset += IoUtil.writeInt(sessionId, dest, offset);
        offset += IoUtil.writeShort(this.port, dest, offset);
        offset += IoUtil.write(this.body, 0, dest, offset, this.body.length);
        return offset;
    }

    @Override
    public final void clear() {
        this.body = null;
        super.clear();
    }

}
