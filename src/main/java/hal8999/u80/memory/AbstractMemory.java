/*
 * Holds a 64K memory image in an int array, fills it at construction with ROM data and a power-on
 * pattern, and tracks wait cycles that subclasses add during accesses and callers drain with
 * takeWaitCycles. It keeps an optional snapshot for resets, loads and saves the 1K RAM block at
 * 0x8000 to a file, and builds assemblers on first use to assemble, link and list code for the
 * configured CPU variant.
 */
package hal8999.u80.memory;

import app.t88.EmulatorControl;
import hal8999.assembler.Assembler;
import hal8999.assembler.Opcodes8080;
import hal8999.assembler.Opcodes8085;
import hal8999.emu.asm.Opcodes8085Low;
import hal8999.emu.asm.OpcodesZ80Low;
import hal8999.emu.core.Buffers;
import hal8999.emu.core.Cpu8085;
import hal8999.emu.core.MemoryPort;
import hal8999.emu.core.Z80Cpu;
import hal8999.emu.core.Z80Cpu2;
import app.panel.MachineConfig;
import hal8999.u80.sound.BaseBoard;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * flat 64K memory
 */
public abstract class AbstractMemory extends MemoryPort implements EmulatorControl {

    int[] memory;
    int[] snapshot;
    boolean[] protectMap;
    int ramWait;
    int romWait;

    /**
     * Wait cycles accumulated since the last takeWaitCycles or restoreSnapshot.
     */
    int pendingWait;

    /**
     * 2 for an 8085, 0 for an 8080AF, otherwise 1; it picks the assembler and disassembler
     * classes.
     */
    private int variant;
    private Assembler formatLow, formatHigh;

    /**
     * Returns how many entries fit: count, clipped to what remains before srcEnd, or 0 when that
     * range is empty; copying happens only if both arrays are given, so null arrays just measure.
     * Example: srcPos 10, srcEnd 14, count 8 gives 4.
     */
    static final int copyRange(int[] src, int srcPos, int srcEnd, int[] dst, int dstPos, int count) {
        int valueLength = srcEnd - srcPos;
        if (valueLength <= 0) {
            return 0;
        }
        int copyLen = (srcPos + count <= srcEnd ? count : valueLength);
        if (src != null && dst != null) {
            System.arraycopy(src, srcPos, dst, dstPos, copyLen);
        }
        return copyLen;
    }

    AbstractMemory(MachineConfig config, int[] buffer, boolean extendedRam) {
        this.variant = (config.is8085 ? 0x02 : (config.is8080AF ? 0x00 : 0x01));

        final int cutoff = 0x10000;

        this.memory = buffer;
        Buffers.loadRom(null, buffer, 0x0000, cutoff, config.entryNames[2], config.entryOffsets[2]);

        final int setMask = 0x69;
        final int clrMask = 0x96;
        final int[] randomWeight = {0x55, 0x5a, 0xa5, 0xaa};

        int randOdd = setMask;
        int randEven = clrMask;

        // The inner loop advances index by 0x80 per block, so the outer loop has no step; 512
        // blocks cover the 64K.
        for (int index = 0; index < cutoff; ) {
            int mask;

            // Mask chosen by address bits 8-9.
            int clrBias = (mask = randomWeight[(index & 0x0300) >>> 8]) ^ 0xff;

            // Fill a 128-byte block with the power-on pattern.
            for (int steps = index + 0x0080; index < steps; index += 0x0002) {
                // At address 0 the mask is 0x55: bits of the loaded byte under 0x55 are kept and
                // 0x69 ORed in, while address 1 keeps bits under 0xAA and ORs 0x96. The next block
                // swaps 0x69 and 0x96.
                this.memory[index + 0x0000] = randOdd | (this.memory[index + 0x0000] & mask);
                this.memory[index + 0x0001] = randEven | (this.memory[index + 0x0001] & clrBias);
            }

            // Invert the pattern for the next block.
            randOdd ^= 0xff;
            randEven ^= 0xff;
        }

        Buffers.loadRegion("INIT", buffer, null, config.initStart, config.initEnd);
        // Without extended RAM, protectMap stays null.
        if (!extendedRam) {
            return;
        }

        // R_EX region flags, one per 1K page
        protectMap = new boolean[(cutoff >>> 10)];
        Buffers.loadRegion("R_EX", buffer, protectMap, config.exStart, config.exEnd);
    }

    /**
     * Allocates the 64K copy on the first call, then overwrites it on each later one.
     */
    final void saveSnapshot() {
        if (snapshot == null) {
            this.snapshot = new int[0x10000];
        }
        System.arraycopy(memory, 0, snapshot, 0, 0x10000);
    }

    /**
     * @param fullReset whether the saved snapshot is copied back
     */
    public void restoreSnapshot(boolean fullReset) {
        // A full reset needs saveSnapshot to have run, or snapshot is still null.
        if (fullReset) {
            System.arraycopy(snapshot, 0, memory, 0, 0x10000);
        }
        pendingWait = 0;
    }

