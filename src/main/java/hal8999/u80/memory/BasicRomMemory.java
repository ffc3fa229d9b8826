/*
 * Models a 65536-cell address space with ROM, user RAM, screen cells and a memory-mapped I/O
 * window. fetch and read decode by 1 KB page: pages 0-31 charge romWait and pages 32-63 charge
 * ramWait. Page 31 splits into the I/O window at 31744-32255 (0x7C00-0x7DFF), wired to the
 * keyInputs ports and to romSwitch's soundPpi, usart and screenPpi, and the screen cells from
 * 32256 upward. Port reads are stored into memory before being returned, while writes to the
 * window are recorded in shadowMemory before reaching the device. As a result, the viewer maps
 * "I/O (Read)" and "I/O (Write)" show the last value in each direction. A full restoreSnapshot
 * clears the shadow and calls romSwitch.selectBasic again.
 */
package hal8999.u80.memory;

import app.t88.EmulatorControl;
import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.BasicRomSwitch;
import hal8999.keyboard.KeyInputs;
import hal8999.u80.display.BasicStationScreen;
import hal8999.u80.sound.BaseBoard;

import java.util.Arrays;

public final class BasicRomMemory extends Tk85Memory {
    /**
     * Loads the ROM images and provides the soundPpi, screenPpi and usart objects decoded in the
     * I/O window, plus selectBasic and toggleBasic.
     */
    private BasicRomSwitch romSwitch;
    /**
     * Obtained once from romSwitch.screenControl in the constructor; serves every read and write
     * from 32256 to 32767.
     */
    private BasicStationScreen screen;
    /**
     * Its forwardInput ports occupy 31744-31747 and its routeInput ports occupy 31748-31751.
     */
    private KeyInputs keyInputs;
    // Last values written to the I/O window (0x7C00-0x7DFF)
    private int[] shadowMemory;

    /**
     * loadRoms runs first, so the fill below overwrites any value loadRoms left in 31744-32255.
     */
    public BasicRomMemory(MachineConfig config, int waitStates, int[] image, KeyInputs keyInputs, BasicRomSwitch romSwitch) {
        super(config, waitStates, image, true);
        this.keyInputs = keyInputs;
        this.romSwitch = romSwitch;
        romSwitch.loadRoms(config, this.memory);
        this.screen = romSwitch.screenControl.getScreen();
        // A new int array is all zeros, so the write view starts at 0 in every cell.
        this.shadowMemory = new int[65536];
        // Presets all 512 window cells to 255 before the snapshot is taken. write never stores
        // into memory in this window, so a cell without a port handler, such as 31752, reads 255
        // unless something else writes memory there.
        for (int address = 31744; address < 32256; ++address) {
            this.memory[address] = 255;
        }
        this.saveSnapshot();
        this.setWaitStates(waitStates);
        this.restoreSnapshot(true);
    }

    /**
     * Always runs the parent restore first. Only a full reset also zeroes shadowMemory and passes
     * memory and the snapshot to romSwitch.selectBasic; a partial restore keeps the last values
     * written to the I/O window.
     */
    public final void restoreSnapshot(boolean fullReset) {
        super.restoreSnapshot(fullReset);
        if (fullReset) {
            Arrays.fill(this.shadowMemory, 0);
            this.romSwitch.selectBasic(this.memory, this.snapshot);
        }
    }

    /**
     * Returns the boolean that romSwitch.toggleBasic gives after receiving memory and the
     * snapshot.
     */
    public final boolean isReadOnly() {
        return this.romSwitch.toggleBasic(this.memory, this.snapshot);
    }

    /**
     * Points keyInputs at the board and lets romSwitch attach its ports to it, then returns the
     * same board typed as EmulatorControl.
     */
    public final EmulatorControl attach(BaseBoard board) {
        this.keyInputs.setTarget(board);
        this.romSwitch.attachPorts(board);
        return board;
    }

