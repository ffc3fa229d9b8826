/*
 * Models TK-85 memory as a 64K int array: ROM images are loaded below 0x2000, and only
 * 0x8000-0x83FF takes CPU writes. Fetch and read return the array word and add romWait below
 * 0x8000 or ramWait above it to pendingWait; tick and beginBatch charge ramWait with no access.
 * Views 2 (ROM) and 3 (RAM) let a debugger copy regions out with readValues and in with
 * matchBlock.
 */
package hal8999.u80.memory;

import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;

import java.util.Arrays;

public class Tk85Memory extends AbstractMemory {

    /**
     * Runs the package constructor with extendedRam false and then saves a snapshot, applies the
     * wait states and restores it; subclasses calling the package constructor must do these steps
     * themselves.
     */
    public Tk85Memory(MachineConfig config, int waitStates, int[] buffer) {
        this(config, waitStates, buffer, false);
        this.saveSnapshot();
        this.setWaitStates(waitStates);
        this.restoreSnapshot(true);
    }

    Tk85Memory(MachineConfig config, int waitStates, int[] buffer, boolean extendedRam) {
        super(config, buffer, extendedRam);
        // The two images start at 0x0000 and 0x0800 with sizes 0x0800 and 0x1800, and these add up
        // to the 0x2000-word ROM view in getTable.
        Buffers.loadRom("BIOS[R_85]", this.memory, 0x0000, 0x0800, config.entryNames[10], config.entryOffsets[10]);
        Buffers.loadRom("BIOS[USR0]", this.memory, 0x0800, 0x1800, config.entryNames[1], config.entryOffsets[1]);
    }

    protected final int peek(int add) {
        return this.memory[add];
    }

    protected int fetch(int add) {
        if (add < 0x8000) {
            this.pendingWait += this.romWait;
            return this.memory[add];
        }
        this.pendingWait += this.ramWait;
        return this.memory[add];
    }

    protected int read(int add) {
        if (add < 0x8000) {
            this.pendingWait += this.romWait;
            return this.memory[add];
        }
        this.pendingWait += this.ramWait;
        return this.memory[add];
    }

    /**
     * Keeps only 0x8000-0x83FF; for example, 0x7FFF fails the first test and 0x8400 fails the
     * second, yet both are still charged ramWait.
     */
    protected void write(int add, int i) {
        this.pendingWait += this.ramWait;

        // ROM SPACE?
        if (add < 0x8000) {
            return;
        }

        if (add > 0x83FF) {
            return;
        }

        this.memory[add] = i;
    }

    public final void tick() {
        this.pendingWait += this.ramWait;
    }

    protected final void beginBatch() {
        this.pendingWait += this.ramWait;
    }

    protected final void endBatch() {
    }

    public int[] getSlice(int begin, int len) {
        int[] x = Buffers.allocate(0x0000, 0xFFFF, begin, len);
        System.arraycopy(this.memory, begin, x, 0, len);
        return x;
    }

    /**
     * First column is the view id used by readValues and matchBlock, second is its size in words,
     * in getNames order.
     */
    public int[][] getTable() {
        int[][] buff = {
                {0x0000, 0x10000, 1},
                {0x0002, 0x2000, 1},
                {0x0003, 0x0400, 1}};

        return buff;
    }

    public String[] getNames() {
        String[] x = {
                "TK-85 : Current Map",
                "TK-85 : ROM",
                "TK-85 : RAM"
        };

        return x;
    }

    /**
     * Copies buff.length words from view 2 (base 0x0000) or view 3 (base 0x8000) and returns that
     * base; id 0 copies from 0, and other ids fill with 0xA5 and return 0.
     */
    public int readValues(int[] buff, int id) {
        switch (id) {
            case 0:
                return copyMemory(buff, id == 1);
            case 2:
                System.arraycopy(this.memory, 0x0000, buff, 0, buff.length);
                return 0x0000;
            case 3:
                System.arraycopy(this.memory, 0x8000, buff, 0, buff.length);
                return 0x8000;
            default:
                Arrays.fill(buff, 0xA5);
                return 0x0000;
        }
    }

    protected int copyMemory(int[] buff, boolean direct) {
        System.arraycopy(this.memory, 0x0000, buff, 0, buff.length);
        return 0x0000;
    }

    public void writeValues(int[] buff, int id) {
    }

    /**
     * Writes buff into the array at the view base plus start without the write-range limits, and
     * returns false in every case.
     */
    public boolean matchBlock(int mapIndex, int[] buff, int start, int len) {
        switch (mapIndex) {
            case 0:
                return writeMemory(buff, start, len);
            case 2:
                System.arraycopy(buff, start, this.memory, start, len);
                break;
            case 3:
                System.arraycopy(buff, start, this.memory, start + 0x8000, len);
                break;
        }

        return false;
    }

    protected boolean writeMemory(int[] buff, int begin, int len) {
        System.arraycopy(buff, begin, this.memory, begin, len);
        return false;
    }
}
