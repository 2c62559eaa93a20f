package base.tina.external.io;

import java.nio.ByteBuffer;

/**
 * Big-endian reads and writes of numbers in byte arrays, length prefixes and url parts.
 * Every write returns the number of bytes it wrote.
 */
public final class IoUtil
{
	public static final int write(byte[] src, int srcOff, byte[] dest, int destOff, int len) {
		System.arraycopy(src, srcOff, dest, destOff, len);
		return len;
	}
	
	public static final int writeByte(int v, byte[] dest, int off) {
		dest[off] = (byte) v;
		return 1;
	}
	
	public static final int writeShort(int v, byte[] dest, int off) {
		return writeBytes(v, dest, off, 2);
	}
	
	public static final int writeInt(int v, byte[] dest, int off) {
		return writeBytes(v, dest, off, 4);
	}
	
	public static final int writeLong(long v, byte[] dest, int off) {
		return writeBytes(v, dest, off, 8);
	}
	
	/** the low 48 bits of mac */
	public static final int writeMac(long mac, byte[] dest, int off) {
		return writeBytes(mac, dest, off, 6);
	}
	
	private static int writeBytes(long v, byte[] dest, int off, int len) {
		// Fills from the last byte back, shifting v right 8 bits per step: writeShort(0x1234)
		// stores 0x12 then 0x34. Bits above len bytes are dropped.
		for (int i = len - 1; i >= 0; i--, v >>>= 8) {
			dest[off + i] = (byte) v;
		}
		return len;
	}
	
	private static long readBytes(byte[] src, int off, int len) {
		long v = 0;
		for (int i = 0; i < len; i++) {
			// Masks each byte to 0..255 before shifting it in, so sign bits never spread: {0x12,
			// 0x34} gives 0x1234.
			v = (v << 8) | (src[off + i] & 0xFF);
		}
		return v;
	}
	
	public static final short readShort(byte[] src, int off) {
		// The cast turns 0xFFFF into -1, where readUnsignedShort gives 65535.
		return (short) readBytes(src, off, 2);
	}
	
	public static final int readUnsignedShort(byte[] src, int off) {
		return (int) readBytes(src, off, 2);
	}
	
	public static final int readInt(byte[] src, int off) {
		// A 4-byte value with its top bit set reads as a negative int.
		return (int) readBytes(src, off, 4);
	}
	
	public static final long readLong(byte[] src, int off) {
		return readBytes(src, off, 8);
	}
	
	public static final long readMac(byte[] src, int off) {
		return readBytes(src, off, 6);
	}
	
	/**
	 * length prefix: 7 bits a byte, most significant group first, the high bit set on every
	 * byte but the last (0 -> {0}, 300 -> {0x82, 0x2C})
	 */
	public static final byte[] variableLength(int length) {
		int n = 1;
		// Counts 7-bit groups: 300 >>> 7 = 2 is non-zero and 300 >>> 14 = 0, so n = 2.
		while ((length >>> (7 * n)) != 0) {
			n++;
		}
		byte[] prefix = new byte[n];
		for (int i = n - 1; i >= 0; i--, length >>>= 7) {
			// For 300 the low group 0x2C is written last without the flag, then 2 | 0x80 = 0x82
			// goes first.
			prefix[i] = (byte) ((length & 0x7F) | (i < n - 1 ? 0x80 : 0));
		}
		return prefix;
	}
	
	/** reads a prefix written by {@link #variableLength(int)} at the buffer's position */
	public static final int readVariableLength(ByteBuffer buffer) {
		int length = 0;
		byte b;
		do {
			// Advances the buffer's position past the prefix; a byte is negative exactly when its
			// high bit is set, which keeps the loop going.
			b = buffer.get();
			// {0x82, 0x2C} gives 2 after the first byte, then (2 << 7) | 0x2C = 300.
			length = (length << 7) | (b & 0x7F);
		} while (b < 0);
		return length;
	}
	
	/**
	 * "ws://host:5226/path" -> {"ws", "host", "5226", "/path"}; a missing port or path is an
	 * empty string
	 */
	public static final String[] splitURL(String url) {
		String[] parts = {"", "", "", ""};
		// Without "://" the scheme stays empty and the whole string is split into host, port and
		// path.
		int start = url.indexOf("://");
		if (start >= 0) {
			parts[0] = url.substring(0, start);
			url = url.substring(start + 3);
		}
		// Cutting off the path first keeps a colon inside the path from being taken for the port.
		int slash = url.indexOf('/');
		if (slash >= 0) {
			parts[3] = url.substring(slash);
			url = url.substring(0, slash);
		}
		// The last colon separates the port: "h:5226" gives host "h" and port "5226".
		int colon = url.lastIndexOf(':');
		if (colon >= 0) {
			parts[2] = url.substring(colon + 1);
			url = url.substring(0, colon);
		}
		parts[1] = url;
		return parts;
	}
	
	/** the url that {@link #splitURL(String)} took apart */
	public static final String mergeURL(String[] parts) {
		// An empty port drops the colon; an empty scheme still yields a leading "://".
		return parts[0] + "://" + parts[1] + (parts[2].length() > 0 ? ":" + parts[2] : "") + parts[3];
	}
	
	public static final String bin2Hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// High nibble, then low, each as a lowercase digit from forDigit: byte 0xAB gives
			// "ab".
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
