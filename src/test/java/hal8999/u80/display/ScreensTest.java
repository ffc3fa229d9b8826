package hal8999.u80.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.panel.MachineConfig;
import app.t88.EmulatorControl;
import hal8999.debugger.ControlWiring;
import hal8999.keyboard.Upd8080Machine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each TV board built by the machine from its config: the program's VRAM in the frame the screen hands its sink. */
public class ScreensTest {

	/**
	 * ARGB values as the frame holds them, with alpha FFH.
	 */
	static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;

	/** The CRT window: keeps the last frame and border; the light pen pressed on character row 1, column 3. */
	static final class Crt implements EmulatorControl {
		volatile boolean pressed;
		volatile int[] frame;
		volatile int border;
		private int[] pixels;

		public void setColors(int[] values, int kind) { pixels = values; }
		public void setColorsEnabled(int[] values, int kind, boolean enabled) { pixels = values; }
		public void setMode(int color) {
			border = color;
			// Copied because the machine keeps drawing into pixels while the test reads frame.
			frame = pixels.clone();
		}
		public boolean isOverlay() { return pressed; }
		public int getBase() { return 0x23; }
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final Crt crt = new Crt();
	private Upd8080Machine machine;
	private int width;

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

	/** The kind with the program as its R_80, a FONT whose glyph c has every row c (masked), and the config's extra lines. */
	private void start(String kind, int fontMask, String extra, int... code) throws Exception {
		// 4096 bytes hold 512 glyphs of 8 rows, with glyph c at bytes 8c to 8c+7. With mask 1FH,
		// glyph 1FH rows read 1FH and glyph 20H rows read 00H.
		final int[] font = new int[4096];
		for (int i = 0; i < font.length; i++)
			font[i] = (i >> 3) & fontMask;
		final File cfg = new File(dir.getRoot(), "u80.cfg");
		final PrintWriter out = new PrintWriter(cfg);
		out.println("CONFIG\t" + kind);
		out.println("R_80\t" + write("r80.bin", code).getPath());
		out.println("FONT\t" + write("font.bin", font).getPath());
		out.println(extra);
		out.close();
		final MachineConfig config = new MachineConfig(cfg);
		if (machine != null)
			machine.exit();
		// Cleared so frameShows waits for a frame from the new machine, not the last one kept.
		crt.frame = null;
		// px indexes rows of this width.
		width = config.screenWidth;
		machine = new Upd8080Machine(config);
		machine.attachControls(new EmulatorControl() {
			public int readBlock(int[] state) { return 60; }
		}, crt, crt, crt);
		machine.attachHost(config, ControlWiring.create(config, machine.codecs()));
		machine.start();
	}

	private int px(int x, int y) {
		return crt.frame[y * width + x];
	}

	private void frameShows(String what, BooleanSupplier shown) throws InterruptedException {
		// Up to 250 checks 20 ms apart, about five seconds.
		for (int i = 0; i < 250; i++, Thread.sleep(20))
			if (crt.frame != null && shown.getAsBoolean())
				return;
		assertTrue(what, false);
	}

	/** RAM 0x8000, read from a .tk8 image while the machine holds. */
	private int ram() throws IOException {
		final File f = new File(dir.getRoot(), "ram.tk8");
		machine.saveRamFile(f);
		machine.resume();
		final FileInputStream in = new FileInputStream(f);
		final int v = in.read();
		in.close();
		return v;
	}

	private int waitFor(int value) throws Exception {
		int v = -1;
		for (int i = 0; i < 25 && v != value; i++) {
			Thread.sleep(200);
			v = ram();
		}
		return v;
	}

