package hal8999.debugger;

/**
 * The starter of several windows, which the frame leaves the exit to.
*********************************************************************************************/
public interface Launcher
{
    void exit();
}
