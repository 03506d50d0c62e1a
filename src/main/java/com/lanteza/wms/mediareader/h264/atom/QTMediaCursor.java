/*
 * Maps each sample of one track to its decode timecode, byte offset, size, keyframe flag,
 * composition offset and sample description, using tables read once from the stbl atom. The
 * constructor runs init, which caches the tables, counts samples and builds sparse checkpoints
 * into the time-to-sample table, then loads sample 0. One mutable Cursor, current, holds the
 * loaded sample; moveToSample, movePrevSample and moveNextSample change its sample number and
 * refill it through loadSample, where cursorType decides which fields are computed. Lookup helpers
 * keep per-instance caches of their last position, so forward sequential access resumes instead of
 * rescanning, and every call may change shared state.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.SortedMap;
import java.util.TreeMap;

/*
 * Provides sample, file location and keyframe information for a QuickTime/MP4
 * track, walking the sample tables of the track's stbl atom.
 */

public class QTMediaCursor
{

	/**
	 * KEY_UP makes findKeySample pick the sync sample before the requested one and KEY_DOWN the
	 * one after; any other code, KEY_CLOSESTS included, picks whichever is nearer.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_CLOSESTS = 3;
	/**
	 * Cursor samples are zero-based: the offset is added before searching syncSamples and
	 * subtracted from entries read back, so an entry of 1 means sample 0.
	 */
	public static final int KEYOFFSET = 1;

	/**
	 * Cursor types choose the fields loadSample fills; fields it skips keep whatever an earlier
	 * load left in them.
	 */
	public static final int TYPE_FULL = 0;
	public static final int TYPE_SIZES = 1;
	public static final int TYPE_TIMECODES = 2;
	
	/**
	 * Stride counted in time-to-sample entries, not samples, between checkpoints recorded by init.
	 */
	public static final int SAMPLEINDEXFREQ = 600;

	class Cursor
	{
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public boolean isKeyFrame = false;
		/**
		 * Composition offset of the sample, in timescale units, from the ctts runs.
		 */
		public int ctts;
		public long sampleSize;
		/**
		 * Raw sample-to-chunk description number; getSampleDesc treats values of 1 or more as
		 * one-based, and TYPE_TIMECODES loads set it to -1.
		 */
		public long sampleDesc = 0;

		@Override
		public String toString()
		{
			return "Cursor: s:" + sample + " tc:" + timecode + " fl:" + fileLoc + " key:" + isKeyFrame;
		}
	}
	
	/**
	 * Checkpoint into the time-to-sample table: the entry index plus the timecode (held in
	 * duration) and sample count accumulated before that entry.
	 */
	class TimeToSampleIndex
	{
		public int index = -1;
		public long duration = -1;
		public long sample = -1;
		
		public TimeToSampleIndex(int index, long duration, long sample)
		{
			this.index = index;
			this.duration = duration;
			this.sample = sample;
		}
	}

	private QTAtomtrak trakAtom = null;
	
	/**
	 * A positive value is one size shared by every sample, and sampleSizes is then not consulted.
	 */
	private long sampleSize = 0;
	
	private IFastIntBuffer timeToSample = null;
	private long timeToSampleLen = 0;
	/**
	 * Set only when the table has exactly one entry, letting time conversions multiply or divide
	 * directly.
	 */
	private int singleSampleDuration = -1;

	private IFastLongBuffer syncSamples = null;

	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastIntBuffer sampleToChunk = null;

	private IFastIntBuffer cttsValues = null;
	private long cttsLen = 0;

	private long timeScale = 0;
	private long sampleCount = 0;
	
	/**
	 * Both maps hold the same checkpoint objects, keyed by starting sample and by starting
	 * timecode.
	 */
	private TreeMap<Long, TimeToSampleIndex> timeToSampleSampleIndex = new TreeMap<Long, TimeToSampleIndex>();		
	private TreeMap<Long, TimeToSampleIndex> timeToSampleTimecodeIndex = new TreeMap<Long, TimeToSampleIndex>();
	/**
	 * Entry found by the last successful sampleToTimecode scan and the totals before it; index -1
	 * means no cached entry.
	 */
	private long timeToSampleLastAccumSample = -1;
	private long timeToSampleLastTimecode = -1;
	private int timeToSampleLastIndex = -1;
	
