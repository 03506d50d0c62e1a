package com.lanteza.util;

/**
 * Stand-in for the media server's API: an output stream that is told where a group of messages
 * begins and ends.
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean begin, int mode, Object context);
}
