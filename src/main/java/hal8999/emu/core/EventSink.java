/*
 * Receives event callbacks; only handleEvent must be implemented, and every other callback
 * defaults to doing nothing, so implementers override just the ones they use.
 */
package hal8999.emu.core;

public interface EventSink
{
    public abstract void handleEvent(int state);

    public default void onRunStarted()
    {
    }

    public default void onStep(int code)
    {
    }

    public default void onBreak()
    {
    }

    public default void onReset()
    {
    }

    public default void onSuspend()
    {
    }

    public default void onResume()
    {
    }

    public default void onStatus(int code)
    {
    }
}
