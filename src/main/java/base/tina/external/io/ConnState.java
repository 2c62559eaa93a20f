/*
 * Five states, from normal traffic through ping and pong to closing and closed.
 */
package base.tina.external.io;

/** where a WebSocket connection stands with its control frames: close, ping and pong */
public enum ConnState {
	NORMAL, PING, PONG, CLOSE_WAIT, CLOSED
}
