/*
 * The same call both encrypts and decrypts, since XOR with the same keystream undoes itself. The
 * key is read only while state is null, so every later call ignores the key passed to it.
 */
package base.tina.external.encrypt;

import java.nio.ByteBuffer;

/**
 * RC4. The first process after construction or clear sets the state up from its key; the
 * keystream then runs on across calls, so a stream cut in pieces comes out as in one piece.
 */
public class StreamCipher implements Cipher {
	private int[] state;
	private int x;
	private int y;

	@Override
	public void process(ByteBuffer buffer, byte[] key) {
		if (state == null) {
			state = new int[256];
			for (int i = 0; i < 256; i++) {
				state[i] = i;
			}
			// Key scheduling mixes one key byte per step, cycling through the key: a 5-byte key is
			// read at i % 5.
			for (int i = 0, j = 0; i < 256; i++) {
				j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
				swap(i, j);
			}
			x = y = 0;
		}
		// Uses absolute get and put, so the buffer's position and limit are left as they were.
		for (int p = buffer.position(); p < buffer.limit(); p++) {
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			swap(x, y);
			// XOR with the next keystream byte; x and y persist, so the next call continues where
			// this one stopped.
			buffer.put(p, (byte) (buffer.get(p) ^ state[(state[x] + state[y]) & 0xFF]));
		}
	}

	private void swap(int i, int j) {
		int t = state[i];
		state[i] = state[j];
		state[j] = t;
	}

	@Override
	public void clear() {
		state = null;
	}
}