	/**
	 * Sample range, chunk offset and run values of the last sample-to-chunk entry that matched.
	 */
	private long s2cCacheStartSample = -1;
	private long s2cCacheStopSample = -1;
	private int s2cCacheSamplesPerChunk = -1;
	private int s2cCacheSampleDesc = -1;
	private int s2cCacheChunkOffset = -1;
	/**
	 * Entry to resume the sample-to-chunk walk from, with the sample and chunk totals at its
	 * start.
	 */
	private int s2cChunkIndex = -1;
	private long s2cChunkSample = -1;
	private int s2cChunkChunk = -1;
	
	private int cttsCacheLastIndex = -1;
	private long cttsCacheLastSample = -1;
	
	/**
	 * Chunk and in-chunk position of the last computed file position, so the next sample in that
	 * chunk needs one size added.
	 */
	private int c2fCacheChunkLoc0 = -1;
	private int c2fCacheChunkLoc1 = -1;
	private long c2fCacheFilePos = -1;
	
	private int cursorType = TYPE_FULL;

	Cursor current = new Cursor();
	private long sampleDescCount = 0;

	public QTMediaCursor(QTAtomtrak trakAtom)
	{
		this.trakAtom = trakAtom;

		init();
		moveToSample(0);
	}
	
	/**
	 * Number of chunks covered by entry i, from the difference of the next entry's first-chunk
	 * field and its own; first chunks 1 and 5 give 4. The last entry returns 0, which callers
	 * treat as open-ended.
	 */
	private int getChunkCount(int i)
	{
		int chunkCount = 0;
		if (i < sampleToChunk.length() - 1)
			chunkCount = sampleToChunk.get(i + 1, 0) - sampleToChunk.get(i, 0);
		return chunkCount;
	}

	private void init()
	{
		QTAtomstbl stbl = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		sampleSize = stbl.getSampleSize();
		timeToSample = stbl.getTimeToSample();
		timeToSampleLen = timeToSample == null ? 0 : timeToSample.length();
		if (timeToSampleLen == 1)
			singleSampleDuration = timeToSample.get(0, 1);

		syncSamples = stbl.getSyncSamples();

		sampleToChunk = stbl.getSampleToChunk();
		sampleSizes = stbl.getSampleSizes();
		chunkOffsets = stbl.getChunkOffsets();

		timeScale = trakAtom.getMdiaAtom().getTimescale();

		cttsValues = stbl.getCttsValues();
		cttsLen = cttsValues == null ? 0 : cttsValues.length();

		sampleDescCount = stbl.getSampleDescriptionCount();
		
		sampleCount = 0;
		long timecode = 0;
		long nSampleIndexAt = SAMPLEINDEXFREQ;
		if (timeToSample != null)
		{
			for (int i = 0; i < timeToSampleLen; i++)
			{
				int n = timeToSample.get(i, 0);
				int td = timeToSample.get(i, 1);
				
				// The checkpoint stores totals before entry i is added, so a search can begin at
				// entry i with them; with 1500 entries checkpoints land on entries 600 and 1200.
				if (i >= nSampleIndexAt)
				{
					nSampleIndexAt = i+SAMPLEINDEXFREQ;
					TimeToSampleIndex timeToSampleIndex = new TimeToSampleIndex(i, timecode, sampleCount);
					timeToSampleSampleIndex.put(sampleCount, timeToSampleIndex);
					timeToSampleTimecodeIndex.put(timecode, timeToSampleIndex);
				}

				sampleCount += n;
				timecode += (long) n * td;
			}
		}

		// With per-sample sizes, sampleCount is capped at the size table length, bounding the
		// sampleSizes.get index in loadSample.
		if (sampleSize <= 0 && sampleSizes != null && sampleCount > sampleSizes.length())
			sampleCount = sampleSizes.length();
	}

	private boolean sampleToIsKey(long sample)
	{
		if (syncSamples != null)
			return syncSamples.binarySearch(sample + KEYOFFSET) >= 0;

		// All samples are key samples
		return true;
	}

