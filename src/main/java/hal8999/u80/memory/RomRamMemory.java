/*
 * Models ROM below 0x8000 and RAM above, with addresses folded by a mask so 1K of each repeats
 * across its half. Accesses add wait cycles and switch the interrupt config on or off, and fetch
 * records the last fetched byte so an absent user ROM can be filled from the LED channel. The bank
 * methods expose a mirrored 64K view, the 1K ROM and the 1K RAM.
 */
package hal8999.u80.memory;

import app.t88.Channel;
import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.Config;
import hal8999.util.Log;

import java.util.Arrays;

/**
 * 64KB ROM/RAM Mixed
 */
public class RomRamMemory extends AbstractMemory {

    public RomRamMemory(MachineConfig config, int waitStates, int[] buffer, Channel ledChannel, Config interrupts) {
        this(config, waitStates, buffer, ledChannel, interrupts, false);

        // The snapshot is taken of the freshly loaded image before the mask is set; restoring it
        // then clears any wait charged so far.
        saveSnapshot();
        // 0x83FF folds 0x8400 onto 0x8000 and 0x0400 onto 0x0000, so RAM and ROM each mirror every
        // 1K.
        addrMask = 0x83ff;
        setWaitStates(waitStates);
        restoreSnapshot(true);
    }

    RomRamMemory(MachineConfig config, int waitStates, int[] buffer, Channel ledChannel, Config interrupts, boolean extendedRam) {
        super(config, buffer, extendedRam);

        this.ledChannel = ledChannel;
        this.interrupts = interrupts;

        Buffers.loadRom("BIOS[R_80]", memory, 0x0000, 0x0300, config.entryNames[0], config.entryOffsets[0]);

        userRomMissing = (config.entryNames[1] == null);
        if (userRomMissing) {
            Log.info("bank[USR0]", "* G H O S T *");
            return;
        }

        Buffers.loadRom("BIOS[USR0]", memory, 0x0300, 0x0100, config.entryNames[1], config.entryOffsets[1]);
    }

    Channel ledChannel;
    Config interrupts;
    boolean userRomMissing;
    private int addrMask;
    int lastData;

    @Override
    public void restoreSnapshot(boolean fullReset) {
        if (fullReset) {
            System.arraycopy(snapshot, 0, memory, 0, 0x10000);
        }
        pendingWait = 0;
    }

    @Override
    protected final int peek(int addr) {
        return 0x00;
    }

    @Override
    protected int fetch(int addr) {
        interrupts.disable();
        if (addr < 0x8000) {
            // M1 ROM
            pendingWait += romWait;
            return (lastData = memory[addr & addrMask]);
        }
        // M1 RAM
        pendingWait += ramWait;
        return (lastData = memory[addr & addrMask]);
    }

    @Override
    protected int read(int addr) {
        interrupts.enable();
        if (addr < 0x8000) {
            // ROM
            pendingWait += romWait;
            // Example: 0x0700 masks to 0x0300, so it also falls in the absent user ROM slot.
            if (((addr &= addrMask) >= 0x0300) && (addr < 0x0400) && userRomMissing) {
                // Missing user ROM: value comes from the LED channel
                return (memory[addr] = ledChannel.pickValue(lastData));
            }
            return memory[addr];
        }
        // RAM
        pendingWait += ramWait;
        return memory[addr & addrMask];
    }

    @Override
    protected void write(int addr, int data) {
        interrupts.enable();
        pendingWait += ramWait;
        // The address is tested before masking; writes below 0x8000 are dropped but still charged
        // RAM wait.
        if (addr < 0x8000) {
            // ROM
            return;
        }
        // RAM
        memory[addr & addrMask] = data;
    }

    /**
     * The mappers call this on each port access, charging one RAM wait.
     */
    @Override
    public final void tick() {
        interrupts.enable();
        pendingWait += ramWait;
    }

    @Override
    protected final void beginBatch() {
        interrupts.disable();
        pendingWait += ramWait;
    }

    @Override
    protected final void endBatch() {
        interrupts.enable();
    }

    /**
     * Reads through the mask, so a slice starting at 0x8400 returns the RAM at 0x8000.
     */
    public int[] getSlice(int offset, int count) {
        int[] page = Buffers.allocate(0x0000, 0xffff, offset, count);

        // Wrap
        int index = 0, rlen = page.length + offset;
        for (; offset < rlen; offset++) {
            page[index++] = memory[offset & addrMask];
        }
        return page;
    }

    public String[] getNames() {
        return new String[] {
                "TK-80 : Current Map", "TK-80 : ROM", "TK-80 : RAM"
        };
    }

    public int[][] getTable() {
        return new int[][] {
                {0, 65536, 1}, {2, 1024, 1}, {3, 1024, 1}
        };
    }

    @Override
    public int readValues(int[] t, int bank) {
        // Returns the base address of the copied data: 0x8000 for RAM, otherwise 0; an unknown
        // bank is filled with 0xA5.
        switch (bank) {
        case 0:
            return copyCurrentMap(t, bank == 1);
        case 2:
            System.arraycopy(memory, 0, t, 0, t.length);
            break;
        case 3:
            System.arraycopy(memory, 0x8000, t, 0, t.length);
            return 0x8000;
        default:
            Arrays.fill(t, 0xa5);
            break;
        }
        return 0x0000;
    }

    /**
     * t must hold 64K: each 1K of the lower half repeats ROM 0x0000-0x03FF and each 1K of the
     * upper half RAM 0x8000-0x83FF.
     */
    protected int copyCurrentMap(int[] t, boolean ignore) {
        for (int index = 0x0000; index < 0x8000; index += 0x0400) {
            System.arraycopy(memory, 0x0000, t, index, 0x0400);
        }
        for (int index = 0x8000; index < 0x10000; index += 0x0400) {
            System.arraycopy(memory, 0x8000, t, index, 0x0400);
        }
        return 0x0000;
    }

    @Override
    public void writeValues(int[] t, int bank) {
        // Bank 0 places ROM and RAM at their own addresses and -1 on every mirror, which
        // writeRange then skips.
        switch (bank) {
        case 0:
            System.arraycopy(memory, 0x0000, t, 0, 0x0400);
            Arrays.fill(t, 0x0400, 0x8000, -1);
            System.arraycopy(memory, 0x8000, t, 0x8000, 0x0400);
            Arrays.fill(t, 0x8400, 0x10000, -1);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean matchBlock(int bank, int[] src, int off, int size) {
        // Only bank 0 returns true; banks 2 and 3 copy straight into ROM at off and RAM at 0x8000
        // plus off.
        switch (bank) {
        case 0:
            return writeRange(src, off, size, bank == 1);
        case 2:
            System.arraycopy(src, off, memory, off, size);
            break;
        case 3:
            System.arraycopy(src, off, memory, off + 0x8000, size);
            break;
        }
        return false;
    }

    /**
     * Negative entries are skipped and others written through the mask, so a later mirror wins:
     * t[0x8000]=1 and t[0x8400]=2 leave 2 in RAM. t is then overwritten with the mirrored view.
     */
    boolean writeRange(int[] t, int offset, int count, boolean ignore) {
        int value, rlen = offset + count;
        for (; offset < rlen; offset++) {
            if ((value = t[offset]) < 0) {
                continue;
            }
            memory[offset & addrMask] = value;
        }
        copyCurrentMap(t, ignore);
        return true;
    }

}
