/*
 * Carries a 4-byte key id followed by the public key bytes with no length prefix; type 1 has no
 * guid, so the key length comes from the frame size.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 公钥数据包
 */
public final class PublicKeyPacket extends BasePacket {
    public int keyId;
    public byte[] publicKey;

    public PublicKeyPacket() {
        super(1, false);
    }

    @Override
    public final int getSize() {
        return 4 + this.publicKey.length;
    }

    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        keyId = IoUtil.readInt(src, offset);
        offset += 4;
        // Subtracts the 7 header bytes (flags, type, encoding and CRC) plus 4 for keyId; e.g. a
        // 50-byte frame gives a 39-byte key. src must be the whole frame.
        publicKey = new byte[src.length - 7 - 4];
        System.arraycopy(src, offset, publicKey, 0, publicKey.length);
        offset += publicKey.length;
        return offset;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        if (publicKey == null) {
            throw new NullPointerException("public key hasn't been set!");
        }
        offset += IoUtil.writeInt(keyId, dest, offset);
        offset += IoUtil.write(publicKey, 0, dest, offset, publicKey.length);
        return offset;
    }

    @Override
    public final void clear() {
        this.publicKey = null;
        super.clear();
    }

}
