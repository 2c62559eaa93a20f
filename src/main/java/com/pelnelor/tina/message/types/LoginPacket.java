/*
 * Encodes a login result: a short code, an int-prefixed user name, a 16-byte session id and three
 * longs. readFrom fills the fields in that order and stamps receiveTime locally. writeTo writes
 * the same order, with an empty or null name sent as length zero. getSize reproduces that layout
 * from the current name.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class LoginPacket extends BasePacket {

    /**
     * error-code
     */
    public short code = -1;

    /**
     * user-name
     */
    public String userName;

    /**
     * user token
     */
    public byte[] sessionId;

    /**
     * start time
     */
    public long startTime;

    /**
     * end time
     */
    public long endTime;

    /**
     * update time
     */
    public long updateTime;

    /**
     * receive time
     */
    public long receiveTime;

    public LoginPacket() {
        super(17, false);

        sessionId = new byte[16];
    }

    @Override
    public final void clear() {
        userName = null;
        sessionId = null;
        super.clear();
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // error-code
        code = IoUtil.readShort(data, pos0);
        pos0 += 2;

        // The name length is a plain 4-byte int, not the variable-length prefix the other packets
        // use.
        int length = IoUtil.readInt(data, pos0);

        pos0 += 4;

        // With a zero length, userName keeps its earlier value, and pos0 still advances by the
        // length read.
        if (length > 0) {
            // Decodes with the platform default charset, matching the bare getBytes call in
            // writeTo and getSize.
            userName = new String(data, pos0, length);
        }

        pos0 += length;

        // token
        System.arraycopy(data, pos0, sessionId, 0, sessionId.length);
        pos0 += sessionId.length;

        startTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        endTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        updateTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        // Taken from the local clock; it is never sent.
        receiveTime = System.currentTimeMillis();

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // error-code
        pos0 += IoUtil.writeShort(code, data, pos0);

        // Null and empty names are treated alike and written as a zero length with no bytes.
        if (userName != null && !userName.equals("")) {

            // user-name
            byte[] bytes = userName.getBytes();

            // bytes length, read back as an int
            pos0 += IoUtil.writeInt(bytes.length, data, pos0);

            // user-name bytes
            pos0 += IoUtil.write(bytes, 0, data, pos0, bytes.length);
        } else {
            pos0 += IoUtil.writeInt(0, data, pos0);
        }

        // token
        pos0 += IoUtil.write(sessionId, 0, data, pos0, sessionId.length);

        // start-time
        pos0 += IoUtil.writeLong(startTime, data, pos0);

        // end-time
        pos0 += IoUtil.writeLong(endTime, data, pos0);

        // The third long on the wire is the clock at encode time, not the updateTime field.
        pos0 += IoUtil.writeLong(System.currentTimeMillis(), data, pos0);

        return pos0;
    }

    @Override
    public final int getSize() {
        // 6 is the 2-byte code plus the 4-byte length. For the name "bob": 6 + 3 + 16 + 24 = 49.
        return (6 + (userName != null && !userName.equals("") ? userName.getBytes().length : 0) + 16 + (8 * 3));
    }

}
