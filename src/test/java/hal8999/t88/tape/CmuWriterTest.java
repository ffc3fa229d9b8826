/*
 * Records blocks through a CmuWriter into a CmuCodec at 48000 samples a second and reads the
 * played samples back, taking the level from bit 0.
 */
package hal8999.t88.tape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hal8999.device.cmu.CmuCodec;

import org.junit.Test;

/** The in-memory tape: the frames its codec plays. */
public class CmuWriterTest {

	private static CmuWriter tape(CmuWriter w, int[]... blocks) {
		for (int i = 0; i < blocks.length; i++) {
			w.writeMark(100);
			w.begin("*CMT\tb" + (i + 1), null, -1);
			for (int b : blocks[i])
				w.write(b);
			w.addTag("T" + (i + 1));
			w.close();
		}
		return w;
	}

	@Test
	public void playsAFrameOfTwoTablesABitAfterTheLeader() {
		final CmuCodec codec = new CmuCodec(CmuWriter.createBuffers(40, 20, 1, 2), 0, 48000);
		final CmuWriter w = tape(new CmuWriter(codec, 1), new int[] { 0x35 });
		w.skipLeader(188);
		int mark = 0;
		while ((w.read() & 1) == 1)
			mark++;
		assertEquals(1880, mark);
		final int[] bits = new int[11];
		bits[0] = 0;
		// The mark loop already consumed the first low sample, so counting from 1 keeps each
		// 80-sample bit aligned and offset 40 reads its middle.
		for (int i = 1; i < 80 * 11; i++) {
			final int level = w.read() & 1;
			if (i % 80 == 40)
				bits[i / 80] = level;
		}
		// 0x35 read low bit first gives 1,0,1,0,1,1,0,0, between a 0 start bit and two 1 stop
		// bits.
		assertArrayEquals(new int[] { 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1 }, bits);
	}

	@Test
	public void halfWayThroughABlockOfFourKilobytesHalfIsLeftToSkip() {
		final CmuCodec codec = new CmuCodec(CmuWriter.createBuffers(40, 20, 1, 2), 0, 48000);
		final CmuWriter w = tape(new CmuWriter(codec, 1), new int[4096]);
		w.skipLeader(0);
		for (int i = 0; i < 2048 * 11 * 80; i++) // 11 bits of 80 samples a byte
			w.read();
		// 4096 - 2048 bytes are left.
		assertEquals(2048, w.getSkipCount());
	}
}
