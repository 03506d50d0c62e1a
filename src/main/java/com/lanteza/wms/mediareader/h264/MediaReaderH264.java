/*
 * Reads an MP4/QuickTime file and streams its audio and video samples to an OutputStream as
 * chunked messages whose payloads begin with FLV-style codec header bytes. open parses the file
 * into a QTMediaContainer, builds onMetaData from its atoms and creates an H264Cursor that walks
 * the samples of both tracks in timecode order. seek, setStreamPosition and rewind move that
 * cursor. The writePackets variants pull one sample at a time from it and fetch the sample bytes
 * through H264ReadAheadRequest blocks that run on the client's IO scheduler. The cursor, the
 * read-ahead requests, chunkWorkBuffer and chunkHeaderValues are shared across calls and touched
 * under lock. setMediaReaderItem must come before init, and open must come before any seek or
 * write.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Implements IMediaReader for one file at a time. A second open closes and resets everything
 * first. Methods that write packets return the number of bytes they counted as sent, headers
 * included.
 */
public class MediaReaderH264 implements IMediaReader {
   
    /**
     * Set by init to the lower-cased reader type; mediaReaderExt is given the same value.
     */
    private String mediaReaderType = "mp4";
    private String mediaReaderExt = "mp4";

	private MediaReaderItem mediaReaderItem = null;
	/**
	 * Monitor for open and for every packet written by the write loops. init replaces it with the
	 * stream when one is given, so code elsewhere that synchronizes on the stream is serialized
	 * with this reader.
	 */
	private Object lock = new Object();  
	private String basePath = "";
	private String mediaName = "";
	private String mediaExtension = "mp4";
	private QTMediaContainer container = null;
	
	/**
	 * cursor is the playback position. cursorReadAhead is a second cursor used only to decide
	 * which samples go into the next read-ahead block, so planning a block never moves playback.
	 */
	private H264Cursor cursor = null;
	private H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the block that packets are currently served from. nextReadAhead is a block
	 * started early, once a served packet lies past the trigger point, so its read can overlap
	 * sending the rest of the current block.
	 */
	private H264ReadAheadRequest currReadAhead = null; 
	private H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When cacheReadAhead is true, exhausted requests go into readAheadCache and are cleared for
	 * reuse by triggerNextReadAhead; otherwise they are simply dropped.
	 */
	private boolean cacheReadAhead = false;
	private List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * A read-ahead block keeps adding samples until their summed size exceeds this value, so it
	 * spans more than 65536 bytes by default unless the track ends first. The trigger defaults to
	 * half of it, 32768.
	 */
	private int readAheadSize = 64 * 1024; 	            
	private int readAheadTrigger = readAheadSize/2;
	/**
	 * Handed to the QTParseContext during open; it has no effect in getDuration, which parses with
	 * a default context.
	 */
	private int indexBufferSize = 16 * 1024;
	  	
	/**
	 * Two readers on the same file. metaFileStream is used only for parsing atoms and may be
	 * closed and nulled right after the parse. videoFileStream serves the sample data read by the
	 * read-ahead requests.
	 */
	private IRandomAccessReader videoFileStream = null;
	private IRandomAccessReader metaFileStream = null; 
	/**
	 * Holds one ByteBuffer with the serialized onMetaData list after a successful open; it is null
	 * before that and after close.
	 */
	private List metaData = null;   
	/**
	 * Duration in milliseconds, or -1 until readMetadata computes it. While it is negative,
	 * getDuration parses the file again on its own reader.
	 */
	private long duration = -1;
	private long length = 0;
	/**
	 * chunkWorkBuffer is scratch space for header bytes, extended timestamps and codec headers,
	 * grown by checkWorkBuffer to at least the chunk size. Index 11 of it is written for every
	 * full header.
	 */
	private byte[] chunkWorkBuffer = null;
	/**
	 * Per-packet slots that are rewritten for every sample: [0] message type (8 audio, 9 video),
	 * [1] payload size (set by directOutput), [2] timestamp, either absolute or as a delta, and
	 * [3] the first codec byte from getFirstByte.
	 */
	private int[] chunkHeaderValues = null;
	private boolean doSendVideoTrakInfo = false;
	private boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback. doSendEnhanceSeek is read and cleared by whichever of
	 * sendVideoTrakData or writeGeneratedKeyFrame runs first, so enhanced commands go out around
	 * at most one of them per playback start.
	 */
	private boolean doSendEnhanceSeek = false;
	private boolean errorReported = false;
	/**
	 * audioType is the first byte of every audio payload. audioExtraSize is how many codec header
	 * bytes come before the audio sample data, so a 300-byte sample makes a 302-byte message.
	 * readMetadata switches both for tracks listing ".mp3".
	 */
	private int audioType = 175;		// FLV audio header byte (0xAF, AAC)
	private int audioExtraSize = 2;

    /**
     * Class name handed to RandomAccessReaderFactory for every reader this class creates; the
     * randomAccessReaderClass property can override it.
     */
    private String randomAccessReaderClass = "com.lanteza.io.DirectRandomAccessReader";
    private IMediaStream stream = null;
    private IApplicationInstance appInstance =  null;

	/**
	 * The header array is allocated once and reused for every packet, which is one reason the
	 * write paths run under lock.
	 */
	public MediaReaderH264() {
	    this.chunkHeaderValues = new int[5];	
	}

	/**
	 * Must run before open for mp4IndexBufferSize to reach the parser. It also needs to run before
	 * init, because init creates its readers with randomAccessReaderClass.
	 */
	public void setProperties(WMSProperties props) {
	    readAheadSize = props.getPropertyInt("mp4ReadAheadSize", readAheadSize);
	    readAheadTrigger = readAheadSize/2;
	    // The trigger is first re-derived from the new size, and an explicit property then
	    // overrides it. For example, setting only mp4ReadAheadSize=131072 gives a trigger of
	    // 65536.
	    readAheadTrigger = props.getPropertyInt("mp4ReadAheadTrigger", readAheadTrigger);
	    indexBufferSize = props.getPropertyInt("mp4IndexBufferSize", indexBufferSize);
	    cacheReadAhead = props.getPropertyBoolean("mp4CacheReadAhead", cacheReadAhead);

        randomAccessReaderClass = props.getPropertyStr("randomAccessReaderClass", randomAccessReaderClass);
	    
	    if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("MediaReaderH264.mp4ReadAheadSize: "+readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("MediaReaderH264.mp4ReadAheadTrigger: "+readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("MediaReaderH264.mp4IndexBufferSize: "+indexBufferSize);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("MediaReaderH264.randomAccessReaderClass: "+randomAccessReaderClass);
	    }
	}
		
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
	    this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Dereferences mediaReaderItem, so setMediaReaderItem must be called first. The two readers
	 * are created here but are not opened until open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName) {
	    this.appInstance = appInstance;
	    this.stream = stream;
	    if (stream != null)
	        lock = stream;
	    this.mediaReaderType = mediaReaderType.toLowerCase();
	    this.mediaReaderExt = this.mediaReaderType;
	    this.basePath = basePath;
	    this.mediaName = mediaName;
	    this.mediaExtension = this.mediaReaderItem.getFileExtension();
	    // Both readers point at the same basePath/mediaName/extension. Only metaFileStream is ever
	    // nulled and recreated, in open.
	    this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	    this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	}
	 
