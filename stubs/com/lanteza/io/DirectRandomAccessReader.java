package com.lanteza.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the media server's API: reads the file basePath/mediaName through a
 * RandomAccessFile.
 */
public class DirectRandomAccessReader implements IRandomAccessReader
{
	private File file = null;
	private RandomAccessFile randomAccessFile = null;
	private int direction = 1;

	public void init(String basePath, String mediaName)
	{
		file = new File(basePath, mediaName);
	}

	public void open() throws IOException
	{
		randomAccessFile = new RandomAccessFile(file, "r");
	}

	public void close() throws IOException
	{
		if (randomAccessFile != null)
			randomAccessFile.close();
		randomAccessFile = null;
	}

	public boolean isOpen()
	{
		return randomAccessFile != null;
	}

	public long length()
	{
		try
		{
			return isOpen() ? randomAccessFile.length() : 0;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public void seek(long pos) throws IOException
	{
		randomAccessFile.seek(pos);
	}

	public long getFilePointer() throws IOException
	{
		return randomAccessFile.getFilePointer();
	}

	public int read(byte[] buf, int off, int size) throws IOException
	{
		int count = 0;
		while (count < size)
		{
			int read = randomAccessFile.read(buf, off + count, size - count);
			if (read < 0)
				break;
			count += read;
		}
		return count;
	}

	public String getPath()
	{
		return file.getPath();
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
}
