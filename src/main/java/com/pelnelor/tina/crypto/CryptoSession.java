/*
 * Declares a cipher session's key, IV and MAC bytes, its encoder and decoder, the SessionState for
 * each direction, and pending-input, pending-output and encrypt operations.
 */
package com.pelnelor.tina.crypto;

import base.tina.external.encrypt.Cipher;

public interface CryptoSession
{
	public boolean supportsEncryption();

	public void setKey(byte[] key);

	public void setIv(byte[] iv);

	public Cipher getEncoder();

	public Cipher getDecoder();

	public byte[] getKey();

	public byte[] getIv();

	public byte[] getMac();

	public boolean takePendingInput();

	public boolean takePendingOutput();

	public SessionState getInputCipherMode();

	public SessionState getOutputCipherMode();

	public void encryptInput();

	public void encryptOutput();
}
