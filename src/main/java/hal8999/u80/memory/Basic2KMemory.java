/*
 * Maps a 64K address space onto the shared memory array. Reads and fetches of 0xE800-0xEDFF go to
 * the light pen device, and writes to 0xE800-0xE9FF go to its writeMemory. fetch, read and write
 * each add ROM or RAM wait states to pendingWait. Only fetch sets lastData, which read later
 * passes to the LED channel for 0x0300-0x03FF while userRomMissing is set. getTable, getNames,
 * readValues and matchBlock share region indexes that each select a window into the same array.
 */
package hal8999.u80.memory;

import app.t88.Channel;
import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.Config;
import hal8999.u80.display.LightPenDevice;
import hal8999.util.Log;

import java.util.Arrays;

public final class Basic2KMemory extends RomRamMemory
{
	private LightPenDevice lightPen;
	
	public Basic2KMemory(MachineConfig config, int wait, int[] memBuffer, Channel ledChannel, LightPenDevice pen, Config interrupts)
	{
		super(config, wait, memBuffer, ledChannel, interrupts, true);
		
		Log.info("Memory", "FullDecode + TV-CD");
		lightPen = pen;
		saveSnapshot();
		setWaitStates(wait);
		restoreSnapshot(true);		
	}	
	@Override
	protected int fetch(int addr)
	{
		/*
		 * 0xE800-0xEDFF is served by the TV-CD device
		 */
		interrupts.disable();
		// Below 0x8000 costs romWait; everything above costs ramWait, including the light pen
		// window.
		if (addr < 0x8000)
		{
			pendingWait += romWait;
			return lastData = memory[addr];
		}
		pendingWait += ramWait;
		if (addr < 0xe800)
			return lastData = memory[addr];

		// 0xE800-0xEDFF comes from the light pen device, and the value is still recorded in
		// lastData like any other fetch.
		if (addr < 0xee00)
			return lastData = lightPen.read(addr);

		return lastData = memory[addr];
	}
	@Override
	protected int read(int addr)
	{
		interrupts.enable();
		if (addr < 0x8000)
		{
			pendingWait += romWait;
			// lastData is set only by fetch, so this pick depends on the most recent fetch. The
			// picked value is also stored back into memory, where readValues and getSlice see it.
			if (userRomMissing && (addr >= 0x0300) && (addr < 0x0400))
				return memory[addr] = ledChannel.pickValue(lastData);
			return memory[addr];
		}
		pendingWait += ramWait;
		if (addr < 0xe800)
			return memory[addr];
		
		if (addr < 0xee00)
			return lightPen.read(addr);
		
		return memory[addr];
	}
	@Override
	protected void write(int addr, int data)
	{
		interrupts.enable();
		pendingWait += ramWait;
		// 1 KB block number: 0x8123 >>> 10 = 32 and 0xE900 >>> 10 = 58, so a 16-bit address gives
		// 0..63. Every write adds ramWait, even one dropped in block 0.
		int reg = (addr >>> 10);
		switch (reg)
		{		
		case 0: // ROM0 is never written
			return;
			
		case 32: // 0x8000-0x83FF, no write protection
			memory[addr] = data;
			return;
			
		case 1: case 2: case 3: case 4:
		case 5: case 6: case 7: case 8:
		case 9: case 10: case 11: case 12:
		case 13: case 14: case 15: case 16:
		case 17: case 18: case 19: case 20:
		case 21: case 22: case 23: case 24:
		case 25: case 26: case 27: case 28:
		case 29: case 30: case 31:
		case 33: case 34: case 35: case 36:
		case 37: case 38: case 39: case 40:
		case 41: case 42: case 43: case 44:
		case 45: case 46: case 47: case 48:
		case 49: case 50: case 51: case 52:

		case 53: case 54: case 55: case 56:
		case 57: 
		case 60: case 61: case 62: case 63:
			// A block flagged in protectMap ignores the write; otherwise control falls into the
			// plain store below.
			if (protectMap[reg])
				return;
			// fall thru
		
		case 59: // no write protection
			// Block 59 covers 0xEC00-0xEFFF, so writes to 0xEC00-0xEDFF land in memory even though
			// reads there come from the light pen.
			memory[addr] = data;
			return;
		
		case 58: // TV-CD VRAM
			// Only 0xE800-0xE9FF goes to the light pen; 0xEA00-0xEBFF is stored in memory.
			if (addr < 0xEA00)
			{
				lightPen.writeMemory(addr, data);
				return;
			}
			memory[addr] = data;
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
	/**
	 * Each row lines up with the getNames entry at the same position. The first value is the
	 * region index for readValues and matchBlock, and the second is its length, e.g. 31744 =
	 * 0x8000 - 0x0400.
	 */
	public int[][] getTable()
	{
		return new int[][]
		{
				{ 0, 65536, 1 },
				
				{ 2, 1024,  1 },
				{ 4, 31744, 1 },

				{ 3, 1024, 1 },
				{ 5, 31744, 1 },
				{ 6, 512, 1 }
		};
	}
	public String[] getNames()
	{
		return new String[]
		{
				"TK-80  : Current Map",
				
				"TK-80  : ROM (0x0000-0x03FF)",
				"(user) : *** (0x0400-0x7FFF)",

				"TK-80  : RAM (0x8000-0x83FF)",				
				"(user) : *** (0x8400-0xFFFF)",
				
				"TV-CD : VRAM"
		};
	}
	/**
	 * Copies out.length values from the start of the chosen region and returns that region's base
	 * address, so out should be sized to the getTable length. Unknown indexes get a fixed filler
	 * value and base 0.
	 */
	public int readValues(int[] out, int mapIndex)
	{
		switch (mapIndex)
		{
		case 0: // current map
			return copyCurrentMap(out, mapIndex == 1);
			
		case 2: // ROM0
			System.arraycopy(memory, 0x0000, out, 0, out.length);
			return 0x0000;
			
		case 3: // RAM 0x8000-0x83FF
			System.arraycopy(memory, 0x8000, out, 0, out.length);
			return 0x8000;
			
		case 4: // user area 0x0400-0x7FFF
			System.arraycopy(memory, 0x0400, out, 0, out.length);
			return 0x0400;
		
		case 5: // user area 0x8400-0xFFFF
			System.arraycopy(memory, 0x8400, out, 0, out.length);
			return 0x8400;
			
		case 6: // VRAM
			System.arraycopy(memory, 0xe800, out, 0, out.length);
			return 0xe800;
					
		default:
			Arrays.fill(out, 0xA5);
			return 0x0000;
		}
	}
	protected int copyCurrentMap(int[] dest, boolean withWrites)
	{
		System.arraycopy(memory, 0x0000, dest, 0, dest.length);
		return 0x0000;
	}
	public void writeValues(int[] data, int mapIndex)
	{
		return;
	}
	/**
	 * Copies length values from data, starting at offset base, into the chosen region at the same
	 * offset; index 3 with base 0x10 lands at 0x8010. Every path returns false.
	 */
	public boolean matchBlock(int mapIndex, int[] data, int base, int length)
	{
		switch (mapIndex)
		{
		case 0: // current map
			return writeRange(data, base, length, mapIndex == 1);

		case 2: //ROM0
			System.arraycopy(data, base, memory, 0 + base, length);
			return false;
		case 3: // RAM 0x8000-0x83FF
			System.arraycopy(data, base, memory, 0x8000 + base, length);
			return false;
		case 4: // user area 0x0400-0x7FFF
			System.arraycopy(data, base, memory, 0x0400 + base, length);
			return false;
			
		case 5: // user area 0x8400-0xFFFF
			System.arraycopy(data, base, memory, 0x8400+ base, length);
			return false;
			
		case 6: // VRAM
			System.arraycopy(data, base, memory, 0xe800+ base, length);
			return false;

		default:
			return false;
		}
	}
	/**
	 * A flat copy at the same offset, with no light pen routing and no protectMap check.
	 */
	protected boolean writeRange(int[] data, int offset, int length, boolean temporary)
	{
		System.arraycopy(data, offset, memory, 0 + offset, length);
		return false;
	}
	public String getSummary()
	{
		return "2K BASIC Text";
	}
}
