/*
 * Holds the register state of one emulated processor channel and answers the EmulatorControl
 * queries on it, passing trace, label and stepping requests to the engine. setLevel picks whether
 * memory and I/O go straight to memoryPort and bus or through the engine's stream and ports,
 * depending on the flag set by setInverted. setShown steps the engine only on that engine path.
 * Subclasses supply reset and runCycle.
 */
package hal8999.emu.core;

import app.t88.EmulatorControl;

public abstract class AbstractChannel implements EmulatorControl
{
    protected int hiA;
    protected int loA;
    protected int hiB;
    protected int loB;
    protected int D;
    protected int loC;
    protected int H;
    protected int loD;
    protected int pc;
    protected int sp;
    protected boolean interruptAccepted;
    protected int id;
    protected boolean halted;
    protected int interruptEnable;
    protected boolean usingDebug;
    protected Tracer8080 engine;
    protected MemoryPort memoryPort;
    protected MemoryPort activePort;
    protected MemoryBus bus;
    protected MemoryBus activeBus;
    protected Controller controller;

    private boolean debug;

    /**
     * Counts the set bits by summing pairs, then nibbles, then flips bit 0 of the count and moves
     * it to bit 2, giving 4 for an even count and 0 for an odd one. Example: 0x03 has count 2; 2 ^
     * 1 = 3, and 3 << 2 & 4 = 4. Only the low eight bits are counted.
     */
    protected static int parityBit(int v)
    {
        v -= v >>> 1 & 0x55;
        v = (v >>> 2 & 0x33) + (v & 0x33);
        v = v + (v >>> 4) ^ 1;
        v = v << 2 & 0x4;
        return v;
    }

    @Override
    public final int getId()
    {
        return id;
    }

    @Override
    public final void setNames(String[] names)
    {
        engine.setLabels(names);
    }

    @Override
    public final void setEnabled(boolean enabled)
    {
        engine.setTrace(enabled);
    }

    @Override
    public final String getDescription()
    {
        return engine.describeState();
    }

    @Override
    public final void setInverted(boolean state)
    {
        debug = state;
    }

    @Override
    public final boolean isDebugEnabled()
    {
        return debug;
    }

    @Override
    public final void setRect(int kind, int from, int length, int flags)
    {
        engine.setCellData(kind, from, length, flags);
    }

    @Override
    public final void setRectNames(int kind, int from, int count, String[] names)
    {
        engine.setLabelTable(kind, from, count, names);
    }

    @Override
    public final void update()
    {
        engine.clearAll();
    }

    /**
     * With debug on, accesses go through the engine and level becomes its interrupt line.
     * Otherwise the direct port and bus are restored and, if an engine exists, it is marked
     * stopped when level is -2.
     */
    @Override
    public final void setLevel(int level)
    {
        if (debug) {
            activePort = engine.stream;
            activeBus = engine.ports;
            engine.setInterruptLine(level);
            usingDebug = true;
            return;
        } else {
            activePort = memoryPort;
            activeBus = bus;
            if (engine != null) {
                engine.markStopped(level == -2);
            }
            usingDebug = false;
        }
    }

    @Override
    public final boolean setShown(boolean force)
    {
        if (usingDebug && engine.step(force)) {
            return true;
        }
        return false;
    }

    @Override
    public final int getCommand()
    {
        return engine.getCommand();
    }

    @Override
    public final int getPosition()
    {
        return engine.getPosition();
    }

    @Override
    public final boolean isBusy()
    {
        return halted;
    }

    @Override
    public final boolean isDone()
    {
        return interruptEnable == 8;
    }

    /**
     * Codes 0 and 1 are pc and sp, 2 to 9 the eight byte registers, and 10 to 13 the pairs joined
     * high byte first; for example hiB 0x12 and loB 0x34 give 0x1234 for code 11. Any other code
     * falls back to loA.
     */
    @Override
    public final int getIndexOf(int reg)
    {
        switch (reg) {
        case 0:
            return pc;
        case 1:
            return sp;
        case 2:
            return hiA;
        case 3:
            return loA;
        case 4:
            return hiB;
        case 5:
            return loB;
        case 6:
            return D;
        case 7:
            return loC;
        case 8:
            return H;
        case 9:
            return loD;
        case 10:
            return hiA << 8 | loA;
        case 11:
            return hiB << 8 | loB;
        case 12:
            return D << 8 | loC;
        case 13:
            return H << 8 | loD;
        default:
            return loA;
        }
    }

    public abstract void reset();

    public abstract int runCycle();

    /**
     * Writes only pc, sp and the four pairs; codes 2 to 9 and all others are ignored, and the
     * value is echoed back. Writing pc also clears halted. A pair value 0x1234 for code 12 sets D
     * to 0x12 and loC to 0x34.
     */
    @Override
    public int getOffset(int reg, int value)
    {
        switch (reg) {
        case 0:
            pc = value;
            halted = false;
            break;
        case 1:
            sp = value;
            break;
        case 10:
            hiA = value >>> 8;
            loA = value & 0xFF;
            break;
        case 11:
            hiB = value >>> 8;
            loB = value & 0xFF;
            break;
        case 12:
            D = value >>> 8;
            loC = value & 0xFF;
            break;
        case 13:
            H = value >>> 8;
            loD = value & 0xFF;
            break;
        default:
            break;
        }
        return value;
    }
}
