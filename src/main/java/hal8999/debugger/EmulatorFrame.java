/*
 * Hosts an emulator machine in a Swing frame. The constructor has the subclass create the machine
 * and build the view, then loads the configured files and cassettes, sets up full-screen mode and
 * places the frame and any separate canvas window. Menu items, checkboxes and bindings from the
 * command file all carry action command strings. actionPerformed routes each command by prefix to
 * the built-in handlers, then the display, cassette and dialog handlers, and last the subclass
 * hook. Key events are folded into codes and passed to the keyboard control unless they match a
 * bound shortcut. windowBounds and orientation hold scale and rotation, which setScale,
 * fitToWindow, computeInsets and the pivot command share.
 */
package hal8999.debugger;

import app.t88.EmulatorControl;
import app.t88.EmulatorThread;
import hal8999.emu.panel.KeyboardBase;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;
import hal8999.hexedit.ui.SwingUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

/**
 * エミュレータ実行時のトップカテゴリーに属するクラス.
*********************************************************************************************/
public abstract class EmulatorFrame extends JFrame implements DropTargetListener, ActionListener, KeyListener
{
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private final static String[]
        MEMORY_IMAGE_EXTENSIONS= { ".mot", ".s" };
    /**
     * Filters for the open and save dialogs and for sorting dropped files; each accepts the
     * extensions it is built with, and the last one accepts both memory image extensions.
     */
    private final static FileFilter
        cmtFilter        = SwingUtil.createSingleExtensionFilter("cmt - CassetteTape Image", ".cmt"),
        keyMapFilter     = SwingUtil.createSingleExtensionFilter("key - Key Map", ".key"),
        panelFilter      = SwingUtil.createSingleExtensionFilter("pnl - Touch Panel Map", ".pnl"),
        debugConfigFilter= SwingUtil.createSingleExtensionFilter("dbg - Tracer Configuration File", ".dbg"),
        textFilter       = SwingUtil.createSingleExtensionFilter("txt - Text File", ".txt"),
        hexFilter        = SwingUtil.createSingleExtensionFilter("hex - Memory Image", ".hex"),
        motFilter        = SwingUtil.createExtensionFilter("mot,s - Memory Image", MEMORY_IMAGE_EXTENSIONS);
    /**
     * Built with a null description and null extensions; it is the filter for the cassette player
     * dialog and the test a dropped file must pass to load as a cassette.
     */
    protected final static FileFilter
        allFilter        = SwingUtil.createExtensionFilter(null, null);

    /**
     * quit() rewrites this file on exit; when it is null nothing is written.
     */
    private final File
        iniFile;

    /**
     * The negation of the constructor's noDebug flag; the debug menu items, the debugger config
     * item, the Monitor and Tracer GUIs and the DBG command all check it.
     */
    private boolean
        debugEnabled;
    /**
     * The constructor sets this to null, so exit() takes its own path: it quits, logs and ends the
     * process.
     */
    private Launcher
        launcher;
    /**
     * Starts at -1; with that value the frame is centered at a third of the screen height and may
     * enter full screen at startup, and other values stack frames by id.
     */
    private int
        id;
    /**
     * Taken once from the maximum window bounds of the local graphics environment; they bound
     * window positions, scale steps and sub-window placement.
     */
    private final int
        screenWidth,
        screenHeight;

    /**
     * Width and height of the frame decoration, that is the window size minus its content pane; -1
     * until fitToWindow first measures them with a content pane wider than zero.
     */
    private int
        extraWidth= -1,
        extraHeight= -1;
    /**
     * The orientation the canvas was last scaled for; fitToWindow compares it with orientation to
     * notice a pivot and rescale even when the size is unchanged.
     */
    public int
        lastOrientation;
    private EmulatorThread
        machine;
    private EmulatorControl
        keyboard;
    /**
     * Power state, seeded from config.powerOn; start() does nothing while it is false, and reset()
     * sets it before starting the machine.
     */
    public boolean
        running;
    private boolean
        paused;
    /**
     * Mirrors the value returned by machine.toggleBoost and is shown as a '*' marker in the title.
     */
    public boolean
        boosted;
    /**
     * Speed exponent returned by machine.setDoubler: a positive n shows as x(1<<n), a negative n
     * as 1/(1<<-n), and 0 shows no factor.
     */
    private int
        doublerMode;

    /**
     * True while debug item 0 or 1 is checked; it puts a [debug] prefix on the title, takes
     * precedence over [pause] and makes updateCursor choose the default cursor.
     */
    private boolean
        debug;
    /**
     * Palette files, one for the single CRT item or two for the CRT selector, indexed the same way
     * as crtItems.
     */
    private File[]
        crtFiles;
    private File
        screenShotDir;
    /**
     * Burst count and mixer value from their radio groups; an unpaused ScreenShot passes the count
     * and the interval minus one to machine.saveScreenShots.
     */
    private int
        shotsRemaining,
        shotInterval;
    /**
     * Slot roles as used here: 0 base key map, 1 base touch panel, 2 typer input file, 3 key map
     * override from a cassette setmap, 4 panel override from a setmap, 5 file for the mod input
     * item.
     */
    private File[]
        dataFiles;
    /**
     * One lock flag per keyboardOption label; each LOCK command sets its entry from
     * keyboard.hasOption, and the array is passed to applyKeyMask and to the virtual keyboard
     * panel.
     */
    private boolean[]
        keyMask;
    /**
     * Set from keyboard.isPaused by the Rome2Kana command; while true the title ends in <R/KANA>
     * and applyKeyMask is skipped.
     */
    private boolean
        kanaMode;
    /**
     * The panel and its frame are created on the first toggle of the virtual keyboard and reused
     * afterwards.
     */
    private KeyboardBase
        keyboardPanel;
    private VirtualKeyboardFrame
        virtualKeyboard;
    /**
     * Selected virtual keyboard layout, an index into keyLabels and keyBackgrounds; -1 when the
     * subclass offers no keyboard option.
     */
    private int
        keyboardIndex;
    private String[]
        keyLabels;
    private int[]
        keyBackgrounds;
    /**
     * True when the keyboard's path label ends with "..."; then the label opens a file dialog and
     * a separate check item toggles the mod input, and only then are +Typer.#mod bindings kept.
     */
    private boolean
        inputFileIsMod;
    /**
     * Pairs per cassette channel: entry 2n is the player file and entry 2n+1 the recorder file or
     * directory of channel n, so the length is twice the channel count.
     */
    private File[]
        cassetteFiles;
    private File
        printerFile;
    /**
     * Command prefixes built from the slot names: "<name>=" picks a board page through
     * applySelectedPage, and "<name>.slot:" sets one slot value through applyGroupValue.
     */
    protected String
        slotPrefix0,
        sectionPrefix1,
        slotPrefix1,
        sectionPrefix2,
        slotPrefix2,
        sectionPrefix3,
        slotPrefix3;
    private File
        dumpDir,
        debugFile;
    private MonitorWindow
        monitorWindow;
    private TracerDialog
        tracerWindow;
    /**
     * Character table and font handed to MonitorWindow when it is first opened.
     */
    private final char[]
        charMap;
    private final Font
        charMapFont;
    private boolean
        consoleAttributes;
    /**
     * Name lists sent to machine.setNames while console attributes are on; nulls are sent when
     * they are turned off.
     */
    private String[]
        cpu1Names,
        cpu2Names;
    /**
     * When set, each key press and release is logged with its folded code.
     */
    private boolean
        trace;
    /**
     * Optional colors applied to the items made by addMenuItem and addCheckMenuItemEnabled; null
     * leaves the look and feel default.
     */
    private Color
        foregroundColor,
        backgroundColor;

    /**
     * reset() relabels this item to RESET the first time it powers the machine on.
     */
    public JMenuItem
        resetItem;
    public JCheckBoxMenuItem
        resetClearItem,
        boostItem;
    /**
     * Radio groups read by the Doubler= and Smooth= commands to turn a command into the value sent
     * to the machine.
     */
    public ButtonGroup
        doublerGroup,
        smoothGroup;
    /**
     * Either this single item or the two crtItems exist; +CRT: picks index 0 when crtItems is null
     * and otherwise the command's index minus one.
     */
    private JMenuItem
        singleCrtItem;
    private JCheckBoxMenuItem[]
        crtItems;
    /**
     * Optional checkbox sending CRT=0; setCrtSelection keeps it checked exactly when the second
     * palette is active.
     */
    private JCheckBox
        crtCheck;
    private JCheckBoxMenuItem
        noiseItem;
    private ButtonGroup
        burstGroup,
        mixerGroup;
    private JCheckBoxMenuItem
        cursorItem,
        redrawItem;
    private JMenuItem
        keyMapItem;
    /**
     * Indexed by lock number as Log.getIndex returns it; entries may be null, and both the LOCK
     * command and setLockState skip a null entry.
     */
    private JCheckBoxMenuItem[]
        lockItems;
    private JCheckBoxMenuItem
        rome2KanaItem,
        virtualKeyboardItem,
        panelItem;
    private ButtonGroup
        virtualKeyboardGroup,
        typeSpeedGroup;
    private JCheckBoxMenuItem
        inputFileItem,
        blasterItem;
    private ButtonGroup
        blasterGroup;
    /**
     * Per-channel cassette arrays, all sized to half of cassetteFiles when addCassettePlayer is
     * first called.
     */
    private JCheckBoxMenuItem[]
        cassetteMenuItems;
    private JMenu[]
        cassetteMenus;
    /**
     * Block search items per channel; loadCassette grows the row when a tape has more blocks than
     * items and hides the unused ones.
     */
    private JMenuItem[][]
        searchItems;
    private JCheckBoxMenuItem[]
        pauseItems,
        recorderItems;
    private JCheckBoxMenuItem
        printerItem;
    /**
     * One radio group per menu index 0 to 3, filled by addRadioGroup and read by
     * applySelectedPage.
     */
    private ButtonGroup[]
        radioGroups;
    /**
     * Board setting submenus and their radio groups as [menuIndex][slot], created by addSubMenus
     * or addDoublerMenus and refreshed by applySelectedPage.
     */
    private JMenu[][]
        subMenus;
    private ButtonGroup[][]
        subGroups;
    private JCheckBoxMenuItem[]
        debugMenuItems,
        traceMenuItems;
    private JCheckBoxMenuItem
        debugConfigItem,
        tracerGuiItem,
        monitorGuiItem,
        consoleAttributesItem;
    /**
     * Null when the subclass sets no pixel canvas; then display commands are not dispatched and
     * cursor, icon and full-screen work is skipped.
     */
    private PixelCanvas
        canvas;
    /**
     * When set, the canvas lives in this dialog: the frame is not resizable, full screen stays off
     * and scaling resizes the dialog instead.
     */
    protected CanvasDialog
        subWindow;

    private GraphicsDevice
        screenDevice;
    private DisplayMode
        savedDisplayMode;
    private DisplayMode
        fullScreenMode;
    private int
        fullScreenScale;
    private Insets
        fullScreenInsets;
    /**
     * inTransition is set on entering full screen and cleared by leaveFullScreen; while it is set,
     * fitToWindow does nothing.
     */
    private boolean
        inFullScreen,
        fullScreenUnsupported,
        inTransition;
    public boolean
        resizable;
    /**
     * Entry 0 is the scale in percent and entries 1 to 4 are the top, left, bottom and right
     * margins at 100%; fitToWindow and setScale write entry 0.
     */
    public int[]
        windowBounds;
    /**
     * Canvas rotation: 0 is upright; computeInsets rotates margins for 1 and 2, other nonzero
     * values swap width and height but keep the upright margin order.
     */
    public int
        orientation;
    /**
     * A single Insets object that computeInsets updates in place, so gridConstraints keeps seeing
     * current margins through the same reference.
     */
    private Insets
        insets;
    private GridBagLayout
        gridLayout;
    private GridBagConstraints
        gridConstraints;
    /**
     * Canvas size at 100% before rotation, without margins; rotated orientations swap the two when
     * sizes are computed.
     */
    public int
        baseWidth,
        baseHeight;
    /**
     * The virtual keyboard frame width is rounded up to a multiple of this value.
     */
    public int
        crtWidth;
    /**
     * Slot 0 is the default cursor, 1 a blank cursor loaded from /res/null.png, 2 the hand cursor,
     * and slots from 3 hold the subclass cursors in their given order.
     */
    private Cursor[]
        cursors;
    /**
     * cursorFlags holds one bit per cursor reason (bit 0 set by setCanvas, bit 1 while a panel
     * icon is shown); cursorMask is -1 or cursorIndex and decides when the blank cursor is used.
     */
    private int
        cursorFlags,
        cursorMask,
        cursorIndex;
    /**
     * Keystrokes already bound to commands or menu mnemonics; the key listener drops these so a
     * shortcut does not also press an emulated key.
     */
    private KeyStroke[]
        shortcutKeys;
    /**
     * Cache for the panel overlay: the image is reloaded only when the PNG file it comes from
     * changes.
     */
    private File
        iconFile;
    private Image
        iconImage;
    /**
     * Set by initFullScreen when the runtime lacks a probed method; then the Swing focus manager
     * is disabled and raw key codes are used without translation.
     */
    private boolean
        noFocusManager;

    private EmulatorMenuBar
        menuBar;
    /**
     * Menu bar visibility the user picked; updateBuffering hides the bar in full screen no matter
     * what this holds.
     */
    private boolean
        menuVisible= true;

    /**
     * Timestamps for the 125 ms debounce in actionPerformed; lastEventTime is stamped when a
     * command finishes and also when one is dropped.
     */
    private long
        lastEventTime= System.currentTimeMillis(),
        eventTime;

    public static final Font
        DIALOG_FONT= new Font("Dialog", Font.PLAIN, 10);

    /*******************************************************************************************/
    public EmulatorFrame(final DebugSettings config, final boolean noDebug)
    {
        // Delegates to the private constructor with no launcher.
        this(config, null, noDebug);
    }

