/*
 * Opens a U80Window with debug on straight from a MachineConfig rather than through main, then
 * drives its Monitor GUI, Tracer GUI and virtual keyboard. It uses buttons, menu items, typed
 * keys, mouse presses and synthetic file drops. It checks the machine's memory through a cursor of
 * the machine's own core and the CPU's state through its control channel. The machine is reached
 * by reflection. Every Swing step goes through edt, which also waits past the frame's command
 * guard. The window field links each test to the @After hook that quits and disposes it.
 */
package hal8999.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.panel.MachineConfig;
import app.panel.U80Window;
import app.t88.EmulatorThread;
import hal8999.emu.core.AbstractChannel;
import hal8999.emu.core.Buffers;
import hal8999.emu.panel.KeyboardBase;
import hal8999.hexedit.ui.HexEditor;
import hal8999.hexedit.ui.SwingUtil;
import hal8999.keyboard.KeyMatrix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Monitor GUI, the Tracer GUI and the virtual keyboard of a TK-80 window opened as main opens it (needs a display). */
public class DebuggerWindowsTest {

	// 0000 MVI A,01 / 0002 INR A / 0003 JMP 0002
	private static final byte[] ROM = { 0x3E, 0x01, 0x3C, (byte) 0xC3, 0x02, 0x00 };

	/**
	 * The fresh root holds each test's cfg, ROM, dbg and dropped files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set on the event thread by open and read by close and by the helpers.
	 */
	private U80Window window;

	@After
	public void close() throws Exception {
		if (window != null)
			edt(new Runnable() {
				public void run() {
					window.quit();
					window.dispose();
				}
			});
	}

	/**
	 * FileWriter uses the platform's default charset; tests that need exact bytes, such as UTF-8,
	 * go through bytes instead.
	 */
	private File file(String name, String text) throws Exception {
		final FileWriter w = new FileWriter(new File(tmp.getRoot(), name));
		w.write(text);
		w.close();
		return new File(tmp.getRoot(), name);
	}

	private File bytes(String name, byte[] data) throws Exception {
		final FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
		out.write(data);
		out.close();
		return new File(tmp.getRoot(), name);
	}

	/** Opens the window with debug on for "CONFIG kind", the ROM above as R_80 and more config lines. */
	private void open(String kind, String lines, boolean virtualKeyboard) throws Exception {
		// The same ROM is written as R_80 for every test, and lines are added after it as they
		// stand, so each line must end with its own newline.
		final MachineConfig config = new MachineConfig(file("t.cfg", "CONFIG\t" + kind + "\nR_80\t" + bytes("rom.bin", ROM) + "\n" + lines
				+ (virtualKeyboard ? "OPTION\t-vkey=0\n" : ""))); // the keypad in the window, the keyboard in its own
		edt(new Runnable() {
			public void run() {
				// The second argument is the debug switch; building and showing the frame on the
				// event thread keeps Swing off the test thread.
				window = new U80Window(config, true);
				window.setVisible(true);
			}
		});
	}

	/**
	 * machine is declared on EmulatorFrame, so the field is looked up there and read from the
	 * window by reflection.
	 */
	private EmulatorThread machine() throws Exception {
		final Field f = EmulatorFrame.class.getDeclaredField("machine");
		f.setAccessible(true);
		return (EmulatorThread) f.get(window);
	}

	/** A byte of the machine's memory, read by a cursor of its own (region 0: the 64K map). */
	private int peek(int address) throws Exception {
		// A new cursor for each read, so no cursor state carries over from one peek to the next.
		return machine().getCore().createCursor().window[address];
	}

	private static void edt(Runnable r) throws Exception {
		// invokeAndWait, so whatever the task did on the event thread is done when edt returns.
		SwingUtilities.invokeAndWait(r);
		Thread.sleep(150); // the frame drops commands that come within 125 ms of the last one
	}

	/** A button or menu item of a window (or popup), by its text or command. */
	private static AbstractButton button(Container in, String text) {
		// all descends into menu popups, so menu items are found as well as buttons; the first
		// match in tree order wins, and no match fails the test with the text as message.
		for (AbstractButton b : all(in, AbstractButton.class, new ArrayList<AbstractButton>()))
			if (text.equals(b.getText()) || text.equals(b.getActionCommand()))
				return b;
		throw new AssertionError(text);
	}

