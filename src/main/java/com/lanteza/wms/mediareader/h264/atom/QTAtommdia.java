package com.lanteza.wms.mediareader.h264.atom;

/**
 * A media atom: the media header values and the media information atom.
 */
public class QTAtommdia extends QTAtom
{
		/**
		 * The number of units per second; duration is counted in them, so 180000 at 90000 is 2 s.
		 */
		long timescale = 0;
		long duration = 0;
		int language = 0;
		String subType = null;
		QTAtomminf minfAtom = null;

		public QTAtommdia(QTAtom atom)
		{
			// Takes the header of an atom already parsed.
			super(atom.type, atom.offset, atom.size, atom.headerSize);
		}

		public long getTimescale()
		{
			return timescale;
		}

		public void setTimescale(long timescale)
		{
			this.timescale = timescale;
		}

		public long getDuration()
		{
			return duration;
		}

		public void setDuration(long duration)
		{
			this.duration = duration;
		}

		public void setLanguage(int language)
		{
			this.language = language;
		}

		public void setSubType(String subType)
		{
			this.subType = subType;
		}

		public QTAtomminf getMinfAtom()
		{
			return minfAtom;
		}

		public void setMinfAtom(QTAtomminf minfAtom)
		{
			this.minfAtom = minfAtom;
		}

		/**
		 * Returns "unkn" when no media information atom is set, as QTAtomtrak does.
		 */
		public String getMinfType()
		{
			// No media information atom and one with no known media header read alike, as "unkn".
			if(minfAtom!=null)
				return minfAtom.getMinfType();
			return "unkn";
		}
	}
