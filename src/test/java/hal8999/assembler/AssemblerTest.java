/*
 * Tests the assembler as the memory editor reaches it through AbstractMemory. Whole source files
 * are loaded into an int memory window in both mnemonic sets, including the 8085 extras. Single
 * lines are assembled for the search. Dmp2ObjConverter is also tested on hex dumps and their check
 * sums. The window starts filled with -1, so cells a load never wrote can be told apart from
 * written zeros. The target memory is built on first use, so a test that needs the 8085 must set
 * is8085 before its first load or assemble.
 */
package hal8999.assembler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.panel.MachineConfig;
import hal8999.u80.memory.AbstractMemory;
import hal8999.u80.memory.Tk85Memory;
import hal8999.util.AssemblerException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssemblerTest {
	/**
	 * Each source file goes to a fresh file in this folder.
	 */
	@Rule
	public TemporaryFolder tmp= new TemporaryFolder();

	// the memory window of the memory editor (64K at 0), and the machine memory whose entries it calls
	private final int[] mem= new int[0x10000];
	/**
	 * Read only when target is first built; changing it later has no effect.
	 */
	private boolean is8085;
	/**
	 * Given a 64K array of its own, so loads write only into mem.
	 */
	private AbstractMemory target;

	{
		// -1 marks cells a load left untouched; tests check for it at 7FFF, 8000 and 8100.
		Arrays.fill(mem, -1);
	}

	private AbstractMemory target() {
		if (target == null) {
			final MachineConfig config= new MachineConfig(new File(tmp.getRoot(), "none.cfg"));
			config.is8085= is8085;
			target= new Tk85Memory(config, 7, new int[0x10000]);
		}
		return target;
	}

	// AbstractMemory.loadEntry: key 7 = Intel mnemonics, 8 = Zilog mnemonics; gives first loaded | count << 16
	private int load(final int key, final String source) throws IOException {
		final File file= tmp.newFile();
		final FileOutputStream out= new FileOutputStream(file);
		out.write(source.getBytes("Windows-31J"));
		out.close();
		// Loads at offset 0 of mem; for a 29-byte program at 8000 the result is 0x8000 | 29 << 16,
		// that is 0x1D8000, and 0 when the load stops with an error.
		return target().loadEntry("MemoryEditor", mem, 0, file, key);
	}

	// AbstractMemory.parseEntries, the "ASM:" (7) / "ASZ:" (8) search
	private int[] assemble(final int key, final String line) {
		// parseEntries returns the number of bytes it put in buf, so the copy keeps just those,
		// and gives an empty array when the line does not assemble.
		final int[] buf= new int[256];
		return Arrays.copyOf(buf, target().parseEntries(buf, line, key));
	}

	private int[] memory(final int from, final int length) {
		return Arrays.copyOfRange(mem, from, from + length);
	}

	/**
	 * Eight placeholders take the instructions that differ between the sets, while the rest covers
	 * a forward EQU, nested IF/ELSEIF/ELSE, a macro with a # local label, REPT, IRP, and DB/DW/DS
	 * data.
	 */
	private static final String PROGRAM= "; the same program in either set\n" + "\tORG\t8000H\n" + "COUNT\tEQU\tTABLE-START\n" + "MODE\tEQU\t2\n"
			+ "START:\t%s\n" + "\t%s\n" + "\tIF\tMODE = 1\n" + "\tNOP\n" + "\tELSEIF\tMODE = 2\n" + "\t%s\n" + "\tELSE\n" + "\tIF\tMODE = 2\n"
			+ "\t%s\n" + "\tENDIF\n" + "\tENDIF\n" + "ADDR\tMACRO\tR\n" + "LOOP#:\t%s\n" + "\t%s\n" + "\tENDM\n" + "\tADDR\tB\n" + "\tADDR\tC\n"
			+ "\tREPT\t2\n" + "\t%s\n" + "\tENDM\n" + "\tIRP\tX,1,2\n" + "\tDB\tX*3\n" + "\tENDM\n" + "\t%s\n" + "TABLE:\tDB\t'AB',$0A\n"
			+ "\tDW\t1234H\n" + "\tDS\t2\n" + "\tDB\t0FFH\n" + "\tEND\tSTART\n";

	/**
	 * Entries of -1 expect cells the load leaves as they were filled.
	 */
	private static final int[] PROGRAM_BYTES= { 0x3e, 0x15, 0x21, 0x15, 0x80, 0x3c, 0x80, 0xc2, 0x06, 0x80, 0x81, 0xc2, 0x0a, 0x80, 0x07, 0x07,
			0x03, 0x06, 0xc3, 0x00, 0x80, 0x41, 0x42, 0x0a, 0x34, 0x12, -1, -1, 0xff };

	@Test
	public void sourceAssemblesToTheSameBytesInBothMnemonicSets() throws IOException {
		assertEquals(0x8000 | PROGRAM_BYTES.length << 16,
				load(7, String.format(PROGRAM, "MVI A,COUNT", "LXI H,TABLE", "INR A", "DCR A", "ADD R", "JNZ LOOP#", "RLC", "JMP START")));
		assertArrayEquals(PROGRAM_BYTES, memory(0x8000, PROGRAM_BYTES.length));
		// Refilled with -1 so the Zilog load is checked on its own and cannot pass on bytes the
		// Intel load left behind.
		Arrays.fill(mem, -1);
		assertEquals(0x8000 | PROGRAM_BYTES.length << 16,
				load(8, String.format(PROGRAM, "LD A,COUNT", "LD HL,TABLE", "INC A", "DEC A", "ADD A,R", "JP NZ,LOOP#", "RLCA", "JP START")));
		assertArrayEquals(PROGRAM_BYTES, memory(0x8000, PROGRAM_BYTES.length));
		// Nothing is written below the ORG address.
		assertEquals(-1, mem[0x7fff]);
	}

	@Test
	public void the8085ExtrasAssembleInBothSets() throws IOException {
		// Set before the first load so the target is built for the 8085.
		is8085= true;
		final int[] bytes= { 0x20, 0x30, 0x08, 0x10, 0x18, 0x28, 0x05, 0x38, 0x06, 0xd9, 0xed, 0xdd, 0x00, 0x90, 0xfd, 0x00, 0x90, 0xcb };
		load(7, "\tORG 9000H\n\tRIM\n\tSIM\n\tDSUB\n\tARHL\n\tRDEL\n\tLDHI 5\n\tLDSI 6\n\tSHLX\n\tLHLX\n\tJNX5 9000H\n\tJX5 9000H\n\tRSTV\n");
		assertArrayEquals(bytes, memory(0x9000, bytes.length));
		Arrays.fill(mem, -1);
		load(8, "\tORG 9000H\n\tRIM\n\tSIM\n\tSUB BC\n\tSRA HL\n\tRL DE\n\tLD DE,HL+5\n\tLD DE,SP+6\n\tLD (DE),HL\n\tLD HL,(DE)\n"
				+ "\tJP NX5,9000H\n\tJP X5,9000H\n\tRST V\n");
		assertArrayEquals(bytes, memory(0x9000, bytes.length));
	}

	@Test
	public void oneLineAssemblesForTheSearch() {
		assertArrayEquals(new int[] { 0x21, 0x34, 0x12 }, assemble(7, "LXI H,1234H"));
		assertArrayEquals(new int[] { 0x21, 0x34, 0x12 }, assemble(8, "LD HL,1234H"));
		assertArrayEquals(new int[] { 0xd7 }, assemble(7, "RST 2"));
		assertEquals(0, assemble(7, "JMP NOWHERE").length);
	}

	@Test
	public void userErrorStopsTheLoadAndDoesNotStick() throws IOException {
		// An END with a string operand stops the load: the result is 0 and 8000 stays -1; the
		// clean load right after shows the failed one left no error behind, and an undefined jump
		// target likewise writes nothing.
		assertEquals(0, load(7, "\tORG 8000H\n\tNOP\n\tEND \"not ready\"\n"));
		assertEquals(-1, mem[0x8000]);
		assertEquals(0x8000 | 1 << 16, load(7, "\tORG 8000H\n\tNOP\n\tEND\n"));
		assertEquals(0, mem[0x8000]);
		assertEquals(0, load(7, "\tORG 8100H\n\tJMP NOWHERE\n"));
		assertEquals(-1, mem[0x8100]);
	}

	private String convert(final int[] memory, final String dump) throws AssemblerException, IOException {
		final StringWriter report= new StringWriter();
		final BufferedWriter writer= new BufferedWriter(report);
		// The report goes through the BufferedWriter, and closing it flushes the text into the
		// StringWriter before it is read.
		Dmp2ObjConverter.convert(memory, writer, false, new BufferedReader(new StringReader(dump)), 0);
		writer.close();
		return report.toString();
	}

	/**
	 * The second line's sum is left open, so one test can give both a matching and a wrong value.
	 */
	private static final String DUMP= "ADRS   +0 +1 +2 +3 +4 +5 +6 +7  SUM\n" + "8000 : 3E 01 06 02 80 76 00 00  BD\n"
			+ "8008 : 11 22 33 44 55 66 77 88  %s\n";

	@Test
	public void dumpFillsMemoryAndReportsASumFaultAtItsLine() throws Exception {
		final int[] memory= new int[0x10000];
		String report= convert(memory, String.format(DUMP, "EC"));
		// The array started as zeros, yet 7FFF reads -1 after the conversion while the dump's
		// bytes fill 8000 on.
		assertArrayEquals(new int[] { -1, 0x3e, 0x01, 0x06 }, Arrays.copyOfRange(memory, 0x7fff, 0x8003));
		assertEquals(0x88, memory[0x800f]);
		assertTrue(report, report.contains("CHECK SUM : ASCII") && report.contains("H SUM : OK"));
		// Run again with ED in place of EC: the line is echoed with "## EC : 8008", the expected
		// sum and the line's address, and the report ends with ERROR(1).
		report= convert(memory, String.format(DUMP, "ED"));
		assertTrue(report, report.contains("8008 : 11 22 33 44 55 66 77 88  ED ## EC : 8008\n"));
		assertTrue(report, report.contains("H SUM : ERROR(1)"));
	}

	@Test
	public void dumpWithNoSumTypeOrAShortLineIsReported() throws Exception {
		final String report= convert(new int[0x10000], "8000 : 01 02 03 04  00\nSUM  : 01 02 03 04  0A\n8004 : 05 06 07 08  00\n");
		assertTrue(report, report.contains("CHECK SUM : unknown") && report.contains("## Missing"));
		// a block total (the last line of a 256-byte block) is checked and ends with its block though no sum type is known
		final String blocks= convert(new int[0x10000], "80F8 : 01 02 03 04 05 06 07 08  08 25\n8100 : 11 22 33 44 55 66 77 88  88\n");
		assertTrue(blocks, blocks.contains("B SUM : ERROR(1)") && blocks.contains("8100 : 11 22 33 44 55 66 77 88  88 ##"));
		// A line with an address and no bytes throws an AssemblerException that names the line
		// number and its text.
		try {
			convert(new int[0x10000], "8000\n");
			fail();
		} catch (final AssemblerException asmex) {
			assertTrue(asmex.toString(), asmex.toString().contains("Line(1) : 8000"));
		}
	}
}
