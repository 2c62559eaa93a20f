package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class StatusPacket2 extends BasePacket {

    public int localId;

    public StatusPacket2() {
        super(33, false);
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // Read as unsigned, so localId is 0 to 65535.
        localId = IoUtil.readUnsignedShort(data, pos0);
        pos0 += 2;

        return pos0;
    }

    @Override
    public final int getSize() {
        return 2;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {
        // Returns the position just past the localId, like the other writers.
        return (offset + IoUtil.writeShort(localId, data, offset));
    }

}
