package app.t88;

import hal8999.emu.core.Buffers;
import hal8999.util.Log;

import java.io.File;

public abstract class EmulatorThread implements Runnable
{
    private static final int SLOT_SHELL = 0;
    private static final int SLOT_CORE = 1;
    private static final int CHANNEL_MAIN = 0;

    public AbstractKeyboard mainChannel;
    public TapeChannel[] channels;
    public SoundBase logState;
    public ColorPaletteLoader fileIo;
    protected SoundInterface host;

    protected EmulatorControl primaryOut;
    protected EmulatorControl secondaryOut;
    protected Buffers core;
    protected boolean stepping;
    protected volatile boolean running;
    protected volatile boolean stopRequested;
    protected int selectedSlot;

    private Thread thread;
    private int[][][] dataBuffers;
    private boolean[] readyFlags;
    private int[] bankSelect = { 0, -1, -1, -1 };
    // A set bit in either mask marks the corresponding feature as switched off.
    private int maskA;
    private int maskB;
    private volatile boolean idle;
    private boolean paused;
    private int sleepMillis;
    private boolean firstRun = true;

    public EmulatorThread(SettingsLoader cfg)
    {
        this.paused = cfg.clearOnStart;
        selectedSlot = cfg.doublerRange.value;
        stepping = false;
        dataBuffers = cfg.tables;
        readyFlags = new boolean[] { true, true, true, true };
        maskA = cfg.flagRange.value;
        maskB = cfg.traceRange.value;
        stopRequested = true;
        sleepMillis = 10;
    }

    public abstract CodecFactory codecs();

    public void attachHost(SettingsLoader cfg, SoundInterface host)
    {
        this.host = host;
        selectPage(1, cfg.rangeI.value);
        selectPage(2, cfg.ports.value);
        selectPage(3, cfg.rangeK.value);
    }

    public final void connectChannels(EmulatorControl primaryOut, EmulatorControl secondaryOut)
    {
        if (firstRun) {
            primaryOut.setDisplayMode(fileIo.selectBank(!firstRun));
        } else {
            primaryOut.setTimer(fileIo.selectBank(!firstRun));
        }
        this.primaryOut = primaryOut;
        this.secondaryOut = secondaryOut;
    }

    public void disconnect()
    {
        primaryOut = null;
        secondaryOut = null;
    }

    public final boolean reset()
    {
        return resetWith(paused);
    }

    public final boolean resetWith(boolean flag)
    {
        if (!running) {
            return false;
        }
        waitIdle();
        applyReset(flag);
        return core.reset();
    }

    protected abstract void applyReset(boolean flag);

    public final void exit()
    {
        waitIdle();
        running = false;
        stopRequested = true;
        try {
            while (isRunning()) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Log.error(null, e);
        }
    }

    protected abstract void onStop();

    public final void waitIdle()
    {
        if (!running) {
            return;
        }
        stopRequested = false;
        try {
            while (!idle) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Log.error(null, e);
        }
    }

    public final void resume()
    {
        setSleepMillis(10);
    }

    public final void setSleepMillis(int ms)
    {
        sleepMillis = ms;
        if (running) {
            if (core.isHalted() || stopRequested) {
                return;
            }
            stopRequested = true;
        }
    }

    public final boolean step()
    {
        if (idle) {
            return core.executeStep();
        }
        if (core.requestPause()) {
            waitIdle();
        }
        return true;
    }

    public final boolean checkCoreFlag(int bit)
    {
        return core.checkFlag(bit);
    }

    public final int selectSlot(int slot)
    {
        waitIdle();
        this.selectedSlot = slot;
        return slot;
    }

    public final boolean toggleStepping()
    {
        waitIdle();
        stepping = !stepping;
        return stepping;
    }

    public final boolean togglePaused()
    {
        paused = !paused;
        return paused;
    }

    public final File saveSlot(int idx, File file)
    {
        waitIdle();
        File result = fileIo.resolveFile(idx, file);
        if (!running && primaryOut != null) {
            primaryOut.setDisplayMode(fileIo.selectBank(running));
        }
        return result;
    }

