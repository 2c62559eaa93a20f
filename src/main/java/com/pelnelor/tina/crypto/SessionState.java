/*
 * Two states, and PLAIN is declared first.
 */
package com.pelnelor.tina.crypto;

/** a direction of a session, or the whole session: plain, or encrypted with the agreed key */
public enum SessionState {
	PLAIN, ENCRYPTED
}