    /**
     * Each 1 KB page (address >>> 10) has its own case; pages 0-30 are plain reads of memory
     * charged romWait. For example, 0x7DF9 = 32249 is page 31 and below 32256, so it returns
     * usart.getStatus() after storing that value in memory[32249].
     */
    protected final int fetch(int address) {
        switch (address >>> 10) {
            case 0: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 1: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 2: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 3: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 4: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 5: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 6: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 7: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 8: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 9: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 10: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 11: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 12: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 13: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 14: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 15: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 16: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 17: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 18: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 19: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 20: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 21: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 22: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 23: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 24: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 25: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 26: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 27: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 28: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 29: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 30: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            // Page 31 (31744-32767) is charged romWait for both the I/O window and the screen
            // cells.
            case 31: {
                this.pendingWait += this.romWait;
                // 32256-32767 (0x7E00-0x7FFF) belongs to the screen, and its read result is not
                // copied into memory.
                if (address >= 32256) {
                    return this.screen.read(address);
                }
                // Each port read assigns its result into memory before returning it, so readValues
                // map 7 shows the last value read from that port.
                switch(address) {
                    // 31744-31746 are forwardInput ports A, B and C.
                    case 31744: {
                        return this.memory[address] = this.keyInputs.forwardInput.readPortA();
                    }
                    case 31745: {
                        return this.memory[address] = this.keyInputs.forwardInput.readPortB();
                    }
                    case 31746: {
                        return this.memory[address] = this.keyInputs.forwardInput.readPortC();
                    }
                    // The fourth cell of each four-cell group calls no device on read and returns
                    // what memory holds; writes to that cell go to shadowMemory, not memory.
                    case 31747: {
                        return this.memory[address];
                    }
                    // 31748-31750 are routeInput ports A, B and C.
                    case 31748: {
                        return this.memory[address] = this.keyInputs.routeInput.readPortA();
                    }
                    case 31749: {
                        return this.memory[address] = this.keyInputs.routeInput.readPortB();
                    }
                    case 31750: {
                        return this.memory[address] = this.keyInputs.routeInput.readPortC();
                    }
                    case 31751: {
                        return this.memory[address];
                    }
                    // 32240-32242 are soundPpi ports A, B and C, and 32243 is the cell that takes
                    // its control word on write.
                    case 32240: {
                        return this.memory[address] = this.romSwitch.soundPpi.readPortA();
                    }
                    case 32241: {
                        return this.memory[address] = this.romSwitch.soundPpi.readPortB();
                    }
                    case 32242: {
                        return this.memory[address] = this.romSwitch.soundPpi.readPortC();
                    }
                    case 32243: {
                        return this.memory[address];
                    }
                    // 32248 reads usart data and 32249 reads its status; 32250 and 32251 have no
                    // device and return memory.
                    case 32248: {
                        return this.memory[address] = this.romSwitch.usart.readData();
                    }
                    case 32249: {
                        return this.memory[address] = this.romSwitch.usart.getStatus();
                    }
                    case 32250: {
                        return this.memory[address];
                    }
                    case 32251: {
                        return this.memory[address];
                    }
                    // 32252-32254 are screenPpi ports A, B and C.
                    case 32252: {
                        return this.memory[address] = this.romSwitch.screenPpi.readPortA();
                    }
                    case 32253: {
                        return this.memory[address] = this.romSwitch.screenPpi.readPortB();
                    }
                    case 32254: {
                        return this.memory[address] = this.romSwitch.screenPpi.readPortC();
                    }
                    case 32255: {
                        return this.memory[address];
                    }
                }
                // Any other window cell, such as 31760, returns memory, which the constructor
                // preset to 255.
                return this.memory[address];
            }
            // Pages 32-63 (0x8000-0xFFFF), including the write-dropping range from 0xD000, are
            // charged ramWait on read.
            case 32: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 33: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 34: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 35: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 36: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 37: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 38: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 39: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 40: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 41: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 42: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 43: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 44: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 45: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 46: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 47: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 48: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 49: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 50: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 51: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 52: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 53: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 54: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 55: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 56: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 57: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 58: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 59: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 60: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 61: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 62: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 63: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
        }
        // Reached only when address >>> 10 exceeds 63, that is, for addresses outside 0-65535,
        // negative ones included.
        return this.memory[address];
    }

