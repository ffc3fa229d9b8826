package hal8999.emu.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.panel.MachineConfig;
import hal8999.keyboard.Config;
import hal8999.keyboard.KeyMatrix;
import hal8999.keyboard.PriorityConfig;
import hal8999.u80.mapper.RomFixedMapper;
import hal8999.u80.memory.Tk85Memory;
import hal8999.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The three cores through the debugger core, on the TK-85's memory and port mapper as the machine builds them. */
public class CpuTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final int[] mem = new int[0x10000];
	private Tk85Memory ram;
	private RomFixedMapper ports;

	@Before
	public void build() {
		final MachineConfig config = new MachineConfig(new File(dir.getRoot(), "none.cfg"));
		ram = new Tk85Memory(config, 7, mem);
		ports = new RomFixedMapper(ram, new KeyMatrix(config), new Config(1));
	}

	private AbstractChannel cpu(int kind, Controller c) {
		AbstractChannel cpu = kind == 0 ? new Z80Cpu(c, ram, ports) : kind == 1 ? new Z80Cpu2(c, ram, ports)
			: new Cpu8085(c, ram, ports, ram);
		cpu.reset();
		return cpu;
	}

	private void load(int... code) {
		for (int i = 0; i < code.length; i++)
			mem[i] = code[i];
	}

	/** Runs on the plain path up to HLT; the states taken. */
	private static int run(AbstractChannel cpu) {
		int cycles = 0;
		// Runs at most 100 cycles, stopping once the core reports busy after HLT.
		for (int i = 0; i < 100 && !cpu.isBusy(); i++)
			cycles += cpu.runCycle();
		// Each runCycle result holds the state count shifted left by 6, so the total is shifted
		// back.
		return cycles >> 6;
	}

	@Test
	public void addAndDaaOnEachCore() {
		// 07+09 and 01+89, each adjusted and stored; HLT
		load(0x3E, 0x07, 0x06, 0x09, 0x80, 0x27, 0x32, 0x00, 0x80,
			0x3E, 0x01, 0x06, 0x89, 0x80, 0x27, 0x32, 0x01, 0x80, 0x76);
		for (int kind = 0; kind < 3; kind++) {
			AbstractChannel cpu = cpu(kind, new PriorityConfig(1));
			new Buffers(cpu, ram, "u80", "uPD8080 ");
			// 8080 cores: (7 + 7 + 4 + 4 + 13) × 2 + HLT 7 = 77. The 8085's HLT takes 5, giving
			// 75.
			assertEquals(kind == 2 ? 75 : 77, run(cpu));
			// 07 + 09 = 10H, adjusted to 16. 01 + 89 = 8AH, adjusted to 90.
			assertEquals(0x16, mem[0x8000]);
			assertEquals(0x90, mem[0x8001]);
			// S and P set, Z and C clear
			assertEquals(0x84, cpu.getIndexOf(3) & 0xC5);
			// PC rests one past the HLT at 18.
			assertEquals(19, cpu.getIndexOf(0));
		}
	}

	@Test
	public void auxiliaryCarryOfDaaAndInr() {
		// 8080AF: AC after 07+09, cleared by the DAA; 8085: INR 0F sets AC
		load(0x3E, 0x07, 0xC6, 0x09, 0x27, 0x76);
		AbstractChannel cpu = cpu(1, new Config(1));
		new Buffers(cpu, ram, "u80", "uPD8080 ");
		run(cpu);
		assertEquals(0x16, cpu.getIndexOf(2));
		assertEquals(0, cpu.getIndexOf(3) & 0x10);
		load(0x3E, 0x0F, 0x3C, 0x76);
		cpu = cpu(2, new PriorityConfig(1));
		new Buffers(cpu, ram, "u80", "uPD8085 ");
		// MVI 7 + INR 4 + HLT 5 states on the 8085.
		assertEquals(7 + 4 + 5, run(cpu));
		assertEquals(0x10, cpu.getIndexOf(2));
		assertEquals(0x10, cpu.getIndexOf(3) & 0x10);
	}

	/** The bytes at the addresses, in hex. */
	private String bytes(int... addresses) {
		final StringBuilder b = new StringBuilder();
		for (int a : addresses)
			b.append(Integer.toHexString(mem[a])).append(' ');
		return b.toString().trim();
	}

	@Test
	public void upd8080afSubtractCompareAndAndFlagsAsIntel() {
		// LXI SP,8100H; then each result's PSW pushed: SUB A (A=3E); STC, SBI 00 (A=00); CPI 03 (A=05); ANI F0 (A=F0);
		// 42-19 and 19-42, each DAA'd; HLT
		load(0x31, 0x00, 0x81, 0x3E, 0x3E, 0x97, 0xF5, 0x37, 0x3E, 0x00, 0xDE, 0x00, 0xF5, 0x3E, 0x05, 0xFE, 0x03, 0xF5,
			0x3E, 0xF0, 0xE6, 0xF0, 0xF5, 0x3E, 0x42, 0xD6, 0x19, 0x27, 0xF5, 0x3E, 0x19, 0xD6, 0x42, 0x27, 0xF5, 0x76);
		AbstractChannel cpu = cpu(1, new Config(1));
		new Buffers(cpu, ram, "u80", "uPD8080 ");
		run(cpu);
		// PUSH PSW puts A at SP-1 and the flags at SP-2, so these are the flags of the first four
		// pushes.
		assertEquals("56 87 12 86", bytes(0x80FE, 0x80FC, 0x80FA, 0x80F8));
		// These are the A bytes of the last two pushes.
		assertEquals("29 3d", bytes(0x80F7, 0x80F5));
	}

	@Test
	public void i8085SubAuxiliaryCarryDsubBorrowAndSimMasksWithSod() {
		// LXI SP,8100H; MVI A,3EH; SUB A; PUSH PSW; LXI H,1000H; LXI B,2000H; DSUB; PUSH PSW; SHLD 8000H;
		// MVI A,4DH (SOD enable, mask set enable, M7.5 M5.5); SIM; RIM; STA 8002H; HLT
		load(0x31, 0x00, 0x81, 0x3E, 0x3E, 0x97, 0xF5, 0x21, 0x00, 0x10, 0x01, 0x00, 0x20, 0x08, 0xF5, 0x22, 0x00, 0x80,
			0x3E, 0x4D, 0x30, 0x20, 0x32, 0x02, 0x80, 0x76);
		AbstractChannel cpu = cpu(2, new PriorityConfig(1));
		new Buffers(cpu, ram, "u80", "uPD8085 ");
		run(cpu);
		// 0xD5 keeps S, Z, AC, P and C. SUB A leaves Z, AC and P set: 40H + 10H + 04H.
		assertEquals(0x54, mem[0x80FE] & 0xD5);
		// 1000H - 2000H borrows, so the carry of the second pushed PSW is set.
		assertEquals(1, mem[0x80FC] & 1);
		// HL = F000H, stored low byte first.
		assertEquals("0 f0", bytes(0x8000, 0x8001));
		// The mask bits from 4DH: M7.5 (bit 2) and M5.5 (bit 0).
		assertEquals(0x05, mem[0x8002] & 0x7F);
	}

	@Test
	public void interruptThroughConfigWakesHaltIntoRst7() {
		// LXI SP,8100H; EI; HLT
		load(0x31, 0x00, 0x81, 0xFB, 0x76);
		Config config = new Config(1);
		AbstractChannel cpu = cpu(0, config);
		new Buffers(cpu, ram, "u80", "uPD8080 ");
		// LXI 10 + EI 4 + HLT 7.
		assertEquals(10 + 4 + 7, run(cpu));
		config.interrupt();
		cpu.runCycle();
		// The second cycle after the request is the RST 7, 11 states.
		assertEquals(11, cpu.runCycle() >> 6);
		assertEquals(0x38, cpu.getIndexOf(0));
		assertEquals(0x80FE, cpu.getIndexOf(1));
		// The pushed return address is 0005, the byte after the HLT.
		assertEquals(0x05, mem[0x80FE]);
		assertFalse(cpu.isDone());
	}

	@Test
	public void simMasksRst75ByItsOwnBitAndRimShowsItPendingThenTakenWithInterruptsOff() {
		// LXI SP,8100H; MVI A,0EH (M7.5 M6.5 set); SIM; EI; NOP x3; RIM; STA 8000H; MVI A,0BH (M5.5 M6.5 set); SIM; NOP; NOP; HLT
		load(0x31, 0x00, 0x81, 0x3E, 0x0E, 0x30, 0xFB, 0x00, 0x00, 0x00, 0x20, 0x32, 0x00, 0x80,
			0x3E, 0x0B, 0x30, 0x00, 0x00, 0x76);
		// 3CH: RIM; STA 8001H; HLT
		mem[0x3C] = 0x20;
		mem[0x3D] = 0x32;
		mem[0x3E] = 0x01;
		mem[0x3F] = 0x80;
		mem[0x40] = 0x76;
		PriorityConfig step = new PriorityConfig(0);
		step.setLevel(true);
		AbstractChannel cpu = cpu(2, step);
		new Buffers(cpu, ram, "u80", "uPD8085 ");
		run(cpu);
		// RST 7.5 pending (bit 6), interrupts on (bit 3), M7.5 and M6.5 set
		assertEquals(0x4E, mem[0x8000] & 0x7F);
		// in its handler: M5.5 M6.5 set, interrupts off (taking it cleared IE)
		assertEquals(0x03, mem[0x8001] & 0x7F);
	}

	@Test
	public void trapKeepsInterruptEnableForTheFirstRimOnly() {
		// LXI SP,8100H; MVI A,1BH (M6.5 M5.5 set); SIM; EI; HLT
		load(0x31, 0x00, 0x81, 0x3E, 0x1B, 0x30, 0xFB, 0x76);
		// 24H: RIM; STA 8000H; RIM; STA 8001H; HLT
		int[] trap = {0x20, 0x32, 0x00, 0x80, 0x20, 0x32, 0x01, 0x80, 0x76};
		System.arraycopy(trap, 0, mem, 0x24, trap.length);
		PriorityConfig config = new PriorityConfig(1);
		AbstractChannel cpu = cpu(2, config);
		new Buffers(cpu, ram, "u80", "uPD8085 ");
		run(cpu);
		// The signal the test takes as TRAP, vectored to 24H.
		config.onSignal(0);
		cpu.runCycle();
		cpu.runCycle();
		assertEquals(0x24, cpu.getIndexOf(0));
		run(cpu);
		// the first RIM shows IE as it was before the TRAP, the second the IE the TRAP cleared
		assertEquals(0x0B, mem[0x8000] & 0x7F);
		assertEquals(0x03, mem[0x8001] & 0x7F);
	}

	private static String captureLog(Runnable r) throws Exception {
		Field out = Log.class.getDeclaredField("out");
		out.setAccessible(true);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Object old = out.get(null);
		// Log's static stream is swapped by reflection and put back in finally even if r throws.
		out.set(null, new PrintStream(b, true));
		try {
			r.run();
		} finally {
			out.set(null, old);
		}
		return b.toString();
	}

	private Buffers debugger(AbstractChannel cpu, String dbg) throws Exception {
		Buffers core = new Buffers(cpu, ram, "u80", "uPD8080 ");
		if (dbg != null) {
			File f = dir.newFile("t.dbg");
			FileWriter w = new FileWriter(f);
			w.write(dbg);
			w.close();
			core.resolveFile(f);
		}
		core.setOption(0, true);
		assertTrue(core.needsReload());
		core.reload();
		assertTrue(core.hasEvent(9));
		return core;
	}

	@Test
	public void traceLinesShowTheInstructionAndTheRstTaken() throws Exception {
		// LXI SP,8100H; EI; MVI A,07H; NOP
		load(0x31, 0x00, 0x81, 0xFB, 0x3E, 0x07, 0x00);
		final Config config = new Config(1);
		final AbstractChannel cpu = cpu(0, config);
		final Buffers core = debugger(cpu, null);
		core.setLevel(0);
		String log = captureLog(new Runnable() {
			public void run() {
				for (int i = 0; i < 3; i++)
					core.runInstruction();
				config.interrupt();
				core.runInstruction();
				core.runInstruction();
			}
		});
		assertTrue(log, log.contains("0004 : MVI  A,007H"));
		assertTrue(log, log.contains("== Interrupt<INTR> ==") && log.contains("FF:RST  7:0038H"));
		assertEquals(0x38, cpu.getIndexOf(0));
	}

	@Test
	public void breakpointFromDbgFileStopsAtItsAddress() throws Exception {
		// MVI A,07H; STA 8000H; NOP; INR A; HLT
		load(0x3E, 0x07, 0x32, 0x00, 0x80, 0x00, 0x3C, 0x76);
		AbstractChannel cpu = cpu(0, new Config(1));
		// The MW line only traces the write, so the one stop comes at PC 0006, before INR A runs.
		Buffers core = debugger(cpu, "// the write is only traced\nMW 8000 *\nPC 0006\n");
		assertEquals("t.dbg", core.getName());
		for (int i = 0; i < 10 && !core.isHalted(); i++)
			core.runInstruction();
		assertTrue(core.isHalted());
		assertEquals(6, cpu.getIndexOf(0));
		assertEquals(6, cpu.getPosition());
		assertEquals(7, mem[0x8000]);
		// a step runs the INR and holds
		assertTrue(core.executeStep());
		assertEquals(8, cpu.getIndexOf(2));
		assertEquals(7, cpu.getIndexOf(0));
		assertTrue(core.isHalted());
		// A level of -1 releases the halt.
		core.setLevel(-1);
		assertFalse(core.isHalted());
		// a line it can't read drops the file
		File bad = dir.newFile("bad.dbg");
		FileWriter w = new FileWriter(bad);
		w.write("PC\n");
		w.close();
		// A PC line without an address cannot be read, so resolveFile returns null and the file
		// name is cleared.
		assertNull(core.resolveFile(bad));
		assertNull(core.getName());
	}
}
