package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read-ahead request: its bytes start at boffset in the request's buffer.
 */
public class H264ReadAheadPacket
{

		private H264ReadAheadRequest request = null;
		long fileLoc = 0;
		private long size = 0;
		private long sampleDesc = 0;
		/**
		 * The packets of one request share its buffer; this is where this sample's bytes start in
		 * it.
		 */
		public int boffset = 0;
		/**
		 * The bytes start at or past the request's trigger, so the next block is due.
		 */
		public boolean isAfterTrigger = false;

		public H264ReadAheadPacket(H264ReadAheadRequest request, long fileLoc, long size, long sampleDesc, int boffset, boolean isAfterTrigger)
		{
			this.request = request;
			this.fileLoc = fileLoc;
			this.size = size;
			this.sampleDesc = sampleDesc;
			this.boffset = boffset;
			this.isAfterTrigger = isAfterTrigger;
		}

		public long getSize()
		{
			return size;
		}

		public long getSampleDesc()
		{
			return sampleDesc;
		}

		/**
		 * This is the request's current buffer; its bytes are only there once the request's read
		 * is done.
		 */
		public byte[] getBuffer()
		{
			return request.getBuffer();
		}
	}
