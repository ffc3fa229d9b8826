/*
 * Builds and drives the emulator window around a Upd8080Machine. createMachine creates the
 * machine, initKeyboard creates the optional keypad, and initView lays out the LCD, keypad and CRT
 * canvas and builds every menu. initView and the command handlers call upd8080Machine, so
 * createMachine has to run before them. Menu items, checkboxes and buttons send string commands
 * that the handle methods route by prefix; each handler updates the machine, then copies the
 * machine's reply back into the matching menu control. setJoystick turns the chosen input mode
 * into a wheel, mouse-position or sound adapter and attaches it to the machine as the joystick.
 */
package app.panel;

import app.t88.EmulatorControl;
import app.t88.EmulatorThread;
import app.t88.TapeChannel;
import hal8999.debugger.CanvasDialog;
import hal8999.debugger.DebugPanel;
import hal8999.debugger.DebugSettings;
import hal8999.emu.panel.KeyboardBase;
import hal8999.debugger.EmulatorFrame;
import hal8999.debugger.EmulatorMenuBar;
import hal8999.keyboard.Upd8080Machine;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;
import hal8999.hexedit.ui.SwingUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.filechooser.FileFilter;

public final class U80Window extends EmulatorFrame {
	/**
	 * Index order matters: setJoystick reads source & 6 as a group, so 0 and 1 are wheel modes
	 * (group 0), 2 and 3 are mouse-position modes (group 2), and 4 and 5 are sound modes (group
	 * 4). The same index picks the text logged when the source changes.
	 */
	private static String[] inputModeNames = {
		"Mouse:Wheel (slow)",
		"Mouse:Wheel (fast)",
		"Mouse:X,Y",
		"Mouse:Y,X",
		"Sound:L,R",
		"Sound:R,L",
	};

	public static final ChoiceOption createInputOptions(int value) {
		return new ChoiceOption(inputModeNames, value);
	}

	/**
	 * Index 2 labels the single CRT item when no second display file is configured; addCrtSelector
	 * gets the whole array with 1.
	 */
	private static final String[] displayMenuLabels =
	{"Display...", "Color Display...", "Display..."};
	/**
	 * panelGreen backs the stacked layout without virtual keys; panelLightGray backs the
	 * horizontal layout.
	 */
	public static final Color panelGreen = new Color(0x00, 0x50, 0x38);
	public static final Color panelDarkGreen = new Color(0x00, 0x28, 0x1c);
	public static final Color panelLightGray = new Color(0xb0, 0xc0, 0xc0);
	public static final Color panelDarkGray = new Color(0x20, 0x20, 0x20);

	private static final String[] tapeExtensions = {".cmt", ".t88", ".cas"};
	/**
	 * Used only by resolveFile to pick display map files.
	 */
	private static final FileFilter rgbFileFilter =
			SwingUtil.createSingleExtensionFilter("rgb - Digital Color Map", ".rgb");
	/**
	 * Shared by the TK8 load and save dialogs and by accept.
	 */
	private static final FileFilter tk8FileFilter =
			SwingUtil.createSingleExtensionFilter("tk8 - TK-80 RAM Image", ".tk8");

	static {
		// Runs once at class load and adds the three tape extensions to the inherited combined
		// filter.
		SwingUtil.updateFilter(allFilter, "cmt,t88,cas - CassetteTape Image", tapeExtensions);
	}

	private Upd8080Machine upd8080Machine;
	private KeyboardPanel keypad;
	/**
	 * Stays null when no display files are configured, which also skips the joystick setup, CRT
	 * menus and canvas cursors.
	 */
	private PointerSlider crtCanvas;
	/**
	 * Last input mode passed to setJoystick; initView sets it to -1 first, so the first call
	 * always logs.
	 */
	private int analogSource;
	/**
	 * Last joystick device value; 0 means no adapter is attached.
	 */
	private int paddleDevice;
	private PointerSlider mousePad;
	private PointerSlider wheelPad;
	private VolumeMeter volumeMeter;
	private File tk8File;
	/**
	 * Set only by the green stacked layout. It shortens menu titles, moves CRT and sound menus
	 * into System, PPI, Tape and Printer, and makes formatName convert names.
	 */
	private boolean simplifiedMenus;
	/**
	 * Indexed by the number parsed from a MODE: command.
	 */
	private JCheckBoxMenuItem[] modeMenuItems;
	private JCheckBox stepCheckBox;
	private JButton resetButton;
	private JCheckBoxMenuItem ledFilterItem;
	private ButtonGroup ledFlickerGroup;
	private ButtonGroup vramGroup;
	private ButtonGroup borderGroup;
	private JCheckBoxMenuItem holdItem;
	/**
	 * Uses the same condition that adds the BREAK menu item, so BREAK does nothing in other
	 * configurations.
	 */
	private boolean breakEnabled;
	private JCheckBoxMenuItem lightPenItem;
	private ButtonGroup cmtDelayGroup;
	private ButtonGroup joystickGroup;
	private ButtonGroup analogGroup;

