package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's API: what a reader's seek found. The stream position is the
 * place of the search time, the video stream position the key frame to start decoding from.
 */
public class PlaylistSeekResult
{
	private long searchTimecode;
	private long resultTimecode = -1;
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * The packet type and count that the reader reports are not used by this host.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int packetType, int packetCount)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
