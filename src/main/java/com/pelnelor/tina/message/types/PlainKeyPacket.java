/*
 * Key packet of type 256 and key type 0, built from a string's default-charset bytes; getKeyBytes
 * returns that stored array itself, or null when no key was given.
 */
package com.pelnelor.tina.message.types;

import com.pelnelor.tina.message.KeyPacket;

/**
 * Description : 明文密钥数据包
 */
public final class PlainKeyPacket extends KeyPacket {

    public PlainKeyPacket() {
        this(null);
    }

    public PlainKeyPacket(String key) {
        super(key == null ? null : key.getBytes());
        this.keyType = 0;
    }

    @Override
    public final int getType() {
        return 256;
    }

    @Override
    public final byte[] getKeyBytes() {
        return key;
    }
}
