/*
 * Emulates a 32-column character display of 128 scan lines, 16 text rows of 8 lines each, and
 * turns VRAM bytes into pixels as CPU time passes. clock is fed cycle counts. At each line time it
 * fetches the row's character codes, looks up each glyph row in the font and redraws only the
 * cells whose pattern differs from lineCache. read and writeByte count CPU accesses made while a
 * line fetch is under way, and clock lets those accesses disturb the fetched columns. setFlip,
 * setSpeed and the toggles change that state between calls.
 */
package hal8999.u80.display;

import app.panel.MachineConfig;
import hal8999.util.Log;

import java.io.File;

public
class BasicStationScreen extends ScreenBase
{
	int[]
	vram;

	int[]
	font;

	private boolean
	flipX;

	int
	flipBase;

	private boolean
	flipY;

	int
	invertMask;

	int
	cycleCount;

	int
	nextLineCycle;

	int
	lineIndex;

	int
	rowInChar;

	/**
	 * Address of the next character code to fetch; clock resets it to the row start at every line
	 * and to vramBase at every frame.
	 */
	int
	vramPtr = 0x7e00;

	int
	vramBase = 0x7e00;

	int
	accessCount;

	int
	accessPenalty;

	int
	lastByte;

	/**
	 * Columns of the current line already in lineBuffer; 32 means no fetch is under way, and read
	 * and writeByte count no accesses then.
	 */
	int
	bufferPos = 32;

	int[]
	lineBuffer = new int[32];

	int
	lineStride;

	boolean
	holdEnabled;

	final int
	frameCycles;

	final int[]
	lineTimes = new int[265];

	private final int
	scanWidth;

	final int[]
	pixelMap;

	final int[]
	pixelMapInv;

	final int[]
	shiftTimes;

	public
	BasicStationScreen(MachineConfig p, int[] vram)
	{
		this(p, vram, null);
		resolveFile(0, p.displayFiles[0]);
		this.refresh(true);
	}

	BasicStationScreen(MachineConfig p, int[] vram, int[] alt)
	{
		super(p, new int[palette.length], alt);
		// Timing is kept in cycles scaled by 64 (cpuClock << 6); kk is the scaled length of one
		// line.
		float k = (p.cpuClock << 6);
		float kk = k / 15909.0f;
		for(int i = 0; i < 265 - 1; i++){
			this.lineTimes[i] = (int)(kk * i + 0.5);
		}
		this.frameCycles = this.lineTimes[265 - 1] = (int)(kk * 528.0f * 0.5 + 0.5);
		this.scanWidth = (int)(k * 32 * 8 / 7000000.0f);
		// pixelMap: cycles into a line -> characters fetched so far; pixelMapInv: cycles -> column being fetched
		this.pixelMap = new int[scanWidth + 5120];
		this.pixelMapInv = new int[pixelMap.length];
		for(int i = 0; i < pixelMap.length; i++){
			// Example with scanWidth 256: i = 24 gives j = 3, so pixelMap reports two columns
			// fetched and pixelMapInv reports column 2 as being fetched. Offsets below 8 map to -1
			// and 32 (none). The extra 5120 entries let late offsets index safely, with pixelMap
			// capped at 32.
			int j = (i << 5) / scanWidth;
			this.pixelMap[i] = (j > 32 - 1 + 1) ? (32 - 1 + 1) : j - 1;
			this.pixelMapInv[i] = (j == 0) ? (32 - 1 + 1) : j - 1;
		}
		int last = 32 - 1;
		int count = 0;
		// Walking backwards, a column keeps only the last 128 offsets of its run in pixelMapInv.
		// Earlier offsets become 32, which clock never treats as a fetched column.
		for(int i = pixelMapInv.length - 1; i >= 0; i--){
			int j = pixelMapInv[i];
			if(j == -1){}
			else if(j != last){
				last = j;
				count = 1;
			}
			else if(++count > 128){
				pixelMapInv[i] = (32 - 1 + 1);
			}
		}
		this.vram = vram;
		this.lineCache = new int[1024 * 4];
		this.accessPenalty = p.noiseOn ? 1 : 0;
		float ka = k * 7 * 8 / 7000000.0f;
		float kb = k * 32 * 8 / 7000000.0f;
		this.shiftTimes = new int[32];
		for(int i = 0; i < 32; i++){
			// Stall charged when the hold path fetches from column i onwards: a fixed ka plus kb
			// scaled by the columns left. Column 0 costs ka + kb; column 16 costs ka + kb/2.
			this.shiftTimes[i] = (int)(ka + (kb * (32 - i)) / 32);
		}
		// Stored inverted so that toggleHold flips it back and logs it; afterwards holdEnabled
		// equals p.holdDisplay.
		this.holdEnabled = !p.holdDisplay;
		this.toggleHold();
		// Two 2048-entry halves of 256 codes × 8 rows; flipBase picks the half.
		this.font = new int[4096];
		loadRom("FONT", this.font, p.entryNames[3], p.entryOffsets[3]);
	}

	public final int
	read(int a)
	{
		// An access counts only while a fetch is in progress and accessPenalty is 1. lastByte
		// supplies the glyph that clock uses for such accesses.
		if(this.bufferPos < 32){
			this.accessCount += this.accessPenalty;
		}
		return this.lastByte = this.vram[a];
	}

	public void
	writeByte(int a, int v)
	{
		if(this.bufferPos < 32){
			this.accessCount += this.accessPenalty;
		}
		this.vram[a] = v;
		this.lastByte = v;
	}

