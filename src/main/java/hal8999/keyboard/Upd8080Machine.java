/*
 * Builds one emulated machine from a MachineConfig and runs its CPU loop. The constructor uses the
 * machine type and sub-variant to choose the memory, keyboard matrix, display, mapper port, codec
 * factory and tape channels. Memory and, where present, the channel and display are given one
 * shared 0x10000-entry int array. It then chooses a CPU core, assigns cassette slots and publishes
 * the parts to the inherited keyboard, screen, tapeChannels and printerLog fields. onLoop runs
 * instructions and passes each cycle count through the display, channel, host and joystick stages.
 * Every stepCycles cycles it calls the host's step hook, keeping the remainder in cycleCounter
 * between calls. The other methods reset, stop, toggle option flags, react to control keys, and
 * load or save memory, several of them after waitIdle.
 */
package hal8999.keyboard;

import hal8999.emu.core.AbstractChannel;
import hal8999.util.ChoiceOption;
import app.panel.MachineConfig;
import hal8999.u80.memory.AbstractMemory;
import hal8999.u80.memory.Basic2KMemory;
import hal8999.u80.memory.BasicRamMemory;
import hal8999.u80.memory.BasicRomMemory;
import hal8999.u80.memory.Level1BasicMemory;
import hal8999.u80.memory.MemoryTv64c;
import hal8999.u80.memory.MemoryTvIf;
import hal8999.u80.memory.MemoryTvd0103;
import hal8999.u80.memory.MemoryTvd02;
import hal8999.u80.memory.Mtk80Memory;
import hal8999.u80.memory.RomRamMemory;
import hal8999.u80.memory.Tk80BsMemory;
import hal8999.u80.memory.Tk80Memory;
import hal8999.u80.memory.Tk80aMemory;
import hal8999.u80.memory.Tk85Memory;
import hal8999.u80.memory.Tk85TvdMemory;
import hal8999.u80.display.DisplayDevice;
import hal8999.u80.display.LightPenDevice;
import hal8999.u80.display.ScanlineRenderer;
import hal8999.u80.display.ScreenBase;
import hal8999.u80.display.Tv64cScreen;
import hal8999.u80.display.VideoRenderer;
import hal8999.u80.mapper.AbstractMapperPort;
import hal8999.u80.mapper.BasicMemoryMapper;
import hal8999.u80.mapper.ExtendedMemoryMapper;
import hal8999.u80.mapper.LimitedMemoryMapper;
import hal8999.u80.mapper.RomFixedMapper;
import hal8999.u80.sound.SerialPeripheral;

import java.io.File;

public final class Upd8080Machine extends app.t88.EmulatorThread {

	/**
	 * Returns a new ChoiceOption for option ids 16 to 19 and null for any other id. Id 16 gives
	 * nine speed labels, from x1/4 to x64. Ids 17 and 18 give label arrays that contain null
	 * entries and use 0xff as the third argument. Id 19 uses the two-int constructor.
	 */
	public static final ChoiceOption speedOption(final int optionId) {
		ChoiceOption option = null;
		switch (optionId) {
		case 16:
			option = new ChoiceOption(new String[] {
				"x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64",
			}, -2, 0);
			break;
		case 17:
			option = new ChoiceOption(
				new String[] { "Debug : Main CPU [#1]", null },
				null, 0xff);
			break;
		case 18:
			option = new ChoiceOption(new String[] {
				"Trace : GUI Thread - Keycode", "Trace : DEBUGGER - Register",
				null, null,
				null, null,
			}, null, 0xff);
			break;
		case 19:
			option = new ChoiceOption(0, 4);
			break;
		}
		return option;
	}

	/**
	 * Builds the flag option for a machine type and preselects it from initialValue. Types 0 to 7,
	 * 10 and 15 get three labels, types 8 and 9 get four, types 11 to 13 get one, and type 14 gets
	 * four slots with two null labels and an index map. Any other type returns null, and select is
	 * never called for it.
	 */
	public static final ChoiceOption stepModeOption(final int machineType,
			final int initialValue) {
		int mask;
		ChoiceOption option;
		switch (machineType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 15:
			option = new ChoiceOption(new String[] {
					"STEP Mode", "WAIT@AllMc", "WAIT@RdROM"
				}, null, 0x000fffff);
			mask = 0xfff8;
			break;
		case 8:
		case 9:
			option = new ChoiceOption(new String[] {
				"STEP Mode", "WAIT@AllMc", "WAIT@RdROM", "Level-2 BASIC"
			}, null, 0x000fffff);
			mask = 0xfff0;
			break;
		case 11:
		case 12:
		case 13:
			option = new ChoiceOption(new String[] { "STEP Mode" },
				null, 0x000fffff);
			mask = 0xfffe;
			break;
		case 14:
			option = new ChoiceOption(new String[] {
				"STEP Mode", null, null, "Level-2 BASIC"
			}, new int[] { 0, -1, -1, 3 }, 0x000fffff);
			mask = 0xfff9;
			break;
		default:
			return null;
		}
		// The mask is ORed in, so every bit it sets is forced on and only its zero bits are taken
		// from initialValue. For example, 0x5 with mask 0xfff8 selects 0xfffd. With 0xfff9, bits 0
		// and 3 are forced and only bits 1 and 2 come from the caller.
		option.select(initialValue | mask);
		return option;
	}

