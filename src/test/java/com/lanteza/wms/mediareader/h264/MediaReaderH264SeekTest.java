package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IOScheduler;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Seeking, stream positions and the key frame burst after a seek. In av.mp4 a video frame lasts
 * 40 ms and the key frames are samples 0, 12, 24, 36 and 48; an audio frame lasts 1024/44100 s.
 */
public class MediaReaderH264SeekTest
{
	/**
	 * resultTC and resultVideoTC are the seek's times, audio and video the samples at the target
	 * in getStreamPos, keyAudio and keyVideo those of getVideoStreamPos; -1 where a stream or a
	 * search gives none.
	 */
	private static void assertSeek(PlaylistSeekResult result, long resultTC, long resultVideoTC, long audio, long video, long keyAudio, long keyVideo)
	{
		assertEquals(resultTC, result.getResultTimecode());
		assertEquals(resultVideoTC, result.getResultVideoTimecode());
		H264StreamPosition position = (H264StreamPosition)result.getStreamPos();
		assertEquals(audio, position.getAudioSample());
		assertEquals(video, position.getVideoSample());
		position = (H264StreamPosition)result.getVideoStreamPos();
		assertEquals(keyAudio, position.getAudioSample());
		assertEquals(keyVideo, position.getVideoSample());
	}

	@Test
	public void seekFindsTheSamplesAndTheKeyFrame()
	{
		MediaReaderH264 reader = Playback.open("av.mp4").reader;
		// 800 ms is video sample 20 and audio sample 34 (789 ms), the earlier of the two
		assertSeek(reader.seek(800, 0), 789, -1, 34, 20, -1, -1);
		// the key frame before, after, nearest, with the audio sample at its time
		assertSeek(reader.seek(800, 1), 789, 464, 34, 20, 20, 12);
		// After: key frame 24 is at 960 ms, but audio sample 41 starts at 41 * 1024 / 44100 = 952
		// ms, the earlier, so the key time is 952.
		assertSeek(reader.seek(800, 2), 789, 952, 34, 20, 41, 24);
		// Nearest: 960 ms is 160 ms from 800, while 480 ms is 320 away.
		assertSeek(reader.seek(800, 3), 789, 952, 34, 20, 41, 24);
		// From 560 ms, key frame 12 at 480 is the nearer; audio sample 24 starts at 557 ms.
		assertSeek(reader.seek(560, 3), 557, 464, 24, 14, 20, 12);
		// A key frame right at the target is its own next key frame; audio sample 20 starts at 464
		// ms, before the frame's 480.
		assertSeek(reader.seek(480, 2), 464, 464, 20, 12, 20, 12);
		// past the last key frame every search gives the last one
		assertSeek(reader.seek(1960, 2), 1950, 1904, 84, 49, 82, 48);
		// A negative time seeks to the start.
		assertSeek(reader.seek(-5, 1), 0, 0, 0, 0, 0, 0);

		// With no video track there is no key frame time or position.
		assertSeek(Playback.open("audio.m4a").reader.seek(800, 1), 789, -1, 34, -1, -1, -1);
		// With no audio the times are the video's own: 800 ms, and key frame 12 at 480 ms.
		assertSeek(Playback.open("video.mp4").reader.seek(800, 1), 800, 480, -1, 20, -1, 12);

		// timescale.mp4 counts in ns: its first 60 frames of 40 ms span 2.4e9 units, past the int
		// range, then 602 frames of 20 and 30 ms each take a time-to-sample entry of their own
		reader = Playback.open("timescale.mp4").reader;
		// 1000 / 40 ms = frame 25.
		assertSeek(reader.seek(1000, 0), 1000, -1, -1, 25, -1, -1);
		// past the index kept at every 600th entry
		assertSeek(reader.seek(17400, 0), 17400, -1, -1, 660, -1, -1);
		// Seeking back: (13500 - 2400) / 50 = 222 pairs, sample 60 + 444 = 504.
		assertSeek(reader.seek(13500, 0), 13500, -1, -1, 504, -1, -1);
	}

