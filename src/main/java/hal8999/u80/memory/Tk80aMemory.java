/*
 * Models a machine whose first 8192 cells come from two ROM images and whose write() stores only
 * to 32768-36863 (0x8000-0x8FFF). Accesses also drive the interrupts object: fetch and beginBatch
 * call disable, while read, write, tick and endBatch call enable. The viewer methods expose the
 * whole map, the ROM and the RAM at their base addresses.
 */
package hal8999.u80.memory;

import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.Config;

import java.util.Arrays;

public final class Tk80aMemory extends AbstractMemory {
    private Config interrupts;

    public Tk80aMemory(MachineConfig config, int waits, int[] memory, Config interrupts) {
        super(config, memory, false);
        this.interrupts = interrupts;
        // Model 1 gets a 2048-cell first image and any other model gets 1024. The second image
        // fills the rest up to 8192, so the split is 2048 + 6144 or 1024 + 7168.
        int biosSplit = (config.model == 1) ? 2048 : 1024;
        Buffers.loadRom("BIOS[R_8A]", this.memory, 0, biosSplit, config.entryNames[9], config.entryOffsets[9]);
        Buffers.loadRom("BIOS[USR0]", this.memory, biosSplit, 8192 - biosSplit, config.entryNames[1], config.entryOffsets[1]);
        this.saveSnapshot();
        this.setWaitStates(waits);
        this.restoreSnapshot(true);
    }

    /**
     * Below 32768 is charged romWait; everything else is charged ramWait.
     */
    protected final int fetch(int address) {
        this.interrupts.disable();
        if (address < 32768) {
            this.pendingWait += this.romWait;
            return this.memory[address];
        }
        this.pendingWait += this.ramWait;
        return this.memory[address];
    }

    protected final int read(int address) {
        this.interrupts.enable();
        if (address < 32768) {
            this.pendingWait += this.romWait;
            return this.memory[address];
        }
        this.pendingWait += this.ramWait;
        return this.memory[address];
    }

    /**
     * Writes are charged ramWait even when dropped. Only 32768-36863 are stored, so 36864 (0x9000)
     * and above are ignored.
     */
    protected final void write(int address, int data) {
        this.interrupts.enable();
        this.pendingWait += this.ramWait;
        if (address < 32768) {
            return;
        }
        if (address > 36863) {
            return;
        }
        this.memory[address] = data;
    }

    /**
     * Always returns 0 without reading memory or charging a wait.
     */
    protected final int peek(int address) {
        return 0;
    }

    public final void tick() {
        this.interrupts.enable();
        this.pendingWait += this.ramWait;
    }

    protected final void beginBatch() {
        this.interrupts.disable();
        this.pendingWait += this.ramWait;
    }

    protected final void endBatch() {
        this.interrupts.enable();
    }

    public final int[] getSlice(int start, int length) {
        int[] buffer = Buffers.allocate(0, 65535, start, length);
        System.arraycopy(this.memory, start, buffer, 0, length);
        return buffer;
    }

    /**
     * Rows pair with getNames by position, and the first number is the index readValues switches
     * on; for example, {3, 4096, 1} is the RAM view read from 32768. Index 1 has no row.
     */
    public final int[][] getTable() {
        return new int[][] { { 0, 65536, 1 }, { 2, 8192, 1 }, { 3, 4096, 1 }};
    }

    public final String[] getNames() {
        return new String[] { "TK-80A : Current Map", "TK-80A : ROM", "TK-80A : RAM" };
    }

    public final int readValues(int[] dest, int mapIndex) {
        switch (mapIndex) {
            case 0: {
                System.arraycopy(this.memory, 0, dest, 0, dest.length);
                return 0;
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
        }
        Arrays.fill(dest, 165);
        return 0;
    }

    public final void writeValues(int[] values, int mapType) {
    }

    /**
     * mapType 0 and 2 copy to the same offset, while 3 adds 32768. These copies ignore the limits
     * in write() and always return false.
     */
    public final boolean matchBlock(int mapType, int[] src, int offset, int count) {
        switch (mapType) {
            case 0: {
                System.arraycopy(src, offset, this.memory, offset, count);
                return false;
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
        }
        return false;
    }
}
