package hal8999.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.panel.MachineConfig;
import app.t88.EmulatorControl;
import hal8999.keyboard.Upd8080Machine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.sound.sampled.SourceDataLine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sound host as the program builds it: a machine from a config file, a few bytes of 8080 code as ROM, and a line
 * that keeps what is played to it (and never blocks, so the machine runs flat out).
 */
public class ControlWiringTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream played = new ByteArrayOutputStream();

	private MachineConfig config;

	private SourceDataLine line() {
		return (SourceDataLine)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SourceDataLine.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("write")) {
							played.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
							// Every write reports all bytes taken, so the machine never waits on
							// the line.
							return args[2];
						}
						// int methods such as available() answer 1 << 20, so the line never looks
						// full. Everything else gets null.
						return method.getReturnType() == int.class ? Integer.valueOf(1 << 20) : null;
					}
				});
	}

	/** The machine of the given kind with the code as the ROM of the given tag, its LED panel a stand-in. */
	private Upd8080Machine machine(int kind, String rom, boolean sound, int... code) throws IOException {
		final byte[] bytes = new byte[code.length];
		for (int i = 0; i < code.length; i++)
			bytes[i] = (byte)code[i];
		final File image = folder.newFile("rom.bin");
		Files.write(image.toPath(), bytes);
		final File font = folder.newFile("font.bin");
		Files.write(font.toPath(), new byte[0x1000]);
		final File file = folder.newFile("test.cfg");
		Files.write(file.toPath(), ("CONFIG\t" + kind + "\n" + rom + "\t" + image + "\nFONT\t" + font + "\n").getBytes());
		config = new MachineConfig(file);
		final Upd8080Machine machine = new Upd8080Machine(config);
		machine.attachHost(config, new ControlWiring(config, machine.codecs(), sound ? line() : null));
		final EmulatorControl panel = new EmulatorControl() {
			public int readBlock(int[] cells) {
				return 320;
			}
		};
		machine.attachControls(panel, panel, panel, panel);
		return machine;
	}

	/** Runs (or resumes) the machine for a while, pauses it and returns the samples played meanwhile. */
	private short[] play(Upd8080Machine machine, boolean started) throws InterruptedException {
		played.reset();
		if (started)
			machine.resume();
		else
			machine.start();
		Thread.sleep(400);
		machine.waitIdle();
		final byte[] bytes = played.toByteArray();
		final short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short)(bytes[2 * i] << 8 | bytes[2 * i + 1] & 0xff);
		return samples;
	}

	private static double frequency(short[] samples) {
		int first = -1, last = -1, edges = 0;
		for (int i = 1; i < samples.length; i++)
			if (samples[i - 1] <= 0 && samples[i] > 0) {
				if (first < 0)
					first = i;
				last = i;
				edges++;
			}
		// Counts rising zero crossings: edges - 1 periods over last - first samples at 48 kHz. For
		// example, 3 edges 100 samples apart give 2 × 48000 / 100 = 960 Hz. Fewer than two edges
		// give a non-finite result, which fails the assertion.
		return (edges - 1) * 48000.0 / (last - first);
	}

	private static boolean silent(short[] samples) {
		for (short s : samples)
			if (s != 0)
				return false;
		// An empty capture does not count as silent, so a line that received nothing fails the
		// check.
		return samples.length > 0;
	}

	@Test
	public void aProgramTogglingPc1SoundsAtItsLoopFrequencyThroughThePcmBoard() throws Exception {
		final Upd8080Machine machine = machine(0, "R_80", true,
				0x3E, 0x92, 0xD3, 0xFB,		// PC out
				0x3E, 0x00,
				0xD3, 0xFA,					// loop: OUT PC
				0xEE, 0x02,					// PC1 toggled
				0x06, 100,					// 100 x (DCR B, JNZ)
				0x05, 0xC2, 0x0C, 0x00,
				0xC3, 0x06, 0x00);
		assertTrue(machine.isSoundActive(0));
		machine.selectBoard(1, 4);
		assertEquals("PCM 1bit (PC1) : Volume", machine.getSettingName(1, 0));
		// 43 + 19 x 100 states per half period (one WAIT state on each memory read) at 2.048 MHz
		final double expected = 2048000 / (2 * 1943.0);
		// The tolerance is 1 % of the expected frequency.
		assertEquals(expected, frequency(play(machine, false)), expected / 100);
		machine.setBoardSetting(1, 0, 0);
		assertTrue(silent(play(machine, true)));
		machine.exit();
	}

	@Test
	public void anOptBoardSoundsAfterItsTriggerAndNotAtVolumeZero() throws Exception {
		final Upd8080Machine machine = machine(9, "R_CP", true,
				0x3E, 0x80, 0x32, 0xFF, 0x7D,	// the BS PPI at 7DFC: all out
				0x3E, 0x80, 0x32, 0xFD, 0x7D,	// PB7: the first NE555 of the Sound BASIC board on
				0xC3, 0x0A, 0x00);
		assertEquals(5, config.slot2Board.length);
		machine.selectBoard(2, 1);
		assertFalse(silent(play(machine, false)));
		machine.setBoardSetting(2, 0, 0);
		assertTrue(silent(play(machine, true)));
		machine.exit();
	}

	@Test
	public void withoutALineTheMachineKeepsTime() throws Exception {
		final Upd8080Machine machine = machine(0, "R_80", false,
				0x21, 0x00, 0x00,				// count in HL at 8000
				0x0E, 10,						// 10 x 255 x (DCR B, JNZ): 48779 states a count
				0x06, 0xFF,
				0x05, 0xC2, 0x07, 0x00,
				0x0D, 0xC2, 0x05, 0x00,
				0x23, 0x22, 0x00, 0x80,
				0xC3, 0x03, 0x00);
		assertFalse(machine.isSoundActive(0));
		machine.start();
		Thread.sleep(1500);
		machine.exit();
		final File ram = folder.newFile("ram.tk8");
		machine.saveRamFile(ram);
		final byte[] bytes = Files.readAllBytes(ram.toPath());
		// The count stored at 8000H is the first two bytes of the RAM file, low byte first.
		final int count = bytes[0] & 0xff | (bytes[1] & 0xff) << 8;
		// 42 counts a second (about 1 s of running, some of it faster while the timer settles); flat out it would
		// be some hundred times more
		assertTrue(count > 30 && count < 200);
	}
}
