/*
 * Frames every packet: encodeHeader writes flags, type, an optional 36-byte guid, the encoding
 * byte, the subclass body and a CRC-32 trailer, and decodeHeader reads the same layout back.
 * Subclasses supply only the body, through getSize, readFrom and writeTo. The header methods call
 * these between the encoding byte and the checksum. Bit 6 of flags says whether the guid travels
 * in the frame, and bit 4 is the bit hasCompressionFlag tests.
 */
package com.pelnelor.tina.message;

import base.tina.task.AbstractJob;
import base.tina.external.encrypt.TinaCrypt;
import base.tina.external.io.IoUtil;
import base.tina.external.io.TinaChannel;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

/**
 * Description : 通信数据包基类
 */
public abstract class BasePacket extends AbstractJob implements PacketCodec {
    public int type;
    public byte encoding;
    public byte flags;
    public byte[] guid;
    public TinaChannel session;
    public String charset = "UTF-8";
    /** how many packets of this type the factory had made before this one */
    public int serial;
    private final boolean payloadEnabled;

    /**
     * Only payload-enabled packets get a guid buffer, and bit 6 is cleared for them so hasPayload
     * is true; every packet also starts with bits 0, 4 and 5 set.
     */
    protected BasePacket(int type, boolean payloadEnabled) {
        this.type = type;
        this.payloadEnabled = payloadEnabled;
        this.guid = payloadEnabled ? new byte[36] : null;
        if (guid != null) {
            flags &= ~(1 << 6);
        } else {
            flags |= (1 << 6);
        }
        flags |= (1 << 0);
        flags |= (1 << 4);
        flags |= (1 << 5);
    }

    @Override
    public final int getType() {
        return type;
    }

    /**
     * Reads fields in the order encodeHeader writes them. It replaces flags first, so hasPayload
     * and any flag test in readFrom follow the received frame. Byte 1 holds the type and is
     * skipped, not checked. The CRC covers every byte before it, and a mismatch throws
     * SecurityException after readFrom has already filled the fields.
     */
    public final void decodeHeader(byte[] data, CodecContext codecCtx) {
        this.flags = data[0];
        int offset = 2;
        if (guid != null && hasPayload()) {
            System.arraycopy(data, offset, guid, 0, guid.length);
            offset += guid.length;
        }
        this.encoding = data[offset++];
        String charset = "UTF-8";
        // Only the high nibble picks the charset: encoding 0x53 gives 0x50, which is GBK. Nibbles
        // 0xA0 to 0xF0 are unlisted and keep UTF-8.
        switch (encoding & 0x0f << 4) {
            case 0x00:
                charset = "ASCII";
                break;
            case 0x10:
                charset = "UTF-8";
                break;
            case 0x20:
                charset = "UTF-16";
                break;
            case 0x30:
                charset = "UTF-16BE";
                break;
            case 0x40:
                charset = "UTF-16LE";
                break;
            case 0x50:
                charset = "GBK";
                break;
            case 0x60:
                charset = "GB2312";
                break;
            case 0x70:
                charset = "GB18030";
                break;
            case 0x80:
                charset = "ISO-8859-1";
                break;
            case 0x90:
                charset = "ISO-8859-15";
                break;
        }
        this.charset = charset;
        offset = readFrom(data, offset, codecCtx);
        int crc = IoUtil.readInt(data, offset);
        if (TinaCrypt.crc32(data, 0, offset) != crc) {
            throw new SecurityException("crc check failed!");
        }
    }

    /**
     * Inverse of the decodeHeader table; any name not listed, UTF-8 included, maps to 0x10.
     */
    protected static int encodingCode(String charset) {
        if (charset.equals("ASCII")) {
            return 0x00;
        } else if (charset.equals("UTF-16")) {
            return 0x20;
        } else if (charset.equals("UTF-16BE")) {
            return 0x30;
        } else if (charset.equals("UTF-16LE")) {
            return 0x40;
        } else if (charset.equals("GBK")) {
            return 0x50;
        } else if (charset.equals("GB2312")) {
            return 0x60;
        } else if (charset.equals("GB18030")) {
            return 0x70;
        } else if (charset.equals("ISO-8859-1")) {
            return 0x80;
        } else if (charset.equals("ISO-8859-15")) {
            return 0x90;
        } else {
            return 0x10;//UTF-8
        }
    }

    public final byte[] encodeHeader(CodecContext codecCtx) {
        // The seven fixed bytes are flags, type, encoding and the 4-byte CRC; e.g. a PingPacket
        // with its guid needs 7 + 36 + 0 = 43 bytes.
        int buflen = 7;
        if (hasPayload()) {
            buflen += 36;
        }
        buflen += getSize();
        byte[] data = new byte[buflen];
        int offset = 0;
        offset += IoUtil.writeByte(flags, data, offset);
        offset += IoUtil.writeByte(type, data, offset);
        if (guid != null && hasPayload()) {
            offset += IoUtil.write(guid, 0, data, offset, guid.length);
        }
        offset += IoUtil.writeByte(encoding, data, offset);
        offset = writeTo(data, offset, codecCtx);
        // The checksum is written at offset without advancing it, filling the last four bytes that
        // buflen reserved.
        int crc = TinaCrypt.crc32(data, 0, offset);
        IoUtil.writeInt(crc, data, offset);
        return data;
    }

    public final boolean hasCompressionFlag() {
        return (flags & (1 << 4)) != 0;
    }

    private boolean hasPayload() {
        return (flags & (1 << 6)) == 0;
    }

    public final void setSerial(int serial) {
        this.serial = serial;
    }

    public final void setEncoding(int enc, int magic) {
        this.encoding = (byte) enc;
    }

    /**
     * Drops the header references; subclasses null their own fields and then call this.
     */
    public void clear() {
        charset = null;
        guid = null;
        session = null;
    }

}
