/*
 * Wraps another bus and forwards each read and write unchanged, remembering the last address and
 * value and OR-ing that address's entry from readMask or writeMask into touched. The tables have
 * 256 entries, so addresses must be 0 to 255.
 */
package hal8999.emu.core;

final class HistoryBus extends MemoryBus
{
    final int[] readMask = new int[256];
    final int[] writeMask = new int[256];
    final String[][] readNames = new String[256][];
    final String[][] writeNames = new String[256][];
    int touched;
    int lastAddr;
    int lastValue;
    private MemoryBus source;

    HistoryBus(MemoryBus source)
    {
        this.source = source;
    }

    @Override
    protected final int read(int addr)
    {
        int val = source.read(addr);
        lastAddr = addr;
        lastValue = val;
        touched |= readMask[addr];
        return val;
    }

    @Override
    protected final void write(int addr, int value)
    {
        source.write(addr, value);
        lastAddr = addr;
        lastValue = value;
        touched |= writeMask[addr];
    }
}
