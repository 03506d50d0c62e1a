package com.lanteza.util;

/**
 * Stand-in for the media server's API: FLV tag helpers.
 */
public class FLVUtils
{
	/**
	 * The frame type in the high nibble of a video tag's first byte: 1 key, 2 inter, 3 disposable.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}
}
