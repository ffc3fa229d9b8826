/*
 * Wraps another port and forwards every access, logging each address and value at pos in 16-slot
 * logs. The address's entry from the matching mask table is OR-ed into touched, and peek uses
 * readMask just as read does. beginBatch and endBatch pass through without being logged.
 */
package hal8999.emu.core;

final class RecordingPort extends MemoryPort
{
    final int[] fetchMask = new int[65536];
    final int[] readMask = new int[65536];
    final int[] writeMask = new int[65536];
    final int[] pcMask = new int[65536];
    final int[] addrLog = new int[16];
    final int[] valueLog = new int[16];
    int touched;
    /**
     * Only grows here, so a caller must rewind it before a seventeenth logged access; nextLogged
     * reads from the same position.
     */
    int pos;
    private MemoryPort inner;

    RecordingPort(MemoryPort inner)
    {
        this.inner = inner;
    }

    /**
     * Returns the logged value at pos and advances, so once pos is rewound the values replay in
     * the order they were logged.
     */
    final int nextLogged()
    {
        return valueLog[pos++];
    }

    @Override
    protected final int peek(int addr)
    {
        int val = inner.peek(addr);
        addrLog[pos] = addr;
        valueLog[pos++] = val;
        touched |= readMask[addr];
        return val;
    }

    @Override
    protected final int fetch(int addr)
    {
        int val = inner.fetch(addr);
        addrLog[pos] = addr;
        valueLog[pos++] = val;
        touched |= fetchMask[addr];
        return val;
    }

    @Override
    protected final int read(int addr)
    {
        int val = inner.read(addr);
        addrLog[pos] = addr;
        valueLog[pos++] = val;
        touched |= readMask[addr];
        return val;
    }

    @Override
    protected final void write(int addr, int value)
    {
        inner.write(addr, value);
        addrLog[pos] = addr;
        valueLog[pos++] = value;
        touched |= writeMask[addr];
    }

    @Override
    protected final void beginBatch()
    {
        inner.beginBatch();
    }

    @Override
    protected final void endBatch()
    {
        inner.endBatch();
    }
}
