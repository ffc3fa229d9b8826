/*
 * Emulates a character-mapped display with a light pen. The CPU drives clock() with cycle counts,
 * and at precomputed line deadlines it fetches 32 character codes per scan line from video RAM at
 * 0xE800, expands them into 6-pixel glyph rows and redraws only the texels that changed. Each
 * character row is 7 glyph lines plus a 3-line gap, and after 160 lines the frame wraps and the
 * flash phase advances. CPU accesses through read() and writeMemory() made during a fetch are
 * counted, and the texels they collide with are blanked. The pen state from setPen() is sampled on
 * the last glyph line of each row and reported through two status addresses.
 */
package hal8999.u80.display;

import app.t88.EmulatorControl;
import app.panel.MachineConfig;
import hal8999.util.Log;

import java.io.File;
import java.util.Arrays;

public final class LightPenDevice extends ScreenBase {

	private int[] 
		memory,
		charTable;
	private EmulatorControl penInput;
	private boolean 
		penOn,
		penArmed;
	private int
		penPosition,
		penColor,
		cycleCount,
		nextEvent,
		scanLine,
		charIndex,
		memoryAddressPtr= 0xE800,
		flashCountdown;
	private boolean
		flashVisible,
		penHit;
	private int
		queryStatus,
		accessCount,
		accessPenalty,
		lastTexel= 32;
	private int[] lineBuffer= new int[32];
	private int cyclesPerEvent;
	private final int frameCycles;
	private final int[] lineTable= new int[263];
	private final int fetchCycles;
	private final int[]
		fetchOffsets,
		lineMap;
		
	public LightPenDevice(final MachineConfig config, final int[] videoRam) {
		super(config, new int[palette.length], null);
		float clock;
		// Round-to-nearest start cycle of each line, e.g. 100 cycles per line gives
		// lineTable[3]=300; entry 262 is the whole frame.
		float cyclesPerLine = (clock = config.cpuClock << 6) / 15750f;
		for (int s = 0; s < 262; s++)
			lineTable[s]=(int)(cyclesPerLine * s + 0.5);
		frameCycles=lineTable[262]=(int)((cyclesPerLine*524f*.5) + 0.5);
		fetchCycles=(int)(clock * 36f / 1000000f);
		fetchOffsets = new int[fetchCycles+5120];
		lineMap = new int[fetchOffsets.length];
		// texels fetched after a given number of cycles into the line
		for (int o,s=0; s < fetchOffsets.length; s++) {
			// fetchOffsets[s] is how many texels are due s cycles into the line, capped at 32;
			// lineMap[s] is the texel fetched at cycle s, with 32 meaning none.
			o=(((s << 5) / fetchCycles) - 1);
			fetchOffsets[s]=o <= 32 ? o : 32;
			lineMap[s]=o == -1 ? 32 : o;
		}
		// a run of equal entries is limited to 128, the rest is marked unused
		for (int d,last=31,run=0,s=lineMap.length-1; s >= 0; s--) {
			if ((d=lineMap[s]) == -1)
				continue;
			if (d != last) {
				last=d;
				run=1;
			}
			else if (++run > 128)
				lineMap[s]=32;
		}
		memory=videoRam;
		lineCache=new int[5120];
		accessPenalty=config.noiseOn ? 1 : 0;
		charTable = new int[2048];
		int[] charRom = new int[charTable.length];
		loadRom("FONT", charRom, config.entryNames[3], config.entryOffsets[3]);
		for (int ch=0; ch < 512; ch++) {
			// The index is code*8+glyphLine, so codes 64–127 repeat the glyphs of 0–63, and bit 7
			// selects the second half of the ROM.
			charTable[ch | 0x200]=charTable[ch]=charRom[ch] << 1;
			charTable[ch | 0x600]=charTable[ch | 0x400]=charRom[ch | 0x200] << 1;
		}
		resolveFile(0, config.displayFiles[0]);
		// Inverted so that setPen sees a change and logs it.
		penOn = !config.lightPen;
		setPen(config.lightPen);
		refresh(true);
	}

	public final void exit() {
		super.exit();
		penInput=null;
	}

	public final void attachSink(EmulatorControl controller) {
		penInput=controller;
		// Pushes the current pen state to the newly attached controller.
		setPen(penOn);
	}

	public final int read(int addr) {
		if (addr < 0xEA00) {
			if (lastTexel < 32)
				accessCount+=accessPenalty;
			return memory[addr];
		}
		if (addr < 0xEC00)
			return (memory[addr] = (queryStatus | ((penPosition + 1 & 0x100) >>> 7)));
		// Reading the low byte re-arms the pen and clears the hit flag.
		penArmed=penOn;
		queryStatus &= 0xFE;
		return (memory[addr] = (penPosition + 1 & 0xFF)); 
	}

	public final void writeMemory(int addr, int data) {
		if (lastTexel < 32)
			accessCount+=accessPenalty;
		memory[addr]=data;
	}
		
