/*
 * Plays av.mp4 through the Playback helper and compares each audio and video message with the
 * expected samples from avSamples: type, timestamp, key flag, composition offset and bytes.
 * Further tests check that read-ahead placement, caching and index buffer size leave the output
 * identical byte for byte. Others check when the metadata reader stays open, and how a backward
 * seek, batch limits, audio suppression and frame dropping change what is sent. The rest cover
 * fast play in both directions, the end-of-sequence packet and the packet debug log.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IOScheduler;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Normal play through writePackets, checked against ffprobe's list of av.mp4's samples.
 */
public class MediaReaderH264PlayTest
{
	/**
	 * Expected payload of the message just before the first audio frame, compared byte for byte.
	 */
	private static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x12, 0x10, 0x56, (byte)0xE5, 0x00};

	static void assertSamples(List<Playback.Sample> samples, List<Playback.Message> frames)
	{
		assertSamples(samples, frames, 0);
	}

	/**
	 * Frames are the sample messages in send order. The sample bytes must follow a 5-byte header
	 * on video and a 2-byte header on audio. Every timestamp is shifted by offset, so with offset
	 * 100 a sample at 40 ms is expected at 140 ms.
	 */
	static void assertSamples(List<Playback.Sample> samples, List<Playback.Message> frames, long offset)
	{
		assertEquals(samples.size(), frames.size());
		for (int i = 0; i < samples.size(); i++)
		{
			Playback.Sample sample = samples.get(i);
			Playback.Message frame = frames.get(i);
			String at = "frame " + i;
			assertEquals(at, sample.video ? 9 : 8, frame.type);
			assertEquals(at, sample.timeMillis + offset, frame.timestamp);
			int header = sample.video ? 5 : 2;
			if (sample.video)
			{
				assertEquals(at, sample.key ? 0x17 : 0x27, frame.payload[0]);
				assertEquals(at, sample.ctsMillis, frame.compositionOffset());
			}
			assertArrayEquals(at, sample.bytes, Arrays.copyOfRange(frame.payload, header, frame.payload.length));
		}
	}

	@Test
	public void sendsEverySampleOnceInTimeOrderWithItsCodecHeaders() throws Exception
	{
		Playback playback = Playback.open("av.mp4");
		List<Playback.Message> messages = playback.playToEnd();
		// playToEnd stops only once a write has set hit end.
		assertTrue(playback.results.isHitEnd());
		assertSamples(Playback.avSamples(), Playback.frames(messages));

		// the last video frame keeps its composition offset (pts - dts 80 ms)
		List<Playback.Message> frames = Playback.frames(messages);
		// reduce keeps the later frame of each pair, which leaves the last video frame.
		assertEquals(80, frames.stream().filter(frame -> frame.type == 9).reduce((a, b) -> b).get().compositionOffset());

		// before the first video frame: an end of sequence, then the AVC sequence header
		int firstVideo = messages.indexOf(frames.get(0));
		// The AVC sequence header is the message just before the first video frame.
		int sequenceHeader = firstVideo - 1;
		assertEquals(0x17, messages.get(sequenceHeader).payload[0]);
		assertEquals(0, messages.get(sequenceHeader).payload[1]);
		assertEquals(0x64, messages.get(sequenceHeader).payload[6]);
		// An end of sequence, the same 5-byte payload with second byte 2 that sendZeroLengthPacket
		// writes, must appear somewhere earlier.
		assertTrue(messages.subList(0, sequenceHeader).stream().anyMatch(message -> message.payload.length == 5 && message.payload[1] == 2));
		// before the first audio frame: the AAC config
		int firstAudio = messages.indexOf(frames.get(1));
		assertArrayEquals(AAC_CONFIG, messages.get(firstAudio - 1).payload);
		// The config goes out at the first audio frame's timestamp.
		assertEquals(frames.get(1).timestamp, messages.get(firstAudio - 1).timestamp);
	}

	@Test
	public void sameOutputWhereverTheReadAheadRunsAndWhereverTheTablesStay() throws Exception
	{
		Playback base = Playback.open("av.mp4");
		base.playToEnd();
		byte[] expected = base.out.toByteArray();

		// A scheduler that drops every task, so no read-ahead runs on it and waitForComplete reads
		// each request in place.
		IOScheduler inPlace = new IOScheduler()
		{
			public void executeRaw(Runnable task)
			{
			}
		};
		// Each variant must match the default output byte for byte. They are: in-place reads; a
		// small cached read-ahead; a large cached read-ahead read in place, where trigger 0 marks
		// every packet as past the trigger so the next block is due at once; and a small index
		// buffer that leaves tables in the file.
		Playback[] variants = {
			new Playback("av.mp4", inPlace, 10, 128),
			new Playback("av.mp4", "mp4ReadAheadSize=300", "mp4CacheReadAhead=true"),
			new Playback("av.mp4", inPlace, 10, 128, "mp4ReadAheadSize=1000", "mp4ReadAheadTrigger=0", "mp4CacheReadAhead=true"),
			new Playback("av.mp4", "mp4IndexBufferSize=4"),
		};
		for (Playback variant : variants)
		{
			// Variants built with the constructor are opened and started here, whereas
			// Playback.open does both itself.
			variant.reader.open(null, null);
			variant.reader.startPlayback();
			variant.playToEnd();
			assertArrayEquals(expected, variant.out.toByteArray());
		}

		// a stream with no client sends no commands, and its read-ahead runs in place
		Playback noClient = new Playback("av.mp4", null, 10, 128);
		noClient.reader.open(null, null);
		noClient.reader.startPlayback();
		assertSamples(Playback.avSamples(), Playback.frames(noClient.playToEnd()));
	}

	@Test
	public void metadataReaderStaysOpenOnlyForTablesLeftInTheFile()
	{
		String readerClass = "randomAccessReaderClass=" + Playback.TrackingReader.class.getName();
		// OPEN is static, so it is reset before each count.
		Playback.TrackingReader.OPEN.set(0);
		Playback playback = Playback.open("av.mp4", readerClass);
		// With the tables held in memory, only the metadata reader is open.
		assertEquals(1, Playback.TrackingReader.OPEN.get());
		// opening again makes the metadata reader anew
		playback.reader.open(null, null);
		assertTrue(playback.reader.isOpen());
		// Still 1, so reopening closed the earlier metadata reader rather than leaving it open
		// beside the new one.
		assertEquals(1, Playback.TrackingReader.OPEN.get());

		Playback.TrackingReader.OPEN.set(0);
		playback = Playback.open("av.mp4", readerClass, "mp4IndexBufferSize=64");
		// A 64-byte index buffer leaves tables in the file, so a second reader stays open for
		// them; close releases both.
		assertEquals(2, Playback.TrackingReader.OPEN.get());
		playback.reader.close();
		assertEquals(0, Playback.TrackingReader.OPEN.get());
	}

	@Test
	public void afterAJumpBackVideoWaitsForAKeyFrameAndTheTablesAreReadAgain() throws Exception
	{
		Playback playback = Playback.open("av.mp4");
		playback.playToEnd();
		PlaylistSeekResult seek = playback.reader.seek(800, 0);
		playback.reader.setStreamPosition(seek.getStreamPos());
		// Restarts play from the new position with no fast-play settings.
		playback.play(null);
		// Discards the first pass's output so that only the second pass is checked.
		playback.out.reset();
		// audio from sample 34 (789 ms) on, video from the key frame at 960 ms on
		List<Playback.Sample> expected = Playback.avSamples().stream()
			.filter(sample -> sample.timeMillis >= (sample.video ? 960 : 789)).collect(Collectors.toList());
		assertSamples(expected, Playback.frames(playback.playToEnd()));
	}

	@Test
	public void aBatchEndsAfterTheFirstVideoFrameOrPastMaxTC() throws Exception
	{
		Playback playback = Playback.open("av.mp4");
		// With no maxTC set, a batch ends after the first video frame. That frame is av.mp4's
		// first sample, so no audio goes out.
		playback.write();
		assertEquals(1, playback.results.getVideoPackets());
		assertEquals(0, playback.results.getAudioPackets());

		playback = Playback.open("av.mp4");
		playback.control.setMaxTC(1000);
		playback.write();
		// Every sample at or before 1000 ms, plus the one that crosses maxTC and ends the batch.
		long sent = Playback.avSamples().stream().filter(sample -> sample.timeMillis <= 1000).count() + 1;
		assertEquals(sent, playback.results.getAudioPackets() + playback.results.getVideoPackets());
		assertTrue(playback.results.getLastTC() > 1000);
		assertFalse(playback.results.isHitEnd());
	}

	@Test
	public void noAudioUnlessTheStreamTakesIt()
	{
		Playback skipping = Playback.open("av.mp4");
		// Audio is stopped once by the write control skipping it and once by the stream not
		// receiving it; both runs must still send all 50 video frames.
		skipping.control.setSkipAudio(true);
		Playback deaf = Playback.open("av.mp4");
		deaf.stream.setReceiveAudio(false);
		for (Playback playback : new Playback[] {skipping, deaf})
		{
			List<Playback.Message> messages = playback.playToEnd();
			assertEquals(0, messages.stream().filter(message -> message.type == 8).count());
			assertEquals(50, Playback.frames(messages).size());
		}
	}

	@Test
	public void framesTheWriteControlDropsAreCounted()
	{
		Playback playback = Playback.open("av.mp4");
		// Dropping that frame type leaves the 5 key frames; the other 45 of the 50 video frames
		// are counted in byteCounters[7].
		playback.control.setDropFrameType(2);
		List<Playback.Message> video = Playback.frames(playback.playToEnd()).stream().filter(frame -> frame.type == 9).collect(Collectors.toList());
		assertEquals(5, video.size());
		assertTrue(video.stream().allMatch(frame -> frame.payload[0] == 0x17));
		assertEquals(45, playback.byteCounters[7]);
	}

	@Test
	public void fastPlayForwardSendsThinnedVideoOnly() throws Exception
	{
		// Forward fast play at four times speed and 25 fps, starting from time 0.
		FastPlaySettings fastPlaySettings = new FastPlaySettings(4, 1, 25, 0);
		Playback playback = Playback.open("av.mp4").play(fastPlaySettings);
		while (!playback.results.isHitEnd())
			playback.reader.writePackets(playback.stream, playback.out, playback.audio, playback.video, playback.data, playback.cursor,
				playback.control, playback.results, playback.byteCounters, fastPlaySettings, false);
		List<Playback.Message> messages = playback.messages();
		assertEquals(0, messages.stream().filter(message -> message.type == 8).count());
		// a P frame 10 ms after its key frame in scaled time comes too soon, so only the key frames go
		List<Playback.Sample> keys = Playback.avSamples().stream().filter(sample -> sample.key && sample.video).collect(Collectors.toList());
		List<Playback.Message> frames = Playback.frames(messages);
		assertEquals(keys.size(), frames.size());
		for (int i = 0; i < keys.size(); i++)
		{
			// Timestamps are divided by the speed, so the key frame at 960 ms goes out at 240 ms.
			assertEquals(keys.get(i).timeMillis / 4, frames.get(i).timestamp);
			assertArrayEquals(keys.get(i).bytes, Arrays.copyOfRange(frames.get(i).payload, 5, frames.get(i).payload.length));
		}
	}

	@Test
	public void fastPlayBackwardsSendsKeyFramesInReverse() throws Exception
	{
		Playback playback = Playback.open("av.mp4");
		// Seeks near the end, then plays backward at four times speed from the result's timecode.
		PlaylistSeekResult seek = playback.reader.seek(1960, 1);
		playback.reader.setStreamPosition(seek.getStreamPos());
		FastPlaySettings fastPlaySettings = new FastPlaySettings(4, -1, 25, seek.getResultTimecode());
		playback.play(fastPlaySettings);
		while (!playback.results.isHitEnd())
			playback.reader.writePacketsFastPlay(playback.stream, playback.out, playback.audio, playback.video, playback.data, playback.cursor,
				playback.control, playback.results, playback.byteCounters, fastPlaySettings, false);
		List<Playback.Sample> keys = Playback.avSamples().stream().filter(sample -> sample.key && sample.video).collect(Collectors.toList());
		List<Playback.Message> frames = Playback.frames(playback.messages());
		assertEquals(keys.size(), frames.size());
		for (int i = 0; i < keys.size(); i++)
		{
			// Key frames come last first, yet the sent timestamps still rise from frame to frame.
			assertArrayEquals(keys.get(keys.size() - 1 - i).bytes, Arrays.copyOfRange(frames.get(i).payload, 5, frames.get(i).payload.length));
			assertTrue(i == 0 || frames.get(i).timestamp > frames.get(i - 1).timestamp);
		}
	}

	@Test
	public void zeroLengthPacketIsOneEndOfSequence()
	{
		Playback playback = Playback.open("av.mp4");
		// The audio zero-length packet writes nothing; only the video one becomes a message, at
		// absolute 100 ms.
		playback.reader.sendZeroLengthPacket(8, 100, true, playback.stream, playback.out, playback.audio, playback.cursor, playback.control, playback.results, playback.byteCounters, false);
		playback.reader.sendZeroLengthPacket(9, 100, true, playback.stream, playback.out, playback.video, playback.cursor, playback.control, playback.results, playback.byteCounters, false);
		List<Playback.Message> messages = playback.messages();
		assertEquals(1, messages.size());
		assertEquals(9, messages.get(0).type);
		assertEquals(100, messages.get(0).timestamp);
		assertArrayEquals(new byte[] {0x17, 2, 0, 0, 0}, messages.get(0).payload);
	}

	@Test
	public void debugPacketsLogsOversizedPacketsAndTheCount() throws Exception
	{
		Playback playback = Playback.open("av.mp4");
		String log = Playback.log(() -> playback.reader.debugPackets(1000));
		List<String> lines = Arrays.asList(log.split("\n"));
		// Samples of 1000 bytes or more are the ones expected to appear in the log.
		long oversized = Playback.avSamples().stream().filter(sample -> sample.bytes.length >= 1000).count();
		assertEquals(oversized, lines.stream().filter(line -> line.startsWith("INFO packet: ")).count());
		assertTrue(lines.contains("INFO packet: 1903:1000"));
		// The count line comes last, after every packet line.
		assertEquals("INFO ***samplecount: 138", lines.get(lines.size() - 1));
	}
}
