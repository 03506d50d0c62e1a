package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's API: the server's entry for a reader and the file extension it
 * reads.
 */
public class MediaReaderItem
{
	private String fileExtension;

	public MediaReaderItem(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}
}
