/*
 * Merges a video and an audio sample cursor into one stream ordered by presentation time, so a
 * reader can walk both tracks of a QuickTime-style file in interleaved order. Each move advances
 * only the cursor whose current sample is earliest, and the sample accessors read from that same
 * cursor. Per-track end flags decide which cursors still compete, and a missing track starts with
 * its flag set. Positions are saved and restored through H264CursorPosition, and the per-track
 * conversion helpers return fallback values when a track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{

		private QTAtomtrak	videoTrackAtom=null;
		private QTAtomtrak	audioTrackAtom=null;

		/**
		 * An end flag removes its cursor from the time comparison in getCurrent and
		 * isCurrentAudio; init and the reset methods keep it set whenever the matching cursor is
		 * null.
		 */
		private QTMediaCursor vCursor = null;
		private boolean vAtEnd=false;

		private QTMediaCursor aCursor = null;
		private boolean aAtEnd=false;
		
		private int cursorType = 0;

		public H264Cursor(QTAtomtrak vAtom, QTAtomtrak aAtom)
		{
			videoTrackAtom = vAtom;
			audioTrackAtom = aAtom;

			init();
		}
		
		public H264Cursor(QTAtomtrak vAtom, QTAtomtrak aAtom, int cursorType)
		{
			videoTrackAtom = vAtom;
			audioTrackAtom = aAtom;
			this.cursorType = cursorType;

			init();
		}

		
		private void init()
		{
			vCursor = (videoTrackAtom==null)?null:new QTMediaCursor(videoTrackAtom);
			if(vCursor!=null)
				vCursor.setCursorType(cursorType);
			
			aCursor = (audioTrackAtom==null)?null:new QTMediaCursor(audioTrackAtom);
			if(aCursor!=null)
				aCursor.setCursorType(cursorType);
			
			// With no cursor the track counts as already finished, so isAtEnd depends only on the
			// tracks present.
			if(aCursor==null)
				aAtEnd=true;

			if(vCursor==null)
				vAtEnd=true;
		}

		public boolean containsAudio()
		{
			return audioTrackAtom != null;
		}

		public boolean containsVideo()
		{
			return videoTrackAtom != null;
		}

		
		public void close()
		{
			if(vCursor!=null)
				vCursor.close();
			vCursor=null;

			if(aCursor!=null)
				aCursor.close();
			aCursor=null;
		}

		/**
		 * Picks the cursor with the earliest current time, with video winning ties; an ended track
		 * counts as Long.MAX_VALUE. Example: video at 40 ms and audio at 23 ms gives audio.
		 * Returns null once both tracks have ended, so the delegating getters below require
		 * isAtEnd() to be false.
		 */
		private QTMediaCursor getCurrent()
		{
			if(vAtEnd && aAtEnd)
				return null;

			long videoTime = (!vAtEnd && vCursor!=null)?vCursor.getTimeMillis():Long.MAX_VALUE;
			long audioTime = (!aAtEnd && aCursor!=null)?aCursor.getTimeMillis():Long.MAX_VALUE;

			if(videoTime <= audioTime)
				return vCursor!=null?vCursor:aCursor;

			return aCursor!=null?aCursor:vCursor;
		}

		/**
		 * Repeats getCurrent's choice without returning the cursor: true exactly when getCurrent
		 * would pick the audio cursor, including when there is no video cursor at all.
		 */
		public boolean isCurrentAudio()
		{
			if(vAtEnd && aAtEnd)
				return false;

			long videoTime = (!vAtEnd && vCursor!=null)?vCursor.getTimeMillis():Long.MAX_VALUE;
			long audioTime = (!aAtEnd && aCursor!=null)?aCursor.getTimeMillis():Long.MAX_VALUE;

			if(videoTime > audioTime)
			{
				if(aCursor==null)
					return false;
				return true;
			}
			
			if(vCursor==null)
				return true;
			
			return false;
		}
		
		public boolean isAtEnd()
		{
			return vAtEnd && aAtEnd;
		}


		public long getTimeMillis()
		{
			return getCurrent().getTimeMillis();
		}

		public double getSeekPoint()
		{
			return getCurrent().getSeekPoint();
		}
		
		public int getCTTS()
		{
			return getCurrent().getCTTS();
		}

		public int getCTTSMillis()
		{
			return getCurrent().getCTTSMillis();
		}

		public long getFileLoc()
		{
			return getCurrent().getFileLoc();
		}

		public long getSample()
		{
			return getCurrent().getSample();
		}

		public long getSampleDesc()
		{
			return getCurrent().getSampleDesc();
		}

		/**
		 * -1 means no audio track; setAudioSample ignores -1, so a value from this getter can
		 * always be passed back.
		 */
		public long getAudioSample()
		{
			return aCursor==null?-1:aCursor.getSample();
		}
		
		public void setAudioSample(long sample)
		{
			if(aCursor!=null && sample!=-1)
				aCursor.moveToSample(sample);
		}

		public long getVideoSample()
		{
			return vCursor==null?-1:vCursor.getSample();
		}
		
		public void setVideoSample(long sample)
		{
			if(vCursor!=null && sample!=-1)
				vCursor.moveToSample(sample);
		}


		public boolean isKeyFrame()
		{
			return getCurrent().isKeyFrame();
		}

		public long getSize()
		{
			return getCurrent().getSize();
		}

		/**
		 * Locate a video key sample for the specified timecode
		 *
		 * @param timecode
		 * @param options
		 * @return key sample, or -1 if there is no video
		 */
		public long videoFindKeySample(long timecode, int options)
		{
			if(vCursor != null)
				return vCursor.findKeySample(timecode, options);
			return -1;
		}

		/**
		 * Locate sample for the specified timecode
		 *
		 * @param timecode
		 * @return sample for the timecode
		 */
		public long videoTimecodeToSample(long timecode)
		{
			if(vCursor!=null)
				return vCursor.timecodeToSample(timecode);
			return -1;
		}

		/**
		 * get the timecode for the sample
		 *
		 * @param samp
		 * @return timecode for the sample
		 */
		public long videoSampleToTimecode(long samp)
		{
			if(vCursor!=null)
				return vCursor.sampleToTimecode(samp);
			return -1;
		}

		/**
		 * The time conversions fall back to 0 for an absent track, while the sample lookups return
		 * -1.
		 */
		public long videoTimeMillisToTimecode(long timeMillis)
		{
			if(vCursor!=null)
				return vCursor.timeMillisToTimecode(timeMillis);
			return 0;
		}

		public long videoTimecodeToTimeMillis(long timecode)
		{
			if(vCursor!=null)
				return vCursor.timecodeToTimeMillis(timecode);
			return 0;
		}

		public long audioTimecodeToSample(long timecode)
		{
			if(aCursor!=null)
				return aCursor.timecodeToSample(timecode);
			return -1;
		}

		public long audioSampleToTimecode(long samp)
		{
			if(aCursor!=null)
				return aCursor.sampleToTimecode(samp);
			return -1;
		}

		public long audioTimeMillisToTimecode(long timeMillis)
		{
			if(aCursor!=null)
				return aCursor.timeMillisToTimecode(timeMillis);
			return 0;
		}

		public long audioTimecodeToTimeMillis(long timecode)
		{
			if(aCursor!=null)
				return aCursor.timecodeToTimeMillis(timecode);
			return 0;
		}


		/**
		 * Try to move backwards by one sample in active cursor
		 *
		 * @return true if both audio and video are at end
		 */
		public boolean movePrevSample()
		{
			if(isCurrentAudio())
			{
				// A failed step in either direction sets the same end flag, so the track drops out
				// until resetAudioAtEnd or resetVideoAtEnd is called.
				if(!aCursor.movePrevSample())
					aAtEnd = true;
			}
			else
			{
				if(!vCursor.movePrevSample())
					vAtEnd = true;
			}
			return vAtEnd && aAtEnd;
		}

		/**
		 * Try to move forwards by one sample in active cursor
		 *
		 * @return true if both audio and video are at end
		 */
		public boolean moveNextSample()
		{
			// Only the earliest cursor advances, so audio at 0, 23 and 46 ms and video at 0 and 40
			// ms come out as video 0, audio 0, audio 23, video 40, audio 46.
			if(isCurrentAudio())
			{
				if(!aCursor.moveNextSample())
					aAtEnd = true;
			}
			else
			{
				if(!vCursor.moveNextSample())
					vAtEnd = true;
			}
			return vAtEnd && aAtEnd;
		}

		/*
		 * Clear the audio end flag; it stays set when there is no audio cursor
		 */
		public void resetAudioAtEnd()
		{
			aAtEnd=false;
			if(aCursor==null)
				aAtEnd=true;
		}

		/*
		 * Clear the video end flag; it stays set when there is no video cursor
		 */
		public void resetVideoAtEnd()
		{
			vAtEnd=false;
			if(vCursor==null)
				vAtEnd=true;
		}
		
		/**
		 * Moves both cursors first, then overwrites the end flags from the saved position; the -1
		 * samples recorded for an absent track are skipped by the setters.
		 */
		public void setCurrentPosition(H264CursorPosition position)
		{
			setAudioSample(position.getAudioSample());
			setVideoSample(position.getVideoSample());
			vAtEnd = position.isVAtEnd();
			aAtEnd = position.isAAtEnd();
		}
		
		public H264CursorPosition getCurrentPosition()
		{
			return new H264CursorPosition(getVideoSample(), vAtEnd, getAudioSample(), aAtEnd);
		}

		
	}
