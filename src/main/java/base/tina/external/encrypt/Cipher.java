package base.tina.external.encrypt;

import java.nio.ByteBuffer;

/**
 * A cipher that transforms a buffer in place, keeping its state between calls until cleared.
 */
public interface Cipher {

	/** transforms the buffer's remaining bytes in place; its position does not move */
	public void process(ByteBuffer buffer, byte[] key);

	/** drops the state: the next process starts again from the key */
	public void clear();
}
