/*
 * Holds the fixed-size material of a key exchange: two 16-byte nonces, two 12-byte IVs and an
 * 8-byte time. readFrom and writeTo walk the same order of nonces, IVs, then time. getSize adds up
 * the array lengths, so the constructor's sizes define the wire size.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

public final class KeyExchangePacket extends BasePacket {

    public byte[] clientNonce;
    public byte[] serverNonce;

    public byte[] clientIv;
    public byte[] serverIv;

    public long serverTime;

    public long createdTime;

    public KeyExchangePacket() {
        super(16, false);
        // With these lengths, getSize is 16 + 16 + 12 + 12 + 8 = 64 bytes.
        clientNonce = new byte[16];
        serverNonce = new byte[16];
        clientIv = new byte[12];
        serverIv = new byte[12];

        // Set once, when the packet is built; no read or write shown here touches it.
        createdTime = System.currentTimeMillis();
    }

    @Override
    public final void clear() {
        clientNonce = null;
        serverNonce = null;
        super.clear();
    }

    @Override
    public final int readFrom(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // clientNonce
        System.arraycopy(data, pos0, clientNonce, 0, clientNonce.length);
        pos0 += clientNonce.length;

        // serverNonce
        System.arraycopy(data, pos0, serverNonce, 0, serverNonce.length);
        pos0 += serverNonce.length;

        // clientIv
        System.arraycopy(data, pos0, clientIv, 0, clientIv.length);
        pos0 += clientIv.length;

        // serverIv
        System.arraycopy(data, pos0, serverIv, 0, serverIv.length);
        pos0 += serverIv.length;

        // The time on the wire lands in serverTime, not createdTime.
        serverTime = IoUtil.readLong(data, pos0);
        pos0 += 8;

        return pos0;
    }

    @Override
    public final int writeTo(byte[] data, int offset, CodecContext context) {

        int pos0 = offset;

        // clientNonce
        pos0 += IoUtil.write(clientNonce, 0, data, pos0, clientNonce.length);

        // serverNonce
        pos0 += IoUtil.write(serverNonce, 0, data, pos0, serverNonce.length);

        // clientIv
        pos0 += IoUtil.write(clientIv, 0, data, pos0, clientIv.length);

        // serverIv
        pos0 += IoUtil.write(serverIv, 0, data, pos0, serverIv.length);

        // The time written is taken from the clock at encode time, not from the serverTime or
        // createdTime fields.
        pos0 += IoUtil.writeLong(System.currentTimeMillis(), data, pos0);

        return pos0;
    }

    @Override
    public final int getSize() {
        // The size is derived from the current array lengths, so resizing any of them changes the
        // encoded size.
        return (clientNonce.length + serverNonce.length + clientIv.length + serverIv.length + 8);
    }

}
