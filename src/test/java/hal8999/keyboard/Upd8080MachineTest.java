/*
 * Builds each machine kind from a config file and a ROM image written to a temporary folder, then
 * starts it on its own thread. It watches the machine through RAM saved as a .tk8 image and polled
 * until an address holds a wanted value, and through a Panel that keeps each frame's digit bytes.
 * Between polls the tests drive it through keyboard, interrupt, control, RAM-image and tape calls.
 */
package hal8999.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.panel.MachineConfig;
import app.t88.EmulatorControl;
import hal8999.debugger.ControlWiring;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Machines built from their config files, run on their own thread with no window. */
public class Upd8080MachineTest {

	/** The LED panel: Channel hands it the segment bytes of the eight digits once per frame. */
	static final class Panel implements EmulatorControl {
		final int[] digits = new int[8];
		/**
		 * The machine's thread writes this and the test's thread reads it, so it is volatile for
		 * the waits to see each change.
		 */
		volatile int frames;
		private int[] state;

		/**
		 * Keeps the array for setMode, which takes the low byte of its first eight entries as the
		 * digits.
		 */
		public int readBlock(int[] state) {
			this.state = state;
			return 60;
		}

		public void setMode(int phase) {
			for (int i = 0; i < 8; i++)
				digits[i] = state[i] & 0xff;
			frames++;
		}
	}

	/** MVI A,5AH; STA 8000H; then the digits 1-8 into 83F8H-83FFH; then a loop. */
	static final int[] MARK = {
		0x3E, 0x5A, 0x32, 0x00, 0x80, 0x21, 0xF8, 0x83, 0x3E, 0x01,
		0x77, 0x23, 0x3C, 0xFE, 0x09, 0xC2, 0x0A, 0x00, 0xC3, 0x12, 0x00,
	};

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final Panel panel = new Panel();
	private Upd8080Machine machine;

	@After
	public void stop() {
		if (machine != null)
			machine.exit();
	}

	private File write(String name, int[] bytes) throws IOException {
		final File f = new File(dir.getRoot(), name);
		final FileOutputStream out = new FileOutputStream(f);
		for (int b : bytes)
			out.write(b);
		out.close();
		return f;
	}

	private void start(String kind, String romKey, int... code) throws Exception {
		final File rom = write("rom" + kind + ".bin", code);
		final File cfg = new File(dir.getRoot(), "u80.cfg");
		final PrintWriter out = new PrintWriter(cfg);
		out.println("CONFIG\t" + kind);
		out.println(romKey + "\t" + rom.getPath());
		out.close();
		final MachineConfig config = new MachineConfig(cfg);
		// The @After hook only reaches the machine in the field, so one replaced here is exited
		// first.
		if (machine != null)
			machine.exit();
		machine = new Upd8080Machine(config);
		machine.attachControls(panel, new EmulatorControl() { }, new EmulatorControl() { }, new EmulatorControl() { });
		machine.attachHost(config, ControlWiring.create(config, machine.codecs()));
		machine.start();
	}

	/** 0x8000-0x83FF, saved as a .tk8 image while the machine holds. */
	private int[] ram() throws IOException {
		final File f = new File(dir.getRoot(), "ram.tk8");
		// Saving holds the machine, so resume lets it run again before the image is read. A file
		// shorter than 1K leaves -1 in the tail.
		machine.saveRamFile(f);
		machine.resume();
		final int[] ram = new int[0x400];
		final FileInputStream in = new FileInputStream(f);
		for (int i = 0; i < ram.length; i++)
			ram[i] = in.read();
		in.close();
		return ram;
	}

	private int waitFor(int address, int value) throws Exception {
		int v = -1;
		// Polls at most 25 times every 200 ms, about five seconds, and returns the last value read
		// so a failing assert shows it.
		for (int i = 0; i < 25 && v != value; i++) {
			Thread.sleep(200);
			v = ram()[address - 0x8000];
		}
		return v;
	}

