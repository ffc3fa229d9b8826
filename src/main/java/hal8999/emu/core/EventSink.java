package hal8999.emu.core;

public interface EventSink
{
    public abstract void onBegin();

    public abstract void onEvent(int code);

    public abstract void onEnd();

    public abstract void onReset();

    public abstract void onSuspend();

    public abstract void onResume();

    public abstract void onStatus(int code);
}
