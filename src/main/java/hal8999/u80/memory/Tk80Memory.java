/*
 * Models the memory map of a TK-80 board: a 64K int array where 0x0000-0x03FF is ROM,
 * 0x8000-0x83FF is RAM, and writes to all other 1 KB pages are gated by protectMap. CPU accesses
 * go through fetch, read and write, which add ROM or RAM wait cycles to pendingWait and switch the
 * interrupts Config off on fetch and on again on read or write. Fetch records the word it returned
 * in lastData, which read can replay for the 0x0300-0x03FF window. A debugger-style layer uses
 * getTable, getNames, readValues and matchBlock, keyed by the same view ids, to copy regions out
 * of and into the array.
 */
package hal8999.u80.memory;

import app.t88.Channel;
import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.Config;

import java.util.Arrays;

public final class Tk80Memory extends RomRamMemory {

    /**
     * The trailing true is passed to RomRamMemory as is; the new wait states are applied between
     * saving a snapshot and restoring it with true.
     */
    public Tk80Memory(MachineConfig config, int waitStates, int[] buffer, Channel ledChannel, Config interrupts) {
        super(config, waitStates, buffer, ledChannel, interrupts, true);
        this.saveSnapshot();
        this.setWaitStates(waitStates);
        this.restoreSnapshot(true);
    }

    /**
     * Opcode fetch path: it disables interrupts, charges romWait below 0x8000 and ramWait
     * otherwise, and keeps the word in lastData so a later read of the 0x0300 window can return
     * it.
     */
    protected final int fetch(int add) {
        interrupts.disable();
        if (add < 0x8000) {
            this.pendingWait += this.romWait;
            return this.lastData = this.memory[add];
        }
        this.pendingWait += this.ramWait;
        return this.lastData = this.memory[add];
    }

    protected final int read(int add) {
        int x;

        interrupts.enable();

        if (add < 0x8000) {
            this.pendingWait += this.romWait;

            // 0x0300-0x03FF latches the last fetched value when userRomMissing is set
            if (add < 0x0300 || add >= 0x0400 || !this.userRomMissing) {
                x = this.memory[add];
            } else {
                // The latched value is also written into the array, so it stays there afterwards;
                // for example, a fetch of 0x3E from 0x8010 followed by a read of 0x0312 returns
                // 0x3E and leaves memory[0x0312] at 0x3E.
                x = this.memory[add] = this.lastData;
            }
        } else {
            this.pendingWait += this.ramWait;
            x = this.memory[add];
        }

        return x;
    }

    protected final void write(int add, int i) {
        interrupts.enable();

        this.pendingWait += this.ramWait;

        // Splits the address into 1 KB pages, so 0x8123 >>> 10 is 32; an address of 0x10000 or
        // more gives page 64 or higher, matches no case, and stores nothing.
        int page = add >>> 10;

        switch (page) {
            // Page 0 is the 0x0000-0x03FF ROM, so the write is dropped, though ramWait has already
            // been charged.
            case 0:
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                // Every page other than 0 and 32 stores the word only when its protectMap entry is
                // false.
                if (!this.protectMap[page]) {
                    this.memory[add] = i;
                }

                return;
            // Page 32, 0x8000-0x83FF, is always written and ignores protectMap.
            case 32:
                this.memory[add] = i;
                return;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
                if (!this.protectMap[page]) {
                    this.memory[add] = i;
                }

                return;
        }
    }

    public final int[] getSlice(int begin, int len) {
        int[] x = Buffers.allocate(0x0000, 0xFFFF, begin, len);
        System.arraycopy(this.memory, begin, x, 0, len);
        return x;
    }

    /**
     * Each row's first column is the view id that readValues and matchBlock take, and the second
     * is its size in words; rows follow getNames order, so 0x7C00 is 0x8000 minus 0x0400 for the
     * user area above the ROM.
     */
    public final int[][] getTable() {
        int[][] buff = {
                {0x0000, 0x10000, 1},
                {0x0002, 0x0400, 1},
                {0x0004, 0x7C00, 1},
                {0x0003, 0x0400, 1},
                {0x0005, 0x7C00, 1}};

        return buff;
    }

    public final String[] getNames() {
        String[] x = {
                "TK-80  : Current Map",
                "TK-80  : ROM (0x0000-0x03FF)",
                "(user) : *** (0x0400-0x7FFF)",
                "TK-80  : RAM (0x8000-0x83FF)",
                "(user) : *** (0x8400-0xFFFF)"
        };

        return x;
    }

    /**
     * Copies buff.length words starting at the view's base address and returns that base; the
     * caller picks the buffer size. Ids with no view, including 1, fill buff with 0xA5 and return
     * 0.
     */
    public final int readValues(int[] buff, int id) {
        if (id == 0) {
            // In this branch id is 0, so id == 1 is false and copyMemory gets false.
            return copyMemory(buff, id == 1);
        } else {
            switch (id) {
                case 2:
                    System.arraycopy(this.memory, 0x0000, buff, 0, buff.length);
                    return 0x0000;
                case 3:
                    System.arraycopy(this.memory, 0x8000, buff, 0, buff.length);
                    return 0x8000;
                case 4:
                    System.arraycopy(this.memory, 0x0400, buff, 0, buff.length);
                    return 0x0400;
                case 5:
                    System.arraycopy(this.memory, 0x8400, buff, 0, buff.length);
                    return 0x8400;
                default:
                    Arrays.fill(buff, 0xA5);
                    return 0x0000;
            }
        }
    }

    protected final int copyMemory(int[] buff, boolean direct) {
        System.arraycopy(this.memory, 0x0000, buff, 0, buff.length);
        return 0x0000;
    }

    public final void writeValues(int[] buff, int id) {
    }

    /**
     * Copies len words from buff starting at start into the array at the view's base plus start,
     * for example view 3 with start 0x10 lands at 0x8010. This path bypasses protectMap and the
     * page 0 guard, always returns false, and does nothing for id 1 or unknown ids.
     */
    public final boolean matchBlock(int mapIndex, int[] buff, int start, int len) {
        switch (mapIndex) {
            case 0:
                return writeRange(buff, start, len, mapIndex == 1);
            case 2:
                System.arraycopy(buff, start, this.memory, start, len);
                break;
            case 3:
                System.arraycopy(buff, start, this.memory, start + 0x8000, len);
                break;
            case 4:
                System.arraycopy(buff, start, this.memory, start + 0x0400, len);
                break;
            case 5:
                System.arraycopy(buff, start, this.memory, start + 0x8400, len);
                break;
        }

        return false;
    }

    protected final boolean writeRange(int[] buff, int begin, int len, boolean force) {
        System.arraycopy(buff, begin, this.memory, begin, len);
        return false;
    }
}
