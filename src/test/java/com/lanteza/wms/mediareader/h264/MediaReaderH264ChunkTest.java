/*
 * Checks the RTMP chunk headers written while av.mp4 plays through the Playback helper. It covers
 * the header format chosen for each message from what changed on its chunk stream, chunk stream
 * ids that need the longer basic header forms, and timestamps too large for the 24-bit field.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;

import java.util.List;

import org.junit.Test;

/**
 * The RTMP chunk headers the reader writes.
 */
public class MediaReaderH264ChunkTest
{
	@Test
	public void headerTypesFollowWhatChangedOnTheChunkStream()
	{
		List<Playback.Message> messages = Playback.open("av.mp4").playToEnd();
		for (int csid : new int[] {4, 5})
		{
			Playback.Message previous = null;
			// Stays true only while every message so far on this chunk stream had a full header;
			// after the first shorter header it stays false.
			boolean absolute = true;
			for (Playback.Message message : messages)
			{
				if (message.csid != csid)
					continue;
				assertEquals(1, message.streamId);
				// full headers while the times are absolute, then the length and type only when they change
				absolute &= message.fmt == 0;
				if (!absolute)
					assertEquals(message.payload.length == previous.payload.length && message.type == previous.type ? 2 : 1, message.fmt);
				previous = message;
			}
		}

		// a message like the one before it, at the same delta, has no header fields at all
		Playback playback = Playback.open("av.mp4");
		for (boolean absolute : new boolean[] {true, false})
			playback.reader.sendZeroLengthPacket(9, 100, absolute, playback.stream, playback.out, playback.video, playback.cursor, playback.control, playback.results, playback.byteCounters, false);
		messages = playback.messages();
		assertEquals(3, messages.get(1).fmt);
		assertEquals(200, messages.get(1).timestamp);
	}

	@Test
	public void chunkStreamIdsOf64AndAbove() throws Exception
	{
		List<Playback.Message> expected = Playback.open("av.mp4").playToEnd();
		Playback playback = Playback.open("av.mp4");
		// In RTMP, id 64 needs the two-byte basic header and 364, being past 319, needs the
		// three-byte one. Only the ids may differ from the expected messages.
		playback.audio = new AMFObj(64 + 300);
		playback.video = new AMFObj(64);
		List<Playback.Message> messages = playback.playToEnd();
		assertEquals(expected.size(), messages.size());
		for (int i = 0; i < messages.size(); i++)
		{
			assertEquals(expected.get(i).csid == 4 ? 364 : 64, messages.get(i).csid);
			assertEquals(expected.get(i).fmt, messages.get(i).fmt);
			assertEquals(expected.get(i).timestamp, messages.get(i).timestamp);
			assertArrayEquals(expected.get(i).payload, messages.get(i).payload);
		}
	}

	@Test
	public void timestampsPast24BitsGoInTheExtendedField() throws Exception
	{
		Playback playback = Playback.open("av.mp4");
		// 16777315 ms is 100 past the 24-bit maximum, so every message's timestamp has to go in
		// the extended field.
		long offset = 0xFFFFFF + 100;
		playback.cursor.setStartTCOffset(offset);
		List<Playback.Message> messages = playback.playToEnd();
		MediaReaderH264PlayTest.assertSamples(Playback.avSamples(), Playback.frames(messages), offset);
	}
}
