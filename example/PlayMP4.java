/*
 * Drives MediaReaderH264 outside the server. A MediaStream whose client sits on a fresh virtual
 * host gives the reader somewhere to write. The reader opens the file and prints its duration and
 * metadata. Playback then runs batch by batch into the output file until the reader reports the
 * end. When a start time is given, a key frame generated at the target's time is sent first, and
 * any speed other than 1 turns on fast play. The counters filled during the writes are printed
 * last.
 */
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IOScheduler;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Does the media server's part for one file: loads MediaReaderH264, opens FILE, optionally seeks
 * to START_MS and plays at SPEED (negative for backwards), writing the RTMP chunk stream to OUT.
 * The settings are read from system properties of the same names.
 *
 * Usage: PlayMP4 FILE OUT [START_MS [SPEED]]
 */
public class PlayMP4
{
	/**
	 * Reader settings that may be given as -D system properties; a setting left unset keeps the
	 * reader's default.
	 */
	private static final String[] SETTINGS = {"mp4ReadAheadSize", "mp4ReadAheadTrigger", "mp4IndexBufferSize", "mp4CacheReadAhead", "randomAccessReaderClass"};
	private static final int CHUNK_SIZE = 4096;
	/**
	 * Frame rate handed to fast play; the same value serves forward and backward speeds.
	 */
	private static final double FAST_PLAY_FPS = 25;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: PlayMP4 FILE OUT [START_MS [SPEED]]");
			System.exit(2);
		}
		File file = new File(args[0]).getAbsoluteFile();
		// -1 means no seek; 0 or above seeks to that time before the first write.
		long startMs = args.length > 2 ? Long.parseLong(args[2]) : -1;
		double speed = args.length > 3 ? Double.parseDouble(args[3]) : 1;

		// The client's virtual host carries the IOScheduler, which can run read-ahead requests off
		// the writing thread.
		MediaStream stream = new MediaStream(1, 1, new Client(new VHost(new IOScheduler()), 10, 0, 0, 0));
		WMSProperties props = new WMSProperties();
		for (String name : SETTINGS)
		{
			if (System.getProperty(name) != null)
				props.setProperty(name, System.getProperty(name));
		}

		String mediaName = file.getName();
		IMediaReader reader = new MediaReaderH264();
		// The item is the text after the last dot, for example "mp4" for clip.mp4; a name with no
		// dot gives the whole name, since lastIndexOf returns -1 and the substring starts at 0.
		reader.setMediaReaderItem(new MediaReaderItem(mediaName.substring(mediaName.lastIndexOf('.') + 1)));
		reader.setProperties(props);
		reader.init(new ApplicationInstance(), stream, "mp4", file.getParent(), mediaName);
		reader.open(file.getPath(), null);
		System.out.println("isOpen: " + reader.isOpen());
		// Exit status 1 when the file could not be opened; bad usage above exits with 2.
		if (!reader.isOpen())
			System.exit(1);
		System.out.println("duration: " + reader.getDuration() + " ms");
		for (Object metadata : reader.getMetadata())
			System.out.println("onMetaData: " + HexFormat.of().formatHex(((ByteBuffer)metadata).array()));

		PlaylistWriteControl control = new PlaylistWriteControl(CHUNK_SIZE);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		// Totals the reader adds to while writing. The prints below read [0] to [5] as audio,
		// video and data in pairs, and [6] and [7] as dropped video bytes and dropped frame count.
		long[] byteCounters = new long[8];
		// The argument is the chunk stream id each kind of message goes out on: 4 for audio, 5 for
		// video, 6 for data.
		AMFObj audio = new AMFObj(4);
		AMFObj video = new AMFObj(5);
		AMFObj data = new AMFObj(6);
		PlaylistSeekResult seekResult = null;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(args[1])))
		{
			reader.startPlayback();
			long startTC = 0;
			if (startMs >= 0)
			{
				// The seek comes before the fast-play settings are built, because its result
				// timecode becomes their starting time.
				seekResult = reader.seek(startMs, 1);
				startTC = seekResult.getResultTimecode();
			}
			// Speed 1 means normal play with no settings. Speed 4 gives forward fast play at four
			// times. Speed -4 gives backward play at four times, starting from startTC, which is 0
			// when there was no seek.
			FastPlaySettings fastPlaySettings = speed == 1 ? null : new FastPlaySettings(Math.abs(speed), speed < 0 ? -1 : 1, FAST_PLAY_FPS, startTC);
			PlaylistCursor cursor = new PlaylistCursor(control, fastPlaySettings);
			if (seekResult != null)
			{
				// start decoding at the key frame, show it at the target's time, then go on from the target
				reader.setStreamPosition(seekResult.getVideoStreamPos());
				cursor.setSeekStartStreamPos(seekResult.getStreamPos());
				cursor.setSeekTarget(4);
				cursor.setForceVideoTC(startTC);
				// The frame is read from the key frame position set just above.
				reader.writeGeneratedKeyFrame(stream, out, audio, video, data, cursor, control, results, byteCounters, fastPlaySettings, false);
				reader.setStreamPosition(seekResult.getStreamPos());
				// A key frame has just gone out, so later frames from the target are not held back
				// until the next key frame.
				cursor.setWaitForKeyFrame(false);
				// Gives fast play the generated frame's time as the last video time, so the next
				// frame's spacing counts from it.
				cursor.setLastVideoFastTC(startTC);
			}
			// Each write call sends one batch; the loop repeats until a write sets hit end.
			while (!results.isHitEnd())
			{
				// Backward play has its own writer. Forward fast play goes through writePackets,
				// which then sends only thinned video.
				if (speed < 0)
					reader.writePacketsFastPlay(stream, out, audio, video, data, cursor, control, results, byteCounters, fastPlaySettings, false);
				else
					reader.writePackets(stream, out, audio, video, data, cursor, control, results, byteCounters, fastPlaySettings, false);
			}
			// Ends the video with an AVC end of sequence as a type 9 message. Because absolute is
			// false, it goes out at delta 0 from the last video message.
			reader.sendZeroLengthPacket(9, 0, false, stream, out, video, cursor, control, results, byteCounters, false);
		}

		// Runs after the try block has flushed and closed the output file.
		if (seekResult != null)
			System.out.println("seek: search " + seekResult.getSearchTimecode() + " ms, result " + seekResult.getResultTimecode() + " ms, key frame " + seekResult.getResultVideoTimecode() + " ms");
		System.out.println("packets: audio " + results.getAudioPackets() + ", video " + results.getVideoPackets() + ", last " + results.getLastTC() + " ms");
		System.out.println("bytes: audio " + byteCounters[0] + " in " + byteCounters[1] + ", video " + byteCounters[2] + " in " + byteCounters[3] + ", data " + byteCounters[4] + " in " + byteCounters[5]);
		System.out.println("dropped video frames: " + byteCounters[7] + " (" + byteCounters[6] + " bytes)");
		reader.close();
	}
}
