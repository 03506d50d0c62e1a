/*
 * Holds what was parsed from one track's sample table, so the reader can locate, size and time its
 * samples. It keeps the tables as int or long buffers and the size shared by every sample when
 * there is one. It also keeps the sample description types in file order with their avcC and esds
 * records, plus single audio and frame values. The format checks decide whether all of a track's
 * descriptions are ones the reader can send. Fields are package-visible and are set directly or
 * through setters; nothing here checks that the tables agree with each other.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sample table atom: the sample tables, the sample description types in file order and what
 * the descriptions hold. The avcC and esds lists keep one slot per description, null where the
 * description had none.
 */
public class QTAtomstbl extends QTAtom
{
		/**
		 * Each table stays null until it is set, and its getter returns the very buffer that was
		 * set.
		 */
		IFastIntBuffer timeToSample = null;
		IFastIntBuffer sampleToChunk = null;
		IFastIntBuffer sampleSizes = null;
		IFastIntBuffer cttsValues = null;
		IFastLongBuffer syncSamples = null;
		IFastLongBuffer chunkOffsets = null;
		long sampleSize = 0;

		/**
		 * The description index taken by getAVCCData and getESDSData counts positions in this
		 * list.
		 */
		List<String> dataTypes = new ArrayList<String>();
		List<AVCCData> avccData = new ArrayList<AVCCData>();
		List<ESDSData> esdsData = new ArrayList<ESDSData>();
		/**
		 * One value each for the whole table, not one per description.
		 */
		int audioChannels = 0;
		int frameWidth = 0;
		int frameHeight = 0;
		int framesPerSample = 0;

		public QTAtomstbl(QTAtom atom)
		{
			super(atom.type, atom.offset, atom.size, atom.headerSize);
		}

		public IFastIntBuffer getTimeToSample()
		{
			return timeToSample;
		}

		public void setTimeToSample(IFastIntBuffer timeToSample)
		{
			this.timeToSample = timeToSample;
		}

		public IFastIntBuffer getSampleToChunk()
		{
			return sampleToChunk;
		}

		public void setSampleToChunk(IFastIntBuffer sampleToChunk)
		{
			this.sampleToChunk = sampleToChunk;
		}

		public IFastIntBuffer getSampleSizes()
		{
			return sampleSizes;
		}

		public void setSampleSizes(IFastIntBuffer sampleSizes)
		{
			this.sampleSizes = sampleSizes;
		}

		public IFastIntBuffer getCttsValues()
		{
			return cttsValues;
		}

		public void setCttsValues(IFastIntBuffer cttsValues)
		{
			this.cttsValues = cttsValues;
		}

		public IFastLongBuffer getSyncSamples()
		{
			return syncSamples;
		}

		public void setSyncSamples(IFastLongBuffer syncSamples)
		{
			this.syncSamples = syncSamples;
		}

		public IFastLongBuffer getChunkOffsets()
		{
			return chunkOffsets;
		}

		public void setChunkOffsets(IFastLongBuffer chunkOffsets)
		{
			this.chunkOffsets = chunkOffsets;
		}

		/**
		 * The size of every sample when the stsz atom gives one, else 0.
		 */
		public long getSampleSize()
		{
			return sampleSize;
		}

		public void setSampleSize(long sampleSize)
		{
			this.sampleSize = sampleSize;
		}

		public List<String> getDataTypes()
		{
			return dataTypes;
		}

		public void addDataType(String dataType)
		{
			dataTypes.add(dataType);
		}

		public int getSampleDescriptionCount()
		{
			return dataTypes.size();
		}

		public int getAudioChannels()
		{
			return audioChannels;
		}

		public void setAudioChannels(int audioChannels)
		{
			this.audioChannels = audioChannels;
		}

		public int getFrameWidth()
		{
			return frameWidth;
		}

		public void setFrameWidth(int frameWidth)
		{
			this.frameWidth = frameWidth;
		}

		public int getFrameHeight()
		{
			return frameHeight;
		}

		public void setFrameHeight(int frameHeight)
		{
			this.frameHeight = frameHeight;
		}

		public void setFramesPerSample(int framesPerSample)
		{
			this.framesPerSample = framesPerSample;
		}

		public void addAVCCData(AVCCData data)
		{
			avccData.add(data);
		}

		public AVCCData getAVCCData()
		{
			// The first description's avcC; null when it has none or when no description was read.
			return getAVCCData(0);
		}

		public AVCCData getAVCCData(int index)
		{
			// An out-of-range index gives null instead of throwing, so callers must treat null
			// both as a missing description and as one without avcC.
			return (index >= 0 && index < avccData.size()) ? avccData.get(index) : null;
		}

		public void addESDSData(ESDSData data)
		{
			esdsData.add(data);
		}

		public ESDSData getESDSData(int index)
		{
			return (index >= 0 && index < esdsData.size()) ? esdsData.get(index) : null;
		}

		/**
		 * H.264 ("avc1") is the only video this reader sends.
		 */
		public boolean isValidVideoFormat()
		{
			return isFormat("avc1");
		}

		/**
		 * AAC ("mp4a") and MP3 (".mp3") are the audio this reader sends.
		 */
		public boolean isValidAudioFormat()
		{
			return isFormat("mp4a", ".mp3");
		}

		/**
		 * True only when at least one description exists and every description type is among the
		 * given types. For example [avc1, avc1] is valid video, [avc1, mp4v] is not, [mp4a, .mp3]
		 * is valid audio, and an empty list is neither video nor audio.
		 */
		private boolean isFormat(String... types)
		{
			return !dataTypes.isEmpty() && Arrays.asList(types).containsAll(dataTypes);
		}
	}
