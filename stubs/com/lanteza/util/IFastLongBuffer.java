package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Stand-in for the media server's API: a sorted table of fixed-size entries of one long field.
 */
public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void generateIndex();

	public long length();

	public long get(int index);

	/**
	 * The index of value, else -(insertion point) - 1.
	 */
	public int binarySearch(long value);
}