    /**
     * Decodes exactly as fetch does, page for page, including storing port results into memory, so
     * any change to the I/O map has to be made in both methods.
     */
    protected final int read(int address) {
        switch (address >>> 10) {
            case 0: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 1: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 2: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 3: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 4: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 5: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 6: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 7: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 8: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 9: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 10: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 11: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 12: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 13: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 14: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 15: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 16: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 17: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 18: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 19: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 20: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 21: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 22: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 23: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 24: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 25: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 26: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 27: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 28: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 29: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            case 30: {
                this.pendingWait += this.romWait;
                return this.memory[address];
            }
            // Same split as in fetch: screen cells from 32256, ports and plain window cells below.
            case 31: {
                this.pendingWait += this.romWait;
                if (address >= 32256) {
                    return this.screen.read(address);
                }
                switch(address) {
                    case 31744: {
                        return this.memory[address] = this.keyInputs.forwardInput.readPortA();
                    }
                    case 31745: {
                        return this.memory[address] = this.keyInputs.forwardInput.readPortB();
                    }
                    case 31746: {
                        return this.memory[address] = this.keyInputs.forwardInput.readPortC();
                    }
                    case 31747: {
                        return this.memory[address];
                    }
                    case 31748: {
                        return this.memory[address] = this.keyInputs.routeInput.readPortA();
                    }
                    case 31749: {
                        return this.memory[address] = this.keyInputs.routeInput.readPortB();
                    }
                    case 31750: {
                        return this.memory[address] = this.keyInputs.routeInput.readPortC();
                    }
                    case 31751: {
                        return this.memory[address];
                    }
                    case 32240: {
                        return this.memory[address] = this.romSwitch.soundPpi.readPortA();
                    }
                    case 32241: {
                        return this.memory[address] = this.romSwitch.soundPpi.readPortB();
                    }
                    case 32242: {
                        return this.memory[address] = this.romSwitch.soundPpi.readPortC();
                    }
                    case 32243: {
                        return this.memory[address];
                    }
                    case 32248: {
                        return this.memory[address] = this.romSwitch.usart.readData();
                    }
                    case 32249: {
                        return this.memory[address] = this.romSwitch.usart.getStatus();
                    }
                    case 32250: {
                        return this.memory[address];
                    }
                    case 32251: {
                        return this.memory[address];
                    }
                    case 32252: {
                        return this.memory[address] = this.romSwitch.screenPpi.readPortA();
                    }
                    case 32253: {
                        return this.memory[address] = this.romSwitch.screenPpi.readPortB();
                    }
                    case 32254: {
                        return this.memory[address] = this.romSwitch.screenPpi.readPortC();
                    }
                    case 32255: {
                        return this.memory[address];
                    }
                }
                return this.memory[address];
            }
            case 32: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 33: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 34: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 35: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 36: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 37: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 38: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 39: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 40: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 41: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 42: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 43: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 44: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 45: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 46: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 47: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 48: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 49: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 50: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 51: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 52: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 53: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 54: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 55: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 56: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 57: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 58: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 59: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 60: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 61: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 62: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
            case 63: {
                this.pendingWait += this.ramWait;
                return this.memory[address];
            }
        }
        return this.memory[address];
    }

