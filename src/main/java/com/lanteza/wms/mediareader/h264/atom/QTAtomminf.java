package com.lanteza.wms.mediareader.h264.atom;

/**
 * A media information atom: the type of its media header (vmhd, smhd, gmhd or hmhd; "unkn"
 * until one is seen) and the sample table atom.
 */
public class QTAtomminf extends QTAtom
{
		/**
		 * The same "unkn" that QTAtommdia returns when there is no minf, so callers test a single
		 * value.
		 */
		String minfType = "unkn";
		QTAtomstbl stblAtom = null;

		public QTAtomminf(QTAtom atom)
		{
			super(atom.type, atom.offset, atom.size, atom.headerSize);
		}

		public String getMinfType()
		{
			return minfType;
		}

		public void setMinfType(String minfType)
		{
			this.minfType = minfType;
		}

		public QTAtomstbl getStblAtom()
		{
			return stblAtom;
		}

		public void setStblAtom(QTAtomstbl stblAtom)
		{
			this.stblAtom = stblAtom;
		}
	}
