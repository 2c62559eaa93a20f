/*
 * Key packet of type 258 with key type 9; it keeps the given key, and getKeyBytes returns null.
 */
package com.pelnelor.tina.message.types;

import com.pelnelor.tina.message.KeyPacket;

/**
 * Description : 安全密钥数据包
 */
public final class SecureKeyPacket extends KeyPacket {
    public SecureKeyPacket(byte[] key) {
        super(key);
        this.keyType = 9;
    }

    @Override
    public final int getType() {
        return 258;
    }

    @Override
    public final byte[] getKeyBytes() {
        return null;
    }
}
