package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A place in the file as the server keeps it: the audio and video sample, -1 for a track that
 * the position leaves where it is.
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{

		private long audioSample = -1;
		private long videoSample = -1;

		/**
		 * No position: both samples are -1.
		 */
		public H264StreamPosition()
		{
		}

		/**
		 * Either sample may be -1 to leave that track where it is. The order is audio and then
		 * video.
		 */
		public H264StreamPosition(long audioSample, long videoSample)
		{
			this.audioSample = audioSample;
			this.videoSample = videoSample;
		}

		public long getAudioSample()
		{
			return audioSample;
		}

		public long getVideoSample()
		{
			return videoSample;
		}
	}
