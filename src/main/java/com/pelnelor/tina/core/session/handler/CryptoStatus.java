/*
 * Plain int constants 0 to 3, in the order a connection reaches them.
 */
package com.pelnelor.tina.core.session.handler;

/** where a session handler's connection stands, from idle to encrypted */
public interface CryptoStatus {
	int IDLE = 0;
	int CONNECTED = 1;
	int ENCRYPTING = 2;
	int ENCRYPTED = 3;
}
