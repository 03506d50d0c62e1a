package com.lanteza.util;

/**
 * Stand-in for the media server's API: an int table held in memory.
 */
public class FastIntDirect extends FastTable implements IFastIntBuffer
{
	public int get(int index)
	{
		return (int)getValue(index, 0);
	}

	public int get(int index, int field)
	{
		return (int)getValue(index, field);
	}
}
