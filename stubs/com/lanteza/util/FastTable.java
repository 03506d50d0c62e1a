package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Stand-in for the media server's API: the table behind the fast buffers. The entries are either
 * all in memory (setData) or stay in the file and are read one block of bufferSize bytes at a
 * time (setRandomAccessReader, setRandomAccessReaderStartPos, allocateBuffer); the entry count
 * of a file table is the 4 bytes just before its start, as every MP4 sample table keeps it.
 */
public abstract class FastTable
{
	private int entrySize = 4;
	private int dataSize = 4;
	private int bufferSize = 16*1024;
	private byte[] data = null;
	private IRandomAccessReader reader = null;
	private long startPos = 0;
	private long entryCount = 0;
	private long blockStart = -1;
	private long[] blockFirstValues = null;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		byte[] count = new byte[4];
		readFile(startPos - 4, count, 4);
		entryCount = BufferUtils.byteArrayToLong(count, 0, 4);
		data = new byte[Math.max(1, bufferSize / entrySize) * entrySize];
		blockStart = -1;
	}

	/**
	 * Reads the first value of every block, so binarySearch goes to one block only.
	 */
	public void generateIndex()
	{
		int blockEntries = data.length / entrySize;
		byte[] value = new byte[dataSize];
		blockFirstValues = new long[(int)((entryCount + blockEntries - 1) / blockEntries)];
		for (int block = 0; block < blockFirstValues.length; block++)
		{
			readFile(startPos + (long)block * blockEntries * entrySize, value, dataSize);
			blockFirstValues[block] = BufferUtils.byteArrayToLong(value, 0, dataSize);
		}
	}

	public long length()
	{
		return reader == null ? data.length / entrySize : entryCount;
	}

	protected long getValue(int index, int field)
	{
		int pos = index * entrySize;
		if (reader != null)
		{
			int blockEntries = data.length / entrySize;
			if (blockStart < 0 || index < blockStart || index >= blockStart + blockEntries)
			{
				blockStart = index - (index % blockEntries);
				readFile(startPos + blockStart * entrySize, data, (int)Math.min(blockEntries, entryCount - blockStart) * entrySize);
			}
			pos = (int)(index - blockStart) * entrySize;
		}
		return BufferUtils.byteArrayToLong(data, pos + field * dataSize, dataSize);
	}

	public int binarySearch(long value)
	{
		int low = 0;
		int high = (int)length() - 1;
		if (blockFirstValues != null)
		{
			int blockEntries = data.length / entrySize;
			int block = Arrays.binarySearch(blockFirstValues, value);
			if (block >= 0)
				return block * blockEntries;
			block = -block - 2;
			if (block < 0)
				return -1;
			low = block * blockEntries;
			high = Math.min(high, low + blockEntries - 1);
		}
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long midValue = getValue(mid, 0);
			if (midValue < value)
				low = mid + 1;
			else if (midValue > value)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	private void readFile(long pos, byte[] buf, int size)
	{
		try
		{
			reader.seek(pos);
			reader.read(buf, 0, size);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
