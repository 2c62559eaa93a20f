package com.pelnelor.tina.frame;

/**
 * {@link Packet} the basic data structure(unit).
 */
@SuppressWarnings({ "unused" })
public final class Packet
{
	public byte type;
	public long timestamp;

	// Default flags leave the 0x08 bit clear, so a new packet reports plain.
	public byte flags = 2;

	public byte header[];
	public byte body[];

	public boolean acked = false;
	public boolean closed = false;

	public final boolean isPlain()
	{
		return (flags & 8) == 0;  // plain when the 0x08 flag bit is clear.
	}
}
