package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the media server's API: a reader that the server loads to play one kind of media
 * file, with the methods the server calls.
 */
public interface IMediaReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void setProperties(WMSProperties props);

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);

	public void open(String path, String args);

	public boolean isOpen();

	public void close();

	public long getDuration();

	public List getMetadata();

	public void startPlayback();

	public PlaylistSeekResult seek(long searchTimecode, int seekStart);

	public void setStreamPosition(IMediaReaderStreamPosition pos);

	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj chunkObjAudio, AMFObj chunkObjVideo, AMFObj chunkObjData,
			PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean clearTimecodes);

	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj chunkObjAudio, AMFObj chunkObjVideo, AMFObj chunkObjData,
			PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean clearTimecodes);

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj chunkObjAudio, AMFObj chunkObjVideo, AMFObj chunkObjData,
			PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean clearTimecodes);

	public int sendZeroLengthPacket(int type, int timecode, boolean doSendABSVideo, IMediaStream stream, OutputStream outStream,
			AMFObj optr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] byteCounters,
			boolean clearTimecodes);
}
