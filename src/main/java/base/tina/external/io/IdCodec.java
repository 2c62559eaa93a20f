package base.tina.external.io;

import java.util.Random;

/** encodes a 48-bit id into 16 bytes and decodes it back */
public final class IdCodec
{
	private static final Random random = new Random();
	
	/**
	 * decode the id bytes into long integer
	 * @param bytes
	 * @return -1 on invalid id bytes; else the id in long
	 */
	public static final long fromBytes(byte[] bytes) {
		if (bytes == null || bytes.length != 16)
			{ return -1; }
			
		byte[] ss = new byte[8];
		byte[] kk = new byte[8];
		int i = 0;
		
		for (i = 0; i < 16; i += 2) {
			ss[(i >> 1)] = bytes[i];
			kk[(i >> 1)] = bytes[i + 1];
		}
		// Only the low 48 bits survive, so an id must lie in 0 to 2^48-1 to come back unchanged.
		return ((IoUtil.readLong(ss, 0) ^ IoUtil.readLong(kk, 0)) & 0xFFFFFFFFFFFFL);
	}
	
	/** stuff the long integer into 16 bytes, interleaved with random bytes */
	public static final byte[] toBytes(long id) {
		byte[] bytes = new byte[16];
		
		long random1, random2;
		do {
			random.setSeed( System.currentTimeMillis()^id );

			random1 = random.nextLong()  ;
			// upper 16 bits random, lower 48 bits carry the id
			random2 = random.nextLong() & (~0xFFFFFFFFFFFFL);
			
			random2|= id;
			// random1 XOR random2 restores the random top 16 bits over the id, and decoding masks
			// those bits off.
			random2 = random1^random2;
			
			int count = 0;
			int i  = 56;
			// Bytes go out most significant first, alternating: r1 top byte, r2 top byte, down to
			// r1 low byte, r2 low byte, 16 in all.
			while (i >= 0) {
				bytes[count++] = (byte) (random1 >>> i);
				bytes[count++] = (byte) (random2 >>> i);
				i -= 8;
			}
			// retry until the bytes decode back to the id
		} while (fromBytes(bytes) != id);
		
		return bytes;
	}
}
