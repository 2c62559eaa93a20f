/*
 * Key packet of type 257 with key type 8; the key is kept as given, and getKeyBytes returns null.
 */
package com.pelnelor.tina.message.types;

import com.pelnelor.tina.message.KeyPacket;

/**
 * Description : 加密密钥数据包
 */
public final class EncryptedKeyPacket extends KeyPacket {
    public EncryptedKeyPacket(byte[] key) {
        super(key);
        this.keyType = 8;
    }

    @Override
    public final int getType() {
        return 257;
    }

    @Override
    public final byte[] getKeyBytes() {
        return null;
    }
}
