/*
 * Root of a parsed movie's atom tree: keeps its track atoms in the order added plus an optional
 * user-data atom, and finds tracks by the media-header type of their minf atom, where vmhd selects
 * video, smhd audio and gmhd data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

public class QTAtommoov extends QTAtom
{
		List<QTAtomtrak> traks = new ArrayList<QTAtomtrak>();
		QTAtomudta udtaAtom = null;

		public QTAtommoov(String type, long offset, long size, long headerSize)
		{
			super(type, offset, size, headerSize);
		}
		
		public QTAtommoov(QTAtom atom)
		{
			super(atom.type, atom.offset, atom.size, atom.headerSize);
		}
		
		public void addTrak(QTAtomtrak atomTrak)
		{
			traks.add(atomTrak);
		}
		
		public QTAtomtrak removeTrak(int index)
		{
			return traks.remove(index);
		}
		
		public QTAtomtrak getTrak(int index)
		{
			return traks.get(index);
		}
		
		public int getTrakCount()
		{
			return traks.size();
		}


		public QTAtomudta getUdtaAtom()
		{
			return udtaAtom;
		}

		public void setUdtaAtom(QTAtomudta udtaAtom)
		{
			this.udtaAtom = udtaAtom;
		}

		/**
		 * Returns the first matching track in insertion order, or null; tracks without an mdia
		 * atom report unkn and so never match these types.
		 */
		public QTAtomtrak getTrackByMinf(String minf)
		{
			QTAtomtrak trak=null;
			for(QTAtomtrak tempTrak:traks)
			{
				if(tempTrak.getMinfType().equals(minf))
				{
					trak=tempTrak;
					break;
				}
			}
			return trak;
		}

		public QTAtomtrak getVideoTrack()
		{
			QTAtomtrak vAtom = getTrackByMinf("vmhd");
			try
			{
				// A found track is dropped only when its sample table rejects the format; when no
				// track was found, the null stbl throws here and the method still returns null.
				QTAtomstbl stblAtom = (vAtom==null?null:vAtom.getMdiaAtom().getMinfAtom().getStblAtom());
				if(!stblAtom.isValidVideoFormat())
					vAtom=null;
			}
			catch(Exception e)
			{
				// incomplete atom tree: keep the track found by minf type
			}
			return vAtom;
		}

		public QTAtomtrak getAudioTrack()
		{
			QTAtomtrak aAtom = getTrackByMinf("smhd");
			try
			{
				QTAtomstbl stblAtom = (aAtom==null?null:aAtom.getMdiaAtom().getMinfAtom().getStblAtom());
				if(!stblAtom.isValidAudioFormat())
					aAtom=null;
			}
			catch(Exception e)
			{
				// incomplete atom tree: keep the track found by minf type
			}
			return aAtom;
		}

		public QTAtomtrak getDataTrack()
		{
			return getTrackByMinf("gmhd");
		}

	}
