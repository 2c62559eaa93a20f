/*
 * Two decoder stages: frame decoding, and the handshake having been decoded.
 */
package base.tina.external.io;

/** what a connection's decoder reads: the opening handshake, then frames once it is done */
public enum DecodeState {
	DECODING_FRAME, DECODED_HANDSHANKE
}