	public int getCTTS()
	{
		return current.ctts;
	}

	/**
	 * Both times are rounded separately and subtracted: at timescale 90000, timecode 3000 and ctts
	 * 3000 give 67 - 33 = 34 ms, where rounding the offset alone gives 33.
	 */
	public int getCTTSMillis()
	{
		long timecode1 = current.timecode;
		long millis1 = Math.round(timecode1 * 1000.0d / timeScale);
		long timecode2 = current.timecode + current.ctts;
		long millis2 = Math.round(timecode2 * 1000.0d / timeScale);
		return (int) (millis2 - millis1);
	}

	public long getTimeMillis()
	{
		return Math.round(current.timecode * 1000.0d / timeScale);
	}

	/**
	 * For example 1500 ms at timescale 600 becomes 900.
	 */
	public long timeMillisToTimecode(long time)
	{
		return Math.round((double) time * timeScale / 1000.0d);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(timecode * 1000.0d / timeScale);
	}

	/**
	 * A negative search result is decoded as insertion point -i-1. With sync entries 1, 31, 61 and
	 * sample 40, the search for 41 gives insertion 2, so KEY_UP returns 30, KEY_DOWN returns 60
	 * and the nearest is 30; ties favour the earlier key.
	 */
	public long findKeySample(long sample, int code)
	{
		if (syncSamples == null)
			return sample;

		int i = syncSamples.binarySearch(sample + KEYOFFSET);
		if (i >= 0)
			return sample;

		int size = (int) syncSamples.length();
		i = -i - 1;

		// Too early, back to sample 0.
		if (i == 0)
			return 0;

		// Too late, back to last frame.
		if (i >= size)
			return syncSamples.get(size - 1) - KEYOFFSET;

		if (code == KEY_UP)
			return syncSamples.get(i - 1) - KEYOFFSET;

		if (code == KEY_DOWN)
			return syncSamples.get(i) - KEYOFFSET;

		// Return nearest key frame
		long prevKey = syncSamples.get(i - 1) - KEYOFFSET;
		long nextKey = syncSamples.get(i) - KEYOFFSET;
		if (Math.abs(sample - prevKey) <= Math.abs(sample - nextKey))
			return prevKey;
		else
			return nextKey;
	}

	/**
	 * Walks ctts runs of (count, offset) until the run containing the sample, returning its
	 * offset, or 0 past the table's end.
	 */
	public int sampleToCTTS(long sample)
	{
		if (cttsLen <= 0)
			return 0;

		long b = 0;
		int i = 0;
		// Only a sample at or after the cached run start can resume there; earlier samples restart
		// from run 0.
		if (cttsCacheLastSample != -1 && sample >= cttsCacheLastSample)
		{
			b = cttsCacheLastSample;
			i = cttsCacheLastIndex;
		}
		
		long n = 0; 
		for(; i<cttsLen;i++)
		{
			n = cttsValues.get(i, 0);
			if (sample < b + n)
			{
				cttsCacheLastIndex = i;
				cttsCacheLastSample = b;
				return cttsValues.get(i, 1);
			}
			b += n;
		}			
		return 0;
	}

