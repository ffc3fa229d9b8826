/*
 * Models a 65536-cell address space. Reads below 32768 are charged romWait and all other reads
 * ramWait. Reads in 59392-60927 (0xE800-0xEDFF) are answered by the light pen device instead of
 * the array. Writes are decoded by 1 KB page: everything below 0x8000 is dropped, page 32 is
 * always stored, page 58 goes to the light pen, page 59 is stored, and the remaining pages obey
 * protectMap. getTable and getNames describe fixed views of the array in matching order,
 * readValues copies one view out, and matchBlock copies edited cells back at that view's base
 * address.
 */
package hal8999.u80.memory;

import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.u80.display.LightPenDevice;
import hal8999.util.Log;

import java.util.Arrays;

public final class BasicRamMemory extends Tk85Memory {
    /**
     * Answers reads in 59392-60927 and takes every write on page 58 (59392-60415).
     */
    private LightPenDevice lightPen;
    public BasicRamMemory(MachineConfig config, int waits, int[] buffer, LightPenDevice lightPen) {
        super(config, waits, buffer, true);
        Log.info("Memory", "FullDecode + TV-CD");
        this.lightPen = lightPen;
        // Takes the snapshot, then applies the wait states, then restores from the snapshot with a
        // full reset; BasicRomMemory and Tk80aMemory end their constructors with the same three
        // steps.
        this.saveSnapshot();
        this.setWaitStates(waits);
        this.restoreSnapshot(true);
    }

    /**
     * Below 32768 costs romWait and everything above costs ramWait; only 59392 through 60927
     * leaves the array. For example, 0xE900 = 59648 passes the 32768 and 59392 tests and fails the
     * 60928 one, so lightPen.read(59648) supplies the value.
     */
    protected final int fetch(int address) {
        if (address < 32768) {
            this.pendingWait += this.romWait;
            return this.memory[address];
        }
        // Every access at or above 32768 is charged ramWait, including the light pen range.
        this.pendingWait += this.ramWait;
        if (address < 59392) {
            return this.memory[address];
        }
        if (address < 60928) {
            return this.lightPen.read(address);
        }
        // Addresses from 60928 upward come from the array again.
        return this.memory[address];
    }

    /**
     * Uses the same decode and wait charging as fetch, case for case.
     */
    protected final int read(int address) {
        if (address < 32768) {
            this.pendingWait += this.romWait;
            return this.memory[address];
        }
        this.pendingWait += this.ramWait;
        if (address < 59392) {
            return this.memory[address];
        }
        if (address < 60928) {
            return this.lightPen.read(address);
        }
        return this.memory[address];
    }

