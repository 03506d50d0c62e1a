package com.lanteza.util;

/**
 * Stand-in for the media server's API: big-endian numbers from byte arrays.
 */
public class BufferUtils
{
	public static int byteArrayToInt(byte[] buf)
	{
		return byteArrayToInt(buf, 0, 4);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int length)
	{
		return (int)byteArrayToLong(buf, offset, length);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int length)
	{
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (buf[offset + i] & 0xff);
		return value;
	}
}