	/**
	 * Maps a machine type to a base clock in hertz and logs it. Types 11 to 14 give 2457600 and
	 * type 10 gives 2000000. Types 9, 15 and every other value give 2048000.
	 */
	public static final int baseClock(final int machineType) {
		int hertz;
		switch (machineType) {
		case 9:
			hertz = 2048000;
			break;
		case 10:
			hertz = 2000000;
			break;
		case 11:
		case 12:
		case 13:
		case 14:
			hertz = 2457600;
			break;
		case 15:
			hertz = 2048000;
			break;
		default:
			hertz = 2048000;
		}
		hal8999.util.Log.info(
			"BASE CLOCK", new StringBuffer().append(hertz).append("Hz")
				.toString());
		return hertz;
	}

	private app.t88.EmulatorControl control;
	private app.t88.EmulatorControl secondaryControl;
	/**
	 * Cycles per host step, fixed in the constructor from cpuClock. onLoop compares the running
	 * cycle total against it.
	 */
	private final int stepCycles;
	private Config deviceConfig;
	private AbstractMemory memory;
	/**
	 * Null only for machine keys 0x90 and 0x91; onLoop and the reset and stop paths choose their
	 * branch by checking it.
	 */
	private app.t88.Channel channel;
	/**
	 * Null for keys 0xa0, 0xb0, 0xb1, 0xf0 and the default case. Exactly these cases also leave
	 * joystick null, so the display branches of onLoop can call joystick.tick directly.
	 */
	private ScreenBase display;
	private KeyboardSlot keyboardSlot;
	private KeyMatrix keyMatrix;
	private Joystick joystick;
	private AbstractChannel cpu;
	private AbstractMapperPort mapperPort;
	private app.t88.CodecFactory codecFactory;
	/**
	 * Option flag bits, copied from config.options and then toggled one bit at a time by
	 * toggleFlag.
	 */
	private int mask;
	/**
	 * Set from the audio interface in attachHost, then overwritten by host.isStepEnabled() on
	 * every onLoop pass. isSoundActive reports whichever value was stored last.
	 */
	private boolean soundActive;
	/**
	 * Leftover cycles below, or at most one step above, stepCycles, kept from one onLoop call to
	 * the next.
	 */
	private int cycleCounter;
	/**
	 * keyInputs and romSwitch are built only for keys 0x80, 0x81, 0x90, 0x91, 0xe0 and 0xe1, and
	 * stay null for all other machines.
	 */
	private KeyInputs keyInputs;
	private BasicRomSwitch romSwitch;

