package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Stand-in for the media server's API: a table of fixed-size entries of int fields.
 */
public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public long length();

	public int get(int index);

	public int get(int index, int field);
}