	@Test
	public void tvInterfaceShowsItsVramBankAndBorder() throws Exception {
		// 80H into 8000H (bank 0, first dot); 01H into 8083H (bank 1, last dot of row 0)
		start("1", 0xFF, "", 0x3E, 0x80, 0x32, 0x00, 0x80, 0x3E, 0x01, 0x32, 0x83, 0x80, 0xC3, 0x0A, 0x00);
		// One VRAM bit covers at least 8 x 6 pixels: (7,5) is lit and (8,0) is not. The last dot
		// of row 0 begins at x 248.
		frameShows("bank 0", () -> px(0, 0) == WHITE && px(7, 5) == WHITE && px(8, 0) == BLACK);
		assertEquals(BLACK, crt.border);
		machine.selectVramBank(1);
		machine.colorMode(1);
		machine.resume();
		frameShows("bank 1, white border", () -> px(248, 0) == WHITE && px(247, 0) == BLACK && crt.border == WHITE);
	}

	@Test
	public void tv64cDrawsTwoBitPixels() throws Exception {
		// 1BH (pixels 0,1,2,3) into E000H: GRB colours and the white 4th colour
		start("2", 0xFF, "", 0x3E, 0x1B, 0x32, 0x00, 0xE0, 0xC3, 0x05, 0x00);
		// 1BH is the pixels 00 01 10 11, each 4 screen pixels wide: blue at x 0, red at 4, green
		// at 8, and white up to 15.
		frameShows("E000H", () -> px(0, 2) == 0xFF0000FF && px(4, 0) == 0xFFFF0000 && px(8, 0) == 0xFF00FF00
			&& px(15, 0) == WHITE);
	}

	@Test
	public void tvCdShowsCharactersAndItsLightPenHits() throws Exception {
		// XRA A; STA 8000H; 1FH into E800H; wait for the pen bit of EA00H; EC00H into 8000H
		start("3", 0x1F, "", 0xAF, 0x32, 0x00, 0x80, 0x3E, 0x1F, 0x32, 0x00, 0xE8, 0x3A, 0x00, 0xEA, 0xE6, 0x01,
			0xCA, 0x09, 0x00, 0x3A, 0x00, 0xEC, 0x32, 0x00, 0x80, 0xC3, 0x19, 0x00);
		// A cell shows 5 lit columns and 7 rows of glyph 1FH, so (5,0) and (0,7) stay dark.
		frameShows("glyph 1FH", () -> px(0, 0) == WHITE && px(4, 6) == WHITE && px(5, 0) == BLACK && px(0, 7) == BLACK);
		assertTrue(!machine.isFlicker());
		crt.pressed = true;
		Thread.sleep(300);
		assertEquals(0, ram());
		assertTrue(machine.isFlicker());
		assertEquals(0x24, waitFor(0x24));
	}

	/** Every character cell of the TV-CD lit by glyph 1FH. */
	private boolean tvCdFull() {
		// 32 cells 6 pixels wide by 16 rows 10 pixels tall match the 512 bytes of E800H-E9FFH.
		// Rows 7-9 of each cell are skipped.
		for (int y = 0; y < 160; y++)
			for (int x = 0; x < 192 && y % 10 < 7; x += 6)
				if (px(x, y) != WHITE)
					return false;
		return true;
	}

	@Test
	public void tvCdStatusWritesBringNoSnow() throws Exception {
		// 1FH into E800H-E9FFH; loop: STA EA00H
		start("3", 0x1F, "", 0x21, 0x00, 0xE8, 0x36, 0x1F, 0x23, 0x7C, 0xFE, 0xEA, 0xC2, 0x03, 0x00, 0x32, 0x00, 0xEA,
			0xC3, 0x0C, 0x00);
		frameShows("glyph 1FH everywhere", () -> tvCdFull());
		// toggleNoise returns true, and then a second of frames must stay full while the program
		// keeps writing EA00H.
		assertTrue(machine.toggleNoise());
		for (int i = 0; i < 20; i++, Thread.sleep(50))
			assertTrue(tvCdFull());
	}