	/**
	 * Sums durations of all earlier samples: entries (10,100),(5,200) give sample 12 a timecode of
	 * 10*100 + 2*200 = 1400. The scan resumes from the cached entry when the sample is less than
	 * 200 samples ahead of it, otherwise from the nearest checkpoint at or below the sample.
	 */
	public long sampleToTimecode(long sample)
	{
		if (sample <= 0)
			return 0;
		
		if (timeToSampleLen == 1)
			return singleSampleDuration * sample;
		
		long timecode = 0;
		long accumSample = 0;
		int i = 0;
		if (timeToSampleLastIndex >= 0)
		{
			if (sample >= timeToSampleLastAccumSample && sample-timeToSampleLastAccumSample<200)
			{
				accumSample = timeToSampleLastAccumSample;
				timecode = timeToSampleLastTimecode;
				i = timeToSampleLastIndex;
			}
			else
				timeToSampleLastIndex = -1;
		}
		if (timeToSampleLastIndex < 0)
		{
			SortedMap<Long, TimeToSampleIndex> sub = timeToSampleSampleIndex.headMap(sample+1);
			if (sub.size() > 0)
			{
				TimeToSampleIndex startIndex = sub.get(sub.lastKey());
				accumSample = startIndex.sample;
				i = startIndex.index;
				timecode = startIndex.duration;
			}
		}
		// Cleared before scanning so the cache stays invalid if the sample lies past the table,
		// where the total timecode is returned.
		timeToSampleLastIndex = -1;
		int n=0,td=0;
		for (; i < timeToSampleLen; i++)
		{
			n = timeToSample.get(i, 0);
			td = timeToSample.get(i, 1);

			if (sample < accumSample + n)
			{
				timeToSampleLastAccumSample = accumSample;
				timeToSampleLastTimecode = timecode;
				timeToSampleLastIndex = i;
				return timecode + td * (sample - accumSample);
			}
			accumSample += n;
			timecode += (long) n * td;
		}
		return timecode;
	}

	/**
	 * Inverse of sampleToTimecode, flooring to the sample whose interval holds the timecode: with
	 * entries (10,100),(5,200), 1450 gives 10 + 450/200 = 12. Only checkpoints strictly below the
	 * timecode are used, entries with zero duration are skipped, and a timecode past the table
	 * returns the total sample count.
	 */
	public long timecodeToSample(long timecode)
	{
		if (timecode <= 0)
			return 0;
		
		if (timeToSampleLen == 1 && singleSampleDuration != 0)
			return timecode / singleSampleDuration;
				
		long accumTimecode = 0;
		long sample = 0;
		int i = 0;
		int n=0,td=0;
		
		SortedMap<Long, TimeToSampleIndex> sub = timeToSampleTimecodeIndex.headMap(timecode);
		if (sub.size() > 0)
		{
			TimeToSampleIndex startIndex = sub.get(sub.lastKey());
			sample = startIndex.sample;
			i = startIndex.index;
			accumTimecode = startIndex.duration;
		}
		
		for (; i < timeToSampleLen; i++)
		{
			n = timeToSample.get(i, 0);
			td = timeToSample.get(i, 1);

			if (td != 0 && timecode < accumTimecode + (long) n * td)
				return sample + ((timecode - accumTimecode) / td);

			sample += n;
			accumTimecode += (long) n * td;
		}
		return sample;
	}

	/**
	 * With a constant size the position is chunk offset plus size times in-chunk index; otherwise
	 * the sizes of earlier samples in the chunk are added to the chunk offset. chunkLoc[0] indexes
	 * chunkOffsets directly.
	 */
	private long chunkLocToFilePos(long sample, int[] chunkLoc)
	{
		long pos = 0;
		if (sampleSize > 0)
		{
			pos = chunkOffsets.get(chunkLoc[0]) + (sampleSize * chunkLoc[1]);
		}
		else
		{
			if (c2fCacheChunkLoc0 == chunkLoc[0] && chunkLoc[1] > 0 && c2fCacheChunkLoc1 == chunkLoc[1] - 1)
			{
				// This index equals sample - 1, the sample just before, whose position is cached.
				int chunkFirstSample = (int) (sample - chunkLoc[1]);
				pos = c2fCacheFilePos + sampleSizes.get(chunkFirstSample + chunkLoc[1] - 1);
			}
			else
			{
				pos = chunkOffsets.get(chunkLoc[0]);
				int chunkFirstSample = (int) (sample - chunkLoc[1]);
				for (int s = 0; s < chunkLoc[1]; s++)
					pos += sampleSizes.get(chunkFirstSample + s);
			}
			c2fCacheChunkLoc0 = chunkLoc[0];
			c2fCacheChunkLoc1 = chunkLoc[1];
			c2fCacheFilePos = pos;
		}
		return pos;
	}
	