	public final int
	setFlip(int v)
	{
		boolean b;
		// Bit 0 set selects the upper font half. Bit 1 clear inverts every glyph row and switches
		// the colour to foreground. Fields change only when a bit's state changes.
		if((b = ((v & (1 << 0)) == (1 << 0))) ^ this.flipX){
			this.flipX = b;
			this.flipBase = b ? 1 << (8 + 3) : 0;
		}
		if((b = ((v & (1 << 1)) == 0)) ^ this.flipY){
			this.flipY = b;
			this.invertMask = b ? ((1 << 8) - 1) : 0;
			this.color = currentColor();
		}
		return v;
	}

	public int
	clock(int cycles)
	{
		this.cycleCount += cycles;
		if(this.cycleCount < this.nextLineCycle){
			return cycles;
		}
		if(this.lineIndex >= 128){
			this.sink.setMode(this.color);
			this.nextLineCycle = 0;
			this.lineIndex = 0;
			this.cycleCount -= this.frameCycles;
			this.rowInChar = 0;
			this.vramPtr = this.vramBase;
			return cycles;
		}
		int limit;
		// Start a new fetch; bufferPos stays 32 from a finished line until the next line time.
		if(this.bufferPos == 32){
			this.bufferPos = 0;
		}
		// Hold path: fetch every remaining column at once and add the shiftTimes stall to both
		// cycleCount and the returned count. Pending accesses are dropped.
		if(this.holdEnabled){
			this.accessCount = 0;
			int h = this.shiftTimes[this.bufferPos];
			this.cycleCount += h;
			cycles += h;
			for(int i = this.bufferPos; i < 32; i++){
				this.lineBuffer[i] = this.font[this.flipBase | (vram[this.vramPtr++] << 3) | rowInChar] ^ this.invertMask;
			}
			this.bufferPos = 32;
		}
		else{
			// The offset into the line selects how many columns should have been fetched by now.
			limit = this.cycleCount - this.nextLineCycle;
			limit = this.pixelMap[limit];
			while(this.bufferPos < limit){
				this.lineBuffer[this.bufferPos++] = this.font[this.flipBase | (vram[this.vramPtr++] << 3) | rowInChar] ^ this.invertMask;
			}
			// limit becomes the offset where this call's cycles began; the n-th counted access is
			// placed n-1 lineStride steps after it.
			limit = this.cycleCount - this.nextLineCycle;
			limit -= cycles;
			// CPU accesses during the fetch replace the columns being read with the accessed byte
			if(this.accessCount > 0){
				int c = this.font[this.flipBase | (this.lastByte << 3) | rowInChar] ^ this.invertMask;
				int t;
				do{
					if((t = this.pixelMapInv[limit]) < this.bufferPos){
						this.lineBuffer[t] = c;
					}
					limit += this.lineStride;
				}
				while((--this.accessCount) > 0);
			}
			// Line not yet complete: keep the partial buffer and finish on a later call.
			if(this.bufferPos < 32){
				return cycles;
			}
		}
		if(this.lineIndex == 0){
			this.sink.setKeyState(1 << 3, 1);
		}
		int c = this.fgColor;
		int k = this.bgColor;
		// Each line is 256 pixels. lineCache holds one entry per cell (lineIndex × 32 + column),
		// so an unchanged pattern skips redrawing.
		int pos = this.lineIndex << 8;
		for(int i = 0, j, offset = (pos >>> 3); i < 32; i++, offset++, pos += 8){
			if((j = lineBuffer[i]) != this.lineCache[offset]){
				// Bit 7 is the leftmost dot; set bits draw the foreground and clear bits the
				// background.
				this.frameBuffer[pos] = (j & (1 << 7)) == 0 ? k : c;
				this.frameBuffer[pos + 1] = (j & (1 << 6)) == 0 ? k : c;
				this.frameBuffer[pos + 2] = (j & (1 << 5)) == 0 ? k : c;
				this.frameBuffer[pos + 3] = (j & (1 << 4)) == 0 ? k : c;
				this.frameBuffer[pos + 4] = (j & (1 << 3)) == 0 ? k : c;
				this.frameBuffer[pos + 5] = (j & (1 << 2)) == 0 ? k : c;
				this.frameBuffer[pos + 6] = (j & (1 << 1)) == 0 ? k : c;
				this.frameBuffer[pos + 7] = (j & (1 << 0)) == 0 ? k : c;
				this.sink.setJoystick((i << 3), lineIndex);
				this.lineCache[offset] = j;
			}
		}
		this.nextLineCycle = this.lineTimes[++this.lineIndex];
		this.rowInChar = this.lineIndex & 0x07;
		this.vramPtr = this.vramBase | ((this.lineIndex & 0x78) << 2);
		return cycles;
	}

	public final File
	resolveFile(int n, File f)
	{
		return this.loadFile(n, f, this.palette);
	}

	public int
	getBorderColor(boolean running)
	{
		return (running) ? (flipY ? fgColor : bgColor) : altColor;
	}

	int
	currentColor()
	{
		return flipY ? fgColor : bgColor;
	}

	public final boolean
	toggleNoise()
	{
		// Flips whether accesses during a fetch are counted and returns true when counting is on.
		return ((this.accessPenalty ^= 1) == 1);
	}

	public final boolean
	toggleHold()
	{
		this.holdEnabled = !this.holdEnabled;
		Log.flag("HOLD@H-DISP", this.holdEnabled);
		return this.holdEnabled;
	}

	public final void
	setSpeed(int speed)
	{
		// Spacing between successive accesses in clock: 320 shifted left for negative speed and
		// right for positive, so -1 gives 640 and 2 gives 80.
		if(speed < 0){
			this.lineStride = (320 << -speed);
		}
		else{
			this.lineStride = (320 >>> speed);
		}
	}

	public String
	getName()
	{
		return "Basic Station";
	}

}
