/*
 * Checks StreamCipher.process, which transforms the buffer in place under a key. Processing zeros
 * yields the keystream, which is compared with RFC 6229 at offsets 0, 240 and 4096 for a 40-bit
 * key and 0 and 16 for a 128-bit key. A second test checks that the state runs on across calls and
 * that clear restarts it.
 */
package base.tina.external.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class StreamCipherTest {

	static byte[] hex(String s) {
		// The leading 01 keeps leading zero bytes and the sign positive; the copy then drops it.
		// For example, "00ff" becomes 01 00 ff and then 00 ff.
		byte[] b = new BigInteger("01" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	static void assertKeystream(String key, int offset, String expected, byte[] stream) {
		assertArrayEquals(key + "@" + offset, hex(expected), Arrays.copyOfRange(stream, offset, offset + 16));
	}

	/** RFC 6229 test vectors: the keystream is the encryption of zeros */
	@Test
	public void keystreamMatchesRfc6229() {
		byte[] stream = new byte[4112];
		new StreamCipher().process(ByteBuffer.wrap(stream), hex("0102030405"));
		assertKeystream("40-bit", 0, "b2396305f03dc027ccc3524a0a1118a8", stream);
		assertKeystream("40-bit", 240, "28cb1132c96ce286421dcaadb8b69eae", stream);
		assertKeystream("40-bit", 4096, "ff25b58995996707e51fbdf08b34d875", stream);

		stream = new byte[32];
		new StreamCipher().process(ByteBuffer.wrap(stream), hex("0102030405060708090a0b0c0d0e0f10"));
		assertKeystream("128-bit", 0, "9ac7cc9a609d1ef7b2932899cde41b97", stream);
		assertKeystream("128-bit", 16, "5248c4959014126a6e8a84f11d1a9e1c", stream);
	}

	/** the state runs on between calls; clear starts it again from the key */
	@Test
	public void twoCallsThenClearRoundTrip() {
		byte[] key = "session key".getBytes();
		byte[] plain = "hello, stream cipher".getBytes();
		byte[] data = plain.clone();
		StreamCipher cipher = new StreamCipher();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.limit(7);
		cipher.process(buffer, key);
		// process leaves the position where it found it: 0 here and 7 after the second call.
		assertEquals(0, buffer.position());
		buffer.limit(data.length).position(7);
		cipher.process(buffer, key);
		assertEquals(7, buffer.position());

		byte[] once = plain.clone();
		new StreamCipher().process(ByteBuffer.wrap(once), key);
		// Seven bytes and then thirteen give the same output as one pass over all twenty, because
		// the state carries on between calls.
		assertArrayEquals(once, data);

		cipher.clear();
		// After clear the keystream starts again from the key, so processing the ciphertext a
		// second time restores the plain text.
		cipher.process(ByteBuffer.wrap(data), key);
		assertArrayEquals(plain, data);
	}
}
