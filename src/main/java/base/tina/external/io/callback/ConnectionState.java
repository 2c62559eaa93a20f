/*
 * Lifecycle states of a connection, from connecting through reset or unknown.
 */
package base.tina.external.io.callback;

public enum ConnectionState {

	CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, RESET, UNKNOWN
}
