package hal8999.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.panel.MachineConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tapes loaded into the TK-80 deck play back, through the level the TK-80 reads on PB0
 * looped back to its PC0 and the decoder that records it, as the same bytes.
 */
public class TapeDeckTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static final byte[] DATA = { 0x00, 0x55, (byte) 0xAA, (byte) 0xFF, 0x3A, 'T', 'K', '-', '8', '0', 0x01, (byte) 0x80 };

	private File write(String name, byte[] bytes) throws IOException {
		final File f = new File(dir.getRoot(), name);
		final FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	private Context deck() throws IOException {
		// playAndRecord counts 48000 samples for each second of tape, the figure on this SOUND
		// line; change the two together.
		final MachineConfig config = new MachineConfig(write("tk80.cfg", "CONFIG\t0\nSOUND\t100\t48000\t1\n".getBytes("UTF-8")));
		final Context deck = new Context(config, 1);
		deck.install(config, 0, 1);
		return deck;
	}

	/** Plays the loaded tape into the recorder; returns what was recorded. */
	private static byte[] playAndRecord(Context deck, File out, int seconds) throws IOException {
		deck.loadWriteFile(out);
		// Two seconds are 96000 samples, and DATA needs 12 bytes x 11 bits x 80 samples = 10560 of
		// them after the leader. Only bit 0 of each read is the level.
		for (int i = 0; i < 48000 * seconds; i++)
			deck.writeBits(deck.readNext() & 1);
		// The recording is read back only after close ends it.
		deck.close();
		final RandomAccessFile f = new RandomAccessFile(out, "r");
		final byte[] b = new byte[(int) f.length()];
		f.readFully(b);
		f.close();
		return b;
	}

	/**
	 * Little-endian, n bytes: le(b, 600, 4) writes 58H 02H 00H 00H.
	 */
	private static void le(ByteArrayOutputStream b, int v, int n) {
		for (int i = 0; i < n; i++)
			b.write(v >> (8 * i));
	}

	/** A T88 image: a mark, then each block as a data tag (8 bits, 600 baud) after a space. */
	private static byte[] t88(byte[]... blocks) throws IOException {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("PC-8801 Tape Image(T88)\u001a".getBytes("ISO-8859-1"));
		le(b, 0x0001, 2); // version tag: skipped
		le(b, 2, 2);
		le(b, 0x0100, 2);
		for (byte[] data : blocks) {
			le(b, 0x0102, 2); // space
			le(b, 8, 2);
			le(b, 0, 4);
			le(b, 600, 4);
			le(b, 0x0103, 2); // mark
			le(b, 8, 2);
			le(b, 0, 4);
			le(b, 2400, 4);
			le(b, 0x0101, 2); // data
			// The body has 12 bytes ahead of the data: two 4-byte fields, the 2-byte length and
			// the two bytes written below.
			le(b, 12 + data.length, 2);
			le(b, 0, 4);
			le(b, 0, 4);
			le(b, data.length, 2);
			b.write(0xCC);
			b.write(0x00);
			b.write(data);
		}
		le(b, 0, 4); // end
		return b.toByteArray();
	}

	@Test
	public void cmtPlaysBackAsTheSameBytes() throws IOException {
		final Context deck = deck();
		deck.loadTape(write("in.cmt", DATA), 1);
		assertArrayEquals(DATA, playAndRecord(deck, new File(dir.getRoot(), "out.cmt"), 2));
	}

	@Test
	public void t88PlaysBackAsTheSameBytes() throws IOException {
		final Context deck = deck();
		deck.loadTape(write("in.t88", t88(DATA)), 1);
		assertArrayEquals(DATA, playAndRecord(deck, new File(dir.getRoot(), "out.cmt"), 3));
	}

	@Test
	public void aTapeThatFailsToLoadLeavesItsFileForTheNextChooserAndTheDeckLoadsAgain() throws IOException {
		final Context deck = deck();
		final File bad = write("bad.t88", "not a tape".getBytes("UTF-8"));
		// loadTape hands back the file it could not load, and the deck must still load the next
		// tape.
		assertEquals(bad, deck.loadTape(bad, 1));
		deck.loadTape(write("in.cmt", DATA), 1);
		assertArrayEquals(DATA, playAndRecord(deck, new File(dir.getRoot(), "out.cmt"), 2));
	}

	/** Sends levels to the recorder as the machine's PC0 does, a sample each. */
	private static void send(Context deck, int level, int samples) {
		for (int i = 0; i < samples; i++)
			deck.writeBits(level);
	}

	@Test
	public void aByteWithAShortSpaceForItsStopBitIsDroppedAndTheNextRecords() throws IOException {
		final Context deck = deck();
		final File out = new File(dir.getRoot(), "out.cmt");
		deck.loadWriteFile(out);
		send(deck, 1, 800);
		for (int b : new int[] { 0x41, 0x42, 0x43 }) {
			send(deck, 0, 80); // start bit: 80 samples a bit at 600 baud
			for (int i = 0; i < 8; i++)
				send(deck, (b >> i) & 1, 80);
			// The other bytes get no low samples here, so their stop bit is the 800 high samples
			// that follow. 0x42 gets 60 low samples, fewer than one 80-sample bit.
			send(deck, 0, b == 0x42 ? 60 : 0); // 0x42: a space where its stop bit belongs
			send(deck, 1, 800);
		}
		deck.close();
		assertArrayEquals(new byte[] { 0x41, 0x43 }, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void blockSearchLandsOnTheBlockAskedFor() throws IOException {
		final Context deck = deck();
		final byte[] second = { 0x12, 0x34, 0x56 };
		deck.loadTape(write("two.t88", t88(DATA, second, DATA)), 1);
		assertEquals(3, deck.getStatusLines().length);
		// skip(2) starts playback at the second block, and in the two seconds that follow only its
		// 3 bytes are recorded.
		deck.skip(2);
		assertArrayEquals(second, playAndRecord(deck, new File(dir.getRoot(), "out.cmt"), 2));
	}
}
