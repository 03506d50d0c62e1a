package com.lanteza.wms.mediareader.h264.atom;

/**
 * An atom header: its four-character type, where it starts in the file, its size with the
 * header, and the size of the header alone (8, or 16 with a 64-bit size).
 */
public class QTAtom
{
		String type;
		long offset;
		long size;
		long headerSize;

		public QTAtom(String type, long offset, long size, long headerSize)
		{
			this.type = type;
			this.offset = offset;
			this.size = size;
			this.headerSize = headerSize;
		}

		public boolean isType(String type)
		{
			// An exact match, with case; the type must not be null.
			return this.type.equals(type);
		}

		public long getSize()
		{
			return size;
		}

		public long getDataSize()
		{
			// An atom of 100 bytes with an 8-byte header has 92 bytes of data.
			return size - headerSize;
		}

		public long getOffset()
		{
			return offset;
		}

		@Override
		public String toString()
		{
			return type + "[" + offset + ":" + size + "]";
		}
	}
