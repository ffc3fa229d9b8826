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

    protected boolean isBusy()
    {
        return false;
    }

    protected boolean acceptFlag(boolean on)
    {
        return false;
    }

    protected int getCountA()
    {
        return 0;
    }

    protected int getCountB()
    {
        return 0;
    }

    public void onSignal(int id)
    {
    }
}
