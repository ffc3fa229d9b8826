package hal8999.t88.tape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hal8999.device.cmu.CmuCodec;

import org.junit.Test;

/** The in-memory tape: block search, and the frames its codec plays. */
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
	public void blockSearchLandsOnTheBlockAskedFor() {
		final CmuWriter w = tape(new CmuWriter(null, 0), new int[] { 1, 2 }, new int[] { 3, 4, 5 }, new int[] { 6 });
		assertEquals("#  2 T2", w.getInfoLines()[1]);
		w.skipBlocks(2);
		assertEquals(0x20, w.getStatus() & 0x20);
		assertEquals(2, w.getBlockNumber());
		assertEquals("T2", w.getBlockTitle());
		assertArrayEquals(new int[] { 3, 4, 5, 6 }, new int[] { w.read(), w.read(), w.read(), w.read() });
		assertEquals(3, w.getBlockNumber());
		w.skipBlocks(9);
		assertEquals(0xFF, w.read());
		assertTrue((w.getStatus() & 0x80) != 0);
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
		for (int i = 1; i < 80 * 11; i++) {
			final int level = w.read() & 1;
			if (i % 80 == 40)
				bits[i / 80] = level;
		}
		assertArrayEquals(new int[] { 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1 }, bits);
	}
}
