/*
 * Memory access by address in four kinds, peek, fetch, read and write, plus a pair of calls that
 * bracket a batch of accesses.
 */
package hal8999.emu.core;

public abstract class MemoryPort
{
    protected abstract int peek(int addr);

    protected abstract int fetch(int addr);

    protected abstract int read(int addr);

    protected abstract void write(int addr, int value);

    protected abstract void beginBatch();

    protected abstract void endBatch();
}
