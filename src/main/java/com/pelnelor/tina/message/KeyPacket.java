/*
 * Holds a raw key array and a key-type code that subclasses set; clear drops the key, then calls
 * the inherited release.
 */
package com.pelnelor.tina.message;

import base.tina.task.AbstractJob;

/**
 * Description : 密钥包基类
 */
public abstract class KeyPacket extends AbstractJob {
    protected byte[] key;
    protected byte keyType;

    public KeyPacket(byte[] key) {
        this.key = key;
    }

    public abstract byte[] getKeyBytes();

    public final byte getKeyType() {
        return keyType;
    }

    public final void clear() {
        key = null;
        super.release();
    }

}
