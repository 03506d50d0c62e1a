package com.lanteza.wms.stream.file;

import com.lanteza.util.FLVUtils;

/**
 * Stand-in for the media server's API: what a batch of writes may send. A maxTC of 0 lets the
 * reader end the batch after its first video frame. Frames from dropFrameType up (2 inter and
 * disposable, 3 disposable only) are dropped; 0 drops none.
 */
public class PlaylistWriteControl
{
	private int chunkSize;
	private long maxTC = 0;
	private boolean skipAudio = false;
	private boolean audioFilter = false;
	private int dropFrameType = 0;

	public PlaylistWriteControl(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public void setDropFrameType(int dropFrameType)
	{
		this.dropFrameType = dropFrameType;
	}

	/**
	 * True when the video frame with this first byte may be sent.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		return dropFrameType <= 0 || FLVUtils.getFrameType(firstByte) < dropFrameType;
	}
}
