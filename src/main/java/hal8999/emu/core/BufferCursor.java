/*
 * Pages through the regions a channel describes in its table, keeping a value buffer and a
 * first-seen snapshot for each page. Each table row is read as start, page length, page count and
 * optional flags. Rows with a page count become numbered slots whose pages are laid end to end in
 * one flat index. seek picks a page, creates its buffer on first use, reloads it from the channel
 * and exposes it as window beside baseline. The format and write methods then work on that window.
 */
package hal8999.emu.core;

import app.t88.EmulatorControl;

public final class BufferCursor
{
    public EmulatorControl channel;
    public int slotIndex;
    public int pageIndex;
    public int linear;
    public int[] window;
    public int[] baseline;
    public int offset;
    public int flags;
    public int base;
    public boolean fresh = true;
    public String[] names;
    public int[] slots;
    public int[][] pages;

    private int[] slotBase;
    private int[][] snapshots;
    private int[][] layout;

    /**
     * Example: page counts 2, 0 and 3 give slots {0, 2}, slotBase {0, 2} and five pages, so slot 1
     * page 1 is flat index 3. The cursor ends on slot 0 page 0, so the table needs at least one
     * slot.
     */
    BufferCursor(EmulatorControl ch)
    {
        channel = ch;
        layout = ch.getTable();
        names = ch.getNames();
        int active = 0;
        int total = 0;
        for (int i = 0; i < layout.length; ++i) {
            if (layout[i][2] > 0) {
                ++active;
                total += layout[i][2];
            }
        }
        pages = new int[total][];
        snapshots = new int[total][];
        slots = new int[active];
        slotBase = new int[active];
        int j = 0;
        int offset = 0;
        for (int i = 0; i < layout.length; ++i) {
            if (layout[i][2] != 0) {
                slots[j] = i;
                slotBase[j] = offset;
                offset += layout[i][2];
                ++j;
            }
        }
        seek(0, 0);
    }

    public final int linearIndex(int slot, int page)
    {
        return slotBase[slot] + page;
    }

    public final int slotLength(int slot)
    {
        return layout[slots[slot]][2];
    }

    /**
     * The channel offset is the row start plus the page number. The window is reread on every
     * seek, but the baseline is copied only on the first visit, so it keeps the values from the
     * first read; flags default to 0 for three-element rows.
     */
    public final void seek(int slot, int page)
    {
        int[] info = layout[slots[slot]];
        int idx = slotBase[slot] + page;
        slotIndex = slot;
        pageIndex = page;
        linear = idx;
        offset = info[0] + page;
        if (pages[idx] == null) {
            pages[idx] = new int[info[1]];
        }
        window = pages[idx];
        refresh();
        fresh = false;
        flags = info.length > 3 ? info[3] : 0;
        if (snapshots[idx] == null) {
            snapshots[idx] = new int[window.length];
            System.arraycopy(window, 0, snapshots[idx], 0, window.length);
        }
        baseline = snapshots[idx];
    }

    public void refresh()
    {
        // The value the channel returns becomes base, which every formatter below receives.
        base = channel.readValues(window, offset);
    }

    public final boolean tryWrite(int start, int length)
    {
        if (channel.matchBlock(offset, window, start, length)) {
            fresh = false;
            return true;
        }
        return false;
    }

    /**
     * Modes 0 and 1 share the memory dump, and modes 4 to 6 use fixed counts (0 for 4, 16 for 5
     * and 6). Any mode outside 0 to 6 goes to the channel's own formatter.
     */
    public final String formatValue(int from, int length, int mode)
    {
        switch (mode) {
        case 0:
        case 1:
            return Buffers.formatMemoryDump(window, from, base, length, Buffers.defaultStyle);
        case 2:
            return Buffers.formatHex(window, from, base, length);
        case 3:
            return Buffers.formatMot(window, from, base, length);
        case 4:
            return Buffers.formatDump(window, from, base, length, 0);
        case 5:
            return Buffers.formatData(window, from, base, length, 16);
        case 6:
            return Buffers.formatDb(window, from, base, length, 16);
        default:
            return channel.formatValues(window, from, base, length, mode);
        }
    }

    /**
     * Behaves like formatValue, except that modes 4 to 6 take maxCount in place of the fixed
     * counts.
     */
    public final String formatValueAt(int from, int length, int mode, int maxCount)
    {
        switch (mode) {
        case 4:
            return Buffers.formatDump(window, from, base, length, maxCount);
        case 5:
            return Buffers.formatData(window, from, base, length, maxCount);
        case 6:
            return Buffers.formatDb(window, from, base, length, maxCount);
        default:
            return formatValue(from, length, mode);
        }
    }

    public final int assemble(int[] buf, String text, int kind)
    {
        return channel.parseEntries(buf, text, kind);
    }
}
