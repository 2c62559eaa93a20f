/*
 * Five levels; declaration order sets the ordinal, so VERBOSE is lowest and ERROR highest.
 */
package base.tina.log;

/**
 * Level of a log record, from the most to the least verbose.
 */
public enum LogLevel {
	VERBOSE, DEBUG, INFO, WARN, ERROR
}
