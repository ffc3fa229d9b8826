/*
 * Extends the character display with a colour per character cell, carried in bits 8–15 of each
 * lineBuffer entry: bits 8–10 hold the foreground and bits 12–14 the background palette index.
 * writeByte stamps the current colorBits into colorsB for the cell written. With palette slot 1
 * active, clock takes cell colours from colorsB; otherwise it uses colorsA, which gives every cell
 * foreground 7 on background 0. In slot 1 the border colour comes from colorSelect through
 * colorIndex.
 */
package hal8999.u80.display;

import app.panel.MachineConfig;
import hal8999.util.ChoiceOption;

public final
class BsCa01Screen extends BasicStationScreen
{
	public static final ChoiceOption
	createOption(int n, int v)
	{
		ChoiceOption choice = new ChoiceOption(new String[]{
			"Black",
			"Green",
			"Blue",
			"Cyan",
			"Red",
			"Yellow",
			"Magenta",
			"White",
			"TK-80/E[PPI:PC0-2]",
			"TK-M02K[PPI-1:PC0-2]",
		}, 0);
		choice.select(v);
		return (choice);
	}

	private int[]
	lineColors;

	private int[]
	colorsA;

	/**
	 * Per-cell colours for 512 cells (16 rows × 32), indexed by the low nine bits of the VRAM
	 * address.
	 */
	private int[]
	colorsB = new int[512];

	private int[]
	colorsInit = new int[512];

	private boolean
	useAltColors;

	private int
	colorBits;

	private int
	colorIndex;

	private int[]
	colorSelect;

	public
	BsCa01Screen(MachineConfig p, int[] vram)
	{
		super(p, vram, new int[palette.length]);
		this.colorsA = new int[512];
		for(int i = 0; i < 512; i++){
			// Start-up colours: mask 0x77 keeps three bits of each nibble, giving random
			// foreground and background indices 0–7. A full refresh copies them into colorsB.
			this.colorsInit[i] = ((((int)(Math.random() * 0x100)) & 0x77) << 8);
			this.colorsA[i] = (7 << 8);
		}
		colorSelect = new int[10];
		// Entries 0–7 map straight to palette indices; 8 and 9 stay 0 until setColorSelect sets
		// them.
		for(int i = 0; i < 8; i++){
			colorSelect[i] = i;
		}
		this.colorIndex = p.borderOption.selected;
		// Loading the palettes runs updatePalette, which sets lineColors before clock can use it;
		// refresh(true) then seeds colorsB.
		resolveFile(0, p.displayFiles[0]);
		resolveFile(1, p.displayFiles[1]);
		this.refresh(true);
	}

	public final int
	setColorBits(int v)
	{
		// Shifted into the colour byte so writeByte can store it as it is; v = 0x42 gives
		// background 4 and foreground 2.
		this.colorBits = v << 8;
		return (v);
	}

	public final void
	setColorSelect(int index, int value)
	{
		// Only the low three bits are kept. The border colour is recomputed only when the changed
		// entry is the one in use.
		this.colorSelect[index] = (value & 0x07);
		if(this.colorIndex != index){
			return;
		}
		this.color = currentColor();
	}

	public final void
	writeByte(int a, int v)
	{
		if(this.bufferPos < 32){
			this.accessCount += this.accessPenalty;
		}
		this.vram[a] = v;
		this.lastByte = v;
		// Addresses with the same low nine bits share one colour entry.
		this.colorsB[a & 0x1ff] = this.colorBits;
	}

	public final void
	refresh(boolean full)
	{
		super.refresh(full);
		if(full){
			System.arraycopy(this.colorsInit, 0, this.colorsB, 0, 512);
		}
	}

	public final int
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
			this.vramPtr = 0x7e00;
			return cycles;
		}
		int limit;
		if(this.bufferPos == 32){
			this.bufferPos = 0;
		}
		if(this.holdEnabled){
			this.accessCount = 0;
			int h = this.shiftTimes[this.bufferPos];
			this.cycleCount += h;
			cycles += h;
			for(int i = this.bufferPos; i < 32; i++){
				// Operator precedence makes this (font row ^ invertMask) | cell colour, so
				// inversion touches only the pattern bits.
				this.lineBuffer[i] = this.lineColors[this.vramPtr & 0x1ff]
					| this.font[this.flipBase | (vram[this.vramPtr++] << 3) | rowInChar] ^ this.invertMask;
			}
			this.bufferPos = 32;
		}
		else{
			limit = this.cycleCount - this.nextLineCycle;
			limit = this.pixelMap[limit];
			while(this.bufferPos < limit){
				this.lineBuffer[this.bufferPos++] = this.lineColors[this.vramPtr & 0x1ff]
					| this.font[this.flipBase | (vram[this.vramPtr++] << 3) | rowInChar] ^ this.invertMask;
			}
			limit = this.cycleCount - this.nextLineCycle;
			limit -= cycles;
			// CPU accesses during the fetch replace the pattern of the columns being read, keeping their colors
			if(this.accessCount > 0){
				int c = this.font[this.flipBase | (this.lastByte << 3) | rowInChar] ^ this.invertMask;
				int t;
				do{
					if((t = this.pixelMapInv[limit]) < this.bufferPos){
						this.lineBuffer[t] = (this.lineBuffer[t] & (255 << 8)) | c;
					}
					limit += this.lineStride;
				}
				while((--this.accessCount) > 0);
			}
			if(this.bufferPos < 32){
				return cycles;
			}
		}
		if(this.lineIndex == 0){
			this.sink.setKeyState(1 << 3, 1);
		}
		int c;
		int k;
		int j;
		int pos = this.lineIndex << 8;
		for(int i = 0, offset = (pos >>> 3); i < 32; i++, offset++, pos += 8){
			// The cache compares colour and pattern together, so a colour change alone also
			// redraws the cell.
			if((j = lineBuffer[i]) != this.lineCache[offset]){
				c = currentPalette[(j >>> 8) & 0x07];
				k = currentPalette[(j >>> 12) & 0x07];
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
		this.vramPtr = 0x7e00 | ((this.lineIndex & 0x78) << 2);
		return cycles;
	}

	protected final String
	getScreenName(int n)
	{
		// Slot 0 takes entry 1 of SCREEN_NAMES and slot 1 takes entry 2.
		return (SCREEN_NAMES[n+1]);
	}

	final void
	updatePalette(int n)
	{
		super.updatePalette(n);
		// Palette slot 1 turns on per-cell colours; slot 0 uses the fixed colorsA.
		lineColors = (useAltColors = (n == 1)) ? colorsB : colorsA;
	}

	public final int
	setColorMode(int v)
	{
		// v is not checked; it must stay below 10 to index colorSelect.
		this.colorIndex = v;
		this.color = this.currentColor();
		return v;
	}

	public final int
	getBorderColor(boolean running)
	{
		// With per-cell colours the running border is the palette entry chosen through
		// colorSelect; otherwise the parent rule applies.
		return (useAltColors
			? ((running) ? currentPalette[colorSelect[colorIndex]] : altColor)
			: super.getBorderColor(running)
		);
	}

	final int
	currentColor()
	{
		return (useAltColors
			? currentPalette[colorSelect[colorIndex]]
			: super.currentColor()
		);
	}

	public final String
	getName()
	{
		return (useAltColors ? "Basic Station + BS-CA01" : super.getName());
	}

}
