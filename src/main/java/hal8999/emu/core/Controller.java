/*
 * Supplies default hooks that do nothing: every query answers 0 or false and every command is
 * ignored, so a subclass overrides only the hooks it needs.
 */
package hal8999.emu.core;

public class Controller
{
    public void reset()
    {
    }

    public void interrupt()
    {
    }

    protected void setMask(int value)
    {
    }

    protected int getMask()
    {
        return 0;
    }

    protected boolean hasRequest()
    {
        return false;
    }

    protected boolean acceptFlag(boolean on)
    {
        return false;
    }

    protected int takeVector()
    {
        return 0;
    }

    protected int peekVector()
    {
        return 0;
    }

    public void onSignal(int id)
    {
    }
}
