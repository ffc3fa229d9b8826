/*
 * Maps a 64K address space onto the shared memory array, with I/O and VRAM in block 0x7C00-0x7FFF.
 * Reads of listed port addresses call the matching device and latch the result into memory. Writes
 * go to the device and into writeCache. 0x7E00-0x7FFF is handed to the screen. fetch and read add
 * romWait below 0x8000 and ramWait above, while write always adds ramWait. Only fetch sets
 * lastData, which read passes to the LED channel for 0x0300-0x03FF. Region indexes shared by
 * getTable, getNames, readValues and matchBlock expose memory, plus writeCache for the written I/O
 * view, which every full reset clears.
 */
package hal8999.u80.memory;

import app.t88.Channel;
import app.t88.EmulatorControl;
import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.BasicRomSwitch;
import hal8999.keyboard.Config;
import hal8999.keyboard.KeyInputs;
import hal8999.u80.sound.BaseBoard;
import hal8999.u80.display.BasicStationScreen;

import java.util.Arrays;

public final class Level1BasicMemory extends RomRamMemory
{
	private BasicRomSwitch romSwitch;
	private BasicStationScreen screen;
	private KeyInputs ports;
	/**
	 * Last value written to each I/O address, indexed by full address; only 0x7C00-0x7DFF is ever
	 * filled. memory holds the last read value there instead, so the read and write views differ.
	 */
	private int[] writeCache;

	public Level1BasicMemory(MachineConfig config, int wait, int[] memBuffer, Channel ledChannel, Config interrupts, KeyInputs hub, BasicRomSwitch romSwitch) {
		super(config, wait, memBuffer, ledChannel, interrupts, true);
		
		// hook up the ROM switch and hand it the memory image
		//
		this.romSwitch = romSwitch;
		// loadRoms receives the live memory array, so whatever it loads is in place before the
		// snapshot below is saved.
		romSwitch.loadRoms(config, memory);
		screen = romSwitch.screenControl.getScreen();
		ports = hub;
		// Must be allocated before restoreSnapshot(true) below, because that call dispatches to
		// this class's override, which fills writeCache.
		writeCache = new int[65536];

		// the I/O area 0x7C00-0x7DFF starts out as 0xFF
		//
		for (int i=0x7C00;i<0x7E00;i++)
			memory[i] = 0xFF;

		// The 0xFF fill of the I/O area comes first, so the saved snapshot includes it.
		saveSnapshot();
		setWaitStates(wait);
		restoreSnapshot(true);
	}
	/**
	 * Runs the superclass restore first. Then, on a full reset only, it zeroes the written I/O
	 * values and calls romSwitch.selectBasic with the live memory and the snapshot.
	 */
	public void restoreSnapshot(boolean fullReset)
	{
		super.restoreSnapshot(fullReset);
		if (fullReset)
		{
			Arrays.fill(writeCache, 0x00);
			romSwitch.selectBasic(memory, snapshot);
		}
	}
	/**
	 * Delegates to romSwitch.toggleBasic with the live memory and the snapshot, and returns its
	 * result.
	 */
	public boolean isReadOnly()
	{
		return romSwitch.toggleBasic(memory, snapshot);
	}
	/**
	 * Points both the key input hub and the ROM switch ports at board, then returns that same
	 * board as the emulator control.
	 */
	public EmulatorControl attach(BaseBoard board)
	{
		ports.setTarget(board);
		romSwitch.attachPorts(board);
		return board;
	}