	public void open(String path, String args) {
	 	synchronized(lock) {
	 	    // An open metadata reader means a previous open is still active, and a null one means
	 	    // the previous open dropped it after parsing. In both cases close resets the
	 	    // container, cursor and lengths before the file is opened again.
	 	    if (metaFileStream == null || metaFileStream.isOpen())
	 	        close();
	 	    // A metadata reader closed after an earlier open is made again.
	 	    if (metaFileStream == null)
	 	        metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	 	    
	 	    // Both opens share one try, so if videoFileStream fails after metaFileStream opened,
	 	    // parsing still proceeds below. errorReported is cleared only on success, so repeated
	 	    // failures on the same file log once.
	 	    try {
	            metaFileStream.open();
	            videoFileStream.open();
	            errorReported = false;
	 	    }
	 	    catch (Exception ex) {
	 	        if (!errorReported)
	 	            WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, "MediaReaderH264.open[1]: "+ex.toString(), null, "server", "comment", 404, mediaName);
	            errorReported = true;
	        }
	 	    
			// The file is parsed only when the metadata reader is open. Otherwise container keeps
			// the null set by close and the reader stays unopened.
			if (metaFileStream != null && metaFileStream.isOpen()) {
			    try {
		            length = metaFileStream.length();

		            QTParseContext parseContext = new QTParseContext();
		            // stream comes from init; if it is null, this call throws into the catch
		            // below, which logs and leaves container null.
		            parseContext.setClientId(stream.getClientId());
		            parseContext.setIndexBufferSize(indexBufferSize);
		            parseContext.setIndexFilePtr(metaFileStream);
		            // Parses across the whole file length. A null result means the format was not
		            // recognized and is handled after this block.
		            container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);
		            if (container != null) {
		                // readMetadata runs before the cursor exists. It sets duration, audioType
		                // and audioExtraSize, which the write paths later rely on.
		                readMetadata();
		                
		                QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack();
		                QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack();
		                // The cursor is built over both tracks. Either track may be null when the
		                // file lacks it, and the cursor's containsAudio/containsVideo are then
		                // consulted by internalSeek.
		                cursor = new H264Cursor(videoTrack, audioTrack, QTMediaCursor.TYPE_TIMECODES);
		                
		                // When the parse context holds no references to the metadata reader, the
		                // reader is closed and nulled. The next open sees null and recreates it
		                // before opening.
		                if (parseContext.getIndexRefCount() <= 0) {
		                    metaFileStream.close();
		                    metaFileStream = null;
		                }
		            }
		            
		            // Parse failure is logged once with code 500, while the I/O failures above use
		            // 404.
		            if (container == null) {
                        if (!errorReported)
                            WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, "MediaReaderH264..open: Error parsing file format [MP4]", null, "server", "comment", 500, mediaName);
                        errorReported = true;
                    }  
			    }
			    catch (Exception ex) {
	                if (!errorReported)
		                WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, "MediaReaderH264.open[2]: "+ex.toString(), null, "server", "comment", 404, mediaName);
		            errorReported = true;
		            // With container null, isOpen is false and seek, write and position methods
		            // return early or return empty results.
		            container = null;
		        }
			}
	 	}
	}
	
    public boolean isOpen() {
        return (container != null);
    }
	
	/**
	 * Clears container first so isOpen turns false. The readers themselves stay assigned, so a
	 * later open can reopen videoFileStream.
	 */
	public void close() {
	    container = null;
		// All three closes share one try; an exception from one skips the ones after it. The field
		// resets below still run.
		try {
			if (videoFileStream != null) {
			    videoFileStream.close();
			}
	
			if (metaFileStream != null) {
			    metaFileStream.close();
			}
			
			if (cursor != null) {
			    cursor.close();
			}
		}
		catch (Exception ex) {
		    WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.open: "+ex.toString());
		}
		
		// duration returns to -1 so getDuration re-parses if it is asked before the next open.
		metaData = null;
		duration = -1;
		cursor = null;
		length = 0;
	}	
	
	/**
	 * Builds a two-element AMF list, the string "onMetaData" followed by a mixed array, and stores
	 * its serialized bytes in metaData. Along the way it computes duration and chooses the audio
	 * codec byte.
	 */
	private void readMetadata() {
	    if (container == null) {
	        metaData = null;
	        return;
	    }
	    	    
        // A fresh list on each call; the previous list is not appended to.
        metaData = new ArrayList();
        
        AMFDataMixedArray metaMap = new AMFDataMixedArray();
        
        QTAtommoov moovAtom = container.getMoovAtom();
        QTAtomtrak videoTrak = moovAtom.getVideoTrack();
        QTAtomstbl videoStbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
        QTAtomtrak audioTrak = moovAtom.getAudioTrack();
        QTAtomstbl audioStbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
	   
        // tracks info
        AMFDataArray trackArray = new AMFDataArray();
        // Adds one trackinfo entry per trak, audio, video or other, each with its media timescale,
        // its duration in timescale units, the fixed language "eng" and the data type strings of
        // its sample descriptions.
        int trakCnt = moovAtom.getTrakCount();
        for(int i=0;i<trakCnt;i++) {
            QTAtomtrak trakAtom = moovAtom.getTrak(i);
            
            AMFDataObj trackMap = new AMFDataObj();
            trackMap.put("timescale", new AMFDataItem(trakAtom.getMdiaAtom().getTimescale()));
            trackMap.put("length", new AMFDataItem(trakAtom.getMdiaAtom().getDuration()));
            trackMap.put("language", new AMFDataItem("eng"));

            AMFDataArray sampleDescArray = new AMFDataArray();
            Iterator<String> sdIter = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator();
            while(sdIter.hasNext()) {
                String type = sdIter.next();
                AMFDataObj sdMap = new AMFDataObj();
                sdMap.put("sampletype", new AMFDataItem(type));
                sampleDescArray.add(sdMap);
            }
            trackMap.put("sampledescription", sampleDescArray);
            trackArray.add(trackMap);
        }
        metaMap.put("trackinfo", trackArray);
                
        if (audioStbl != null) {
            // audiosamplerate is taken from the audio media timescale, not from the sample
            // description.
            metaMap.put("audiochannels", new AMFDataItem(audioStbl.getAudioChannels()));
            metaMap.put("audiosamplerate", new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
        }            
        
        if (videoStbl != null) {
            long timescale = videoTrak.getMdiaAtom().getTimescale();
            double videoframerate = 0.0;
            // Frame rate is the video timescale divided by get(0, 1) of the time-to-sample table.
            // For example, a timescale of 30000 with 1001 there gives 29.97. Without that table
            // the rate stays 0.0.
            if (videoStbl.getTimeToSample() != null) {
                videoframerate = (double)timescale/videoStbl.getTimeToSample().get(0, 1);
            }
            metaMap.put("videoframerate", new AMFDataItem(videoframerate));
        }
        
        // assume AAC-lc for now
        metaMap.put("aacaot", new AMFDataItem(2.0));

        if (videoStbl != null) {
            AVCCData avccData = videoStbl.getAVCCData();
            if (avccData != null) {
                metaMap.put("avclevel", new AMFDataItem(avccData.getAvcLevel()));
                metaMap.put("avcprofile", new AMFDataItem(avccData.getAvcProfile()));
            }
        }

        // The codec id fields are the first sample-description data type string of each track.
        if (audioStbl != null)
            metaMap.put("audiocodecid", new AMFDataItem(audioStbl.getDataTypes().get(0)));
        if (videoStbl != null)
            metaMap.put("videocodecid", new AMFDataItem(videoStbl.getDataTypes().get(0)));    
        if (videoStbl != null)
            metaMap.put("width", new AMFDataItem(videoStbl.getFrameWidth()));    
        if (videoStbl != null)
            metaMap.put("height", new AMFDataItem(videoStbl.getFrameHeight()));

        // position of the moov atom in the file
        metaMap.put("moovposition", new AMFDataItem(container.getMoovAtom().getOffset()+8));
        
        // Each track's seconds are its media duration divided by its timescale. For example, audio
        // 441000/44100 = 10.0 and video 300300/30000 = 10.01, so the metadata says 10.01 and
        // this.duration becomes 10010 ms.
        double audioDuration = 0;
        if (audioTrak != null) {
            long timescale = audioTrak.getMdiaAtom().getTimescale();
            long duration = audioTrak.getMdiaAtom().getDuration();
            audioDuration = (double)duration/timescale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("audioDuration:"+audioDuration+":"+timescale+":"+duration);
        }

        double videoDuration = 0;
        if (videoTrak != null) {
            long timescale = videoTrak.getMdiaAtom().getTimescale();
            long duration = videoTrak.getMdiaAtom().getDuration();
            videoDuration = (double)duration/timescale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("videoDuration:"+videoDuration+":"+timescale+":"+duration);
        }

        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("duration:"+Math.max(audioDuration, videoDuration));
        // An absent track contributes 0, so the longer of the present tracks wins, and a file with
        // neither track reports 0.
        double maxDuration = Math.max(audioDuration, videoDuration);
        this.duration = Math.round(maxDuration * 1000);
        metaMap.put("duration", new AMFDataItem(maxDuration));
       
        AMFDataList list =  new AMFDataList();
        list.add( new AMFDataItem("onMetaData") );
        list.add( metaMap );
        
        // Serialized once here; getMetadata hands out this same list on every call.
        metaData.add(ByteBuffer.wrap(list.serialize()));
        
        // From here on, getFirstByte uses 47 for audio and directOutput puts one codec byte in
        // front of each audio sample instead of two.
        if (audioStbl != null && audioStbl.getDataTypes().contains(".mp3")) {
            audioType = 47;
            audioExtraSize = 1;
        }
	}
	
	/**
	 * Returns the cached value after a successful open. Otherwise it parses the file on a
	 * throwaway reader without touching container or cursor, and any failure, including a null
	 * stream, yields 0.
	 */
	public long getDuration() {
	    if (this.duration >= 0)
	        return this.duration;
	    
	    double duration = 0;
	    double audioDuration = 0;
        double videoDuration = 0;
	    
	    // A separate reader, so this can run while another thread holds the main readers; it is
	    // closed below whether or not parsing succeeded.
	    IRandomAccessReader accessFileStream = null;
	    try {
            accessFileStream = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
            accessFileStream.open();
            
            QTParseContext parseContext = new QTParseContext();
            parseContext.setClientId(stream.getClientId());
            // A null container from the parser makes the next line throw, which is caught and
            // leaves duration at 0.
            QTMediaContainer localContainer = QTUtils.parseQTMediaContainer(accessFileStream, accessFileStream.length(), parseContext);
            
            QTAtomtrak videoTrak = localContainer.getMoovAtom().getVideoTrack();
            QTAtomtrak audioTrak = localContainer.getMoovAtom().getAudioTrack();
            
            long timescale;
            long trackDuration;
                
            if (audioTrak != null) {
                timescale = audioTrak.getMdiaAtom().getTimescale();
                trackDuration = audioTrak.getMdiaAtom().getDuration();
                audioDuration = (double)trackDuration/timescale;
                WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("audioDuration:"+audioDuration+":"+timescale+":"+trackDuration);
            }

            if (videoTrak != null) {
                timescale = videoTrak.getMdiaAtom().getTimescale();
                trackDuration = videoTrak.getMdiaAtom().getDuration();
                videoDuration = (double)trackDuration/timescale;
                WMSLoggerFactory.getLogger(MediaReaderH264.class).debug("videoDuration:"+videoDuration+":"+timescale+":"+trackDuration);
            }

            duration = Math.max(audioDuration, videoDuration);
	    }
	    catch (Exception ex) {
	    }
	    
	    if (accessFileStream != null) {
	        try {accessFileStream.close();}catch(Exception e) {}
	    }
	    
	    // Seconds to milliseconds, rounded; for example, 12.3456 s returns 12346.
	    return Math.round(duration * 1000);
	}
	
	/**
	 * Returns an H264StreamPosition built with the no-argument constructor when no file is open;
	 * otherwise it returns the cursor's current audio and video sample indices.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
	    if (container == null)
	        return new H264StreamPosition();
	    
	    return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample());
	}
	
	/**
	 * Accepts only H264StreamPosition; any other implementation throws ClassCastException at the
	 * cast. A negative sample index leaves that track where it is, which matches the -1 that
	 * internalSeek stores for a track it did not move.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos) {
	    if (container == null)
	        return;
	        
	    H264StreamPosition streamPos = (H264StreamPosition)pos;
	    long audioSample = streamPos.getAudioSample();
	    long videoSample = streamPos.getVideoSample();
	    
	    if (audioSample >= 0)
	        cursor.setAudioSample(audioSample);
	    if (videoSample >= 0)
	        cursor.setVideoSample(videoSample);
	}
	
	/**
	 * Reports the size through videoFileStream rather than the length field cached in open.
	 */
	public long getLength() {
	    return (videoFileStream != null ? videoFileStream.length() : 0);
	}
	
	public String getMediaExtension() {
	    return mediaExtension;
	}
	
	public List getMetadata() {
        return metaData;
    }
	
    public String getPath() {
        return basePath;
    }
	
	/**
	 * Moves both tracks to sample 0 without touching the read-ahead blocks. The next packet lookup
	 * misses the old blocks and starts a fresh read at the new position.
	 */
	public void rewind() {
	    if (container == null)
	        return;
        cursor.setAudioSample(0);
        cursor.setVideoSample(0);
	}	
	
	/**
	 * Negative times are clamped to 0, so seeking to -500 behaves like seeking to the start.
	 */
	public PlaylistSeekResult seek(long searchTimecode, int seekStart) {
		if (searchTimecode <= 0)
			searchTimecode = 0;
		return internalSeek(searchTimecode, seekStart);
	}	
	
    /**
     * Maps a millisecond time to an audio sample and a video sample, and optionally to a nearby
     * video key frame. seekStart 1, 2 and 3 pick KEY_UP, KEY_DOWN and KEY_CLOSESTS; any other
     * value skips the key search, and the video stream position is then (-1, -1).
     */
    private PlaylistSeekResult internalSeek(long searchTimecode, int seekStart) {
        PlaylistSeekResult result = new PlaylistSeekResult(searchTimecode);
        
        if (container == null)
            return result;
        
        long audioSample = -1;
        long keyVideoSample = -1;
        long videoSample = -1;
        
        // only do audio seek if we have audio
        if (cursor.containsAudio()) {
            // Audio time is converted through the audio timescale separately, so the audio and
            // video samples found can start at slightly different times.
            long audioTC = cursor.audioTimeMillisToTimecode(searchTimecode);
            audioSample = cursor.audioTimecodeToSample(audioTC);
        }
        
        if (cursor.containsVideo()) {
            long videoTC = cursor.videoTimeMillisToTimecode(searchTimecode);
            videoSample = cursor.videoTimecodeToSample(videoTC);
            switch (seekStart) {
                case 1:
                    keyVideoSample = cursor.videoFindKeySample(videoSample, QTMediaCursor.KEY_UP);
                    break;
                    
                case 2:
                    keyVideoSample = cursor.videoFindKeySample(videoSample, QTMediaCursor.KEY_DOWN);
                    break;
                        
                case 3:
                    keyVideoSample = cursor.videoFindKeySample(videoSample, QTMediaCursor.KEY_CLOSESTS);
                    break;

                default:
                    break;
            }
        }
        
        // When a key frame was found, audio is realigned to that key frame's time rather than to
        // the requested time. The reported video timecode is the earlier of the audio sample's
        // time and the key frame's time; for example, a key frame at 4000 ms with audio landing at
        // 3990 ms reports 3990.
        if (keyVideoSample >= 0) {
            long videoTC = cursor.videoSampleToTimecode(keyVideoSample);
            long videoTCM = cursor.videoTimecodeToTimeMillis(videoTC);
            long audioTC1 = cursor.audioTimeMillisToTimecode(videoTCM);
            long audioSample1 = cursor.audioTimecodeToSample(audioTC1);
            long audioTC2 = cursor.audioSampleToTimecode(audioSample1);
            
            H264StreamPosition streamPos = new H264StreamPosition(audioSample1, keyVideoSample);
            result.setVideoStreamPos(streamPos);
            
            if (audioSample >= 0)
                result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTC2), videoTCM));
            else
                result.setResultVideoTimecode(videoTCM);

            // Clears the cursor's end-of-track state for video, so a seek back from the end lets
            // playback resume.
            cursor.resetVideoAtEnd();
        }
        else 
            result.setVideoStreamPos(new H264StreamPosition(-1,-1));

        // The main result uses the unaligned samples. When both tracks are present, the earlier of
        // their times wins; for example, audio at 5010 and video at 5000 give 5000.
        long resultTimecode = 0;
        
        if (audioSample >= 0 && videoSample >= 0) {
            long audioTC = cursor.audioSampleToTimecode(audioSample);
            long audioTCM = cursor.audioTimecodeToTimeMillis(audioTC);
            long videoTC = cursor.videoSampleToTimecode(videoSample);
            long videoTCM = cursor.videoTimecodeToTimeMillis(videoTC);
            resultTimecode = (audioTCM < videoTCM ? audioTCM : videoTCM);
            cursor.resetAudioAtEnd();
            cursor.resetVideoAtEnd();
        }
        else if (videoSample >= 0) {
            long videoTC = cursor.videoSampleToTimecode(videoSample);
            resultTimecode = cursor.videoTimecodeToTimeMillis(videoTC);
            cursor.resetVideoAtEnd();
        }
        else if (audioSample >= 0) {
            long audioTC = cursor.audioSampleToTimecode(audioSample);
            resultTimecode = cursor.audioTimecodeToTimeMillis(audioTC);
            cursor.resetAudioAtEnd();
        }

        H264StreamPosition streamPos = new H264StreamPosition(audioSample, videoSample);
        result.setResults(streamPos, resultTimecode, 8, 1);
        result.setResultTimecode(resultTimecode);
        result.setSearchTimecode(searchTimecode);
        
        return result;
    }
	
	/**
	 * Only grows the buffer, never shrinks it. For example, a chunk size of 128 and then 4096
	 * reallocates to 4096, and a later 128 keeps the 4096 buffer.
	 */
	private void checkWorkBuffer(int chunkSize) {
	    boolean doNew = false;
	    
	    if (chunkWorkBuffer == null)
	        doNew = true;
	    else if (chunkWorkBuffer.length < chunkSize)
	        doNew = true;
	    
	    if (doNew) {
	        chunkWorkBuffer = new byte[chunkSize];
	    }
	}
		
	/**
	 * Arms the flags for the next sends; only the enhanced-seek flag is consumed in this class.
	 */
	public void startPlayback() {
	    this.doSendVideoTrakInfo = true;
	    this.doSendAudioTrakInfo = true;
	    this.doSendEnhanceSeek = true;
	}	
		
	/**
	 * Routes to the fast-play loop only when fast-play settings are present and their direction is
	 * not negative. Null settings and negative directions both use the normal forward loop.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj chunkObjAudio, AMFObj chunkObjVideo, AMFObj chunkObjData, 
							PlaylistCursor cursor, PlaylistWriteControl control,
							PlaylistReaderWriteResults results, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean clearTimecodes) {
	    if (container == null)
	        return 0;

	    if (fastPlaySettings != null) {

	        if (fastPlaySettings.getDirection() < 0)
	            return writePackets(stream, outStream, chunkObjAudio, chunkObjVideo, chunkObjData, cursor, control, results, byteCounters, clearTimecodes);
	        else
	            return writePacketsFastPlay(stream, outStream, chunkObjAudio, chunkObjVideo, chunkObjData, cursor, control, results, byteCounters, fastPlaySettings, clearTimecodes);
	    }
	    
	    return writePackets(stream, outStream, chunkObjAudio, chunkObjVideo, chunkObjData, cursor, control, results, byteCounters, clearTimecodes);
	}	
	
	/**
	 * This list-based variant produces no packets and always reports 0 bytes.
	 */
	public int writePackets(List<AMFPacket> pendingPackets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results,
	        long[] byteCounters, FastPlaySettings fastPlaySettings) {
	    return 0;
	}	
	
	/**
	 * Sends samples from the playback cursor in file order, one per loop turn, each under lock so
	 * other threads can act between packets. Audio gets a codec config message whenever its sample
	 * description changes, and video gets end-of-sequence and sequence-header messages the same
	 * way. Each sample is written by directOutput.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj chunkObjAudio, AMFObj chunkObjVideo, AMFObj chunkObjData, 
			PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] byteCounters, boolean clearTimecodes) {
		
		int totalSize = 0;

		// Together with packetCount, this decides when the loop stops if the write control sets no
		// maximum timecode.
		boolean sentFirstVideo = false;
		int packetCount = 0;
        // With a max timecode of 0, the loop stops after the first sent video frame or after 21
        // samples, whichever comes first.
        long maxTimecode = control.getMaxTC();
        
        // The file reader is told to read forward; writePacketsFastPlay sets it to the fast-play
        // direction instead.
        videoFileStream.setDirecton(1);	
        
        // Used both to size the work buffer and to split each message into chunks.
        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);
        
        long timecode = 0;
        long sample;
        long sampleDesc = 0;
        
		// The break flag is checked before each sample, so another thread can stop the loop
		// between packets but not in the middle of one.
		while (true) {
		    synchronized(lock) {
    			if (cursor.isBreakLoop()) {
    				break;
    			}
    
    			if (this.cursor.isAtEnd()) {
    				results.setHitEnd(true);
    				break;
    			}
    		
	    		// [2] starts as the cursor's time and is then rewritten as either an absolute time
	    		// or a delta. timecode keeps the unsigned original for the last-time bookkeeping
	    		// and for the stop test.
	    		chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
	    		chunkHeaderValues[0] = (this.cursor.isCurrentAudio() ? 8 : 9);
	    		chunkHeaderValues[3] = getFirstByte(this.cursor);
	    		sample = this.cursor.getSample();
	    		// Looking up the sample description also fetches or starts the read-ahead block
	    		// holding this sample, so directOutput later finds the bytes already loaded.
	    		sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
	    		timecode = chunkHeaderValues[2] & 0xffffffffL;
	    		
                switch(chunkHeaderValues[0]) {
                    case 8: // audio
                        // Audio skipped for any of these reasons still counts toward packetCount
                        // and lastTC, and the cursor still advances past it.
                        if (!stream.isReceiveAudio())
                            break;
                        
                        if (control.isSkipAudio())
                            break;
                        
                        if (control.isAudioFilter())
                            break;
                        
                        boolean sendABSAudio = false;
                        
                        // The first audio sample after a start or seek carries an absolute time:
                        // its own time plus the start offset. If that is negative, the sample is
                        // dropped and the flag stays set, so the next audio sample tries again.
                        if (cursor.isSendAbsAudioTC()) {
                            sendABSAudio = true;
                            chunkHeaderValues[2] += cursor.getStartTCOffset();
                            if (chunkHeaderValues[2] < 0) // skip any packets prior to start
                                break;
                            cursor.setSendAbsAudioTC(false);
                        }
                        else {
                            // Later samples carry the 32-bit wrapped difference from the last
                            // audio time sent. For example, last 1000 and now 1023 give 23.
                            long delta = (timecode-cursor.getLastAudioTC()) & 0x0ffffffffL;
                            chunkHeaderValues[2] = (int)delta;
                        }

                        // An int cast of a wrapped difference at or above 2^31 is negative, and
                        // such samples are dropped here.
                        if (chunkHeaderValues[2] < 0)
                            break;

                        if (clearTimecodes)
                            chunkHeaderValues[2] = 0;
                        
                        // A sample description that differs from the cursor's current value sends
                        // the matching audio config message first, with the same timestamp, and
                        // then records the new description.
                        if (sampleDesc != cursor.getAudioSampleDesc()) {
                            this.sendAudioTrakData(chunkHeaderValues[2], sendABSAudio, stream, outStream, chunkObjAudio, cursor, control, results, byteCounters, clearTimecodes, sampleDesc);
                            cursor.setAudioSampleDesc(sampleDesc);
                        }
                        
                        // lastAudioTC is updated only for samples actually sent, so the next delta
                        // spans any audio dropped since.
                        cursor.setLastAudioTC(timecode);
                        cursor.incAudioPacketCount();
                        
                        // directOutput sets [1] to the payload size found in the read-ahead block;
                        // a sample not found there goes out with only its codec header bytes.
                        int audioSize = directOutput(chunkHeaderValues, sample, sendABSAudio, stream.getSrc(), outStream, chunkObjAudio, chunkWorkBuffer, chunkSize, this.cursor);
                        totalSize += audioSize;
                        results.incAudioPackets();

                        // byteCounters slots: 0/1 are audio bytes and messages, 2/3 video, 4/5
                        // data, and 6/7 video frames rejected by the write control.
                        byteCounters[0] += audioSize;
                        byteCounters[1]++;
                        break;
                        
                    case 9: // video
                        if (!stream.isReceiveVideo())
                            break;
                        
                        // need to wait for first Key Frame before starting to send video
                        if (cursor.isWaitForKeyFrame()) {
                            // Frames are skipped until one whose frame type is 1, after which
                            // waiting ends for good.
                            if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1) 
                                break;
                            cursor.setWaitForKeyFrame(false);
                        }

                        boolean sendABSVideo = false;
                        // The first video after a start or seek is absolute. A forced timecode of
                        // 0 or more replaces the sample's own time, both in the header and for
                        // later deltas; the forced value is then cleared.
                        if (cursor.isSendAbsVideoTC()) {
                            sendABSVideo = true;
                            long forcedVideoTimecode = cursor.getForceVideoTC();
                            if (forcedVideoTimecode >= 0) {
                                chunkHeaderValues[2] = (int)(forcedVideoTimecode + cursor.getStartTCOffset());
                                timecode = forcedVideoTimecode;
                            }
                            else
                                chunkHeaderValues[2] += cursor.getStartTCOffset();

                            if (chunkHeaderValues[2] < 0) // skip any packets prior to start
                                break;
                            
                            cursor.setForceVideoTC(-1);
                            cursor.setSendAbsVideoTC(false);
                        }
                        else {
                            // Same 32-bit wrapped delta as audio, measured from the last video
                            // time actually sent.
                            long delta = (timecode-cursor.getLastVideoTC()) & 0x0ffffffffL;
                            chunkHeaderValues[2] = (int)delta;
                        }
                        
                        // The write control sees the first codec byte, which tells key frames
                        // apart from others, and may reject the frame.
                        boolean writeVideoFrame = control.testVideoFrame(chunkHeaderValues[3]);

                        // A rejected or negative-time frame does not update lastVideoTC. For
                        // example, with last sent at 1000, a dropped frame at 1033 and a sent
                        // frame at 1066, the sent frame carries a delta of 66.
                        if (chunkHeaderValues[2] >= 0 && writeVideoFrame) {
                            if (clearTimecodes)
                                chunkHeaderValues[2] = 0;
                            
                            if (sampleDesc != cursor.getVideoSampleDesc()) {
                                this.sendVideoTrakData(chunkHeaderValues[2], sendABSVideo, stream, outStream, chunkObjVideo, cursor, control, results, byteCounters, clearTimecodes, sampleDesc);
                                cursor.setVideoSampleDesc(sampleDesc);
                            }

                            // Recorded before the write, so a write failure inside directOutput
                            // still moves the delta base forward.
                            cursor.setLastVideoTC(timecode);
                            cursor.incVideoPacketCount();
                            
                            int videoSize = directOutput(chunkHeaderValues, sample, sendABSVideo, stream.getSrc(), outStream, chunkObjVideo, chunkWorkBuffer, chunkSize, this.cursor);
                            totalSize += videoSize;
                            results.incVideoPackets();

                            sentFirstVideo = true;
                            byteCounters[2] += videoSize;
                            byteCounters[3]++;
                            break;
                        }

                        // count frames dropped by the write control
                        if (!writeVideoFrame) {
                            // Slot 6 adds whatever [1] holds at this point, which is set only by
                            // directOutput.
                            byteCounters[6] += chunkHeaderValues[1];
                            byteCounters[7]++;
                        }
                        break;
                        
                    // Data messages follow the same absolute-then-delta timestamp scheme, with
                    // their own last-time field and their own byte counters.
                    case 15:
                    case 18:
                        boolean sendABSBroadcast = false;
                        if (cursor.isSendAbsBroadcastTC()) {
                            sendABSBroadcast = true;
                            chunkHeaderValues[2] += cursor.getStartTCOffset();
                            if (chunkHeaderValues[2] < 0) // skip any packets prior to start
                                break;
                            
                            cursor.setSendAbsBroadcastTC(false);
                        }
                        else {
                            long delta = (timecode-cursor.getLastBroadcastTC()) & 0x0ffffffffL;
                            chunkHeaderValues[2] = (int)delta;
                        }

                        cursor.setLastBroadcastTC(timecode);
                        cursor.incDataPacketCount();
                        
                        if (clearTimecodes)
                            chunkHeaderValues[2] = 0;
                        
                        int dataSize = directOutput(chunkHeaderValues, sample, sendABSBroadcast, stream.getSrc(), outStream, chunkObjData, chunkWorkBuffer, chunkSize, this.cursor);
                        totalSize += dataSize;
                        
                        byteCounters[4] += dataSize;
                        byteCounters[5]++;
                        break;
                        
                    default:
                        break;
                        
                }

                // Recorded for every sample, including skipped ones, so lastTC tracks the cursor
                // and not just what was sent.
                results.setLastTC(timecode);
                packetCount++;
	    		
	    		// move to next packet
	            this.cursor.moveNextSample();

	            // The cursor has already advanced, so a break here resumes at the next sample on
	            // the following call.
	            if (maxTimecode == 0) {
    				if (sentFirstVideo || packetCount > 20) {
    				    break;
    				}
    			}
    			else {
    			    // The sample that crosses maxTimecode has already been handled before this
    			    // check, so each call runs up to one sample past the limit.
    			    if (timecode > maxTimecode) {
    			        break;
    			    }
    			}
    		}
		}

        results.setTotalSize(totalSize);
	    return totalSize;
	}
	
	/**
	 * Audio returns audioType. Video returns 0x17 for key frames and 0x27 for all other frames:
	 * the high nibble is 1 or 2 and the low nibble is 7 in both.
	 */
	public byte getFirstByte(H264Cursor fileCursor) {
	    byte firstByte = 0;
	    if (fileCursor.isCurrentAudio())
	            firstByte = (byte)audioType;
	    else {
	        boolean keyFrame = fileCursor.isKeyFrame();
	        // These are the values FLVUtils.getFrameType is compared against in the write loops, 1
	        // meaning key frame.
	        firstByte = (byte)(keyFrame ? 0x17 : 0x27); 
	    }
	    return firstByte;
	}
	
    /**
     * Sends only video samples from the playback cursor, to put a picture on screen after a seek.
     * Audio samples are stepped over. Unless seekTarget is 4 it stops after one video message;
     * with 4 it keeps going until the cursor's video sample reaches the seek start sample.
     */
    public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj chunkObjAudio, AMFObj chunkObjVideo, AMFObj chunkObjData, 
                                    PlaylistCursor cursor, PlaylistWriteControl control,
                                    PlaylistReaderWriteResults results, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean clearTimecodes) {
        if (container == null)
            return 0;

        int totalSize = 0;
        int videoPackets = 0;
        boolean sentFirstVideo = false;
        // Reads and clears the shared flag at once. A sendVideoTrakData call made below then sees
        // it cleared and sends its sequence header only once.
        boolean sendEnhancedSeek = this.doSendEnhanceSeek;
        
        this.doSendEnhanceSeek = false;
        
        // -1 when the playlist cursor holds no seek start position; with seekTarget 4 the first
        // check then passes and the loop ends after one sample.
        long seekStartSample = (cursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample());
        int seekTarget = cursor.getSeekTarget();
        // The forced key-frame time is taken and cleared once for the whole call, and it is used
        // as-is as the absolute time of the first video message.
        long forceKeyFrameTC = cursor.getForceVideoTC();
        cursor.setForceVideoTC(-1);
        boolean enhancedSeek = isEnhancedSeekCapable(stream);
        long sample;
        long timecode = 0;
        long sampleDesc;
        
        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);
        
        videoFileStream.setDirecton(1);
        
        // Each iteration locks separately, as in writePackets, so other threads can interleave
        // between samples.
        while(true) {
            synchronized(lock) {
                if (cursor.isBreakLoop()) {
                    break;
                }
                
                if (this.cursor.isAtEnd()) {
                    results.setHitEnd(true);
                    break;
                }
            
                chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
                chunkHeaderValues[0] = (this.cursor.isCurrentAudio() ? 8 : 9);
                chunkHeaderValues[3] = getFirstByte(this.cursor);
                sample = this.cursor.getSample();
                sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
                timecode = chunkHeaderValues[2] & 0xffffffffL;
                
                // Only type 9 is handled. Audio samples fall to default but still advance the
                // cursor, so they never count toward videoPackets.
                switch(chunkHeaderValues[0]) {
                    case 9: // video only
                        if (!stream.isReceiveVideo())
                            break;
                        
                        // Without the absolute flag, every message here carries a zero delta, so
                        // frames sent by this method add no playback time.
                        boolean sendABSVideo = cursor.isSendAbsVideoTC();
                        
                        if (sendABSVideo) {
                            chunkHeaderValues[2] = (int)(forceKeyFrameTC + cursor.getStartTCOffset());
                            timecode = forceKeyFrameTC;
                            cursor.setSendAbsVideoTC(false);
                        }
                        else
                            chunkHeaderValues[2] = 0;

                        // The sample's own time becomes the base for the next delta in
                        // writePackets, even though the header just sent a zero delta.
                        cursor.setLastVideoTC(timecode);
                        cursor.incVideoPacketCount();
                                                
                        if (clearTimecodes)
                            chunkHeaderValues[2] = 0;

                        // The opening enhanced command 87 with value 0 goes out only before the
                        // first video message, and only if the client passes the version test and
                        // the flag was set.
                        if (!sentFirstVideo) {
                            if (enhancedSeek && sendEnhancedSeek)
                                totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendABSVideo, stream, outStream, chunkObjVideo, byteCounters, chunkSize);
                            sentFirstVideo = true;
                        }
                        
                        if (sampleDesc != cursor.getVideoSampleDesc()) {
                            this.sendVideoTrakData(chunkHeaderValues[2], sendABSVideo, stream, outStream, chunkObjVideo, cursor, control, results, byteCounters, clearTimecodes, sampleDesc);
                            cursor.setVideoSampleDesc(sampleDesc);
                        }

                        int videoSize = directOutput(chunkHeaderValues, sample, sendABSVideo, stream.getSrc(), outStream, chunkObjVideo, chunkWorkBuffer, chunkSize, this.cursor);
                        totalSize += videoSize;
                        results.incVideoPackets();
                        results.setLastTC(timecode);
                        byteCounters[2] += videoSize;
                        byteCounters[3]++;
                        videoPackets++;
                        break;
                        
                    default:
                        break;
                        
                }

                // Advances before the stop checks, so the next call starts after the last sample
                // handled.
                this.cursor.moveNextSample();

                // Any seekTarget other than 4 stops once a single video message is out.
                if (seekTarget != 4) {
                    if (videoPackets > 0)
                        break;
                }
                else if (this.cursor.getVideoSample() >= seekStartSample) {
                    break;
                }
            }
        }

        // Closes the bracket opened before the first frame, with value 1 and timestamp 0.
        if (sentFirstVideo && enhancedSeek && sendEnhancedSeek) 
            totalSize += writeEnhancedCmd(87, 1, 0, false, stream, outStream, chunkObjVideo, byteCounters, chunkSize);

        results.setTotalSize(totalSize);                            
        return totalSize;
    }

    /**
     * Needs a client whose testFlashVersion against {9, 0, 0, 0} returns zero or more; a stream
     * without a client is never capable.
     */
    private boolean isEnhancedSeekCapable(IMediaStream stream) {
		IClient client = stream.getClient();
		if (client != null) {
		    int[] fmsVersion = {9, 0, 0, 0};
			if (client.testFlashVersion(fmsVersion) >= 0)
			    return true;
		}
		return false;
	}

	/**
	 * Prefers the description recorded in the read-ahead block and falls back to the cursor's own
	 * value only when no block holds the sample. Either way, the lookup may block while a read
	 * completes.
	 */
	private long getSampleDesc(H264Cursor fileCursor, long sample, int packetType) {
	    H264ReadAheadPacket readAheadPacket;
	    long sampleDesc = 0;
        
        // directOutput repeats this lookup for the same sample and is then served from
        // currReadAhead without new I/O.
        readAheadPacket = getReadAheadPacket(packetType, sample);
        if (readAheadPacket != null)
            sampleDesc = readAheadPacket.getSampleDesc();
        else 
            sampleDesc = fileCursor.getSampleDesc();
        
        return sampleDesc;
    }
	
    /**
     * Writes a two-byte video message holding the command byte and the low byte of extraCtrl. When
     * the output stream implements IFasterByteArrayWriteControl, the write is bracketed by
     * writeControl calls with mode 1 for extraCtrl 0 and 2 otherwise. With no client, nothing is
     * written and 0 is returned.
     */
    private int writeEnhancedCmd(int enhancedCmd, int extraCtrl, int timecode, boolean doSendABSVideo, IMediaStream stream, OutputStream outStream, AMFObj chunkObjVideo, long[] byteCounters, int chunkSize) {
        
        IClient client = stream.getClient();
        if (client == null)
            return 0;

        int outVal = 0;
        // Any other OutputStream gets the message without the bracketing calls.
        IFasterByteArrayWriteControl direct = outStream instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)outStream : null;
        
        try {
            // Starting the bracket before the message and ending it after keeps the whole message
            // inside it; an exception skips the closing call.
            if (direct != null)
	            direct.writeControl(stream.getSrc(), true, extraCtrl == 0 ? 1 : 2, null);
            
            int[] packetInfo = new int[5];
            packetInfo[1] = 0;
            packetInfo[2] = timecode;
            packetInfo[0] = 9;
	        
            // A fresh array per call, since directOutputBuf reads its payload from outData rather
            // than from the work buffer.
            byte[] packetData = new byte[2];
            packetData[0] = (byte)enhancedCmd;
            packetData[1] = (byte)(extraCtrl&0xff);
            packetInfo[1] = packetData.length;

            int cmdSize = directOutputBuf(packetInfo, doSendABSVideo, stream.getSrc(), outStream, chunkObjVideo, chunkWorkBuffer, chunkSize, packetData);
            outVal += cmdSize;
            byteCounters[2] += cmdSize;
            byteCounters[3]++;
            
            if (direct != null)
	            direct.writeControl(stream.getSrc(), false, extraCtrl == 0 ? 1 : 2, null);
        }
        catch(Exception ex) {
    	    WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.enhancedCmd: "+ex.toString());
        }
        
        return outVal;
    }

    /**
     * Writes a five-byte end-of-sequence video message for type 9 and returns 0 for any other
     * type. The avcC record only sizes packetData, because packetInfo[1] is 5 and only five bytes
     * go out. container must be open, since it is dereferenced without a check.
     */
    public int sendZeroLengthPacket(int type, int timecode, boolean doSendABSVideo, IMediaStream stream, OutputStream outStream,
                                    AMFObj optr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] byteCounters, 
                                    boolean clearTimecodes) {
        
        int outVal = 0;

        switch(type) {
            case 9:
                byte[] avccData = null;
                QTAtommoov moovAtom = container.getMoovAtom();
                if (moovAtom != null) {
                    QTAtomtrak videoTrak = moovAtom.getVideoTrack();
                    if (videoTrak != null) {
                        QTAtommdia mdia = videoTrak.getMdiaAtom();
                        if (mdia != null) {
                            QTAtomminf minfAtom = mdia.getMinfAtom();
                            if (minfAtom != null) {
                                QTAtomstbl stbl = minfAtom.getStblAtom();
                                if (stbl != null) {
                                    long sampleDesc = cursor.getVideoSampleDesc();
                                    // A negative description index falls back to the first entry.
                                    if (sampleDesc < 0)
                                        sampleDesc = 0;
                                    AVCCData avccRecord = stbl.getAVCCData((int)sampleDesc);
                                    if (avccRecord != null) {
                                        avccData = avccRecord.getAvccBytes();
                                    }
                                }
                            }
                        }
                    }
                }

                int chunkSize = cursor.getWriteControl().getChunkSize();
                checkWorkBuffer(chunkSize);
	            
                // The array is sized for the avcC bytes too, although only the first five bytes
                // are written here.
                byte[] packetData = new byte[5 + (avccData == null ? 0 : avccData.length)];
                
                int[] packetInfo = new int[5];
                packetInfo[1] = 0;
                packetInfo[2] = timecode;
                packetInfo[0] = 9;
                // AVC key frame, end of sequence
                packetData[0] = 0x17;
                packetData[1] = 2;
                packetData[2] = 0;
                packetData[3] = 0;
                packetData[4] = 0;
                // With a 5-byte message and any chunk size of 5 or more, the payload goes out in a
                // single chunk.
                packetInfo[1] = 5;
                int packetSize = directOutputBuf(packetInfo, doSendABSVideo, stream.getSrc(), outStream, optr, chunkWorkBuffer, chunkSize, packetData);
                outVal += packetSize;
                byteCounters[2] += packetSize;
                byteCounters[3]++;
                
                break;

            default:
                break;
                
        }
        return outVal;
    }
	
    /**
     * Sends, in order: an optional enhanced 82/0, a five-byte end-of-sequence message, an optional
     * enhanced 82/1, and then the sequence header for the given sample description, sent twice
     * when enhanced seek is on. All messages carry the same timestamp and absolute flag. Without
     * an avcC record, only the first three are sent.
     */
    public int sendVideoTrakData(int timecode, boolean doSendABSVideo, IMediaStream stream, OutputStream outStream, AMFObj optr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] byteCounters, boolean clearTimecodes, long sampleDesc) {
    	int outVal = 0;
        // Clearing the flag here means only the first description change after startPlayback gets
        // the enhanced commands and the doubled header.
        boolean sendEnhancedSeek = this.doSendEnhanceSeek;
        
        this.doSendEnhanceSeek = false;
        
        byte[] avccData = null;
        QTAtommoov moovAtom = container.getMoovAtom();
        if (moovAtom != null) {
            QTAtomtrak videoTrak = moovAtom.getVideoTrack();
            if (videoTrak != null) {
                QTAtommdia mdia = videoTrak.getMdiaAtom();
                if (mdia != null) {
                    QTAtomminf minfAtom = mdia.getMinfAtom();
                    if (minfAtom != null) {
                        QTAtomstbl stbl = minfAtom.getStblAtom();
                        if (stbl != null) {
                            AVCCData avccRecord = stbl.getAVCCData((int)sampleDesc);
                            if (avccRecord != null) {
                                avccData = avccRecord.getAvccBytes();
                            }
                        }
                    }
                }
            }
        }

        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);
	
        // Allocated for the larger of the two messages and reused: first only bytes 0-4 are sent,
        // then bytes 0-4 are rewritten and followed by the avcC bytes.
        byte[] packetData = new byte[5 + (avccData == null ? 0 : avccData.length)];

        // The enhanced bracket surrounds only the end-of-sequence message; the sequence header
        // goes out after it closes.
        if (sendEnhancedSeek) 
            outVal += writeEnhancedCmd(82, 0, timecode, doSendABSVideo, stream, outStream, optr, byteCounters, chunkSize);
            
        int[] packetInfo = new int[5];
        packetInfo[1] = 0;
        packetInfo[2] = timecode;
        packetInfo[0] = 9;
        // AVC key frame, end of sequence
        packetData[0] = 0x17;
        packetData[1] = 2;
        packetData[2] = 0;
        packetData[3] = 0;
        packetData[4] = 0;
        packetInfo[1] = 5;
        // optr tracks the last size, type and time sent on this channel, so this and the next
        // message may get shorter headers.
        int packetSize = directOutputBuf(packetInfo, doSendABSVideo, stream.getSrc(), outStream, optr, chunkWorkBuffer, chunkSize, packetData);
        outVal += packetSize;
        byteCounters[2] += packetSize;
        byteCounters[3]++;

        if (sendEnhancedSeek) 
            outVal += writeEnhancedCmd(82, 1, timecode, doSendABSVideo, stream, outStream, optr, byteCounters, chunkSize);

        // Byte 1 changes from 2 to 0 to mark a sequence header; for example, a 40-byte avcC record
        // makes a 45-byte message.
        if (avccData != null) {
            // AVC key frame, sequence header
            packetData[0] = 0x17;
            packetData[1] = 0;
            packetData[2] = 0;
            packetData[3] = 0;
            packetData[4] = 0;
            System.arraycopy(avccData, 0, packetData, 5, avccData.length);
            packetInfo[1] = 5 + avccData.length;
            
            // Writes the same header once, or twice when enhanced seek is on; each copy is counted
            // in the video slots.
            for(int i=0;i<(sendEnhancedSeek ? 2 : 1);i++) { 
                packetSize = directOutputBuf(packetInfo, doSendABSVideo, stream.getSrc(), outStream, optr, chunkWorkBuffer, chunkSize, packetData);
                outVal += packetSize;
                byteCounters[2] += packetSize;
                byteCounters[3]++;
            }
        }
        
        return outVal;
    }
    
    /**
     * Sends the audio config for the given sample description as 0xAF, 0x00 and then the spec
     * bytes from the esds entry. A 2-byte spec makes a 4-byte message. Nothing is sent when no
     * esds data exists, for example for MP3 tracks.
     */
    public int sendAudioTrakData(int timecode, boolean doSendABSAudio, IMediaStream stream, OutputStream outStream, AMFObj optr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] byteCounters, boolean clearTimecodes, long sampleDesc) {
        int outVal = 0;

        byte[] audioSpecData = null;
        QTAtommoov moovAtom = container.getMoovAtom();
        if (moovAtom != null) {
            QTAtomtrak audioTrak = moovAtom.getAudioTrack();
            if (audioTrak != null) {
                QTAtommdia mdia = audioTrak.getMdiaAtom();
                if (mdia != null) {
                    QTAtomminf minfAtom = mdia.getMinfAtom();
                    if (minfAtom != null) {
                        QTAtomstbl stbl = minfAtom.getStblAtom();
                        if (stbl != null) {
                            ESDSData esdsData = stbl.getESDSData((int)sampleDesc);
                            if (esdsData != null) {
                                audioSpecData = esdsData.specData;
                            }
                        }
                    }
                }
            }
        }
        
        // Without spec data, no chunk is written and the work buffer is left as it is.
        if (audioSpecData != null) {
            int chunkSize = cursor.getWriteControl().getChunkSize();
            checkWorkBuffer(chunkSize);

            int[] packetInfo = new int[5];
            packetInfo[1] = 0;
            packetInfo[2] = timecode;
            packetInfo[0] = 8;
            // Sized for the two leading bytes plus the spec, and sent whole through
            // directOutputBuf.
            byte[] packetData = new byte[audioSpecData.length+2];
            packetData[0] = (byte) 0xAF;
            packetData[1] = 0x00;
            System.arraycopy(audioSpecData, 0, packetData, 2, audioSpecData.length);
            packetInfo[1] = packetData.length;
            int packetSize = directOutputBuf(packetInfo, doSendABSAudio, stream.getSrc(), outStream, optr, chunkWorkBuffer, chunkSize, packetData);
            outVal += packetSize;
            byteCounters[0] += packetSize;
            byteCounters[1]++;
        }

        return outVal;
    }
    
    /**
     * Writes one sample as a chunked message. workBuffer holds the header: [0] chunk stream id and
     * form bits, [1-3] timestamp, [4-6] message length, [7] type and [8-11] stream id, low byte
     * first. Only the parts that changed since the last message on optr are sent. The payload
     * comes from the read-ahead block for flvOffset, which is the sample index passed in by the
     * callers.
     */
    private int directOutput(int[] chunkHeaderValues, long flvOffset, boolean doSendAbsoluteTimestamp, int streamId, OutputStream outStream, AMFObj optr, byte[] workBuffer, int chunkSize, H264Cursor cursor) {
    	int outVal = 0;
    	try {
	        long timecode = chunkHeaderValues[2]&0xffffffffL;
	        int type = chunkHeaderValues[0];
	        
	        H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, flvOffset);
	        // A sample not found in any read-ahead block gets size 0, so only its codec header
	        // bytes are sent.
	        int packetSize = 0;
	        if (readAheadPacket != null)
	            packetSize = (int)readAheadPacket.getSize();
	        
	        chunkHeaderValues[1] = packetSize;
	        
	        // Video always carries 5 codec header bytes: the first byte, 1 and a 24-bit
	        // composition offset. Audio carries audioExtraSize bytes.
	        int hdrExtraSize = 5;
	        if (type == 8)
	            hdrExtraSize = audioExtraSize;
	        
	        // The message length counts the codec header; for example, a 1200-byte video sample is
	        // a 1205-byte message.
	        int messageSize = packetSize + hdrExtraSize;
	    	
	    	// write output stream ID
	    	int subChannel = optr.getId();
	    	// A channel's first message, or an absolute timestamp, forces the full header with
	    	// stream id, length, type and time.
	    	boolean doWrite = optr.isNew() | doSendAbsoluteTimestamp;
	    	optr.setNew(false);
	      	// workOffset counts header bytes including the basic byte. Because this method always
	      	// writes the timestamp, it ends at 4 (time only), 8 (plus length and type) or 12 (plus
	      	// stream id).
	      	int workOffset = 1;
	        workBuffer[0] = (byte)(0xff&subChannel);
	    	
	    	// Writing the stream id sets doWrite, which also forces the length and type, so a
	    	// 12-byte header is always complete.
	    	if (doWrite || optr.getSrc() != streamId) {
	       		workBuffer[8] = (byte)(0xff&( streamId));
	       		workBuffer[9] = (byte)(0xff&(
	       			streamId >> 8));
	       		
	       		workBuffer[10] = (byte)(0xff&(
	       			streamId >> 16));
	       		workBuffer[11] = (byte)(0xff&(
	       			streamId >> 24));
	       
	       		optr.setSrc(streamId);
	       		workOffset += 4;
	    		doWrite = true;
	    	}
	    
	    	// For example, consecutive 1205-byte video messages on the same stream need only a
	    	// 4-byte header after the first.
	    	if (doWrite || optr.getSize() != messageSize || optr.getType() != type) {
	            workBuffer[4] = (byte)(0xff&( messageSize >> 16));
	            workBuffer[5] = (byte)(0xff&( messageSize >> 8));
	            workBuffer[6] = (byte)(0xff&( messageSize));
	            workBuffer[7] = (byte)type;
	        
	        	optr.setSize(messageSize);
	    		optr.setType(type);
	            workOffset += 4;
	    		doWrite = true;
	        }
	        
	    	// Times at or above 16777215 ms put 0xFFFFFF in the 3-byte field and send the full
	    	// 32-bit time right after the header; for example, 20000000 ms becomes FF FF FF plus
	    	// 01 31 2D 00.
	    	int extendedTimecodeSize = 0;
	    	
	    	// the timestamp is always written
    		if (timecode >= ((1<<24)-1)) {
                // overflow condition
                workBuffer[1] = -1;
          		workBuffer[2] = -1;
           		workBuffer[3] = -1;
           		extendedTimecodeSize = 4;
           	}
           	else {
           		workBuffer[1] = (byte)(0xffL&(timecode >> 16));
          		workBuffer[2] = (byte)(0xffL&(timecode >> 8));
           		workBuffer[3] = (byte)(0xffL&( timecode));
           	}
           	// Stored so the next message on this channel, sent by directOutputBuf, can decide
           	// whether it must resend the time.
           	optr.setTimecode(timecode);
           	
           	workOffset += 3;
	        
	    	// Chunk stream ids of 64 and above take a 2- or 3-byte basic header. The low bits of
	    	// the first byte are 0 for the 2-byte form and 1 for the 3-byte form, followed by
	    	// id-64, low byte first. For example, id 100 with a 4-byte header writes 0x80, 36.
	    	if (subChannel >= 64) { // complicated case
	    		int regValue = subChannel - 64;
	    		// regValue above 255 needs the second id byte; for example, id 400 gives regValue
	    		// 336, written as 80 then 1.
	    		int channelIdSize = (regValue > 255) ? 3 : 2;
	    		byte[] chunkStreamIdBuffer = new byte[channelIdSize];
	    		
	    		// The top two bits encode which header parts follow: 0xC0 for none, 0x80 for time
	    		// only, 0x40 for time, length and type, and 0x00 for all of them.
	    		switch(workOffset) {
	    			case 1:
	    				chunkStreamIdBuffer[0] = (byte)(0xC0 + (channelIdSize - 2));
	    				break;
	    			case 4:
	    				chunkStreamIdBuffer[0] = (byte)(0x80 + (channelIdSize - 2));
	    				break;
	    			case 8:
	    				chunkStreamIdBuffer[0] = (byte)(0x40 + (channelIdSize - 2));
	    				break;
	    			case 12:
	    				chunkStreamIdBuffer[0] = (byte)(0x00 + (channelIdSize - 2));
	    				break;
	    			default:
	    				break;
	    		}
            
	    		chunkStreamIdBuffer[1] = (byte)(0xff&(regValue));    						
	    		if (channelIdSize == 3)
	    			chunkStreamIdBuffer[2] = (byte)(0xff&(regValue >> 8));
	
	    		outStream.write(chunkStreamIdBuffer, 0, channelIdSize);
	    		outStream.write(workBuffer, 1, workOffset-1);
	       
	    		// workBuffer[0] is replaced by the multi-byte id, so the header parts are written
	    		// from index 1 onward.
	    		outVal += workOffset + 1;
	    	}
	    	else {
		    	// For ids below 64, the form bits are ORed into the id byte itself. A 12-byte
		    	// header needs no bits, because the id's top two bits are already 0.
		    	switch(workOffset) {
	    			case 1:
	    				workBuffer[0] |= 0xC0;
	    				break;
	    			case 4:
	    				workBuffer[0] |= 0x80;
	    				break;
	    			case 8:
	    				workBuffer[0] |= 0x40;
	    				break;
	    			default:
	    				break;
		    	}
	    		
	    		// The header leaves the buffer here, before workBuffer is reused below for the
	    		// extended time and the codec header; reordering these writes would corrupt the
	    		// header.
	    		outStream.write(workBuffer, 0, workOffset);
	    		
	    		outVal += workOffset;
	    	}
	    
	    	// The extended time follows this first header and every continuation header below.
	    	if (extendedTimecodeSize > 0) { // write the extended timecode if necessary
	            workBuffer[0] = (byte)(0xffL&(timecode >> 24));
	    		workBuffer[1] = (byte)(0xffL&(timecode >> 16));
	    		workBuffer[2] = (byte)(0xffL&(timecode >> 8));
	    		workBuffer[3] = (byte)(0xffL&(timecode));
	    		outStream.write(workBuffer, 0, 4);
	    		outVal += 4;
	    	}
	    	
	        // write the codec header and the data
	        if (messageSize > 0) {
	            // bytesRemaining is the whole message, codec header included. The first chunk
	            // holds the codec header plus chunkSize minus that header size in sample bytes;
	            // later chunks hold up to chunkSize sample bytes each.
	            int bytesRemaining = messageSize;
	            int bytesSent = 0;
	            boolean sentFirstPacketChunk = false; 
	            byte[] directData = null;
	            int directDataPos = 0;
	            
                if (readAheadPacket != null) {
                    directData = readAheadPacket.getBuffer();
                    directDataPos = readAheadPacket.boffset; 
                }

                do {
	                // Continuation chunks get a basic header with form bits 0xC0, so the receiver
	                // reuses the length, type and time from the first chunk.
	                if (bytesSent > 0) { // continuation chunk header
	                	if (subChannel >= 64) {
		                    int regValue = subChannel - 64;
		                    int channelIdSize = (regValue > 255) ? 3 : 2;
		                    workBuffer[0] = (byte)(0xC0 + (channelIdSize - 2));
		                    workBuffer[1] = (byte)(0xff&(regValue));
		                    if (channelIdSize == 3)
		                        workBuffer[2] = (byte)(0xff&(regValue >> 8));
		                    
	                		outStream.write(workBuffer, 0, channelIdSize);
	                		outVal += channelIdSize;
	                	}
	                	else {
		                    workBuffer[0] = (byte)((subChannel&0xff | 0xC0));
	                		outStream.write(workBuffer, 0, 1);
	                		outVal++;
	                	}
	                	
	        	        // extended timecode 
	        	        if (extendedTimecodeSize > 0) {
	        	            workBuffer[0] = (byte)(0xffL&(timecode >> 24));
	        	    		workBuffer[1] = (byte)(0xffL&(timecode >> 16));
	        	    		workBuffer[2] = (byte)(0xffL&(timecode >> 8));
	        	    		workBuffer[3] = (byte)(0xffL&(timecode));
	        		    	outStream.write(workBuffer, 0, 4);
	        		    	outVal += 4;
	        		    }
	        	    }
	                
	                // For example messageSize = 10005 with chunkSize 4096 gives pieces of 4096, 4096 and
	                // 1813.
	                int bytesToWrite = chunkSize;
	                if (bytesToWrite > bytesRemaining-bytesSent)
	                	bytesToWrite = bytesRemaining-bytesSent;
	
	                try {
			            // The codec header is built from the cursor's current sample, so this must
			            // run before the cursor advances. Audio writes only audioExtraSize bytes,
			            // so for MP3 only the first byte goes out.
			            if (!sentFirstPacketChunk) {
			                // codec header in front of the payload
			                workBuffer[0] = getFirstByte(cursor);
			                workBuffer[1] = 1;
			                
			               	// Video bytes 2-4 carry the cursor's composition offset in
			               	// milliseconds, big-endian; for example, 66 gives 00 00 42.
			               	if (!cursor.isCurrentAudio()) {
			               	    int cttsTimecode = cursor.getCTTSMillis();
			                    workBuffer[2] = (byte)((cttsTimecode >> 16) & 0xff);
			                    workBuffer[3] = (byte)((cttsTimecode >> 8) & 0xff);
			                    workBuffer[4] = (byte)((cttsTimecode >> 0) & 0xff);
			                }

			            	outStream.write(workBuffer, 0, hdrExtraSize);
			            }
			            
			            // Without a read-ahead block only the codec header is written. The counts
			            // below still add the full chunk sizes.
			            if (directData != null) {
			            	int skip = 0;
			            	if (!sentFirstPacketChunk)
			            		skip = bytesToWrite-hdrExtraSize;
			            	else
			            		skip = bytesToWrite;
			            	outStream.write(directData, directDataPos, skip);
		                    directDataPos += skip;
	                    }

	                    sentFirstPacketChunk = true;
	                }
	                catch (Exception ex) {
	                	WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.directOutput: Problem reading input file: "+ex.toString());
	                	ex.printStackTrace();
	                }
	                
	                // Bytes are counted even if the write above threw, so the loop always ends
	                // once bytesSent reaches messageSize.
	                outVal += bytesToWrite;
	                bytesSent += bytesToWrite;
	            }
	            while (bytesSent != bytesRemaining);
	        }
    	}
    	catch(Exception ex) {
    	    WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.directOutput: "+ex.toString());
    	    ex.printStackTrace();
    	}
        return outVal;
    }

    /**
     * Same chunk framing as directOutput, but the payload comes from outData and the length from
     * chunkHeaderValues[1], with no codec header added. The timestamp is resent only when it
     * changed, so the header can shrink to a single byte.
     */
    private int directOutputBuf(int[] chunkHeaderValues, boolean doSendAbsoluteTimestamp, int streamId, OutputStream outStream, AMFObj optr, byte[] workBuffer, int chunkSize, byte[] outData) {
        int outVal = 0;
        try {
            long timecode = chunkHeaderValues[2]&0xffffffffL;
            int packetSize = chunkHeaderValues[1];
            int type = chunkHeaderValues[0];
            
            int subChannel = optr.getId();
            // As in directOutput, a new channel or an absolute time forces the full 12-byte
            // header.
            boolean doWrite = optr.isNew() | doSendAbsoluteTimestamp;
            optr.setNew(false);
            int workOffset = 1;
            workBuffer[0] = (byte)(0xff&subChannel);
            
            if (doWrite || optr.getSrc() != streamId) {
                workBuffer[8] = (byte)(0xff&( streamId));
                workBuffer[9] = (byte)(0xff&(
                    streamId >> 8));
                
                workBuffer[10] = (byte)(0xff&(
                    streamId >> 16));
                workBuffer[11] = (byte)(0xff&(
                    streamId >> 24));
            
                optr.setSrc(streamId);
                workOffset += 4;
                doWrite = true;
            }
        
            // Unlike directOutput, this method uses chunkHeaderValues[1] unchanged as the message
            // length.
            if (doWrite || optr.getSize() != packetSize || optr.getType() != type) {
                workBuffer[4] = (byte)(0xff&( packetSize >> 16));
                workBuffer[5] = (byte)(0xff&( packetSize >> 8));
                workBuffer[6] = (byte)(0xff&( packetSize));
                workBuffer[7] = (byte)type;
            
                optr.setSize(packetSize);
                optr.setType(type);
                workOffset += 4;
                doWrite = true;
            }
            
            int extendedTimecodeSize = 0;
            
            // For example, a second identical 5-byte message at the same time on the same channel
            // needs only the 1-byte 0xC0 form header.
            if (doWrite || optr.getTimecode() != timecode) {
                if (timecode >= ((1<<24)-1)) {
                    // overflow condition
                    workBuffer[1] = -1;
                    workBuffer[2] = -1;
                    workBuffer[3] = -1;
                    extendedTimecodeSize = 4;
                }
                else {
                    workBuffer[1] = (byte)(0xffL&(timecode >> 16));
                    workBuffer[2] = (byte)(0xffL&(timecode >> 8));
                    workBuffer[3] = (byte)(0xffL&( timecode));
                }
                optr.setTimecode(timecode);
               
                workOffset += 3;
            }
            
            // The same multi-byte id and form-bit encoding as in directOutput, here with all four
            // form values reachable.
            if (subChannel >= 64) { // complicated case
                int regValue = subChannel - 64;
                int channelIdSize = (regValue > 255) ? 3 : 2;
                byte[] chunkStreamIdBuffer = new byte[channelIdSize];
                
                switch(workOffset) {
                    case 1:
                        chunkStreamIdBuffer[0] = (byte)(0xC0 + (channelIdSize - 2));
                        break;
                    case 4:
                        chunkStreamIdBuffer[0] = (byte)(0x80 + (channelIdSize - 2));
                        break;
                    case 8:
                        chunkStreamIdBuffer[0] = (byte)(0x40 + (channelIdSize - 2));
                        break;
                    case 12:
                        chunkStreamIdBuffer[0] = (byte)(0x00 + (channelIdSize - 2));
                        break;
                    default:
                        break;
                }
            
                chunkStreamIdBuffer[1] = (byte)(0xff&(regValue));                           
                if (channelIdSize == 3)
                    chunkStreamIdBuffer[2] = (byte)(0xff&(regValue >> 8));
    
                outStream.write(chunkStreamIdBuffer, 0, channelIdSize);
                outStream.write(workBuffer, 1, workOffset-1);
           
                outVal += workOffset + 1;
            }
            else {
                switch(workOffset) {
                    case 1:
                        workBuffer[0] |= 0xC0;
                        break;
                    case 4:
                        workBuffer[0] |= 0x80;
                        break;
                    case 8:
                        workBuffer[0] |= 0x40;
                        break;
                    default:
                        break;
                }
                   
                outStream.write(workBuffer, 0, workOffset);
                outVal += workOffset;
            }
        
            if (extendedTimecodeSize > 0) { // write the extended timecode if necessary
                workBuffer[0] = (byte)(0xffL&(timecode >> 24));
                workBuffer[1] = (byte)(0xffL&(timecode >> 16));
                workBuffer[2] = (byte)(0xffL&(timecode >> 8));
                workBuffer[3] = (byte)(0xffL&(timecode));
                outStream.write(workBuffer, 0, 4);
                outVal += 4;
            }
            
            // write the data
            if (packetSize > 0) {
                // outData must hold at least packetSize bytes, since the chunks are copied from it
                // at offset bytesSent.
                int bytesRemaining = packetSize;
                int bytesSent = 0;
                
                do {
                    if (bytesSent > 0) { // continuation chunk header
                        if (subChannel >= 64) {
                            int regValue = subChannel - 64;
                            int channelIdSize = (regValue > 255) ? 3 : 2;
                            workBuffer[0] = (byte)(0xC0 + (channelIdSize - 2));
                            workBuffer[1] = (byte)(0xff&(regValue));
                            if (channelIdSize == 3)
                                workBuffer[2] = (byte)(0xff&(regValue >> 8));
                            
                            outStream.write(workBuffer, 0, channelIdSize);
                            outVal += channelIdSize;
                        }
                        else {
                            workBuffer[0] = (byte)((subChannel&0xff | 0xC0));
                            outStream.write(workBuffer, 0, 1);
                            outVal++;
                        }
                        
                        // extended timecode 
                        if (extendedTimecodeSize > 0) {
                            workBuffer[0] = (byte)(0xffL&(timecode >> 24));
                            workBuffer[1] = (byte)(0xffL&(timecode >> 16));
                            workBuffer[2] = (byte)(0xffL&(timecode >> 8));
                            workBuffer[3] = (byte)(0xffL&(timecode));
                            outStream.write(workBuffer, 0, 4);
                            outVal += 4;
                        }
                    }
                    
                    int bytesToWrite = chunkSize;
                    if (bytesToWrite > bytesRemaining-bytesSent)
                        bytesToWrite = bytesRemaining-bytesSent;
    
                    try {
                        // A failed write is logged and its bytes are still counted, so the loop
                        // ends once all chunks have been attempted.
                        outStream.write(outData, bytesSent, bytesToWrite);
                    }
                    catch (Exception ex) {
                        WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.directOutputBuf: Problem reading input file: "+ex.toString());
                    }
                    
                    outVal += bytesToWrite;
                    bytesSent += bytesToWrite;
                }
                while (bytesSent != bytesRemaining);
            }
        }
        catch(Exception ex) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.directOutputBuf: "+ex.toString());
            ex.printStackTrace();
        }
        return outVal;
    }
    
    /**
     * Walks every sample with a separate size cursor, logging any whose size is 0 or less or at
     * least chunkSize, and then logs the total count. The playback cursor is untouched. A file
     * must be open.
     */
    public void debugPackets(int chunkSize) {
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
        QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack();
        QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack();
        // TYPE_SIZES makes getSize meaningful on this cursor, while the playback cursor is built
        // with TYPE_TIMECODES.
        H264Cursor debugCursor = new H264Cursor(videoTrack, audioTrack, QTMediaCursor.TYPE_SIZES);
        int packetCounter = 0;
        while (true) {        
            int packetSize = (int)debugCursor.getSize();
            debugCursor.getTimeMillis();

            // Only the size test logs; the getTimeMillis result above is not used.
            if (packetSize <= 0 || packetSize >= chunkSize)
        		logger.info("packet: "+packetSize+":"+chunkSize);
            
            packetCounter++;
            debugCursor.moveNextSample();
            // The end check comes after the first move, so the first sample is always inspected
            // and counted.
            if (debugCursor.isAtEnd()) {
                logger.info("***samplecount: "+packetCounter);
                break;
            }
        }   	    
    }

    /**
     * Plans and starts one read-ahead block. It starts from where prevReadAhead ended, or from the
     * playback cursor when prevReadAhead is null, and collects samples until their sizes sum past
     * readAheadSize. It returns null when nothing is left to read.
     */
    private H264ReadAheadRequest triggerNextReadAhead(H264ReadAheadRequest prevReadAhead) {
        
        H264ReadAheadRequest readAhead = null;
        QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack();
        QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack();
        if (cursorReadAhead == null) 
            cursorReadAhead = new H264Cursor(videoTrack, audioTrack);
        
        // A chained block picks up exactly where the previous one stopped, so consecutive blocks
        // never overlap or leave gaps.
        if (prevReadAhead != null) {
            cursorReadAhead.setCurrentPosition(prevReadAhead.getCursorPosition());
        }
        else {
            cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
        }
            
        // At the end of both tracks, no request is created and null is returned.
        if (!cursorReadAhead.isAtEnd()) {
        
            long packetSize = 0;
            long sampleDesc = 0;
            long cnt = 0;
            int type;
            long sample;
            long flvOffset;
   
            // Reuses the oldest cached request when caching has filled the list, clearing it
            // first.
            if (readAheadCache.size() > 0) {
                readAhead = readAheadCache.remove(0);
                readAhead.clear();
            }
            else
                readAhead = new H264ReadAheadRequest();

            readAhead.setFileStream(videoFileStream);
            readAhead.setReadAheadTrigger(readAheadTrigger);
            
            // Samples from both tracks are added in cursor order. For example, sizes 30000, 30000
            // and 10000 reach 70000 > 65536 after the third sample, so the block holds three
            // samples.
            while (true) {        
                packetSize = cursorReadAhead.getSize();
                type = (cursorReadAhead.isCurrentAudio() ? 8 : 9);
                sample = cursorReadAhead.getSample();
                sampleDesc = cursorReadAhead.getSampleDesc();
                flvOffset = cursorReadAhead.getFileLoc();
                readAhead.addPacket(type, sample, flvOffset, packetSize, sampleDesc);
                cnt += packetSize;
                cursorReadAhead.moveNextSample();
                // The sample that crosses the limit is included, so a single sample larger than
                // readAheadSize still gets its own block.
                if (cnt > readAheadSize)
                    break;
                if (cursorReadAhead.isAtEnd())
                    break;
            }
            
            // The end position is stored so the next chained block can resume from it.
            if (readAhead != null) {
                readAhead.setCursorPosition(cursorReadAhead.getCurrentPosition());
                // The read is handed to the vhost IO scheduler. Without a stream or its client
                // nothing runs it, and waitForComplete depends on the request's own behaviour.
                if (stream != null && stream.getClient() != null)
                    stream.getClient().getVHost().getIOScheduler().executeRaw(readAhead);
            }
        }

        return readAhead;
    }
    
    /**
     * Finds the loaded bytes for one sample by trying three sources in turn: the current block,
     * the prefetched block, and a new block started at the playback cursor. Each is waited on
     * before the lookup, so callers, which hold lock, can block on file I/O here. It returns null
     * when even a new block lacks the sample.
     */
    private H264ReadAheadPacket getReadAheadPacket(int type, long sample) {
        
        H264ReadAheadPacket packet = null;
        
        // A block that lacks the sample, for example after a seek, is released or cached, and the
        // search moves on.
        if (currReadAhead != null) {
            currReadAhead.waitForComplete();
            packet = currReadAhead.getReadAheadPacket(type, sample); 
            if (packet == null) {
                if (cacheReadAhead)
                    readAheadCache.add(currReadAhead);
                currReadAhead = null;
            }
        }
        
        // try the pending read-ahead next
        if (packet == null) {
            // The prefetched block is promoted to current even if it turns out not to hold the
            // sample, in which case it is released too.
            currReadAhead = nextReadAhead;
            nextReadAhead = null;
            if (currReadAhead != null) {
                currReadAhead.waitForComplete();
                packet = currReadAhead.getReadAheadPacket(type, sample); 
                if (packet == null) {
                    if (cacheReadAhead)
                        readAheadCache.add(currReadAhead);
                    currReadAhead = null;
                }
            }
        }

        // start a new read-ahead at the current cursor position
        if (packet == null) {
            // After a seek, both older blocks fail, and a fresh block is planned from the playback
            // cursor's new position.
            currReadAhead = triggerNextReadAhead(null);
            if (currReadAhead != null) {
                currReadAhead.waitForComplete();
                packet = currReadAhead.getReadAheadPacket(type, sample); 
                if (packet == null) {
                    if (cacheReadAhead)
                        readAheadCache.add(currReadAhead);
                    currReadAhead = null;
                }
            }
        }
        
        // Once a served packet is past the trigger, the next block is started from the end of the
        // current one, so its read can run while the rest of this block is sent.
        if (packet != null && nextReadAhead == null && packet.isAfterTrigger)
            nextReadAhead = triggerNextReadAhead(currReadAhead);
        
        return packet;
    }
    
    /**
     * Plays video faster or slower, forward or backward. A frame is sent only when enough scaled
     * time has passed since the last one sent, and P and D frames are gated by flags kept on the
     * playlist cursor. Audio samples are stepped over, and data messages always carry adjusted
     * absolute times.
     */
    public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj chunkObjAudio, AMFObj chunkObjVideo, AMFObj chunkObjData, 
			PlaylistCursor cursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean clearTimecodes) {
        
        int totalSize = 0;
        
        double multiplier = fastPlaySettings.getMultiplier();
        int dir = fastPlaySettings.getDirection();
        // One output frame every timeInterval ms; for example, 10 fps gives 100. An fps of 0
        // yields Long.MAX_VALUE, so with a multiplier above 1 the timing test never passes.
        long timeInterval = Math.round(1000.0d/fastPlaySettings.getFps());
        long tmpStartTC = fastPlaySettings.getStartTC();
        
        videoFileStream.setDirecton(dir);	

        // Backward play clears both flags, and only forward play sets them again, so in reverse,
        // frame types 2 and 3 get through only by the key-frame rule below.
        if (dir < 0) {
            cursor.setVideoCanDFrame(false);
            cursor.setVideoCanPFrame(false);
        }
        
        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        // Unlike writePackets, there is no sample-count limit: until a video frame is sent, the
        // loop runs to the end of the file or to a break.
        boolean sentVideo = false;
        int keyFrames = 0;
        long maxTimecode = control.getMaxTC();

        while(true) {
	        synchronized(lock) {
	        	
	        	if (cursor.isBreakLoop()) {
					break;
				}
	        	if (this.cursor.isAtEnd()) {
	        		results.setHitEnd(true);
	        		break;
	        	}
        	
	    		// Same per-sample preparation as writePackets, including priming the read-ahead
	    		// block through getSampleDesc.
	    		chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
	    		chunkHeaderValues[0] = (this.cursor.isCurrentAudio() ? 8 : 9);
	    		chunkHeaderValues[3] = getFirstByte(this.cursor);
		        long sample = this.cursor.getSample();
		        long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
		        long timecode = chunkHeaderValues[2] & 0xffffffffL;
	            
	            switch(chunkHeaderValues[0]) {
                    case 9: // video
                        // Frame type 1 is a key frame, as in writePackets. 2 and 3 are checked
                        // against the P and D flags below.
                        int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
                        // need to wait for first I Frame
                        if (cursor.isWaitForKeyFrame()) {
                            if (frameType != 1) 
                                break;
                            cursor.setWaitForKeyFrame(false);
                        }
                        
                        boolean canSend = true;
                        // An absolute frame is always sent. It also resets lastVideoFastTC to its
                        // time, which becomes the base for the scaled deltas that follow.
                        boolean sendABSVideo = cursor.isSendAbsVideoTC();

                        if (sendABSVideo) {
                            long forcedVideoTimecode = cursor.getForceVideoTC();
                            if (forcedVideoTimecode >= 0) {
                                chunkHeaderValues[2] = (int)(forcedVideoTimecode + cursor.getStartTCOffset());
                                timecode = forcedVideoTimecode;
                            }
                            else
                                chunkHeaderValues[2] += cursor.getStartTCOffset();

                            if (chunkHeaderValues[2] < 0) // skip any packets prior to start
                                break;
                            
                            cursor.setForceVideoTC(-1);
                            cursor.setSendAbsVideoTC(false);
                            cursor.setLastVideoFastTC(timecode);
                        }
                        else {
                            // delta is the scaled time since startTC minus the output time already
                            // emitted. For example, with multiplier 4, start 0 and nothing
                            // emitted, a frame at 420 gives 105; a frame at 433 then gives 108 -
                            // 105 = 3.
                            long delta = cursor.getLastVideoFastTC() - tmpStartTC;
                            long tscheck = Math.round(Math.abs(tmpStartTC-timecode)/multiplier);
                            delta = tscheck - delta; 
                            
                            // With a 100 ms interval, a delta above 97 passes, so in the example
                            // 105 is sent and 3 is skipped. A multiplier of 1 or less sends every
                            // frame.
                            canSend = (multiplier <= 1.0 || delta > timeInterval-3);
                            // The type-2 check needs canSend still true. The type-3 check is tried
                            // only when the type-2 branch did not apply.
                            if (canSend && frameType == 2 && !cursor.isVideoCanPFrame())
                                canSend = false;
                            else if (frameType == 3 && !cursor.isVideoCanDFrame())
                                canSend = false;

                            // always send the frame that follows a sent key frame
                            if (keyFrames != 0)
                                canSend = true;
                            // Reset after each checked frame, so the key-frame rule covers only
                            // the one frame right after the key frame.
                            keyFrames = 0;

                            if (canSend) {
                                chunkHeaderValues[2] = (int)(delta&0xffffffffL);
                                cursor.incLastVideoFastTC(delta);
                            }
                        }
                        
                        if (canSend) { 
                            if (clearTimecodes)
                                chunkHeaderValues[2] = 0;
                            
                            if (sampleDesc != cursor.getVideoSampleDesc()) {
                                this.sendVideoTrakData(chunkHeaderValues[2], sendABSVideo, stream, outStream, chunkObjVideo, cursor, control, results, byteCounters, clearTimecodes, sampleDesc);
                                cursor.setVideoSampleDesc(sampleDesc);
                            }
                            
                            cursor.setLastVideoTC(timecode);
                            cursor.incVideoPacketCount();
                            int videoSize = directOutput(chunkHeaderValues, sample, sendABSVideo, stream.getSrc(), outStream, chunkObjVideo, chunkWorkBuffer, chunkSize, this.cursor);
                            totalSize += videoSize;
                            sentVideo = true;
                            byteCounters[2] += videoSize;
                            byteCounters[3]++;                        
                            results.incVideoPackets();
                            
                            // Marks a sent key frame so the next video frame is exempt from the
                            // timing and flag tests.
                            keyFrames = (frameType == 1 ? 1 : 0);

                            // Forward only: any sent frame lets later type-2 frames pass, and a
                            // sent key frame lets later type-3 frames pass too.
                            if (dir > 0) {
                                cursor.setVideoCanPFrame(true);
                                if (frameType == 1)
                                    cursor.setVideoCanDFrame(true);
                            }
                            break;
                        }
                        
                        // frame skipped
                        if (dir > 0) {
                            cursor.setVideoCanPFrame(false);
                            if (frameType == 1) 
                                cursor.setVideoCanDFrame(false);
                        }
                        break;
                        
                    case 15:
                    case 18:
                        // Data messages always use absolute time: the sample time plus the start
                        // offset, passed through the cursor's adjustment; negative results are
                        // dropped.
                        boolean sendABSBroadcast = true;
                        
                        long broadcastTimecode = ((chunkHeaderValues[2]&0xffffffffL)+cursor.getStartTCOffset());
                        if (broadcastTimecode < 0) 
                            break;
                        chunkHeaderValues[2] = (int)(cursor.calcTCAdj(broadcastTimecode)&0xffffffffL);

                        if (clearTimecodes)
                            chunkHeaderValues[2] = 0;

                        int dataSize = directOutput(chunkHeaderValues, sample, sendABSBroadcast, stream.getSrc(), outStream, chunkObjData, chunkWorkBuffer, chunkSize, this.cursor);
                        totalSize += dataSize;
                        
                        cursor.setLastBroadcastTC(timecode);
                        cursor.incDataPacketCount();
                        byteCounters[4] += dataSize;
                        byteCounters[5]++;
                        break;
                        
                    default:
                        break;
                        
                }

                results.setLastTC(timecode);
	    		
                // The cursor moves backward for a negative direction, so each call continues in
                // the playback direction.
                if (dir < 0)
                    this.cursor.movePrevSample();
                else
                    this.cursor.moveNextSample();
                    
	            // Once any video was sent, the loop stops right away when there is no maximum, or
	            // when the adjusted time passes it.
	            if (sentVideo && (maxTimecode == 0 || cursor.calcTCAdj(timecode) > maxTimecode)) {
				    break;
				}
			}
		}

        results.setTotalSize(totalSize);
	    return totalSize;
    }    
    
}
