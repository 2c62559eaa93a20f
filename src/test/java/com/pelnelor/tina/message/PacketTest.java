/*
 * Round-trips packets through encodeHeader and decodeHeader with one shared CodecContext. Each
 * type the factory makes is filled by reflection with non-default values, encoded, rebuilt from
 * the type in its header and compared field by field. Further tests check that a non-ASCII name
 * and the charset codes survive, and that a flipped byte or an impossible length is refused.
 */
package com.pelnelor.tina.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import base.tina.external.io.IoUtil;

import com.pelnelor.tina.message.types.BytesPacket;
import com.pelnelor.tina.message.types.DevicePacket;
import com.pelnelor.tina.message.types.PacketFactory;
import com.pelnelor.tina.message.types.SessionPacket2;
import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketTest {

	final CodecContext context = new CodecContext();
	/** fields that carry the clock at encoding or decoding, not what was set */
	static final List<String> CLOCKS = Arrays.asList("serverTime", "createdTime", "updateTime", "receiveTime");

	/** the packet's own fields, less the length prefixes that getSize caches */
	static List<Field> fields(BasePacket packet) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : packet.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.getName().endsWith("Prefix")) {
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	/** every field set to something other than its default */
	static void fill(BasePacket packet) throws Exception {
		// guid is reached through BasePacket rather than the subclass's declared fields, so it is
		// filled here on its own.
		if (packet.guid != null) {
			Arrays.fill(packet.guid, (byte) 9);
		}
		for (Field f : fields(packet)) {
			Class<?> t = f.getType();
			if (t == byte[].class) {
				// An existing array keeps its length and a null one gets 5 bytes; either way it is
				// filled with 1, 2, 3 and so on.
				byte[] bytes = f.get(packet) == null ? new byte[5] : (byte[]) f.get(packet);
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) (i + 1);
				}
				f.set(packet, bytes);
			} else if (t == String.class) {
				f.set(packet, "abc");
			} else if (t == boolean.class) {
				f.set(packet, true);
			} else if (t == byte.class) {
				f.set(packet, (byte) 0x83); // an EndpointPacket's address: a 3-byte name
			} else if (t == short.class) {
				f.set(packet, (short) 7);
			} else if (t == int.class || t == long.class) {
				// Fields of other types, such as char, float or object references, keep their
				// defaults and are compared as they are.
				f.set(packet, t == int.class ? (Object) 7 : (Object) 7L);
			}
		}
	}

	@Test
	public void everyTypeTheFactoryMakesComesBackThroughItsHeader() throws Exception {
		int types = 0;
		// Unknown codes, such as 8 below, give null from the factory and are skipped.
		for (int type = 0; type < 256; type++) {
			BasePacket sent = PacketFactory.createPacket(type);
			if (sent == null) {
				continue;
			}
			types++;
			assertEquals(type, sent.getType());
			fill(sent);
			byte[] bytes = sent.encodeHeader(context);
			// The type is read back from byte 1 of the header; & 0xff keeps codes 128 to 255 from
			// turning negative.
			BasePacket got = PacketFactory.createPacket(bytes[1] & 0xff);
			got.decodeHeader(bytes, context);
			assertSame(sent.getClass(), got.getClass());
			assertArrayEquals(sent.guid, got.guid);
			for (Field f : fields(sent)) {
				if (!CLOCKS.contains(f.getName())) {
					// Wrapping both values in one-element arrays lets deepEquals compare byte
					// arrays by content and everything else by equals, nulls included.
					assertTrue(type + " " + f.getName(), Arrays.deepEquals(new Object[] { f.get(sent) },
							new Object[] { f.get(got) }));
				}
			}
		}
		// Pins how many types the factory makes, so adding or removing a type means updating this
		// count.
		assertEquals(26, types);
	}

	@Test
	public void aDeviceNameOutsideAsciiIsCountedInBytes() {
		DevicePacket sent = new DevicePacket();
		sent.name = "J\u00fcrgen's phone";
		DevicePacket got = new DevicePacket();
		got.decodeHeader(sent.encodeHeader(context), context);
		assertEquals(sent.name, got.name);
	}

	@Test
	public void theCharsetCodeComesBackAndAFlippedByteOrALengthPastTheEndIsRefused() {
		for (String charset : new String[] { "ASCII", "UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE", "GBK",
				"GB2312", "GB18030", "ISO-8859-1", "ISO-8859-15" }) {
			SessionPacket2 sent = new SessionPacket2();
			sent.setEncoding(BasePacket.encodingCode(charset), 0);
			SessionPacket2 got = new SessionPacket2();
			got.decodeHeader(sent.encodeHeader(context), context);
			assertEquals(charset, got.charset);
		}
		SessionPacket2 sent = new SessionPacket2();
		sent.payload = "hello".getBytes();
		byte[] bytes = sent.encodeHeader(context);
		// Flips bit 0x10 at the first byte, at byte 20 and at two points near the end, and each
		// flip must fail the CRC check.
		for (int at : new int[] { 0, 20, bytes.length - 6, bytes.length - 1 }) {
			byte[] flipped = bytes.clone();
			flipped[at] ^= 0x10;
			try {
				new SessionPacket2().decodeHeader(flipped, context);
				fail("byte " + at);
			} catch (SecurityException refused) {
				assertEquals("crc check failed!", refused.getMessage());
			}
		}
		// a length that is negative or longer than the frame is refused before it is allocated
		BytesPacket blob = new BytesPacket();
		blob.data = new byte[3];
		for (int length : new int[] { -1, Integer.MAX_VALUE }) {
			// Re-encoded on each pass, so only one tampered length is in the frame at a time.
			byte[] frame = blob.encodeHeader(context);
			IoUtil.writeInt(length, frame, 39);
			try {
				new BytesPacket().decodeHeader(frame, context);
				fail("length " + length);
			} catch (BufferUnderflowException refused) {
			}
		}
		// a type that the factory does not know makes no packet
		assertNull(PacketFactory.createPacket(8));
	}
}
