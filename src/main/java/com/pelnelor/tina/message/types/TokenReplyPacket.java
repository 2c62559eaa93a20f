package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class TokenReplyPacket extends BasePacket {

    /**
     * device-id
     */
    public byte[] userGuid;

    /**
     * user-id
     */
    public long userId;

    /**
     * session-id
     */
    public long sessionId;

    private byte flag;

    public TokenReplyPacket() {
        super(39, false);
        userGuid = new byte[36];
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // userId
        userId = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // sessionId
        sessionId = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // One flag byte sits between sessionId and userGuid. writeTo sends back the last value
        // read, or 0 on a fresh packet.
        flag = data[pos0++];

        // userGuid
        System.arraycopy(data, pos0, userGuid, 0, 36);
        pos0 += userGuid.length;

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // userId
        pos0 += IoUtil.writeLong(userId, data, pos0);

        // sessionId
        pos0 += IoUtil.writeLong(sessionId, data, pos0);

        data[pos0++] = flag;

        // userGuid
        pos0 += IoUtil.write(userGuid, 0, data, pos0, 36);

        return pos0;
    }

    @Override
    public final int getSize() {
        // Same layout as TokenPacket: 8 + 8 + 1 + 36 = 53. It stays fixed regardless of
        // userGuid.length.
        return 53;
    }

}
