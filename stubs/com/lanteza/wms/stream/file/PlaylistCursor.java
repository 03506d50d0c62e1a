package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Stand-in for the media server's API: the play state of one stream across the reader's batches
 * of writes. At the start of play each track's first packet carries an absolute time and its
 * codec header, and video waits for a key frame.
 */
public class PlaylistCursor
{
	private PlaylistWriteControl writeControl;
	private FastPlaySettings fastPlaySettings;
	private boolean breakLoop = false;
	private long startTCOffset = 0;

	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean waitForKeyFrame = true;
	private long forceVideoTC = -1;
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;

	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private int seekTarget = 0;

	/**
	 * fastPlaySettings is null for play at normal speed.
	 */
	public PlaylistCursor(PlaylistWriteControl writeControl, FastPlaySettings fastPlaySettings)
	{
		this.writeControl = writeControl;
		this.fastPlaySettings = fastPlaySettings;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Maps a file time onto the trick-play timeline: startTC + |tc - startTC| / multiplier.
	 */
	public long calcTCAdj(long tc)
	{
		if (fastPlaySettings == null)
			return tc;
		long startTC = fastPlaySettings.getStartTC();
		return startTC + Math.round(Math.abs(tc - startTC) / fastPlaySettings.getMultiplier());
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	public void setBreakLoop(boolean breakLoop)
	{
		this.breakLoop = breakLoop;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public boolean isVideoCanPFrame()
	{
		return videoCanPFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public boolean isVideoCanDFrame()
	{
		return videoCanDFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		lastVideoFastTC += delta;
	}

	public int getAudioPacketCount()
	{
		return audioPacketCount;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public int getVideoPacketCount()
	{
		return videoPacketCount;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public int getDataPacketCount()
	{
		return dataPacketCount;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}
}
