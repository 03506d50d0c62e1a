package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A run of samples read from the file into one buffer, in the order they were added. The request
 * is complete once its cursor position is set; then the IO scheduler runs the read, or
 * waitForComplete does it in place when nothing has started it. A run left over from before a
 * clear finds the request filling or done and reads nothing.
 */
public class H264ReadAheadRequest implements Runnable
{

		/**
		 * The state only moves forward: FILLING, WAITING once the cursor position is set, READING,
		 * DONE. clear alone sets it back to FILLING.
		 */
		private static final int STATE_FILLING = 0;
		private static final int STATE_WAITING = 1;
		private static final int STATE_READING = 2;
		private static final int STATE_DONE = 3;

		/**
		 * Insertion order keeps the reads in the order the samples were added.
		 */
		private Map<Long, H264ReadAheadPacket> packets = new LinkedHashMap<Long, H264ReadAheadPacket>();
		private byte[] buffer = null;
		private int bufferSize = 0;
		private IRandomAccessReader fileStream = null;
		private int readAheadTrigger = 0;
		private H264CursorPosition cursorPosition = null;
		private int state = STATE_FILLING;

		/**
		 * Empties the request for reuse; the buffer is kept.
		 */
		public synchronized void clear()
		{
			packets.clear();
			bufferSize = 0;
			cursorPosition = null;
			state = STATE_FILLING;
		}

		public void setFileStream(IRandomAccessReader fileStream)
		{
			this.fileStream = fileStream;
		}

		public void setReadAheadTrigger(int readAheadTrigger)
		{
			this.readAheadTrigger = readAheadTrigger;
		}

		public void addPacket(int type, long sample, long fileLoc, long size, long sampleDesc)
		{
			// The offset is the sum of the sizes added before. For sizes 100 and 200 with a
			// trigger of 150, a third packet starts at 300 and is after the trigger.
			packets.put(packetKey(type, sample), new H264ReadAheadPacket(this, fileLoc, size, sampleDesc, bufferSize, bufferSize >= readAheadTrigger));
			bufferSize += size;
		}

		public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
		{
			return packets.get(packetKey(type, sample));
		}

		private long packetKey(int type, long sample)
		{
			// The type sits in the low byte, so it must be 0 to 255 to keep keys apart; sample 3
			// of type 9 gives 777.
			return (sample << 8) | type;
		}

		public H264CursorPosition getCursorPosition()
		{
			return cursorPosition;
		}

		/**
		 * The read-ahead cursor's position after the last packet; it completes the request.
		 */
		public synchronized void setCursorPosition(H264CursorPosition cursorPosition)
		{
			this.cursorPosition = cursorPosition;
			state = STATE_WAITING;
		}

		public byte[] getBuffer()
		{
			return buffer;
		}

		public void run()
		{
			// A run before the request is complete, or after another thread took the read, does
			// nothing.
			if (startRead())
				read();
		}

		/**
		 * Blocks until the read is done, doing it here when nothing has started it.
		 */
		public void waitForComplete()
		{
			if (startRead())
			{
				read();
				return;
			}
			synchronized(this)
			{
				while (state != STATE_DONE)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						// The interrupt flag is set again and the wait ends, though the read may
						// not be done.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}

		private synchronized boolean startRead()
		{
			// Checking and setting under one lock lets only one thread do the read.
			if (state != STATE_WAITING)
				return false;
			state = STATE_READING;
			return true;
		}

		private void read()
		{
			try
			{
				// A buffer that is big enough is reused; bytes past bufferSize are left from
				// earlier use.
				if (buffer == null || buffer.length < bufferSize)
					buffer = new byte[bufferSize];
				for (H264ReadAheadPacket packet : packets.values())
				{
					fileStream.seek(packet.fileLoc);
					fileStream.read(buffer, packet.boffset, (int)packet.getSize());
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error("H264ReadAheadRequest.read: "+ex.toString());
			}
			// DONE is set even after a failed read, so waiters always wake.
			synchronized(this)
			{
				state = STATE_DONE;
				notifyAll();
			}
		}
	}