    /**
     * Every write is charged ramWait first, whichever branch then handles it. Pages 0-7
     * (0x0000-0x1FFF) and 52-63 (0xD000-0xFFFF) are discarded. Pages 8-30 and 40-51 are discarded
     * only when protectMap is true for that page. Pages 32-39 are always stored. For example,
     * write(0x9000, v) falls on page 36 and is stored without any protectMap check.
     */
    protected final void write(int address, int data) {
        this.pendingWait += this.ramWait;
        int page = address >>> 10;
        switch(page) {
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
            // Pages 8-30 cover 0x2000-0x7BFF; protectMap is indexed by the same page number the
            // switch uses.
            case 8: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 9: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 10: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 11: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 12: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 13: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 14: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 15: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 16: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 17: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 18: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 19: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 20: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 21: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 22: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 23: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 24: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 25: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 26: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 27: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 28: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 29: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 30: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            // Page 31 never writes memory: screen cells go to screen.writeByte, and window cells
            // go only to shadowMemory and the devices.
            case 31: {
                if (address >= 32256) {
                    this.screen.writeByte(address, data);
                    return;
                }
                // Each port write first records the value in shadowMemory at its own address and
                // then calls the device, so the I/O (Write) view reflects the value whatever the
                // device does with it.
                switch(address) {
                    case 31744: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.forwardInput.writePortA(data);
                        return;
                    }
                    case 31745: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.forwardInput.writePortB(data);
                        return;
                    }
                    case 31746: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.forwardInput.writePortC(data);
                        return;
                    }
                    // The fourth cell of each group goes to writeControlWord: 31747 for
                    // forwardInput and 31751 for routeInput.
                    case 31747: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.forwardInput.writeControlWord(data);
                        return;
                    }
                    case 31748: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.routeInput.writePortA(data);
                        return;
                    }
                    case 31749: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.routeInput.writePortB(data);
                        return;
                    }
                    case 31750: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.routeInput.writePortC(data);
                        return;
                    }
                    case 31751: {
                        this.shadowMemory[address] = data;
                        this.keyInputs.routeInput.writeControlWord(data);
                        return;
                    }
                    case 32240: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.soundPpi.writePortA(data);
                        return;
                    }
                    case 32241: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.soundPpi.writePortB(data);
                        return;
                    }
                    case 32242: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.soundPpi.writePortC(data);
                        return;
                    }
                    case 32243: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.soundPpi.writeControlWord(data);
                        return;
                    }
                    // 32248 sends data and 32249 sends control to usart; 32250 and 32251 are only
                    // recorded in shadowMemory.
                    case 32248: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.usart.writeData(data);
                        return;
                    }
                    case 32249: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.usart.writeControl(data);
                        return;
                    }
                    case 32250: {
                        this.shadowMemory[address] = data;
                        return;
                    }
                    case 32251: {
                        this.shadowMemory[address] = data;
                        return;
                    }
                    case 32252: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.screenPpi.writePortA(data);
                        return;
                    }
                    case 32253: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.screenPpi.writePortB(data);
                        return;
                    }
                    case 32254: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.screenPpi.writePortC(data);
                        return;
                    }
                    case 32255: {
                        this.shadowMemory[address] = data;
                        this.romSwitch.screenPpi.writeControlWord(data);
                        return;
                    }
                }
                // Window cells with no device, for example 31800, are kept in shadowMemory only.
                this.shadowMemory[address] = data;
                return;
            }
            // Pages 32-39 (0x8000-0x9FFF) are stored with no protectMap check.
            case 32: {
                this.memory[address] = data;
                return;
            }
            case 33: {
                this.memory[address] = data;
                return;
            }
            case 34: {
                this.memory[address] = data;
                return;
            }
            case 35: {
                this.memory[address] = data;
                return;
            }
            case 36: {
                this.memory[address] = data;
                return;
            }
            case 37: {
                this.memory[address] = data;
                return;
            }
            case 38: {
                this.memory[address] = data;
                return;
            }
            case 39: {
                this.memory[address] = data;
                return;
            }
            // Pages 40-51 (0xA000-0xCFFF) obey protectMap in the same way as pages 8-30.
            case 40: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 41: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 42: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 43: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 44: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 45: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 46: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 47: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 48: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 49: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 50: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            case 51: {
                if (this.protectMap[page]) return;
                this.memory[address] = data;
                return;
            }
            // Pages 52-63 (0xD000-0xFFFF) are the range shown by map 10, and every CPU write there
            // is dropped.
            case 52: {
                return;
            }
            case 53: {
                return;
            }
            case 54: {
                return;
            }
            case 55: {
                return;
            }
            case 56: {
                return;
            }
            case 57: {
                return;
            }
            case 58: {
                return;
            }
            case 59: {
                return;
            }
            case 60: {
                return;
            }
            case 61: {
                return;
            }
            case 62: {
                return;
            }
            case 63: {
                return;
            }
        }
    }

    /**
     * Copies length cells of memory from start. Window cells come out as the last values read, not
     * those written, and arraycopy throws IndexOutOfBoundsException past the end of either array.
     */
    public final int[] getSlice(int start, int length) {
        int[] buffer = Buffers.allocate(0, 65535, start, length);
        System.arraycopy(this.memory, start, buffer, 0, length);
        return buffer;
    }

    /**
     * Rows line up one to one with getNames; the first number is the map index that readValues and
     * matchBlock handle, and the second is its cell count. For example, row 4, {7, 512, 1}, is
     * "I/O (Read)", and readValues case 7 copies 512 cells from 31744. Row 3, {4, 23552, 1}, spans
     * 8192 to 31743.
     */
    public final int[][] getTable() {
        return new int[][] { { 0, 65536, 1 }, { 1, 65536, 1 }, { 2, 8192, 1 }, { 4, 23552, 1 }, { 7, 512, 1 }, { 8, 512, 1 }, { 6, 512, 1 }, { 3, 1024, 1 }, { 9, 7168, 1 }, { 5, 12288, 1 }, { 10, 12288, 1 }};
    }

    public final String[] getNames() {
        return new String[] { "COMPO BS: Current Map (Read)", "COMPO BS: Current Map (Write)", "TK-85   : ROM (0x0000-0x1FFF)", "(user)  : *** (0x2000-0x7BFF)", "TK-80BS : I/O (Read)", "TK-80BS : I/O (Write)", "TK-80BS : VRAM", "(user)  : *** (0x8000-0x83FF)", "TK-80BS : RAM (0x8400-0x9FFF)", "(user)  : *** (0xA000-0xCFFF)", "TK-80BS : ROM (0xD000-0xFFFF)" };
    }

    /**
     * Copies dest.length cells of the chosen view and returns the address matching dest[0]. An
     * index outside 0-10 fills dest with 165 and returns 0.
     */
    public final int readValues(int[] dest, int mapIndex) {
        switch (mapIndex) {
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
                System.arraycopy(this.memory, 40960, dest, 0, dest.length);
                return 40960;
            }
            case 6: {
                System.arraycopy(this.memory, 32256, dest, 0, dest.length);
                return 32256;
            }
            // Map 7 shows memory at the window: the last value each port returned, or the
            // constructor's 255 where nothing has been read.
            case 7: {
                System.arraycopy(this.memory, 31744, dest, 0, dest.length);
                return 31744;
            }
            // Map 8 reads the shadow copy, so each window cell shows the last value written, or 0
            // if nothing has been written since allocation or the last full reset.
            case 8: {
                System.arraycopy(this.shadowMemory, 31744, dest, 0, dest.length);
                return 31744;
            }
            case 9: {
                System.arraycopy(this.memory, 33792, dest, 0, dest.length);
                return 33792;
            }
            case 10: {
                System.arraycopy(this.memory, 53248, dest, 0, dest.length);
                return 53248;
            }
            // Map 0 passes false and map 1 passes true, so only map 1 overlays the written values
            // of the I/O window.
            case 0: {
                return this.copyMemory(dest, mapIndex == 1);
            }
            case 1: {
                return this.copyMemory(dest, mapIndex == 1);
            }
        }
        Arrays.fill(dest, 165);
        return 0;
    }

    /**
     * With withWrites, the 512 window cells from 31744 are replaced by shadowMemory, so the dump
     * shows written values there instead of last reads. In that case dest must hold at least 32256
     * cells, or arraycopy throws.
     */
    protected final int copyMemory(int[] dest, boolean withWrites) {
        System.arraycopy(this.memory, 0, dest, 0, dest.length);
        if (withWrites) {
            System.arraycopy(this.shadowMemory, 31744, dest, 31744, 512);
        }
        return 0;
    }

    public final void writeValues(int[] values, int mapType) {
    }

    /**
     * Writes edited cells back directly, without write() or protectMap. src is indexed like the
     * view, so each cell lands at the view's base plus offset; for example, mapType 9 with offset
     * 0 stores from 33792. Every branch returns false.
     */
    public final boolean matchBlock(int mapType, int[] src, int offset, int count) {
        switch (mapType) {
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
                System.arraycopy(src, offset, this.memory, offset + 40960, count);
                return false;
            }
            case 6: {
                System.arraycopy(src, offset, this.memory, offset + 32256, count);
                return false;
            }
            // Maps 7 and 8 take no edits, since their contents come from device reads and writes.
            case 7: {
                return false;
            }
            case 8: {
                return false;
            }
            case 9: {
                System.arraycopy(src, offset, this.memory, offset + 33792, count);
                return false;
            }
            case 10: {
                System.arraycopy(src, offset, this.memory, offset + 53248, count);
                return false;
            }
            // Whole-map edits go through writeMemory, which steps over the I/O window.
            case 0: {
                return this.writeMemory(src, offset, count);
            }
            case 1: {
                return this.writeMemory(src, offset, count);
            }
        }
        return false;
    }

    /**
     * Copies source into memory at identical addresses in up to three segments: below 31744, the
     * window up to 32256, and the rest. Each segment's count from copyRange is subtracted from
     * remaining and added to address, and the method returns as soon as remaining reaches zero.
     * When copyRange returns the cells up to its limit, offset 31700 with count 1000 copies 44
     * cells, passes 512, then copies 444 from 32256.
     */
    protected final boolean writeMemory(int[] source, int offset, int count) {
        int written;
        int address = offset;
        int remaining = count;
        if (address < 31744) {
            written = this.copyRange(source, address, 31744, this.memory, address, remaining);
            remaining -= written;
            if (remaining == 0) {
                return false;
            }
            address += written;
        }
        // The I/O window is skipped, not written
        if (address < 32256) {
            // Both arrays are null here; only the returned count is used, to move address past the
            // window.
            written = this.copyRange(null, address, 32256, null, address, remaining);
            remaining -= written;
            if (remaining == 0) {
                return false;
            }
            address += written;
        }
        // The tail from address to the end of the request goes straight into memory, including
        // screen cells and the pages that write() drops.
        System.arraycopy(source, address, this.memory, address, remaining);
        return false;
    }

    public final String getSummary() {
        return "LEVEL-1 BASIC Text";
    }
}