	/**
	 * Wires up one machine. Every case assigns memory, keyMatrix, deviceConfig, mapperPort,
	 * codecFactory and a tape array, because the CPU, reset and loop code use them all without
	 * null checks.
	 */
	public Upd8080Machine(final MachineConfig config) {
		super(config);
		mask = config.options;
		final int[] buffer = new int[0x1_0000];
		keyboardSlot = new KeyboardSlot();
		// Bits 1 to 4 of variant become the low nibble of the case key. For example, variant 2
		// gives subVariant 1.
		final int subVariant = (config.variant >> 1) & 0x0f;
		final app.t88.TapeChannel[] tapes;
		// The key puts machineType in the high nibble. For example, machineType 8 with variant 2
		// gives 0x81, and machineType 0xa with variant 1 gives 0xa0.
		switch ((config.machineType << 4) | subVariant) {
		case 0x12:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);
				joystick = new Joystick();
				display = new ScanlineRenderer(config, buffer);
				memory = new MemoryTvIf(config, mask, buffer, channel, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		case 0x23:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);
				joystick = new Joystick();
				display = new Tv64cScreen(config, buffer);
				memory = new MemoryTv64c(config, mask, buffer, channel, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		case 0x34:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);
				joystick = new Joystick();
				display = new LightPenDevice(config, buffer);
				memory = new Basic2KMemory(
					config, mask, buffer, channel,
					(LightPenDevice)display, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		case 0x45:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new NecKeyboard(config);
				joystick = new Joystick();
				display = new LightPenDevice(config, buffer);
				memory = new Basic2KMemory(
					config, mask, buffer, channel,
					(LightPenDevice)display, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(
					memory, (NecKeyboard)keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		case 0x56:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);
				joystick = new Joystick();
				display = new DisplayDevice(config, buffer);
				memory = new MemoryTvd0103(
					config, mask, buffer, channel, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(
					memory, keyMatrix, channel, (DisplayDevice)display);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		case 0x67:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);
				joystick = new Joystick();
				display = new VideoRenderer(config, buffer);
				memory = new MemoryTvd02(
					config, mask, buffer, channel,
					(VideoRenderer)display, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		case 0x78:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new AdtekKeyboard(config);
				joystick = new Joystick();
				display = new VideoRenderer(config, buffer);
				memory = new MemoryTvd02(
					config, mask, buffer, channel,
					(VideoRenderer)display, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		// The BASIC ROM switch owns the screen and serial port. The display and the color screen
		// for the mapper are therefore fetched from romSwitch.screenControl instead of being built
		// here. The serial StatusPort becomes the first tape channel.
		case 0x80:
		case 0x81:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new BsKeyboard(config);
				joystick = new Joystick();
				final BsKeyboard bsKeyboard =
					(BsKeyboard)keyMatrix;

				final StatusPort serial =
					new StatusPort(config);
				romSwitch =
					new BasicRomSwitch(config, buffer, bsKeyboard, serial);

				keyInputs = new KeyInputs(romSwitch);
				display = romSwitch.screenControl.getScreen();
				memory = new Level1BasicMemory(
					config, mask, buffer, channel, deviceConfig,
					keyInputs, romSwitch);

				mapperPort = new ExtendedMemoryMapper(
					memory, keyMatrix, channel, romSwitch.screenControl.getColorScreen());
				hal8999.u80.sound.BaseBoard.initPorts(config.slot2Board);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					serial, context,
				};
			}
			break;
		// Unlike its neighbours, this case builds no Channel. Its memory and LimitedMemoryMapper
		// are constructed without one, so onLoop uses its display-only branch.
		case 0x90:
		case 0x91:
			{
				final Context context = new Context(config, 1);
				deviceConfig = new BitPriorityConfig(this.mask);
				keyMatrix = new BsKeyboard(config);
				joystick = new Joystick();
				final BsKeyboard bsKeyboard =
					(BsKeyboard)keyMatrix;

				final StatusPort serial =
					new StatusPort(config);
				romSwitch =
					new BasicRomSwitch(config, buffer, bsKeyboard, serial);

				keyInputs = new KeyInputs(romSwitch);
				display = romSwitch.screenControl.getScreen();
				memory = new Tk80BsMemory(
					config, mask, buffer, keyInputs, romSwitch);

				mapperPort = new LimitedMemoryMapper(
					memory, keyMatrix, romSwitch.screenControl.getColorScreen());
				hal8999.u80.sound.BaseBoard.initPorts(config.slot2Board);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					serial, context,
				};
			}
			break;
		case 0xa0:
			{
				final Context context = new Context(config, 1);
				// Within case 0xa0 the subVariant is 0, so variant is 0 or 1. Only variant 1 uses
				// the other channel argument.
				if (config.variant == 1) {
					channel = new app.t88.Channel(
						buffer, 0x8ff8, config.cpuClock, 0);
				} else {
					channel = new app.t88.Channel(
						buffer, 0x83f8, config.cpuClock, 0);
				}
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);

				memory = new Tk80Memory(config, mask, buffer, channel, deviceConfig);
				mapperPort = new BasicMemoryMapper(
					memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		// These cases and 0xc0, 0xd0, 0xe0 and 0xe1 build a SerialPeripheral as the codec factory.
		// They share a BusPort that is also listed as a tape channel.
		case 0xb0:
		case 0xb1:
			{
				final Context context = new Context(config, 1);
				final BusPort busPort = new BusPort(config, 6);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock, 0);
				deviceConfig = new PriorityConfig(mask);
				keyMatrix = new KeyMatrix(config);

				memory = new Tk85Memory(config, mask, buffer);
				mapperPort = new RomFixedMapper(
					memory, keyMatrix, deviceConfig);
				codecFactory = new SerialPeripheral(
					config, mapperPort, memory, keyboardSlot,
					context, busPort);
				tapes = new app.t88.TapeChannel[] {
					busPort, context,
				};
			}
			break;
		case 0xc0:
			{
				final Context context = new Context(config, 1);
				final BusPort busPort = new BusPort(config, 6);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock, 0);
				deviceConfig = new PriorityConfig(mask);
				keyMatrix = new NecKeyboard(config);
				joystick = new Joystick();
				display = new LightPenDevice(config, buffer);
				memory = new BasicRamMemory(
					config, mask, buffer, (LightPenDevice)display);
				mapperPort = new RomFixedMapper(
					memory, (NecKeyboard)keyMatrix, deviceConfig);
				codecFactory = new SerialPeripheral(
					config, mapperPort, memory, keyboardSlot,
					context, busPort);
				tapes = new app.t88.TapeChannel[] {
					busPort, context,
				};
			}
			break;
		case 0xd0:
			{
				final Context context = new Context(config, 1);
				final BusPort busPort = new BusPort(config, 6);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock, 0);
				deviceConfig = new PriorityConfig(mask);
				keyMatrix = new AdtekKeyboard(config);
				joystick = new Joystick();
				display = new VideoRenderer(config, buffer);
				memory = new Tk85TvdMemory(
					config, mask, buffer, (VideoRenderer)display);
				mapperPort = new RomFixedMapper(
					memory, keyMatrix, deviceConfig);
				codecFactory = new SerialPeripheral(
					config, mapperPort, memory, keyboardSlot,
					context, busPort);
				tapes = new app.t88.TapeChannel[] {
					busPort, context,
				};
			}
			break;
		case 0xe0:
		case 0xe1:
			{
				final Context context = new Context(config, 1);
				final BusPort busPort = new BusPort(config, 6);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock, 0);
				deviceConfig = new PriorityConfig(mask);
				keyMatrix = new BsKeyboard(config);
				joystick = new Joystick();
				final BsKeyboard bsKeyboard =
					(BsKeyboard)keyMatrix;