	public U80Window(MachineConfig settings, boolean debugMode) {
		super(settings, !debugMode);
	}

	protected final EmulatorThread createMachine(DebugSettings settings) {
		MachineConfig machineConfig = (MachineConfig) settings;
		upd8080Machine = new Upd8080Machine(machineConfig);
		// fullIcon chooses between the two bundled icon resources.
		String imagePath = machineConfig.fullIcon ? "/res/u80.png" : "/res/u80E.png";
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(imagePath)));
		return upd8080Machine;
	}

	protected final ChoiceOption createKeyboardOption(DebugSettings settings) {
		MachineConfig machineConfig = (MachineConfig) settings;
		// With no keyboard option, keyIndex is forced to -2, which initView treats as no virtual
		// keys.
		if (settings.keyboardOption == null) {
			machineConfig.keyIndex = -2;
		}
		// Any keyIndex above -2 becomes the virtual key; for example, -1 is copied and later
		// selects the virtual-key layout.
		if (machineConfig.keyIndex > -2) {
			settings.virtualKey = machineConfig.keyIndex;
		}
		return KeyboardPanel.getKeyboardInfo(machineConfig.machineType);
	}

	protected final void initKeyboard(DebugSettings settings, EmulatorControl control) {
		MachineConfig machineConfig = (MachineConfig) settings;
		// With noPanel there is no keypad, so initView puts the CRT canvas straight into the
		// content pane.
		if (!machineConfig.noPanel) {
			keypad = new KeyboardPanel(this, control, machineConfig);
		}
		breakEnabled = machineConfig.tk80bs || machineConfig.tk85bs || machineConfig.noPanel;
	}

	public final void setupFiles(DebugSettings settings) {
		super.setupFiles(settings);
		// The remembered TK8 file becomes the default in the load and save dialogs and is replaced
		// after each successful load or save.
		tk8File = ((MachineConfig) settings).tk8File;
	}

	protected final void initView(EmulatorMenuBar menuHolder, DebugSettings settings, ChoiceOption boot) {
		int[] windowBounds;
		MachineConfig machineConfig = (MachineConfig) settings;
		LcdDisplay lcdDisplay = null;
		// The LCD exists only when an LED flicker option is present; without it there is no
		// horizontal layout and no LED menu.
		if (machineConfig.ledFlicker != null) {
			lcdDisplay = new LcdDisplay(machineConfig);
		}
		if (settings.displayFiles != null) {
			windowBounds = settings.windowBounds;
			this.windowBounds = windowBounds;
			boolean hasFrame;
			// A negative first bound marks a fixed frame. The sign is dropped and the window
			// becomes non-resizable.
			hasFrame = windowBounds[0] < 0;
			if (hasFrame) {
				windowBounds[0] = -windowBounds[0];
			}
			// Rounds down to a multiple of 25; for example, -130 becomes 130 and then 125.
			windowBounds[0] = windowBounds[0] / 25 * 25;
			baseWidth = settings.screenWidth;
			// Height is scaled by settings.volume as a percentage; for example, 200 at 150 gives
			// 300.
			baseHeight = settings.screenHeight * settings.volume / 100;
			ChoiceOption pivotControl = settings.pivotControl;
			orientation = pivotControl.value;
			lastOrientation = orientation;
			crtWidth = baseWidth + windowBounds[2] + windowBounds[4];
			resizable = !hasFrame;
			crtCanvas = new PointerSlider(this, settings);
			// Without a panel no sub-window is made, because the canvas itself fills the main
			// window.
			if (!machineConfig.noPanel) {
				subWindow = new CanvasDialog(this, crtCanvas, createGridLayout(crtCanvas), resizable, upd8080Machine.getScreenName());
			}
		}
		// Runs even when the LCD or canvas is null.
		upd8080Machine.attachControls(lcdDisplay, crtCanvas, crtCanvas, crtCanvas);
		if (crtCanvas != null) {
			mousePad = crtCanvas;
			wheelPad = crtCanvas;
			// The meter is created once and reused across later setJoystick calls.
			if (volumeMeter == null) {
				volumeMeter = new VolumeMeter(44100);
			}
			analogSource = -1;
			// Must follow the pad and meter assignments, because setJoystick calls methods on all
			// three.
			setJoystick(machineConfig.analogIn.value, machineConfig.joystick.value);
		}
		Container container = getContentPane();
		boolean horizontal = machineConfig.horizontalLayout && lcdDisplay != null;
		// LCD column on the left and keypad on the right, separated by 8-pixel struts on a light
		// gray row.
		if (horizontal) {
			Box row = Box.createHorizontalBox();
			row.setOpaque(true);
			row.setBackground(panelLightGray);
			row.add(Box.createHorizontalStrut(8));
			Box column = Box.createVerticalBox();
			column.setOpaque(true);
			column.setBackground(panelLightGray);
			column.add(Box.createVerticalStrut(7));
			column.add(lcdDisplay);
			column.add(Box.createGlue());
			row.add(column);
			row.add(Box.createHorizontalStrut(8));
			Box panelBox = Box.createVerticalBox();
			panelBox.add(Box.createVerticalStrut(8));
			panelBox.add(keypad);
			panelBox.add(Box.createVerticalStrut(8));
			row.add(panelBox);
			row.add(Box.createHorizontalStrut(8));
			container.add(row);
			setBackground(panelLightGray);
		} else {
			// No keypad means noPanel, so the canvas fills the content pane through the grid
			// layout.
			if (keypad == null) {
				container.setLayout(createGridLayout(crtCanvas));
				container.add(crtCanvas);
			} else {
				boolean virtualKeys = machineConfig.keyIndex > -2;
				// The LCD is pushed right by glue above the keypad, and the background follows the
				// keypad's color.
				if (virtualKeys) {
					Box column = Box.createVerticalBox();
					column.setOpaque(true);
					column.setBackground(keypad.getBackground());
					Box row = Box.createHorizontalBox();
					row.add(Box.createGlue());
					row.add(lcdDisplay);
					column.add(row);
					column.add(keypad);
					container.add(column);
					setBackground(keypad.getBackground());
				} else {
					simplifiedMenus = true;
					Box column = Box.createVerticalBox();
					column.setOpaque(true);
					column.setBackground(panelGreen);
					// Compact mode shrinks each vertical gap from 12 to 4 pixels.
					column.add(Box.createVerticalStrut(machineConfig.compact ? 4 : 12));
					column.add(lcdDisplay);
					column.add(Box.createVerticalStrut(machineConfig.compact ? 4 : 12));
					column.add(keypad);
					column.add(Box.createVerticalStrut(machineConfig.compact ? 4 : 12));
					container.add(column);
					setBackground(panelGreen);
				}
			}
		}
		if (crtCanvas != null) {
			Cursor[] cursors = {Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
					Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)};
			// Light pen mode passes 4, the same flag the LightPen command toggles through setFlag.
			setCanvas(crtCanvas, cursors, 1, machineConfig.lightPen ? 4 : 0, settings.cursorVisible);
		}
		boolean hasSound;
		// Sound on channel 0 decides whether Smooth Patch, the Sound menu and the slot sound
		// submenus appear.
		hasSound = upd8080Machine.isSoundActive(0);
		JCheckBox ledSection = null;
		String categoryName;
		categoryName = settings.systemName;
		if (categoryName == null) {
			categoryName = simplifiedMenus ? "Sys" : "System";
		}
		JMenu fileMenu;
		// The menu title must contain a backslash to match the mnemonic; for example, "System"
		// becomes "\System".
		if (categoryName.indexOf('\\') >= 0) {
			fileMenu = new JMenu(categoryName);
		} else {
			StringBuffer sb = new StringBuffer("\\");
			sb.append(categoryName);
			fileMenu = new JMenu(sb.toString());
		}
		fileMenu.setMnemonic('\\');
		JMenu systemMenu = fileMenu;
		// Shows POWER ON until the machine is running.
		resetItem = SwingUtil.addMenuItem(this, systemMenu, running ? "RESET" : "POWER ON", "RESET", Color.red);
		resetClearItem = SwingUtil.addCheckBoxMenuItem(this, systemMenu, "Clear RAM", "RESET.clear", settings.clearOnStart, null);
		if (machineConfig.tk80bs || machineConfig.tk85bs || machineConfig.noPanel) {
			systemMenu.addSeparator();
			SwingUtil.addMenuItem(this, systemMenu, "BREAK", "BREAK", Color.red);
		}
		systemMenu.addSeparator();
		// Command strings carry the item index after "MODE:", which handleCustomCommand parses
		// back.
		modeMenuItems = SwingUtil.addCheckBoxMenuItems(this, systemMenu, machineConfig.modeOption, "MODE:");
		systemMenu.addSeparator();
		boostItem = SwingUtil.addCheckBoxMenuItem(this, systemMenu, "Boost", "Boost", boosted, null);
		JMenu doublerMenu = new JMenu("Over Drive");
		doublerGroup = SwingUtil.addRadioMenuItems(this, doublerMenu, settings.doublerRange, "Doubler=");
		systemMenu.add(doublerMenu);
		if (hasSound) {
			JMenu smoothMenu = new JMenu("Smooth Patch");
			smoothGroup = SwingUtil.addRadioMenuItems(this, smoothMenu, settings.smoothOption, "Smooth=");
			systemMenu.add(smoothMenu);
		}
		// In simplified mode the CRT controls sit in the System menu; otherwise they get their own
		// Video menu further down.
		if (simplifiedMenus && crtCanvas != null) {
			systemMenu.addSeparator();
			JMenu crtMenu = new JMenu("CRT Display");
			if (settings.displayFiles[1] != null) {
				ledSection = addCrtSelector(crtMenu, displayMenuLabels, 1, "BS-CA01");
			} else {
				addSingleCrtItem(crtMenu, displayMenuLabels[2]);
			}
			addDisplayItems(crtMenu, settings);
			systemMenu.add(crtMenu);
		}
		if (lcdDisplay != null) {
			systemMenu.addSeparator();
			JMenu ledMenu = new JMenu("LED Display");
			ledFilterItem = SwingUtil.addCheckBoxMenuItem(this, ledMenu, "LED Filter", "LED.filter", machineConfig.ledFilter, null);
			ledMenu.addSeparator();
			ledFlickerGroup = SwingUtil.addRadioMenuItems(this, ledMenu, machineConfig.ledFlicker, "LED.flicker=");
			systemMenu.add(ledMenu);
		}
		systemMenu.addSeparator();
		SwingUtil.addMenuItem(this, systemMenu, "Exit", "Exit", Color.red);
		menuHolder.add(systemMenu);
		if (!simplifiedMenus && crtCanvas != null) {
			JMenu videoMenu = new JMenu("Video");
			videoMenu.setMnemonic('V');
			if (settings.displayFiles[1] != null) {
				ledSection = addCrtSelector(videoMenu, displayMenuLabels, 1, "BS-CA01");
			} else {
				addSingleCrtItem(videoMenu, displayMenuLabels[2]);
			}
			addDisplayItems(videoMenu, settings);
			menuHolder.add(videoMenu);
		}
		if (!simplifiedMenus && hasSound) {
			JMenu audioMenu = new JMenu("Sound");
			audioMenu.setMnemonic('S');
			// Slot 0 sound items go first, with a separator only if any were added; slot 2 appears
			// only when its board has more than one choice.
			int primaryItemCount = addDoublerMenus(audioMenu, slotPrefix0, settings.boardSettings, settings.levelOption);
			if (primaryItemCount > 0) {
				audioMenu.addSeparator();
			}
			addSubMenus(audioMenu, 1, slotPrefix1, settings.slot1Board.value, settings.boardSettings, settings.levelOption);
			if (settings.slot2Board.length > 1) {
				audioMenu.addSeparator();
				addSubMenus(audioMenu, 2, slotPrefix2, settings.slot2Board.value, settings.boardSettings, settings.levelOption);
			}
			menuHolder.add(audioMenu);
		}
		JMenu keyboardMenu = new JMenu(simplifiedMenus ? "Key" : "Keyboard");
		keyboardMenu.setMnemonic('K');
		// The last argument is true when virtual keys are in use.
		addInputMenus(keyboardMenu, settings, boot, machineConfig.keyIndex > -2);
		menuHolder.add(keyboardMenu);
		if (crtCanvas != null) {
			JMenu joystickMenu = new JMenu(simplifiedMenus ? "Joy" : "Joystick");
			joystickMenu.setMnemonic('J');
			JMenu analogMenu = new JMenu("Analog Source");
			// Selections from these two groups come back through handleCommand and feed
			// setJoystick.
			analogGroup = SwingUtil.addRadioMenuItems(this, analogMenu, machineConfig.analogIn, "AnalogIN=");
			joystickMenu.add(analogMenu);
			joystickMenu.addSeparator();
			joystickGroup = SwingUtil.addRadioMenuItems(this, joystickMenu, machineConfig.joystick, "Joystick=");
			menuHolder.add(joystickMenu);
		}
		JMenu tapeMenu = new JMenu("Tape");
		tapeMenu.setMnemonic('T');
		// Without cassette files the Tape menu is kept but disabled; a third file entry adds a
		// second player and recorder.
		if (settings.cassetteFiles != null) {
			addCassettePlayer(tapeMenu, settings, 0);
			tapeMenu.addSeparator();
			addCassetteRecorder(tapeMenu, 0);
			if (machineConfig.tk80bs || machineConfig.tk85bs || machineConfig.noPanel) {
				tapeMenu.addSeparator();
				JMenu delayMenu = new JMenu("#1 [BS] Data Delay");
				cmtDelayGroup = SwingUtil.addRadioMenuItems(this, delayMenu, machineConfig.dataDelayOption, "CMT.delay=");
				tapeMenu.add(delayMenu);
			}
			// Compact simplified layouts without TK85BS move the slot 0 sound controls into the
			// Tape menu.
			if (simplifiedMenus && hasSound && machineConfig.compact && !machineConfig.tk85bs) {
				tapeMenu.addSeparator();
				addDoublerMenus(tapeMenu, slotPrefix0, settings.boardSettings, settings.levelOption);
			}
			if (settings.cassetteFiles[2] != null) {
				tapeMenu.addSeparator();
				addCassettePlayer(tapeMenu, settings, 1);
				tapeMenu.addSeparator();
				addCassetteRecorder(tapeMenu, 1);
			}
		} else {
			tapeMenu.setEnabled(false);
		}
		menuHolder.add(tapeMenu);
		JMenu ppiMenu = new JMenu("PPI");
		ppiMenu.setMnemonic('P');
		boolean usedChannel0 = false;
		// In simplified mode with sound, the PPI menu also hosts the slot 1 and 2 sound submenus,
		// separated from the board radio groups.
		if (simplifiedMenus && hasSound) {
			addSubMenus(ppiMenu, 1, slotPrefix1, settings.slot1Board.value, settings.boardSettings, settings.levelOption);
			usedChannel0 = true;
			if (settings.slot2Board.length > 1) {
				ppiMenu.addSeparator();
				addSubMenus(ppiMenu, 2, slotPrefix2, settings.slot2Board.value, settings.boardSettings, settings.levelOption);
			}
		}
		if (usedChannel0) {
			ppiMenu.addSeparator();
		}
		addRadioGroup(ppiMenu, 1, sectionPrefix1, settings.slot1Board);
		if (settings.slot2Board.length > 1) {
			ppiMenu.addSeparator();
			addRadioGroup(ppiMenu, 2, sectionPrefix2, settings.slot2Board);
		}
		menuHolder.add(ppiMenu);
		// In simplified mode the printer menu appears only with a print file; otherwise it always
		// appears, disabled when there is no file.
		if (simplifiedMenus && settings.printFile != null || !simplifiedMenus) {
			JMenu printerMenu = new JMenu(simplifiedMenus ? "PRN" : "Printer");
			printerMenu.setMnemonic('P');
			if (settings.printFile != null) {
				addPrinterItem(printerMenu);
				if (simplifiedMenus && hasSound) {
					if (settings.slot3Board.length > 1) {
						printerMenu.addSeparator();
						addSubMenus(printerMenu, 3, slotPrefix3, settings.slot3Board.value, settings.boardSettings, settings.levelOption);
					}
				}
				if (settings.slot3Board.length > 1) {
					printerMenu.addSeparator();
					addRadioGroup(printerMenu, 3, sectionPrefix3, settings.slot3Board);
				}
			} else {
				printerMenu.setEnabled(false);
			}
			menuHolder.add(printerMenu);
		}
		JMenu utilitiesMenu = new JMenu(simplifiedMenus ? "Util" : "Utilities");
		utilitiesMenu.setMnemonic('U');
		addDebugMenus(utilitiesMenu, settings);
		utilitiesMenu.addSeparator();
		SwingUtil.addMenuItem(this, utilitiesMenu, "Load TK8 Image...", "+LoadTK8", null);
		SwingUtil.addMenuItem(this, utilitiesMenu, "Save TK8 Image...", "+SaveTK8", null);
		utilitiesMenu.addSeparator();
		SwingUtil.addMenuItem(this, utilitiesMenu, "About...", "+About", null);
		menuHolder.add(utilitiesMenu);
		// Glue pushes the display selector, STEP and RESET controls to the right end of the menu
		// bar.
		menuHolder.add(Box.createGlue());
		if (ledSection != null) {
			menuHolder.add(ledSection);
		}
		if (!machineConfig.noPanel) {
			// STEP sends MODE:0 and starts checked when bit 0 of options is clear;
			// handleCustomCommand keeps it synced with mode 0.
			stepCheckBox = createCheckBox("STEP", "MODE:0", (machineConfig.options & 1) == 0);
			menuHolder.add(stepCheckBox);
		}
		// The compact RESET button sends "reset". Turning off focus painting and focus requests
		// keeps clicks from taking keyboard focus.
		if (machineConfig.compact) {
			JButton resetHandle = new JButton("RESET");
			resetHandle.setFont(DIALOG_FONT);
			resetHandle.setMargin(new Insets(0, 0, 0, 0));
			resetHandle.setActionCommand("reset");
			resetHandle.addActionListener(this);
			resetHandle.setFocusPainted(false);
			resetHandle.setRequestFocusEnabled(false);
			this.resetButton = resetHandle;
			menuHolder.add(this.resetButton);
		}
		// Key bindings go to the keypad, or to the canvas when there is no keypad.
		loadKeyBindings(keypad == null ? crtCanvas : keypad, crtCanvas, settings, boot,
				Upd8080Machine.speedOption(19));
	}

	@Override
	protected final String formatName(String s) {
		// Only simplified mode converts names through TapeChannel.
		if (simplifiedMenus) {
			return TapeChannel.toVolumeName(s);
		}
		return s;
	}

	@Override
	protected final void addExtraDisplayItems(JMenu menu, DebugSettings settings) {
		MachineConfig machineConfig;
		machineConfig = (MachineConfig) settings;
		// HOLD appears under the same BS/noPanel condition as BREAK, and one separator covers the
		// VRAM and border groups.
		if (machineConfig.tk80bs || machineConfig.tk85bs || machineConfig.noPanel) {
			holdItem = SwingUtil.addCheckBoxMenuItem(this, menu, "HOLD@H-Disp", "CRT.hold", machineConfig.holdDisplay, null);
		}
		if (machineConfig.vramOption != null || machineConfig.borderOption != null) {
			menu.addSeparator();
		}
		if (machineConfig.vramOption != null) {
			vramGroup = SwingUtil.addRadioMenuItems(this, menu, machineConfig.vramOption, "CRT.vram=");
		}
		if (machineConfig.borderOption != null) {
			borderGroup = SwingUtil.addRadioMenuItems(this, menu, machineConfig.borderOption, "CRT.border=");
		}
		// The light pen item appears only when one of the three tvcd flags is set.
		if (machineConfig.tvcdTk80 || machineConfig.tvcdKbr014 || machineConfig.tvcdTk85) {
			menu.addSeparator();
			lightPenItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Light Pen", "LightPen", machineConfig.lightPen, null);
		}
	}

	@Override
	protected final boolean handleConfigOption(DebugSettings settings, String s) {
		MachineConfig machineConfig;
		machineConfig = (MachineConfig) settings;
		// Each known prefix is answered by its option's reject method; any other string gives
		// false.
		if (s.startsWith("MODE:")) {
			return machineConfig.modeOption.rejectFlag(s);
		}
		if (s.startsWith("LED.flicker=")) {
			return machineConfig.ledFlicker.rejectValue(s);
		}
		if (s.startsWith("Joystick=")) {
			return machineConfig.joystick.rejectValue(s);
		}
		if (s.startsWith("AnalogIN=")) {
			return machineConfig.analogIn.rejectValue(s);
		}
		return false;
	}

	@Override
	protected final boolean handleCustomCommand(String s) {
		if (s.equals("reset")) {
			pressControl(-1, false);
		} else if (s.equals("MON")) {
			// MON reaches the machine only in compact mode, where resetButton exists.
			if (resetButton != null) {
				pressControl(-2, true);
			}
		} else if (s.equals("BREAK")) {
			if (breakEnabled) {
				upd8080Machine.interrupt();
			}
		} else if (s.startsWith("MODE:")) {
			int modeValue;
			// The index after "MODE:" is toggled in the machine, and the returned state updates
			// its menu item and, for mode 0, the STEP checkbox.
			modeValue = Log.getIndex(s);
			boolean isModeEnabled;
			isModeEnabled = upd8080Machine.toggleFlag(modeValue);
			if (modeMenuItems[modeValue] != null) {
				modeMenuItems[modeValue].setSelected(isModeEnabled);
			}
			if (modeValue == 0 && stepCheckBox != null) {
				stepCheckBox.setSelected(isModeEnabled);
			}
		} else {
			if (s.startsWith("LED")) {
				if (s.equals("LED.filter")) {
					if (ledFilterItem != null) {
						// The checkbox is set to the machine's reported value, not flipped
						// locally.
						ledFilterItem.setSelected(upd8080Machine.isRunning());
					}
				} else {
					if (!s.startsWith("LED.flicker=")) {
						return true;
					}
					if (ledFlickerGroup != null) {
						// The radio index selected by the command is passed to the machine.
						upd8080Machine.getValue(SwingUtil.selectRadioByCommand(ledFlickerGroup, s));
					}
				}
				return false;
			}
			if (!s.equals("PRN")) {
				return true;
			}
			updatePrinterItemState();
		}
		return false;
	}

	@Override
	public final boolean handleCommand(String s) {
		// Each radio command selects its button and passes the index to the machine; groups that
		// were never built are skipped.
		if (s.startsWith("CRT.vram=")) {
			if (vramGroup != null) {
				upd8080Machine.selectVramBank(SwingUtil.selectRadioByCommand(vramGroup, s));
			}
		} else if (s.startsWith("CRT.border=")) {
			if (borderGroup != null) {
				upd8080Machine.colorMode(SwingUtil.selectRadioByCommand(borderGroup, s));
			}
		} else if (s.equals("CRT.hold")) {
			if (holdItem != null) {
				holdItem.setSelected(upd8080Machine.isHoldToggled());
			}
		} else if (s.startsWith("Joystick=")) {
			if (joystickGroup != null) {
				// A new device keeps the current source; an AnalogIN change below keeps the
				// current device.
				setJoystick(analogSource, SwingUtil.selectRadioByCommand(joystickGroup, s));
			}
		} else if (s.startsWith("AnalogIN=")) {
			if (analogGroup != null) {
				setJoystick(SwingUtil.selectRadioByCommand(analogGroup, s), paddleDevice);
			}
		} else {
			if (!s.equals("LightPen")) {
				return super.handleCommand(s);
			}
			// Anything other than the listed prefixes and LightPen goes to the superclass.
			lightPenItem.setSelected(setFlag(4, upd8080Machine.isFlicker()));
		}
		return false;
	}

	@Override
	public final boolean handleCassetteCommand(String s) {
		if (s.startsWith("CMT.delay=")) {
			// The chosen delay index goes straight to the machine.
			upd8080Machine.setDataDelay(SwingUtil.selectRadioByCommand(cmtDelayGroup, s));
			return false;
		}
		return super.handleCassetteCommand(s);
	}

	@Override
	public final boolean handleRecordCommand(String s) {
		if (s.equals("+LoadTK8")) {
			// A cancelled dialog leaves tk8File unchanged; otherwise the file the machine returns
			// becomes the next default.
			File tk8Image = SwingUtil.showOpenDialog(this, "Load TK8 Image", tk8FileFilter, tk8File);
			if (tk8Image != null) {
				tk8File = upd8080Machine.loadRamFile(tk8Image);
			}
		} else {
			if (!s.equals("+SaveTK8")) {
				return super.handleRecordCommand(s);
			}
			File tk8Image = SwingUtil.showSaveDialog(this, "Save TK8 Image", tk8FileFilter, tk8File, ".tk8");
			if (tk8Image != null) {
				tk8File = upd8080Machine.saveRamFile(tk8Image);
			}
		}
		return false;
	}

	@Override
	protected final File resolveFile(int channelIndex, File path) {
		// Channel 0 is titled Display and any other channel Color Display; both use the rgb
		// filter.
		String fileTitle = channelIndex == 0 ? "Display" : "Color Display";
		return SwingUtil.showOpenDialog(this, fileTitle, rgbFileFilter, path);
	}

	@Override
	protected final void showAbout() {
		SwingUtil.showMessageDialog(this, "u80", "u80 - uCOM-80 Training Kit Emulator", u80.VERSION,
				"Copyright (c)2014-2024 Alex Example");
	}

	@Override
	protected final KeyboardBase createKeyboardPanel(EmulatorControl control, int selection, String title, int key) {
		// Both factory and reconfigure derive the image path and key color from the same
		// selection.
		return new KeyboardPanel(this, control, KeyboardPanel.getImagePath(selection), title,
				KeyboardPanel.getKeyColor(selection, key));
	}

	@Override
	protected final void configureKeyboardPanel(KeyboardBase device, int selection, String title, int key) {
		device.configure(KeyboardPanel.getImagePath(selection), title, KeyboardPanel.getKeyColor(selection, key));
	}

	@Override
	public final void refreshVirtualKeyboard() {
		// The window's own keypad is reset before the superclass refresh.
		if (keypad != null) {
			keypad.init();
		}
		super.refreshVirtualKeyboard();
	}

	public final void pressControl(int control, boolean pressed) {
		// When the machine reports false for the control, the window resumes execution.
		if (!upd8080Machine.handleControl(control, pressed)) {
			resume();
		}
	}

	public final void stopMachine() {
		upd8080Machine.interrupt();
	}

	@Override
	protected final DebugPanel createDebugPanel(EmulatorControl control) {
		return new DebugPanel(control);
	}

	// source picks the input mode (see inputModeNames); bits 1-2 group it into wheel, mouse position or sound
	private void setJoystick(int source, int device) {
		// Each input not in the chosen group, or every input when device is 0, is switched off.
		// For example, source 3 (group 2) clears the wheel step and stops capture but leaves the
		// mouse held.
		if (device == 0 || (source & 6) != 0) {
			wheelPad.setWheelStep(0, 0);
		}
		if (device == 0 || (source & 6) != 2) {
			mousePad.setRightHeld(false);
		}
		if (device == 0 || (source & 6) != 4) {
			volumeMeter.stopCapture(false);
		}
		EmulatorControl joystickDevice = null;
		int deviceUpdateFlag = -1;
		// Device 0 leaves the adapter null, which detaches the joystick.
		if (device > 0) {
			switch (source) {
				case 0:
					// Slow wheel mode uses steps 16 and 4, and fast mode uses 64 and 32.
					joystickDevice = new VideoChannelSource(wheelPad, 16, 4);
					break;
				case 1:
					joystickDevice = new VideoChannelSource(wheelPad, 64, 32);
					break;
				case 2:
					joystickDevice = new PpiChannelSource(mousePad, 0);
					// Only the mouse modes set 32; no case assigns 8 or 16, so those flags are
					// cleared on every call.
					deviceUpdateFlag = 32;
					break;
				case 3:
					joystickDevice = new PpiChannelSource(mousePad, 1);
					deviceUpdateFlag = 32;
					break;
				case 4:
					joystickDevice = new SoundChannelSource(volumeMeter, 0);
					break;
				case 5:
					joystickDevice = new SoundChannelSource(volumeMeter, 1);
					break;
				default:
					break;
			}
		}
		setFlag(8, deviceUpdateFlag == 8);
		setFlag(16, deviceUpdateFlag == 16);
		setFlag(32, deviceUpdateFlag == 32);
		// Source must be 0 to 5 here, because it indexes the name table.
		if (source != analogSource) {
			Log.info("Joystick[SRC]", inputModeNames[source]);
		}
		analogSource = source;
		paddleDevice = device;
		upd8080Machine.attachJoystick(joystickDevice, device);
	}

	@Override
	protected final void refresh() {
		// The sub-window title follows the machine's current screen name.
		setTitle(decorateTitle("u80"));
		if (subWindow != null) {
			subWindow.setTitle(upd8080Machine.getScreenName());
		}
	}

	@Override
	protected final String applyKeyMask(String s, boolean[] keyMask) {
		// Index 3 wins over index 2: with both set, "A" becomes "A [SYMBOL]".
		if (keyMask == null) {
			return s;
		}
		boolean locked = keyMask[3];
		if (locked) {
			StringBuffer builder = new StringBuffer(s);
			builder.append(" [SYMBOL]");
			return builder.toString();
		}
		locked = keyMask[2];
		if (locked) {
			StringBuffer builder = new StringBuffer(s);
			builder.append(" [KANA]");
			return builder.toString();
		}
		return s;
	}

	protected final boolean accept(File file) {
		// A matching TK8 file is loaded into RAM and remembered, and true reports it as taken; any
		// other file returns false.
		if (tk8FileFilter.accept(file)) {
			tk8File = upd8080Machine.loadRamFile(file);
			return true;
		}
		return false;
	}
}
