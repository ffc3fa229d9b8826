package hal8999.u80.mapper;

import hal8999.ppi.PpiController;
import hal8999.keyboard.Config;
import hal8999.keyboard.KeyMatrix;
import hal8999.keyboard.NecKeyboard;
import hal8999.u80.sound.NullBoard;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.display.DisplayDevice;
import hal8999.u80.memory.AbstractMemory;

/**
 * Port mapper with the PPI at ports F8h-FBh.
 */
public final class RomFixedMapper extends AbstractMapperPort {

    private AbstractMemory memory;
    private KeyMatrix bus;
    private Config clock;
    private DisplayDevice display;
    private PpiController ports;

    // Optional device.
    private BsCa01Screen audio;

    public RomFixedMapper(AbstractMemory memory, KeyMatrix bus, Config clock) {
        this(memory, bus, clock, null, null);
    }

    public RomFixedMapper(AbstractMemory memory, NecKeyboard keyboard, Config clock) {
        this(memory, keyboard, clock, null, null);
        keyboard.setHostState(this.ports);
    }

    public RomFixedMapper(AbstractMemory memory, KeyMatrix bus, Config clock, BsCa01Screen audio) {
        this(memory, bus, clock, null, audio);
    }

    /** base ctor */
    private RomFixedMapper(AbstractMemory memory, KeyMatrix bus, Config clock, DisplayDevice display, BsCa01Screen audio) {
        this.audio = audio;
        this.display = null;

        this.memory = memory;
        this.bus = bus;
        this.clock = clock;
        this.ports = new PpiController(this, null);
    }

    public final void reset() {
        ports.reset();
    }

    @Override
    protected final int read(int addr) {
        memory.tick();
        switch (addr) {
        case 0xf8:
            return ports.readPortA();
        case 0xf9:
            return ports.readPortB();
        case 0xfa:
            return ports.getControlMask();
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
            ports.writeMasked(data);
            break;
        case 0xfb:
            ports.writeControlWord(data);
            break;
        }
    }

    public final void setBank(int bank) {
        NullBoard cpu = this.cpu;
        clock.setLevel(false);
        if (display != null) {
            display.setMode(0);
        }
        if (audio != null) {
            audio.setColorSelect(8, 0);
        }
    }


    public final int getWidth() {
        return bus.scanRows();
    }

    public final int getHeight() {
        int row = bus.readData();
        if (portHook != null) {
            row = portHook.applyFire(row);
        }
        return cpu.readStatus(row);
    }

    public final int getDepth() {
        int miniKey = bus.getStatus2();
        if (portHook != null) {
            miniKey |= portHook.readDirections();
        }
        return miniKey;
    }

    public final void setPage(int data) {
        NullBoard cpu = this.cpu;
    }

    public final void setCursor2(int data) {
        cpu.writePort(data);
        if (display != null) {
            display.setMode(data);
        }
        if (portHook != null) {
            portHook.setThreshold(data);
        }
    }

    public final void setWindow(int dist, int dist2) {
        cpu.writePortMasked(dist, dist2);
        if ((dist2 & 0xf0) == 0) {
            clock.setLevel((dist & 0x80) == 0x80);
            bus.setRowSelect(dist);
        }
        if ((dist2 & 0x0f) == 0 && audio != null) {
            audio.setColorSelect(8, dist);
        }
    }

}
