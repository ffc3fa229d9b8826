/*
 * Maps I/O port reads and writes onto a PPI controller built with this mapper as its host, with no
 * LED channel. Key rows are never scanned here: getWidth is fixed and getDepth reports only
 * joystick directions, while getHeight still reads key data and passes it through the attached
 * board.
 */
package hal8999.u80.mapper;

import hal8999.ppi.PpiController;
import hal8999.keyboard.KeyMatrix;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.memory.AbstractMemory;

/**
 * Port mapper with the PPI at ports 0-3, without the LED channel.
 */
public final class LimitedMemoryMapper extends AbstractMapperPort {

    private AbstractMemory memory;
    private KeyMatrix keyMatrix;
    private PpiController ports;

    // Optional device.
    private BsCa01Screen colorScreen;

    public LimitedMemoryMapper(AbstractMemory memory, KeyMatrix keyMatrix, BsCa01Screen colorScreen) {
        this.colorScreen = colorScreen;
        this.memory = memory;
        this.keyMatrix = keyMatrix;
        this.ports = new PpiController(this, null);
    }

    public final void reset() {
        ports.reset();
    }

    @Override
    protected final int read(int addr) {
        memory.tick();
        // Same three-bit decode: bit 2 clear selects the PPI and bits 0-1 the register, so the
        // ports repeat every 8 addresses.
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
     * The bank number is unused; only the colour screen, if present, is reset.
     */
    public final void setBank(int bank) {
        if (colorScreen != null) {
            colorScreen.setColorSelect(8, 0);
        }
    }

    public final int getWidth() {
        // Always zero.
        return 0;
    }

    /**
     * The board must be attached first; it is used without a null check.
     */
    public final int getHeight() {
        int row = keyMatrix.readData();
        if (portHook != null) {
            row = portHook.applyFire(row);
        }
        return board.readStatus(row);
    }

    /**
     * Without a joystick the result is 0, not key status.
     */
    public final int getDepth() {
        if (portHook != null) {
            return portHook.readDirections();
        } else {
            return 0;
        }
    }

    public final void setPage(int data) {
    }

    public final void setCursor2(int data) {
        board.writePort(data);
        if (portHook != null) {
            portHook.setThreshold(data);
        }
    }

    /**
     * Only the lower nibble of inputMask is checked; when it is clear, value goes to the colour
     * screen. Example: mask 0xF0 with value 0x12 writes 0x12 to it.
     */
    public final void setWindow(int value, int inputMask) {
        board.writePortMasked(value, inputMask);
        if ((inputMask & 0x0f) == 0 && colorScreen != null) {
            colorScreen.setColorSelect(8, value);
        }
    }

}
