/*
 * Encodes a network endpoint as an address-type byte, an address and a 2-byte port. The top two
 * bits of addressType choose the address form. 0x00 is four IPv4 octets and 0x40 is eight 16-bit
 * IPv6 groups. Anything else is a host name whose byte length is in the low seven bits.
 */
package com.pelnelor.tina.message.types;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;
import com.pelnelor.tina.message.BasePacket;

/**
 * Description : 端点数据包
 */
public final class EndpointPacket extends BasePacket {
    private byte addressType;
    private String host;
    private int port;

    public EndpointPacket() {
        super(5, false);
    }

    @Override
    public final int getSize() {
        // Counts the type byte and the port plus the address: 1 + 16 + 2 = 19 for IPv6 and 1 + 4 +
        // 2 = 7 for IPv4. For a name, e.g. addressType 0x8b, it gives 3 + 11 = 14.
        switch (addressType & 0xc0) {
            case 0x40:
                return 19;
            case 0x00:
                return 7;
            default:
                return 3 + (addressType & 0x7f);
        }
    }

    @Override
    public final int readFrom(byte[] src, int offset, CodecContext codecCtx) {
        this.addressType = src[offset++];
        host = "";
        switch (this.addressType & 0xc0) {
            case 0x00:
                for (int i = 0; i < 4; i++) {
                    // Builds dotted decimal from unsigned bytes, e.g. 192, 168, 0, 1 give
                    // 192.168.0.1.
                    host += Integer.toString(src[offset++] & 0xff) + ((i < 3) ? "." : "");
                }
                break;
            case 0x40:
                for (int i = 0; i < 8; i++) {
                    // Groups are printed in hex without leading zeros or :: compression, so
                    // writeTo can split them back.
                    host += Integer.toString(IoUtil.readUnsignedShort(src, offset), 16) + ((i < 7) ? ":" : "");
                    offset += 2;
                }
                break;
            default:
                int len = (this.addressType & 0x7f);
                host = new String(src, offset, len);
                offset += len;
        }
        this.port = IoUtil.readUnsignedShort(src, offset);
        offset += 2;
        return offset;
    }

    @Override
    public final int writeTo(byte[] dest, int offset, CodecContext codecCtx) {
        offset += IoUtil.writeByte(this.addressType, dest, offset);
        switch (this.addressType & 0xc0) {
            case 0x00:
                // Expects the forms readFrom produces: decimal octets split on dots, or hex groups
                // split on colons.
                String[] arr = this.host.split("\\.");
                for (int i = 0, len = arr.length; i < len; i++) {
                    offset += IoUtil.writeByte(Integer.parseInt(arr[i], 10), dest, offset);
                }
                break;
            case 0x40:
                arr = this.host.split(":");
                for (int i = 0, len = arr.length; i < len; i++) {
                    offset += IoUtil.writeShort(Integer.parseInt(arr[i], 16), dest, offset);
                }
                break;
            default:
                int len = (this.addressType & 0x7f);
                if (this.host != null) {
                    byte[] bytes = this.host.getBytes();
                    // Longer names are cut to len bytes, and shorter ones leave the rest of the
                    // field as dest already holds it. Either way offset advances by exactly len.
                    System.arraycopy(bytes, 0, dest, offset, Math.min(bytes.length, len));
                }
                offset += len;
        }
        offset += IoUtil.writeShort(this.port, dest, offset);
        return offset;
    }

    @Override
    public final void clear() {
        this.host = null;
        super.clear();
    }

    public final String getUrl() {
        if (host == null) {
            throw new NullPointerException();
        }
        return "ws://" + host + ":" + port + "/";
    }

}
