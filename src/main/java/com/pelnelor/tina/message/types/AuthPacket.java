/*
 * Carries a fixed 60-byte body of three raw arrays, copied in field order with no length prefixes;
 * type 7 has no guid.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 认证数据包
 */
public final class AuthPacket extends BasePacket {
    public byte[] key = new byte[32];
    /**
     * This array hides the inherited session channel, so inside this class session names the
     * array; clear nulls both.
     */
    public byte[] session = new byte[16];
    public byte[] nonce = new byte[12];

    public AuthPacket() {
        super(7, false);
    }

    @Override
    public final int getSize() {
        return key.length + session.length + nonce.length;
    }

    /**
     * Assumes src holds all 60 bytes from offset; the arrays are filled in place, so their lengths
     * decide how much is read.
     */
    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        System.arraycopy(src, offset, this.key, 0, this.key.length);
        offset += this.key.length;
        System.arraycopy(src, offset, this.session, 0, this.session.length);
        offset += this.session.length;
        System.arraycopy(src, offset, this.nonce, 0, this.nonce.length);
        offset += this.nonce.length;
        return offset;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        offset += IoUtil.write(this.key, 0, dest, offset, this.key.length);
        offset += IoUtil.write(this.session, 0, dest, offset, this.session.length);
        offset += IoUtil.write(this.nonce, 0, dest, offset, this.nonce.length);
        return offset;
    }

    @Override
    public final void clear() {
        key = null;
        session = null;
        nonce = null;
        super.clear();
    }

}
