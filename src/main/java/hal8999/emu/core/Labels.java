package hal8999.emu.core;

public final class Labels
{
    // name of each CPU in trace and register lines, indexed by getId()
    public static final String[] cpuNames = { "CPU#1", "CPU#2" };
}