    /*******************************************************************************************/
    private EmulatorFrame(final DebugSettings config, final Launcher launcher, final boolean noDebug)
    {
        // The frame is created on the default screen's configuration, the same device
        // initFullScreen later switches.
        super(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
        this.debugEnabled= !noDebug;
        final Rectangle
            bounds= GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        this.screenWidth= bounds.width;
        this.screenHeight= bounds.height;

        this.iniFile= config.configFile;
        // The launcher argument is not kept, so exit() ends the process directly.
        this.launcher= null;
        this.id= -1;
        SwingUtil.setLookAndFeel(this, config.lookAndFeel);

        this.cpu1Names= config.cpu1Names;
        this.cpu2Names= config.cpu2Names;

        // The system slot prefix is fixed; the three board slots take their command prefixes from
        // the configured slot names.
        this.slotPrefix0= "SYS.slot:";
        this.sectionPrefix1= config.slot1Name+"=";
        this.slotPrefix1= config.slot1Name+".slot:";
        this.sectionPrefix2= config.slot2Name+"=";
        this.slotPrefix2= config.slot2Name+".slot:";
        this.sectionPrefix3= config.slot3Name+"=";
        this.slotPrefix3= config.slot3Name+".slot:";

        this.running= config.powerOn;
        this.boosted= false;
        this.doublerMode= config.doublerRange.value;

        // The machine must exist before anything below runs: the keyboard, file setup, menus and
        // cassette loading all call it.
        machine= createMachine(config);
        machine.attachHost(config, ControlWiring.create(config, machine.codecs()));
        this.keyboard= machine.getKeyboard();
        // Names are pushed to the machine only when console attributes are enabled; otherwise the
        // field stays false and nothing is sent.
        if (config.consoleAttributes)
            this.setConsoleAttributes(config.consoleAttributes);
        final ChoiceOption option;
        // A null option means the machine has no virtual keyboard; then keyboardIndex stays -1 and
        // the label and background arrays stay null.
        if ((option= createKeyboardOption(config)) != null)
        {
            // The index chosen for the configured virtual key is stored back into config so both
            // agree.
            this.keyboardIndex= option.select(config.virtualKey);

            keyLabels= config.keyLabels;
            keyBackgrounds= config.keyBackgrounds;
            config.virtualKey= this.keyboardIndex;
        }
        else
            this.keyboardIndex= -1;
        initKeyboard(config, this.keyboard);
        // Needs machine set, because it may start recording and load key tables, input, log and
        // debug files.
        setupFiles(config);
        // One lock flag per keyboard option label, left false until LOCK commands or setLockState
        // change them.
        if (config.keyboardOption != null)
            this.keyMask= new boolean[config.keyboardOption.labels.length];

        // A negative mount color means none is configured and the look and feel colors stay.
        if (config.mountFg >= 0)
            this.foregroundColor= new Color(config.mountFg);
        if (config.mountBg >= 0)
            this.backgroundColor= new Color(config.mountBg);

        // The menu bar exists before initView so the menu builders and loadKeyBindings can reach
        // it; initFullScreen and setResizable below read canvas, subWindow and resizable as the
        // view setup leaves them.
        this.menuBar= new EmulatorMenuBar(this);
        initView(this.menuBar, config, option);
        initFullScreen(config);

        // Cassettes load after the menus because loadCassette fills the player items and search
        // menus that initView created.
        loadCassettes(config.cassetteBlocks);
        refresh();

        // Input methods are off and the frame listens to its own keys so raw key codes reach
        // keyPressed and keyReleased.
        this.enableInputMethods(false);
        this.addKeyListener(this);
        // On runtimes without the probed methods the Swing focus manager is disabled; otherwise
        // focus traversal keys are turned off so Tab and similar keys reach the key listener.
        if (noFocusManager)
            FocusManager.disableSwingFocusManager();
        else
            setFocusTraversalKeysEnabled(false);
        this.setJMenuBar(this.menuBar);
        updateBuffering();

        // Only a frame that holds the canvas itself can be resized, and only if the view allowed
        // it.
        setResizable(canvas != null && subWindow == null && resizable);
        // pack() sizes the frame first, so the preferred size below includes the menu bar and
        // decoration.
        this.pack();
        final Dimension mainSize= this.getPreferredSize();

        //====================
        // 画面サイズ
        //====================
        if (subWindow == null)
        {
            // A saved position is clamped onto the screen; otherwise the frame is centered, for
            // example 1920x1040 with a 660x480 frame gives (630, 186).
            if (config.mainWindowPos != null)
                this.setLocation(clampLocation(config.mainWindowPos, mainSize));
            else if (id == -1)
                this.setLocation((screenWidth-mainSize.width)/2, (screenHeight-mainSize.height)/3);
            else
                this.setLocation((screenWidth-mainSize.width)/2, screenHeight/2 + mainSize.height*(id-1));
        }
        else
        {
            // With a separate canvas window, the two windows are stacked and the pair is centered
            // vertically with the sub window on top.
            final Dimension
                subSize= subWindow.getPreferredSize();
            // When the frame is wider, it is centered and the sub window goes above it,
            // left-aligned (position 5); otherwise the frame's right edge lines up with the
            // centered sub window and the sub window is centered above (position 7).
            if (mainSize.width > subSize.width)
            {
                if (config.mainWindowPos != null)
                    this.setLocation(clampLocation(config.mainWindowPos, mainSize));
                else
                    this.setLocation((screenWidth-mainSize.width)/2, (screenHeight-mainSize.height-subSize.height)/3 + subSize.height);
                this.placeWindow(subWindow, 5, this);
            }
            else
            {
                if (config.mainWindowPos != null)
                    this.setLocation(config.mainWindowPos);
                else
                    this.setLocation((screenWidth-subSize.width)/2 + subSize.width - mainSize.width, (screenHeight-mainSize.height-subSize.height)/3 + subSize.height);
                this.placeWindow(subWindow, 7, this);
            }

            // The sub window is shown only after it has been placed relative to the frame.
            subWindow.setVisible(true);
        }

        // Both windows accept dropped files through the drop handler of this frame.
        new DropTarget(this.getContentPane(), this);
        if (subWindow != null)
            new DropTarget(subWindow.getContentPane(), this);

        //====================
        final ToolTipManager
            manager= ToolTipManager.sharedInstance();
        // Tooltip timings in milliseconds are set on the shared manager, so they apply to every
        // tooltip in the application.
        manager.setInitialDelay(250);
        manager.setReshowDelay(2500);
        manager.setDismissDelay(5000);

        // With charMapFont null, charMap is Log.charTable; with a font, each byte would map to
        // 0xF000 plus the byte.
        this.charMapFont= null;
        if (charMapFont == null)
            this.charMap= Log.charTable;
        else
        {
            this.charMap= new char[0x100];
            for (int i= 0; i < this.charMap.length; i++)
                this.charMap[i]= (char)(0xf000 | i);
        }

        machine.refreshTrace();

        // If trace item 0 starts checked, key logging is turned on and the modifier legend printed
        // now, as the Trace:0 command would do.
        if (this.traceMenuItems[0].isSelected())
            this.setTrace(0, true);

        // Startup full screen is applied only to a frame with id -1.
        if (config.fullScreen && id == -1)
            this.toggleFullScreen();
    }

    /*******************************************************************************************/
    private Point clampLocation(final Point location, final Dimension screenSize)
    {
        // Changes the given point in place and returns it, so the window's top-left stays on the
        // screen and its far edge stays within the screen size; for example x 1500 with width 660
        // on a 1920 screen becomes 1260.
        if (location.x < 0)
            location.x= 0;
        else
        {
            final int
                maxX= screenWidth-screenSize.width;
            if (location.x > maxX)
                location.x= maxX;
        }
        if (location.y < 0)
            location.y= 0;
        else
        {
            final int
                maxY= screenHeight-screenSize.height;
            if (location.y > maxY)
                location.y= maxY;
        }
        return location;
    }

    /*******************************************************************************************
     * エミュレータ本体の生成
    *******************************************************************************************/
    protected abstract EmulatorThread createMachine(final DebugSettings config);

    /*******************************************************************************************
     * 仮想キーボードの選択肢
     * @return 仮想キーボードの選択肢（nullの場合は仮想キーボードが存在しない事を表す）
    *******************************************************************************************/
    protected abstract ChoiceOption createKeyboardOption(final DebugSettings config);

    /*******************************************************************************************/
    protected void initKeyboard(final DebugSettings config, final EmulatorControl keyboard)
    {
        // nop
    }

    /*******************************************************************************************/
    public void setupFiles(final DebugSettings config)
    {
        // Paths are taken from config before any check, so later dialogs start from the configured
        // files even when they do not exist yet.
        this.crtFiles= config.displayFiles;
        this.dataFiles= config.keyboardFiles;
        this.cassetteFiles= config.cassetteFiles;
        this.printerFile= config.printFile;
        this.screenShotDir= config.pngDir;
        this.dumpDir= config.dumpDir;
        this.debugFile= config.debugFile;
        // Odd entries are recorder paths: any that is not an existing file is created as a
        // directory so a save dialog can start in it.
        if (cassetteFiles != null)
            for (int i= 1; i < cassetteFiles.length; i+= 2)
            {
                final File
                    directory;
                if ((directory= cassetteFiles[i]) != null)
                    if (!directory.isFile())
                        directory.mkdirs();
            }
        // A printer path that is not an existing file is created as a directory too.
        if (printerFile != null)
            if (!printerFile.isFile())
                printerFile.mkdirs();
        // Screenshots are set up only when palette files are configured; the burst count and mixer
        // interval start from the configured choices.
        if (crtFiles != null)
        {
            screenShotDir.mkdirs();
            this.shotsRemaining= config.burstControl.value;
            this.shotInterval= config.mixerControl.value;
        }
        dumpDir.mkdirs();

        //====================
        if (cassetteFiles != null)
            for (int i= 0; i < cassetteFiles.length; i+= 2)
            {
                final int
                    cassetteIndex= i/2;
                final File
                    cassetteFile;
                if ((cassetteFile= cassetteFiles[i+1]) != null)
                    if (cassetteFile.isFile())
                        machine.saveChannel(cassetteIndex, cassetteFile);
            }
        // The typer input is loaded only when a type speed range exists; the machine returns the
        // file it actually used, which replaces the configured one.
        if (config.typerRange != null)
            if (dataFiles[2].isFile())
                dataFiles[2]= machine.loadInputFile(dataFiles[2]);
        // Mode 1 loads the touch panel table; the file the machine returns is kept.
        if (dataFiles[1].isFile())
            dataFiles[1]= machine.loadKeyTable(1, dataFiles[1]);
        if (printerFile != null)
            if (printerFile.isFile())
                this.printerFile= machine.setLogFile(printerFile);
        // An existing debug config file is handed to the machine at startup.
        if (debugFile.isFile())
            machine.resolveFile(debugFile);
        // Refreshes the panel overlay and hand cursor flag; it does nothing while no canvas is
        // set.
        updateIcon();
    }

    /*******************************************************************************************/
    protected abstract void initView(final EmulatorMenuBar menu, final DebugSettings config, final ChoiceOption stateOption);

    /*******************************************************************************************/
    private void loadCassettes(final int[] record)
    {
        // No player files means no cassette menus, so there is nothing to load.
        if (cassetteFiles == null)
            return;

        // Each channel whose player entry is an existing file is loaded with the mode the record
        // array holds at that channel's index.
        for (int i= 0; i < cassetteFiles.length; i+= 2)
        {
            final int
                cassetteIndex= i/2;
            final File
                cassetteFile;
            if ((cassetteFile= cassetteFiles[i]) != null)
                if (cassetteFile.isFile())
                    loadCassette(cassetteIndex, cassetteFile, record[cassetteIndex]);
        }
    }

    /*******************************************************************************************/
    protected final GridBagLayout createGridLayout(final JPanel content)
    {
        // Created once: the first call sets constraints for the given panel with the current
        // insets, and later calls return the same layout and ignore their argument.
        if (this.gridLayout == null)
        {
            this.gridLayout= new GridBagLayout();
            this.gridConstraints= new GridBagConstraints();
            this.gridConstraints.insets= computeInsets();
            this.gridLayout.setConstraints(content, gridConstraints);
        }
        return this.gridLayout;
    }

    /*******************************************************************************************/
    private Insets computeInsets()
    {
        // Margins are scaled with the current percentage and integer division; for example
        // windowBounds {200, 8, 4, 8, 4} gives top 16, left 8, bottom 16, right 8.
        final int
            scale= windowBounds[0],
            top= windowBounds[1]*scale/100,
            left= windowBounds[2]*scale/100,
            bottom= windowBounds[3]*scale/100,
            right= windowBounds[4]*scale/100;
        // Orientation 1 moves each margin one side round (left becomes top, bottom becomes left);
        // orientation 2 goes the other way; any other value keeps the upright order.
        switch (this.orientation)
        {
        default:
            if (this.insets == null)
                this.insets= new Insets(top, left, bottom, right);
            else
            {
                this.insets.top= top;
                this.insets.left= left;
                this.insets.bottom= bottom;
                this.insets.right= right;
            }
            break;
        case 1:
            if (this.insets == null)
                this.insets= new Insets(left, bottom, right, top);
            else
            {
                this.insets.top= left;
                this.insets.left= bottom;
                this.insets.bottom= right;
                this.insets.right= top;
            }
            break;
        case 2:
            if (this.insets == null)
                this.insets= new Insets(right, top, left, bottom);
            else
            {
                this.insets.top= right;
                this.insets.left= top;
                this.insets.bottom= left;
                this.insets.right= bottom;
            }
            break;
        }
        return this.insets;
    }

    /*******************************************************************************************/
    private void updateBuffering()
    {
        // The menu bar is shown only outside full screen and only when the user has not hidden it.
        this.menuBar.setVisible(!inFullScreen && menuVisible);

        // In full screen, Swing double buffering is turned off; in a window it is on for the
        // repaint manager but off for the root and content panes.
        if (inFullScreen)
            RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
        else
        {
            RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
            this.getRootPane().setDoubleBuffered(false);
            ((JComponent)this.getContentPane()).setDoubleBuffered(false);
        }
    }

    /*******************************************************************************************/
    public final void repack()
    {
        // Packing in full screen would change the full-screen window's size, so it is skipped
        // there.
        if (this.inFullScreen)
            return;

        this.pack();
    }

    /*******************************************************************************************
     * スケール更新（ウィンドウ表示時のみ有効）
     * @param newScale スケール[%] ... 100%以下の値を指定しても100%まで拡大される
    *******************************************************************************************/
    private void setScale(int newScale)
    {
        // Scaling applies only to a resizable window that is not in full screen; the machine is
        // idled first so it does not draw while the size changes.
        if (this.inFullScreen)
            return;
        if (!this.resizable)
            return;
        this.machine.waitIdle();

        final Window
            window= (this.subWindow != null) ? this.subWindow : this;
        final Dimension
            preferredSize= window.getPreferredSize(),
            currentSize= window.getSize();
        // How far the user has dragged the window away from its preferred size; within one pixel
        // on both axes counts as untouched.
        final int
            diffW= currentSize.width-preferredSize.width,
            diffH= currentSize.height-preferredSize.height;
        int
            width, height;
        // Growing is always honoured; shrinking is honoured only from an untouched window, and
        // otherwise the window just returns to its preferred size.
        if (newScale >= this.windowBounds[0] || diffH >= -1 && diffH <= 1 && diffW >= -1 && diffW <= 1)
        {
            if (newScale <= 100)
                newScale= 100;

            final int
                baseWidth,
                baseHeight,
                extraHeight;
            // Rotated orientations swap the canvas width and height and also swap which margin
            // pair goes with each axis.
            if (this.orientation == 0)
            {
                baseWidth= this.baseWidth+this.windowBounds[2]+this.windowBounds[4];
                baseHeight= this.baseHeight+this.windowBounds[1]+this.windowBounds[3];
            }
            else
            {
                baseWidth= this.baseHeight+this.windowBounds[1]+this.windowBounds[3];
                baseHeight= this.baseWidth+this.windowBounds[2]+this.windowBounds[4];
            }
            // When the menu bar is hidden, its height is removed from the decoration height.
            if (this.menuBar.isVisible())
                extraHeight= this.extraHeight;
            else
                extraHeight= this.extraHeight-this.menuBar.getHeight();

            // Steps down by 25% until the window fits the screen; with base 640x400, extra 16x60,
            // a 1920x1040 screen and 300%, the steps give 275, 250, then 225, which sets 1456x960.
            for (;;)
            {
                width= baseWidth*newScale/100 + this.extraWidth;
                height= baseHeight*newScale/100 + extraHeight;
                if (width > this.screenWidth || height > this.screenHeight)
                {
                    newScale-= 25;
                    if (newScale >= 100)
                        continue;
                }
                // Nothing changes when the fitted scale is the current one and the window is
                // already at its preferred size.
                if (newScale == this.windowBounds[0] && currentSize.equals(preferredSize))
                    return;
                break;
            }
        }
        else
        {
            width= preferredSize.width;
            height= preferredSize.height;
        }

        //====================
        window.setSize(width, height);
    }

    /*******************************************************************************************/
    private void initFullScreen(final DebugSettings config)
    {
        // Full screen stays off unless the canvas is in the frame and a matching display mode is
        // found.
        this.fullScreenUnsupported= true;
        this.noFocusManager= false;
        if (canvas != null && subWindow == null)
        {
            // A volume other than 100 counts as stretch mode, where full screen is refused.
            if (config.volume != 100)
            {
                Log.warn("FullScreen", "Unavailable in stretch mode");
                return;
            }

            int
                scale= config.screenBounds[0],
                width= config.screenBounds[1],
                height= config.screenBounds[2];
            // A positive scale is clamped to at least 100 and rounded down to a multiple of 25,
            // and missing sizes derive from 640x400; 130 becomes 125 and gives 800x500.
            if (scale > 0)
            {
                if (scale < 100)
                    scale= 100;
                else
                    scale= scale/25*25;

                if (width == 0)
                    width= scale*640/100;
                if (height == 0)
                    height= scale*400/100;
            }
            try
            {
                this.screenDevice= GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                // A bit depth of 0 in the config means the display's current depth; entry 4 is the
                // refresh rate.
                final int
                    defaultBit= screenDevice.getDisplayMode().getBitDepth(),
                    bitDepth= (config.screenBounds[3] == 0) ? defaultBit : config.screenBounds[3];
                this.fullScreenMode= new DisplayMode(width, height, bitDepth, config.screenBounds[4]);
                if (screenDevice.isFullScreenSupported())
                {
                    final DisplayMode
                        modes[]= screenDevice.getDisplayModes();
                    boolean
                        supported= false;
                    // The requested mode must equal one of the modes the device lists; otherwise
                    // every listed mode is logged so a working one can be chosen.
                    for (int i= 0; i < modes.length; i++)
                        if (modes[i].equals(this.fullScreenMode))
                        {
                            supported= true;
                            break;
                        }
                    this.fullScreenUnsupported= !supported;

                    if (fullScreenUnsupported)
                    {
                        Log.warn("FullScreen", new StringBuffer("Unsupported Mode (").append(describeMode(fullScreenMode, scale)).append(")").toString());
                        for (int i= 0; i < modes.length; i++)
                            Log.println(describeMode(modes[i], -1));
                    }
                    else
                    {
                        this.fullScreenScale= scale;
                        this.fullScreenInsets= new Insets(0, 0, 0, 0);
                        Log.info("FullScreen", describeMode(fullScreenMode, scale));
                    }
                }
                else
                    Log.warn("FullScreen", "Unsupported");
            }
            catch (NoSuchMethodError e)
            {
                Log.warn("FullScreen", new StringBuffer("Unsupported (Java : ").append(System.getProperty("java.vm.version")).append(")").toString());
                this.noFocusManager= true;
            }
        }
        else
        {
            try
            {
                // Probes for a newer MouseEvent method; if the runtime lacks it, the Swing focus
                // manager is later disabled.
                MouseEvent.getMouseModifiersText(8);
            }
            catch (NoSuchMethodError e)
            {
                this.noFocusManager= true;
            }
        }
    }

    /*******************************************************************************************/
    private static String describeMode(final DisplayMode dm, final int scale)
    {
        // Formats a mode such as "800x500<125%>\t32bit\t60Hz"; scales below 100, including the -1
        // used when listing modes, leave out the percentage.
        return new StringBuffer()
            .append(dm.getWidth()).append("x").append(dm.getHeight())
            .append((scale < 100) ? "\t" : new StringBuffer("<").append(scale).append("%>\t").toString())
            .append(dm.getBitDepth()).append("bit\t")
            .append(dm.getRefreshRate()).append("Hz")
            .toString();
    }

    /*******************************************************************************************/
    private void toggleFullScreen()
    {
        // Full screen is refused when unsupported and when the canvas is rotated.
        if (this.fullScreenUnsupported)
            return;
        if (this.orientation != 0)
            return;

        // Any visible helper window blocks the switch with a log entry; hidden ones are disposed
        // and cleared so they are created again when next opened.
        this.machine.waitIdle();
        if (virtualKeyboard != null)
            if (virtualKeyboard.isVisible())
            {
                Log.warn(null, "reject");
                return;
            }
            else
            {
                hideVirtualKeyboard();
                virtualKeyboard.dispose();
                virtualKeyboard= null;
            }
        if (monitorWindow != null)
            if (monitorWindow.isVisible())
            {
                Log.warn(null, "reject");
                return;
            }
            else
            {
                monitorWindow.setVisible(false);
                monitorWindow.dispose();
                monitorWindow= null;
            }
        if (tracerWindow != null)
            if (tracerWindow.isVisible())
            {
                Log.warn(null, "reject");
                return;
            }
            else
            {
                tracerWindow.setVisible(false);
                tracerWindow.dispose();
                tracerWindow= null;
            }

        // The frame is hidden while switching so the decoration change and the mode change are not
        // painted halfway.
        this.setVisible(false);
        this.menuBar.setVisible(false);
        if (this.inFullScreen)
            leaveFullScreen(true);
        else
        {
            // inTransition stops fitToWindow from rescaling while the full-screen window takes the
            // new size.
            this.inTransition= true;
            this.canvas.setScale(fullScreenScale, orientation);
            gridConstraints.insets= fullScreenInsets;
            gridLayout.setConstraints(canvas, gridConstraints);
            this.savedDisplayMode= screenDevice.getDisplayMode();
            // Java allows setUndecorated only on a frame that is not displayable, so the peer is
            // removed first.
            if (this.isDisplayable())
                this.removeNotify();
            this.setUndecorated(true);
            screenDevice.setFullScreenWindow(this);
            // If the device cannot change display modes, the frame goes back to a window without
            // restoring a mode and full screen is marked unsupported from then on.
            if (screenDevice.isDisplayChangeSupported())
            {
                screenDevice.setDisplayMode(fullScreenMode);
                this.inFullScreen= true;
            }
            else
            {
                Log.warn("FullScreen", "Unsupported");
                leaveFullScreen(false);
                this.fullScreenUnsupported= true;
            }
        }
        updateBuffering();
        this.setVisible(true);
    }

    /*******************************************************************************************/
    private void leaveFullScreen(final boolean modeChange)
    {
        // Restores the window scale and the saved margins on the canvas layout before the frame
        // leaves full screen.
        canvas.setScale(windowBounds[0], orientation);
        gridConstraints.insets= insets;
        gridLayout.setConstraints(canvas, gridConstraints);
        // The saved display mode is restored only when a mode change actually happened.
        if (modeChange)
            screenDevice.setDisplayMode(savedDisplayMode);
        screenDevice.setFullScreenWindow(null);
        // The peer is removed again so decoration can be turned back on.
        if (this.isDisplayable())
            this.removeNotify();
        this.setUndecorated(false);
        this.inFullScreen= false;
        this.inTransition= false;
    }

    /*******************************************************************************************/
    protected abstract void refresh();

    /*******************************************************************************************/
    protected final String decorateTitle(final String title)
    {
        // Adds state markers to the title: [debug] wins over [pause], then the speed tag, then
        // either <R/KANA> or whatever applyKeyMask adds for active locks.
        String
            decorated= title;
        if (this.debug)
            decorated= new StringBuffer("[debug] ").append(decorated).toString();
        else if (this.paused)
            decorated= new StringBuffer("[pause] ").append(decorated).toString();
        final String
            doubler= (doublerMode == 0)
            ? (this.boosted) ? " [*]" : ""
            : new StringBuffer()
                .append(
                    (doublerMode > 0) ? ((this.boosted) ? " [*" : " [x")+(1 << doublerMode) :
                                         ((this.boosted) ? " [*/" : " [1/")+(1 << -doublerMode))
                .append("]")
                .toString();
        if (this.kanaMode)
            return new StringBuffer().append(decorated).append(doubler).append(" <R/KANA>").toString();
        else
            return applyKeyMask(new StringBuffer().append(decorated).append(doubler).toString(), keyMask);
    }

    /**
     * Gets the decorated title and the lock flags; it is not called while Rome2Kana mode is on.
     */
    protected abstract String applyKeyMask(String title, boolean[] keyMask);

    //===========================================================================================
    private JMenuItem addMenuItem(final JMenu menu, final String label, final String command, final String text)
    {
        // Makes two entries: the labelled one from SwingUtil and, below it, a second item showing
        // the file name; both send the same command, so either one opens the dialog.
        final JMenuItem
            source= SwingUtil.addMenuItem(this, menu, label, command, null);
        JMenuItem
            item;
        item= new JMenuItem();
        item.setActionCommand(command);
        item.addActionListener(this);
        if (foregroundColor != null)
            item.setForeground(foregroundColor);
        // A background color goes on both items so the pair looks like one block.
        if (backgroundColor != null)
        {
            source.setBackground(backgroundColor);
            item.setBackground(backgroundColor);
        }
        menu.add(item);
        item.setText(text);
        return item;
    }

    //===========================================================================================
    private JCheckBoxMenuItem addCheckMenuItem(final JMenu menu, final String label, final String command, final String text, final String checkCommand)
    {
        // The check item is enabled.
        return addCheckMenuItemEnabled(menu, label, command, text, checkCommand, true);
    }

    //===========================================================================================
    private JCheckBoxMenuItem addCheckMenuItemEnabled(final JMenu menu, final String label, final String command, final String text, final String checkCommand, final boolean enabled)
    {
        // The labelled item sends command (usually a dialog) and the check item below sends
        // checkCommand (a toggle); a disabled pair gets no listener and shows "== empty ==".
        final JMenuItem
            source= SwingUtil.addMenuItem(this, menu, label, command, null);
        source.setEnabled(enabled);
        JCheckBoxMenuItem
            item;
        item= new JCheckBoxMenuItem();
        item.setEnabled(enabled);
        if (enabled)
        {
            item.setActionCommand(checkCommand);
            item.addActionListener(this);
            if (foregroundColor != null)
                item.setForeground(foregroundColor);
            if (backgroundColor != null)
            {
                source.setBackground(backgroundColor);
                item.setBackground(backgroundColor);
            }
        }
        menu.add(item);
        // setItemText with a null text also disables and unchecks the item.
        if (enabled)
            setItemText(item, text);
        else
            item.setText("== empty ==");
        return item;
    }

    //===========================================================================================
    protected final void addRadioGroup(final JMenu parent, final int menuIndex, final String groupKey, final ChoiceOption option)
    {
        // Four groups, one per menu index; an index not filled stays null and applySelectedPage
        // ignores it.
        if (radioGroups == null)
            radioGroups= new ButtonGroup[4];
        radioGroups[menuIndex]= SwingUtil.addRadioMenuItems(this, parent, option, groupKey);
    }

    /*******************************************************************************************/
    protected String formatName(final String nameInitial)
    {
        // Default display name for a setting; subclasses may override it.
        return nameInitial;
    }

    //===========================================================================================
    protected final int addDoublerMenus(final JMenu parent, final String groupKey, final int[][][] availables, final ChoiceOption option)
    {
        // Builds system setting submenus from availables[0][0] and keeps their groups in
        // subGroups[0]; subMenus[0] stays unset.
        if (subMenus == null)
        {
            subMenus= new JMenu[4][];
            subGroups= new ButtonGroup[4][];
        }

        final int[]
            availability= availables[0][0];
        final ButtonGroup[]
            buttonGroups= subGroups[0]= new ButtonGroup[availability.length];
        int
            released= 0;
        // Settings with a null name get no menu and leave a null group, which applyGroupValue then
        // skips.
        for (int i= 0; i < availability.length; i++)
        {
            final String
                nameInitial= machine.getSettingName(0, i);
            if (nameInitial != null)
            {
                final String
                    name= formatName(nameInitial);
                final JMenu
                    menu= new JMenu(name);
                // Selecting the slot's available value first makes it the initial radio choice;
                // the command key ends with the slot number, such as "<groupKey>3=".
                option.select(availability[i]);
                buttonGroups[i]= SwingUtil.addRadioMenuItems(this, menu, option, new StringBuffer().append(groupKey).append(i+1).append("=").toString());
                parent.add(menu);
                released++;
            }
        }
        // released が０の場合開放する
        if (released == 0)
            subGroups[0]= null;
        return released;
    }

    //===========================================================================================
    protected final void addSubMenus(final JMenu parent, final int menuIndex, final String groupKey, final int index, final int[][][] availables, final ChoiceOption option)
    {
        // Builds one submenu per slot of the chosen board; they are kept so applySelectedPage can
        // retitle, enable and reselect them when the board changes.
        if (subMenus == null)
        {
            subMenus= new JMenu[4][];
            subGroups= new ButtonGroup[4][];
        }

        final int[]
            availability= availables[menuIndex][index];
        final JMenu[]
            menus= subMenus[menuIndex]= new JMenu[availability.length];
        final ButtonGroup[]
            buttonGroups= subGroups[menuIndex]= new ButtonGroup[availability.length];
        for (int i= 0; i < availability.length; i++)
        {
            final String
                name= machine.getSettingName(menuIndex, i);
            // A slot without a setting name is disabled, and hidden unless it is the first slot.
            menus[i]= new JMenu(machine.getBoardTitle(menuIndex, name));
            menus[i].setEnabled(name != null);

            // エントリ０は常に表示
            menus[i].setVisible(i == 0 || name != null);

            // The slot's available value becomes the initial selection; commands take the form
            // "<groupKey><slot+1>=".
            option.select(availability[i]);
            buttonGroups[i]= SwingUtil.addRadioMenuItems(this, menus[i], option, new StringBuffer().append(groupKey).append(i+1).append("=").toString());
            parent.add(menus[i]);
        }
    }

    //===========================================================================================
    protected final void addSingleCrtItem(final JMenu parent, final String label)
    {
       // Sends +CRT:1 from both entries; the file name of the first palette is shown.
       this.singleCrtItem= addMenuItem(parent, label, "+CRT:1", this.crtFiles[0].getName());
    }

    //===========================================================================================
    protected final JCheckBox addCrtSelector(final JMenu parent, final String[] labels, final int initial, final String toolTipText)
    {
        // Each palette gets a pair: +CRT:n opens a palette file and CRT=n selects it; both come up
        // checked, so the one not chosen by initial (0 or 1) is unchecked.
        crtItems= new JCheckBoxMenuItem[2];
        this.crtItems[0]= addCheckMenuItem(parent, labels[0], new StringBuffer("+CRT:").append(1).toString(), crtFiles[0].getName(), new StringBuffer("CRT=").append(1).toString());
        parent.addSeparator();
        this.crtItems[1]= addCheckMenuItem(parent, labels[1], new StringBuffer("+CRT:").append(2).toString(), crtFiles[1].getName(), new StringBuffer("CRT=").append(2).toString());
        this.crtItems[1-initial].setSelected(false);
        // The optional checkbox sends CRT=0, which swaps palettes; without a tooltip text, null is
        // returned.
        if (toolTipText != null)
            this.crtCheck= createCheckBox(toolTipText, "CRT=0", initial == 1);
        return this.crtCheck;
    }

    //===========================================================================================
    protected final void addDisplayItems(final JMenu parent, final DebugSettings config)
    {
        // The noise item is added only when two successive toggleNoise calls return different
        // values.
        if (machine.toggleNoise() ^ machine.toggleNoise())
        {
            parent.addSeparator();
            this.noiseItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Noise", "CRT.noise", config.noiseOn, null);
        }
        addExtraDisplayItems(parent, config);

        // 回転
        if (this.resizable)
        {
            parent.addSeparator();
            final JMenu
                submenuPivot= new JMenu("Pivot");
            SwingUtil.addRadioMenuItems(this, submenuPivot, config.pivotControl, "CRT.pivot=");
            parent.add(submenuPivot);
        }

        // スクリーンショット
        parent.addSeparator();
        // Burst and mixer groups feed shotsRemaining and shotInterval through the SS.burst= and
        // SS.mixer= commands.
        final JMenu
            submenuBurst= new JMenu("Screen Shot (Burst)");
        this.burstGroup= SwingUtil.addRadioMenuItems(this, submenuBurst, config.burstControl, "SS.burst=");
        parent.add(submenuBurst);
        final JMenu
            submenuMixer= new JMenu("Screen Shot (Mixer)");
        this.mixerGroup= SwingUtil.addRadioMenuItems(this, submenuMixer, config.mixerControl, "SS.mixer=");
        parent.add(submenuMixer);

        // 強制描画
        parent.addSeparator();
        // Checked from config; the CRT.redraw command sets it to canvas.toggleMirror().
        this.redrawItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Force Redraw", "CRT.redraw", config.redraw, null);
    }

    //===========================================================================================
    protected void addExtraDisplayItems(final JMenu parent, final DebugSettings config)
    {
    }

    //===========================================================================================
    protected final void addInputMenus(final JMenu parent, final DebugSettings config, final ChoiceOption keyboardOption, final boolean requestCutAndPaste)
    {
        // ResetKEY reinitializes a visible virtual keyboard and resets the machine keyboard.
        SwingUtil.addMenuItem(this, parent, "Reset", "ResetKEY", null);

        // キーマップ
        parent.addSeparator();
        // Shows the base key map name; a cassette setmap later replaces it with "* " and the
        // override name.
        this.keyMapItem= addMenuItem(parent, "Key Map...", "+KEY", dataFiles[0].getName());

        // ＬＯＣＫ
        if (keyboardOption != null)
        {
            this.lockItems= SwingUtil.addCheckBoxMenuItems(this, parent, config.keyboardOption, "LOCK:");

            // 仮想キーボード
            if (!requestCutAndPaste)
                if (keyboardOption.length == 1)
                {
                    parent.addSeparator();
                    this.virtualKeyboardItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Virtual Keyboard", "VKEY", false, null);
                }
                else
                {
                    parent.addSeparator();
                    final JMenu
                        m= new JMenu("Virtual Keyboard");
                    this.virtualKeyboardItem= SwingUtil.addCheckBoxMenuItem(this, m, "Show Keyboard", "VKEY", false, null);
                    m.addSeparator();
                    this.virtualKeyboardGroup= SwingUtil.addRadioMenuItems(this, m, keyboardOption, "VKEY=");
                    parent.add(m);
                }

            // 外部ファイル
            parent.addSeparator();
            SwingUtil.addMenuItem(this, parent, "\u2328 Input File...", "+Typer.#INP", null);
            final String
                inputFileLabel;
            // A label ending in "..." means mod mode: the label opens a file dialog and a check
            // item toggles; any other label gives a single check item.
            if ((inputFileLabel= keyboard.getPath()) != null)
            {
                this.inputFileIsMod= inputFileLabel.endsWith("...");
                if (this.inputFileIsMod)
                {
                    // Shows the mod file only when it exists; the item is unchecked because
                    // setItemText checks it whenever a name is given.
                    this.inputFileItem= addCheckMenuItem(parent, inputFileLabel, "+Typer.#mod", (dataFiles[5].isFile()) ? dataFiles[5].getName() : null, "Typer.#mod");
                    this.inputFileItem.setSelected(false);
                }
                else
                    this.inputFileItem= SwingUtil.addCheckBoxMenuItem(this, parent, inputFileLabel, "Typer.#mod", false, null);
            }

            //----------
            // タッチパネル
            parent.addSeparator();
            // A null panel file name from the machine shows as a disabled "== empty ==" item.
            this.panelItem= addCheckMenuItem(parent, "\u2328 Touch Panel...", "+Typer.PNL", machine.getPanelFileName(), "Typer.PNL");

            // Rome2Kana
            if (keyboard.isPaused() ^ keyboard.isPaused())
            {
                parent.addSeparator();
                this.rome2KanaItem= SwingUtil.addCheckBoxMenuItem(this, parent, "\u2328 Rome2Kana", "Typer.R2K", false, null);
            }

            // タイピング速度
            parent.addSeparator();
            final JMenu
                m= new JMenu("\u2328 Type Speed");
            this.typeSpeedGroup= SwingUtil.addRadioMenuItems(this, m, config.typerRange, "Typer=");
            parent.add(m);
        }

        // Auto Blaster
        if (config.blasterOption != null)
        {
            parent.addSeparator();
            // Checked when the configured fire rate is above zero.
            this.blasterItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Auto Blaster", "Blaster", config.blasterOption.value > 0, null);
            final JMenu
                m= new JMenu("Fire Rate");
            this.blasterGroup= SwingUtil.addRadioMenuItems(this, m, config.blasterOption, "Blaster=");
            parent.add(m);
        }
    }

    //===========================================================================================
    protected final void addCassettePlayer(final JMenu parent, final DebugSettings config, final int n)
    {
        // The first call sizes every per-channel array from the cassette file pairs, so it must
        // come before addCassetteRecorder for any channel.
        if (cassetteMenuItems == null)
        {
            final int
                length= cassetteFiles.length/2;
            this.cassetteMenuItems= new JCheckBoxMenuItem[length];
            this.cassetteMenus= new JMenu[length];
            this.searchItems= new JMenuItem[length][];
            this.pauseItems= new JCheckBoxMenuItem[length];
            this.recorderItems= new JCheckBoxMenuItem[length];
        }

        // Player commands use odd numbers: channel 0 is CMT:1 and channel 1 is CMT:3, which
        // handleCassetteCommand maps back with (number-1)/2.
        final String
            key= new StringBuffer("CMT:").append((n << 1)+1).toString();
        this.cassetteMenuItems[n]= addCheckMenuItem(parent, new StringBuffer().append(machine.getChannelName(n, true)).append(" Player...").toString(), new StringBuffer("+").append(key).toString(), machine.getChannelFileName(n, false), key);
        final JMenu
            search= cassetteMenus[n]= new JMenu("Search");
        final JMenuItem[]
            items= searchItems[n]= new JMenuItem[8];
        // Eight hidden search entries send "CMT:<k>=1" to "=8" in a monospaced font so block
        // listings line up; loadCassette fills and shows them.
        for (int i= 0; i < items.length; i++)
        {
            items[i]= SwingUtil.addMenuItem(this, search, "", new StringBuffer().append(key).append("=").append(i+1).toString(), null);
            final Font
                font= items[i].getFont();
            final Font
                fixedFont= new Font("Monospaced", Font.PLAIN, font.getSize());
            items[i].setFont(fixedFont);
            items[i].setVisible(false);
        }
        cassetteMenus[n].setVisible(false);
        parent.add(cassetteMenus[n]);
        // Sends "CMT:<k>.pause", which parseCommandNumber reads as type 6.
        this.pauseItems[n]= SwingUtil.addCheckBoxMenuItem(this, parent, "Pause Mode", new StringBuffer().append(key).append(".pause").toString(), config.cassettePause[n], null);
    }

    //===========================================================================================
    protected final void addCassetteRecorder(final JMenu parent, final int n)
    {
        // Recorder commands use the even number after the player's, so channel 0 records on CMT:2.
        final String
            key= new StringBuffer("CMT:").append(((n << 1)+1)+1).toString(),
            name= new StringBuffer().append(machine.getChannelName(n, true)).append(" Recorder...").toString(),
            id= new StringBuffer("+").append(key).toString();
        final String
            file= machine.getChannelFileName(n, true);

        this.recorderItems[n]= addCheckMenuItem(parent, name, id, file, key);
    }

    //===========================================================================================
    protected final void addPrinterItem(final JMenu parent)
    {
        // Shows the current log file name, or an empty disabled item when there is none.
        this.printerItem= addCheckMenuItem(parent, "Printer (Data Log)...", "+PRN", machine.getLogFileName(), "PRN");
    }

    //===========================================================================================
    protected final void addDebugMenus(final JMenu parent, final DebugSettings config)
    {
        // The cursor toggle appears only with a canvas, since updateCursor does nothing without
        // one.
        if (this.canvas != null)
        {
            this.cursorItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Show Cursor", "Cursor", config.cursorVisible, null);
            parent.addSeparator();
        }
        //------------------------------
        this.debugMenuItems= SwingUtil.addCheckBoxMenuItems(this, parent, config.debugOption, "Debug:");
        // Debug items are still listed with debugging off, but disabled.
        SwingUtil.setItemsEnabled(this.debugMenuItems, debugEnabled);

        //------------------------------
        this.debugConfigItem= addCheckMenuItemEnabled(parent, "Debugger Config...", "+DBG", machine.getCoreName(), "DBG", debugEnabled);

        //------------------------------
        parent.addSeparator();
        this.traceMenuItems= SwingUtil.addCheckBoxMenuItems(this, parent, config.traceOption, "Trace:", true);

        //------------------------------
        parent.addSeparator();
        // The Util numbers match the cases handled in actionPerformed: 6 Monitor, 7 Tracer, 5
        // console attributes, 1 dump, 2 memory map, 4 screen positions.
        this.monitorGuiItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Monitor GUI", "Util:6", false, null);
        this.monitorGuiItem.setEnabled(this.debugEnabled);
        this.tracerGuiItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Tracer GUI", "Util:7", false, null);
        this.tracerGuiItem.setEnabled(this.debugEnabled);
        this.consoleAttributesItem= SwingUtil.addCheckBoxMenuItem(this, parent, "Console Attributes", "Util:5", config.consoleAttributes, null);

        //------------------------------
        SwingUtil.addMenuItem(this, parent, "Dump RAM", "Util:1", null);
        SwingUtil.addMenuItem(this, parent, "Show Memory Map", "Util:2", null);
        SwingUtil.addMenuItem(this, parent, "Show Screen Pos.", "Util:4", null);
    }

    //===========================================================================================
    protected final JCheckBox createCheckBox(final String toolTipText, final String cmd, final boolean selected)
    {
        // The checkbox does not take focus when clicked, so key events keep going to the frame's
        // listener.
        final JCheckBox
            button;
        button= new JCheckBox(toolTipText, selected);
        button.setFont(DIALOG_FONT);
        button.setOpaque(false);
        button.setActionCommand(cmd);
        button.addActionListener(this);
        button.setFocusPainted(false);
        button.setRequestFocusEnabled(false);
        return button;
    }

    /*******************************************************************************************/
    protected final void loadKeyBindings(final JComponent contentPane, final JComponent canvas, final DebugSettings config, final ChoiceOption virtualKeyboard, final ChoiceOption debugStep)
    {
        // Reads tab-separated lines: command, key code, modifiers; a field starting with "//" ends
        // the line, and blank lines are skipped.
        BufferedReader
            reader= null;
        try
        {
            reader= Log.openReader(config.commandFile);
            for (String line; (line= reader.readLine()) != null;)
            {
                if (line.length() == 0)
                    continue;

                final StringTokenizer
                    tk;
                if ((tk= new StringTokenizer(line, "\t")).hasMoreTokens())
                {
                    final String
                        group;
                    if ((group= tk.nextToken()).startsWith("//"))
                        continue;
                    // Commands for choices the configuration does not offer are dropped, so no
                    // shortcut fires a value outside its option or range.
                    if (group.startsWith("Doubler="))
                    {
                        if (config.doublerRange.rejectValue(group))
                            continue;
                    }
                    else if (group.startsWith("SS.burst="))
                    {
                        if (config.burstControl.rejectValue(group))
                            continue;
                    }
                    else if (group.startsWith("SS.mixer="))
                    {
                        if (config.mixerControl.rejectValue(group))
                            continue;
                    }
                    else if (group.startsWith("LOCK:"))
                    {
                        // Lock, typer and blaster commands are dropped as a whole when their
                        // option is not configured.
                        if (config.keyboardOption == null)
                            continue;
                        if (config.keyboardOption.rejectFlag(group))
                            continue;
                    }
                    else if (group.startsWith("Typer="))
                    {
                        if (config.typerRange == null)
                            continue;
                        if (config.typerRange.rejectValue(group))
                            continue;
                    }
                    else if (group.startsWith("Blaster="))
                    {
                        if (config.blasterOption == null)
                            continue;
                        if (config.blasterOption.rejectValue(group))
                            continue;
                    }
                    else if (group.startsWith("VKEY="))
                    {
                        if (virtualKeyboard.rejectValue(group))
                            continue;
                    }
                    else if (group.equals("+Typer.#mod"))
                    {
                        if (!this.inputFileIsMod)
                        {
System.out.println("却下");
                            continue;
                        }
                    }
                    else if (group.startsWith(this.slotPrefix0) ? isInvalidGroupIndex(0, group) :
                             group.startsWith(this.slotPrefix1) ? isInvalidGroupIndex(1, group) :
                             group.startsWith(this.slotPrefix2) ? isInvalidGroupIndex(2, group) :
                             group.startsWith(this.slotPrefix3) ? isInvalidGroupIndex(3, group) :
                             group.startsWith(this.sectionPrefix1) ? config.slot1Board.rejectValue(group) :
                             group.startsWith(this.sectionPrefix2) ? config.slot2Board.rejectValue(group) :
                             group.startsWith(this.sectionPrefix3) ? config.slot3Board.rejectValue(group) :
                             group.startsWith("Trace:") ? config.traceOption.rejectFlag(group) :
                             group.startsWith("Debug:") ? config.debugOption.rejectFlag(group) :
                             group.startsWith("Debug.step=") ? debugStep.rejectValue(group) :
                             handleConfigOption(config, group))
                        continue;
                    final String
                        item;
                    // A command without a key code is checked but binds nothing; with both a key
                    // code and modifiers, for example "FullScreen\t10\t8", Alt+Enter is bound for
                    // the whole focused window.
                    if (tk.hasMoreTokens() && !(item= tk.nextToken()).startsWith("//"))
                    {
                        final int
                            vk;
                        vk= Integer.parseInt(item);
                        final String
                            kind;
                        if (tk.hasMoreTokens() && !(kind= tk.nextToken()).startsWith("//"))
                            contentPane.registerKeyboardAction(this, group, KeyStroke.getKeyStroke(vk, Integer.parseInt(kind)), JComponent.WHEN_IN_FOCUSED_WINDOW);
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.error(null, e);
        }
        catch (NumberFormatException e)
        {
            Log.error(null, e);
        }
        finally
        {
            if (reader != null)
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.error(null, e);
                }
        }
        // The canvas gets the same bindings when it is not the content pane itself, so shortcuts
        // work while it has focus.
        if (canvas != null)
        {
            if (canvas != contentPane)
                SwingUtil.shareKeyBindings(canvas, contentPane, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        // Collects the content pane strokes, the menu bar strokes and Alt plus each menu's
        // mnemonic, so the key listener can leave all of them alone.
        final KeyStroke[]
            contentStrokes= contentPane.getRegisteredKeyStrokes(),
            menuStrokes= this.menuBar.getRegisteredKeyStrokes(),
            allStrokes;
        final int
            contentCount= (contentStrokes == null) ? 0 : contentStrokes.length,
            menuStrokeCount= (menuStrokes == null) ? 0 : menuStrokes.length,
            menuCount= this.menuBar.getMenuCount();
        int
            emptyMenus= 0;
        // Null menus are counted first so the array has exactly one slot per real menu.
        for (int i= 0; i < menuCount; i++)
            if (this.menuBar.getMenu(i) == null)
                emptyMenus++;
        allStrokes= new KeyStroke[contentCount+menuStrokeCount+menuCount-emptyMenus];
        if (contentStrokes != null)
            for (int i= 0; i < contentCount; i++)
                allStrokes[i]= contentStrokes[i];
        if (menuStrokes != null)
            for (int i= 0; i < menuStrokeCount; i++)
                allStrokes[contentCount+i]= menuStrokes[i];
        for (int i= 0, offset= 0; i < menuCount; i++)
            if (this.menuBar.getMenu(i) != null)
                allStrokes[contentCount+menuStrokeCount+offset++]=
                    KeyStroke.getKeyStroke(this.menuBar.getMenu(i).getMnemonic(), KeyEvent.ALT_MASK);
        this.shortcutKeys= allStrokes;
    }

    /*******************************************************************************************/
    protected abstract boolean handleConfigOption(final DebugSettings config, final String actionCommand);

    /*******************************************************************************************/
    private boolean isInvalidGroupIndex(final int n, final String actionCommand)
    {
        // Valid only when the slot groups for this menu exist and the index from the command is
        // between 1 and their count.
        final int
            index= Log.getIndex(actionCommand);
        if (this.subGroups != null && this.subGroups[n] != null && index > 0 && index <= this.subGroups[n].length)
            return false;
        return true;
    }

    /*******************************************************************************************/
    public boolean handleCommand(final String actionCommand)
    {
        // Handles display commands; returns true when the command is not one of them, so the
        // caller tries other handlers.
        if (actionCommand.startsWith("CRT="))
        {
            if (this.crtItems != null)
            {
                int
                    n;
                // CRT=0 swaps palettes: with the first one checked it picks 2, otherwise 1; the
                // index the machine reports is what gets checked.
                if ((n= Log.getInt(actionCommand)) == 0)
                    n= (this.crtItems[0].isSelected()) ? 2 : 1;
                this.setCrtSelection(machine.selectPalette(n-1));
            }
        }
        else if (actionCommand.equals("CRT.noise"))
        {
            if (this.noiseItem != null)
                this.noiseItem.setSelected(machine.toggleNoise());
        }
        //+++++++++++
        else if (actionCommand.equals("CRT.crtopt"))
        {
            // 何もしない
        }
        //+++++++++++
        else if (actionCommand.startsWith("CRT.pivot="))
        {
            final int
                n;
            n= Log.getInt(actionCommand);
            // Pivot works only in a resizable window; the same orientation does nothing.
            if (!this.inFullScreen && this.resizable)
                if (n != this.orientation)
                {
                    this.orientation= n;
                    machine.waitIdle();

                    final int
                        width, height;
                    // Width and height swap for a rotated canvas together with their margin pairs,
                    // as in setScale.
                    if (n == 0)
                    {
                        width= baseWidth+windowBounds[2]+windowBounds[4];
                        height= baseHeight+windowBounds[1]+windowBounds[3];
                    }
                    else
                    {
                        width= baseHeight+windowBounds[1]+windowBounds[3];
                        height= baseWidth+windowBounds[2]+windowBounds[4];
                    }
                    final int
                        extraHeight= (this.menuBar.isVisible()) ? this.extraHeight : this.extraHeight - menuBar.getHeight();

                    //* 画面に収まる最大スケールを取得 *//
                    int
                        fitScale= this.windowBounds[0];
                    int
                        currentWidth,
                        currentHeight;
                    // Finds the largest scale, in 25% steps from the current one, whose window
                    // fits the screen.
                    do
                    {
                        currentWidth= width*fitScale/100 + this.extraWidth;
                        currentHeight= height*fitScale/100 + extraHeight;
                        if (currentWidth <= screenWidth && currentHeight <= screenHeight)
                            break;
                        fitScale-= 25;
                    }
                    while (fitScale >= 100);

                    //* サイズ決定 *//
                    final Window
                        window= (this.subWindow != null) ? this.subWindow : this;
                    // Shrinking to 0x0 first makes the real size a change even when it equals the
                    // current one, so fitToWindow rescales for the new orientation.
                    window.setSize(0, 0);
                    window.setSize(currentWidth, currentHeight);
                }
        }
        //+++++++++++
        else if (actionCommand.equals("ScreenShot"))
            if (this.paused)
                machine.saveScreenShot(this.screenShotDir);
            else
                machine.saveScreenShots(this.screenShotDir, this.shotsRemaining, shotInterval-1);
        //+++++++++++
        else if (actionCommand.startsWith("SS.burst="))
            this.shotsRemaining= SwingUtil.selectRadioByCommand(this.burstGroup, actionCommand);
        //+++++++++++
        else if (actionCommand.startsWith("SS.mixer="))
            this.shotInterval= SwingUtil.selectRadioByCommand(this.mixerGroup, actionCommand);
        //+++++++++++
        else if (actionCommand.equals("Cursor"))
        {
            final JCheckBoxMenuItem
                item= this.cursorItem;
            // cursorMask flips between -1 and cursorIndex; the item ends up checked when the mask
            // becomes -1.
            final boolean
                hide= (this.cursorMask != -1);

            this.cursorMask= (hide) ? -1 : this.cursorIndex;
            this.updateCursor();
            item.setSelected(hide);
        }
        //+++++++++++
        else if (actionCommand.equals("Menu"))
        {
            // Menu toggling resizes only a decorated frame that holds the canvas itself.
            if (!this.inFullScreen && this.subWindow == null)
            {
                final Dimension
                    adjustment;
                adjustment= this.getPreferredSize();
                final Dimension
                    rec;
                rec= this.getSize();
                this.menuBar.setVisible(menuVisible= !menuVisible);

                // A frame at its preferred height follows the new preferred height; a frame the
                // user made taller is only grown when needed.
                if (rec.height == adjustment.height)
                    this.setSize(rec.width, this.getPreferredSize().height);
                else
                {
                    final Dimension
                        afterSetting;
                    afterSetting= this.getPreferredSize();
                    if (rec.height <= afterSetting.height)
                        this.setSize(rec.width, afterSetting.height);
                }
            }
        }
        //+++++++++++
        else if (actionCommand.equals("FullScreen"))
            toggleFullScreen();
        //+++++++++++
        else if (actionCommand.startsWith("Scale-="))
        {
            int
                n;
            // Steps round up to multiples of 25, so Scale-=10 shrinks by 25 and Scale+=30 grows by
            // 50.
            if ((n= Log.getInt(actionCommand)) > 0)
            {
                n= (n+24)/25*25;
                this.setScale(this.windowBounds[0]-n);
            }
        }
        //+++++++++++
        else if (actionCommand.startsWith("Scale+="))
        {
            int
                n;
            if ((n= Log.getInt(actionCommand)) > 0)
            {
                n= (n+24)/25*25;
                this.setScale(this.windowBounds[0]+n);
            }
        }
        //+++++++++++
        else if (actionCommand.startsWith("CRT.redraw"))
        {
            if (redrawItem != null)
                redrawItem.setSelected(canvas.toggleMirror());
        }
        else
            return true;
        // Reached after any handled command.
        return false;
    }

    /*******************************************************************************************/
    public boolean handleCassetteCommand(final String actionCommand)
    {
        // Handles CMT commands; returns true when the command is malformed or its channel has no
        // menu.
        final int
            n;
        final int
            splitted;
        if ((n= parseCommandNumber(actionCommand, "CMT:")) == -1)
            return true;
        //====================
        else if ((splitted= ((n >>> 8)-1)/2) < cassetteMenuItems.length &&
                 cassetteMenuItems[splitted] != null)
        {
            if (((n >>> 8)-1 &1) == 0)  // Player
                switch (n &0xff)
                {
                // A plain player command toggles: with no tape loaded it loads the configured
                // player file if it exists, otherwise it ejects and hides the search menu.
                case 0:
                {
                    final int
                        i= splitted;
                    final int
                        code= i << 1;
                    if (machine.getChannelFileName(i, false) == null)
                    {
                        final File
                            file;
                        if ((file= cassetteFiles[code]).isFile())
                            loadCassette(i, file, 1);
                    }
                    else
                    {
                        machine.loadChannel(i, null, 1);
                        cassetteMenuItems[i].setSelected(false);
                        cassetteMenus[i].setVisible(false);
                    }
                    break;
                }
                // CMT:k=n jumps to block n, k+ sends 0 and k- sends -1 to skipChannel.
                case 1:
                {
                    final int
                        i= splitted;
                    machine.skipChannel(i, Log.getInt(actionCommand));
                    break;
                }
                case 2:
                {
                    final int
                        i= splitted;
                    machine.skipChannel(i, 0);
                    break;
                }
                case 3:
                {
                    final int
                        i= splitted;
                    machine.skipChannel(i, -1);
                    break;
                }
                case 4:
                {
                    final int
                        i= splitted;
                    machine.toggleChannelMonitor(i);
                    break;
                }
                // Setmap applies the key map and touch panel named by the tape, reloading only
                // when the file differs from the one in use.
                case 5:
                {
                    final int
                        i= splitted;
                    File
                        beforeInput= (dataFiles[3] != null) ? dataFiles[3] : dataFiles[0];
                    String
                        setMap;
                    File
                        afterInput;
                    if ((setMap= machine.getChannelInfo(i, 0)) == null)
                    {
                        // Without a tape key map the base map returns and the override is cleared;
                        // with one, the override file is remembered and shown with a "* " prefix.
                        dataFiles[3]= null;
                        afterInput= dataFiles[0];
                    }
                    else
                        afterInput= dataFiles[3]= new File(setMap);
                    if (!afterInput.equals(beforeInput))
                        this.loadMap(0, afterInput);
                    if (dataFiles[3] != null)
                        this.keyMapItem.setText(new StringBuffer("* ").append(dataFiles[3].getName()).toString());
                    else
                        this.keyMapItem.setText(dataFiles[0].getName());
                    if (this.panelItem == null)  // no touch panel on this keyboard
                        break;

                    //++++++++++++++++++++
                    File
                        beforePanel= (dataFiles[4] != null) ? dataFiles[4] : dataFiles[1];
                    // Without a tape panel the panel is unloaded; with one, it is loaded if no
                    // panel is loaded or it differs from the previous one.
                    if ((setMap= machine.getChannelInfo(i, 1)) == null)
                    {
                        dataFiles[4]= null;
                        this.loadMap(1, null);
                    }
                    else
                    {
                        final File
                            afterPanel;
                        afterPanel= dataFiles[4]= new File(setMap);
                        if (machine.getPanelFileName() == null || !afterPanel.equals(beforePanel))
                            this.loadMap(1, afterPanel);
                    }

                    updatePanelItem();
                    break;
                }
                case 6:
                {
                    final int
                        i= splitted;
                    pauseItems[i].setSelected(machine.toggleChannelPause(i));
                    break;
                }
                default:
                    return true;
                }
            else                       // Recorder
            {
                // Recorders accept only the plain toggle form.
                if ((n &0xff) != 0)
                    return true;
                final int
                    i= splitted;
                final int
                    code= (i << 1)+1;
                // Not recording: starts on the stored recorder path unless it is a directory, and
                // keeps the file the machine returns; recording: stops and unchecks the item.
                if (machine.getChannelFileName(i, true) == null)
                {
                    final File
                        current;
                    if (!(current= cassetteFiles[code]).isDirectory())
                    {
                        cassetteFiles[code]= machine.saveChannel(i, current);
                        setItemText(recorderItems[i], machine.getChannelFileName(i, true));
                    }
                }
                else
                {
                    machine.saveChannel(i, null);
                    recorderItems[i].setSelected(false);
                }
            }
        }
        else
            return true;
        return false;
    }

    /*******************************************************************************************
     * コマンドの番号部分と種別を (番号 << 8)|種別 の形で返す（不正な場合は -1）
    *******************************************************************************************/
    private final static int parseCommandNumber(final String actionCommand, final String prefix)
    {
        // Packs the number and kind as (number << 8) | kind; for example "CMT:1.pause" gives 0x106
        // and "CMT:3=5" gives 0x301.
        if (!actionCommand.startsWith(prefix))
            return -1;

        final int
            len= prefix.length(),
            type;
        int
            eqIndex;
        // Checked in this order: '=' anywhere, then a trailing "+", "-", ">", ".setmap" or
        // ".pause"; a bare number is kind 0.
        if ((eqIndex= actionCommand.indexOf("=")) != -1)
            type= 1;
        else if (actionCommand.endsWith("+"))
        {
            type= 2;
            eqIndex= actionCommand.length()-1;
        }
        else if (actionCommand.endsWith("-"))
        {
            type= 3;
            eqIndex= actionCommand.length()-1;
        }
        else if (actionCommand.endsWith(">"))
        {
            type= 4;
            eqIndex= actionCommand.length()-1;
        }
        else if (actionCommand.endsWith(".setmap"))
        {
            type= 5;
            eqIndex= actionCommand.length()-7;
        }
        else if (actionCommand.endsWith(".pause"))
        {
            type= 6;
            eqIndex= actionCommand.length()-6;
        }
        else
        {
            type= 0;
            eqIndex= actionCommand.length();
        }
        final String
            num= actionCommand.substring(len, eqIndex);
        // Any non-digit between the prefix and the suffix rejects the command with -1.
        for (int i= 0; i < num.length(); i++)
            if ("0123456789".indexOf(num.substring(i, i+1)) == -1)
                return -1;
        return (Integer.decode(num).intValue() << 8)|type;
    }

    /*******************************************************************************************/
    protected abstract boolean handleCustomCommand(final String actionCommand);

    /*******************************************************************************************/
    public boolean handleRecordCommand(final String actionCommand)
    {
        // Handles commands that start with "+", mostly file dialogs; returns true when it cannot
        // handle the command.
        if (actionCommand.startsWith("+CMT:"))
        {
            final int
                n;
            // Only the plain form opens a dialog; an odd number opens the player dialog and an
            // even number the recorder dialog.
            if (((n= parseCommandNumber(actionCommand, "+CMT:"))&0xff) != 0)
                return true;
            final int
                splitted,
                i;
            // The channel must have a pause item, which addCassettePlayer creates.
            if ((i= (splitted= ((n >>> 8)-1))/2) >= pauseItems.length || pauseItems[i] == null)
                return true;
            if ((splitted &1) == 0) // Player
            {
                final File
                    opened;
                if ((opened= SwingUtil.showOpenDialog(this, new StringBuffer("DataRecorder ").append(machine.getChannelName(i, false)).append(" [PLAYER]").toString(), allFilter, cassetteFiles[splitted])) != null)
                    loadCassette(i, opened, 1);
            }
            else                       // Recorder
            {
                final File
                    recorder;
                if ((recorder= SwingUtil.showSaveDialog(this, new StringBuffer("DataRecorder ").append(machine.getChannelName(i, false)).append(" [RECORDER]").toString(), cmtFilter, cassetteFiles[splitted], ".cmt")) != null)
                {
                    cassetteFiles[splitted]= machine.saveChannel(i, recorder);
                    setItemText(recorderItems[i], machine.getChannelFileName(i, true));
                }
            }
        }
        //==========
        else if (actionCommand.equals("+PRN"))
        {
            // Without a configured printer path the command is reported unknown.
            if (printerFile == null)
                return true;
            final File
                opened;
            if ((opened= SwingUtil.showSaveDialog(this, "Printer[LogFile]", this.printerFile)) != null)
            {
                this.printerFile= machine.setLogFile(opened);
                setItemText(printerItem, machine.getLogFileName());
            }
        }
        else if (actionCommand.equals("+Typer.#INP"))
        {
            final File
                opened;
            if ((opened= SwingUtil.showOpenDialog(this, "Typer.#INP", dataFiles[2])) != null)
                dataFiles[2]= importFile(opened);
        }
        else if (actionCommand.equals("+Typer.#mod"))
        {
            final File
                opened;
            // Turns mod mode on through keyboard.setMuted(true) and uses its result as the item's
            // checked state.
            if ((opened= SwingUtil.showOpenDialog(this, "Typer.#mod", dataFiles[5])) != null)
                setInputFile(keyboard.setMuted(true), opened);
        }
        //==========
        else if (actionCommand.startsWith("+CRT:"))
        {
            if (this.singleCrtItem == null && this.crtItems == null)
                return true;
            final int
                i;
            // With one palette item the index is 0; with two it comes from the command, +CRT:2
            // giving 1.
            i= (this.crtItems == null) ? 0 : Log.getIndex(actionCommand)-1;
            File
                opened;
            if ((opened= resolveFile(i, crtFiles[i])) != null)
            {
                crtFiles[i]= machine.loadPaletteFile(i, opened);
                if (this.crtItems == null)
                    this.singleCrtItem.setText(crtFiles[i].getName());
                else
                {
                    setItemText(this.crtItems[i], crtFiles[i].getName());
                    setCrtSelection(i);
                }
            }
        }
        //==========
        else if (actionCommand.equals("+KEY"))
        {
            final File
                opened;
            if ((opened= SwingUtil.showOpenDialog(this, "Key Map", keyMapFilter, dataFiles[0])) != null)
            {
                // Picking a key map by hand drops any tape override.
                dataFiles[0]= loadMap(0, opened);
                dataFiles[3]= null;
                this.keyMapItem.setText(dataFiles[0].getName());
            }
        }
        //==========
        else if (actionCommand.equals("+Typer.PNL"))
        {
            final File
                opened;
            if ((opened= SwingUtil.showOpenDialog(this, "Touch Panel", panelFilter, dataFiles[1])) != null)
            {
                // A new panel drops the tape override and refreshes the overlay icon, which comes
                // from the panel file name.
                dataFiles[1]= loadMap(1, opened);
                dataFiles[4]= null;
                setItemText(panelItem, dataFiles[1].getName());
                updateIcon();
            }
        }
        //==========
        else if (actionCommand.equals("+DBG"))
        {
            final File
                opened;
            if ((opened= SwingUtil.showOpenDialog(this, "Debugger", debugConfigFilter, debugFile)) != null)
                openDebugFile(opened);
        }
        //==========
        else if (actionCommand.equals("+About"))
            showAbout();
        //==========
        else
            return true;
        return false;
    }

    /*******************************************************************************************/
    protected abstract File resolveFile(final int n, final File crtFile);

    /*******************************************************************************************/
    private void setCrtSelection(final int n)
    {
        // Checks exactly one palette item and syncs the optional checkbox with the second.
        this.crtItems[0].setSelected(n == 0);
        this.crtItems[1].setSelected(n == 1);
        if (this.crtCheck != null)
            this.crtCheck.setSelected(n == 1);
    }

    /*******************************************************************************************/
    protected abstract void showAbout();

    /*******************************************************************************************/
    private static void setItemText(final JCheckBoxMenuItem item, final String text)
    {
        // A checked, enabled item means a file is in use; null text gives an unchecked, disabled
        // "== empty ==" item.
        if (text == null)
        {
            item.setText("== empty ==");
            item.setSelected(false);
            item.setEnabled(false);
        }
        else
        {
            item.setText(text);
            item.setSelected(true);
            item.setEnabled(true);
        }
    }

    /*******************************************************************************************/
    private void start()
    {
        // Runs only once the machine is powered on; called when the window opens and on the first
        // reset.
        if (!this.running)
            return;
        machine.start();
    }

    /*******************************************************************************************/
    private boolean reset()
    {
        // The first reset powers the machine on and returns false, so the caller clears paused;
        // later resets return the machine's answer, which the caller stores in paused.
        final boolean
            started;
        if (this.running)
            started= false;
        else
        {
            this.running= true;
            this.resetItem.setText("RESET");
            start();
            started= true;
        }
        return !started && machine.reset();
    }

    /*******************************************************************************************/
    public final void setPaused(final boolean pause)
    {
        // Only waits or resumes the machine; the paused flag used in the title is not changed
        // here.
        if (pause)
            machine.waitIdle();
        else
            machine.resume();
    }

    /*******************************************************************************************/
    protected final void resume()
    {
        // Clears the pause flag, restarts the machine and updates the title.
        this.paused= false;
        machine.resume();
        refresh();
    }

    /*******************************************************************************************/
    public final void resumeAndHideMonitor()
    {
        setPaused(false);
        this.monitorGuiItem.setSelected(false);
    }

    /*******************************************************************************************/
    public final void hideTracerGui()
    {
        this.tracerGuiItem.setSelected(false);
    }

    /*******************************************************************************************/
    private void exit()
    {
        // A launcher handles exiting when present; otherwise the frame saves state, logs and ends
        // the JVM.
        if (launcher != null)
            this.launcher.exit();
        else
        {
            quit();
            Log.finish("*** bye ***\n");
            System.exit(0);
        }
    }

    /*******************************************************************************************/
    public final void quit()
    {
        //====================
        File
            file;
        // The ini file is truncated and rewritten with only a DATE line and a MAIN line holding
        // the frame position.
        if ((file= this.iniFile) != null)
        {
            //====================
            final Point
                location= getLocation();
            BufferedWriter
                writer= null;
            try
            {
                writer= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false)));
                final Calendar
                    date;
                date= Calendar.getInstance();
                writer.write(new StringBuffer("DATE=").append(date.getTime()).append("\n").toString());
                writer.write(new StringBuffer("MAIN=").append(location.x).append(",").append(location.y).append("\n").toString());
                Log.info("update", file.getAbsolutePath());
            }
            catch (IOException e)
            {
                Log.error("INI", e);
            }
            finally
            {
                // Errors while flushing or closing are ignored, so exiting continues.
                if (writer != null)
                    try
                    {writer.flush();writer.close();}
                    catch (IOException e)
                    {}
            }
        }

        //====================
        machine.exit();
        if (this.inFullScreen)
            toggleFullScreen();

        if (this.iconImage != null)
            this.iconImage.flush();
    }

    /*******************************************************************************************/
    private File loadMap(final int mode, final File file)
    {
        // A visible virtual keyboard is reinitialized before the table changes; the file the
        // machine reports is returned.
        refreshVirtualKeyboard();
        return machine.loadKeyTable(mode, file);
    }

    /*******************************************************************************************/
    private File importFile(final File file)
    {
        refreshVirtualKeyboard();
        return machine.loadInputFile(file);
    }

    /*******************************************************************************************/
    private boolean toggleVirtualKeyboard()
    {
        // The virtual keyboard is built on first use, which needs a keyboard option so
        // keyboardIndex is valid for keyLabels and keyBackgrounds.
        if (virtualKeyboard == null)
        {
            keyboardPanel= createKeyboardPanel(keyboard, keyboardIndex, keyLabels[keyboardIndex], keyBackgrounds[keyboardIndex]);
            SwingUtil.shareKeyBindings(keyboardPanel, canvas, JComponent.WHEN_IN_FOCUSED_WINDOW);

            final int
                frameWidth;
            // The frame width is the smallest multiple of crtWidth not below 512, and the panel is
            // centered in it; crtWidth 320 gives 640.
            frameWidth= this.crtWidth*(512/this.crtWidth+((512%this.crtWidth == 0) ? 0 : 1));
            this.virtualKeyboard= new VirtualKeyboardFrame(this, keyboardPanel, (frameWidth-keyboardPanel.getKeyboardWidth())/2);
            // Position 11 places it centered below the canvas window.
            placeWindow(this.virtualKeyboard, 11, (subWindow != null) ? subWindow : this);
        }

        //====================
        final boolean
            shown;
        // Showing applies the current locks; hiding first reinitializes the still visible panel
        // and resets the machine keyboard.
        if (shown= !virtualKeyboard.isVisible())
            keyboardPanel.setLocks(keyMask);
        else
        {
            this.refreshVirtualKeyboard();
            machine.resetKeyboard();
        }
        virtualKeyboard.setVisible(shown);
        return shown;
    }

    /*******************************************************************************************/
    protected abstract KeyboardBase createKeyboardPanel(final EmulatorControl keyboard, final int index, final String keyLabel, final int keyBackground);

    /*******************************************************************************************/
    protected abstract void configureKeyboardPanel(final KeyboardBase keyboardPanel, final int index, final String keyLabel, final int keyBackground);

    /*******************************************************************************************/
    public final void hideVirtualKeyboard()
    {
        // Unchecks the menu item and clears key state as a hide through the toggle would; the
        // frame itself is not hidden here.
        this.virtualKeyboardItem.setSelected(false);
        this.refreshVirtualKeyboard();
        machine.resetKeyboard();
    }

    /*******************************************************************************************/
    public void refreshVirtualKeyboard()
    {
        // Does nothing while the virtual keyboard is missing or hidden.
        if (virtualKeyboard != null && virtualKeyboard.isVisible())
            keyboardPanel.init();
    }

    /*******************************************************************************************/
    public final void setLockState(final int code, final boolean locked)
    {
        // Codes are negative: code -1-k updates lock k, and -6 (index 5) updates Rome2Kana.
        final int
            index;
        if ((index= -1-code) == 5)
        {
            // Nothing changes when the item already shows the requested state; otherwise the new
            // state is read back from the keyboard, not taken from the argument.
            if (locked == this.rome2KanaItem.isSelected())
                return;
            this.rome2KanaItem.setSelected(kanaMode= keyboard.isPaused());
        }
        else
        {
            if (this.lockItems[index] == null)
                return;
            if (locked == this.keyMask[index])
                return;
            this.keyMask[index]= keyboard.hasOption(index);
            this.lockItems[index].setSelected(this.keyMask[index]);
        }
        // The title is refreshed because locks and kana mode appear in it.
        this.refresh();
    }

    /*******************************************************************************************/
    private void setInputFile(boolean selected, final File file)
    {
        if (selected)
        {
            final File
                dest;
            // The file's parent or the file itself is stored; if that is not an existing file, the
            // item becomes empty and ends unchecked.
            if (!(dest= EmulatorThread.parentOrSelf(file)).isFile())
            {
                this.dataFiles[5]= dest;
                setItemText(this.inputFileItem, null);
                selected= false;
            }
            else
            {
                this.dataFiles[5]= dest;
                setItemText(this.inputFileItem, dest.getName());
            }
        }
        this.inputFileItem.setSelected(selected);
    }

    /*******************************************************************************************/
    private void updatePanelItem()
    {
        // The override name comes first, with a "* " prefix, then the base panel if it exists,
        // else an empty item.
        if (dataFiles[4] != null)
            setItemText(this.panelItem, new StringBuffer("* ").append(dataFiles[4].getName()).toString());
        else if (dataFiles[1].isFile())
            setItemText(this.panelItem, dataFiles[1].getName());
        else
            setItemText(this.panelItem, null);
        // The check mark follows whether a panel is loaded, overriding the state setItemText gave.
        this.panelItem.setSelected(machine.getPanelFileName() != null);

        updateIcon();
    }

    /*******************************************************************************************/
    private void loadCassette(final int n, final File file, final int mode)
    {
        // Loads into the player slot 2n and keeps the file the machine returns; search commands
        // become "CMT:<2n+1>=<block>".
        final int
            code= n << 1;
        final String
            cmd= new StringBuffer("CMT:").append(code+1).append("=").toString();
        cassetteFiles[code]= machine.loadChannel(n, file, mode);
        setItemText(cassetteMenuItems[n], machine.getChannelFileName(n, false));

        //====================
        final String[]
            searchResults;
        // A tape without block information hides the search menu.
        if ((searchResults= machine.getChannelBlocks(n)) == null)
        {
            cassetteMenus[n].setVisible(false);
            return;
        }

        //====================
        if (searchResults.length >= searchItems[n].length)
        {
            final JMenuItem[]
                items= new JMenuItem[searchResults.length];
            for (int i= 0; i < searchItems[n].length; i++)
                items[i]= searchItems[n][i];
            for (int i= searchItems[n].length; i < searchResults.length; i++)
            {
                items[i]= SwingUtil.addMenuItem(this, cassetteMenus[n], "", new StringBuffer().append(cmd).append(i+1).toString(), null);
                final Font
                    font= items[i].getFont();
                final Font
                    fixedFont= new Font("Monospaced", Font.PLAIN, font.getSize());
                items[i].setFont(fixedFont);
            }
            searchItems[n]= items;
        }

        //====================
        for (int i= 0; i < searchResults.length; i++)
        {
            searchItems[n][i].setText(searchResults[i]);
            searchItems[n][i].setVisible(true);
        }
        for (int i= searchResults.length; i < searchItems[n].length; i++)
            searchItems[n][i].setVisible(false);
        cassetteMenus[n].setVisible(true);
    }

    /*******************************************************************************************/
    protected final void updatePrinterItemState()
    {
        // Toggles logging: when no log file is open it starts one on the printer path unless that
        // is a directory; otherwise logging stops.
        if (machine.getLogFileName() == null)
        {
            if (!printerFile.isDirectory())
            {
                this.printerFile= machine.setLogFile(printerFile);
                setItemText(printerItem, machine.getLogFileName());
            }
        }
        else
        {
            machine.setLogFile(null);
            printerItem.setSelected(false);
        }
    }

    /*******************************************************************************************/
    private void applySelectedPage(final int menuIndex, final String actionCommand)
    {
        // Picks a board page through its radio group; when selectBoard returns true the slot menus
        // are left as they are.
        if (radioGroups == null)
            return;
        if (radioGroups[menuIndex] == null)
            return;
        if (machine.selectBoard(menuIndex, SwingUtil.selectRadioByCommand(radioGroups[menuIndex], actionCommand)))
            return;
        if (subMenus == null)
            return;
        final int
            slotCount= subMenus[menuIndex].length;
        // Otherwise each slot submenu is renamed, enabled and shown as in addSubMenus, and its
        // radio group reselects the machine's setting for that slot.
        for (int i= 0; i < slotCount; i++)
        {
            final String
                slotName= machine.getSettingName(menuIndex, i);
            subMenus[menuIndex][i].setText(machine.getBoardTitle(menuIndex, slotName));
            subMenus[menuIndex][i].setEnabled(slotName != null);
            subMenus[menuIndex][i].setVisible(i == 0 || slotName != null);
            SwingUtil.selectRadioByValue(subGroups[menuIndex][i], machine.getBoardSetting(menuIndex, i));
        }
    }

    /*******************************************************************************************/
    private void applyGroupValue(final int menuIndex, final String actionCommand)
    {
        if (subGroups == null)
            return;
        final int
            n;
        // The index from the command is 1-based; slots built without a setting have a null group
        // and are ignored.
        if (subGroups[menuIndex][n= Log.getIndex(actionCommand)-1] == null)
            return;
        machine.setBoardSetting(menuIndex, n, SwingUtil.selectRadioByCommand(subGroups[menuIndex][n], actionCommand));
    }

    /*******************************************************************************************/
    private void setTrace(final int i, final boolean value)
    {
        // Only trace 0 is handled here: it turns key logging on or off and prints the modifier
        // masks that key bindings use.
        switch (i)
        {
        case 0:
            this.trace= value;
            Log.flag("GUI Thread[TRACE]", this.trace);
            if (this.trace)
            {
                Log.info(null, "--------------------");
                Log.info(null, " SHIFT_MASK     = 1");
                Log.info(null, " CTRL_MASK      = 2");
                Log.info(null, " META_MASK      = 4");
                Log.info(null, " ALT_MASK       = 8");
                Log.info(null, " ALT_GRAPH_MASK = 32");
                Log.info(null, "--------------------");
            }
            break;
        default:
            break;
        }
    }

    /*******************************************************************************************/
    private boolean setConsoleAttributes(final boolean consoleAttributes)
    {
        // Returns the new state so the caller can check the menu item in one expression.
        if (consoleAttributes)
            machine.setNames(cpu1Names, cpu2Names);
        else
            machine.setNames(null, null);
        return this.consoleAttributes= consoleAttributes;
    }

    /*******************************************************************************************/
    protected abstract DebugPanel createDebugPanel(final EmulatorControl keyboard);

    /*******************************************************************************************/
    private void openDebugFile(File file)
    {
        // A disabled debugger ignores the file; an open tracer window loads it itself, otherwise
        // it is resolved directly.
        if (!this.debugEnabled)
            return;

        if (tracerWindow != null)
            this.tracerWindow.openFile(file);
        else
            loadDebugFile(file);
    }

    /*******************************************************************************************/
    public final void loadDebugFile(File file)
    {
        //====================
        if (file == null)
        {
            // A null file unloads the debug configuration and unchecks the item.
            machine.resolveFile(null);
            this.debugConfigItem.setSelected(false);
            return;
        }

        //====================
        final File
            opening;
        // When the machine rejects the file, the item is unchecked and the previous debugFile is
        // kept.
        if ((opening=  machine.resolveFile(file)) == null)
        {
            this.debugConfigItem.setSelected(false);
            return;
        }

        //====================
        this.debugFile= opening;
        setItemText(this.debugConfigItem, this.debugFile.getName());
    }

    /*******************************************************************************************/
    protected final void setCanvas(final PixelCanvas canvas, final Cursor[] cursors, final int defaultCursor, final int flags, final boolean cursorVisible)
    {
        // The cursor table always has the default, blank and hand cursors in front, then the
        // subclass cursors from slot 3.
        this.canvas= canvas;
        this.cursors= new Cursor[(cursors == null) ? 3 : cursors.length+3];
        this.cursors[0]= Cursor.getDefaultCursor();
        this.cursors[1]= SwingUtil.createCursor(canvas, "/res/null.png", new Point(), "NULL");
        this.cursors[2]= Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        for (int i= 3; i < this.cursors.length; i++)
            this.cursors[i]= cursors[i-3];
        // cursorIndex is -2, a mask with every bit but bit 0, and bit 0 is set in the flags; with
        // no other flag and the cursor hidden, flags & mask is 0 and the blank cursor shows.
        this.cursorIndex= 0-2;
        this.cursorFlags= (1 << (1-1)) | flags;
        this.cursorMask= (cursorVisible) ? -1 : this.cursorIndex;
        this.updateCursor();
     }

    /*******************************************************************************************/
    protected final boolean setFlag(final int flag, final boolean on)
    {
        // Returns the value passed in so callers can chain it.
        if (on)
            this.cursorFlags|= flag;
        else
            this.cursorFlags&= ~flag;
        return on;
    }

    /*******************************************************************************************/
    private void updateCursor()
    {
        if (this.canvas == null)
            return;

        final int
            cursorIndex;
        // Outside normal running the default cursor is used; while running, the blank cursor wins
        // when no unmasked flag remains, then bits 1 to 5 pick cursors 2 to 6 in order.
        if (running && !paused && !debug)
            if ((this.cursorFlags & this.cursorMask) == 0)
                cursorIndex= 1;
            else if ((this.cursorFlags &(1 << (2-1))) != 0)
                cursorIndex= 2;
            else if ((this.cursorFlags &(1 << (3-1))) != 0)
                cursorIndex= 3;
            else if ((this.cursorFlags &(1 << (4-1))) != 0)
                cursorIndex= 4;
            else if ((this.cursorFlags &(1 << (5-1))) != 0)
                cursorIndex= 5;
            else if ((this.cursorFlags &(1 << (6-1))) != 0)
                cursorIndex= 6;
            else
                cursorIndex= 0;
        else
            cursorIndex= 0;
        final boolean
            captureAll;
        captureAll= (cursorIndex == 1) && ((this.cursorFlags &(0xffffffff^this.cursorIndex)) > (1 << (1-1)));
        this.canvas.setCursorShape(this.cursors[cursorIndex], captureAll);
    }

    /*******************************************************************************************/
    private void updateIcon()
    {
        // The hand cursor flag follows whether a panel is loaded, and the overlay image is cleared
        // when none is.
        if (this.canvas == null)
            return;

        final boolean
            hasIcon= machine.getPanelFileName() != null;
        Image
            iconImage= null;
        if (hasIcon)
            iconImage= loadIcon();
        canvas.setOverlay(iconImage);
        this.setFlag((1 << (2-1)), hasIcon);
    }

    /*******************************************************************************************/
    private Image loadIcon()
    {
        // Looks for a PNG next to the panel file, named by Log.withExtension on its canonical
        // path; a missing file, a directory or an IO error gives no icon.
        Image
            iconImage= null;
        try
        {
            final String
                iconName;
            iconName= Log.withExtension(this.dataFiles[1].getCanonicalPath(), ".png");
            final File
                iconFile;
            if (!(iconFile= new File(iconName)).exists())
                return iconImage;
            if (!iconFile.isFile())
                return iconImage;
            // The same file returns the cached image; a different one flushes the old image and
            // caches the new one.
            if (iconFile.equals(this.iconFile))
                iconImage= this.iconImage;
            else
            {
                //====================
                if (this.iconImage != null)
                    this.iconImage.flush();
                iconImage= this.iconImage= SwingUtil.loadImage(iconName, this);
                this.iconFile= iconFile;
            }
        }
        catch (IOException e)
        {
        }
        return iconImage;
    }

    /*******************************************************************************************/
    public final void positionWindow(final Window window, final int pos)
    {
        // Places the window relative to this frame.
        this.placeWindow(window, pos, this);
    }

    /*******************************************************************************************
     * pos: 1,2 = 左右 / 4,8 = 上下 / 5-11 = 上(4)下(8)に配置し、下位2bitで横位置（2=右寄せ, 3=中央）
    *******************************************************************************************/
    private void placeWindow(final Window subWindow, final int pos, final Window mainWindow)
    {
        // Codes: 1 left, 2 right, 4 above and 8 below at least as wide as the main window; 5 to 11
        // are above (4 to 7) or below (8 to 11), where pos & 3 gives 2 right-aligned, 3 centered,
        // anything else left-aligned.
        final Point
            mainPos= mainWindow.getLocation();
        final int
            minVisible= 32;
        int
            windowWidth,
            adjustedX, adjustedY, windowHeight;
        switch (pos)
        {
        case 1:
        case 2:
            windowWidth= subWindow.getWidth();
            adjustedY= mainPos.y;
            windowHeight= mainWindow.getHeight();
            // Side placement keeps at least 32 pixels of the window on screen and uses the main
            // window's top and height.
            if (pos == 1)
            {
                adjustedX= mainPos.x-windowWidth;
                if (adjustedX+windowWidth < minVisible)
                    adjustedX= minVisible-windowWidth;
            }
            else
            {
                adjustedX= mainPos.x+mainWindow.getWidth();
                if (screenWidth-adjustedX < minVisible)
                    adjustedX= screenWidth-minVisible;
            }
            break;
        case 4:
        case 8:
            windowWidth= subWindow.getWidth();
            windowHeight= subWindow.getHeight();
            adjustedX= mainPos.x;
            // A narrower window is widened to the main width; a wider one is shifted left so the
            // right edges line up, then kept within the screen width.
            if (windowWidth < mainWindow.getWidth())
                windowWidth= mainWindow.getWidth();
            else if (windowWidth > mainWindow.getWidth())
                adjustedX+= mainWindow.getWidth()-windowWidth;
            if (adjustedX+windowWidth > screenWidth)
                adjustedX= screenWidth-windowWidth;
            // Above with no room: the window moves to the top and its height shrinks to the space
            // left; below: it is pulled up to stay on screen.
            if (pos == 4)
            {
                adjustedY= mainPos.y-windowHeight;
                if (adjustedY < 0)
                {
                    adjustedY= 0;
                    windowHeight= mainPos.y;
                }
            }
            else
            {
                adjustedY= mainPos.y+mainWindow.getHeight();
                if (screenHeight-adjustedY < windowHeight)
                    adjustedY= screenHeight-windowHeight;
            }
            break;
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
            windowWidth= subWindow.getWidth();
            windowHeight= subWindow.getHeight();
            adjustedX= mainPos.x;
            // For example position 11 is 8 + 3, placing the window below and centered; position 6
            // places it above and right-aligned.
            switch (pos &3)
            {
            case 2:
                adjustedX+= mainWindow.getWidth()-windowWidth;
                break;
            case 3:
                adjustedX+= (mainWindow.getWidth()-windowWidth)/2;
                break;
            default:
                break;
            }
            if ((pos &~3) == 4)
            {
                adjustedY= mainPos.y-subWindow.getHeight();
                if (adjustedY < 0)
                    adjustedY= 0;
            }
            else
            {
                adjustedY= mainPos.y+mainWindow.getHeight();
                if (screenHeight-adjustedY < windowHeight)
                    adjustedY= screenHeight-windowHeight;
            }
            break;
        default:
            // Any other code just centers the window on the main one.
            subWindow.setLocationRelativeTo(mainWindow);
            return;
        }
        subWindow.setBounds(adjustedX, adjustedY, windowWidth, windowHeight);
     }

    /*******************************************************************************************/
    public final void validate()
    {
        // Each layout pass of a frame that holds the canvas rescales the canvas to the size the
        // user gave the window.
        if (this.subWindow == null && this.canvas != null)
            this.fitToWindow(this);
        super.validate();
    }

    /*******************************************************************************************/
    public final void fitToWindow(final Window window)
    {
        // Does nothing for a fixed-size window or while full screen is being entered or used.
        if (!this.resizable)
            return;
        if (this.inTransition)
            return;

        final Dimension
            preferredSize= window.getPreferredSize(),
            currentSize= window.getSize();
        Dimension
            contentSize;
        // The decoration size is measured once, as soon as the content pane has a width.
        if (this.extraWidth == -1)
            if ((contentSize= contentOf(window).getSize()).width > 0)
            {
                this.extraWidth= currentSize.width-contentSize.width;
                this.extraHeight= currentSize.height-contentSize.height;
            }
        // An unchanged preferred size with the same orientation needs no rescale.
        if (currentSize.equals(preferredSize) && this.orientation == this.lastOrientation)
            return;

        //====================
        final int
            baseWidth,
            baseHeight,
            extraHeight;
        if (this.orientation == 0)
        {
            baseWidth= this.baseWidth+windowBounds[2]+windowBounds[4];
            baseHeight= this.baseHeight+windowBounds[1]+windowBounds[3];
        }
        else
        {
            baseWidth= this.baseHeight+windowBounds[1]+windowBounds[3];
            baseHeight= this.baseWidth+windowBounds[2]+windowBounds[4];
        }
        if (this.menuBar.isVisible())
            extraHeight= this.extraHeight;
        else
            extraHeight= this.extraHeight-this.menuBar.getHeight();
        final int
            scaleW,
            scaleH;
        int
            newScale;
        // The smaller axis decides and the result is rounded down to 25%; base 640x400, extra
        // 16x60 and a 1300x900 window give 200 and 210, so 200.
        if ((scaleW= (currentSize.width-this.extraWidth)*100/baseWidth) < (scaleH= (currentSize.height-extraHeight)*100/baseHeight))
            newScale= scaleW;
        else
            newScale= scaleH;
        //* 25%刻みに丸め *//
        newScale= newScale/25*25;

        //* ベースサイズ表示 *//
        if (newScale < 100)
        {
            if (100 == windowBounds[0] && this.orientation == this.lastOrientation)
                ;
            else
            {
                logScale(100);
                this.windowBounds[0]= 100;
                this.canvas.setScale(100, this.lastOrientation= this.orientation);
                this.gridConstraints.insets= computeInsets();
                this.gridLayout.setConstraints(this.canvas, this.gridConstraints);
                contentOf(window).setLayout(this.gridLayout);
            }
            window.setSize(
                (currentSize.width < baseWidth+this.extraWidth) ? baseWidth+this.extraWidth : currentSize.width,
                (currentSize.height < baseHeight+extraHeight) ? baseHeight+extraHeight : currentSize.height);
        }

        //* 動的スケーリング *//
        else if (newScale != windowBounds[0] || this.orientation != this.lastOrientation)
        {
            logScale(newScale);
            this.windowBounds[0]= newScale;
            this.canvas.setScale(newScale, this.lastOrientation= this.orientation);
            this.gridConstraints.insets= this.computeInsets();
            this.gridLayout.setConstraints(canvas, this.gridConstraints);
            contentOf(window).setLayout(this.gridLayout);
            window.invalidate();
        }
    }

    /*******************************************************************************************/
    private static Container contentOf(final Window window)
    {
        // Any window that is not a JFrame is treated as a JDialog.
        if (window instanceof JFrame)
            return ((JFrame)window).getContentPane();
        else
            return ((JDialog)window).getContentPane();
    }

    /*******************************************************************************************/
    private void logScale(final int scale)
    {
        // Logs only real changes, such as "100% -> 200%".
        if (scale == windowBounds[0])
            return;

        Log.info("Scale", windowBounds[0]+"% -> "+scale+"%");
    }

    /*******************************************************************************************
     * @see java.awt.Window#processWindowEvent
    *******************************************************************************************/
    protected void processWindowEvent(final WindowEvent e)
    {
        // Opening requests focus and starts the machine, closing exits, iconifying pauses as when
        // a menu opens, and activation resumes the machine while the monitor window is visible.
        switch (e.getID())
        {
        case WindowEvent.WINDOW_OPENED:
            getContentPane().requestFocus();
            requestFocus();
            start();
            break;
        case WindowEvent.WINDOW_CLOSING:
            exit();
            break;
        case WindowEvent.WINDOW_ICONIFIED:
            menuSelectionChanged(true);
            break;
        case WindowEvent.WINDOW_DEICONIFIED:
            menuSelectionChanged(false);
            break;
        case WindowEvent.WINDOW_ACTIVATED:
            if (this.monitorWindow != null && this.monitorWindow.isVisible())
                this.setPaused(false);
            break;
        default:
            break;
        }
    }

    /*******************************************************************************************
     * @see java.awt.event.KeyListener#keyPressed
    *******************************************************************************************/
    public final void keyPressed(final KeyEvent e)
    {
        // The code keeps its low 10 bits and moves bits 12 and 13 down to bits 4 and 5; for
        // example 0x2005 becomes 0x25.
        final int
            rawKey= e.getKeyCode(),
            index= noFocusManager ? rawKey : translateKeyCode(e),
            key= (index & 0x3ff)|((index & 0x3000) >>> 8);
        if (trace)
        Log.info("Key<Pressed> ", new StringBuffer("key=").append(key).append(" cmd=").append(rawKey).toString());

        final KeyStroke
            stroke= KeyStroke.getKeyStroke(rawKey, e.getModifiers());
        // Bound shortcuts are left to their bindings and not passed on to the emulated keyboard.
        if (this.shortcutKeys != null)
            for (int i= 0; i < this.shortcutKeys.length; i++)
                if (this.shortcutKeys[i].equals(stroke))
                    return;

        if (key >= 1024)
            return;
        // The folded press code goes to keyboard.isEnabledAt; its result is not used.
        keyboard.isEnabledAt(key);
    }

    /*******************************************************************************************
     * @see java.awt.event.KeyListener#keyReleased
    *******************************************************************************************/
    public final void keyReleased(final KeyEvent e)
    {
        // Release is folded the same way as press, so both sides of a key map to the same code.
        final int
            index= noFocusManager ? e.getKeyCode() : translateKeyCode(e),
            key= (index & 0x3ff)|((index & 0x3000) >>> 8);
        if (trace)
        Log.info("Key<Released>", new StringBuffer("key=").append(key).toString());

        final KeyStroke
            stroke= KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers());
        if (this.shortcutKeys != null)
            for (int i= 0; i < this.shortcutKeys.length; i++)
                if (this.shortcutKeys[i].equals(stroke))
                    return;

        if (key >= 1024)
            return;
        // The folded release code goes to keyboard.isVisible; its result is not used.
        keyboard.isVisible(key);
    }

    /*******************************************************************************************
     * @see java.awt.event.KeyListener#keyTyped
    *******************************************************************************************/
    public final void keyTyped(final KeyEvent e)
    {
    }

    /*******************************************************************************************/
    private int translateKeyCode(final KeyEvent e)
    {
        final int
            rawKey= e.getKeyCode();
        final int
            key;
        // Right Control becomes 1021 and right Shift 1023, so they differ from the left keys.
        switch (e.getKeyLocation())
        {
        case KeyEvent.KEY_LOCATION_RIGHT:
            if (rawKey == KeyEvent.VK_CONTROL)
                return 1021;
            if (rawKey == KeyEvent.VK_SHIFT)
                return 1023;
            break;
        // Keypad Enter becomes 1022, and keypad navigation keys sent with NumLock off become the
        // matching digit codes; the keyboard buffer is cleared before returning one.
        case KeyEvent.KEY_LOCATION_NUMPAD:
            switch (rawKey)
            {
            default:             return rawKey;
            case KeyEvent.VK_ENTER:     return 1022;
            case KeyEvent.VK_CLEAR:     key= KeyEvent.VK_NUMPAD5;break;
            case KeyEvent.VK_PAGE_UP:   key= KeyEvent.VK_NUMPAD9;break;
            case KeyEvent.VK_PAGE_DOWN: key= KeyEvent.VK_NUMPAD3;break;
            case KeyEvent.VK_END:       key= KeyEvent.VK_NUMPAD1;break;
            case KeyEvent.VK_HOME:      key= KeyEvent.VK_NUMPAD7;break;
            case KeyEvent.VK_LEFT:      key= KeyEvent.VK_NUMPAD4;break;
            case KeyEvent.VK_UP:        key= KeyEvent.VK_NUMPAD8;break;
            case KeyEvent.VK_RIGHT:     key= KeyEvent.VK_NUMPAD6;break;
            case KeyEvent.VK_DOWN:      key= KeyEvent.VK_NUMPAD2;break;
            case KeyEvent.VK_DELETE:    key= KeyEvent.VK_DECIMAL;break;
            case KeyEvent.VK_INSERT:    key= KeyEvent.VK_NUMPAD0;break;
            }
            // NumLock 解除状態のテンキーを数字キーとして扱う
            keyboard.clearBuffer();
            return key;
        default:
            break;
        }

        //====================
        // rawCode=226 のバックスラッシュキーは別コードとして扱う
        if (rawKey == KeyEvent.VK_BACK_SLASH)
            if (e.paramString().indexOf("rawCode=226") >= 0)
                return 1020;
        return rawKey;
    }

    /*******************************************************************************************
     * @see java.awt.dnd.DropTargetListener#dragEnter
    *******************************************************************************************/
    public void dragEnter(final DropTargetDragEvent e)
    {
    }

    /*******************************************************************************************
     * @see java.awt.dnd.DropTargetListener#dragOver
    *******************************************************************************************/
    public void dragOver(final DropTargetDragEvent e)
    {
        // Only file lists can be dropped, as copies.
        if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            e.rejectDrag();
        else
            e.acceptDrag(DnDConstants.ACTION_COPY);
    }

    /*******************************************************************************************
     * @see java.awt.dnd.DropTargetListener#dropActionChanged
    *******************************************************************************************/
    public void dropActionChanged(final DropTargetDragEvent e)
    {
    }

    /*******************************************************************************************
     * @see java.awt.dnd.DropTargetListener#dragExit
    *******************************************************************************************/
    public void dragExit(final DropTargetEvent e)
    {
    }

    /*******************************************************************************************
     * @see java.awt.dnd.DropTargetListener#drop
    *******************************************************************************************/
    public void drop(final DropTargetDropEvent e)
    {
        // Each file in the list is tried in order, and the first one any handler takes ends the
        // loop; the subclass check comes first.
        try
        {
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                final Transferable
                    t= e.getTransferable();
                final List
                    list;
                final Iterator
                    i;
                loop: for (i= (list= (List)t.getTransferData(DataFlavor.javaFileListFlavor)).iterator(); i.hasNext();)
                {
                    final File
                        file;
                    // Directories and missing paths are skipped.
                    if (!(file= (File)i.next()).isFile())
                        continue;
                    if (accept(file))
                        break loop;
                    // The handlers are checked in this order, so an earlier match wins: cassette 0
                    // player, text typed through the typer, hex and mot images loaded as binary,
                    // then debugger configs.
                    if (this.cassetteMenuItems != null && this.cassetteMenuItems[0] != null && allFilter.accept(file))
                    {
                        loadCassette(0, file, 1);
                        break loop;
                    }
                    if (this.lockItems != null && textFilter.accept(file))
                    {
                        this.dataFiles[2]= importFile(file);
                        break loop;
                    }
                    if (EmulatorFrame.hexFilter.accept(file))
                    {
                        machine.loadBinary(file);
                        break loop;
                    }
                    if (EmulatorFrame.motFilter.accept(file))
                    {
                        machine.loadBinary(file);
                        break loop;
                    }
                    if (EmulatorFrame.debugConfigFilter.accept(file))
                    {
                        openDebugFile(file);
                        break loop;
                    }
                }
                // The drop completes even if no file was taken; the frame is brought to front and
                // the machine resumed.
                e.dropComplete(true);
                this.toFront();
                machine.resume();
                return;
            }
        }
        catch (UnsupportedFlavorException ex)
        {
            Log.error(null, ex);
        }
        catch (IOException ex)
        {
            Log.error(null, ex);
        }
        // Reached on an unsupported flavor or an IO error.
        e.rejectDrop();
    }

