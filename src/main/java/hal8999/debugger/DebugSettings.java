/*
 * Holds debugger and display settings, which are filled from key/value setting lines and from
 * command-line options. parseLine handles three section names, "Swing", "Console" and "Display". A
 * bare section key names a file that parseSection reads line by line, while a prefixed key goes
 * straight to the matching parser with the prefix skipped. parseLine also handles "KEY:" lines
 * that set a label and background colour for each key. handleOption chooses the INI and command
 * files, and setConfigFile zeroes the inherited timestamp when the config file is older than the
 * main file. close caps the mount colours and drops the default bounds arrays, and loadMainWindow
 * reads the MAIN= position from the config file unless it is protected.
 */
package hal8999.debugger;

import app.t88.SettingsLoader;
import hal8999.util.AssemblerException;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Base class for the debugger settings.
 */
public abstract class DebugSettings extends SettingsLoader {

    /**
     * Last-modified time of the main file, taken once; setConfigFile compares each config file's
     * time against it.
     */
    private final long fileTimestamp;

    /**
     * Default INI file, named after the given file.
     */
    private final File iniFile;

    /**
     * Current config file; handleOption may replace it and loadMainWindow sets it to null when the
     * config is protected.
     */
    public File configFile;

    /**
     * If true, the config file is protected and not read.
     */
    private boolean protectConfig;

    /**
     * The main frame location from the MAIN= line, or null if not given.
     */
    public Point mainWindowPos;

    /**
     * The command file.
     */
    public File commandFile;
    /**
     * Restored by -CMD when no file is given.
     */
    private final File defaultCommandFile;

    // Remembered window positions:
    public int windowBounds[] =
        { -100, 0, 0, 0, 0 };
    /**
     * All zeros until a Display.SCREEN line fills it.
     */
    public int screenBounds[] = new int[5];

    // Size of the emulated screen in pixels.
    public int screenWidth;
    public int screenHeight;

    /**
     * Filled from PixelCanvas preset 2 in the constructor; "-pivot" options select an entry in it.
     */
    public ChoiceOption pivotControl;

    public boolean fullScreen = false;
    public boolean redraw = false;

    public String lookAndFeel;
    public int mountFg = -1; // reset to -1 on close when above 0xFFFFFF
    public int mountBg = -1; // reset to -1 on close when above 0xFFFFFF

    public boolean cursorVisible = true;
    public boolean escapeEnabled = false;

    /**
     * Each holds up to three unescaped names and is allocated on the first matching Console.CPU#n
     * line.
     */
    public String[] cpu1Names;
    public String[] cpu2Names;
    /**
     * Not allocated here; KEY: lines index both keyLabels and keyBackgrounds and check only
     * keyLabels.length, so keyBackgrounds must be at least as long.
     */
    public String[] keyLabels;
    public int[] keyBackgrounds;
    public int virtualKey;

