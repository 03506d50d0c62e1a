/*
 * Drives MediaReaderH264 for tests. The constructor wires up a MediaStream, properties, a write
 * control and a cursor, and open additionally opens the reader and starts playback. Each write
 * appends one writePackets round to the shared buffer out, and messages parses everything written
 * so far back into RTMP messages. The play method replaces the cursor and results, so later writes
 * start a new play state while out keeps growing. The helpers read the expected av.mp4 samples
 * from a CSV, capture log4j output and decode AMF0.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IOScheduler;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Sets up MediaReaderH264 the way example/PlayMP4 does, plays it into a byte array and parses
 * the RTMP chunk stream back into messages.
 */
class Playback
{
	/**
	 * Relative, so it is resolved against the process's working directory.
	 */
	static final Path RESOURCES = Path.of("src/test/resources");

	final MediaStream stream;
	final MediaReaderH264 reader = new MediaReaderH264();
	final PlaylistWriteControl control;
	PlaylistCursor cursor;
	PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
	final long[] byteCounters = new long[8];
	AMFObj audio = new AMFObj(4);
	AMFObj video = new AMFObj(5);
	final AMFObj data = new AMFObj(6);
	/**
	 * Nothing here clears it, so every messages call parses from the first byte ever written,
	 * across plays.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * settings: name=value pairs for setProperties. Without a scheduler the stream has no client.
	 */
	Playback(String file, IOScheduler scheduler, int flashVersion, int chunkSize, String... settings)
	{
		// flashVersion reaches the stream only through the client, so it has no effect when
		// scheduler is null.
		stream = new MediaStream(1, 1, scheduler == null ? null : new Client(new VHost(scheduler), flashVersion, 0, 0, 0));
		WMSProperties props = new WMSProperties();
		for (String setting : settings)
			props.setProperty(setting.split("=")[0], setting.split("=")[1]);
		reader.setMediaReaderItem(new MediaReaderItem("mp4"));
		reader.setProperties(props);
		reader.init(new ApplicationInstance(), stream, "mp4", RESOURCES.toString(), file);
		// The parse in messages reads the chunk size from this control when it runs, not the value
		// given here.
		control = new PlaylistWriteControl(chunkSize);
		cursor = new PlaylistCursor(control, null);
	}

	Playback(String file, String... settings)
	{
		// Defaults to a fresh scheduler, flash version 10 and 128-byte chunks.
		this(file, new IOScheduler(), 10, 128, settings);
	}

	static Playback open(String file, String... settings)
	{
		Playback playback = new Playback(file, settings);
		// The constructor alone leaves the reader unopened; open and then startPlayback are called
		// in this order.
		playback.reader.open(null, null);
		playback.reader.startPlayback();
		return playback;
	}

	/**
	 * Starts the play state anew, as the server does after a jump.
	 */
	Playback play(FastPlaySettings fastPlaySettings)
	{
		// The new cursor shares the old control, and the fresh results clear any end flag from the
		// earlier play, which playToEnd would otherwise stop on at once.
		cursor = new PlaylistCursor(control, fastPlaySettings);
		results = new PlaylistReaderWriteResults();
		return this;
	}

	void write()
	{
		reader.writePackets(stream, out, audio, video, data, cursor, control, results, byteCounters, null, false);
	}

	List<Message> playToEnd()
	{
		// Returns only once the reader flags the end in results.
		while (!results.isHitEnd())
			write();
		return messages();
	}

	List<Message> messages()
	{
		// Reparsing the whole buffer keeps earlier message indexes stable, so a size taken before
		// a write is the index of the first new message.
		return parse(out.toByteArray(), control.getChunkSize());
	}

	/**
	 * The audio and video frames, without codec headers, end-of-sequence and commands.
	 */
	static List<Message> frames(List<Message> messages)
	{
		return messages.stream().filter(Message::isFrame).collect(Collectors.toList());
	}