	public final int clock(int c) {
		if ((cycleCount += c) < nextEvent)
			return c;
		if (scanLine < 160) {
			queryStatus &= 0x7F;
			if ((scanLine % 10) == 6){
				if (penInput.isOverlay()) {
					if (penArmed) {
						penPosition = penInput.getBase();
						penHit=true;
						penArmed=false;
					} else if (penHit && penPosition >>> 5 == scanLine / 10) {
						queryStatus |= 0x1;
						penHit=false;
					}
				} else {
					penArmed = penOn;
					queryStatus &= 0xFE;
					penHit=false;
				}
			}
			if (lastTexel == 32)
				lastTexel=0;
			final int elapsed=cycleCount - nextEvent, fetchOffset=fetchOffsets[elapsed];
			for (int code; lastTexel < fetchOffset; lastTexel++) {
				code=memory[memoryAddressPtr++];
				// Codes with bit 6 set are hidden during the off flash phase unless the line is
				// highlighted.
				lineBuffer[lastTexel]=(penHit || (code&64) != 64 || !flashVisible) ? charTable[((code << 3) + charIndex)] : 0;
			}
			// blank the texels whose fetch collided with a CPU access
			int lineMapOffset=elapsed - c;
			if (accessCount > 0) {
				do {
					int texel;
					if ((texel=lineMap[lineMapOffset]) < lastTexel)
						lineBuffer[texel]=0;
					lineMapOffset += cyclesPerEvent;
				} while (--accessCount > 0);
			}
			if (lastTexel < 32)
				return c;
			if (scanLine == 0)
				sink.setKeyState(6, 1);
			int pixel = scanLine * 192, off = pixel / 6;
			final int fg = this.fgColor, bg = penHit ? penColor : bgColor, penTint = penHit ? 128 : 0;
			for (int x, r=0; r < 32; r++, off++, pixel += 6){
				// penTint is mixed in so the cache also changes when the highlight toggles.
				if ((x = lineBuffer[r] | penTint) == lineCache[off])
					continue;
				frameBuffer[pixel] = ((x & 32) == 0x00) ? bg : fg;
				frameBuffer[pixel + 1] = ((x & 16) == 0x00) ? bg : fg;
				frameBuffer[pixel + 2] = ((x & 8) == 0x00) ? bg : fg;
				frameBuffer[pixel + 3] = ((x & 4) == 0x00) ? bg : fg;
				frameBuffer[pixel + 4] = ((x & 2) == 0x00) ? bg : fg;
				frameBuffer[pixel + 5] = ((x & 1) == 0x00) ? bg : fg;
				sink.setJoystick(r * 6, scanLine);
				lineCache[off]=x;
			}
			if (charIndex < 6) {
				nextEvent = lineTable[++scanLine];
				charIndex++;
			} else {
				// gap between character rows
				if (lineCache[off] != penTint) {
					Arrays.fill(frameBuffer, pixel, pixel + 576, bg);
					sink.setJoystick(0, scanLine+3);
					lineCache[off]=penTint;
				}
				nextEvent = lineTable[ (scanLine += 4)];
				charIndex=0;
			}
			// Every glyph line refetches the same row's 32 codes.
			memoryAddressPtr = (0xE800 | ((scanLine / 10) << 5));
			return c;
		}
		sink.setMode(color);
		queryStatus |= 0x80;
		nextEvent = 0;
		scanLine = 0;
		// Subtracting rather than zeroing keeps the overshoot for the next frame.
		cycleCount -= frameCycles;
		charIndex = 0;
		memoryAddressPtr = 0xE800;
		flashCountdown = (flashCountdown + 1) & 15;
		// The flash stays visible for 8 frames, then hidden for 8.
		flashVisible = (flashCountdown & 8) == 8;
		return c;
	}
		
	public final File resolveFile(int index, File file){
		return loadFile(index, file, palette);
	}

	final void updatePalette(int index) {
		super.updatePalette(index);
		penColor = currentPalette[3];
	}
		
	public final boolean togglePen(){
		return setPen(!penOn); 
	}
		
	private boolean setPen(boolean pen) {
		if (pen ^ penOn)
			Log.flag("LightPen", pen);
		penOn = pen;
		penArmed = pen;
		if (!pen)
			queryStatus &= 0xFE;
		penHit = false;
		if (penInput == null)
			return pen;
		penInput.setActive(pen);
		return pen;
	}

	public final boolean toggleNoise(){
		// Flips the penalty between 0 and 1 and returns true when it is enabled.
		accessPenalty ^= 1;
		if (accessPenalty == 1)
			return true;
		return false;
	}
		
	public final void setSpeed(int n){
		if (n < 0) {
			// For example, n=-1 gives 640 and n=2 gives 80.
			cyclesPerEvent = 320 << -n;
			return;
		}
		cyclesPerEvent = 320 >>> n;
	}
		
	public final String getName() {return "TV-CD";}
		
}