    public final int setFileSlot(int idx)
    {
        waitIdle();
        fileIo.setIndex(idx);
        if (!running && primaryOut != null) {
            primaryOut.setDisplayMode(fileIo.selectBank(running));
        }
        return idx;
    }

    public final boolean isFileLoaded()
    {
        return fileIo.isReady();
    }

    public final void loadFile(File file)
    {
        fileIo.loadFile(file);
    }

    public final void loadFileRegion(File file, int offset, int length)
    {
        fileIo.loadWithSize(file, offset, length);
    }

    public final String currentFileName()
    {
        return fileIo.getName();
    }

    public final EmulatorControl getMainChannel()
    {
        return mainChannel;
    }

    public final void flushMain()
    {
        mainChannel.resetState(true);
    }

    public final File exportMain(int mode, File file)
    {
        waitIdle();
        return mainChannel.loadTable(mode, file);
    }

    public final String getMainName()
    {
        return mainChannel.getFileName();
    }

    public final File importMain(File file)
    {
        waitIdle();
        return mainChannel.loadKeyboard(file);
    }

    public final void setMainText(String text)
    {
        waitIdle();
        mainChannel.typeText(text);
    }

    public final void selectMainBank(int flag)
    {
        mainChannel.setRate(flag);
    }

    public final boolean checkMainFlag(int idx)
    {
        return mainChannel.startBlaster(idx);
    }

    public static File parentOrSelf(File file)
    {
        return file.isFile() ? file : file.getParentFile();
    }

    public final boolean isMainReady()
    {
        return mainChannel.toggleAutoBlaster();
    }

    public final String getChannelName(int idx, boolean flag)
    {
        return channels[idx].getLabel(flag);
    }

    public final File loadChannel(int idx, File file, int ch)
    {
        waitIdle();
        File f = channels[idx].loadTape(file, ch);
        return f;
    }

    public final File saveChannel(int idx, File file)
    {
        waitIdle();
        File f = channels[idx].loadWriteFile(file);
        return f;
    }

    public final String getChannelLabel(int idx, boolean flag)
    {
        return channels[idx].getFileName(flag);
    }

    public final String[] getChannelNames(int idx)
    {
        return channels[idx].getStatusLines();
    }

    public final String getChannelInfo(int idx, int mode)
    {
        switch (mode) {
        case 0:
            return channels[idx].getKeymapName();
        case 1:
            return channels[idx].getPanelName();
        default:
            return null;
        }
    }

    public final void setChannelValue(int idx, int val)
    {
        waitIdle();
        channels[idx].skip(val);
    }

    public final void resetChannel(int idx)
    {
        channels[idx].toggleMonitor();
    }

    public final boolean isChannelReady(int idx)
    {
        return channels[idx].isReady();
    }

    public final File setLogFile(File file)
    {
        waitIdle();
        if (file == null) {
            if (logState.label != null) {
                Log.info("PRINTER[LogFile]", null);
                logState.label = null;
            }
            return null;
        }
        logState.label = null;
        File result = Log.resolve("PRINTER[LogFile]", file);
        if (result.isDirectory()) {
            return result;
        }
        logState.label = result.getPath();
        Log.info("PRINTER[LogFile]", logState.label);
        return result;
    }

    public final String getLogFileName()
    {
        if (logState.label == null) {
            return null;
        }
        return new File(logState.label).getName();
    }

    public final boolean selectPage(int channel, int bank)
    {
        if (bank == -1) {
            return true;
        }
        if (bank == bankSelect[channel]) {
            return true;
        }
        waitIdle();
        readyFlags[channel] = false;
        readyFlags[CHANNEL_MAIN] = false;
        bankSelect[channel] = bank;
        host.assignSink(channel, bank, dataBuffers[channel][bank]);
        readyFlags[channel] = true;
        readyFlags[CHANNEL_MAIN] = readyFlags[SLOT_CORE] && readyFlags[2] && readyFlags[3];
        return false;
    }

    public final void writeData(int channel, int offset, int val)
    {
        dataBuffers[channel][bankSelect[channel]][offset] = val;
        host.setParam(channel, offset, val);
    }