	static String log(Runnable action)
	{
		StringWriter text = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), text);
		// Attached to the root logger, so only events that reach the root are captured, each as
		// level, message and a newline.
		Logger.getRootLogger().addAppender(appender);
		try
		{
			action.run();
		}
		finally
		{
			// Removed in finally so a failing action does not leave the appender attached for
			// later tests.
			Logger.getRootLogger().removeAppender(appender);
		}
		return text.toString();
	}

	/**
	 * A file reader, for the randomAccessReaderClass setting, that counts the readers open.
	 */
	public static class TrackingReader extends DirectRandomAccessReader
	{
		/**
		 * Static and never reset here, so it counts over every TrackingReader in the JVM.
		 */
		static final AtomicInteger OPEN = new AtomicInteger();

		public void open() throws IOException
		{
			super.open();
			// Incremented only after super.open returns, so a failed open is not counted.
			OPEN.incrementAndGet();
		}

		public void close() throws IOException
		{
			// Closing a reader that is not open leaves the count unchanged, so a double close does
			// not decrement twice.
			if (isOpen())
				OPEN.decrementAndGet();
			super.close();
		}
	}

	/**
	 * One message reassembled from its chunks; fmt is the header type of the chunk that began it.
	 */
	static class Message
	{
		final int csid;
		final int fmt;
		final int type;
		final int streamId;
		final long timestamp;
		final byte[] payload;

		Message(int csid, int fmt, int type, int streamId, long timestamp, byte[] payload)
		{
			this.csid = csid;
			this.fmt = fmt;
			this.type = type;
			this.streamId = streamId;
			this.timestamp = timestamp;
			this.payload = payload;
		}

		boolean isFrame()
		{
			int first = payload[0] & 0xff;
			// Type 8 is audio: 0x2F passes with no packet-type check, 0xAF only as an AAC raw
			// packet (1). Any other type is tested as AVC video, key 0x17 or inter 0x27, with NALU
			// packet type 1, so sequence headers (0), end of sequence (2) and commands drop out.
			if (type == 8)
				return first == 0x2F || (first == 0xAF && payload[1] == 1);
			return (first == 0x17 || first == 0x27) && payload.length > 1 && payload[1] == 1;
		}

		int compositionOffset()
		{
			// A signed 24-bit value from bytes 2 to 4: payload[2] is not masked, so its sign
			// extends, and FF FF F6 gives -10.
			return (payload[2] << 16) | ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);
		}
	}

	/**
	 * Per-chunk-stream state; fmt 1 to 3 headers inherit the fields they omit from here, and
	 * message is non-null while a message is only partly read.
	 */
	private static class ChunkStream
	{
		long timestamp;
		long delta;
		int length;
		int type;
		int streamId;
		int fmt;
		boolean extended;
		ByteArrayOutputStream message = null;
	}

	/**
	 * Reads chunks of up to chunkSize payload bytes, as RTMP sends them, into whole messages.
	 */
	static List<Message> parse(byte[] bytes, int chunkSize)
	{
		List<Message> messages = new ArrayList<Message>();
		Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			while (in.available() > 0)
			{
				int first = in.readUnsignedByte();
				int fmt = first >> 6;
				int csid = first & 0x3f;
				// Two- and three-byte basic headers: 0x01 0x10 0x01 gives 64 + 16 + 256 = 336.
				if (csid == 0)
					csid = 64 + in.readUnsignedByte();
				else if (csid == 1)
					csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
				ChunkStream chunkStream = chunkStreams.computeIfAbsent(csid, id -> new ChunkStream());
				// A chunk arriving while a message is incomplete continues it rather than starting
				// a new one.
				boolean starts = chunkStream.message == null;
				if (fmt < 3)
				{
					long timestamp = read24(in);
					if (fmt < 2)
					{
						chunkStream.length = (int)read24(in);
						chunkStream.type = in.readUnsignedByte();
					}
					if (fmt == 0)
						chunkStream.streamId = Integer.reverseBytes(in.readInt());
					chunkStream.extended = timestamp == 0xFFFFFF;
					if (chunkStream.extended)
						timestamp = in.readInt() & 0xffffffffL;
					chunkStream.delta = timestamp;
					// fmt 0 carries an absolute time, fmt 1 and 2 a delta added to the previous
					// one: 40 then a delta of 40 gives 80. Even the absolute value is kept as
					// delta, so a later fmt 3 message after fmt 0 at 1000 lands at 2000.
					chunkStream.timestamp = (fmt == 0 ? 0 : chunkStream.timestamp) + timestamp;
				}
				else
				{
					if (chunkStream.extended)
						in.readInt();
					if (starts)
						chunkStream.timestamp += chunkStream.delta;
				}
				if (starts)
				{
					chunkStream.message = new ByteArrayOutputStream();
					chunkStream.fmt = fmt;
				}
				// Takes at most chunkSize bytes and never more than remain: a 300-byte message at
				// 128 arrives as 128, 128 and 44. readNBytes returns short at the end of the
				// buffer, so a truncated last message is never completed or added.
				chunkStream.message.write(in.readNBytes(Math.min(chunkSize, chunkStream.length - chunkStream.message.size())));
				if (chunkStream.message.size() == chunkStream.length)
				{
					messages.add(new Message(csid, chunkStream.fmt, chunkStream.type, chunkStream.streamId, chunkStream.timestamp, chunkStream.message.toByteArray()));
					chunkStream.message = null;
				}
			}
		}
		catch (IOException e)
		{
			// An EOF inside a header, for example, thus fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
		return messages;
	}

	private static long read24(DataInputStream in) throws IOException
	{
		// Three bytes big-endian, unsigned, from 0 to 0xFFFFFF.
		return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
	}

	/**
	 * One sample as ffprobe -ignore_editlist 1 lists it in av.packets.csv: stream 0 is the video
	 * (timescale 12800), stream 1 the audio (timescale 44100).
	 */
	static class Sample
	{
		final boolean video;
		final long timeMillis;
		final long ctsMillis;
		final byte[] bytes;
		final boolean key;

		Sample(String line, byte[] file)
		{
			String[] fields = line.split(",");
			video = fields[0].equals("0");
			double timescale = video ? 12800 : 44100;
			// The CSV fields are stream, pts, dts, size, position and flags. Both times are
			// rounded to milliseconds before subtracting, so a video dts of 512 at timescale 12800
			// gives 40 ms.
			long pts = Math.round(Long.parseLong(fields[1]) * 1000 / timescale);
			timeMillis = Math.round(Long.parseLong(fields[2]) * 1000 / timescale);
			ctsMillis = pts - timeMillis;
			int pos = Integer.parseInt(fields[4]);
			bytes = Arrays.copyOfRange(file, pos, pos + Integer.parseInt(fields[3]));
			key = fields[5].startsWith("K");
		}
	}

	/**
	 * The samples of av.mp4 in the order the reader sends them: by time, video first on a tie.
	 */
	static List<Sample> avSamples() throws IOException
	{
		byte[] file = Files.readAllBytes(RESOURCES.resolve("av.mp4"));
		List<Sample> samples = new ArrayList<Sample>();
		for (String line : Files.readAllLines(RESOURCES.resolve("av.packets.csv")))
		{
			if (!line.isBlank())
				samples.add(new Sample(line, file));
		}
		// Boolean.compare(b.video, a.video) puts true first, so video precedes audio on a tie;
		// List.sort is stable, so equal entries keep their CSV order.
		samples.sort((a, b) -> a.timeMillis != b.timeMillis ? Long.compare(a.timeMillis, b.timeMillis) : Boolean.compare(b.video, a.video));
		return samples;
	}

	/**
	 * A minimal AMF0 reader for onMetaData: numbers, strings, objects, ECMA and strict arrays.
	 */
	static Object readAMF(DataInputStream in) throws IOException
	{
		int marker = in.readUnsignedByte();
		switch (marker)
		{
			case 0x00:
				return in.readDouble();
			case 0x02:
				return new String(in.readNBytes(in.readUnsignedShort()), "UTF-8");
			case 0x0A:
				List<Object> list = new ArrayList<Object>();
				for (int i = in.readInt(); i > 0; i--)
					list.add(readAMF(in));
				return list;
			case 0x08:
				// An ECMA array skips its 4-byte count and falls through to read the same
				// key/value pairs as an object.
				in.readInt();
			case 0x03:
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				// Keys have no type marker; an empty key ends the pairs, and the 0x09 end marker
				// must follow.
				for (String key = new String(in.readNBytes(in.readUnsignedShort()), "UTF-8"); !key.isEmpty(); key = new String(in.readNBytes(in.readUnsignedShort()), "UTF-8"))
					map.put(key, readAMF(in));
				if (in.readUnsignedByte() != 0x09)
					throw new IOException("no object end");
				return map;
			default:
				throw new IOException("AMF0 marker " + marker);
		}
	}
}