	/**
	 * Returns zero-based chunk, index within the chunk and description number. With entries
	 * (1,4,1),(3,2,1), the first covers chunks 0-1 of four samples, so sample 9 passes 8 samples
	 * and lands in chunk 2 + 1/2 = 2 at index 1.
	 */
	private int[] sampleToChunkLoc(long sample)
	{
		int[] ret = new int[3];

		int chunk = 0;
		int sampleInChunk = 0;
		int sampleDesc = 0;
		
		if (sample >= s2cCacheStartSample && sample < s2cCacheStopSample)
		{
			chunk = (int) (s2cCacheChunkOffset + ((sample - s2cCacheStartSample) / s2cCacheSamplesPerChunk));
			sampleInChunk = (int) ((sample - s2cCacheStartSample) % s2cCacheSamplesPerChunk);
			sampleDesc = s2cCacheSampleDesc;
		}
		else
		{
			long chunkStartSample = 0;
			int chunkCount = 0;
			int samplesPerChunk = -1;
			
			int i = 0;
			// The walk resumes from the last matched entry only for samples at or after its start.
			if (s2cChunkIndex >= 0 && sample >= s2cChunkSample)
			{
				i = s2cChunkIndex;
				chunkStartSample = s2cChunkSample;
				chunk = s2cChunkChunk;
			}
			
			s2cChunkIndex = -1;
			while (true)
			{
				chunkCount = getChunkCount(i);
				samplesPerChunk = sampleToChunk.get(i, 1);
				sampleDesc = sampleToChunk.get(i, 2);

				// The last sample-to-chunk entry has no following entry, so it covers all remaining samples
				if (chunkCount == 0)
				{
					s2cCacheStartSample = chunkStartSample;
					s2cCacheStopSample = chunkStartSample + (chunkCount * samplesPerChunk);
					s2cCacheSamplesPerChunk = samplesPerChunk;
					s2cCacheSampleDesc = sampleDesc;
					s2cCacheChunkOffset = chunk;
					
					if (samplesPerChunk > 0)
					{
						chunk = (int) (chunk + ((sample - chunkStartSample) / samplesPerChunk));
						sampleInChunk = (int) ((sample - chunkStartSample) % samplesPerChunk);
					}
					sampleDesc = s2cCacheSampleDesc;
					break;
				}

				// The samplesPerChunk check avoids dividing by zero and skips entries that hold no
				// samples.
				if (samplesPerChunk > 0 && sample < chunkStartSample + chunkCount * samplesPerChunk)
				{
					s2cCacheStartSample = chunkStartSample;
					s2cCacheStopSample = chunkStartSample + (chunkCount * samplesPerChunk);
					s2cCacheSamplesPerChunk = samplesPerChunk;
					s2cCacheSampleDesc = sampleDesc;
					s2cCacheChunkOffset = chunk;
					
					s2cChunkIndex = i;
					s2cChunkSample = chunkStartSample;
					s2cChunkChunk = chunk;
					
					chunk = (int) (chunk + ((sample - chunkStartSample) / samplesPerChunk));
					sampleInChunk = (int) ((sample - chunkStartSample) % samplesPerChunk);
					sampleDesc = s2cCacheSampleDesc;
					break;
				}

				chunkStartSample += chunkCount * samplesPerChunk;

				chunk += chunkCount;
				i++;
			}

		}
		
		ret[0] = chunk;
		ret[1] = sampleInChunk;
		ret[2] = sampleDesc;
		return ret;

	}

	/**
	 * Timecode in units of 1/32000 second (8000 * 4), truncated by integer division.
	 */
	public long getAudioTime()
	{
		return (current.timecode * 8000 * 4) / timeScale;
	}

	/**
	 * For example timecode 600 at timescale 600 gives 90000.
	 */
	public long get90HzTime()
	{
		return Math.round(current.timecode * 90000.0d / timeScale);
	}

	public double getSeekPoint()
	{
		return (double)current.timecode / timeScale;
	}

	/**
	 * Gets the current sample position in bytes.
	 */
	public long getFileLoc()
	{
		return current.fileLoc;
	}

	/**
	 * Gets the current sample number.
	 */
	public long getSample()
	{
		return current.sample;
	}

