/*
 * Holds one track's mdia atom and optional user-data atom; getMinfType reports the mdia's minf
 * type, or unkn when no mdia atom is set, which is how QTAtommoov classifies tracks.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtrak extends QTAtom
{
		QTAtommdia mdiaAtom=null;
		QTAtomudta udtaAtom = null;

		public QTAtomtrak(String type, long offset, long size, long headerSize)
		{
			super(type, offset, size, headerSize);
		}

		public QTAtomtrak(QTAtom atom)
		{
			super(atom.type, atom.offset, atom.size, atom.headerSize);
		}

		public QTAtommdia getMdiaAtom()
		{
			return mdiaAtom;
		}

		public void setMdiaAtom(QTAtommdia mdiaAtom)
		{
			this.mdiaAtom = mdiaAtom;
		}

		public String getMinfType()
		{
			if(mdiaAtom!=null)
				return mdiaAtom.getMinfType();
			return "unkn";
		}
		
		public QTAtomudta getUdtaAtom()
		{
			return udtaAtom;
		}

		public void setUdtaAtom(QTAtomudta udtaAtom)
		{
			this.udtaAtom = udtaAtom;
		}
	}