    /**
     * Each write is charged ramWait before decoding, even when its page then drops it. The page is
     * address >>> 10, so each case covers 1024 cells. For example, 0xA123 = 41251 gives page 40,
     * and the value is stored only while protectMap[40] is false.
     */
    protected final void write(int address, int data) {
        this.pendingWait += this.ramWait;
        int page = address >>> 10;
        switch (page) {
            // Pages 0-31 cover 0x0000-0x7FFF; writes there are discarded without touching memory.
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                return;
            }
            case 11: {
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                return;
            }
            case 14: {
                return;
            }
            case 15: {
                return;
            }
            case 16: {
                return;
            }
            case 17: {
                return;
            }
            case 18: {
                return;
            }
            case 19: {
                return;
            }
            case 20: {
                return;
            }
            case 21: {
                return;
            }
            case 22: {
                return;
            }
            case 23: {
                return;
            }
            case 24: {
                return;
            }
            case 25: {
                return;
            }
            case 26: {
                return;
            }
            case 27: {
                return;
            }
            case 28: {
                return;
            }
            case 29: {
                return;
            }
            case 30: {
                return;
            }
            case 31: {
                return;
            }
            // For pages 33-57 and 60-63, a true protectMap entry drops the write; a false entry
            // breaks out to the store at the end.
            case 40: {
                if (this.protectMap[page]) return;
                break;
            }
            case 41: {
                if (this.protectMap[page]) return;
                break;
            }
            case 42: {
                if (this.protectMap[page]) return;
                break;
            }
            case 43: {
                if (this.protectMap[page]) return;
                break;
            }
            case 44: {
                if (this.protectMap[page]) return;
                break;
            }
            case 45: {
                if (this.protectMap[page]) return;
                break;
            }
            case 46: {
                if (this.protectMap[page]) return;
                break;
            }
            case 47: {
                if (this.protectMap[page]) return;
                break;
            }
            case 48: {
                if (this.protectMap[page]) return;
                break;
            }
            case 49: {
                if (this.protectMap[page]) return;
                break;
            }
            case 50: {
                if (this.protectMap[page]) return;
                break;
            }
            case 51: {
                if (this.protectMap[page]) return;
                break;
            }
            case 33: {
                if (this.protectMap[page]) return;
                break;
            }
            case 34: {
                if (this.protectMap[page]) return;
                break;
            }
            case 35: {
                if (this.protectMap[page]) return;
                break;
            }
            case 36: {
                if (this.protectMap[page]) return;
                break;
            }
            case 37: {
                if (this.protectMap[page]) return;
                break;
            }
            case 38: {
                if (this.protectMap[page]) return;
                break;
            }
            case 39: {
                if (this.protectMap[page]) return;
                break;
            }
            case 52: {
                if (this.protectMap[page]) return;
                break;
            }
            case 53: {
                if (this.protectMap[page]) return;
                break;
            }
            case 54: {
                if (this.protectMap[page]) return;
                break;
            }
            case 55: {
                if (this.protectMap[page]) return;
                break;
            }
            case 56: {
                if (this.protectMap[page]) return;
                break;
            }
            case 57: {
                if (this.protectMap[page]) return;
                break;
            }
            case 60: {
                if (this.protectMap[page]) return;
                break;
            }
            case 61: {
                if (this.protectMap[page]) return;
                break;
            }
            case 62: {
                if (this.protectMap[page]) return;
                break;
            }
            case 63: {
                if (this.protectMap[page]) return;
                break;
            }
            // Page 32 (0x8000-0x83FF) ignores protectMap and is always stored.
            case 32: {
                this.memory[address] = data;
                return;
            }
            // Page 59 (60416-61439) skips protectMap; reads of its first 512 cells still go to
            // lightPen.read, not to this array.
            case 59: {
                // stored as plain memory below
                break;
            }
            // Page 58 spans 59392-60415, which is entirely below 64512, so every write on this
            // page goes to lightPen.writeMemory and the break is not taken.
            case 58: {
                if (address < 64512) {
                    this.lightPen.writeMemory(address, data);
                    return;
                }
                break;
            }
        }
        // Reached after a break: the value is stored directly in the backing array.
        this.memory[address] = data;
    }

    /**
     * Copies length cells from start into a buffer obtained from Buffers.allocate;
     * System.arraycopy throws IndexOutOfBoundsException if start + length runs past either array.
     */
    public final int[] getSlice(int start, int length) {
        int[] buffer = Buffers.allocate(0, 65535, start, length);
        System.arraycopy(this.memory, start, buffer, 0, length);
        return buffer;
    }

    /**
     * Each row sits at the same position as its label in getNames. The first number is the map
     * index that readValues and matchBlock switch on, and the second is the cell count. For
     * example, row 4, {5, 31744, 1}, is read from 33792 and so covers 0x8400-0xFFFF.
     */
    public final int[][] getTable() {
        return new int[][] { { 0, 65536, 1 }, { 2, 8192, 1 }, { 4, 24576, 1 }, { 3, 1024, 1 }, { 5, 31744, 1 }, { 6, 512, 1 }};
    }

    public final String[] getNames() {
        return new String[] { "TK-85  : Current Map", "TK-85 : ROM", "(user) : *** (0x2000-0x7FFF)", "TK-85  : RAM (0x8000-0x83FF)", "(user) : *** (0x8400-0xFFFF)", "TV-CD : VRAM" };
    }

    /**
     * Copies dest.length cells of the chosen view into dest and returns the address that dest[0]
     * corresponds to. Map 1 and any unknown index fill dest with 165 and return 0.
     */
    public final int readValues(int[] dest, int mapIndex) {
        switch (mapIndex) {
            case 0: {
                // mapIndex is 0 in this branch, so copyMemory receives false and copies the array
                // from address 0.
                return this.copyMemory(dest, mapIndex == 1);
            }
            case 1: {
                Arrays.fill(dest, 165);
                return 0;
            }
            case 2: {
                System.arraycopy(this.memory, 0, dest, 0, dest.length);
                return 0;
            }
            case 3: {
                System.arraycopy(this.memory, 32768, dest, 0, dest.length);
                return 32768;
            }
            case 4: {
                System.arraycopy(this.memory, 8192, dest, 0, dest.length);
                return 8192;
            }
            case 5: {
                System.arraycopy(this.memory, 33792, dest, 0, dest.length);
                return 33792;
            }
            case 6: {
                System.arraycopy(this.memory, 59392, dest, 0, dest.length);
                return 59392;
            }
        }
        Arrays.fill(dest, 165);
        return 0;
    }

    /**
     * The withWrites flag has no effect here; the array is copied from address 0 for dest.length
     * cells.
     */
    protected final int copyMemory(int[] dest, boolean withWrites) {
        System.arraycopy(this.memory, 0, dest, 0, dest.length);
        return 0;
    }

    public final void writeValues(int[] values, int mapType) {
    }

    /**
     * Inverse of readValues: src[offset..offset+count) lands at the same offset from the view's
     * base. For example, mapType 3 with offset 16 and count 4 fills 32784-32787. Map 1 takes no
     * edits, and every branch returns false.
     */
    public final boolean matchBlock(int mapType, int[] src, int offset, int count) {
        switch (mapType) {
            case 0: {
                return this.writeMemory(src, offset, count);
            }
            case 1: {
                return false;
            }
            case 2: {
                System.arraycopy(src, offset, this.memory, offset, count);
                return false;
            }
            case 3: {
                System.arraycopy(src, offset, this.memory, offset + 32768, count);
                return false;
            }
            case 4: {
                System.arraycopy(src, offset, this.memory, offset + 8192, count);
                return false;
            }
            case 5: {
                System.arraycopy(src, offset, this.memory, offset + 33792, count);
                return false;
            }
            case 6: {
                System.arraycopy(src, offset, this.memory, offset + 59392, count);
                return false;
            }
        }
        return false;
    }

    /**
     * The source index equals the memory address, so source is laid out as the whole map from
     * address 0.
     */
    protected final boolean writeMemory(int[] source, int offset, int count) {
        System.arraycopy(source, offset, this.memory, offset, count);
        return false;
    }

    public final String getSummary() {
        return "2K BASIC Text";
    }
}