	@Override
	protected int fetch(int addr)
	{
		interrupts.disable();
		// 1 KB block number, e.g. 0x7DF9 >>> 10 = 31. Blocks 0-30 and 31 (I/O and VRAM) cost
		// romWait, and blocks 32-63 cost ramWait.
		switch (addr >>> 10)
		{
		/*
		 * 0x0000-0x03FF : ROM
		 */
		case 0:
			pendingWait += romWait;
			return lastData = memory[addr];
			
		/*
		 * 0x0400-0x7BFF
		 */
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			pendingWait += romWait;
			return lastData = memory[addr];

		/*
		 * 0x7C00-0x7DFF : I/O
		 * 0x7E00-0x7FFF : VRAM
		 */
		case 31:
			pendingWait += romWait;
			// VRAM reads come from the screen and are not latched into memory.
			if (addr >= 0x7E00)
				return lastData = screen.read(addr);
			
			// Device reads are stored into memory as well as lastData, so the I/O (read) view
			// shows the last value read from each port. Unlisted addresses, including 0x7DFA and
			// 0x7DFB, return the stored byte, which write never changes.
			switch (addr)
			{
			case 0x7c00: return lastData = memory[addr] = ports.forwardInput.readPortA();
			case 0x7c01: return lastData = memory[addr] = ports.forwardInput.readPortB();
			case 0x7c02: return lastData = memory[addr] = ports.forwardInput.readPortC();			
			case 0x7c04: return lastData = memory[addr] = ports.routeInput.readPortA();
			case 0x7c05: return lastData = memory[addr] = ports.routeInput.readPortB();
			case 0x7c06: return lastData = memory[addr] = ports.routeInput.readPortC();
			
			case 0x7df0:
				return lastData = memory[addr] = romSwitch.soundPpi.readPortA();
			case 0x7df1:
				return lastData = memory[addr] = romSwitch.soundPpi.readPortB();
			case 0x7df2:
				return lastData = memory[addr] = romSwitch.soundPpi.readPortC();
			case 0x7df8:
				return lastData = memory[addr] = romSwitch.usart.readData();
			case 0x7df9:
				return lastData = memory[addr] = romSwitch.usart.getStatus();
			case 0x7dfa: case 0x7dfb:
				return lastData = memory[addr];
			case 0x7dfc:
				return lastData = memory[addr] = romSwitch.screenPpi.readPortA();
			case 0x7dfd:
				return lastData = memory[addr] = romSwitch.screenPpi.readPortB();
			case 0x7dfe:
				return lastData = memory[addr] = romSwitch.screenPpi.readPortC();
			}
			return lastData = memory[addr];
			
		case 32: case 33: case 34: case 35:
		case 36: case 37: case 38: case 39:
			pendingWait += ramWait;
			return lastData = memory[addr];

		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
			pendingWait += ramWait;
			return lastData = memory[addr];
			
		case 52: case 53: case 54: case 55:
		case 56: case 57: case 58: case 59:
		case 60: case 61: case 62: case 63:
			pendingWait += ramWait;
			return lastData = memory[addr];
			
		default:
			return lastData = memory[addr];
		}
	}
	@Override
	protected int read(int addr)
	{
		interrupts.enable();
		switch (addr >>> 10)
		{
		case 0:
			// 0x0300-0x03FF comes from the LED channel while no user ROM is present
			//
			pendingWait += romWait;
			// lastData is set only by fetch, so the LED pick uses the most recent fetch. The
			// result is stored back into memory.
			if ((addr >= 0x0300) && (addr < 0x0400) && userRomMissing)
				return memory[addr] = ledChannel.pickValue(lastData);
			return memory[addr];
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			pendingWait += romWait;
			return memory[addr];

		/*
		 * 0x7C00-0x7DFF : I/O
		 * 0x7E00-0x7FFF : VRAM
		 */
		case 31:
			// Same device routing and latching as fetch, but lastData is left alone.
			pendingWait += romWait;
			if (addr >= 0x7E00)
				return screen.read(addr);
			
			switch (addr)
			{
			case 0x7c00: return memory[addr] = ports.forwardInput.readPortA();
			case 0x7c01: return memory[addr] = ports.forwardInput.readPortB();
			case 0x7c02: return memory[addr] = ports.forwardInput.readPortC();
			case 0x7c04: return memory[addr] = ports.routeInput.readPortA();
			case 0x7c05: return memory[addr] = ports.routeInput.readPortB();
			case 0x7c06: return memory[addr] = ports.routeInput.readPortC();
			
			case 0x7df0:
				return memory[addr] = romSwitch.soundPpi.readPortA();
			case 0x7df1:
				return memory[addr] = romSwitch.soundPpi.readPortB();
			case 0x7df2:
				return memory[addr] = romSwitch.soundPpi.readPortC();				
			case 0x7df8:
				return memory[addr] = romSwitch.usart.readData();
			case 0x7df9:
				return memory[addr] = romSwitch.usart.getStatus();
			case 0x7dfa: case 0x7dfb:
				return memory[addr];
			case 0x7dfc:				
				return memory[addr] = romSwitch.screenPpi.readPortA();
			case 0x7dfd:
				return memory[addr] = romSwitch.screenPpi.readPortB();
			case 0x7dfe:
				return memory[addr] = romSwitch.screenPpi.readPortC();				
			}
			return memory[addr];
			
		// All blocks from 0x8000 up share this path and cost ramWait.
		case 32: case 33: case 34: case 35:
		case 36: case 37: case 38: case 39:

		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:

		case 52: case 53: case 54: case 55:
		case 56: case 57: case 58: case 59:
		case 60: case 61: case 62: case 63:
			pendingWait += ramWait;
			return memory[addr];

		default:
			return memory[addr];
		}
	}
	@Override
	protected void write(int addr, int data)
	{
		interrupts.enable();
		// Every write adds ramWait, even to blocks that drop the value, such as block 0 or 52-63.
		pendingWait += ramWait;
		int sub = (addr >>> 10);

		switch (sub)
		{
		case 0:
			return;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:			
			// Blocks flagged in protectMap ignore the write.
			if (protectMap[sub])
				return;
			memory[addr] = data;
			return;

		case 31:
			// VRAM writes go only to the screen; memory at 0x7E00-0x7FFF is not updated here.
			if (addr >= 0x7E00)
			{
				screen.writeByte(addr, data);
				return;
			}
			// every written I/O value is also kept in writeCache
			switch (addr)
			{
			// memory is never written in this block, so a later read of the same address returns
			// the device value, not the written one. A control word written to 0x7C03, for
			// example, appears only in writeCache.
			case 0x7c00:
				ports.forwardInput.writePortA(writeCache[addr] = data);
				return;
			case 0x7c01:
				ports.forwardInput.writePortB(writeCache[addr] = data);
				return;
			case 0x7c02:
				ports.forwardInput.writePortC(writeCache[addr] = data);
				return;
			case 0x7c03:
				ports.forwardInput.writeControlWord(writeCache[addr] = data);
				return;
			
			case 0x7c04:
				ports.routeInput.writePortA(writeCache[addr] = data);
				return;
			case 0x7c05:
				ports.routeInput.writePortB(writeCache[addr] = data);
				return;
			case 0x7c06:
				ports.routeInput.writePortC(writeCache[addr] = data);
				return;
			case 0x7c07:
				ports.routeInput.writeControlWord(writeCache[addr] = data);
				return;

			case 0x7df0:
				romSwitch.soundPpi.writePortA(writeCache[addr] = data);
				return;					
			case 0x7df1:
				romSwitch.soundPpi.writePortB(writeCache[addr] = data);
				return;
			case 0x7df2:
				romSwitch.soundPpi.writePortC(writeCache[addr] = data);
				return;
			case 0x7df3:
				romSwitch.soundPpi.writeControlWord(writeCache[addr] = data);
				return;
				
			case 0x7df8:
				romSwitch.usart.writeData(writeCache[addr] = data);
				return;
			case 0x7df9:
				romSwitch.usart.writeControl(writeCache[addr] = data);
				return;
				
			case 0x7dfa: case 0x7dfb:
				writeCache[addr] = data;
				return;

			case 0x7dfc:				
				romSwitch.screenPpi.writePortA(writeCache[addr] = data);
				return;					
			case 0x7dfd:
				romSwitch.screenPpi.writePortB(writeCache[addr] = data);
				return;
			case 0x7dfe:
				romSwitch.screenPpi.writePortC(writeCache[addr] = data);
				return;
			case 0x7dff:
				romSwitch.screenPpi.writeControlWord(writeCache[addr] = data);
				return;
								
			// Addresses with no device keep the written value only in writeCache.
			default:
				writeCache[addr] = data;
				return;
			}
		case 32: case 33: case 34: case 35:
		case 36: case 37: case 38: case 39:
			// no write protection for 0x8000-0x9FFF
			memory[addr] = data;
			return;
		
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
			// 0xA000-0xCFFF honours protectMap like the low user area.
			if (protectMap[sub])
				return;
			memory[addr] = data;
			return;

		// 0xD000-0xFFFF is never written
		case 52: case 53: case 54: case 55:
		case 56: case 57: case 58: case 59:
		case 60: case 61: case 62: case 63:
			return;

		default:
			return;
		}
	}
	@Override
	public int[] getSlice(int base, int length)
	{
		int[] data = Buffers.allocate(0, 0xFFFF, base, length);
		System.arraycopy(memory, base, data, 0, length);
		return data;
	}
	public String[] getNames()
	{
		return new String[]
		{
				"TK-80BS : Current Map (Read)",
				"TK-80BS : Current Map (Write)",

				"TK-80   : ROM (0x0000-0x03FF)",
				"(user)  : *** (0x0400-0x7BFF)",

				"TK-80BS : I/O (Read)",
				"TK-80BS : I/O (Write)",

				"TK-80BS : VRAM",
				"TK-80   : RAM (0x8000-0x83FF)",
				"TK-80BS : RAM (0x8400-0x9FFF)",
				"(user)  : *** (0xA000-0xCFFF)",

				"TK-80BS : ROM (0xD000-0xFFFF)"
		};
	}
	/**
	 * Each row lines up with the getNames entry at the same position. The first value is the
	 * region index for readValues and matchBlock, and the second is its length, e.g. 30720 =
	 * 0x7C00 - 0x0400 and 7168 = 0xA000 - 0x8400.
	 */
	public int[][] getTable()
	{
		return new int[][]
		{
				{ 0, 65536, 1 },
				{ 1, 65536, 1 },
				{ 2, 1024, 1 },
				{ 4, 30720, 1 },

				{ 7, 512, 1 },
				{ 8, 512, 1 },
				{ 6, 512, 1 },
				{ 3, 1024, 1 },
				{ 9, 7168, 1 },
				{ 5, 12288, 1 },
				{ 10, 12288, 1 }
		};
	}
	/**
	 * Copies out.length values from the region start and returns the base. Index 8 reads
	 * writeCache instead of memory, and index 6 copies memory at 0x7E00 rather than asking the
	 * screen. Unknown indexes get a fixed filler value and base 0.
	 */
	public int readValues(int[] out, int region)
	{
		switch (region)
		{
		case 0: // current map (read)
		case 1: // current map (write, with the written I/O values)
			return copyCurrentMap(out, region == 1);
		case 2: // ROM0
			System.arraycopy(memory, 0x0000, out, 0, out.length);
			return 0x0000;
			
		case 3: // RAM 0x8000-0x83FF
			System.arraycopy(memory, 0x8000, out, 0, out.length);
			return 0x8000;			
		case 4: // user area 0x0400-0x7BFF
			System.arraycopy(memory, 0x0400, out, 0, out.length);
			return 0x0400;				
		case 5: // user area 0xA000-0xCFFF
			System.arraycopy(memory, 0xa000, out, 0, out.length);
			return 0xa000;			
					
		case 6: // VRAM
			System.arraycopy(memory, 0x7E00, out, 0, out.length);
			return 0x7E00;

		case 7: // I/O (read)
			System.arraycopy(memory, 0x7C00, out, 0, out.length);
			return 0x7C00;
			
		case 8: // I/O (write)
			System.arraycopy(writeCache, 0x7C00, out, 0, out.length);
			return 0x7C00;
			
		case 9: // RAM 0x8400-0x9FFF
			System.arraycopy(memory, 0x8400, out, 0, out.length);
			return 0x8400;			
		case 10: // ROM 0xD000-0xFFFF
			System.arraycopy(memory, 0xD000, out, 0, out.length);
			return 0xD000;			
					
		default:
			Arrays.fill(out, 0xA5);
			return 0x0000;
		}
	}
	/**
	 * For the write view, dest must hold at least 0x7E00 values. The 0x200 writeCache entries then
	 * replace the read-latched I/O bytes at the same offsets.
	 */
	protected int copyCurrentMap(int[] dest, boolean withWrites)
	{
		System.arraycopy(memory, 0x0000, dest, 0, dest.length);
		if (withWrites)
			System.arraycopy(writeCache, 0x7C00, dest, 0x7C00, 0x0200);
		return 0x0000;
	}
	public void writeValues(int[] data, int mapIndex)
	{
		return;
	}
	/**
	 * Copies length values from data, starting at offset base, into the region at the same offset.
	 * The two I/O views take no data. Every path returns false.
	 */
	public boolean matchBlock(int mapIndex, int[] data, int base, int length)
	{
		switch (mapIndex)
		{
		case 0: // current map (read)
		case 1: // current map (write)
			return writeRange(data, base, length, mapIndex == 1);

		case 2: //ROM0
			System.arraycopy(data, base, memory, 0 + base, length);
			return false;
		case 3: // RAM 0x8000-0x83FF
			System.arraycopy(data, base, memory, 0x8000 + base, length);
			return false;
		case 4: // user area 0x0400-0x7BFF
			System.arraycopy(data, base, memory, 0x0400 + base, length);
			return false;
		case 5: // user area 0xA000-0xCFFF
			System.arraycopy(data, base, memory, 0xa000 + base, length);
			return false;

		case 6: // VRAM
			System.arraycopy(data, base, memory, 0x7E00 + base, length);
			return false;

		case 7: // I/O (read)
		case 8: // I/O (write)
			return false;
		
		case 9: // RAM 0x8400-0x9FFF
			System.arraycopy(data, base, memory, 0x8400 + base, length);
			return false;			
		case 10: // ROM 0xD000-0xFFFF
			System.arraycopy(data, base, memory, 0xD000 + base, length);
			return false;

		default:
			return false;
		}
	}
	protected boolean writeRange(int[] data, int base, int len, boolean cache)
	{
		int copied;
		// The copy runs in three parts. Below 0x7C00 it goes through copyRange into memory, the
		// I/O area through copyRange with null arrays, and the rest directly into memory at the
		// same offset. After each copyRange call, its returned count is subtracted from len and
		// added to base, and a zero remainder ends the copy.
		if (base < 0x7C00)
		{
			copied = copyRange(data, base, 0x7C00, memory, base, len);
			if ((len -= copied) == 0)
				return false;
			base += copied;
		}
		// the I/O area is skipped
		if (base < 0x7E00)
		{
			copied = copyRange(null, base, 0x7E00, null, base, len);
			if ((len -= copied) == 0)
				return false;
			base += copied;
		}
		// Data from 0x7E00 up lands in memory directly; the screen's writeByte is not called.
		System.arraycopy(data, base, memory, base, len);
		return false;
	}
	public String getSummary()
	{
		return "LEVEL-1 BASIC Text";
	}
}