    /**
     * Bit 1 set removes the RAM wait and bit 2 set the ROM wait; the ROM wait is ORed with the RAM
     * wait so it is never smaller. Example: options 0x04 gives both 0x40, logged as 1.
     */
    public final void setWaitStates(int options) {
        ramWait = ((options & 0x02) == 0x02 ? 0 : 0x0040);
        romWait = ((options & 0x04) == 0x04 ? 0 : 0x0040);
        romWait |= ramWait;
        Log.info("Memory", "WAIT@ROM=" + (romWait >>> 6) + ", WAIT@RAM=" + (ramWait >>> 6));
    }

    public boolean isReadOnly() {
        return false;
    }

    public EmulatorControl attach(BaseBoard board) {
        return board;
    }

    public final File loadRam(File base) {
        // 1K RAM
        File ram = Log.resolve("RAM(1K)", base);
        // A directory is returned without loading anything.
        if (ram.isDirectory()) {
            return ram;
        }
        Log.info("RAM(1K)", ram);

        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(ram));
            for (int index = 0x8000; index < 0x8400; index++) {
                // read returns -1 at end of file, which masks to 0xFF, so a short file pads the
                // rest of the block with 0xFF.
                memory[index] = input.read() & 0xff;
            }
        } catch (IOException e) {
            Log.error("Memory[TRACE]", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.warn("Memory[TRACE]", e);
                }
            }
        }

        return ram;
    }

    public final File saveRam(File base) {
        // 1K RAM
        File ram = Log.resolve("RAM(1K)", base);
        if (ram.isDirectory()) {
            return ram;
        }
        Log.info("RAM(1K)", ram);

        BufferedOutputStream out = null;
        try {
            // Overwrites the file; write keeps only the low 8 bits of each entry.
            out = new BufferedOutputStream(new FileOutputStream(ram, false));
            for (int index = 0x8000; index < 0x8400; index++) {
                out.write(memory[index]);
            }
        } catch (IOException e) {
            Log.error("RAM(1K)", e);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.warn("RAM(1K)", e);
                }
            }
        }
        return ram;
    }

    public abstract void tick();

    public final int takeWaitCycles() {
        int out = pendingWait;
        pendingWait = 0;
        return out;
    }

    public final int lookupIndex(String region) {
        if (region.startsWith("MAIN=")) {
            return 15;
        }
        return -1;
    }

    @Override
    public final int getScaled(int yIndex, int yLines) {
        return 15;
    }

    @Override
    public final int loadEntry(String filetype, int[] buf, int origin, File source, int format) {
        // Format 7 uses formatLow and 8 uses formatHigh, each built on first use (8085 classes
        // when variant is 2) and shared with parseEntries; other formats return 0.
        switch (format) {
        case 7:
            if (formatLow == null) {
                formatLow = (variant == 0x02 ? new Opcodes8085Low() : new OpcodesZ80Low());
            }
            return formatLow.linkOutput(filetype, buf, origin, source);
        case 8:
            if (formatHigh == null) {
                formatHigh = (variant == 0x02 ? new Opcodes8085() : new Opcodes8080());
            }
            return formatHigh.linkOutput(filetype, buf, origin, source);
        }
        return 0;
    }

    public String getSummary() {
        return null;
    }

    @Override
    public final String formatValues(int[] t, int region, int offset, int length, int format) {
        switch (format) {
        case 7:
            switch (variant) {
            case 0:
                return Z80Cpu2.disassemble(t, region, offset, length);
            case 1:
                return Z80Cpu.disassemble(t, region, offset, length);
            default:
                return Cpu8085.dump(t, region, offset, length);
            }
        case 9:
            // BASIC Memory: line number, then text up to CR
            int end = region + length;
            StringBuffer buffer = new StringBuffer();
            int value;
            boolean token = getSummary() == "2K BASIC Text";
            while (region < end) {
                value = t[region++];
                // A lone trailing byte cannot form a line number, so the listing stops.
                if (region == end) {
                    break;
                }
                if (token) {
                    buffer.append(value << 0x08 | (t[region++])).append(' ');
                } else {
                    buffer.append(value << 0x08 | (t[region++]));
                }
                while (region < end) {
                    // CR ends the line and a following LF adds a newline; other bytes pass through
                    // Log.charTable.
                    if ((value = t[region++]) == 0x0d) {
                        buffer.append((char) value);
                        if (region != end && t[region] == 0x0a) {
                            buffer.append("\n");
                            region++;
                        }
                        break;
                    }
                    buffer.append(Log.charTable[value & 0xff]);
                }
            }
            return buffer.toString();
        }
        return null;
    }

    public final int parseEntries(int[] buf, String source, int format) {
        switch (format) {
        case 7:
            if (formatLow == null) {
                formatLow = (variant == 0x02 ? new Opcodes8085Low() : new OpcodesZ80Low());
            }
            // Assembles at origin 0 into buf with the same cached assembler that loadEntry uses.
            return formatLow.assemble(buf, source, 0);
        case 8:
            if (formatHigh == null) {
                formatHigh = (variant == 0x02 ? new Opcodes8085() : new Opcodes8080());
            }
            return formatHigh.assemble(buf, source, 0);
        }
        return 0;
    }

}
