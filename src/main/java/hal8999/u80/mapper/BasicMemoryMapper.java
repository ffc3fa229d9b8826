package hal8999.u80.mapper;

import app.t88.Channel;
import hal8999.ppi.PpiController;
import hal8999.keyboard.KeyMatrix;
import hal8999.u80.sound.NullBoard;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.display.DisplayDevice;
import hal8999.u80.memory.AbstractMemory;

/**
 * Port mapper with the PPI at ports 0-3 and a latch channel.
 */
public final class BasicMemoryMapper extends AbstractMapperPort {

    private AbstractMemory memory;
    private KeyMatrix bus;
    private Channel latch;
    private PpiController ports;

    // Optional devices; never set by the constructors.
    private DisplayDevice display = null;
    private BsCa01Screen audio = null;

    public BasicMemoryMapper(AbstractMemory memory, KeyMatrix bus, Channel latch) {
        this(memory, bus, latch, null, null);
    }

    /** base ctor */
    private BasicMemoryMapper(AbstractMemory memory, KeyMatrix bus, Channel latch, DisplayDevice display, BsCa01Screen audio) {
        this.memory = memory;
        this.bus = bus;
        this.latch = latch;
        this.ports = new PpiController(this, null);
    }

    public final void reset() {
        ports.reset();
    }

    @Override
    protected final int read(int addr) {
        memory.tick();
        if ((addr & 0x04) == 0) {
            switch (addr & 0x03) {
            case 0:
                return ports.readPortA();
            case 1:
                return ports.readPortB();
            case 2:
                return ports.getControlMask();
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
                ports.writeMasked(data);
                break;
            case 3:
                ports.writeControlWord(data);
                break;
            }
        }
    }

    public final void setBank(int bank) {
        NullBoard cpu = this.cpu;
        latch.reset();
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
            latch.setMuted((dist & 0x80) == 0);
            bus.setRowSelect(dist);
        }
        if ((dist2 & 0x0f) == 0 && audio != null) {
            audio.setColorSelect(8, dist);
        }
    }

}
