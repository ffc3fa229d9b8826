/*
 * Plays a loaded tape image byte by byte and records written bytes to a file, reporting progress
 * to the log. Loading goes through loadTape, which drops the old tape and any open recording,
 * builds the tape through TagBuilder and prints its description. The play path calls read for each
 * byte, which draws a spinner frame and lets updateStatus print block headers and address lines.
 * The record path calls write, which opens the output lazily and appends to it. install must run
 * first, because it builds the tags and prefixes every log line uses.
 */
package app.t88;

import hal8999.t88.tape.CmuWriter;
import hal8999.t88.tape.TapeCodec;
import hal8999.t88.tape.TagBuilder;
import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class TapeChannel
{
    /**
     * Spinner frames indexed by spinIndex, which wraps with & 3; read draws one frame followed by
     * the progress percentage.
     */
    private static String[] spinFrames   = { "[*___*] ", "[* __*] ", "[*_ _*] ", "[*__ *] " };
    /**
     * The same frames with a recording marker, drawn by write.
     */
    private static String[] recSpinFrames  = { "[*___*] *REC", "[* __*] *REC", "[*_ _*] *REC", "[*__ *] *REC" };

    /**
     * Strips the leading "CMT" and the last eight characters. For example, "CMT#1 Monitor" (13
     * characters) becomes substring(3, 5) = "#1", giving "#1 Volume"; any other name is returned
     * unchanged.
     */
    public static final String toVolumeName(String a_name)
    {
        if (a_name.startsWith("CMT") == true && a_name.endsWith("Monitor") == true)
        {
            return (a_name.substring(3, a_name.length() - 8) + " Volume");
        }
        else
        {
            return a_name;
        }
    }

    protected CmuWriter tape;
    
    protected TapeCodec codec;

    /**
     * Chooses between the stop prefix and the play prefix in showLine. It is set to pauseMode ||
     * monitoring at load time and on some status bits.
     */
    public boolean monitoring;

    private RandomAccessFile outputFile;

    protected String outputPath;

    /**
     * The last line passed to showLine, kept so that refreshCounter and setActive can print it
     * again.
     */
    private String lastAddr;
    private String lastData;

    private String playerTag;
    private String recorderTag;

    private String playPrefix;
    private String stopPrefix;
    private String recPrefix;

    private String channelLabel;
    private String shortLabel;
    private String monitorName;

    private int format;
    /**
     * Counts bytes since the last spinner frame, and a frame is drawn only when it is zero. read
     * wraps it with readMask, write wraps it with writeCounterMask, and updateStatus, setActive
     * and togglePauseMode reset it.
     */
    private int counter;
    private int spinIndex;

    private boolean pauseMode;
    private boolean running;
    
    private String loadedName;

    private final String label;

    private final int readMask;
    private final int writeMask;
    private final int writeCounterMask;

    public TapeChannel(SettingsLoader a_settings, int format, int bitCycle, int stopBit)
    {
        // With 0x3fff, read draws a spinner frame once every 16384 bytes; with 0x0f, write draws
        // one every 16 bytes.
        this(a_settings, format, 0x3fff, 0x0f, -1);
    }

    private TapeChannel(SettingsLoader a_settings, int format, int readMask, int writeCounterMask, int writeMask)
    {
        label = a_settings.configName;
        this.format = format;
        this.readMask = readMask;
        this.writeCounterMask = writeCounterMask;
        // With all bits set, write passes each value through unmasked, and RandomAccessFile.write
        // keeps only its low eight bits.
        this.writeMask = (-1);
    }

    public TapeChannel(SettingsLoader a_settings, int type)
    {
        label = a_settings.configName;
        // Both counters wrap at 256 here, so the spinner advances once per 256 bytes read or
        // written.
        readMask = 0xff;
        writeCounterMask = 0xff;
        writeMask = (-1);
    }

    /**
     * index is zero-based when it looks up the pause setting and one-based when it is shown. For
     * example, index 0 gives "CMT #1 [PLAYER]", "CMT[1] [> " and the name "CMT#1 Monitor".
     */
    public final void install(SettingsLoader a_settings, int index, int channelCount)
    {
        pauseMode = a_settings.cassettePause[index];
        index++;
        playerTag = "CMT #" + index + " [PLAYER]";
        recorderTag = "CMT #" + index + " [RECORDER]";
        playPrefix = "CMT[" + index + "] [> ";
        stopPrefix = "CMT[" + index + "] [] ";
        recPrefix = "CMT[" + index + "] *REC";
        shortLabel = "#" + index;
        channelLabel = shortLabel;
        // The sub-label is only added when there is more than one channel, and only if the
        // subclass returns one.
        if (channelCount > 1)
        {
            String subLabel = getSubLabel();
            if (subLabel != null) channelLabel += " [" + subLabel + "]";
        }
        monitorName = "CMT" + channelLabel + " Monitor";
    }
    
    public void drain() {}
    
    /**
     * Returns each byte unchanged. A tape must be loaded, because updateStatus reads its status.
     */
    protected final int read(int a_data)
    {
        if (counter == 0)
        {
            Log.log(0, null, spinFrames[spinIndex] + formatPercent(tape.getProgress()), false);
            spinIndex = ((spinIndex + 1) & 3);
        }
        counter = ((counter + 1) & readMask);
        updateStatus();
        return a_data;
    }
    
    /**
     * Only prints the counter line again while running with a tape loaded.
     */
    public void reset()
    {
        if (running == true && tape != null)
        {
            refreshCounter();
        }
    }

    public final void setActive(boolean a_isRunning)
    {
        // Repeated calls with the same state do nothing, so the start and stop output prints once
        // per change.
        if (a_isRunning == running) return;
        running = a_isRunning;
        if (running == true)
        {
            onRunStart();
            counter = 0;
            spinIndex = 0;
        }
        else
        {
            // Twelve spaces, the width of an eight-character spinner frame plus a four-character
            // percentage, cover the last frame.
            Log.log(0, null, "            ", false);
            if (tape != null)
            {
                // A positive count reports the skipped bytes against the last shown address, and a
                // negative count is shown as the percentage -skipCount.
                int skipCount = tape.getSkipCount();
                if (skipCount > 0)
                {
                    showLine(lastAddr, "<skip:" + skipCount + "byte>");
                    updateStatus();
                }
                else if (skipCount == 0)
                {
                    updateStatus();
                }
                else if (skipCount < 0)
                {
                    showPercent(-skipCount);
                }
            }
            // Stopping closes the recording file, so the next write reopens it and appends.
            close();
        }
    }
    
    public void onRunStart()
    {
        Log.log(0, null, "[*___*]     ", false);
    }
    
    public final File loadTape(File a_file, int a_mode)
    {
        return loadTapeImpl(a_file, a_mode);
    }
    
    /**
     * The old tape, its name and any open recording are dropped before the new file is tried, so a
     * failed load leaves the channel empty. A null file only unloads, and logs the empty player
     * only if something was loaded before. A directory is returned without loading.
     */
    private File loadTapeImpl(File a_file, int a_mode)
    {
        boolean isLoaded = (loadedName != null ? true:false);
        close();
        tape = null;
        loadedName = null;
        onUnload();
        if (a_file == null)
        {
            if (isLoaded == true)
            {
                Log.info(playerTag, null);
            }
            return null;
        }
        a_file = Log.resolve(playerTag, a_file);
        if (a_file.isDirectory() == true)
        {
            return a_file;
        }
        try
        {
            // With no codec, TagBuilder reads the file directly; otherwise it decodes the file
            // with the codec and this channel's format.
            if (codec == null)
            {
                tape = TagBuilder.loadTape(a_file, a_mode, label);
            }
            else
            {
                tape = TagBuilder.loadCodedTape(a_file, a_mode, label, codec, format);
            }
        }
        catch (AssemblerException e)
        {
            tape = null;
            Log.error(playerTag, e);
            // The caller receives whatever Log.failure returns for the file.
            return Log.failure(a_file);
        }
        loadedName = a_file.getName();
        Log.info(playerTag, loadedName);
        // Pause mode forces monitoring on at each load, and monitoring that is already on stays
        // on.
        setMonitor((pauseMode == true || monitoring == true));
        Log.print(Log.indent(tape.getDescription(), ": "));
        Log.print("\n");
        updateStatus();
        return a_file;
    }
    
    protected void onUnload() {}
    
    protected final boolean isEmpty()
    {
        if (tape == null) return true;
        else return false;
    }
    
    public final void skip(int a_count)
    {
        if (tape == null) return;
        // A negative count skips to the end, zero calls skipLeader(188), and a positive count
        // skips that many blocks.
        if (a_count < 0)
        {
            tape.skipToEnd();
        }
        else if (a_count == 0)
        {
            tape.skipLeader(188);
        }
        else
        {
            tape.skipBlocks(a_count);
        }
        updateStatus();
    }
    
    public final void toggleMonitor()
    {
        if (tape == null) return;
        setMonitor((monitoring == true ? false : true));
        refreshCounter();
    }
    
    private void setMonitor(boolean a_isMonitor)
    {
        monitoring = a_isMonitor;
        onMonitorChanged(monitoring);
    }
    
    protected void onMonitorChanged(boolean a_isMonitor) {}
    
    /**
     * Prints what the tape reports through its status bits. When the status is zero it returns
     * early and leaves counter unchanged.
     */
    private void updateStatus()
    {
        int statusBits = tape.getStatus();
        if (statusBits == 0) return;
        // Bit 0x20 prints a block header: separator, block number padded to three, title, then any
        // keymap, panel and comment.
        if ((statusBits & 0x20) > 0)
        {
            setMonitor((pauseMode == true || monitoring == true));
            Log.println("------------------------------------------------");
            showLine("#" + Log.pad(' ', tape.getBlockNumber(), 3), tape.getBlockTitle());
            String keymap = tape.getKeymap();
            if (keymap != null)
            {
                Log.info(": *KEY", keymap);
            }
            String panel = tape.getPanel();
            if (panel != null)
            {
                Log.info(": *PNL", panel);
            }
            String comment = tape.getComment();
            if (comment != null)
            {
                Log.println(Log.indent(comment, ": "));
            }
        }
        // Any bit in 0xbc, which includes 0x20, applies the pause setting to monitoring again.
        if ((statusBits & 0xbc) > 0)
        {
            setMonitor((pauseMode == true || monitoring == true));
        }
        // Bit 1 prints the current address, padded with zeros to four places, with its line text.
        if ((statusBits & 1) > 0)
        {
            showLine(Log.pad('0', tape.getAddress(), 4), tape.getLineText());
        }
        // Resetting counter makes the next read draw a spinner frame straight away.
        counter = 0;
    }
    
    /**
     * Records the line as the last one shown; while monitoring it uses the "[] " prefix, otherwise
     * the "[> " prefix.
     */
    private void showLine(String index, String data)
    {
        lastAddr = index;
        lastData = data;
        if (monitoring == true)
        {
            Log.info(stopPrefix + index, data);
        }
        else
        {
            Log.info(playPrefix + index, data);
        }
    }
    
    private void refreshCounter()
    {
        // A positive progress value is shown as a percentage; otherwise the last shown line is
        // printed again.
        int counterValue = tape.getProgress();
        if (counterValue > 0)
        {
            showPercent(counterValue);
        }
        else
        {
            showLine(lastAddr, lastData);
        }
    }
    
    private void showPercent(int a_value)
    {
        showLine(formatPercent(a_value), tape.getLineText());
    }
    
    private static String formatPercent(int a_value)
    {
        // 999 means the progress is unknown
        if (a_value == 999) return "---%";
        // Any other value, such as 42, goes through Log.pad with a space and width 3 and gets a
        // "%" appended.
        return Log.pad(' ', a_value, 3) + "%";
    }
    
    public final String[] getStatusLines()
    {
        if (tape == null) return null;
        return tape.getInfoLines();
    }
    
    /**
     * Works like loadTape for the recorder: it closes any open recording, clears the path and
     * calls onWriteLoad. For a real file it stores only the path, and the first write opens it.
     */
    public final File loadWriteFile(File a_file)
    {
        boolean isLoaded = (outputPath != null ? true:false);
        close();
        outputPath = null;
        onWriteLoad();
        if (a_file == null)
        {
            if (isLoaded == true)
            {
                Log.info(recorderTag, null);
            }
            return null;
        }
        a_file = Log.resolve(recorderTag, a_file);
        if (a_file.isDirectory() == true) return a_file;
        outputPath = a_file.getPath();
        Log.info(recorderTag, outputPath);
        onWriteReady();
        return a_file;
    }
    
    protected void onWriteLoad() {}
    
    protected void onWriteReady() {}

    public final void write(int a_data)
    {
        // Bytes are dropped while no recorder file is set.
        if (outputPath == null) return;
        try
        {
            if (outputFile == null)
            {
                // recording appends to the end of an existing file
                outputFile = new RandomAccessFile(outputPath, "rw");
                outputFile.seek(outputFile.length());
                Log.info(recPrefix, outputPath);
            }
            outputFile.write(a_data & writeMask);
            // Shares counter and spinIndex with read, wrapped here by writeCounterMask.
            if (counter == 0)
            {
                Log.log(0, null, recSpinFrames[spinIndex], false);
                spinIndex = ((spinIndex + 1) & 3);
            }
            counter = ((counter + 1) & writeCounterMask);
        }
        catch (IOException e)
        {
            // A failed open or write is logged, and that byte is not recorded.
            Log.error(recorderTag, e);
        }
    }
    
    public final void close()
    {
        // onClose runs on every call, even when no recording is open. Setting outputFile to null
        // after a successful close makes the next write reopen the file.
        onClose();
        if (outputFile == null) return;
        try
        {
            outputFile.close();
            outputFile = null;
            Log.clearLine(recPrefix);
        }
        catch (IOException e)
        {
            Log.error(recorderTag, e);
        }
    }
    
    protected void onClose() {}
    
    public final String getFileName(boolean writeMode)
    {
        if (writeMode == true)
        {
            if (outputPath == null) return null;
            return new File(outputPath).getName();
        }
        else
        {
            if (tape == null) return null;
            // The player name comes from loadedName, which is set together with tape on a
            // successful load.
            return new File(loadedName).getName();
        }
    }
    
    public final void refreshOutput(boolean altSpin)
    {
        // Shows the recorder path, then, if a tape is loaded, its block header and a positive
        // progress percentage.
        if (outputPath == null) return;
        Log.info(recPrefix, outputPath);
        if (tape == null) return;
        showLine("#" + Log.pad(' ', tape.getBlockNumber(), 3), tape.getBlockTitle());
        int counterValue = tape.getProgress();
        if (counterValue > 0)
        {
            showPercent(counterValue);
        }
    }
    
    public final void showPosition()
    {
        // Shows the block header line, then the address line, then the percentage when progress is
        // positive.
        if (tape == null) return;
        showLine("#" + Log.pad(' ', tape.getBlockNumber(), 3), tape.getBlockTitle());
        showLine(Log.pad('0', tape.getAddress(), 4), tape.getLineText());
        int counterValue = tape.getProgress();
        if (counterValue > 0)
        {
            showPercent(counterValue);
        }
    }
    
    public final String getKeymapName()
    {
        if (tape == null) return null;
        return tape.getKeymap();
    }

    public final String getPanelName()
    {
        if (tape == null) return null;
        return tape.getPanel();
    }

    public final boolean togglePauseMode()
    {
        // The new mode only reaches monitoring at the next load or qualifying status bit;
        // resetting counter makes the next read draw a frame.
        pauseMode = (pauseMode == true ? false : true);
        counter = 0;
        return pauseMode;
    }
    
    protected String getSubLabel()
    {
        return null;
    }
    
    public final String getLabel(boolean a_useSubLabel)
    {
        // The sub-labelled form exists only when install found more than one channel; otherwise
        // both forms are equal.
        return (a_useSubLabel == true ? channelLabel:shortLabel);
    }
    
    public final String getDisplayName()
    {
        return monitorName;
    }
}