    /*******************************************************************************************
     * ドロップされたファイルを機種固有に処理する（処理した場合は true）
    *******************************************************************************************/
    protected abstract boolean accept(final File file);

    /*******************************************************************************************
     * @see java.awt.event.ActionListener#actionPerformed
    *******************************************************************************************/
    public final void actionPerformed(final ActionEvent e)
    {
        // Any command within 125 ms of the last one is dropped, and the drop restarts the window;
        // for example commands at 0, 100 and 200 ms run only the first.
        eventTime= System.currentTimeMillis();
        if (eventTime-lastEventTime < 125)
        {
            lastEventTime= eventTime;
            return;
        }
        final String
            cmd= e.getActionCommand();
        EmulatorFrame
            instance= this;

        //====================
        boolean
            unknown= false,
            keepPaused= false;
        //============================================================
        if (cmd.startsWith("+"))
        {
            instance.machine.waitIdle();
            unknown= instance.handleRecordCommand(cmd);
        }
        else if (cmd.equals("RESET"))
            instance.paused= instance.reset();
        else if (cmd.equals("RESET.clear"))
            instance.resetClearItem.setSelected(instance.machine.toggleClearOnReset());
        else if (cmd.equals("Boost"))
            instance.boostItem.setSelected(instance.boosted= instance.machine.toggleBoost());
        else if (cmd.startsWith("Doubler="))
            instance.doublerMode= instance.machine.setDoubler(SwingUtil.selectRadioByCommand(instance.doublerGroup, cmd));
        else if (cmd.startsWith("Smooth="))
            instance.machine.setSmoothing(SwingUtil.selectRadioByCommand(instance.smoothGroup, cmd));
        //========
        else if (cmd.equals("Exit"))
            instance.exit();
        else if (cmd.equals("Pause"))
        {
            // Pause powers the machine on when it is off; otherwise, when core flag 3 is clear it
            // pauses and single-steps, and when set it calls setCoreLevel(-1) and clears paused.
            if (!instance.running)
                instance.paused= instance.reset();
            else if (instance.paused= !instance.machine.checkCoreFlag(3))
                instance.machine.step();
            else
                instance.machine.setCoreLevel(-1);
        }
        else if (cmd.equals("ResetKEY"))
        {
            instance.requestFocus();
            instance.refreshVirtualKeyboard();
            instance.machine.resetKeyboard();
        }
        else if (cmd.startsWith("Blaster"))
        {
            // Blaster commands do nothing without the Auto Blaster menu; "Blaster" toggles, and
            // "Blaster=n" starts at the chosen rate.
            if (instance.blasterItem != null)
            {
                if (cmd.equals("Blaster"))
                    instance.blasterItem.setSelected(instance.machine.toggleAutoBlaster());
                else if (cmd.startsWith("Blaster="))
                    instance.blasterItem.setSelected(instance.machine.startBlaster(SwingUtil.selectRadioByCommand(instance.blasterGroup, cmd)));
                else
                    unknown= true;
            }
        }
        else if (cmd.startsWith("CMT"))
        {
            if (instance.cassetteMenuItems != null)
                unknown= instance.handleCassetteCommand(cmd);
        }
        else if (cmd.startsWith(instance.slotPrefix0))
            instance.applyGroupValue(0, cmd);
        else if (cmd.startsWith(instance.slotPrefix1))
            instance.applyGroupValue(1, cmd);
        else if (cmd.startsWith(instance.slotPrefix2))
            instance.applyGroupValue(2, cmd);
        else if (cmd.startsWith(instance.slotPrefix3))
            instance.applyGroupValue(3, cmd);
        else if (cmd.startsWith(instance.sectionPrefix1))
            instance.applySelectedPage(1, cmd);
        else if (cmd.startsWith(instance.sectionPrefix2))
            instance.applySelectedPage(2, cmd);
        else if (cmd.startsWith(instance.sectionPrefix3))
            instance.applySelectedPage(3, cmd);
        else if (cmd.startsWith("Debug:"))
        {
            final int
                index= Log.getIndex(cmd);
            // Debug items 0 and 1 decide the debug flag; leaving debug mode also clears the pause
            // flag.
            if (instance.debugEnabled)
            {
                instance.debugMenuItems[index].setSelected(instance.machine.toggleDebug(index));
                switch (index)
                {
                case 0:
                case 1:
                {
                    final boolean
                        debug;
                    debug= instance.debug;
                    instance.debug= instance.debugMenuItems[0].isSelected()
                        || instance.debugMenuItems[1] != null && instance.debugMenuItems[1].isSelected();
                    if (debug && !instance.debug)
                        instance.paused= false;
                    //====================
                    if (instance.tracerWindow != null)
                        instance.tracerWindow.refreshControls();
                    break;
                }
                default:
                    break;
                }
            }
        }
        else if (cmd.startsWith("Trace:"))
        {
            final int
                index= Log.getIndex(cmd);
            // The machine's answer decides the check mark and the local trace flag.
            instance.traceMenuItems[index].setSelected(instance.machine.toggleTrace(index));
            instance.setTrace(index, instance.traceMenuItems[index].isSelected());
        }
        else if (cmd.startsWith("Util:"))
        {
            final int
                index= Log.getIndex(cmd);
            switch (index)
            {
            case 1:
            {
                // Util:1 and Util:2 are passed to the machine's debugUnavailable and
                // memoryMapUnavailable; Util:3 does nothing.
                instance.machine.debugUnavailable();
                break;
            }
            case 2:
            {
                instance.machine.memoryMapUnavailable();
                break;
            }
            case 3:
            {
                break;
            }
            //====================
            case 4:
            {
                // Util:4 logs the screen bounds of the canvas window, its content pane and the
                // canvas as a box diagram.
                if (instance.canvas != null)
                {
                    final Window
                        window= (instance.subWindow != null) ? (Window)instance.subWindow : (Window)instance;
                    final Rectangle
                        r= window.getBounds();
                    final Point
                        t0= new Point(0, 0);
                    SwingUtilities.convertPointToScreen(t0, instance.canvas);
                    int
                        w,h;
                    w= instance.canvas.getWidth();
                    h= instance.canvas.getHeight();
                    final String
                        canvasText;
                    canvasText= new StringBuffer().append(w).append("x").append(h)
                        .append(" (").append(t0.x).append(",").append(t0.y).append(")-(")
                        .append(t0.x+w).append(",").append(t0.y+h).append(")").toString();
                    //====================
                    final Container
                        contentPane;
                    contentPane= contentOf(window);
                    t0.x= 0;
                    t0.y= 0;
                    int
                        w2,h2;
                    w2= contentPane.getWidth();
                    h2= contentPane.getHeight();
                    SwingUtilities.convertPointToScreen(t0, contentPane);
                    Log.info("Screen", new StringBuffer("*-----------------------+ ").append(r.width).append("x").append(r.height)
                        .append(" (").append(r.x).append(",").append(r.y).append(")-(")
                        .append(r.x+r.width).append(",").append(r.y+r.height).append(")").toString());
                    Log.info("Screen", "| Title / Menu          |");
                    Log.info("Screen", new StringBuffer("| *-------------------+ | ").append(w2).append("x").append(h2)
                        .append(" (").append(t0.x).append(",").append(t0.y).append(")-(")
                        .append(t0.x+w2).append(",").append(t0.y+h2).append(")").toString());
                    Log.info("Screen", new StringBuffer("| |  * - - - - - - +  | | ").append(canvasText).toString());
                    Log.info("Screen", "| |  :             :  | |");
                    Log.info("Screen", "| |  :             :  | |");
                    Log.info("Screen", "| |  :             :  | |");
                    Log.info("Screen", "| |  + - - - - - - +  | |");
                    Log.info("Screen", "| +-------------------+ |");
                    Log.info("Screen", "+-----------------------+");
                }
                else
                {
                    final Rectangle
                        r;
                    final Point
                        r0;
                    final Container
                        t0;
                    r= instance.getBounds();
                    r0= new Point(0, 0);
                    t0= instance.getContentPane();
                    SwingUtilities.convertPointToScreen(r0, t0);
                    int
                        w,h;
                    w= t0.getWidth();
                    h= t0.getHeight();

                    Log.info("Screen", new StringBuffer("*-----------------------+ ").append(r.width).append("x").append(r.height)
                        .append(" (").append(r.x).append(",").append(r.y).append(")-(")
                        .append(r.x+r.width).append(",").append(r.y+r.height).append(")").toString());
                    Log.info("Screen", "| Title / Menu          |");
                    Log.info("Screen", new StringBuffer("| *-------------------+ | ").append(w).append("x").append(h)
                        .append(" (").append(r0.x).append(",").append(r0.y).append(")-(")
                        .append(r0.x+w).append(",").append(r0.y+h).append(")").toString());
                    Log.info("Screen", "| |                   | |");
                    Log.info("Screen", "| |                   | |");
                    Log.info("Screen", "| |                   | |");
                    Log.info("Screen", "| |                   | |");
                    Log.info("Screen", "| |                   | |");
                    Log.info("Screen", "| +-------------------+ |");
                    Log.info("Screen", "+-----------------------+");
                }
                break;
            }

            case 5:
            {
                instance.consoleAttributesItem.setSelected(instance.setConsoleAttributes(!instance.consoleAttributes));
                break;
            }

            // The first use creates the monitor window; a keepPaused result stops the final resume
            // while it opens or shows.
            case 6: // Monitor GUI
            {
                if (!instance.debugEnabled)
                    break;

                //====================
                instance.machine.waitIdle();
                if (instance.monitorWindow == null)
                {
                    instance.monitorWindow= new MonitorWindow(instance, instance.machine.getCore(),
                                                              instance.charMapFont, instance.charMap, instance.keyboard.getStatus());
                    instance.monitorGuiItem.setSelected(true);
                    keepPaused= true;
                }
                else if (instance.monitorWindow.isVisible())
                {
                    instance.monitorWindow.setVisible(false);
                    instance.monitorGuiItem.setSelected(false);
                }
                else
                {
                    instance.monitorWindow.setVisible(true);
                    instance.monitorGuiItem.setSelected(true);
                    keepPaused= true;
                }
                break;
            }
            // Tracer GUI creates its dialog once with the current debug file; later uses toggle
            // its visibility.
            case 7: // Tracer GUI
            {
                if (!instance.debugEnabled)
                    break;

                //====================
                if (instance.tracerWindow == null)
                {
                    instance.machine.waitIdle();
                    instance.tracerWindow= new TracerDialog(instance, instance.machine.getCore(),
                                                            instance.debugFile, instance.debugConfigItem.isSelected());
                    instance.tracerGuiItem.setSelected(true);
                    keepPaused= true;
                }
                else
                {
                    final boolean
                        visible;
                    visible= !instance.tracerWindow.isVisible();
                    instance.tracerWindow.setVisible(visible);
                    instance.tracerGuiItem.setSelected(visible);
                }
                break;
            }

            case 8:
            default:
                break;
            }
        }
        else if (cmd.equals("DBG"))
        {
            // DBG toggles: with no core loaded it opens the current debug file if it exists,
            // otherwise it unloads.
            if (instance.debugEnabled)
            {
                if (instance.machine.getCoreName() == null)
                {
                    if (instance.debugFile.isFile())
                        instance.openDebugFile(instance.debugFile);
                }
                else
                    instance.openDebugFile(null);
            }
        }
        else if (cmd.startsWith("Debug.step="))
            instance.machine.setCoreLevel(Log.getInt(cmd));
        else if (cmd.startsWith("Debug.cmd="))
            instance.machine.setCoreLevel(Log.getInt(cmd));
        //============================================================
        else
        {
            unknown= true;
            if (instance.canvas != null)
                unknown= instance.handleCommand(cmd);
            if (unknown && instance.lockItems != null)
            {
                unknown= false;
                if (cmd.startsWith("Typer="))
                    instance.machine.setTypeSpeed(SwingUtil.selectRadioByCommand(instance.typeSpeedGroup, cmd));
                else if (cmd.equals("Typer.#CLP"))
                {
                    String
                        text;
                    // Clipboard text is typed through the machine after a visible virtual keyboard
                    // is reinitialized.
                    text= SwingUtil.getClipboardText();
                    instance.refreshVirtualKeyboard();
                    instance.machine.typeText(text);
                }
                else if (cmd.equals("Typer.PNL"))
                {
                    // Toggles the touch panel: with none loaded it loads the override or the
                    // existing base panel, otherwise it unloads.
                    if (instance.machine.getPanelFileName() == null)
                    {
                        if (instance.dataFiles[4] != null)
                            instance.loadMap(1, instance.dataFiles[4]);
                        else if (instance.dataFiles[1].isFile())
                            instance.loadMap(1, instance.dataFiles[1]);
                    }
                    else
                        instance.loadMap(1, null);
                    instance.updatePanelItem();
                }
                else if (cmd.equals("Typer.R2K"))
                {
                    if (instance.rome2KanaItem != null)
                        instance.rome2KanaItem.setSelected(instance.kanaMode= instance.keyboard.isPaused());
                }
                else if (cmd.equals("Typer.#mod"))
                {
                    if (instance.inputFileItem != null)
                    {
                        // In mod mode the keyboard's isMuted result checks or clears the item;
                        // otherwise isMuted is only called.
                        if (instance.inputFileIsMod)
                            instance.setInputFile(instance.keyboard.isMuted(), instance.dataFiles[5]);
                        else
                            instance.keyboard.isMuted();
                    }
                }
                else if (cmd.startsWith("LOCK:"))
                {
                    if (instance.lockItems != null)
                    {
                        final int
                            index;
                        // The lock flag comes from keyboard.hasOption, and a visible virtual
                        // keyboard shows the new locks.
                        if (instance.lockItems[index= Log.getIndex(cmd)] != null)
                        {
                            instance.lockItems[index].setSelected(instance.keyMask[index]= instance.keyboard.hasOption(index));
                            if (instance.keyboardPanel != null && instance.keyboardPanel.isVisible())
                                instance.keyboardPanel.setLocks(instance.keyMask);
                        }
                    }
                }
                else if (cmd.equals("VKEY"))
                {
                    if (instance.virtualKeyboardItem != null)
                        instance.virtualKeyboardItem.setSelected(instance.toggleVirtualKeyboard());
                }
                else if (cmd.startsWith("VKEY="))
                {
                    if (instance.virtualKeyboardGroup != null)
                    {
                        final JCheckBoxMenuItem
                            item= instance.virtualKeyboardItem;
                        final int
                            choice= SwingUtil.selectRadioByCommand(instance.virtualKeyboardGroup, cmd);
                        final boolean
                            selected;
                        // An existing keyboard that is visible, or switches to another layout, is
                        // reconfigured in place and shown; otherwise the layout is stored and the
                        // keyboard toggled.
                        if (instance.virtualKeyboard != null && (instance.virtualKeyboard.isVisible() || choice != instance.keyboardIndex))
                        {
                            instance.keyboardIndex= choice;
                            instance.refreshVirtualKeyboard();
                            instance.machine.resetKeyboard();
                            instance.configureKeyboardPanel(instance.keyboardPanel, instance.keyboardIndex, instance.keyLabels[instance.keyboardIndex], instance.keyBackgrounds[instance.keyboardIndex]);
                            instance.virtualKeyboard.getContentPane().setBackground(instance.keyboardPanel.getBackground());
                            instance.keyboardPanel.setLocks(instance.keyMask);
                            instance.virtualKeyboard.setVisible(true);
                            selected= true;
                        }
                        else
                        {
                            instance.keyboardIndex= choice;
                            selected= instance.toggleVirtualKeyboard();
                        }
                        item.setSelected(selected);
                    }
                }
                else
                    unknown= true;
            }
            if (unknown)
                unknown= instance.handleCustomCommand(cmd);
        }

        //============================================================
        if (unknown)
            Log.info(null, "'"+cmd+"' Command Not Found");
        // The machine resumes after every command except those that open a debug window.
        if (!keepPaused)
            instance.machine.resume();
        instance.refresh();
        instance.updateCursor();
        // Stamped after handling, so a slow command does not use up the 125 ms window.
        lastEventTime= System.currentTimeMillis();
    }

    /*******************************************************************************************/
    protected final void menuSelectionChanged(final boolean entering)
    {
        // Entering a menu shows the default cursor and idles the machine; leaving sets a 100 ms
        // sleep and restores the cursor.
        if (entering)
        {
            if (canvas != null)
                canvas.setCursorShape(cursors[0], false);
            machine.waitIdle();
        }
        else
        {
            machine.setSleepMillis(100);
            updateCursor();
        }
    }
}
