package com.lanteza.wms.stream.file;

/**
 * Stand-in for the media server's API: what a batch of writes did.
 */
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private long lastTC = 0;
	private int totalSize = 0;

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