	@Test
	public void tvd0103ShowsTheRamPageLatchedFromPortB() throws Exception {
		// F0H at 8000H lights dots 0-3: (0,0) is white and (4,7) is black.
		start("5", 0xFF, "", 0x3E, 0xF0, 0x32, 0x00, 0x80, 0xC3, 0x05, 0x00);
		frameShows("page 8000H", () -> px(0, 0) == WHITE && px(4, 7) == BLACK);
		// 0FH into 8200H, F0H into 8000H; 8255 PB out; PB0 = 1
		start("5", 0xFF, "", 0x3E, 0x0F, 0x32, 0x00, 0x82, 0x3E, 0xF0, 0x32, 0x00, 0x80, 0x3E, 0x90, 0xD3, 0xFB,
			0x3E, 0x01, 0xD3, 0xF9, 0xC3, 0x14, 0x00);
		// With PB0 = 1 the screen shows 8200H, where 0FH swaps which dots are lit.
		frameShows("page 8200H", () -> px(0, 0) == BLACK && px(4, 7) == WHITE);
	}

	@Test
	public void tvd02ShowsItsWindow() throws Exception {
		start("6", 0xFF, "", 0x3E, 0xF0, 0x32, 0x00, 0xFE, 0xC3, 0x05, 0x00);
		frameShows("FE00H", () -> px(3, 7) == WHITE && px(4, 0) == BLACK);
	}

	@Test
	public void bsKeyIsReadAndShown() throws Exception {
		// wait for the strobe (PC4 low) of the PPI at 7DFCH; its PA into 7E00H
		start("8", 0xFF, "", 0x3A, 0xFE, 0x7D, 0xE6, 0x10, 0xC2, 0x00, 0x00, 0x3A, 0xFC, 0x7D, 0x32, 0x00, 0x7E,
			0xC3, 0x00, 0x00);
		Thread.sleep(200);
		// The key code 41H sits in bits 24-31. Glyph 41H has every row 01000001, so dots 1 and 7
		// are lit and dots 0 and 2 are dark.
		machine.getKeyboard().setDelay(0x41L << 24 | 0xFF00);
		frameShows("key A", () -> px(1, 0) == WHITE && px(7, 7) == WHITE && px(0, 0) == BLACK && px(2, 0) == BLACK);
	}

	/** Lit pixels above the last character row. */
	private boolean snow() {
		// Rows 0-119 lie above the last character row, where the FFH at 7FFFH shows.
		for (int i = 0; i < 120 * width; i++)
			if (crt.frame[i] == WHITE)
				return true;
		return false;
	}

	@Test
	public void bsNoiseSnowsUnlessHeld() throws Exception {
		// zero 7E00H-7FFFH; loop: FFH into 7FFFH
		start("8", 0xFF, "", 0x21, 0x00, 0x7E, 0x36, 0x00, 0x23, 0x7C, 0xFE, 0x80, 0xC2, 0x03, 0x00, 0x3E, 0xFF,
			0x32, 0xFF, 0x7F, 0xC3, 0x0E, 0x00);
		frameShows("clean", () -> px(255, 127) == WHITE && !snow());
		// toggleNoise turns the noise on, and isHoldToggled, returning true, brings back a clean
		// frame.
		assertTrue(machine.toggleNoise());
		frameShows("snow", () -> snow());
		assertTrue(machine.isHoldToggled());
		frameShows("clean under HOLD", () -> px(255, 127) == WHITE && !snow());
	}

	@Test
	public void bsCa01ColoursEachCellFromPortB() throws Exception {
		// PPI at 7DFCH: PB out; fg 4, bg 1 on PB; F0H into 7E00H
		final int[] code = { 0x3E, 0x90, 0x32, 0xFF, 0x7D, 0x3E, 0x14, 0x32, 0xFD, 0x7D, 0x3E, 0xF0, 0x32, 0x00, 0x7E,
			0xC3, 0x0F, 0x00 };
		// 14H on PB gives fg 4 from the low nibble and bg 1 from the high one. F0H lights dots 0-3
		// in fg.
		start("8:2", 0xFF, "", code);
		frameShows("default colours", () -> px(0, 0) == 0xFFFF0000 && px(4, 0) == 0xFF00FF00);
		final File rgb = new File(dir.getRoot(), "ca01.rgb");
		final PrintWriter out = new PrintWriter(rgb);
		// Five colour lines, in decimal or 0x. fg 4 takes the fifth (12H 34H 56H) and bg 1 takes
		// the second (0 80H 0).
		out.print("0\t0\t0\n0\t0x80\t0\n0\t0\t255\n0\t255\t255\n0x12\t0x34\t0x56\n");
		out.close();
		start("8:2", 0xFF, "-CRT:2\t" + rgb.getPath(), code);
		frameShows("the .rgb colours", () -> px(0, 0) == 0xFF123456 && px(4, 0) == 0xFF008000);
	}