    public final int readData(int channel, int offset)
    {
        return dataBuffers[channel][bankSelect[channel]][offset];
    }

    public final String getHostString(int channel, int mode)
    {
        return host.getParamText(channel, mode);
    }

    public final String resolveName(int mode, String label)
    {
        if (label != null) {
            return label;
        }
        return host.getLabel(mode);
    }

    public final void notifyHost(int id)
    {
        host.handle(id);
    }

    public static boolean isDebugBuild()
    {
        return false;
    }

    public final boolean toggleMaskA(int channel)
    {
        int bit = 1 << channel;
        boolean state = ((maskA ^ bit) & bit) == 0;
        switch (channel) {
        case CHANNEL_MAIN:
            state = tickCore(CHANNEL_MAIN, state);
            break;
        case SLOT_CORE:
            state = tickCore(SLOT_CORE, state);
            break;
        default:
            break;
        }
        if (state) {
            maskA &= ~bit;
        } else {
            maskA |= bit;
        }
        return state;
    }

    public final boolean toggleMaskB(int channel)
    {
        int bit = 1 << channel;
        boolean state = ((maskB ^ bit) & bit) == 0;
        state = applyMask(channel, state);
        if (state) {
            maskB &= ~bit;
        } else {
            maskB |= bit;
        }
        return state;
    }

    private boolean applyMask(int channel, boolean enabled)
    {
        switch (channel) {
        case CHANNEL_MAIN:
            mainChannel.setEnabled(enabled);
            break;
        case SLOT_CORE:
            core.setEnabled(enabled);
            break;
        default:
            enabled = false;
            break;
        }
        return enabled;
    }

    public final void refreshMasks()
    {
        for (int i = 7, bit = 128; i >= 0; --i, bit >>>= 1) {
            if ((maskB & bit) == 0) {
                applyMask(i, true);
            }
        }
    }

    public abstract void debugUnavailable();

    public abstract void memoryMapUnavailable();

    public abstract File saveBinary(File file);

    public abstract File loadBinary(File dir);

    public final File resolveFile(File file)
    {
        return core.resolveFile(file);
    }

    public final String getCoreName()
    {
        return core.getName();
    }

    private boolean tickCore(int bit, boolean enabled)
    {
        enabled = core.setOption(bit, enabled);
        if (core.needsReload()) {
            waitIdle();
            core.reload();
        }
        return enabled;
    }

    public final void setCoreLevel(int level)
    {
        core.setLevel(level);
    }

    public final Buffers getCore()
    {
        return core;
    }

    public final void setNames(String[] hi, String[] lo)
    {
        core.setNames(SLOT_SHELL, hi);
        core.setNames(SLOT_CORE, lo);
    }

    private boolean isRunning()
    {
        return thread == null || !thread.isAlive() ? false : true;
    }

    public final void start()
    {
        if (isRunning()) {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        try {
            boolean initial = firstRun;
            onBegin();
            running = true;
            if (firstRun) {
                Thread.sleep(250);
            }
            while (running) {
                initial = firstRun;
                onLoop();
                firstRun = false;
                host.flush();
                if (channels != null) {
                    for (int i = 0; i < channels.length; ++i) {
                        if (channels[i] != null) {
                            channels[i].close();
                        }
                    }
                }
                if (logState != null) {
                    SoundBase lockTarget = logState;
                }
                idle = true;
                core.signal(9);
                while (true) {
                    if (stopRequested && readyFlags[CHANNEL_MAIN]) {
                        Thread.sleep(sleepMillis);
                        if (stopRequested && readyFlags[CHANNEL_MAIN]) {
                            idle = false;
                            break;
                        }
                    }
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            Log.error("VM Thread", e);
        } finally {
            host.exit();
            onStop();
            disconnect();
        }
    }

    protected abstract void onBegin();

    protected abstract void onLoop()
            throws InterruptedException;

    public static final void logChannel(EmulatorControl ch)
    {
        Log.log(9, hal8999.emu.core.Labels.cpuNames[ch.getId()], ch.getDescription(), true);
    }
}
