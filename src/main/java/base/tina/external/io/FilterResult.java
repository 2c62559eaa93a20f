/*
 * Returned by a Handler's try method to steer the forward and backward walks along a handler
 * chain.
 */
package base.tina.external.io;

/**
 * What a {@link Handler}'s try method makes of the data. Forward, INSIDE and HANDLED transform it
 * and go on; backward, OK transforms it and goes on while INSIDE and HANDLED transform it and end
 * the walk. IGNORE passes the data on untouched; NEED_DATA and NOT_OK stop the walk with null.
 */
public enum FilterResult {
	OK, IGNORE, INSIDE, HANDLED, NEED_DATA, NOT_OK
}