				final StatusPort serial =
					new StatusPort(config);
				romSwitch =
					new BasicRomSwitch(config, buffer, bsKeyboard, serial);
				keyInputs = new KeyInputs(romSwitch);
				display = romSwitch.screenControl.getScreen();
				memory = new BasicRomMemory(
					config, mask, buffer, keyInputs, romSwitch);

				mapperPort = new RomFixedMapper(
					memory, keyMatrix, deviceConfig, romSwitch.screenControl.getColorScreen());
				hal8999.u80.sound.BaseBoard.initPorts(config.slot2Board);
				codecFactory = new SerialPeripheral(
					config, mapperPort, memory, keyboardSlot,
					context, busPort);
				tapes = new app.t88.TapeChannel[] {
					serial, busPort,
				};
			}
			break;
		case 0xf0:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);

				memory = new Mtk80Memory(config, mask, buffer, deviceConfig);
				mapperPort = new ExtendedMemoryMapper(
					memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		// Any key not listed lands here. Sub-variant 1 picks Tk80aMemory and every other
		// sub-variant picks RomRamMemory.
		default:
			{
				final Context context = new Context(config, 1);
				channel = new app.t88.Channel(
					buffer, 0x83f8, config.cpuClock);
				deviceConfig = new Config(mask);
				keyMatrix = new KeyMatrix(config);

				if (subVariant == 1) {
					memory = new Tk80aMemory(
						config, mask, buffer, deviceConfig);
				} else {
					memory = new RomRamMemory(
						config, mask, buffer, channel, deviceConfig);
				}
				mapperPort = new ExtendedMemoryMapper(
					memory, keyMatrix, channel);
				codecFactory = new app.t88.CodecFactory(
					config, mapperPort, memory, keyboardSlot, context);
				tapes = new app.t88.TapeChannel[] {
					context,
				};
			}
			break;
		}
		// The 8085 core receives codecFactory cast to SerialPeripheral. Only the 0xb0, 0xb1, 0xc0,
		// 0xd0, 0xe0 and 0xe1 cases build one, so an 8085 config must resolve to one of those keys
		// or the cast throws.
		if (config.is8085) {
			cpu = new hal8999.emu.core.Cpu8085(
				deviceConfig, memory, mapperPort,
				(SerialPeripheral)codecFactory);
		} else if (config.is8080AF) {
			cpu = new hal8999.emu.core.Z80Cpu2(
				deviceConfig, memory, mapperPort);
		} else {
			cpu = new hal8999.emu.core.Z80Cpu(
				deviceConfig, memory, mapperPort);
		}
		// cpuClock times 64 divided by 600. For example, 2457600 << 6 is 157286400, and dividing
		// by 600 gives 262144. The shift stays within int range only while cpuClock is below 2^25.
		stepCycles = (config.cpuClock << 6) / 600;
		// The inherited core wraps the chosen CPU and memory. The label string depends only on
		// is8085.
		core = new hal8999.emu.core.Buffers(
			cpu, memory, "u80",
			config.is8085 ? "uPD8085 " : "uPD8080 ");
		//使われるチャネル数を数えてスロットに割り当てる
		final int count = tapes == null ? 0 : tapes.length;
		// Only non-null tape entries count toward active, which each installed channel receives as
		// its third argument.
		int active = count;
		for (int i = 0; i < count; i++) {
			if (tapes[i] == null) {
				active--;
			}
		}
		// With no usable channel, the whole cassette file list is dropped.
		if (active == 0) {
			config.cassetteFiles = null;
		} else {
			int index = 0;
			// cassetteFiles holds two entries per slot, so the pair at pos and pos+1 belongs to
			// tape index pos / 2. Pairs with no matching non-null channel are cleared. For
			// example, two channels and six entries install slots 0 and 1 and null entries 4 and
			// 5. This branch requires cassetteFiles to be non-null.
			for (int pos = 0; pos < config.cassetteFiles.length; pos += 2) {
				if (index < tapes.length && tapes[index] != null) {
					tapes[index].install(config, index, active);
				} else {
					config.cassetteFiles[pos] = null;
					config.cassetteFiles[pos + 1] = null;
				}
				index++;
			}
		}
		// These assignments go to inherited fields the base thread reads, so they must run after
		// every part exists.
		keyboard = keyMatrix;
		screen = display;
		tapeChannels = tapes;
		printerLog = keyboardSlot;
	}

	public final app.t88.CodecFactory codecs() {
		return codecFactory;
	}

	/**
	 * The audio state is captured before the base class attaches the host.
	 */
	public final void attachHost(
			final app.t88.SettingsLoader config,
			final app.t88.SoundInterface audio) {
		soundActive = audio.isEnabled();
		super.attachHost(config, audio);
	}

	/**
	 * control is always stored, because isRunning and getValue read it. Machines without a display
	 * return early, so the secondary channels are not connected and secondaryControl stays null.
	 */
	public final void attachControls(
			final app.t88.EmulatorControl control,
			final app.t88.EmulatorControl secondaryIn,
			final app.t88.EmulatorControl secondaryOut,
			final app.t88.EmulatorControl mutableHandle) {
		this.control = control;
		if (display == null) {
			return;
		}
		connectChannels(secondaryIn, secondaryOut);
		this.secondaryControl = mutableHandle;
	}

	/**
	 * The base disconnect runs first, then both control references are dropped, so isRunning and
	 * getValue need a new attachControls call.
	 */
	public final void disconnect() {
		super.disconnect();
		control = null;
		secondaryControl = null;
	}

	/**
	 * Resets the peripherals first, then the CPU, the device configuration, the host state, the
	 * memory snapshot and the mapper port. Each optional part is checked against null because only
	 * some constructor cases build it. fullReset is passed to the display refresh, the host and
	 * the memory restore.
	 */
	protected final void applyReset(final boolean fullReset) {
		hal8999.util.Log.println(fullReset ? "RESET.clear" : "RESET");
		keyMatrix.resetState(false);
		if (tapeChannels != null) {
			for (int i = 0; i < tapeChannels.length; i++) {
				if (tapeChannels[i] == null)	continue;
				tapeChannels[i].reset();
			}
		}
		if (keyInputs != null) {
			keyInputs.forwardInput.reset();
			keyInputs.routeInput.reset();
		}
		if (romSwitch != null) {
			// The USART mode is set to -1, while both PPIs go through their own reset methods.
			romSwitch.usart.mode = -1;
			romSwitch.screenPpi.reset();
			romSwitch.soundPpi.reset();
		}
		if (display != null) {
			display.refresh(fullReset);
		}
		cpu.reset();
		deviceConfig.reset();
		host.resetState(fullReset);
		memory.restoreSnapshot(fullReset);
		mapperPort.reset();
	}

	/**
	 * Tells each part that exists to exit. keyMatrix is never null, so it is not checked.
	 */
	protected final void onStop() {
		if (channel != null) {
			channel.exit();
		}
		if (display != null) {
			display.exit();
		}
		keyMatrix.exit();
		if (joystick != null) {
			joystick.exit();
		}
	}

	/**
	 * Routes key-matrix output to the inherited secondaryOut. The display sink is the handle saved
	 * by attachControls.
	 */
	protected final void onBegin() {
		keyMatrix.setListener(secondaryOut);
		if (display != null) {
			display.attachSink(secondaryControl);
		}
	}

	/**
	 * Runs one slice of emulation. The outer split is breakpoint mode against plain run, and the
	 * inner split is the per-step hook pair. Each of those has three hardware shapes (no display,
	 * display with channel, display without channel) and three speed modes. In every variant, the
	 * cycle count returned by the innermost call is what gets added to cycles. Once cycles reaches
	 * stepCycles, one step's worth is subtracted and the step hook fires.
	 */
	protected final void onLoop() throws InterruptedException {
		// boost and doublerMode are read once, so changes made during the slice take effect only
		// on the next onLoop call.
		final boolean wasBoosted = boost;
		final int doublerMode = this.doublerMode;
		if (display != null) {
			display.setSpeed(doublerMode);
		}

		// With this core event set, execution goes one instruction at a time and stops on halt.
		// Without it, the plain-run path below executes cpu.runCycle in whole steps.
		final boolean breakpointEnabled = core.hasEvent(9);

		// Both attach calls pass !runRequested as their second argument, so they see whether a run
		// is pending.
		if (channel != null) {
			channel.attach(control, !runRequested);
		}
		if (display != null) {
			display.attach(primaryOut, !runRequested);
		}
		soundActive = host.isStepEnabled();
		if (breakpointEnabled) {
			// The executeStep and runOp hook pair is used only when stepping is enabled and boost
			// was off. Otherwise applyStepping switches to the flushStepping and decodeCycles
			// pair.
			if (soundActive && !wasBoosted) {
				if (display == null) {
					final int mode = doublerMode;
					//非グラフィック
					int cycles = cycleCounter;
					// A previous breakpoint slice can stop with a full step still owed, so that
					// step is paid here before new instructions run.
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.executeStep();
					}
					// Mode 0 passes the instruction's cycles through unscaled.
					if (mode == 0) {		//full
						while (true) {
							// Each instruction's cycles plus memory wait cycles go to the channel
							// first and then to the host. Whatever the host returns is added to
							// the total.
							cycles += host.runOp(channel.advance(core.runInstruction() + memory.takeWaitCycles()));
							// Checked before the step test, so a halt or stop request can leave
							// cycles at or above stepCycles for the next call to settle.
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
							}
						}
					} else if (mode < 0) {	//slow
						// A negative mode slows execution: the instruction count is shifted left
						// by -mode. For example, mode -2 turns 7 cycles into 28. Wait cycles are
						// added after the shift and are not scaled.
						final int delta = -mode;
						while (true) {
							cycles += host.runOp(channel.advance(
								(core.runInstruction() << delta) + memory.takeWaitCycles()));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
							}
						}
					} else {				//fast
						while (true) {
							// A positive mode speeds execution up: an unsigned right shift by
							// mode, so with mode 3, 11 cycles become 1 and 7 cycles become 0. Wait
							// cycles are still added unscaled.
							cycles += host.runOp(channel.advance(
								(core.runInstruction() >>> mode) + memory.takeWaitCycles()));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
							}
						}
					}
					cycleCounter = cycles;
				} else if (channel != null) {
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.executeStep();
						// The key matrix advances only in the display branches, once per completed
						// step.
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (true) {
							cycles += joystick.tick(
								host.runOp(channel.advance(display.clock(
									core.runInstruction() + memory.takeWaitCycles()))));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
								keyMatrix.tick();
							}
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (true) {
							cycles += joystick.tick(
								host.runOp(channel.advance(display.clock(
									(core.runInstruction() << delta) + memory.takeWaitCycles()))));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
								keyMatrix.tick();
							}
						}
					} else {				//fast
						while (true) {
							cycles += joystick.tick(
								host.runOp(channel.advance(display.clock(
									(core.runInstruction() >>> mode) + memory.takeWaitCycles()))));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
								keyMatrix.tick();
							}
						}
					}
					cycleCounter = cycles;
				} else {
					// Display without a channel, reached only by keys 0x90 and 0x91. The count
					// goes straight from display.clock to the host hook.
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.executeStep();
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (true) {
							cycles += joystick.tick(
								host.runOp(display.clock(core.runInstruction() + memory.takeWaitCycles())));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
								keyMatrix.tick();
							}
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (true) {
							cycles += joystick.tick(
								host.runOp(display.clock((core.runInstruction() << delta) + memory.takeWaitCycles())));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
								keyMatrix.tick();
							}
						}
					} else {				//fast
						while (true) {
							cycles += joystick.tick(
								host.runOp(display.clock((core.runInstruction() >>> mode) + memory.takeWaitCycles())));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.executeStep();
								keyMatrix.tick();
							}
						}
					}
					cycleCounter = cycles;
				}
			} else {
				// Stepping is off or boost was on: the host is told the boost state once, and each
				// completed step calls flushStepping with that same captured value.
				host.applyStepping(wasBoosted);
				if (display == null) {
					final boolean stepCopy = wasBoosted;
					final int mode = doublerMode;
					//非グラフィック
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.flushStepping(stepCopy);
					}
					if (mode == 0) {		//full
						while (true) {
							// decodeCycles takes the place of runOp in this path, and its result
							// is what counts toward the step.
							cycles += host.decodeCycles(channel.advance(core.runInstruction() + memory.takeWaitCycles()));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
							}
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (true) {
							cycles += host.decodeCycles(channel.advance(
								(core.runInstruction() << delta) + memory.takeWaitCycles()));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
							}
						}
					} else {				//fast
						while (true) {
							cycles += host.decodeCycles(channel.advance(
								(core.runInstruction() >>> mode) + memory.takeWaitCycles()));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
							}
						}
					}
					cycleCounter = cycles;
				} else if (channel != null) {
					final boolean stepCopy = wasBoosted;
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.flushStepping(stepCopy);
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (true) {
							cycles += joystick.tick(
								host.decodeCycles(channel.advance(display.clock(
									core.runInstruction() + memory.takeWaitCycles()))));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
								keyMatrix.tick();
							}
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (true) {
							cycles += joystick.tick(
								host.decodeCycles(channel.advance(display.clock(
									(core.runInstruction() << delta) + memory.takeWaitCycles()))));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
								keyMatrix.tick();
							}
						}
					} else {				//fast
						while (true) {
							cycles += joystick.tick(
								host.decodeCycles(channel.advance(display.clock(
									(core.runInstruction() >>> mode) + memory.takeWaitCycles()))));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
								keyMatrix.tick();
							}
						}
					}
					cycleCounter = cycles;
				} else {
					final boolean stepCopy = wasBoosted;
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.flushStepping(stepCopy);
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (true) {
							cycles += joystick.tick(
								host.decodeCycles(display.clock(core.runInstruction() + memory.takeWaitCycles())));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
								keyMatrix.tick();
							}
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (true) {
							cycles += joystick.tick(
								host.decodeCycles(display.clock((core.runInstruction() << delta) + memory.takeWaitCycles())));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
								keyMatrix.tick();
							}
						}
					} else {				//fast
						while (true) {
							cycles += joystick.tick(
								host.decodeCycles(display.clock((core.runInstruction() >>> mode) + memory.takeWaitCycles())));
							if (core.isHalted() || !runRequested)	break;
							if (cycles >= stepCycles) {
								cycles -= stepCycles;
								host.flushStepping(stepCopy);
								keyMatrix.tick();
							}
						}
					}
					cycleCounter = cycles;
				}
			}
			// A breakpoint slice runs once: clearing the request means the next onLoop call does
			// not continue unless a new run is requested.
			runRequested = false;
			//ただの実行
		} else {
			// Plain run. runRequested is checked only after each whole step, so stopping can take
			// up to one more stepCycles of emulated time.
			if (soundActive && !wasBoosted) {
				if (display == null) {
					final int mode = doublerMode;
					//非グラフィック
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.executeStep();
					}
					if (mode == 0) {		//full
						while (runRequested) {
							// The empty inner loop keeps running CPU cycles until the total
							// reaches stepCycles. After the subtraction, the remainder is always
							// below stepCycles.
							while ((cycles += host.runOp(channel.advance(
								cpu.runCycle() + memory.takeWaitCycles()))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (runRequested) {
							while ((cycles += host.runOp(channel.advance(
								(cpu.runCycle() << delta) + memory.takeWaitCycles()))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
						}
					} else {				//fast
						while (runRequested) {
							while ((cycles += host.runOp(channel.advance(
								(cpu.runCycle() >>> mode) + memory.takeWaitCycles()))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
						}
					}
					cycleCounter = cycles;
				} else if (channel != null) {
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.executeStep();
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.runOp(channel.advance(display.clock(
									cpu.runCycle() + memory.takeWaitCycles()))))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
							keyMatrix.tick();
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.runOp(channel.advance(display.clock(
									(cpu.runCycle() << delta) + memory.takeWaitCycles()))))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
							keyMatrix.tick();
						}
					} else {				//fast
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.runOp(channel.advance(display.clock(
									(cpu.runCycle() >>> mode) + memory.takeWaitCycles()))))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
							keyMatrix.tick();
						}
					}
					cycleCounter = cycles;
				} else {
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.executeStep();
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.runOp(display.clock(
									cpu.runCycle() + memory.takeWaitCycles())))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
							keyMatrix.tick();
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.runOp(display.clock(
									(cpu.runCycle() << delta) + memory.takeWaitCycles())))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
							keyMatrix.tick();
						}
					} else {				//fast
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.runOp(display.clock(
									(cpu.runCycle() >>> mode) + memory.takeWaitCycles())))) < stepCycles) {}
							cycles -= stepCycles;
							host.executeStep();
							keyMatrix.tick();
						}
					}
					cycleCounter = cycles;
				}
			} else {
				host.applyStepping(wasBoosted);
				if (display == null) {
					final boolean stepCopy = wasBoosted;
					final int mode = doublerMode;
					//非グラフィック
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.flushStepping(stepCopy);
					}
					if (mode == 0) {		//full
						while (runRequested) {
							while ((cycles += host.decodeCycles(channel.advance(
								cpu.runCycle() + memory.takeWaitCycles()))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (runRequested) {
							while ((cycles += host.decodeCycles(channel.advance(
								(cpu.runCycle() << delta) + memory.takeWaitCycles()))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
						}
					} else {				//fast
						while (runRequested) {
							while ((cycles += host.decodeCycles(channel.advance(
								(cpu.runCycle() >>> mode) + memory.takeWaitCycles()))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
						}
					}
					cycleCounter = cycles;
				} else if (channel != null) {
					final boolean stepCopy = wasBoosted;
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.flushStepping(stepCopy);
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.decodeCycles(channel.advance(display.clock(
									cpu.runCycle() + memory.takeWaitCycles()))))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
							keyMatrix.tick();
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.decodeCycles(channel.advance(display.clock(
									(cpu.runCycle() << delta) + memory.takeWaitCycles()))))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
							keyMatrix.tick();
						}
					} else {				//fast
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.decodeCycles(channel.advance(display.clock(
									(cpu.runCycle() >>> mode) + memory.takeWaitCycles()))))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
							keyMatrix.tick();
						}
					}
					cycleCounter = cycles;
				} else {
					final boolean stepCopy = wasBoosted;
					final int mode = doublerMode;
					int cycles = cycleCounter;
					if (cycles >= stepCycles) {
						cycles -= stepCycles;
						host.flushStepping(stepCopy);
						keyMatrix.tick();
					}
					if (mode == 0) {		//full
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.decodeCycles(display.clock(
									cpu.runCycle() + memory.takeWaitCycles())))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
							keyMatrix.tick();
						}
					} else if (mode < 0) {	//slow
						final int delta = -mode;
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.decodeCycles(display.clock(
									(cpu.runCycle() << delta) + memory.takeWaitCycles())))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
							keyMatrix.tick();
						}
					} else {				//fast
						while (runRequested) {
							while ((cycles += joystick.tick(
								host.decodeCycles(display.clock(
									(cpu.runCycle() >>> mode) + memory.takeWaitCycles())))) < stepCycles) {}
							cycles -= stepCycles;
							host.flushStepping(stepCopy);
							keyMatrix.tick();
						}
					}
					cycleCounter = cycles;
				}
			}
		}
	}

	public final boolean isSoundActive(final int mode) {
		return soundActive;
	}

	/**
	 * Returns true when the control key is not consumed, including whenever the machine is not
	 * running. Key -2 sends signal 16 to the device configuration on press. Any other key waits
	 * for idle and resets the channel on press, then resets the machine on release.
	 */
	public final boolean handleControl(final int key, final boolean pressed) {
		if (!running) {
			return true;
		}
		if (key == -2) {
			if (pressed) {
				deviceConfig.onSignal(16);
				return false;
			}
		} else {
			if (pressed) {
				waitIdle();
				if (channel != null) {
					channel.reset();
				}
			} else {
				resetWith(false);
				return false;
			}
		}
		return true;
	}

	/**
	 * Forwards an interrupt to the device configuration, and does nothing while the machine is
	 * stopped.
	 */
	public final void interrupt() {
		if (!running) {
			return;
		}
		deviceConfig.interrupt();
	}

	/**
	 * Flips option bit index and reports whether it ended cleared. Bit 0 updates the step mode
	 * with the toggled mask, and bits 1 and 2 update the memory wait states. For bit 3, the
	 * memory's read-only state decides the result after waiting for idle. Other indexes only flip
	 * the bit.
	 */
	public final boolean toggleFlag(final int index) {
		final int flag = 1 << index;
		// True when the bit is currently set. For example, mask 0x1 with index 0 gives true, so
		// bit 0 is cleared and true is returned.
		boolean condition = ((mask ^ flag) & flag) == 0;
		switch (index) {
		case 0:
			deviceConfig.setStepMode(mask ^ flag);
			break;
		case 1:
		case 2:
			memory.setWaitStates(mask ^ flag);
			break;
		case 3:
			// The CPU must be idle before the core is flushed. Here condition becomes
			// memory.isReadOnly(), so a read-only memory clears bit 3 and any other memory sets
			// it.
			waitIdle();
			condition = memory.isReadOnly();
			core.flush();
			break;
		}
		// Only mask is changed here; for indexes 0 to 2 the components were already given mask ^
		// flag above.
		if (condition) {
			mask = mask & ~flag;
		} else {
			mask = mask | flag;
		}
		return condition;
	}

	/**
	 * Delegates to the control set by attachControls, which must be called before this and before
	 * getValue.
	 */
	public final boolean isRunning() {
		return control.isRunning();
	}

	public final int getValue(final int num) {
		return control.getValue(num);
	}

	/**
	 * This and the next three display calls dereference display directly, so they apply only to
	 * machines whose constructor case assigned one.
	 */
	public final int colorMode(final int mode) {
		return display.setColorMode(mode);
	}

	public final int selectVramBank(final int vramMode) {
		waitIdle();
		return display.setVramBank(vramMode);
	}

	public final boolean isHoldToggled() {
		return display.toggleHold();
	}

	public final boolean isFlicker() {
		return display.togglePen();
	}

	/**
	 * Without the BASIC ROM switch the requested delay is returned as is. Otherwise the serial
	 * device's divisor setter decides the result.
	 */
	public final int setDataDelay(final int delay) {
		return romSwitch == null ? delay :
			romSwitch.serialDevice.setDivisor(delay);
	}

	/**
	 * Waits for idle, then binds the host joystick to the mapper port. Machines built without a
	 * joystick ignore the call.
	 */
	public final void attachJoystick(
			final app.t88.EmulatorControl joystick, final int type) {
		waitIdle();
		if (this.joystick == null)	return;
		this.joystick.attach(mapperPort, joystick, type);
	}

	/**
	 * Logs a warning after waiting for idle.
	 */
	public final void debugUnavailable() {
		waitIdle();
		hal8999.util.Log.warn("Util:1", "デバッガ(メモリエディタ)をご利用ください");
	}

	public final void memoryMapUnavailable() {
		waitIdle();
		hal8999.util.Log.warn("MemoryMap", "未実装");
	}

	/**
	 * Copies all 0x10000 memory cells into a scratch array, lets Buffers.loadImage read the file
	 * into it, and hands the array back through matchBlock. The result of loadImage is split into
	 * its low and high 16 bits, which become matchBlock's last two arguments. core.flush runs
	 * after memory has changed.
	 */
	public final File loadBinary(final File file) {
		waitIdle();
		final AbstractMemory ram = this.memory;
		final int[] buffer = new int[0x1_0000];
		ram.readValues(buffer, 0);
		int temp = hal8999.emu.core.Buffers.loadImage(null, buffer, 0, file);
		ram.matchBlock(0, buffer, temp & 0xffff, temp >>> 16);
		core.flush();
		return file;
	}

	/**
	 * Follows the same snapshot, image call, matchBlock and flush sequence as loadBinary, using
	 * Buffers.saveImage.
	 */
	public final File saveBinary(final File file) {
		waitIdle();
		final AbstractMemory ram = this.memory;
		final int[] buffer = new int[0x1_0000];
		ram.readValues(buffer, 0);
		int temp = hal8999.emu.core.Buffers.saveImage(null, buffer, 0, file);
		ram.matchBlock(0, buffer, temp & 0xffff, temp >>> 16);
		core.flush();
		return file;
	}

	/**
	 * The memory decides which file is loaded and returns it. The core is flushed after memory has
	 * changed.
	 */
	public final File loadRamFile(final File file) {
		waitIdle();
		final File loaded = memory.loadRam(file);
		core.flush();
		return loaded;
	}

	/**
	 * Returns the file chosen by the memory's own save routine. No flush follows, because memory
	 * is only read.
	 */
	public final File saveRamFile(final File file) {
		waitIdle();
		return memory.saveRam(file);
	}

}