	@Test
	public void streamPositionAndRewindReturnToTheirPlace()
	{
		// Before open there is no video sample, so the position reads -1.
		assertEquals(-1, ((H264StreamPosition)new Playback("av.mp4").reader.getStreamPosition()).getVideoSample());

		Playback playback = Playback.open("av.mp4");
		for (int i = 0; i < 10; i++)
			playback.write();
		H264StreamPosition position = (H264StreamPosition)playback.reader.getStreamPosition();
		int frames = Playback.frames(playback.messages()).size();
		// The audio and video samples add up to the frames already sent, so the position is that
		// of the next frame.
		assertEquals(frames, position.getAudioSample() + position.getVideoSample());
		playback.write();
		// The first frame sent after the saved position.
		byte[] next = Playback.frames(playback.messages()).get(frames).payload;
		playback.write();
		playback.write();

		// as after any jump, the play state starts anew, else the earlier samples would be skipped
		playback.reader.setStreamPosition(position);
		// The saved position need not be a key frame, so the new cursor is told not to wait for
		// one.
		playback.play(null).cursor.setWaitForKeyFrame(false);
		frames = Playback.frames(playback.messages()).size();
		playback.write();
		assertArrayEquals(next, Playback.frames(playback.messages()).get(frames).payload);

		// After rewind, the frame sent last must match the first frame of a fresh playback.
		playback.reader.rewind();
		playback.play(null).write();
		List<Playback.Message> sent = Playback.frames(playback.messages());
		assertArrayEquals(Playback.frames(Playback.open("av.mp4").playToEnd()).get(0).payload, sent.get(sent.size() - 1).payload);
	}

	@Test
	public void keyFrameBurstRunsFromTheKeyFrameToTheTarget() throws Exception
	{
		// Video samples in send order, so index 12 is the key frame the burst starts from.
		List<Playback.Sample> video = Playback.avSamples().stream().filter(sample -> sample.video).collect(Collectors.toList());
		for (int flashVersion : new int[] {9, 8})
		{
			for (int seekTarget : new int[] {4, 0})
			{
				// Flash versions 8 and 9 differ in the commands around the burst; seek targets 4
				// and 0 differ in its length.
				Playback playback = new Playback("av.mp4", new IOScheduler(), flashVersion, 128);
				playback.reader.open(null, null);
				playback.reader.startPlayback();
				// Mode 1 gives key frame 12 before video sample 20: the reader starts at the key
				// frame, the cursor keeps sample 20 as where the seek began and 789 ms as the time
				// every burst frame carries.
				PlaylistSeekResult seek = playback.reader.seek(800, 1);
				playback.reader.setStreamPosition(seek.getVideoStreamPos());
				playback.cursor.setSeekStartStreamPos(seek.getStreamPos());
				playback.cursor.setSeekTarget(seekTarget);
				playback.cursor.setForceVideoTC(seek.getResultTimecode());
				playback.reader.writeGeneratedKeyFrame(playback.stream, playback.out, playback.audio, playback.video, playback.data,
					playback.cursor, playback.control, playback.results, playback.byteCounters, null, false);

				List<Playback.Message> messages = playback.messages();
				List<Playback.Message> frames = Playback.frames(messages);
				// samples 12 to 19, or the key frame alone, all at the seek's time
				assertEquals(seekTarget == 4 ? 8 : 1, frames.size());
				for (int i = 0; i < frames.size(); i++)
				{
					assertEquals(789, frames.get(i).timestamp);
					// Each frame is the sample plus a 5-byte video tag header: frame type and
					// codec, packet type, 3-byte composition offset.
					assertEquals(video.get(12 + i).bytes.length + 5, frames.get(i).payload.length);
				}
				boolean commands = flashVersion >= 9;
				// Only from Flash 9 does a two-byte message 87, 0 open the burst and 87, 1 close
				// it.
				assertEquals(commands, messages.get(0).payload.length == 2 && messages.get(0).payload[0] == 87 && messages.get(0).payload[1] == 0);
				Playback.Message last = messages.get(messages.size() - 1);
				assertEquals(commands, last.payload.length == 2 && last.payload[0] == 87 && last.payload[1] == 1);
			}
		}
	}
}
