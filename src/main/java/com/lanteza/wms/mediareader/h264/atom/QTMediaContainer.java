/*
 * Top-level atom of a media file that holds the parsed moov atom, the entry point to its tracks.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTMediaContainer extends QTAtom
{
		private QTAtommoov moovAtom = null;

		public QTMediaContainer(String type, long offset, long size, long headerSize)
		{
			super(type, offset, size, headerSize);
		}

		public QTAtommoov getMoovAtom()
		{
			return moovAtom;
		}

		public void setMoovAtom(QTAtommoov moovAtom)
		{
			this.moovAtom = moovAtom;
		}

	}
