/*
 * Provides a static CRC-32 over an array slice and an instance SHA-256 digest, both computed by
 * the JDK.
 */
package base.tina.external.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Checksums and digests: the CRC-32 that packets carry, and SHA-256.
 */
public class TinaCrypt {

	/** CRC-32 of data[offset, offset + length) */
	public static int crc32(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		// getValue holds the 32-bit CRC in a long; the cast keeps the same bits, so CRCs above
		// 0x7FFFFFFF come out negative.
		return (int) crc.getValue();
	}

	/** the 32-byte SHA-256 digest of data */
	public byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is an algorithm every JDK must provide; the checked exception is wrapped
			// instead of declared.
			throw new IllegalStateException(e);
		}
	}
}
