/*
 * Backs a fully decoded 64 KiB map with one int array. fetch and read add romWait below 0x8000 and
 * ramWait from there up, and write filters by 1 KiB page through protectMap. Each fetch stores its
 * byte in lastData so that read can pass it to ledChannel for 0x0300-0x03FF when userRomMissing is
 * set. getTable and getNames list six viewer regions in the same order, and the table's first
 * column selects the case in readValues and matchBlock. Its VRAM view starts at 0x8000, the same
 * base as the TK-80 RAM view.
 */
package hal8999.u80.memory;

import hal8999.util.Log;
import hal8999.emu.core.Buffers;
import hal8999.keyboard.Config;
import app.panel.MachineConfig;
import app.t88.Channel;

import java.util.Arrays;

public final class MemoryTvIf extends RomRamMemory {

	public MemoryTvIf(final MachineConfig config, final int waitStates, final int[] buffer, Channel ledChannel, Config interrupts) {
		super(config, waitStates, buffer, ledChannel, interrupts, true);

		Log.info("Memory", "FullDecode + TV-Interface");

		saveSnapshot();
		setWaitStates(waitStates);
		restoreSnapshot(true);
	}
	
	@Override
	protected final int fetch(final int addr) {
		// Only instruction fetches disable interrupts; read and write enable them again.
		interrupts.disable();
		
		if (addr < 0x8000) {
			pendingWait += romWait;
			
			return (lastData = memory[addr]);
		} else {
			pendingWait += ramWait;
			
			return (lastData = memory[addr]);
		}
	}
	
	@Override
	protected final int read(final int addr) {
		interrupts.enable();
		
		if (addr < 0x8000) {
			pendingWait += romWait;
			
			// For 0x0300-0x03FF without a user ROM, the result is taken from ledChannel.pickValue
			// using the last fetched byte and stored back into memory. With the flag clear, the
			// array value is returned unchanged.
			if (addr >= 0x300 && addr < 0x400) {
				if (userRomMissing) {
					return (memory[addr] = ledChannel.pickValue(lastData));
				} else {
					return memory[addr];
				}
			} else {
				return memory[addr];
			}
			
		} else {
			pendingWait += ramWait;
			
			return memory[addr];
		}
	}

	@Override
	protected final void write(final int addr, final int value) {
		interrupts.enable();
		
		pendingWait += ramWait;
		
		int page;
		// The page is addr >>> 10, so each case covers 1 KiB: 0x0400 gives page 1 and 0x7FFF page
		// 0x1F. Writes to page 0 never land, and addresses past 0xFFFF fall through the switch
		// with no effect.
		switch (page = addr >>> 10) {
			case 0x00: return;
			
			/**
			 * User area (0x0400-0x7FFF), unless write-protected
			 */
			case 0x01: case 0x02: case 0x03: case 0x04: case 0x05: case 0x06: case 0x07: case 0x08: 
			case 0x09: case 0x0A: case 0x0B: case 0x0C: case 0x0D: case 0x0E: case 0x0F: case 0x10: 
			case 0x11: case 0x12: case 0x13: case 0x14: case 0x15: case 0x16: case 0x17: case 0x18: 
			case 0x19: case 0x1A: case 0x1B: case 0x1C: case 0x1D: case 0x1E: case 0x1F:
				if (protectMap[page]) {
					return;
				} else {
					memory[addr] = value;
					return;
				}
				
			/**
			 * TK-80 RAM (0x8000-0x83FF), always writable
			 */
			case 0x20:
				memory[addr] = value;
				return;

			/**
			 * User area (0x8400-0xFFFF), unless write-protected
			 */
			case 0x21: case 0x22: case 0x23: case 0x24: case 0x25: case 0x26: case 0x27: case 0x28: 
			case 0x29: case 0x2A: case 0x2B: case 0x2C: case 0x2D: case 0x2E: case 0x2F: case 0x30:
			case 0x31: case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37: case 0x38: 
			case 0x39: case 0x3A: case 0x3B: case 0x3C: case 0x3D: case 0x3E: case 0x3F:
				if (protectMap[page]) {
					return;
				} else {
					memory[addr] = value;
					return;
				}
		}
	}

	@Override
	public final int[] getSlice(final int fromAddress, final int len) {
		final int[] slice = Buffers.allocate(0x0000, 0xFFFF, fromAddress, len);
		System.arraycopy(memory, fromAddress, slice, 0, len);
		return slice;
	}
	
	@Override
	public final int[][] getTable() {
		// Rows pair a map index with a length. Index 6 covers 1024 words, which readValues and
		// matchBlock place at 0x8000, exactly the span of the 0x400-word TK-80 RAM row.
		return new int[][] {
			{0, 0x10000, 1},
			{2, 0x400, 1},
			{4, 0x7C00, 1},
			{3, 0x400, 1},
			{5, 0x7A00, 1},
			{6, 1024, 1},
		};
	}
	
	@Override
	public final String[] getNames() {
		return new String[] {
			"TK-80  : Current Map", 
			"TK-80  : ROM (0x0000-0x03FF)",
			"(user) : *** (0x0400-0x7FFF)",
			"TK-80  : RAM (0x8000-0x83FF)",
			"(user) : *** (0x8400-0xFDFF)",
			"TV-IF  : VRAM"
		};
	}
	
	@Override
	public final int readValues(final int[] dest, final int ma) {
		// dest.length decides how many words are copied, so a dest longer than the region
		// continues into the following addresses.
		switch (ma) {
			case 0: return copyCurrentMap(dest, ma == 1);
			case 2: System.arraycopy(memory, 0x0000, dest, 0, dest.length); return 0x0000;
			case 3: System.arraycopy(memory, 0x8000, dest, 0, dest.length); return 0x8000;
			case 5: System.arraycopy(memory, 0x8400, dest, 0, dest.length); return 0x8400;
			case 4: System.arraycopy(memory, 0x0400, dest, 0, dest.length); return 0x0400;
			// Index 6 reads from 0x8000 just like index 3, so both views show the same words.
			case 6: System.arraycopy(memory, 0x8000, dest, 0, dest.length); return 0x8000;
			default:
				Arrays.fill(dest, 0xA5);
				return 0;
		}
	}

	@Override
	protected final int copyCurrentMap(final int[] dest, final boolean withWrites) {
		System.arraycopy(memory, 0x0000, dest, 0, dest.length); return 0x0000;
	}

	@Override
	public final void writeValues(int[] src, int mapIndex) {
	}

	@Override
	public final boolean matchBlock(final int ma, final int[] src, final int addr, final int len) {
		switch (ma) {
			case 0: return writeRange(src, addr, len, ma == 1);
			case 2: System.arraycopy(src, addr, memory, 0x0000 + addr, len); return false;
			case 3: System.arraycopy(src, addr, memory, 0x8000 + addr, len); return false;
			case 5: System.arraycopy(src, addr, memory, 0x8400 + addr, len); return false;
			case 4: System.arraycopy(src, addr, memory, 0x0400 + addr, len); return false;
			// As in readValues, index 6 writes at 0x8000, so edits through the VRAM view also
			// change what the TK-80 RAM view shows.
			case 6: System.arraycopy(src, addr, memory, 0x8000 + addr, len); return false;
			default:
				return false;
		}
	}

	@Override
	protected final boolean writeRange(final int[] src, final int start, final int len, final boolean unlockSystemROM) {
		System.arraycopy(src, start, memory, 0x0000 + start, len); return false;
	}
}
