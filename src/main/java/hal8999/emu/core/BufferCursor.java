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
    public int size;
    public boolean fresh = true;
    public String[] names;
    public int[] slots;
    public int[][] pages;

    private int[] slotBase;
    private int[][] snapshots;
    private int[][] layout;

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
        refreshSize();
        fresh = false;
        flags = info.length > 3 ? info[3] : 0;
        if (snapshots[idx] == null) {
            snapshots[idx] = new int[window.length];
            System.arraycopy(window, 0, snapshots[idx], 0, window.length);
        }
        baseline = snapshots[idx];
    }

    public void refreshSize()
    {
        size = channel.readValues(window, offset);
    }

    public final boolean tryWrite(int value, int hint)
    {
        if (channel.matchBlock(offset, window, value, hint)) {
            fresh = false;
            return true;
        }
        return false;
    }

    public final String formatValue(int radix, int width, int mode)
    {
        switch (mode) {
        case 0:
        case 1:
            return Buffers.formatWithStyle(window, radix, size, width, Buffers.defaultStyle);
        case 2:
            return Buffers.formatBytes(window, radix, size, width);
        case 3:
            return Buffers.formatWords(window, radix, size, width);
        case 4:
            return Buffers.formatWordsLimited(window, radix, size, width, 0);
        case 5:
            return Buffers.formatRows(window, radix, size, width, 16);
        case 6:
            return Buffers.formatColumns(window, radix, size, width, 16);
        default:
            return channel.formatValues(window, radix, size, width, mode);
        }
    }

    public final String formatValueAt(int radix, int width, int mode, int maxCount)
    {
        switch (mode) {
        case 4:
            return Buffers.formatWordsLimited(window, radix, size, width, maxCount);
        case 5:
            return Buffers.formatRows(window, radix, size, width, maxCount);
        case 6:
            return Buffers.formatColumns(window, radix, size, width, maxCount);
        default:
            return formatValue(radix, width, mode);
        }
    }

    public final int lookup(int[] buf, String query, int fallback)
    {
        return channel.parseEntries(buf, query, fallback);
    }
}
