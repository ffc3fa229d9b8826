/*
 * Maps I/O port reads and writes onto a PPI controller built with this mapper as its host, and
 * answers the port-side callbacks from the key matrix, joystick hook, board, LED channel and
 * whichever optional display or colour screen the constructor received. Each access ticks memory
 * first so it is charged wait time, then decodes the low three address bits. getHeight, setCursor2
 * and setWindow use the board without a null check, so attach must run first.
 */
package hal8999.u80.mapper;

import app.t88.Channel;
import hal8999.ppi.PpiController;
import hal8999.keyboard.KeyMatrix;
import hal8999.keyboard.NecKeyboard;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.display.DisplayDevice;
import hal8999.u80.memory.AbstractMemory;

/**
 * Port mapper with the PPI at ports 0-3, the LED channel and optional devices.
 */
public final class ExtendedMemoryMapper extends AbstractMapperPort {

    private AbstractMemory memory;
    private KeyMatrix keyMatrix;
    private Channel ledChannel;
    private PpiController ports;

    // Optional devices.
    private DisplayDevice display;
    private BsCa01Screen colorScreen;

    public ExtendedMemoryMapper(AbstractMemory memory, KeyMatrix keyMatrix, Channel ledChannel) {
        this(memory, keyMatrix, ledChannel, null, null);
    }

    /**
     * The keyboard is handed the PPI only after the chained constructor has built it; before that
     * ports is still null.
     */
    public ExtendedMemoryMapper(AbstractMemory memory, NecKeyboard keyboard, Channel ledChannel) {
        this(memory, keyboard, ledChannel, null, null);
        keyboard.setHostState(this.ports);
    }

    public ExtendedMemoryMapper(AbstractMemory memory, KeyMatrix keyMatrix, Channel ledChannel, DisplayDevice display) {
        this(memory, keyMatrix, ledChannel, display, null);
    }

    public ExtendedMemoryMapper(AbstractMemory memory, KeyMatrix keyMatrix, Channel ledChannel, BsCa01Screen colorScreen) {
        this(memory, keyMatrix, ledChannel, null, colorScreen);
    }

    /** base ctor */
    private ExtendedMemoryMapper(AbstractMemory memory, KeyMatrix keyMatrix, Channel ledChannel, DisplayDevice display, BsCa01Screen colorScreen) {
        // The public constructors set at most one of display and colorScreen; every use checks for
        // null.
        this.display = display;
        this.colorScreen = colorScreen;

        this.memory = memory;
        this.keyMatrix = keyMatrix;
        this.ledChannel = ledChannel;
        this.ports = new PpiController(this, null);
    }

    public final void reset() {
        ports.reset();
    }

    @Override
    protected final int read(int addr) {
        memory.tick();
        // Bit 2 clear selects the PPI and bits 0-1 the register; higher bits are ignored, so 0x08
        // mirrors port A and 0x06 reads 0xff.
        if ((addr & 0x04) == 0) {
            switch (addr & 0x03) {
            case 0:
                return ports.readPortA();
            case 1:
                return ports.readPortB();
            case 2:
                return ports.readPortC();
            default:
                return 0xff;
            }
        }
        return 0xff;
    }

    @Override
    protected final void write(int addr, int data) {
        memory.tick();
        if ((addr & 0x04) == 0) {
            switch (addr & 0x03) {
            case 0:
                ports.writePortA(data);
                break;
            case 1:
                ports.writePortB(data);
                break;
            case 2:
                ports.writePortC(data);
                break;
            case 3:
                ports.writeControlWord(data);
                break;
            }
        }
    }

    /**
     * The bank number is unused; the LED channel is reset and whichever screen is present goes
     * back to mode or colour 0.
     */
    public final void setBank(int bank) {
        ledChannel.reset();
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
     * Joystick directions are ORed over the key status, so a bit set by either source stays set.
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
     * Upper nibble of inputMask clear: bit 7 of value unmutes the LED and value selects the key
     * row. Lower nibble clear: value reaches the colour screen. A mask of 0xFF therefore only
     * updates the board.
     */
    public final void setWindow(int value, int inputMask) {
        board.writePortMasked(value, inputMask);
        if ((inputMask & 0xf0) == 0) {
            ledChannel.setMuted((value & 0x80) == 0);
            keyMatrix.setRowSelect(value);
        }
        if ((inputMask & 0x0f) == 0 && colorScreen != null) {
            colorScreen.setColorSelect(8, value);
        }
    }

}
