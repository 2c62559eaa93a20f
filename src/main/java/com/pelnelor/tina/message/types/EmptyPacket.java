/*
 * A key packet of type 259 whose own key bytes are always null, with keyType set to 10.
 */
package com.pelnelor.tina.message.types;

import com.pelnelor.tina.message.KeyPacket;

public final class EmptyPacket extends KeyPacket {

    @Override
    public final int getType() {
        return 259;
    }

    @Override
    public final byte[] getKeyBytes() {
        return null;
    }

    /**
     * keyType is assigned after super returns, so it replaces any value the parent constructor may
     * set.
     */
    public EmptyPacket(byte[] keyBytes) {
        super(keyBytes);
        keyType = 10;
    }

}
