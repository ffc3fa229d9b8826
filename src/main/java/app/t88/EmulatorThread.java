/*
 * Drives an emulated machine on its own worker thread and lets other threads change its devices
 * while the loop is parked. run calls onBegin, then repeats onLoop, flushes the host, closes tape
 * channels and parks itself idle until runRequested and the combined ready flag both hold. Callers
 * that change keyboard, tape, palette, board or core state first call waitIdle, which clears
 * runRequested and blocks until the worker is parked. The worker stays parked until resume or
 * setSleepMillis requests a run again. Subclasses supply the machine through onBegin, onLoop,
 * applyReset and onStop.
 */
package app.t88;

import hal8999.emu.core.Buffers;
import hal8999.util.Log;

import java.io.File;

public abstract class EmulatorThread implements Runnable
{
    private static final int SLOT_SHELL = 0;
    private static final int SLOT_CORE = 1;
    private static final int CHANNEL_MAIN = 0;

    public AbstractKeyboard keyboard;
    public TapeChannel[] tapeChannels;
    public SoundBase printerLog;
    public ColorPaletteLoader screen;
    protected SoundInterface host;

    protected EmulatorControl primaryOut;
    protected EmulatorControl secondaryOut;
    protected Buffers core;
    protected boolean boost;
    /**
     * Set by run once onBegin has returned and cleared by exit; volatile because the worker and
     * caller threads both read it.
     */
    protected volatile boolean running;
    /**
     * Cleared by waitIdle and set again by setSleepMillis or exit; the worker leaves its idle wait
     * only while this and readyFlags[CHANNEL_MAIN] are both true.
     */
    protected volatile boolean runRequested;
    protected int doublerMode;

    private Thread thread;
    /**
     * Indexed [slot][board][setting]; the row for a board is handed to the host whenever that
     * board is selected, so values survive switching away and back.
     */
    private int[][][] boardSettings;
    /**
     * Index 0 (CHANNEL_MAIN) holds the combined readiness of slots 1 to 3; the run loop will not
     * leave idle while it is false.
     */
    private boolean[] readyFlags;
    /**
     * Board per slot, where -1 means none selected yet; slot 0 starts at board 0.
     */
    private int[] boards = { 0, -1, -1, -1 };
    // A set bit in either mask marks the corresponding feature as switched off.
    private int debugMask;
    private int traceMask;
    /**
     * Set by the worker when a loop pass ends and cleared just before the next one; waitIdle and
     * step poll it from other threads.
     */
    private volatile boolean idle;
    private boolean clearOnReset;
    /**
     * Settle delay the worker sleeps after seeing a run request, before it resumes.
     */
    private int sleepMillis;
    /**
     * True until the first onLoop returns; it selects the 250 ms start delay and which call
     * connectChannels makes.
     */
    private boolean firstRun = true;

    public EmulatorThread(SettingsLoader cfg)
    {
        this.clearOnReset = cfg.clearOnStart;
        doublerMode = cfg.doublerRange.value;
        boost = false;
        boardSettings = cfg.boardSettings;
        readyFlags = new boolean[] { true, true, true, true };
        debugMask = cfg.debugOption.value;
        traceMask = cfg.traceOption.value;
        // Starts true so the worker keeps looping after its first pass until something calls
        // waitIdle.
        runRequested = true;
        sleepMillis = 10;
    }

    public abstract CodecFactory codecs();

    public void attachHost(SettingsLoader cfg, SoundInterface host)
    {
        this.host = host;
        // Needs host to be set first; a board of -1 is skipped, and a board equal to the current
        // one is not reassigned.
        selectBoard(1, cfg.slot1Board.value);
        selectBoard(2, cfg.slot2Board.value);
        selectBoard(3, cfg.slot3Board.value);
    }