	/**
	 * Returns a zero-based description index: the loaded value when positive, 0 when the track has
	 * at most one description, else a fresh chunk lookup, which covers TYPE_TIMECODES loads that
	 * stored -1.
	 */
	public long getSampleDesc()
	{
		if (current.sampleDesc >= 1)
			return current.sampleDesc - 1;
		if (sampleDescCount <= 1)
			return 0;
		int[] chunkLoc = sampleToChunkLoc(current.sample);
		return chunkLoc[2] - 1;
	}

	/**
	 * Returns true if the sample is a keyframe.
	 */
	public boolean isKeyFrame()
	{
		return current.isKeyFrame;
	}

	/**
	 * Gets the current sample size in bytes.
	 */
	public long getSize()
	{
		return current.sampleSize;
	}
	
	/**
	 * TYPE_SIZES skips timecode, keyframe and ctts; TYPE_TIMECODES skips file location and size.
	 */
	private void loadSample(Cursor cursor)
	{
		switch(cursorType)
		{
			case TYPE_FULL:
				cursor.timecode = sampleToTimecode(cursor.sample);
				int[] chunkLoc = sampleToChunkLoc(cursor.sample);
				cursor.fileLoc = chunkLocToFilePos(cursor.sample, chunkLoc);
				cursor.isKeyFrame = sampleToIsKey(cursor.sample);
				cursor.ctts = sampleToCTTS(cursor.sample);	
				cursor.sampleSize = sampleSize > 0 ? sampleSize : sampleSizes.get((int) cursor.sample);
				cursor.sampleDesc = chunkLoc[2];
				break;
			case TYPE_SIZES:
				chunkLoc = sampleToChunkLoc(cursor.sample);
				cursor.fileLoc = chunkLocToFilePos(cursor.sample, chunkLoc);
				cursor.sampleSize = sampleSize > 0 ? sampleSize : sampleSizes.get((int) cursor.sample);
				cursor.sampleDesc = chunkLoc[2];
				break;
			case TYPE_TIMECODES:
				cursor.timecode = sampleToTimecode(cursor.sample);
				chunkLoc = sampleToChunkLoc(cursor.sample);
				cursor.isKeyFrame = sampleToIsKey(cursor.sample);
				cursor.ctts = sampleToCTTS(cursor.sample);	
				cursor.sampleDesc = -1;
				break;
		}
	}

	/**
	 * Only affects later loads; the current cursor is not refilled.
	 */
	public void setCursorType(int type)
	{
		this.cursorType = type;
	}

	/**
	 * Out-of-range samples return false and leave the cursor unchanged.
	 */
	public boolean moveToSample(long newSample)
	{
		if (newSample >= 0 && newSample < sampleCount)
		{
			current.sample = newSample;
			loadSample(current);
			return true;
		}
		return false;
	}

	/**
	 * Returns false at sample 0 without reloading.
	 */
	public boolean movePrevSample()
	{
		boolean seek = false;
		if (current.sample <= 0)
			seek = true;
		else
		{
			current.sample -= 1;
			loadSample(current);
		}
		return !seek;
	}

	/**
	 * Returns false at the last sample without reloading.
	 */
	public boolean moveNextSample()
	{
		boolean seek = false;
		if (current.sample >= sampleCount - 1)
			seek = true;
		else
		{
			current.sample += 1;
			loadSample(current);
		}
		return !seek;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}
	
	/**
	 * With sampleCount reset to 0, moveToSample rejects every sample afterwards.
	 */
	public void close()
	{
		trakAtom = null;
		sampleSize = 0;
		timeToSample = null;
		timeToSampleLen = 0;
		singleSampleDuration = -1;
		syncSamples = null;
		sampleSizes = null;
		chunkOffsets = null;
		sampleToChunk = null;
		cttsValues = null;
		cttsLen = 0;
		timeScale = 0;
		sampleCount = 0;
		
		s2cCacheStartSample = -1;
		s2cCacheStopSample = -1;
		s2cCacheSamplesPerChunk = -1;
		s2cCacheSampleDesc = -1;
		s2cCacheChunkOffset = -1;
		cttsCacheLastIndex = -1;
		cttsCacheLastSample = -1;
		c2fCacheChunkLoc0 = -1;
		c2fCacheChunkLoc1 = -1;
		c2fCacheFilePos = -1;
	}
}
