/*
 * Checks IoUtil's fixed-size writers and readers, its variable-length prefixes and its URL split
 * and merge, plus IdCodec. Values are written and read back, and the tests check byte order, sign
 * handling, field widths and where each read stops.
 */
package base.tina.external.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class IoUtilTest {

	@Test
	public void numbersGoBigEndianAndReadBackWithTheirSign() {
		byte[] b = new byte[28];
		// Each writer returns the bytes it wrote. The first write starts at 0, so its count also
		// serves as the next offset.
		int off = IoUtil.writeShort(-2, b, 0);
		off += IoUtil.writeInt(0x01020304, b, off);
		off += IoUtil.writeLong(-5L, b, off);
		// Only the low 48 bits are kept, so the leading 0xFF00 is dropped and readMac returns
		// 0x1A2B3C4D5E6F.
		off += IoUtil.writeMac(0xFF001A2B3C4D5E6FL, b, off);
		off += IoUtil.writeByte(0x1FF, b, off);
		// 2 + 4 + 8 + 6 + 1 = 21 bytes.
		assertEquals(21, off);
		assertEquals(-2, IoUtil.readShort(b, 0));
		assertEquals(0xFFFE, IoUtil.readUnsignedShort(b, 0));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(b, 2, 6));
		assertEquals(0x01020304, IoUtil.readInt(b, 2));
		assertEquals(-5L, IoUtil.readLong(b, 6));
		assertEquals(0x1A2B3C4D5E6FL, IoUtil.readMac(b, 14));
		// writeByte keeps the low 8 bits of 0x1FF.
		assertEquals((byte) 0xFF, b[20]);
	}

	@Test
	public void lengthPrefixesGrowBySevenBitsAndReadBackFromTheBuffer() {
		assertArrayEquals(new byte[] {0}, IoUtil.variableLength(0));
		assertArrayEquals(new byte[] {127}, IoUtil.variableLength(127));
		// 300 is 2×128 + 44: the first byte is the high group 2 with its top bit set to say more
		// follows, and the second is 44.
		assertArrayEquals(new byte[] {(byte) 0x82, 0x2C}, IoUtil.variableLength(300));
		ByteBuffer buffer = ByteBuffer.allocate(16);
		// 128 takes two bytes, 16384 three and Integer.MAX_VALUE five, so with the final 9 the
		// 16-byte buffer holds 11 bytes.
		for (int n : new int[] {128, 16384, Integer.MAX_VALUE}) {
			buffer.put(IoUtil.variableLength(n));
		}
		buffer.put((byte) 9).flip();
		assertEquals(128, IoUtil.readVariableLength(buffer));
		assertEquals(16384, IoUtil.readVariableLength(buffer));
		assertEquals(Integer.MAX_VALUE, IoUtil.readVariableLength(buffer));
		// Each read stops exactly at its prefix's end, so the byte after the last prefix is still
		// next.
		assertEquals(9, buffer.get());
	}

	@Test
	public void urlsSplitIntoSchemeHostPortPathAndMergeBack() {
		String[] parts = IoUtil.splitURL("ws://server.example:5226/push/a:b");
		// Only the colon after the host splits off the port; the one in the path stays.
		assertEquals("[ws, server.example, 5226, /push/a:b]", Arrays.toString(parts));
		assertEquals("ws://server.example:5226/push/a:b", IoUtil.mergeURL(parts));
		// A URL with no path gives an empty last part.
		assertEquals("[bind, 127.0.0.1, 80, ]", Arrays.toString(IoUtil.splitURL("bind://127.0.0.1:80")));
		assertEquals("socket://h", IoUtil.mergeURL(IoUtil.splitURL("socket://h")));
		assertEquals("00ff7f80", IoUtil.bin2Hex(new byte[] {0, -1, 127, -128}));
	}

	@Test
	public void idCodecTurnsEachIdUpTo48BitsInto16BytesAndBack() {
		for (long id : new long[] {0, 1, 0x7FFFFFFFL, 1L << 40, (1L << 48) - 1}) {
			byte[] bytes = IdCodec.toBytes(id);
			assertEquals(16, bytes.length);
			assertEquals(id, IdCodec.fromBytes(bytes));
		}
		// A 15-byte array is not the expected 16, and fromBytes returns -1.
		assertEquals(-1, IdCodec.fromBytes(new byte[15]));
	}
}