    /**
     * Field initializers run in order, so these copies keep the starting values of windowBounds
     * ({-100,0,0,0,0}) and screenBounds (all zeros); readInts falls back to them.
     */
    private int windowDefaults[] =
        { windowBounds[0], windowBounds[1], windowBounds[2], windowBounds[3], windowBounds[4] };
    private int screenDefaults[] =
        { screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3], screenBounds[4] };

    /**
     * Constructs with initial values.
     */
    public DebugSettings(final File file,
                         final String logFileName,
                         final String commandFileName) {
        super(file, logFileName);

        // Must be set before setConfigFile runs, because that method compares against it.
        this.fileTimestamp = file.lastModified();
        this.defaultCommandFile = new File(userDir, commandFileName);
        this.commandFile = defaultCommandFile;
        this.iniFile = new File(Log.withExtension(file.getAbsolutePath(), ".ini"));
        setConfigFile(iniFile);

        // Initialize default constraints.
        burstControl = PixelCanvas.createPreset(0);
        mixerControl = PixelCanvas.createPreset(1);
        pivotControl = PixelCanvas.createPreset(2);
    }

    private void setConfigFile(final File file) {
        this.configFile = file;
        // File.lastModified gives 0 for a missing file, and that 0 is kept. For example, main file
        // time 2000 with config time 1500 ends at 0, while config time 2500 is kept.
        this.timestamp = configFile.lastModified();

        // A config file older than the given file gets a zero timestamp.
        if (timestamp != 0 && fileTimestamp > timestamp)
            timestamp = 0;
    }

    /**
     * Parses a line.
     */
    public boolean parseLine(final String key, final StringTokenizer tok)
        throws AssemblerException, IOException {
        // A bare section name loads a file. A prefixed key is parsed inline, and the prefix length
        // (6 for "Swing.", 8 for "Console." and "Display.") tells the parser where the option name
        // starts.
        if (key.equals("Swing")) {
            parseSection(key, tok, 0);
            return true;
        } else if (key.startsWith("Swing.")) {
            parseSwing(key, tok, 6);
            return true;
        } else if (key.equals("Console")) {
            parseSection(key, tok, 1);
            return true;
        } else if (key.startsWith("Console.")) {
            parseConsole(key, tok, 8);
            return true;
        } else if (key.equals("Display")) {
            parseSection(key, tok, 2);
            return true;
        } else if (key.startsWith("Display.")) {
            parseDisplay(key, tok, 8);
            return true;
        }

        // "KEY:" lines always count as handled; an index outside keyLabels changes nothing.
        if (key.startsWith("KEY:")) {
            final int i = Log.getIndex(key);

            if (i >= 0 && i < keyLabels.length) {
                // Each KEY: line clears both entries first, so a line without a label or -bg
                // resets them to null and -1; when several plain tokens appear, the last one
                // becomes the label.
                keyLabels[i] = null;
                keyBackgrounds[i] = -1;

                while (tok.hasMoreTokens()) {
                    final String value = tok.nextToken();

                    if (value.startsWith("//"))
                        break;
                    if (value.startsWith("-bg=")) {
                        // Colours outside -1 to 0xFFFFFF fall back to -1.
                        keyBackgrounds[i] = Log.getInt(value);
                        if (keyBackgrounds[i] > 0xFFFFFF || keyBackgrounds[i] < -1)
                            keyBackgrounds[i] = -1;
                    } else
                        keyLabels[i] = value;
                }
            }
            return true;
        }
        // false tells the caller the key is not handled here.
        return false;
    }

    private void parseSection(final String key,
                              final StringTokenizer tok,
                              final int sectionId)
        throws AssemblerException, IOException {
        // A missing file name loads nothing.
        final String name = readToken(tok);
        if (name == null)
            return;
        final File keyFile = new File(name);
        int lineCount = 0;
        BufferedReader reader = null;
        String line = null;

        try {
            reader = Log.openReader(keyFile);

            while ((line = reader.readLine()) != null) {
                lineCount++;

                // Lines are split on tabs; blank lines and lines whose first field starts with
                // "//" are skipped.
                if (line.length() == 0)
                    continue;

                StringTokenizer t = new StringTokenizer(line, "\t");

                if (!t.hasMoreTokens())
                    continue;
                final String optionName = t.nextToken();

                if (optionName.startsWith("//"))
                    continue;

                // Inside a section file the prefix is optional: "Swing.LookAndFeel" and
                // "LookAndFeel" reach the same option, at offset 6 or 0.
                switch (sectionId) {
                case 0:
                    parseSwing(optionName, t,
                               (optionName.startsWith("Swing.") ? 6 : 0));
                    break;

                case 1:
                    parseConsole(optionName, t,
                                 (optionName.startsWith("Console.") ? 8 : 0));
                    break;

                case 2:
                    parseDisplay(optionName, t,
                                 (optionName.startsWith("Display.") ? 8 : 0));
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // Number errors from the parsers are raised again with the 1-based line number and the
            // trimmed line text, e.g. "Line(3) : ..."; line is never null here because the parsers
            // run only after a line is read.
            throw new AssemblerException
                (null, e,
                 new StringBuffer("Line(")
                     .append(lineCount).append(") : ").append(line.trim())
                     .toString(),
                 keyFile);
        } finally {
            // The reader is closed on every path; a failure to close is only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.error(null, e);
                }
            }
        }
    }

    private void parseSwing(final String key,
                            final StringTokenizer tok,
                            final int sectionPrefixLength) {
        // The option name must start exactly at the prefix offset and reach the end of the key.
        // For "Swing.LookAndFeel" (length 17, prefix 6), indexOf gives 6 and 17-6 = 11 matches;
        // "Swing.LookAndFeelX" gives 12 and is skipped.
        final int keyLen = key.length();
        int foundPos;

        // Swing.
        if (((foundPos = key.indexOf("LookAndFeel",
                                     sectionPrefixLength)) == sectionPrefixLength)
                && ((keyLen - foundPos) == 11)) {
            // A missing value or a "//" token sets the look-and-feel name to empty.
            if (!tok.hasMoreTokens())
                lookAndFeel = "";
            else {
                final String value = tok.nextToken();

                lookAndFeel = (value.startsWith("//") ? "" : value);
            }
        } else if (((foundPos = key.indexOf("MOUNT_FG",
                                            sectionPrefixLength)) == sectionPrefixLength)
                && ((keyLen - foundPos) == 8)) {
            if (!tok.hasMoreTokens())
                mountFg = -1;
            else {
                final String value = tok.nextToken();

                // Integer.decode accepts decimal, 0x or # hex and leading-0 octal; a bad value
                // throws NumberFormatException, which parseSection reports. The range is not
                // checked here; close caps values above 0xFFFFFF.
                mountFg = (value.startsWith("//") ? -1 : Integer.decode(value)
                    .intValue());
            }
        } else if (((foundPos = key.indexOf("MOUNT_BG",
                                            sectionPrefixLength)) == sectionPrefixLength)
                && ((keyLen - foundPos) == 8)) {
            if (!tok.hasMoreTokens())
                mountBg = -1;
            else {
                final String value = tok.nextToken();

                mountBg = (value.startsWith("//") ? -1 : Integer.decode(value)
                    .intValue());
            }
        }
    }

    private void parseConsole(final String key,
                              final StringTokenizer tok,
                              final int sectionPrefixLength) {
        final int keyLen = key.length();
        int foundPos;

        // Console.
        if (((foundPos = key.indexOf("CPU#1", sectionPrefixLength)) == sectionPrefixLength)
                && ((keyLen - foundPos) == 5)) {
            // Three slots are allocated on first use; later lines clear and refill the same array.
            if (cpu1Names == null)
                cpu1Names = new String[3];
            readNames(tok, cpu1Names);
        } else if (((foundPos = key.indexOf("CPU#2", sectionPrefixLength)) == sectionPrefixLength)
                && ((keyLen - foundPos) == 5)) {
            if (cpu2Names == null)
                cpu2Names = new String[3];
            readNames(tok, cpu2Names);
        }
    }

    private static void readNames(final StringTokenizer tok, final String names[]) {
        int i = 0;

        // Old names are cleared so a shorter line leaves the trailing slots null.
        Arrays.fill(names, null);

        while (tok.hasMoreTokens()) {
            String value = tok.nextToken();

            if (value.startsWith("//"))
                break;

            names[i++] = Log.unescape(value);
            if (i == names.length) // terminate the names due to too many
                break;
        }
    }

    private void parseDisplay(final String key,
                              final StringTokenizer tok,
                              final int sectionPrefixLength) {
        final int keyLen = key.length();
        int foundPos;

        // Display.
        if (((foundPos = key.indexOf("WINDOW")) == sectionPrefixLength)
                && ((keyLen - foundPos) == 6)) {
            readInts(tok, windowBounds, windowDefaults);
        } else if (((foundPos = key.indexOf("SCREEN")) == sectionPrefixLength)
            && ((keyLen - foundPos) == 6)) {
            readInts(tok, screenBounds, screenDefaults);
        } else if (((foundPos = key.indexOf("PITCH")) == sectionPrefixLength)
            && ((keyLen - foundPos) == 5)) {
            int value;

            // volume is reset to 100 on every PITCH line, so a missing, "//" or out-of-range value
            // leaves 100; 120 is kept, 200 gives 100, and non-numeric text throws
            // NumberFormatException.
            volume = 100;
            if (!tok.hasMoreTokens())
                return;
            final String str = tok.nextToken();

            if (str.startsWith("//"))
                return;

            value = Integer.parseInt(str);
            if (value >= 50 && value <= 150)
                volume = value;
        }
    }

    private static void readInts(final StringTokenizer tok,
                                 final int values[],
                                 final int defaults[]) {
        // Slots are filled in order. Tokens "10 20" set slots 0 and 1 and reset slots 2 to 4 to
        // their defaults, while "10 *" sets slot 0 and leaves the other slots unchanged.
        for (int i = 0; i < values.length; i++) {
            if (!tok.hasMoreTokens()) { // default
                values[i] = defaults[i];
            } else {
                final String str = tok.nextToken();

                if (str.startsWith("//")) // default
                    values[i] = defaults[i];
                else {
                    // "*" leaves the remaining values unchanged.
                    if (str.equals("*"))
                        return;

                    // A non-numeric token throws NumberFormatException, which parseSection reports
                    // with its line.
                    values[i] = Integer.parseInt(str);
                }
            }
        }
    }

    /**
     * Handles -INI and -CMD and returns false for any other key.
     */
    protected final boolean handleOption(final String key,
                                         final String value,
                                         final File f) {
        if (key.equals("-INI")) {
            // Every -INI option sets the protect flag again, to true only for "*protect";
            // loadMainWindow then drops the config file.
            protectConfig = value != null && value.equals("*protect");

            // No file given: go back to the INI file named after the main file.
            if (f == null) {
                setConfigFile(iniFile);
                return true;
            }
            final File file;

            // An existing directory gets the default INI name inside it, and an existing file is
            // used as given. A path that does not exist is used as given when it ends in ".ini"
            // (any case); otherwise it is treated as a directory for the default INI name, and its
            // parent directories are created.
            if (f.isDirectory())
                file = new File(f, iniFile.getName());
            else if (f.isFile())
                file = f;
            else {
                if (f.getName().toLowerCase().endsWith(".ini"))
                    file = f;
                else
                    file = new File(f, iniFile.getName());
                final File parentDir = file.getParentFile();

                if (parentDir != null)
                    parentDir.mkdirs();
            }
            // The timestamp is computed again for the new file.
            setConfigFile(file);

        } else if (key.equals("-CMD")) {
            // -CMD with no file goes back to the default command file.
            commandFile = (f == null ? defaultCommandFile : f);
        } else
            return false;
        return true;
    }

    /**
     * Resets only the flags that applyOption sets; the burst, mixer and pivot selections are left
     * as they are.
     */
    public void resetOptions() {
        virtualKey = 0;
        fullScreen = false;
        redraw = false;
        cursorVisible = true;
        escapeEnabled = false;
    }

    public void applyOption(final String key) {
        // Options matched with startsWith carry a number read by Log.getInt, and options matched
        // exactly are flags; unknown keys are ignored and "-cursor" hides the cursor.
        if (key.startsWith("-vkey"))
            virtualKey = Log.getInt(key);
        else if (key.equals("-full"))
            fullScreen = true;
        else if (key.startsWith("-burst"))
            burstControl.select(Log.getInt(key));
        else if (key.startsWith("-mixer"))
            mixerControl.select(Log.getInt(key));
        else if (key.startsWith("-pivot"))
            pivotControl.select(Log.getInt(key));
        else if (key.equals("-redraw"))
            redraw = true;
        else if (key.equals("-cursor"))
            cursorVisible = false;
        else if (key.equals("-escape"))
            escapeEnabled = true;
    }

    /**
     * Closes the settings.
     */
    protected final void close() {
        if (mountFg > 0xFFFFFF)
            mountFg = -1;
        if (mountBg > 0xFFFFFF)
            mountBg = -1;

        // The default arrays are released here, so readInts calls that fall back to defaults must
        // happen before close.
        windowDefaults = null;
        screenDefaults = null;

        // Logs the config path and marks it when protected.
        if (configFile != null) {
            Log.info(logTag, new StringBuffer().append(configFile.getPath())
                .append(protectConfig ? " <protected>" : "").toString());
        }
    }

    /**
     * Loads the last location of the frame, if present.
     */
    protected final void loadMainWindow() {
        // A protected config is never read, and configFile stays null afterwards.
        if (protectConfig)
            configFile = null;

        // When no config file exists, mainWindowPos is left as it was.
        if (configFile != null && configFile.isFile()) {
            BufferedReader reader = null;

            try {
                String str = null;

                reader = Log.openReader(configFile);

                while ((str = reader.readLine()) != null) {
                    // Every MAIN= line is read and the last one wins; a line without a comma
                    // clears the position.
                    if (str.length() != 0 && str.startsWith("MAIN=")) {
                        final int commaPos = str.indexOf(',', 5);

                        if (commaPos == -1) {
                            mainWindowPos = null;
                            continue;
                        }

                        // "MAIN=120,80" gives Point(120, 80). A malformed number is logged and
                        // stops the reading, so a position from an earlier line stays.
                        mainWindowPos = new Point(
                                                  Integer.parseInt(str.substring(5, commaPos)),
                                                  Integer.parseInt(str.substring(commaPos + 1))
                        );
                    }
                }
            } catch (final IOException e) {
                Log.error(null, e);
            } catch (final NumberFormatException e) {
                Log.error(null, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.error(null, e);
                    }
                }
            }
        }
    }

} // end of DebugSettings
