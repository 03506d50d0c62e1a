package com.lanteza.io;

import java.io.IOException;

/**
 * Stand-in for the media server's API: random read access to one media file.
 */
public interface IRandomAccessReader
{
	public void init(String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	/**
	 * The file length in bytes, or 0 when it is not open.
	 */
	public long length();

	public void seek(long pos) throws IOException;

	public long getFilePointer() throws IOException;

	/**
	 * Fills buf from off with size bytes unless the file ends first, and returns the count read.
	 */
	public int read(byte[] buf, int off, int size) throws IOException;

	public String getPath();

	/**
	 * The direction of play (1 forward, negative backwards), a hint for buffering readers.
	 */
	public void setDirecton(int direction);
}
