/*
 * Sends a 16-bit client id plus three random padding bytes, 5 bytes in all, and tells the codec
 * context once the handshake has been read or written.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

import java.util.Random;

/**
 * Description : 握手数据包
 */
public final class HandshakePacket extends BasePacket {
    public static final Random random = new Random();
    public int clientId;

    public HandshakePacket() {
        super(4, false);
    }

    @Override
    public final int getSize() {
        return 5;
    }

    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        this.clientId = IoUtil.readUnsignedShort(src, offset);
        // Skips the full 5 bytes, ignoring the padding after the 2-byte id.
        offset += 5;
        codecCtx.handshakeDecoded();
        return offset;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        offset += IoUtil.writeShort(this.clientId, dest, offset);
        // 3 random padding bytes
        int val = random.nextInt();
        // Keeps 24 bits so the three single-byte writes take bits 0-7, 8-15 and 16-23.
        val &= 0x00ffffff;
        offset += IoUtil.writeByte(val, dest, offset);
        offset += IoUtil.writeByte((val >> 8), dest, offset);
        offset += IoUtil.writeByte((val >> 16), dest, offset);
        codecCtx.handshakeEncoded();
        return offset;
    }

}
