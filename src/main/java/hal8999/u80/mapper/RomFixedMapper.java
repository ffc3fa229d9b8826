/*
 * Maps I/O port reads and writes onto a PPI controller built with this mapper as its host,
 * answering its callbacks from the key matrix, joystick hook and board, and driving an interrupt
 * level through Config. Addresses are matched exactly at 0xF8-0xFB, so nothing mirrors. Each
 * access ticks memory first to charge wait time.
 */
package hal8999.u80.mapper;

import hal8999.ppi.PpiController;
import hal8999.keyboard.Config;
import hal8999.keyboard.KeyMatrix;
import hal8999.keyboard.NecKeyboard;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.display.DisplayDevice;
import hal8999.u80.memory.AbstractMemory;

/**
 * Port mapper with the PPI at ports F8h-FBh.
 */
public final class RomFixedMapper extends AbstractMapperPort {

    private AbstractMemory memory;
    private KeyMatrix keyMatrix;
    private Config interrupts;
    private DisplayDevice display;
    private PpiController ports;

    // Optional device.
    private BsCa01Screen colorScreen;

    public RomFixedMapper(AbstractMemory memory, KeyMatrix keyMatrix, Config interrupts) {
        this(memory, keyMatrix, interrupts, null, null);
    }

    public RomFixedMapper(AbstractMemory memory, NecKeyboard keyboard, Config interrupts) {
        // ports exists only once the chained constructor returns, so the keyboard is given it
        // afterwards.
        this(memory, keyboard, interrupts, null, null);
        keyboard.setHostState(this.ports);
    }

    public RomFixedMapper(AbstractMemory memory, KeyMatrix keyMatrix, Config interrupts, BsCa01Screen colorScreen) {
        this(memory, keyMatrix, interrupts, null, colorScreen);
    }

    /** base ctor */
    private RomFixedMapper(AbstractMemory memory, KeyMatrix keyMatrix, Config interrupts, DisplayDevice display, BsCa01Screen colorScreen) {
        this.colorScreen = colorScreen;
        this.display = null;

        this.memory = memory;
        this.keyMatrix = keyMatrix;
        this.interrupts = interrupts;
        this.ports = new PpiController(this, null);
    }

    public final void reset() {
        ports.reset();
    }

    @Override
    protected final int read(int addr) {
        memory.tick();
        // The full address is compared: 0xF8-0xFA read ports A-C, and 0xFB, the control word,
        // reads 0xff like any other address.
        switch (addr) {
        case 0xf8:
            return ports.readPortA();
        case 0xf9:
            return ports.readPortB();
        case 0xfa:
            return ports.readPortC();
        default:
            return 0xff;
        }
    }

    @Override
    protected final void write(int addr, int data) {
        memory.tick();
        switch (addr) {
        case 0xf8:
            ports.writePortA(data);
            break;
        case 0xf9:
            ports.writePortB(data);
            break;
        case 0xfa:
            ports.writePortC(data);
            break;
        case 0xfb:
            ports.writeControlWord(data);
            break;
        }
    }

    /**
     * The bank number is unused; the interrupt level is dropped and any screen present is reset.
     */
    public final void setBank(int bank) {
        interrupts.setLevel(false);
        if (display != null) {
            display.setMode(0);
        }
        if (colorScreen != null) {
            colorScreen.setColorSelect(8, 0);
        }
    }


    public final int getWidth() {
        return keyMatrix.scanRows();
    }

    public final int getHeight() {
        int row = keyMatrix.readData();
        if (portHook != null) {
            row = portHook.applyFire(row);
        }
        return board.readStatus(row);
    }

    /**
     * Joystick directions are ORed over the key status, keeping bits set by either.
     */
    public final int getDepth() {
        int portC = keyMatrix.getStatus2();
        if (portHook != null) {
            portC |= portHook.readDirections();
        }
        return portC;
    }

    public final void setPage(int data) {
    }

    public final void setCursor2(int data) {
        board.writePort(data);
        if (display != null) {
            display.setMode(data);
        }
        if (portHook != null) {
            portHook.setThreshold(data);
        }
    }

    /**
     * With the upper nibble of inputMask clear, bit 7 of value sets the interrupt level and value
     * picks the key row; with the lower nibble clear, value goes to the colour screen. Example:
     * value 0x80 with mask 0x00 raises the level, selects row 0x80 and updates the screen.
     */
    public final void setWindow(int value, int inputMask) {
        board.writePortMasked(value, inputMask);
        if ((inputMask & 0xf0) == 0) {
            interrupts.setLevel((value & 0x80) == 0x80);
            keyMatrix.setRowSelect(value);
        }
        if ((inputMask & 0x0f) == 0 && colorScreen != null) {
            colorScreen.setColorSelect(8, value);
        }
    }

}