	@Test
	public void tk80ShowsTheDigitsItsProgramWrites() throws Exception {
		// LDA 0300H (USR0 is absent: the floating bus); STA 8003H; the digits 1-8; a loop
		start("0", "R_80", 0x3A, 0x00, 0x03, 0x32, 0x03, 0x80, 0x21, 0xF8, 0x83, 0x3E, 0x01,
			0x77, 0x23, 0x3C, 0xFE, 0x09, 0xC2, 0x0B, 0x00, 0xC3, 0x13, 0x00);
		assertEquals(0x3A, waitFor(0x8003, 0x3A));
		for (int i = 0; i < 50 && panel.frames < 3; i++)
			Thread.sleep(20);
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", java.util.Arrays.toString(panel.digits));
	}

	@Test
	public void keyThroughThe8255BreakAndReset() throws Exception {
		// EI; 5AH into 8001H; 8255 mode 0, PA in, PC out; PC4 low selects row 0; loop: IN PA; STA 8000H
		final int[] code = new int[0x40];
		final int[] main = { 0xFB, 0x3E, 0x5A, 0x32, 0x01, 0x80, 0x3E, 0x92, 0xD3, 0xFB, 0x3E, 0xEF, 0xD3, 0xFA,
			0xDB, 0xF8, 0x32, 0x00, 0x80, 0xC3, 0x0E, 0x00 };
		// RST 7: 77H into 8002H, over and over
		final int[] rst7 = { 0x3E, 0x77, 0x32, 0x02, 0x80, 0xC3, 0x3A, 0x00 };
		System.arraycopy(main, 0, code, 0, main.length);
		// 38H is the RST 7 vector. The handler's jump back to 3AH repeats only the store.
		System.arraycopy(rst7, 0, code, 0x38, rst7.length);
		start("0", "R_80", code);
		assertEquals(0xFF, waitFor(0x8000, 0xFF));
		// With no key, PA reads FFH. After this call bit 3 reads low, F7H, and setDeadline with
		// the same value brings it back to FFH.
		machine.getKeyboard().setDelay(0x0008L);
		assertEquals(0xF7, waitFor(0x8000, 0xF7));
		machine.getKeyboard().setDeadline(0x0008L);
		assertEquals(0xFF, waitFor(0x8000, 0xFF));
		assertTrue(ram()[2] != 0x77);

		machine.interrupt();
		assertEquals(0x77, waitFor(0x8002, 0x77));

		// The zeroed image clears 8001H. The looping handler writes 77H back into 8002H, while
		// main's store of 5AH does not run again.
		machine.loadRamFile(write("zero.tk8", new int[0x400]));
		machine.resume();
		assertEquals(0x77, waitFor(0x8002, 0x77));
		assertEquals(0, ram()[1]);
		// After this control and a resume, 5AH turning up again in 8001H shows the program ran
		// again from address 0.
		machine.handleControl(-1, false);
		machine.resume();
		assertEquals(0x5A, waitFor(0x8001, 0x5A));
	}

	@Test
	public void aBreakCheckedAfterAnOpcodeFetchWaitsForTheNextMemoryCycle() {
		final Config irq = new Config(1);
		// A request made while enabled is hidden by disable and shown again by enable, so it is
		// kept rather than dropped.
		irq.interrupt();
		irq.disable();
		assertTrue(!irq.hasRequest());
		irq.enable();
		assertTrue(irq.hasRequest());
	}

	@Test
	public void tk8ImageIsTheRamTheProgramReads() throws Exception {
		// loop: LDA 8100H; STA 8001H
		start("0", "R_80", 0x3A, 0x00, 0x81, 0x32, 0x01, 0x80, 0xC3, 0x00, 0x00);
		final int[] image = new int[0x400];
		// Image offsets map from 8000H up, so offset 100H is the 8100H that the program copies
		// into 8001H.
		image[0x100] = 0x42;
		image[0x3FF] = 0x99;
		machine.loadRamFile(write("in.tk8", image));
		machine.resume();
		assertEquals(0x42, waitFor(0x8001, 0x42));
		assertEquals(0x99, ram()[0x3FF]);
	}

