/*
 * Drives the TK-80 window end to end, the way a user would. Each test writes a config into a
 * temporary folder and starts the program through u80.main. It then takes the new U80Window that
 * shows up and works it through menu items, shortcut commands, synthetic mouse and key events and
 * file choosers. Finally it checks LEDs, memory, written files and board settings. Swing work goes
 * through invokeAndWait or invokeLater, and state that changes on other threads is polled with
 * waitFor. The window field links each test to the @After hook, which quits and disposes whatever
 * the test left open.
 */
package app.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.t88.EmulatorThread;
import hal8999.debugger.EmulatorFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The TK-80 window with the stand-in monitor of stubs/, started as main starts it (needs a display). */
public class U80WindowTest {

	// 7-segment patterns of the stand-in monitor, 0-F
	private static final int[] SEGS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F, 0x77, 0x7C, 0x39, 0x5E, 0x79, 0x71 };

	/**
	 * Each test gets a fresh root folder that holds its config, dump folder, PNG folder, ini file,
	 * tapes and logs; JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by each test through start and read by close; it stays null if start failed, and a test
	 * that quits the window itself sets it back to null.
	 */
	private U80Window window;

	/**
	 * Quits the window a test left open, so the next test starts without a frame of this one still
	 * running.
	 */
	@After
	public void close() throws Exception {
		if (window != null) {
			quit(window);
		}
	}

	private File config() throws Exception {
		final File cfg = tmp.newFile("tk80.cfg");
		final PrintWriter w = new PrintWriter(cfg);
		w.print("CONFIG\t0\nR_80\t" + new File("stubs/tk80mon.bin").getAbsolutePath() + "\n-DMP\t" + tmp.getRoot()
				+ "\n-KEY\tsrc/main/resources/res/keyboard/default.key\n-CMD\tsrc/main/resources/res/u80.cmd\nOPTION\t-power\n");
		// Closing flushes the PrintWriter; without it the file could still be empty when main
		// reads it.
		w.close();
		return cfg;
	}

	/**
	 * Frames of earlier tests can still be listed by Frame.getFrames, so the snapshot taken first
	 * lets only a frame that is new and showing count as this test's window.
	 */
	private static U80Window start(File cfg) throws Exception {
		final List<Frame> before = Arrays.asList(Frame.getFrames());
		// main may show the window later on the event thread, which is why the frame is polled for
		// rather than read right after this call.
		u80.main(new String[] { cfg.getPath() });
		return waitFor(new Callable<U80Window>() {
			public U80Window call() {
				for (Frame f : Frame.getFrames())
					if (f instanceof U80Window && f.isShowing() && !before.contains(f))
						return (U80Window) f;
				return null;
			}
		});
	}

	/**
	 * quit runs before dispose because quit is what writes the ini (see the quit test); dispose
	 * then takes the frame off the screen so it no longer counts as showing.
	 */
	private static void quit(final U80Window w) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.quit();
				w.dispose();
			}
		});
	}

	/**
	 * Polls up to 500 times, 20 ms apart, so about 10 s plus the time of the calls; both null and
	 * Boolean.FALSE mean "not yet", so one helper serves finders returning an object and
	 * conditions returning a Boolean.
	 */
	private static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 500; i++) {
			final T t = found.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(20);
		}
		// An AssertionError rather than a null, so a timeout fails the test at the wait itself.
		throw new AssertionError("timed out");
	}

	/**
	 * Depth-first over child components, first match in component order, null if none; items
	 * inside a JMenu live in its popup rather than among its children, which is why menu items are
	 * looked up by item instead.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				final T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Walks the bar's menus in order and fails the test, with the text as message, when no menu
	 * holds the item.
	 */
	private static JMenuItem item(U80Window w, String text) {
		for (int i = 0; i < w.getJMenuBar().getMenuCount(); i++) {
			final JMenuItem found = item(w.getJMenuBar().getMenu(i), text);
			if (found != null)
				return found;
		}
		throw new AssertionError(text);
	}

	/** The item of m or its submenus whose text or action command is text. */
	private static JMenuItem item(JMenu m, String text) {
		// getMenu can give null for a bar entry that is not a JMenu, and getItem gives null for a
		// separator, hence the null checks on m and on i.
		for (int j = 0; m != null && j < m.getItemCount(); j++) {
			// A submenu's items are searched before the submenu itself is matched, so an item
			// inside wins over a submenu with the same text.
			final JMenuItem i = m.getItem(j), sub = i instanceof JMenu ? item((JMenu) i, text) : null;
			if (sub != null)
				return sub;
			if (i != null && (text.equals(i.getText()) || text.equals(i.getActionCommand())))
				return i;
		}
		return null;
	}

	/** Clicks the menu item (or runs the shortcut's command when item is null), past the frame's 125 ms guard. */
	private static void press(final U80Window w, final JMenuItem item, final String command) throws Exception {
		// The pause counts from whatever command came before, so two presses in a row are both
		// taken.
		Thread.sleep(150);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// With no item, the command goes straight to the frame's actionPerformed, as a
				// shortcut would send it; callers that pass an item may pass a null window.
				if (item != null)
					item.doClick();
				else
					w.actionPerformed(new ActionEvent(w, 0, command));
			}
		});
	}

	/**
	 * The window is an EmulatorFrame and machine is declared there, so the field is looked up on
	 * EmulatorFrame rather than on U80Window.
	 */
	private static EmulatorThread machine(U80Window w) throws Exception {
		final java.lang.reflect.Field f = EmulatorFrame.class.getDeclaredField("machine");
		f.setAccessible(true);
		return (EmulatorThread) f.get(w);
	}

	/** Clicks the menu item and picks file in the file chooser it opens. */
	private static void choose(final JMenuItem item, final File file) throws Exception {
		Thread.sleep(150);
		// invokeLater rather than invokeAndWait: the chooser's dialog is modal, so doClick does
		// not return until it closes, and waiting for it here would block the test thread that has
		// to pick the file.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
		// The chooser sits in a dialog of its own, so every showing window is searched for it.
		final JFileChooser chooser = waitFor(new Callable<JFileChooser>() {
			public JFileChooser call() {
				for (Window d : Window.getWindows())
					if (d.isShowing() && find(d, JFileChooser.class) != null)
						return find(d, JFileChooser.class);
				return null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				// Approving closes the dialog and lets the clicked item's action go on with the
				// file.
				chooser.approveSelection();
			}
		});
		// Gives that action time to finish and keeps the next command past the frame's guard.
		Thread.sleep(150);
	}

	/** Clicks the key labelled label (its region in tk80.map) and holds it long enough for the monitor's scan. */
	private static void click(final KeyboardPanel pad, String label) throws Exception {
		// Each line of tk80.map is tab-separated with the key's label last; matching on a tab plus
		// the label takes the whole last field, so "1" matches a line ending in a tab and 1 but
		// not one ending in 11, and the last matching line wins.
		final BufferedReader in = new BufferedReader(new InputStreamReader(
				KeyboardPanel.class.getResourceAsStream("/res/keyboard/tk80.map"), "UTF-8"));
		String[] key = null;
		for (String line; (line = in.readLine()) != null;)
			if (line.endsWith("\t" + label))
				key = line.split("\t");
		in.close();
		// The first two fields are the region's coordinates, and the press lands 10 pixels right
		// and down from them; a label not in the map leaves key null and this parse throws.
		final int x = Integer.parseInt(key[0]) + 10, y = Integer.parseInt(key[1]) + 10;
		// Press, then release, each followed by 200 ms, so the monitor's scan sees the key down
		// and then up.
		for (final int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					pad.dispatchEvent(new MouseEvent(pad, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
							x, y, 1, false, MouseEvent.BUTTON1));
				}
			});
			Thread.sleep(200);
		}
	}

	/** Waits until the LED digits from first on show the hex digits of text. */
	private static void waitForLeds(final LcdDisplay leds, final int first, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the low byte of each cell with the pattern of one hex digit of text;
				// for example first 4 and "0012" check cells 4 to 7 against SEGS[0], SEGS[0],
				// SEGS[1] and SEGS[2].
				for (int i = 0; i < text.length(); i++)
					if ((leds.cells[first + i] & 0xFF) != SEGS[Character.digit(text.charAt(i), 16)])
						return false;
				// A Boolean, so waitFor keeps polling while it is false.
				return true;
			}
		});
	}

	/** A TK-80 with the TV-Interface (kind 1) whose program lights the first dot of its VRAM (8000H). */
	private File tvConfig(String options) throws Exception {
		// TemporaryFolder.newFile throws when the file already exists, so a test can call tvConfig
		// only once.
		final File rom = tmp.newFile("tv.bin"), cfg = tmp.newFile("tv.cfg");
		Files.write(rom.toPath(), new byte[] { 0x3E, (byte) 0x80, 0x32, 0x00, (byte) 0x80, (byte) 0xC3, 0x05, 0x00 });
		final PrintWriter w = new PrintWriter(cfg);
		// Kind 1 with the PNG folder inside the temporary root; each option in options must carry
		// its own leading tab, as in "\t-cursor".
		w.print("CONFIG\t1\nR_80\t" + rom + "\n-PNG\t" + new File(tmp.getRoot(), "png")
				+ "\n-CMD\tsrc/main/resources/res/u80.cmd\nOPTION\t-power" + options + "\n");
		w.close();
		return cfg;
	}

	/**
	 * Takes the window's first owned window as the CRT window and returns the PointerSlider inside
	 * it.
	 */
	private PointerSlider crt() {
		return find((Container) window.getOwnedWindows()[0], PointerSlider.class);
	}

	/**
	 * Sets a burst of two and sends F12: the test waits for exactly two files, checks that the
	 * pictures are 256 wide, and checks that the dot lit by the ROM is white at 0,0 while 8,0 is
	 * black (alpha masked off).
	 */
	@Test
	public void screenShotShortcutWritesTheCrtPictureInBurstToThePngFolder() throws Exception {
		window = start(tvConfig(""));
		press(null, item(window, "SS.burst=2"), null);
		Thread.sleep(150);
		type(window, KeyEvent.VK_F12);
		final File[] shots = waitFor(new Callable<File[]>() {
			public File[] call() {
				final File[] f = new File(tmp.getRoot(), "png").listFiles();
				// Any count other than two keeps polling, so a third file or a single one ends in
				// a timeout.
				return f != null && f.length == 2 ? f : null;
			}
		});
		final BufferedImage png = ImageIO.read(shots[0]);
		assertEquals(256, png.getWidth());
		assertEquals(0xFFFFFF, png.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0, png.getRGB(8, 0) & 0xFFFFFF);
	}

	/**
	 * Kind 9 with a ROM, a zeroed 0x1000-byte font and -horizontal; the CRT is then found in the
	 * main window's content pane, not in an owned window as crt() expects.
	 */
	@Test
	public void aCompoBs80WithTheHorizontalOptionOpensWithItsCrt() throws Exception {
		final File rom = tmp.newFile("cp.bin"), font = tmp.newFile("font.bin"), cfg = tmp.newFile("bs80.cfg");
		Files.write(rom.toPath(), new byte[] { (byte) 0xC3, 0x00, 0x00 });
		Files.write(font.toPath(), new byte[0x1000]);
		final PrintWriter w = new PrintWriter(cfg);
		w.print("CONFIG\t9\nR_CP\t" + rom + "\nFONT\t" + font + "\nOPTION\t-power\t-horizontal\n");
		w.close();
		window = start(cfg);
		assertTrue(find(window.getContentPane(), PointerSlider.class).isShowing());
	}

	/**
	 * With -cursor the CRT carries a cursor named "NULL" until Show Cursor puts the default cursor
	 * back.
	 */
	@Test
	public void cursorOptionHidesTheCursorOnTheCrtUntilShown() throws Exception {
		window = start(tvConfig("\t-cursor"));
		assertEquals("NULL", crt().getCursor().getName());
		press(null, item(window, "Show Cursor"), null);
		assertEquals(Cursor.getDefaultCursor(), crt().getCursor());
	}

	/**
	 * After picking the joystick and analog input, one MouseWheelEvent with scroll amount 1 and
	 * rotation 1 is sent, and the slider is expected at 96, written as 64 + 32.
	 */
	@Test
	public void fastMouseWheelTurnsThePaddleInBigSteps() throws Exception {
		window = start(tvConfig(""));
		press(null, item(window, "Joystick=3"), null);
		press(null, item(window, "AnalogIN=1"), null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				crt().dispatchEvent(new MouseWheelEvent(crt(), MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
						MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
			}
		});
		assertEquals(64 + 32, crt().getValue());
	}

	/**
	 * Press at 10,10, drag to 5000,5000 far past the CRT, then to -50,-50, reading the paddle's
	 * two strides through a PpiChannelSource on channel 0 after each event.
	 */
	@Test
	public void aMouseDragPastTheCrtEdgeKeepsThePaddleOnTheCanvas() throws Exception {
		window = start(tvConfig(""));
		press(null, item(window, "Joystick=1"), null);
		press(null, item(window, "AnalogIN=2"), null);
		final PpiChannelSource paddle = new PpiChannelSource(crt(), 0);
		for (final int[] e : new int[][] { { MouseEvent.MOUSE_PRESSED, 10 }, { MouseEvent.MOUSE_DRAGGED, 5000 },
				{ MouseEvent.MOUSE_DRAGGED, -50 } }) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					crt().dispatchEvent(new MouseEvent(crt(), e[0], 0, MouseEvent.BUTTON1_DOWN_MASK, e[1], e[1], 1, false,
							MouseEvent.BUTTON1));
				}
			});
			final int x = paddle.getStride(0), y = paddle.getStride(1);
			// After the press any value passes; after the far drag both strides must lie between
			// 1001 and 1023, so they are clamped just inside the canvas; after the negative drag
			// both must be 0.
			assertTrue(x + "," + y, e[1] < 0 ? x == 0 && y == 0 : e[0] == MouseEvent.MOUSE_PRESSED || x > 1000 && x < 1024 && y > 1000 && y < 1024);
		}
	}

	/**
	 * Keypad 1 and 2 shift into data digits 4 to 7 as 0012, ADRS SET moves that to the address
	 * digits, READ INCR gives 0013, host key B goes through the key map into the data digits, and
	 * Escape typed on the content pane brings the address back to 8000.
	 */
	@Test
	public void keypadClicksReachTheMonitorAndItsLedsChange() throws Exception {
		window = start(config());
		final LcdDisplay leds = find(window.getContentPane(), LcdDisplay.class);
		final KeyboardPanel pad = find(window.getContentPane(), KeyboardPanel.class);
		waitForLeds(leds, 0, "8000");
		click(pad, "1");
		click(pad, "2");
		waitForLeds(leds, 4, "0012");
		click(pad, "ADRS SET");
		waitForLeds(leds, 0, "0012");
		click(pad, "READ INCR");
		waitForLeds(leds, 0, "0013");
		type(window, KeyEvent.VK_B);
		waitForLeds(leds, 4, "000B");
		type((Component) window.getContentPane(), KeyEvent.VK_ESCAPE);
		waitForLeds(leds, 0, "8000");
	}

	/** A host key typed on c: the key map reaches the machine, the shortcuts (u80.cmd) the frame's commands. */
	private static void type(final Component c, final int vk) throws Exception {
		// Sends only KEY_PRESSED and KEY_RELEASED with CHAR_UNDEFINED, each followed by a 120 ms
		// pause, so listeners that react to key codes see the key and no KEY_TYPED is sent.
		for (final int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, vk, KeyEvent.CHAR_UNDEFINED));
				}
			});
			Thread.sleep(120);
		}
	}

	/**
	 * A 0x400-byte image whose first byte is 5A; after the load and RESET the LEDs show address
	 * 8000 with data 5A, so byte 0 of the image is at 8000.
	 */
	@Test
	public void loadTk8ImagePutsTheFileIntoMemory() throws Exception {
		window = start(config());
		final LcdDisplay leds = find(window.getContentPane(), LcdDisplay.class);
		final KeyboardPanel pad = find(window.getContentPane(), KeyboardPanel.class);
		final byte[] ram = new byte[0x400];
		ram[0] = 0x5A;
		final File tk8 = tmp.newFile("ram.tk8");
		Files.write(tk8.toPath(), ram);
		choose(item(window, "Load TK8 Image..."), tk8);
		click(pad, "RESET");
		waitForLeds(leds, 0, "8000");
		waitForLeds(leds, 6, "5A");
	}

	/**
	 * The About box is opened with invokeLater because its option pane is modal; the dialog is
	 * disposed before the assertion, so a failing check still leaves no box open.
	 */
	@Test
	public void aboutShowsTheNameAndVersion() throws Exception {
		window = start(config());
		final JMenuItem about = item(window, "About...");
		Thread.sleep(150);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				about.doClick();
			}
		});
		final JOptionPane box = waitFor(new Callable<JOptionPane>() {
			public JOptionPane call() {
				for (Window d : Window.getWindows())
					if (d.isShowing() && find(d, JOptionPane.class) != null)
						return find(d, JOptionPane.class);
				return null;
			}
		});
		SwingUtilities.getWindowAncestor(box).dispose();
		assertTrue(String.valueOf(box.getMessage()).startsWith("u80 - uCOM-80 Training Kit Emulator\n" + u80.VERSION + "\n"));
	}

	/**
	 * After a tape is picked under "#1 Player...", the menu gains a check box item named after the
	 * file, and that item is selected.
	 */
	@Test
	public void aTapeLoadsFromTheTapeMenu() throws Exception {
		window = start(config());
		final File tape = tmp.newFile("game.cmt");
		Files.write(tape.toPath(), new byte[] { 1, 2, 3 });
		choose(item(window, "#1 Player..."), tape);
		final JCheckBoxMenuItem loaded = (JCheckBoxMenuItem) waitFor(new Callable<JMenuItem>() {
			public JMenuItem call() {
				return item(window, "game.cmt");
			}
		});
		assertTrue(loaded.isSelected());
	}

	@Test
	public void quitWritesTheIniAndTheNextStartReadsItsPosition() throws Exception {
		final File cfg = config();
		window = start(cfg);
		// an X server with no window manager may move a new window back to 0,0 once: place it until it stays
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						window.setLocation(30, 20);
					}
				});
				Thread.sleep(100);
				return new Point(30, 20).equals(window.getLocation());
			}
		});
		// quit writes the ini; the field is cleared so close does not quit the window a second
		// time.
		quit(window);
		window = null;
		// The ini is read from the temporary root as tk80.ini: it must start with DATE= and hold
		// the line MAIN=30,20.
		final String ini = new String(Files.readAllBytes(new File(tmp.getRoot(), "tk80.ini").toPath()));
		assertTrue(ini, ini.startsWith("DATE=") && ini.contains("\nMAIN=30,20\n"));
		// A new MachineConfig over the same cfg file reads the position back from that ini.
		assertEquals(new Point(30, 20), new MachineConfig(cfg).mainWindowPos);
	}

	/**
	 * The tape set-map shortcut sent on a keypad kit leaves the key map item's action command at
	 * "+KEY".
	 */
	@Test
	public void theTapeSetmapShortcutOnTheKeypadKitKeepsItsKeyMap() throws Exception {
		window = start(config());
		press(window, null, "CMT:1.setmap");
		assertEquals("+KEY", item(window, "default.key").getActionCommand());
	}

	/**
	 * PPI=0 titles the board "PPI : == NC ==", while PPI=3's first setting is the item's own text
	 * plus " : Volume".
	 */
	@Test
	public void thePpiMenuPicksTheBoardWithNoAudioLine() throws Exception {
		window = start(config());
		final EmulatorThread machine = machine(window);
		press(window, item(window, "PPI=0"), null);
		assertEquals("PPI : == NC ==", machine.getBoardTitle(1, machine.getSettingName(1, 0)));
		press(window, item(window, "PPI=3"), null);
		assertEquals(item(window, "PPI=3").getText() + " : Volume", machine.getSettingName(1, 0));
	}

	/**
	 * Choosing print.log adds a selected item named after the file; pressing it clears the
	 * machine's log file name, and pressing it again sets it back.
	 */
	@Test
	public void thePrinterLogFileIsChosenAndSwitchedOffAndOn() throws Exception {
		window = start(config());
		choose(item(window, "Printer (Data Log)..."), new File(tmp.getRoot(), "print.log"));
		final JMenuItem on = item(window, "print.log");
		assertTrue(on.isSelected());
		press(window, on, null);
		assertFalse(on.isSelected());
		assertNull(machine(window).getLogFileName());
		press(window, on, null);
		assertEquals("print.log", machine(window).getLogFileName());
	}
}