	private static void click(Container in, String text) throws Exception {
		// The button is looked up on the test thread and clicked on the event thread.
		final AbstractButton b = button(in, text);
		edt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	private static <T> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			// A JMenu keeps its items in its popup menu rather than among its children, so the
			// walk goes through getPopupMenu; a match that is also a container is still searched
			// inside.
			if (child instanceof JMenu)
				all(((JMenu) child).getPopupMenu(), type, found);
			else if (child instanceof Container)
				all((Container) child, type, found);
		}
		return found;
	}

	private static <T> T find(Container c, Class<T> type) {
		// The first match only; with none, get(0) throws IndexOutOfBoundsException.
		return all(c, type, new ArrayList<T>()).get(0);
	}

	private <T extends Window> T owned(Class<T> type) {
		// Only visible owned windows count, so a window that was opened before and then hidden is
		// passed over.
		for (Window w : window.getOwnedWindows())
			if (type.isInstance(w) && w.isVisible())
				return type.cast(w);
		throw new AssertionError(type);
	}

	private static void type(final Component c, final String keys) throws Exception {
		edt(new Runnable() {
			public void run() {
				// Each character goes as a KEY_TYPED event with VK_UNDEFINED, as typed text
				// arrives, and all of them are sent within one task on the event thread.
				for (char k : keys.toCharArray())
					c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, k));
			}
		});
	}

	/** Files dropped as AWT hands them to a DropTargetListener. */
	private static DropTargetDropEvent drop(final File... files) {
		// A fresh DropTarget supplies the context; the overrides below offer only the file list
		// flavour and hand back the given files.
		return new DropTargetDropEvent(new DropTarget().getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(DataFlavor.javaFileListFlavor);
			}

			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return flavor.equals(DataFlavor.javaFileListFlavor);
					}

					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(files);
					}
				};
			}

			// No-ops, since no native drag stands behind the event; the listener can call them as
			// for a real drop.
			public void acceptDrop(int action) {
			}

			public void dropComplete(boolean success) {
			}
		};
	}

	/**
	 * With the TK-80 RAM region picked, typing 5A in the hex editor puts 5A at 8000 in the
	 * machine's memory.
	 */
	@Test
	public void aByteEditedInTheMonitorReachesTheMachinesMemory() throws Exception {
		open("0", "", false);
		click(window, "Monitor GUI");
		final MonitorWindow monitor = owned(MonitorWindow.class);
		final JComboBox regions = find(monitor, JComboBox.class);
		edt(new Runnable() {
			public void run() {
				regions.setSelectedItem("TK-80 : RAM");
			}
		});
		type(find(monitor, HexEditor.class), "5A");
		assertEquals(0x5A, peek(0x8000));
	}

	/**
	 * Two RAM regions of the kind-9 machine each take an edit at their own first address, 5A at
	 * 0200 and A5 at 0400, while 0000 still holds the ROM's 3E.
	 */
	@Test
	public void compoBsRamRegionsTakeTheirEditsAtTheirOwnAddresses() throws Exception {
		open("9", "R_CP\t" + bytes("cp.bin", ROM) + "\n", false);
		click(window, "Monitor GUI");
		final MonitorWindow monitor = owned(MonitorWindow.class);
		final JComboBox regions = find(monitor, JComboBox.class);
		final HexEditor hex = find(monitor, HexEditor.class);
		edt(new Runnable() {
			public void run() {
				regions.setSelectedItem("SYSTEM  : RAM (0x0200-0x03FF)");
			}
		});
		type(hex, "5A");
		edt(new Runnable() {
			public void run() {
				regions.setSelectedItem("(user)  : *** (0x0400-0x7BFF)");
			}
		});
		type(hex, "A5");
		assertEquals(0x5A, peek(0x0200));
		assertEquals(0xA5, peek(0x0400));
		assertEquals(0x3E, peek(0x0000));
	}

	@Test
	public void hexSearchSelectsTheBytesAndTheyCopyAsDisassembly() throws Exception {
		open("0", "", false);
		click(window, "Monitor GUI");
		final MonitorWindow monitor = owned(MonitorWindow.class);
		final HexEditor editor = find(monitor, HexEditor.class);
		final JTextField search = find(find(monitor, SearchPanel.class), JTextField.class);
		search.setText("HEX:3E013CC30200");
		click(monitor, "searchNext");
		// The selection is read as start and length: the six ROM bytes found at 0 give 0,6.
		assertEquals(Arrays.asList(0, 6), Arrays.asList(editor.getSelection(false)[0][0], editor.getSelection(false)[0][1]));
		// the popup comes on the press that is the trigger (Linux), then "Copy (disasm)"
		edt(new Runnable() {
			public void run() {
				// The press carries popupTrigger true, which is where the editor's popup opens.
				editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 30, 8, 1,
						true, MouseEvent.BUTTON3));
			}
		});
		JPopupMenu popup = null;
		// The popup is registered as one of the editor's mouse listeners, and that is how the test
		// gets hold of it.
		for (MouseListener l : editor.getMouseListeners())
			if (l instanceof JPopupMenu)
				popup = (JPopupMenu) l;
		assertTrue(popup.isVisible());
		click(popup, "Copy (disasm)");
		assertEquals("addr : +0 +1 +2 +3 : - - - - - - - - - -;\n0000 : 3E 01       : MVI  A,001H        ;\n"
				+ "0002 : 3C          : INR  A             ;\n0003 : C3 02 00    : JMP  00002H        ;\n",
				SwingUtil.getClipboardText());
		// the next match starts after the one selected
		search.setText("HEX: C3 02");
		click(monitor, "searchNext");
		assertEquals(Arrays.asList(3, 2), Arrays.asList(editor.getSelection(false)[0][0], editor.getSelection(false)[0][1]));
	}

	/**
	 * The image dropped on the window has 77 at offset 50 and so lands at 8050, while each text
	 * file writes two bytes or one at its own address from 8010 to 8070; the dbg drop sets the
	 * core name, and the text file leaves memory as it was.
	 */
	@Test
	public void filesDroppedLoadByTheirKind() throws Exception {
		open("0", "", false);
		click(window, "Monitor GUI");
		final MonitorWindow monitor = owned(MonitorWindow.class);
		final byte[] ram = new byte[0x400];
		ram[0x50] = 0x77;
		final File tk8 = bytes("a.tk8", ram);
		final File[] onEditor = { file("a.hex", ":0280100011223B\n:00000001FF\n"), file("b.asm", "\tORG\t8020H\n\tMVI\tA,5\n\tEND\n"),
				file("c.asz", "\tORG\t8030H\n\tLD\tA,6\n\tEND\n") };
		final File[] onWindow = { file("d.mot", "S1058040AABBD5\nS9030000FC\n"), file("e.hex", ":018060009986\n:00000001FF\n"),
				file("f.s", "S1048070CC3F\nS9030000FC\n"), file("g.dbg", "PC 0003\n"), file("h.txt", "5A\n") }; // no typer on the keypad kit
		edt(new Runnable() {
			public void run() {
				window.drop(drop(tk8));
				monitor.drop(drop(onEditor));
				for (File f : onWindow)
					window.drop(drop(f));
			}
		});
		assertEquals(Arrays.asList(0x11, 0x22, 0x3E, 5, 0x3E, 6, 0xAA, 0xBB, 0x77, 0x99, 0xCC),
				Arrays.asList(peek(0x8010), peek(0x8011), peek(0x8020), peek(0x8021), peek(0x8030), peek(0x8031), peek(0x8040),
						peek(0x8041), peek(0x8050), peek(0x8060), peek(0x8070)));
		assertEquals("g.dbg", machine().getCoreName());
	}

	@Test
	public void aBreakpointSetInTheTracerStopsTheMachineAndStepRunsOneInstruction() throws Exception {
		// The dbg file holds only a comment, so the breakpoint comes from the line the test
		// appends in the Tracer.
		open("0", "-DBG\t" + file("t.dbg", "// breakpoints\n") + "\nOPTION\t-power\n", false);
		click(window, "Tracer GUI");
		final TracerDialog tracer = owned(TracerDialog.class);
		edt(new Runnable() {
			public void run() {
				find(tracer, TraceEditor.class).append("PC 0003\n");
			}
		});
		click(tracer, "Update");
		click(tracer, "Debug:0");
		final Buffers core = machine().getCore();
		final AbstractChannel cpu = core.getControl(0);
		// Polls up to about 2 s for the breakpoint to halt the core, then waits a little more
		// before checking.
		for (int i = 0; i < 100 && !core.isHalted(); i++)
			Thread.sleep(20);
		Thread.sleep(100);
		assertTrue(core.isHalted());
		// Index 0 of the CPU channel reads the PC: the breakpoint stops it at 3, one step runs the
		// jump to 2, and the next step runs the increment back to 3.
		assertEquals(3, cpu.getIndexOf(0));
		click(tracer, "Debug.step=0");
		Thread.sleep(200);
		assertEquals(2, cpu.getIndexOf(0));
		click(tracer, "Debug.step=0");
		Thread.sleep(200);
		assertEquals(3, cpu.getIndexOf(0));
		// with the debugger off, Pause holds the machine and Run lets it go on
		click(tracer, "Debug:0");
		click(tracer, "Pause");
		// With the debugger off and Pause pressed, the value at index 2 stays the same over 100
		// ms; a second Pause lets the core run again.
		final int a = cpu.getIndexOf(2);
		Thread.sleep(100);
		assertEquals(a, cpu.getIndexOf(2));
		click(tracer, "Pause");
		assertFalse(core.isHalted());
	}

	@Test
	public void theTracerReadsAUtf8FileWhoseCharacterStraddlesTheFirst64K() throws Exception {
		// 0xFFFF slashes before a character that takes three bytes in UTF-8, so its bytes sit at
		// offsets FFFF, 10000 and 10001, across the first 64K of the file.
		final char[] comment = new char[0xFFFF];
		Arrays.fill(comment, '/');
		open("0", "-DBG\t" + bytes("u.dbg", (new String(comment) + "\u30c6\n").getBytes("UTF-8")) + "\n", false);
		click(window, "Tracer GUI");
		assertTrue(find(owned(TracerDialog.class), TraceEditor.class).getText().endsWith("/\u30c6\n"));
	}

	@Test
	public void anUpdateThatCannotWriteTheDbgFileKeepsTheEditsToUpdateAgain() throws Exception {
		final File folder = tmp.newFolder("gone");
		final File dbg = file("gone/t.dbg", "// breakpoints\n");
		open("0", "-DBG\t" + dbg + "\n", false);
		click(window, "Tracer GUI");
		final TracerDialog tracer = owned(TracerDialog.class);
		edt(new Runnable() {
			public void run() {
				find(tracer, TraceEditor.class).append("PC 0003\n");
			}
		});
		// Removing the dbg file and its folder makes the next Update fail to write.
		assertTrue(dbg.delete() && folder.delete());
		click(tracer, "Update");
		// After the failed write Update stays enabled, and once the folder is back a second Update
		// writes the original line plus the appended one.
		assertTrue(button(tracer, "Update").isEnabled());
		assertTrue(folder.mkdir());
		click(tracer, "Update");
		assertEquals("// breakpoints\nPC 0003\n", new String(java.nio.file.Files.readAllBytes(dbg.toPath())));
	}

	@Test
	public void keysOfTheVirtualKeyboardReachTheMachine() throws Exception {
		// Kind 4 with an empty font file and the keyboard in its own window, opened from the VKEY
		// button.
		open("4", "FONT\t" + tmp.newFile("font.bin") + "\n", true);
		click(window, "VKEY");
		final VirtualKeyboardFrame frame = owned(VirtualKeyboardFrame.class);
		final KeyboardBase keys = find(frame, KeyboardBase.class);
		edt(new Runnable() {
			public void run() {
				// A press at 30,50 on the keyboard panel gives 'Q' from the machine's key matrix.
				keys.dispatchEvent(new MouseEvent(keys, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 30, 50, 1,
						false, MouseEvent.BUTTON1));
			}
		});
		assertEquals('Q', ((KeyMatrix) machine().keyboard).readData());
		edt(new Runnable() {
			public void run() {
				// Closing the keyboard window hides it and unchecks the VKEY button.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(frame.isVisible());
		assertFalse(button(window, "VKEY").isSelected());
	}
}