	@Test
	public void tk85Runs8085CodeAndMonRaisesTrap() throws Exception {
		final int[] code = new int[0x2C];
		final int[] main = { 0x3E, 0x0B, 0x30, 0x20, 0x32, 0x01, 0x80, 0x3E, 0x5A, 0x32, 0x00, 0x80, 0xC3, 0x0C, 0x00 };
		final int[] trap = { 0x3E, 0xAA, 0x32, 0x02, 0x80, 0xC3, 0x29, 0x00 };
		System.arraycopy(main, 0, code, 0, main.length);
		// 24H is the TRAP vector. Main runs SIM with 0BH, stores RIM's result in 8001H and 5AH in
		// 8000H, then loops.
		System.arraycopy(trap, 0, code, 0x24, trap.length);
		start("11", "R_85", code);
		assertEquals(0x5A, waitFor(0x8000, 0x5A));
		// SIM with 0BH sets the 5.5 and 6.5 masks. RIM shows them in bits 0-1 with interrupts off
		// in bit 3, which gives 3.
		assertEquals(3, ram()[1] & 0x0F);
		assertTrue(ram()[2] != 0xAA);
		machine.handleControl(-2, true);
		assertEquals(0xAA, waitFor(0x8002, 0xAA));
	}

	@Test
	public void tk85TvdProgramWritesItsUserRamAt2000() throws Exception {
		// MVI A,5AH; STA 2000H; LDA 2000H; STA 8000H; a loop
		start("13", "R_85", 0x3E, 0x5A, 0x32, 0x00, 0x20, 0x3A, 0x00, 0x20, 0x32, 0x00, 0x80, 0xC3, 0x0B, 0x00);
		// Kind 13 has RAM at 2000H that the program can write and read back.
		assertEquals(0x5A, waitFor(0x8000, 0x5A));
	}

	@Test
	public void tk85EchoesItsTapeFromSidToSod() throws Exception {
		// loop: RIM; ANI 80H; ORI 40H; SIM (SOD takes SID)
		start("11", "R_85", 0x20, 0xE6, 0x80, 0xF6, 0x40, 0x30, 0xC3, 0x00, 0x00);
		final File out = new File(dir.getRoot(), "out.cmt");
		// The program copies RIM's SID bit 7 to SOD with enable bit 6 set, so the tape played in
		// comes back out on this recording.
		machine.saveChannel(0, out);
		machine.loadChannel(0, write("in.cmt", new int[] { 0x55, 0xAA, 0x00, 0xFF }), 0);
		machine.resume();
		for (int i = 0; i < 50 && out.length() < 4; i++)
			Thread.sleep(200);
		// Polling stops once the recording reaches 4 bytes. A fifth read of -1 shows that nothing
		// followed them.
		machine.waitIdle();
		final FileInputStream in = new FileInputStream(out);
		final int[] bytes = new int[5];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = in.read();
		in.close();
		assertEquals("[85, 170, 0, 255, -1]", java.util.Arrays.toString(bytes));
	}

	@Test
	public void everyKindBuildsAndRuns() throws Exception {
		for (int kind = 0; kind < 16; kind++) {
			// Kind 9 takes R_CP, kinds 11-14 take R_85, kind 15 takes R_8M, and the rest take
			// R_80. Only kind 9 is spared the frame check below.
			final String key = kind == 9 ? "R_CP" : kind >= 11 && kind <= 14 ? "R_85" : kind == 15 ? "R_8M" : "R_80";
			panel.frames = 0;
			start(String.valueOf(kind), key, MARK);
			assertEquals("kind " + kind, 0x5A, waitFor(0x8000, 0x5A));
			for (int i = 0; i < 50 && kind != 9 && panel.frames < 3; i++)
				Thread.sleep(20);
			assertTrue("kind " + kind, kind == 9 || panel.frames >= 3);
		}
	}

}