	@Test
	public void paddleIsReadThroughTheComparator() throws Exception {
		// PB out, PC0-3 in; sweep PB from 0 until PC0 falls; that PB into 8000H; again
		start("1", 0xFF, "", 0x3E, 0x91, 0xD3, 0xFB, 0x06, 0x00, 0x78, 0xD3, 0xF9, 0xDB, 0xFA, 0xE6, 0x01, 0xCA,
			0x14, 0x00, 0x04, 0xC3, 0x06, 0x00, 0x78, 0x32, 0x00, 0x80, 0xC3, 0x04, 0x00);
		machine.attachJoystick(new EmulatorControl() {
			// 640 (20 << 5) on axis 0 makes the sweep stop at PB = 21, and other axes give 0.
			public int getStride(int axis) { return axis == 0 ? 20 << 5 : 0; }
		}, 3);
		machine.resume();
		assertEquals(21, waitFor(21));
	}
	/** KBR-014: wait for PC2 low, PB into 8000H. */
	static final int[] KBR014_READ = { 0x3E, 0x9B, 0xD3, 0xFB, 0xDB, 0xFA, 0xE6, 0x04, 0xC2, 0x04, 0x00, 0xDB, 0xF9,
		0x32, 0x00, 0x80, 0xC3, 0x04, 0x00 };

	@Test
	public void asciiKeyboardsHandTheirKeyToThe8255() throws Exception {
		start("4", 0x1F, "", KBR014_READ);
		Thread.sleep(200);
		machine.getKeyboard().setDelay(0x41L << 24 | 0xFF00);
		assertEquals(0x41, waitFor(0x41));
		// KB-02: wait for PC0 high, PB into 8000H
		start("7", 0xFF, "", 0x3E, 0x9B, 0xD3, 0xFB, 0xDB, 0xFA, 0xE6, 0x01, 0xCA, 0x04, 0x00, 0xDB, 0xF9, 0x32, 0x00,
			0x80, 0xC3, 0x04, 0x00);
		Thread.sleep(200);
		machine.getKeyboard().setDelay(0x42L << 24 | 0xFF00);
		assertEquals(0x42, waitFor(0x42));
	}

	@Test
	public void kbr014ShiftFromAKeyFile() throws Exception {
		final File keys = new File(dir.getRoot(), "shift.key");
		final PrintWriter out = new PrintWriter(keys);
		out.print("16\t-2\t0\t-1\n65\t-1\t0x6141\t-1\n");
		out.close();
		start("4", 0x1F, "-KEY\t" + keys.getPath(), KBR014_READ);
		Thread.sleep(200);
		// With keys 16 and 65 given, the program reads 61H, the high byte of the 6141H listed for
		// 65 in the key file.
		machine.getKeyboard().isEnabledAt(16);
		machine.getKeyboard().isEnabledAt(65);
		assertEquals(0x61, waitFor(0x61));
	}

	@Test
	public void level2BasicModeSwitchesTheBasicRom() throws Exception {
		final int[] bas1 = new int[4096], bas2 = new int[4096];
		bas1[0] = 0x11;
		bas2[0] = 0x22;
		// loop: LDA E000H; STA 8000H
		start("8", 0xFF, "BAS1\t" + write("bas1.bin", bas1).getPath() + "\nBAS2\t" + write("bas2.bin", bas2).getPath(),
			0x3A, 0x00, 0xE0, 0x32, 0x00, 0x80, 0xC3, 0x00, 0x00);
		// BAS2 is read at E000H first (22H). toggleFlag(3) returns false and BAS1 (11H) takes its
		// place.
		assertEquals(0x22, waitFor(0x22));
		assertTrue(!machine.toggleFlag(3));
		machine.resume();
		assertEquals(0x11, waitFor(0x11));
	}
}
