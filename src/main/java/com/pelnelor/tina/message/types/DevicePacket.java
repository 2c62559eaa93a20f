/*
 * Describes a device as two 6-byte MAC values, a 15-byte serial, a 16-byte uuid and a 32-byte
 * token. These are followed by an optional extra block with a 1-byte length, a name with a 2-byte
 * length, and model and vendor with 1-byte lengths. getSize, writeTo and readFrom must agree on
 * these widths. The strings go through the platform default charset, not the inherited charset
 * field.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 设备数据包
 */
public final class DevicePacket extends BasePacket {
    public String vendor;
    public String model;
    public String name;
    /**
     * readFrom copies into these fixed-size arrays in place, so their lengths define the wire
     * widths.
     */
    public byte[] serial = new byte[15];//sn
    public byte[] uuid = new byte[16];
    public long primaryMac;
    public long secondaryMac;
    public byte[] token = new byte[32];
    public byte[] extra;

    public DevicePacket() {
        super(6, false);
    }

    @Override
    public final int getSize() {
        // The 1 is the extra-length byte; e.g. name "abc" with no extra, model or vendor gives 64
        // + 0 + 5 + 1 + 1 + 12 = 83.
        int size = this.uuid.length + this.serial.length + this.token.length + 1;
        size += (this.extra == null || this.extra.length <= 0 ? 0 : this.extra.length);
        size += 2 + (this.name != null && !this.name.equals("") ? this.name.getBytes().length : 0);
        size += 1 + (this.model != null && !this.model.equals("") ? this.model.getBytes().length : 0);
        size += 1 + (this.vendor != null && !this.vendor.equals("") ? this.vendor.getBytes().length : 0);
        size += 6 + 6;
        return size;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        offset += IoUtil.writeMac(this.primaryMac, dest, offset);
        offset += IoUtil.writeMac(this.secondaryMac, dest, offset);
        offset += IoUtil.write(this.serial, 0, dest, offset, this.serial.length);
        offset += IoUtil.write(this.uuid, 0, dest, offset, this.uuid.length);
        offset += IoUtil.write(this.token, 0, dest, offset, this.token.length);
        // A null or an empty extra both write length 0, and readFrom then leaves extra as it was.
        offset += IoUtil.writeByte((this.extra == null) ? 0 : this.extra.length, dest, offset);
        if (this.extra != null && this.extra.length > 0) {
            offset += IoUtil.write(this.extra, 0, dest, offset, this.extra.length);
        }
        // Null and empty strings encode the same way, as a zero length with no bytes, so they
        // decode as unset.
        if (this.name != null && !this.name.equals("")) {
            byte[] bytes = this.name.getBytes();
            offset += IoUtil.writeShort(bytes.length, dest, offset);
            offset += IoUtil.write(bytes, 0, dest, offset, bytes.length);
        } else {
            offset += IoUtil.writeShort(0, dest, offset);
        }
        if (this.model != null && !this.model.equals("")) {
            byte[] bytes = this.model.getBytes();
            offset += IoUtil.writeByte(bytes.length, dest, offset);
            offset += IoUtil.write(bytes, 0, dest, offset, bytes.length);
        } else {
            offset += IoUtil.writeByte(0, dest, offset);
        }
        if (this.vendor != null && !this.vendor.equals("")) {
            byte[] bytes = this.vendor.getBytes();
            offset += IoUtil.writeByte(bytes.length, dest, offset);
            offset += IoUtil.write(bytes, 0, dest, offset, bytes.length);
        } else {
            offset += IoUtil.writeByte(0, dest, offset);
        }
        return offset;
    }

    /**
     * Reads in exactly writeTo's order and returns the offset past vendor; src must hold the full
     * body.
     */
    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        this.primaryMac = IoUtil.readMac(src, offset);
        offset += 6;
        this.secondaryMac = IoUtil.readMac(src, offset);
        offset += 6;
        System.arraycopy(src, offset, this.serial, 0, this.serial.length);
        offset += this.serial.length;
        System.arraycopy(src, offset, this.uuid, 0, this.uuid.length);
        offset += this.uuid.length;
        System.arraycopy(src, offset, this.token, 0, this.token.length);
        offset += this.token.length;
        int len = 0;
        // Lengths are read unsigned, so a byte 0xff means 255, not -1; a zero length skips the
        // field and leaves it as it was.
        if ((len = (src[offset++] & 0xff)) > 0) {
            this.extra = new byte[len];
            System.arraycopy(src, offset, this.extra, 0, this.extra.length);
            offset += this.extra.length;
        }
        // Only name has a 16-bit length, allowing up to 65535 bytes.
        len = IoUtil.readUnsignedShort(src, offset);
        offset += 2;
        if (len > 0) {
            byte[] buffer = new byte[len];
            System.arraycopy(src, offset, buffer, 0, buffer.length);
            // Decoded with the platform default charset, matching getBytes in writeTo.
            this.name = new String(buffer);
            offset += buffer.length;
        }
        if ((len = (src[offset++] & 0xff)) > 0) {
            byte[] buffer = new byte[len];
            System.arraycopy(src, offset, buffer, 0, buffer.length);
            this.model = new String(buffer);
            offset += buffer.length;
        }
        if ((len = (src[offset++] & 0xff)) > 0) {
            byte[] buffer = new byte[len];
            System.arraycopy(src, offset, buffer, 0, buffer.length);
            this.vendor = new String(buffer);
            offset += buffer.length;
        }
        return offset;
    }

    @Override
    public final void clear() {
        this.name = null;
        this.model = null;
        this.uuid = null;
        this.serial = null;
        this.token = null;
        this.extra = null;
        super.clear();
    }
}
