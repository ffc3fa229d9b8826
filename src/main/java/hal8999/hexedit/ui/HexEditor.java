package hal8999.hexedit.ui;

import app.t88.EmulatorControl;

import hal8999.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
	The hex view of the memory editor. It shows rows of 16 bytes (hex and
	characters) of an int[] memory window and edits them in place. Every
	change is handed to the owner with <code>setSize2(start, length)</code>,
	which writes the changed range back to the machine.
*/
public final class HexEditor
extends
	JComponent
implements
	ActionListener {

	// ***************************
	// ***** Package Fields *****
	// ***************************

	/**
		Font of the hex bytes and of the row offsets.
	*/
	static final Font		rowFont		= new Font("Monospaced", Font.PLAIN, 12);

	/**
		Font of the column header.
	*/
	static final Font		headerFont	= new Font("Monospaced", Font.BOLD, 12);

	/**
		The hex digits, then the '+' drawn before each column offset.
	*/
	static final char		hexDigits[]	= "0123456789ABCDEF+".toCharArray();

	/**
		Left edges of the 16 hex columns, then of the 16 character columns.
	*/
	static final int		columnOffsets[]	= new int[32];

	static {
		for (int i = 0; i < 16; ++i) {
			columnOffsets[i]		= i * 20;
			// Character columns start 4 px after the 16 hex columns (16 * 20 = 320), so the last
			// one ends at 324 + 16 * 7 = 436, the preferred width.
			columnOffsets[i + 16]	= 324 + i * 7;
		}
	}

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		The palette: 0 background below the data, 1 hex text, 2 text of a
		byte that differs from the backup, 3 cursor, 4 cursor frame (other
		pane or no focus), 5 selection, 6 character text, 7 pane separator,
		8/9 header and row offsets of even/odd 256 byte blocks, 10/11 data of
		even/odd 256 byte blocks, 12 header text.
	*/
	private static final Color	palette[]	= {
		Color.white,
		Color.black,
		new Color(0xcc, 0x00, 0x00),
		new Color(0x80, 0xb0, 0xff),
		Color.gray,
		new Color(0xc8, 0xdc, 0xff),
		new Color(0x00, 0x40, 0x80),
		Color.lightGray,
		new Color(0xe4, 0xe4, 0xe4),
		new Color(0xd4, 0xd4, 0xe4),
		Color.white,
		new Color(0xf4, 0xf4, 0xfa),
		Color.black
	};

	/**
		The memory window being edited.
	*/
	private int				data[];

	/**
		The backup of the window, used by "Restore" and to mark changed bytes.
	*/
	private int				baseline[];

	/**
		Number of bytes in the window.
	*/
	private int				size;

	/**
		Address of the window's first byte.
	*/
	private int				base;

	/**
		Number of rows shown.
	*/
	private int				rowCount;

	/**
		Font of the character column.
	*/
	private Font			charFont;

	/**
		Glyph of each byte for the character column.
	*/
	private char			glyphs[];

	/**
		Characters by byte code, to type into the character column.
	*/
	private String			alphabet;

	/**
		The owner told about changed memory.
	*/
	private EmulatorControl	owner;

	/**
		The row header showing the row offsets.
	*/
	private HexRowsPanel	rowsPanel;

	/**
		Cursor position (byte index).
	*/
	private int				cursor;

	/**
		Which hex digit of the cursor byte is typed next (0 high, 1 low).
	*/
	private int				nibble;

	/**
		True when the cursor is in the character column.
	*/
	private boolean			charPane;

	/**
		The end of the selection that stays when it is extended.
	*/
	private int				anchor;

	/**
		Selection start (inclusive) and end (exclusive); empty when equal.
	*/
	private int				selStart, selEnd;

	/**
		The fill byte: the last byte typed.
	*/
	private int				fillValue;

	// ***************************
	// ***** Private Methods *****
	// ***************************

	/**
		Constructor, see createScrollPane.
	*/
	private HexEditor(int data[], int baseline[], int base, Font font, char glyphs[], String alphabet, EmulatorControl owner) {
		this.charFont	= font != null ? font : rowFont;
		this.glyphs		= glyphs != null ? glyphs : Log.charTable;
		this.alphabet	= alphabet != null ? alphabet : new String(this.glyphs);
		this.owner		= owner;
		rowsPanel		= new HexRowsPanel(0, 0, palette);
		setFocusable(true);
		setOpaque(true);
		setData(data, baseline, base);

		// Tab switches between the hex and the character column; ctrl-Tab
		// still moves the focus.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
							  Collections.singleton(KeyStroke.getKeyStroke("control TAB")));
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
							  Collections.singleton(KeyStroke.getKeyStroke("shift control TAB")));

		// The edit actions, found by their names by EditorPopupMenu.
		ActionMap	am	= getActionMap();
		InputMap	im	= getInputMap(JComponent.WHEN_FOCUSED);
		addAction(am, im, "Select All", new SelectAllAction(this), "control A");
		addAction(am, im, "Cut", new CutAction(this), "control X", "shift DELETE");
		addAction(am, im, "Copy", new CopyAction(this), "control C", "control INSERT");
		addAction(am, im, "Paste", new PasteAction(this), "control V", "shift INSERT");
		addAction(am, im, "Select", new SelectAction(this), "ESCAPE", "control SPACE", "shift control SPACE");
		addAction(am, im, "Toggle Select", new ToggleSelectAction(this, false), "TAB", "shift TAB");
		addAction(am, im, "Backup", new CommandAction(this, false));
		addAction(am, im, "Restore", new CommandAction(this, true));

		Handler handler = new Handler();
		addKeyListener(handler);
		addMouseListener(handler);
		addMouseMotionListener(handler);
		addFocusListener(handler);
	}

	/**
		Names an action, puts it in the action map and binds it to the keys.
	*/
	private static void addAction(ActionMap am, InputMap im, String name, Action action, String... keys) {
		action.putValue(Action.NAME, name);
		am.put(name, action);
		for (int i = 0; i < keys.length; ++i) {
			im.put(KeyStroke.getKeyStroke(keys[i]), name);
		}
	}

	/**
		Sets the rows after the size changed.
	*/
	private void updateRows() {
		// Rounds up to whole rows of 16 bytes: 100 bytes give 7 rows, the last holding 4 bytes.
		// Each row is 16 px high.
		rowCount	= (size + 15) >>> 4;
		setPreferredSize(new Dimension(436, rowCount << 4));
		rowsPanel.setRows(rowCount, base);
		revalidate();
		repaint();
	}

	/**
		Clamps a position into the data.
	*/
	private int clamp(int position) {
		// With no data this gives 0, so the cursor is 0 even then; callers that touch data check
		// size first.
		return Math.max(0, Math.min(position, size - 1));
	}

	/**
		Scrolls the cursor into view.
	*/
	private void scrollToCursor() {
		int col = cursor & 15;
		scrollRectToVisible(charPane
				? new Rectangle(columnOffsets[col + 16], (cursor >>> 4) << 4, 7, 16)
				: new Rectangle(columnOffsets[col], (cursor >>> 4) << 4, 20, 16));
	}

	/**
		Moves the cursor, and extends the selection or drops it.
	*/
	private void moveTo(int position, boolean extend) {
		cursor	= clamp(position);
		nibble	= 0;
		select(extend);
		scrollToCursor();
	}

	/**
		Selects length bytes at start, with the cursor on the first one.
	*/
	private void mark(int start, int length) {
		anchor	= start + length - 1;
		cursor	= start;
		nibble	= 0;
		select(true);
		scrollToCursor();
	}

	/**
		Byte index under a point, or -1 if there is no data.
	*/
	private int indexAt(int x, int y) {
		if (size <= 0) {
			return -1;
		}
		int col;
		// From the separator (2 px left of the character column) on, a point counts as the
		// character pane; there (x - 324) / 7 truncates toward zero, so x 322 and 323 give column
		// 0.
		if (x >= columnOffsets[16] - 2) {
			col = (x - columnOffsets[16]) / 7;
		} else {
			col = x / 20;
		}
		col	= Math.max(0, Math.min(col, 15));
		int row	= Math.max(0, Math.min(y >> 4, rowCount - 1));
		// Clamping again puts a point past the end of a short last row on the last byte.
		return clamp((row << 4) + col);
	}

	/**
		Hands a changed range to the owner and repaints.
	*/
	private void commit(int start, int length) {
		repaint();
		// Repaints even for an empty range, but the owner hears only of non-empty ones.
		if (length > 0 && owner != null) {
			owner.setSize2(start, length);
		}
	}

	/**
		Writes the values at start (as far as the data goes) and returns the count written.
	*/
	private int put(int start, int values[]) {
		// Values past the window end are dropped: size 256, start 250, 10 values write 6.
		int n = Math.min(values.length, size - start);
		for (int i = 0; i < n; ++i) {
			data[start + i] = values[i] & 0xff;
		}
		commit(start, n);
		return n;
	}

	/**
		Fills length bytes at start with value.
	*/
	private void fill(int start, int length, int value) {
		for (int i = 0; i < length; ++i) {
			data[start + i] = value & 0xff;
		}
		commit(start, length);
	}

	/**
		Writes the backup back into the window.
	*/
	private void restore() {
		// Only the part covered by both arrays is restored.
		int n = Math.min(size, baseline.length);
		System.arraycopy(baseline, 0, data, 0, n);
		commit(0, n);
	}

	/**
		Finds bytes from a position on (or back), returns the index or -1.
	*/
	private int find(int bytes[], int from, boolean backward) {
		// Last start at which the whole pattern fits; a backward search from beyond it starts
		// there, a forward one finds nothing.
		int last = size - bytes.length;
		if (from > last) {
			if (!backward) {
				return -1;
			}
			from = last;
		}
		for (int p = from; p >= 0 && p <= last; p += backward ? -1 : 1) {
			int k = 0;
			while (k < bytes.length && (data[p + k] & 0xff) == (bytes[k] & 0xff)) {
				++k;
			}
			if (k == bytes.length) {
				return p;
			}
		}
		return -1;
	}

	/**
		Parses hex text (pairs of digits, blanks between bytes) or returns null.
	*/
	private static int[] parseHex(String text) {
		// Each byte takes at least one character, so the text length bounds the count.
		int values[]	= new int[text.length()];
		int count		= 0;
		int digits		= 0;
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				// a single digit is a byte of its own
				if (digits > 0) {
					++count;
				}
				digits = 0;
				continue;
			}
			// Both halves of the string repeat the digits, so & 0xf gives the value for either
			// case.
			int d = "0123456789abcdef0123456789ABCDEF".indexOf(c);
			if (d < 0) {
				Log.error(null, "Bad Number Format");
				return null;
			}
			// A third digit in a row starts a new byte: "1234" gives 12 34, "123" gives 12 03.
			if (digits == 2) {
				++count;
				digits = 0;
			}
			values[count] = digits == 0 ? (d & 0xf) : values[count] << 4 | (d & 0xf);
			++digits;
		}
		if (digits > 0) {
			++count;
		}
		int result[] = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	/**
		Types a character at the cursor.
	*/
	private void type(char c) {
		if (size <= 0) {
			return;
		}
		int value;
		if (charPane) {
			// as MemoryEditorPanel parses ASC: text
			value = c < 256 ? c : alphabet.indexOf(c);
			if (value <= 0 && c >= 256) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		} else {
			int d = Character.digit(c, 16);
			if (d < 0) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// The first digit replaces the high half and keeps the low: 3C, then 'A' gives AC,
			// then '5' gives A5.
			value = nibble == 0 ? d << 4 | (data[cursor] & 0x0f) : (data[cursor] & 0xf0) | d;
		}
		data[cursor] = value & 0xff;
		commit(cursor, 1);
		// Only a finished byte becomes the fill byte and moves on; after a high digit the cursor
		// stays on the low one.
		if (charPane || nibble == 1) {
			fillValue = value & 0xff;
			moveTo(cursor + 1, false);
		} else {
			nibble = 1;
			select(false);
		}
	}

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Creates the editor on a memory window, in a scroll pane with the column
		and row headers. The editor is the viewport's view.

		@param	data		The memory window, edited in place
		@param	baseline	The backup of the window
		@param	base		Address of the window's first byte
		@param	font		Font of the character column, null for the row font
		@param	glyphs		Glyph of each byte code
		@param	alphabet	Characters by byte code, to type characters
		@param	owner		Told about changed memory with setSize2(start, length)
	*/
	public static JScrollPane createScrollPane(int data[], int baseline[], int base, Font font, char glyphs[], String alphabet, EmulatorControl owner) {
		HexEditor	editor	= new HexEditor(data, baseline, base, font, glyphs, alphabet, owner);
		JScrollPane	sp		= new JScrollPane(editor,
									  JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
									  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setColumnHeaderView(new ColumnHeaderPanel(palette));
		sp.setRowHeaderView(editor.rowsPanel);
		// One row per scroll step.
		sp.getVerticalScrollBar().setUnitIncrement(16);
		// Room for 16 rows.
		sp.getViewport().setPreferredSize(new Dimension(436, 16 << 4));
		return sp;
	}

	/**
		Sets a new memory window, keeps the cursor where possible.
	*/
	public final void setData(int data[], int baseline[], int base) {
		this.data		= data;
		// Without a backup the copy makes no byte show as changed.
		this.baseline	= baseline != null ? baseline : data.clone();
		this.size		= data.length;
		this.base		= base;
		// Clamped before select, which puts the anchor on the cursor.
		cursor			= clamp(cursor);
		nibble			= 0;
		select(false);
		updateRows();
	}

	/**
		The window contents changed outside: redraw them.
	*/
	public final void init() {
		cursor	= clamp(cursor);
		anchor	= clamp(anchor);
		// Trims the selection to the new size, keeping start <= end.
		selEnd	= Math.min(selEnd, size);
		selStart	= Math.min(selStart, selEnd);
		updateRows();
	}

	/**
		Returns the cursor position.
	*/
	public final int getPosition() {
		return cursor;
	}

	/**
		Moves the cursor to a position and drops the selection.
	*/
	public final void setPosition(int position) {
		moveTo(position, false);
	}

	/**
		Returns the selection as { { start, length } }. Without a selection it
		is the whole data if whole is true, else the byte at the cursor.
	*/
	public final int[][] getSelection(boolean whole) {
		int start, length;
		if (selEnd > selStart) {
			start	= selStart;
			length	= selEnd - selStart;
		} else if (whole) {
			start	= 0;
			length	= size;
		} else {
			start	= cursor;
			// With no data this is 0, so copy does nothing and cut fills nothing.
			length	= Math.min(1, size - cursor);
		}
		return new int[][] { { start, length } };
	}

	/**
		Takes the window contents as the new backup.
	*/
	public final void backup() {
		System.arraycopy(data, 0, baseline, 0, Math.min(size, baseline.length));
		repaint();
	}

	/**
		Finds the bytes after (or before) the selection or cursor and selects them.
	*/
	public final void search(int bytes[], boolean backward) {
		boolean selected	= selEnd > selStart;
		int from			= selected ? selStart : cursor;
		// Forward from a selection starts one past its start, so the selected match is skipped;
		// from the cursor it starts on the cursor, so a match there is found. Backward always
		// starts one before.
		int found			= find(bytes, backward ? from - 1 : selected ? from + 1 : from, backward);
		if (found < 0) {
			Log.warn("MemEditor", "Not Found");
			return;
		}
		mark(found, bytes.length);
	}

	/**
		Replaces the selection if it holds the search bytes, then finds the next ones.
	*/
	public final void replace(int search[], int replacement[], boolean backward) {
		// Replaces only when the selection is exactly one match of the search bytes. The selection
		// stays, so the search then goes on past it.
		if (selEnd - selStart == search.length && find(search, selStart, false) == selStart) {
			put(selStart, replacement);
		}
		search(search, backward);
	}

	/**
		Replaces every occurrence of the search bytes.
	*/
	public final void replaceAll(int search[], int replacement[]) {
		// The next search starts past both the match and the written bytes, so no match is found
		// inside a replacement: search 2 bytes, replacement 3, match at 10, next search from 13.
		int step	= Math.max(search.length, replacement.length);
		int first	= -1;
		int end		= 0;
		int count	= 0;
		for (int p = find(search, 0, false); p >= 0; p = find(search, p + step, false)) {
			int n = Math.min(replacement.length, size - p);
			for (int i = 0; i < n; ++i) {
				data[p + i] = replacement[i] & 0xff;
			}
			if (first < 0) {
				first = p;
			}
			end = p + n;
			++count;
		}
		if (count > 0) {
			// One call covers everything from the first to the last write, unchanged bytes between
			// included.
			commit(first, end - first);
		}
		Log.info("MemEditor", count + " replaced");
	}

	/**
		Returns the fill byte as two hex digits.
	*/
	public final String getFillValue() {
		return Log.hex(fillValue, 1);
	}

	// *****************************************
	// ***** Package Methods (the actions) *****
	// *****************************************

	/**
		Copies the selection, then clears it to 00.
	*/
	final void cut() {
		copy();
		int range[] = getSelection(false)[0];
		fill(range[0], range[1], 0);
	}

	/**
		Copies the selection (or the cursor byte) as hex text.
	*/
	final void copy() {
		int range[] = getSelection(false)[0];
		if (range[1] <= 0) {
			return;
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < range[1]; ++i) {
			if (i > 0) {
				// A line break every 16 bytes, else a blank; parseHex takes both as separators, so
				// the text pastes back.
				text.append((i & 15) == 0 ? '\n' : ' ');
			}
			text.append(Log.hex(data[range[0] + i], 1));
		}
		SwingUtil.setClipboardText(text.toString());
	}

	/**
		Writes the hex text of the clipboard at the selection (or cursor) and selects it.
	*/
	final void paste() {
		String	text	= SwingUtil.getClipboardText();
		int		values[]	= text != null ? parseHex(text) : null;
		if (values == null || values.length == 0 || size <= 0) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		int start	= selEnd > selStart ? selStart : cursor;
		int n		= put(start, values);
		mark(start, n);
	}

	/**
		Extends the selection from the anchor to the cursor, or drops it and
		puts the anchor on the cursor.
	*/
	final void select(boolean extend) {
		if (extend) {
			selStart	= Math.min(anchor, cursor);
			// Both ends are inclusive, hence + 1, capped at the data end.
			selEnd		= Math.min(Math.max(anchor, cursor) + 1, size);
		} else {
			anchor		= cursor;
			selStart	= selEnd = 0;
		}
		repaint();
	}

	/**
		Selects all the data.
	*/
	final void selectAll() {
		anchor		= 0;
		// The cursor stays where it is.
		selStart	= 0;
		selEnd		= size;
		repaint();
	}

	/**
		Switches the cursor between the hex and the character column, then
		extends or drops the selection as select does.
	*/
	final void toggleSelect(boolean extend) {
		charPane	= !charPane;
		nibble		= 0;
		select(extend);
		scrollToCursor();
	}

	// ************************************
	// ***** Implements ActionListener *****
	// ************************************

	/**
		The popup menu items: "fill" fills the selection (or the cursor byte)
		with the fill byte. The other items carry their action, which did the
		work; the editor only takes the focus back.
	*/
	public final void actionPerformed(ActionEvent e) {
		if ("fill".equals(e.getActionCommand())) {
			int range[] = getSelection(false)[0];
			fill(range[0], range[1], fillValue);
		}
		requestFocusInWindow();
	}

	// ******************************
	// ***** Overrides JComponent *****
	// ******************************

	/**
		Draws the rows: hex bytes, then their characters.
	*/
	protected final void paintComponent(Graphics g) {
		Rectangle	clip	= g.getClipBounds();
		if (clip == null) {
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		}
		g.setColor(palette[0]);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);

		int		from	= clip.y >> 4;
		// With no data rowCount is 0 and no row is drawn.
		int		to		= Math.min((clip.y + clip.height) >> 4, rowCount - 1);
		boolean	focused	= isFocusOwner();
		for (int row = from; row <= to; ++row) {
			int top			= row << 4;
			int textBase	= top + 11;
			int first		= row << 4;
			// The last row may be short.
			int count		= Math.min(16, size - first);

			// Backgrounds, the cursor and the hex bytes
			g.setFont(rowFont);
			for (int col = 0; col < count; ++col) {
				int index	= first + col;
				int hexLeft	= columnOffsets[col];
				int charLeft	= columnOffsets[col + 16];
				// Data backgrounds alternate every 256 bytes, by bit 8 of the index.
				g.setColor(index >= selStart && index < selEnd ? palette[5] : palette[10 + ((index >>> 8) & 1)]);
				g.fillRect(hexLeft, top, 20, 16);
				g.fillRect(charLeft, top, 7, 16);
				if (index == cursor) {
					if (focused && !charPane) {
						g.setColor(palette[3]);
						// The block covers the digit typed next; the digits are drawn at +2 and
						// +9.
						g.fillRect(hexLeft + 1 + nibble * 7, top, 8, 16);
					} else {
						g.setColor(palette[4]);
						g.drawRect(hexLeft, top, 19, 15);
					}
					if (focused && charPane) {
						g.setColor(palette[3]);
						g.fillRect(charLeft, top, 7, 16);
					} else {
						g.setColor(palette[4]);
						g.drawRect(charLeft, top, 6, 15);
					}
				}
				int value = data[index] & 0xff;
				// Requires the backup to be at least as long as the window.
				g.setColor(palette[(baseline[index] & 0xff) != value ? 2 : 1]);
				g.drawChars(hexDigits, value >>> 4, 1, hexLeft + 2, textBase);
				g.drawChars(hexDigits, value & 0xf, 1, hexLeft + 9, textBase);
			}

			// The characters
			g.setFont(charFont);
			for (int col = 0; col < count; ++col) {
				int index = first + col;
				int value = data[index] & 0xff;
				g.setColor(palette[(baseline[index] & 0xff) != value ? 2 : 6]);
				// Requires a glyph for each of the 256 byte codes.
				g.drawChars(glyphs, value, 1, columnOffsets[col + 16] + 1, textBase);
			}
		}

		// The line between the hex and the character column
		g.setColor(palette[7]);
		// Drawn in the 4 px gap between the panes.
		g.drawLine(columnOffsets[16] - 2, clip.y, columnOffsets[16] - 2, clip.y + clip.height);
	}

	// ***************************
	// ***** Private Classes *****
	// ***************************

	/**
		The "Backup" and "Restore" actions.
	*/
	private static final class CommandAction
	extends
		AbstractAction {

		/**
			Parent hexeditor.
		*/
		private HexEditor		editor;

		/**
			True for "Restore", false for "Backup".
		*/
		private boolean			restore;

		CommandAction(HexEditor editor, boolean restore) {
			this.editor		= editor;
			this.restore	= restore;
		}

		public final void actionPerformed(ActionEvent e) {
			if (restore) {
				editor.restore();
			} else {
				editor.backup();
			}
		}
	}

	/**
		Keys, mouse and focus of the editor.
	*/
	private final class Handler
	extends
		MouseAdapter
	implements
		KeyListener,
		FocusListener {

		/**
			Cursor keys; shift extends the selection.
		*/
		public final void keyPressed(KeyEvent e) {
			boolean	shift	= e.isShiftDown();
			// A page is the visible whole rows in bytes, at least one: 200 px show 12 rows, 192
			// bytes.
			int		page	= Math.max(1, getVisibleRect().height >> 4) << 4;
			int		target;
			switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				target = cursor - 1;
				break;
			case KeyEvent.VK_RIGHT:
				target = cursor + 1;
				break;
			case KeyEvent.VK_UP:
				target = cursor - 16;
				break;
			case KeyEvent.VK_DOWN:
				target = cursor + 16;
				break;
			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_PAGE_DOWN:
				if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
					page = -page;
				}
				target = cursor + page;

				// Scroll by the same amount, so the cursor keeps its place in the view
				Rectangle r = getVisibleRect();
				r.y += page;
				scrollRectToVisible(r);
				break;
			case KeyEvent.VK_HOME:
				target = e.isControlDown() ? 0 : cursor & ~15;
				break;
			case KeyEvent.VK_END:
				// On a short last row cursor | 15 lies past the end; moveTo clamps it.
				target = e.isControlDown() ? size - 1 : cursor | 15;
				break;
			default:
				return;
			}
			e.consume();
			moveTo(target, shift);
		}

		public final void keyReleased(KeyEvent e) {
		}

		/**
			Hex digits in the hex column, characters in the character column.
		*/
		public final void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			// Control characters, DEL and keys with modifiers are left to the key bindings, so
			// shortcuts do not type.
			if (c == KeyEvent.CHAR_UNDEFINED || c < 0x20 || c == 0x7f
					|| e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
				return;
			}
			e.consume();
			type(c);
		}

		/**
			A left click puts the cursor on the byte (shift extends the selection).
		*/
		public final void mousePressed(MouseEvent e) {
			// Taken before the button test, so popup clicks also give this editor the focus.
			requestFocusInWindow();
			if (e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			int index = indexAt(e.getX(), e.getY());
			if (index < 0) {
				return;
			}
			// The same threshold as indexAt.
			charPane	= e.getX() >= columnOffsets[16] - 2;
			cursor		= index;
			// A click from 9 px into a hex column, where the low digit is drawn, starts at the low
			// digit.
			nibble		= !charPane && e.getX() - columnOffsets[index & 15] >= 9 ? 1 : 0;
			select(e.isShiftDown());
		}

		/**
			Dragging selects.
		*/
		public final void mouseDragged(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			int index = indexAt(e.getX(), e.getY());
			if (index < 0) {
				return;
			}
			cursor	= index;
			nibble	= 0;
			select(true);
			scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
		}

		public final void focusGained(FocusEvent e) {
			repaint();
		}

		public final void focusLost(FocusEvent e) {
			repaint();
		}
	}
}
