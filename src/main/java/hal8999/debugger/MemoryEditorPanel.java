/*
 * Hosts a hex editor over a BufferCursor, with a combo box choosing a slot, a spinner choosing a
 * value within it and a search panel below. Each slot/value pair maps to a linear index through
 * linearIndex. switchMode saves the scroll and cursor positions under the old index and restores
 * those of the new one, so each index keeps its own place. actionPerformed dispatches button,
 * combo, spinner, popup and search commands. Search and replace text becomes bytes in
 * parseSearchBytes, which caches its last result; copies go to the clipboard and dumps to the log.
 */
package hal8999.debugger;

import app.t88.EmulatorControl;

import hal8999.emu.core.BufferCursor;
import hal8999.emu.core.Buffers;
import hal8999.emu.core.EventSink;

import hal8999.util.Log;

import hal8999.hexedit.ui.AddressSpinner;
import hal8999.hexedit.ui.EditorPopupMenu;
import hal8999.hexedit.ui.HexEditor;
import hal8999.hexedit.ui.ModelUpdater;
import hal8999.hexedit.ui.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public final class MemoryEditorPanel extends JPanel implements EventSink, EmulatorControl, ActionListener {
  /**
   * Arrays are sized from the model: savedValues per slot, and scroll and cursor positions per
   * page, indexed by the linear index kept in currentMode. The panel passes itself to
   * HexEditor.createScrollPane and to the popup menu, and listens to the combo box and the backup
   * button.
   */
  public MemoryEditorPanel(BufferCursor model, DropTargetListener dropListener, Font font, char[] glyphs, String alphabet) {
        super(new BorderLayout());

        memoryModel = model;
        charTable = alphabet;
        savedValues = new int[model.slots.length];
        savedScrollPos = new int[model.pages.length];
        savedCursorPos = new int[model.pages.length];
        selectedRegion = model.slotIndex;
        selectedValue = model.pageIndex;
        currentMode = model.linear;
        // Records the starting value, so coming back to this slot restores it.
        savedValues[selectedRegion] = selectedValue;

        JScrollPane sp = HexEditor.createScrollPane(model.window, model.baseline, model.base, font, glyphs, alphabet, this);
        scrollBar = sp.getVerticalScrollBar();
        hexView = (HexEditor)sp.getViewport().getView();

        backupButton = new JButton("Backup");
        backupButton.setActionCommand("backup");
        backupButton.addActionListener(this);

        regionCombo = new JComboBox();
        Font f = regionCombo.getFont();
        regionCombo.setFont(new Font("DialogInput", Font.BOLD, f.getSize()));
        // add slot names until the first slot without a name
        for (int i = 0; i < model.slots.length; i++) {
            String name = model.names[model.slots[i]];
            if (name == null)
                break;
            regionCombo.addItem(name);
        }
        // Selecting before the listener is added means construction triggers no comboBoxChanged
        // handling.
        regionCombo.setSelectedIndex(selectedRegion);
        regionCombo.addActionListener(this);

        valueSpinner = new AddressSpinner(this);
        valueSpinner.setRange(0, model.slotLength(selectedRegion), selectedValue);

        searchPanel = new SearchPanel(this);

        JPanel p1, p2;

        (p1 = new JPanel(new BorderLayout())).add(regionCombo, BorderLayout.CENTER);
        p1.add(valueSpinner, BorderLayout.EAST);

        (p2 = new JPanel(new BorderLayout())).add(p1, BorderLayout.CENTER);
        p2.add(backupButton, BorderLayout.EAST);

        add(p2, BorderLayout.NORTH);
        add(sp, BorderLayout.CENTER);
        add(searchPanel, BorderLayout.SOUTH);

        ActionMap actions = hexView.getActionMap();
        InputMap inputs = hexView.getInputMap(JComponent.WHEN_FOCUSED);
        // Control-D in the hex view runs a DisasmAction for this panel.
        actions.put("disasm", new DisasmAction(this, 1, false));
        inputs.put(KeyStroke.getKeyStroke("control D"), "disasm");

        new EditorPopupMenu(hexView, this);

        new DropTarget(hexView, dropListener);

        // Focus order runs combo, spinner text field, hex view.
        regionCombo.setNextFocusableComponent(valueSpinner.getTextField());
        valueSpinner.getTextField().setNextFocusableComponent(hexView);
    }

    public final void focusView() {
        hexView.requestFocus();
    }

    /**
     * Positions are saved under the old currentMode before it is overwritten, and the model is
     * repositioned before the view takes its window. The scroll value is restored later through
     * ModelUpdater with this panel, while the cursor is set at once.
     */
    private void switchMode(int key) {
        savedScrollPos[currentMode] = scrollBar.getValue();
        savedCursorPos[currentMode] = hexView.getPosition();
        currentMode = key;
        memoryModel.seek(selectedRegion, selectedValue);
        hexView.setData(memoryModel.window, memoryModel.baseline, memoryModel.base);
        ModelUpdater.invokeLater(this, savedScrollPos[key]);
        hexView.setPosition(savedCursorPos[currentMode]);
    }

    /**
     * When the model reports fresh data, it is refreshed, the flag is cleared and the view
     * rebuilt; otherwise nothing changes.
     */
    public final void reload() {
        boolean b;
        if (b = memoryModel.fresh) {
            memoryModel.refresh();
            memoryModel.fresh = false;
        }
        if (!b) return;
        hexView.init();
    }

    /**
     * Writes the current window back through the channel before loading. Keys 0 to 4 select the
     * Buffers loaders for binary, hex, Mot, data and dump; any other key goes to the channel
     * loader together with the key.
     */
    public final void loadFile(File file, int key) {
        memoryModel.channel.writeValues(memoryModel.window, memoryModel.offset);
        String s = "MemoryEditor";
        int code;
        switch (key) {
            case 0:
                code = Buffers.loadBinary(s, memoryModel.window, memoryModel.base, file);
                break;
            case 1:
                code = Buffers.loadHex(s, memoryModel.window, memoryModel.base, file);
                break;
            case 2:
                code = Buffers.loadMot(s, memoryModel.window, memoryModel.base, file);
                break;
            case 3:
                code = Buffers.loadData(s, memoryModel.window, memoryModel.base, file);
                break;
            case 4:
                code = Buffers.loadDump(s, memoryModel.window, memoryModel.base, file);
                break;
            default:
                code = memoryModel.channel.loadEntry(s, memoryModel.window, memoryModel.base, file, key);
                break;
        }
        // The returned code is split into its low and high 16 bits; for example, 0x00020010 passes
        // 0x0010 and 2.
        memoryModel.tryWrite(code & 0xFFFF, code >>> 16);
        hexView.init();
    }

    /**
     * Formats from the first selection position, where key 1 and unknown keys share the default
     * format; isCopy sends the text to the clipboard, otherwise to the log.
     */
    final void copyOrDump(int key, boolean isCopy) {
        int[][] pos = hexView.getSelection(false);
        int row = pos[0][0];
        int col = pos[0][1];
        String text;

        switch (key) {
            case 0:
                text = memoryModel.formatValue(row, col, 7);
                break;
            case 2:
                text = memoryModel.formatValueAt(row, col, 5, 16);
                break;
            case 3:
                text = memoryModel.formatValueAt(row, col, 6, 16);
                break;
            case 4:
                text = memoryModel.formatValueAt(row, col, 4, 0);
                break;
            case 5:
                text = memoryModel.formatValueAt(row, col, 4, 1);
                break;
            case 6:
                text = memoryModel.formatValueAt(row, col, 4, 2);
                break;
            case 7:
                text = memoryModel.formatValueAt(row, col, 4, 3);
                break;
            case 8:
                text = memoryModel.formatValue(row, col, 2);
                break;
            case 9:
                text = memoryModel.formatValue(row, col, 3);
                break;
            case 10:
                text = memoryModel.formatValue(row, col, 9);
                break;
            default:
                text = memoryModel.formatValue(row, col, 1);
                break;
        }
        if (isCopy) {
            SwingUtil.setClipboardText(text);
            return;
        }
        Log.print(text);
    }

    public final void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("backup")) {
            hexView.backup();
            return;
        }
        int key, key2;
        // The combo box restores the value last used in the chosen slot, and a switch happens only
        // when that yields a different linear index.
        if (command.equals("comboBoxChanged")) {
            int i = regionCombo.getSelectedIndex();
            if ((key2 = memoryModel.linearIndex(i, savedValues[i])) != currentMode) {
                selectedRegion = i;
                selectedValue = savedValues[i];
                switchMode(key2);
                // For an ASM: or ASZ: search text, lastSearchText is cleared so the next search
                // assembles again through the model instead of reusing cached bytes.
                command = searchPanel.getSearchText().toUpperCase();
                if (command.startsWith("ASM:") || command.startsWith("ASZ:"))
                    lastSearchText = null;
            }
            // The spinner range is reset for the selected slot whether or not a switch happened.
            valueSpinner.setRange(0, memoryModel.slotLength(selectedRegion), selectedValue);
            return;
        }
        if (command.equals("spinnerChanged")) {
            // A spinner value is stored for the slot only when it leads to a new linear index.
            key2 = valueSpinner.getValue();
            if ((key = memoryModel.linearIndex(selectedRegion, key2)) != currentMode) {
                savedValues[selectedRegion] = key2;
                selectedValue = key2;
                switchMode(key);
            }
            return;
        }
        // Log.getInt(command) supplies the format key; the matching menu items are built in
        // attachListener.
        if (command.startsWith("copy=")) {
            copyOrDump(Log.getInt(command), true);
            return;
        }
        if (command.startsWith("dump=")) {
            copyOrDump(Log.getInt(command), false);
            return;
        }
        // Search modes are 1 previous and 2 next; replace modes are 0 all, 1 previous and 2 next.
        // A command matching none is printed to standard output.
        key = -1;
        if (command.equals("searchPrev")) {
            key = 1;
        } else if (command.equals("searchNext")) {
            key = 2;
        }
        if (key >= 0) {
            searchFrom(key);
            return;
        }
        if (command.equals("replaceAll")) {
            key = 0;
        } else if (command.equals("replacePrev")) {
            key = 1;
        } else if (command.equals("replaceNext")) {
            key = 2;
        }
        if (key >= 0) {
            replaceFrom(key);
            return;
        }
        System.out.println(e);
    }

    /**
     * Warning text for an empty search pattern (index 0) or an empty replacement (index 1).
     */
    private static final String[] placeholderTexts = new String[]{"No Data <Search>", "No Data <Replace>"};
    private HexEditor hexView;
    private SearchPanel searchPanel;
    private JComboBox regionCombo;
    private AddressSpinner valueSpinner;
    private JButton backupButton;
    private BufferCursor memoryModel;
    private int selectedRegion;
    private int selectedValue;
    /**
     * Linear index of the view on screen; it is the key into savedScrollPos and savedCursorPos.
     */
    private int currentMode;
    private int[] savedValues;
    private JScrollBar scrollBar;
    private int[] savedScrollPos;
    private int[] savedCursorPos;
    private String charTable;
    /**
     * 256-entry scratch area used by every parse; a parse that would exceed it returns a length
     * above 256.
     */
    private int[] searchBuffer;
    /**
     * One-entry cache holding the input and result of the last successful parse, shared by search
     * and replace text.
     */
    private String lastSearchText;
    private int[] lastSearchBytes;

    /**
     * Nothing happens when the pattern fails to parse; true is passed to the editor for
     * searchPrev.
     */
    final void searchFrom(int mode) {
        int[] bytes;
        if ((bytes = parseSearchBytes(searchPanel.getSearchText(), false)) == null)
            return;
        hexView.search(bytes, mode == 1);
    }

    /**
     * Both patterns must parse; mode 0 replaces every match, otherwise true is passed for
     * replacePrev.
     */
    final void replaceFrom(int mode) {
        int[] searchBytes;
        if ((searchBytes = parseSearchBytes(searchPanel.getSearchText(), false)) == null) return;
        int[] replaceBytes;
        if ((replaceBytes = parseSearchBytes(searchPanel.getReplaceText(), true)) == null) return;
        if (mode == 0) {
            hexView.replaceAll(searchBytes, replaceBytes);
            return;
        }
        hexView.replace(searchBytes, replaceBytes, mode == 1);
    }

    /**
     * Returns the cached array when input equals the last parsed text. Otherwise it parses by
     * prefix: HEX:, ASC:, and ASM: and ASZ: with assembler modes 7 and 8; anything else is plain
     * hex. Overflow or an empty result is logged and gives null; success caches a copy trimmed to
     * the length.
     */
    private int[] parseSearchBytes(String input, boolean isReplace) {
        if (searchBuffer == null)
            searchBuffer = new int[256];
        if (input.equals(lastSearchText))
            return lastSearchBytes;
        String upper = input.toUpperCase();
        int len;
        // The prefix test ignores case, but the text after it keeps its original case.
        if (upper.startsWith("HEX:")) {
            len = parseBytes(searchBuffer, input.substring(4), false);
        } else if (upper.startsWith("ASC:")) {
            len = parseBytes(searchBuffer, input.substring(4), true);
        } else if (upper.startsWith("ASM:")) {
            len = memoryModel.assemble(searchBuffer, input.substring(4), 7);
        } else if (upper.startsWith("ASZ:")) {
            len = memoryModel.assemble(searchBuffer, input.substring(4), 8);
        } else {
            len = parseBytes(searchBuffer, input, false);
        }
        // parseBytes signals overflow by returning the buffer length plus one.
        if (len > searchBuffer.length) {
            Log.error("MemEditor", "Buffer Overflow");
            return null;
        }
        // Zero covers both an empty pattern and a parse error that was already logged.
        if (len == 0) {
            Log.warn("MemEditor", placeholderTexts[isReplace ? 1 : 0]);
            return null;
        }
        lastSearchText = input;
        lastSearchBytes = new int[len];
        System.arraycopy(searchBuffer, 0, lastSearchBytes, 0, len);
        return lastSearchBytes;
    }

    /**
     * With toggle false, hex digits are read two per byte; with toggle true, characters are read
     * with backslash escapes. The result is the byte count, 0 after a logged error, or
     * buffer.length + 1 when another byte would not fit.
     */
    private int parseBytes(int[] buffer, String input, boolean toggle) {
        int index = 0;
        int len = input.length();
        int strIndex = 0;
        int bytesWritten = 0;
        int shift = 0;
        int escapeState = 0;
        int value = 0;

        if (!toggle) {
            boolean hiFlag = false;
            while (strIndex < len) {
                int c;
                // Whitespace between digits is ignored, so "AB CD" and "ABCD" give the same bytes.
                if ((c = input.charAt(strIndex++)) == ' ' || c == '\r' || c == '\n')
                    continue;
                int val;
                String hex = "0123456789abcdef0123456789ABCDEF";
                // Lower-case digits sit at 0 to 15 and upper-case at 16 to 31, so masking with 0xF
                // gives the same value for both.
                if ((val = hex.indexOf(c)) < 0) {
                    Log.error(null, "Bad Number Format");
                    return 0;
                }
                if (hiFlag) {
                    buffer[index] = (buffer[index] & 0xF0) | (val & 0xF);
                    bytesWritten++;
                    index++;
                } else {
                    // Capacity is checked only when a new byte starts, that is, on its high
                    // nibble.
                    if (index == buffer.length) {
                        return index + 1;
                    }
                    buffer[index] = (val & 0xF) << 4;
                }
                hiFlag = !hiFlag;
            }
            // odd number of digits: shift everything right by one nibble
            if (hiFlag) {
                // Example: digits ABC first leave 0xAB, 0xC0 with one byte counted; the shift
                // gives 0x0A, 0xBC and a count of 2.
                for (int i = bytesWritten; i > 0; --i)
                    buffer[i] = (buffer[i - 1] & 0xF) << 4 | buffer[i] >>> 4;
                buffer[0] >>>= 4;
                ++bytesWritten;
            }
            return bytesWritten;
        }

        // "\xHH" gives a hex byte, "\c" looks c up in the character table
        while (strIndex < len) {
            int c = input.charAt(strIndex++);
            // A shift of -1 means the previous character was a backslash. An 'x' then starts two
            // hex digits read at shifts 8 and 4; any other character is looked up in charTable
            // with shift 4.
            if (shift == -1) {
                if (c == 'x') {
                    escapeState = 1;
                    shift = 8;
                    value = 0;
                    continue;
                }
                escapeState = 0;
                shift = 4;
            }

            // Example: \x41 sets value to 0x40, then 0x41, and is stored once shift reaches 0.
            if (shift > 0) {
                shift -= 4;
                if (escapeState == 0) {
                    int val;
                    // Index 0 or absence is rejected; otherwise the position in charTable, cut to
                    // 8 bits, is the byte.
                    if ((val = charTable.indexOf(c)) <= 0) {
                        Log.error(null, "Bad Character");
                        return 0;
                    }
                    value = val & 0xFF;
                } else if (escapeState == 1) {
                    int val;
                    String hex = "0123456789abcdef0123456789ABCDEF";
                    if ((val = hex.indexOf(c)) < 0) {
                        Log.error(null, "Bad Hex Character");
                        return 0;
                    }
                    value |= (val & 0xF) << shift;
                }
                if (shift != 0) continue;
            } else {
                if (c == '\\') {
                    shift = -1;
                    continue;
                }
                // Characters below 256 are stored as their own code; others must be found in
                // charTable.
                if (c >= 256) {
                    int val;
                    if ((val = charTable.indexOf(c)) <= 0) {
                        Log.error(null, "Bad Character");
                        return 0;
                    }
                    value = val & 0xFF;
                } else {
                    value = c;
                }
            }
            if (index == buffer.length) {
                return index + 1;
            }
            buffer[index++] = value;
            bytesWritten++;
        }
        // A trailing lone backslash or an unfinished \x escape is dropped without an error.
        return bytesWritten;
    }

    /**
     * The view is rebuilt only when tryWrite reports success.
     */
    public final void setSize2(int code, int offset) {
        if (memoryModel.tryWrite(code, offset))
            hexView.init();
    }

    /**
     * Each command carries its copyOrDump key after copy= or dump=, so copy=1 and dump=1 both
     * reach the default format. copy=10 is added only when the channel returns a summary to name
     * it.
     */
    public final void attachListener(EditorPopupMenu pm) {
        SwingUtil.addPopupMenuItem(this, pm, "Copy (disasm)", "copy=0");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (dump)", "copy=1");
        pm.addSeparator();
        SwingUtil.addPopupMenuItem(this, pm, "Copy (BAS:DATA)", "copy=2");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (ASM:DB)", "copy=3");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (DMP:ASCII)", "copy=4");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (DMP:I/O)", "copy=5");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (DMP:TECH08)", "copy=6");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (DMP:TECH16)", "copy=7");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (HEX)", "copy=8");
        SwingUtil.addPopupMenuItem(this, pm, "Copy (MOT)", "copy=9");
        String summary;
        if ((summary = memoryModel.channel.getSummary()) != null) {
            pm.addSeparator();
            SwingUtil.addPopupMenuItem(this, pm, new StringBuffer("Copy (").append(summary).append(")").toString(), "copy=10");
        }
        pm.addSeparator();
        SwingUtil.addPopupMenuItem(this, pm, "Disassemble", "dump=0");
        SwingUtil.addPopupMenuItem(this, pm, "Memory Dump", "dump=1");
        pm.addSeparator();
    }

    /**
     * Moves the vertical scroll bar to value; switchMode hands this panel and a saved scroll
     * position to ModelUpdater.
     */
    public final void handleEvent(int value) {
        scrollBar.setValue(value);
    }
}
