/*
 * Checks the memory editor's loaders and formatters against a 1K buffer. Each load returns the
 * buffer offset of its first byte in the low half and the byte count shifted left 16. Each
 * formatted copy of 40 bytes loads back as the same bytes.
 */
package hal8999.emu.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The memory editor's file loaders and copy texts: a window of 1K whose first byte is at 8000H. */
public class BuffersTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes the text to a new file in the rule's folder, which JUnit removes after each test.
	 */
	private File file(String name, String text) throws IOException {
		File f = dir.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void intelHexAndSRecordLoadAtTheirAddresses() throws IOException {
		int[] buf = new int[0x400];
		int code = Buffers.loadHex("T", buf, 0x8000, file("a.hex", ":0380000001020377\n:00000001FF\n"));
		assertEquals(0 | 3 << 16, code);
		assertArrayEquals(new int[] { 1, 2, 3 }, new int[] { buf[0], buf[1], buf[2] });
		code = Buffers.loadImage("T", buf, 0x8000, file("a.mot", "S00600004844521B\nS1068004AABBCC44\nS9030000FC\n"));
		// The S1 record starts at 8004H, so offset 4 and three bytes give 4 | 3 << 16.
		assertEquals(4 | 3 << 16, code);
		assertArrayEquals(new int[] { 0xAA, 0xBB, 0xCC }, new int[] { buf[4], buf[5], buf[6] });
		// a record with a wrong sum ends the load; what came before it stays
		code = Buffers.loadHex("T", buf, 0x8000, file("b.hex", ":01801000551A\n:01801100FF00\n:018012007700\n"));
		assertEquals(0x10 | 1 << 16, code);
		assertEquals(0x55, buf[0x10]);
		assertEquals(0, buf[0x11]);
	}

	@Test
	public void hexMotAndDataCopiesLoadBack() throws IOException {
		int[] src = new int[0x400];
		for (int i = 0; i < src.length; i++)
			src[i] = i * 7 + 3 & 0xFF;
		String[] texts = { Buffers.formatHex(src, 0x20, 0x8000, 40), Buffers.formatMot(src, 0x20, 0x8000, 40),
			Buffers.formatData(src, 0x20, 0x8000, 40, 16) };
		// 43 characters make one record: colon, count 10H, address 8020H, type 00, sixteen data
		// bytes and the sum.
		assertEquals(":10802000E3EAF1F8FF060D141B222930373E454CD8", texts[0].substring(0, 43));
		for (int kind = 0; kind < 3; kind++) {
			int[] buf = new int[0x400];
			File f = file("c" + kind + ".txt", texts[kind]);
			int code = kind == 0 ? Buffers.loadHex("T", buf, 0x8000, f) : kind == 1 ? Buffers.loadMot("T", buf, 0x8000, f)
				: Buffers.loadData("T", buf, 0x8000, f);
			// The data copy is expected from the buffer's first byte, offset 0, not 0x20.
			int at = kind == 2 ? 0 : 0x20;
			assertEquals(at | 40 << 16, code);
			for (int i = 0; i < 40; i++)
				assertEquals(src[0x20 + i], buf[at + i]);
		}
	}
}