    public final void connectChannels(EmulatorControl primaryOut, EmulatorControl secondaryOut)
    {
        // Before the first loop pass the border color is applied as a display mode with
        // getBorderColor(false); later connections pass getBorderColor(true) to setTimer instead.
        if (firstRun) {
            primaryOut.setDisplayMode(screen.getBorderColor(!firstRun));
        } else {
            primaryOut.setTimer(screen.getBorderColor(!firstRun));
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
        return resetWith(clearOnReset);
    }

    /**
     * Returns false without touching the core when the worker is not running. Otherwise it parks
     * the worker, lets the subclass apply the reset and returns core.reset(). It does not request
     * a new run, so the caller resumes separately.
     */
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

    /**
     * Parks the worker, then clears running and sets runRequested so the idle wait breaks and the
     * outer loop ends. It then polls until the thread has died. The idle wait also needs
     * readyFlags[CHANNEL_MAIN], so exit returns only once that flag holds.
     */
    public final void exit()
    {
        waitIdle();
        running = false;
        runRequested = true;
        try {
            while (isRunning()) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Log.error(null, e);
        }
    }

    protected abstract void onStop();

    /**
     * Does nothing when the worker is not running. Otherwise it clears runRequested and polls
     * every 10 ms until the worker reports idle. An interrupt is logged and ends the wait early,
     * so the worker may then still be busy.
     */
    public final void waitIdle()
    {
        if (!running) {
            return;
        }
        runRequested = false;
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

    /**
     * The delay is always stored. While running, a new run is requested unless the core is halted
     * or a run is already pending; when not running, only the delay changes.
     */
    public final void setSleepMillis(int ms)
    {
        sleepMillis = ms;
        if (running) {
            if (core.isHalted() || runRequested) {
                return;
            }
            runRequested = true;
        }
    }

    /**
     * When parked, runs one step directly on the calling thread and returns the core's result.
     * When the worker is busy, it asks the core to pause and, if the core accepts, waits for idle;
     * in that case the result is always true.
     */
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

    public final int setDoubler(int mode)
    {
        waitIdle();
        this.doublerMode = mode;
        return mode;
    }

    public final boolean toggleBoost()
    {
        waitIdle();
        boost = !boost;
        return boost;
    }

    public final boolean toggleClearOnReset()
    {
        clearOnReset = !clearOnReset;
        return clearOnReset;
    }

    public final File loadPaletteFile(int idx, File file)
    {
        waitIdle();
        File result = screen.resolveFile(idx, file);
        // Only while the worker is not running is the primary output updated here, with the
        // non-running border color.
        if (!running && primaryOut != null) {
            primaryOut.setDisplayMode(screen.getBorderColor(running));
        }
        return result;
    }

    public final int selectPalette(int idx)
    {
        waitIdle();
        screen.selectPalette(idx);
        if (!running && primaryOut != null) {
            primaryOut.setDisplayMode(screen.getBorderColor(running));
        }
        return idx;
    }

    public final boolean toggleNoise()
    {
        return screen.toggleNoise();
    }

    public final void saveScreenShot(File file)
    {
        screen.saveScreenShot(file);
    }

    public final void saveScreenShots(File file, int count, int interval)
    {
        screen.saveScreenShots(file, count, interval);
    }

    public final String getScreenName()
    {
        return screen.getName();
    }

    public final EmulatorControl getKeyboard()
    {
        return keyboard;
    }

    public final void resetKeyboard()
    {
        keyboard.resetState(true);
    }

    public final File loadKeyTable(int mode, File file)
    {
        waitIdle();
        return keyboard.loadTable(mode, file);
    }

    public final String getPanelFileName()
    {
        return keyboard.getPanelFileName();
    }

    public final File loadInputFile(File file)
    {
        waitIdle();
        return keyboard.loadKeyboard(file);
    }

    public final void typeText(String text)
    {
        waitIdle();
        keyboard.typeText(text);
    }

    public final void setTypeSpeed(int speed)
    {
        keyboard.setRate(speed);
    }

    public final boolean startBlaster(int count)
    {
        return keyboard.startBlaster(count);
    }

    /**
     * Returns the file itself when it names an existing regular file, otherwise its parent, which
     * is null for a path without a parent.
     */
    public static File parentOrSelf(File file)
    {
        return file.isFile() ? file : file.getParentFile();
    }

    public final boolean toggleAutoBlaster()
    {
        return keyboard.toggleAutoBlaster();
    }

    public final String getChannelName(int idx, boolean withSubLabel)
    {
        return tapeChannels[idx].getLabel(withSubLabel);
    }

    public final File loadChannel(int idx, File file, int block)
    {
        waitIdle();
        return tapeChannels[idx].loadTape(file, block);
    }

    public final File saveChannel(int idx, File file)
    {
        waitIdle();
        return tapeChannels[idx].loadWriteFile(file);
    }

    public final String getChannelFileName(int idx, boolean recorder)
    {
        return tapeChannels[idx].getFileName(recorder);
    }

    public final String[] getChannelBlocks(int idx)
    {
        return tapeChannels[idx].getStatusLines();
    }

    /**
     * Mode 0 gives the keymap name, mode 1 the panel name, any other mode null.
     */
    public final String getChannelInfo(int idx, int mode)
    {
        switch (mode) {
        case 0:
            return tapeChannels[idx].getKeymapName();
        case 1:
            return tapeChannels[idx].getPanelName();
        default:
            return null;
        }
    }

    public final void skipChannel(int idx, int count)
    {
        waitIdle();
        tapeChannels[idx].skip(count);
    }

    public final void toggleChannelMonitor(int idx)
    {
        tapeChannels[idx].toggleMonitor();
    }

    public final boolean toggleChannelPause(int idx)
    {
        return tapeChannels[idx].togglePauseMode();
    }

    /**
     * A null file turns printer logging off, and the change is logged only if a file was set.
     * Otherwise logging is turned off first and the path is resolved. A directory result is
     * returned with logging left off; only a non-directory becomes the new log file.
     */
    public final File setLogFile(File file)
    {
        waitIdle();
        if (file == null) {
            if (printerLog.logFile != null) {
                Log.info("PRINTER[LogFile]", null);
                printerLog.logFile = null;
            }
            return null;
        }
        printerLog.logFile = null;
        File result = Log.resolve("PRINTER[LogFile]", file);
        if (result.isDirectory()) {
            return result;
        }
        printerLog.logFile = result.getPath();
        Log.info("PRINTER[LogFile]", printerLog.logFile);
        return result;
    }

    public final String getLogFileName()
    {
        if (printerLog.logFile == null) {
            return null;
        }
        return new File(printerLog.logFile).getName();
    }

    /**
     * Returns true when nothing changed: board -1, or the board already in that slot. Otherwise
     * the worker is parked, and the slot's flag and the combined flag at index 0 are cleared while
     * the host switches sinks. The combined flag is then rebuilt from slots 1, 2 and 3, and false
     * reports that a switch happened.
     */
    public final boolean selectBoard(int slot, int board)
    {
        if (board == -1) {
            return true;
        }
        if (board == boards[slot]) {
            return true;
        }
        waitIdle();
        readyFlags[slot] = false;
        readyFlags[CHANNEL_MAIN] = false;
        boards[slot] = board;
        host.assignSink(slot, board, boardSettings[slot][board]);
        readyFlags[slot] = true;
        readyFlags[CHANNEL_MAIN] = readyFlags[SLOT_CORE] && readyFlags[2] && readyFlags[3];
        return false;
    }

    public final void setBoardSetting(int slot, int index, int value)
    {
        // Writes into the settings of the board currently selected in that slot, then forwards the
        // value to the host.
        boardSettings[slot][boards[slot]][index] = value;
        host.setParam(slot, index, value);
    }

    public final int getBoardSetting(int slot, int index)
    {
        return boardSettings[slot][boards[slot]][index];
    }

    public final String getSettingName(int slot, int index)
    {
        return host.getParamText(slot, index);
    }

    public final String getBoardTitle(int slot, String title)
    {
        if (title != null) {
            return title;
        }
        return host.getLabel(slot);
    }

    public final void setSmoothing(int level)
    {
        host.handle(level);
    }

    public static boolean isDebugBuild()
    {
        return false;
    }

    /**
     * The new state is the inverse of the current one: a set mask bit means off, and ((mask ^ bit)
     * & bit) == 0 holds exactly when the bit is set. Example: debugMask 0b10 and channel 1 give
     * bit 2; (2 ^ 2) & 2 = 0, so state true asks to enable. Channels 0 and 1 let the core decide
     * the final state, while other channels just flip their bit. The mask then records the result.
     */
    public final boolean toggleDebug(int channel)
    {
        int bit = 1 << channel;
        boolean state = ((debugMask ^ bit) & bit) == 0;
        switch (channel) {
        case CHANNEL_MAIN:
            state = applyDebug(CHANNEL_MAIN, state);
            break;
        case SLOT_CORE:
            state = applyDebug(SLOT_CORE, state);
            break;
        default:
            break;
        }
        if (state) {
            debugMask &= ~bit;
        } else {
            debugMask |= bit;
        }
        return state;
    }

    /**
     * Uses the same inversion as toggleDebug, but applyTrace returns false for channels other than
     * 0 and 1, so those always end up marked off.
     */
    public final boolean toggleTrace(int channel)
    {
        int bit = 1 << channel;
        boolean state = ((traceMask ^ bit) & bit) == 0;
        state = applyTrace(channel, state);
        if (state) {
            traceMask &= ~bit;
        } else {
            traceMask |= bit;
        }
        return state;
    }

    /**
     * Channel 0 traces the keyboard and channel 1 the core; the returned value is the state
     * actually applied.
     */
    private boolean applyTrace(int channel, boolean enabled)
    {
        switch (channel) {
        case CHANNEL_MAIN:
            keyboard.setEnabled(enabled);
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

    /**
     * Reapplies tracing for each of the low eight channels whose bit is clear, walking from bit 7
     * down to bit 0. The mask itself is not changed here, and only channels 0 and 1 have any
     * effect.
     */
    public final void refreshTrace()
    {
        for (int i = 7, bit = 128; i >= 0; --i, bit >>>= 1) {
            if ((traceMask & bit) == 0) {
                applyTrace(i, true);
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

    /**
     * The core's returned state is used because the core may not take the requested one. If the
     * change needs a reload, the worker is parked first.
     */
    private boolean applyDebug(int bit, boolean enabled)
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
        // True only while a started thread is still alive.
        return thread == null || !thread.isAlive() ? false : true;
    }

    public final void start()
    {
        // A fresh thread is created once the previous one has ended, so the same object can be
        // started again after exit.
        if (isRunning()) {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        try {
            onBegin();
            // Set only after onBegin returns, so during setup waitIdle does nothing and resetWith
            // returns false.
            running = true;
            if (firstRun) {
                Thread.sleep(250);
            }
            while (running) {
                onLoop();
                // From here on, connectChannels uses setTimer and no start delay applies.
                firstRun = false;
                host.flush();
                if (tapeChannels != null) {
                    for (int i = 0; i < tapeChannels.length; ++i) {
                        if (tapeChannels[i] != null) {
                            tapeChannels[i].close();
                        }
                    }
                }
                // Marks the pass finished; a waitIdle caller polling on another thread returns
                // from this point.
                idle = true;
                core.signal(9);
                while (true) {
                    // Needs both a run request and all boards ready. After the settle delay both
                    // are checked again, because idle is still true during the sleep and a
                    // waitIdle arriving then clears runRequested and must be honoured.
                    if (runRequested && readyFlags[CHANNEL_MAIN]) {
                        Thread.sleep(sleepMillis);
                        if (runRequested && readyFlags[CHANNEL_MAIN]) {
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
            // Runs on any exit from the loop, including an interrupt: the host is shut down, the
            // subclass cleans up, and both outputs are dropped.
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
        // The channel id indexes Labels.cpuNames, so it must be within that array.
        Log.log(9, hal8999.emu.core.Labels.cpuNames[ch.getId()], ch.getDescription(), true);
    }
}
