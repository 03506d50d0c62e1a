package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A user data atom: the hint payload type, the hint information by type and the name.
 */
public class QTAtomudta extends QTAtom
{
		int paytType = 0;
		String paytStr = null;
		/**
		 * Adding a type again replaces its earlier data.
		 */
		Map<String, byte[]> hinfData = new HashMap<String, byte[]>();
		String name = null;

		public QTAtomudta(QTAtom atom)
		{
			super(atom.type, atom.offset, atom.size, atom.headerSize);
		}

		public void setPaytType(int paytType)
		{
			this.paytType = paytType;
		}

		public void setPaytStr(String paytStr)
		{
			this.paytStr = paytStr;
		}

		public void addHinfData(String type, byte[] data)
		{
			hinfData.put(type, data);
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}
