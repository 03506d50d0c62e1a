package com.lanteza.util;

/**
 * Stand-in for the media server's API: a long table held in memory.
 */
public class FastLongDirect extends FastTable implements IFastLongBuffer
{
	public long get(int index)
	{
		return getValue(index, 0);
	}
}
