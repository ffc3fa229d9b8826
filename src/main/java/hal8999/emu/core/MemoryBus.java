/*
 * Address-based read and write access, implemented by buses and by wrappers such as HistoryBus.
 */
package hal8999.emu.core;

public abstract class MemoryBus
{
    protected abstract int read(int addr);

    protected abstract void write(int addr, int value);
}
