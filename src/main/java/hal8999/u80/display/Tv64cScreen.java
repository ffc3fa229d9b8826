/*
 * Draws a 1024-byte bitmap of 16 bytes per line and 64 lines into a 256 × 192 frame. clock redraws
 * one line whenever the scaled cycle count reaches its time, skips bytes unchanged since the last
 * draw, and returns extra cycles for each line drawn. setVramBank picks the 1 KB window and one of
 * two colour sets. setColorMode picks the colour of pixel value 3 and of the border, and
 * setPalette derives both from the loaded palette.
 */
package hal8999.u80.display;

import app.panel.MachineConfig;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

import java.io.File;

public final
class Tv64cScreen extends ScreenBase
{
	/**
	 * Indexed by an option value 0–7: each pair of values shares a window, and the low bit picks
	 * the colour set, so 5 gives 0xe800 with set 1.
	 */
	private static final int[]
	VRAM_BANK_OFFSETS =
	{0xe000, 0xe000, 0xe400, 0xe400, 0xe800, 0xe800, 0xec00, 0xec00,};

	public static final ChoiceOption
	createOption(int n, int v)
	{
		ChoiceOption choice = null;
		switch(n){
		case 0:
			choice = new ChoiceOption(new String[]{
				"VRAM : E000-E3FF (MCY+W/B)",
				"VRAM : E000-E3FF (GRB+W/B)",
				"VRAM : E400-E7FF (MCY+W/B)",
				"VRAM : E400-E7FF (GRB+W/B)",
				"VRAM : E800-EBFF (MCY+W/B)",
				"VRAM : E800-EBFF (GRB+W/B)",
				"VRAM : EC00-EFFF (MCY+W/B)",
				"VRAM : EC00-EFFF (GRB+W/B)",
			}, 1);
			break;
		case 1:
			choice = new ChoiceOption(new String[]{
				"4th/BORDER : Black",
				"4th/BORDER : White",
			}, 1);
			break;
		}
		if(choice != null){
			choice.select(v);
		}
		return choice;
	}

	private int[]
	vram;

	private int[][]
	bankColors;

	private int[]
	borderColors;

	private int
	vramBank;

	private int
	vramBase;

	private int
	colorMode;

	private int
	borderIndex;

	private int
	cycleCount;

	private int
	lineIndex;

	private int
	nextLineCycle;

	private String
	screenName;

	private final int
	lineCycles;

	private final int
	frameCycles;

	private final int[]
	lineTimes;

	public
	Tv64cScreen(MachineConfig p, int[] vram)
	{
		super(p, new int[palette.length], null);
		// Extra scaled cycles returned per drawn line: cpuClock × 10.56 / 1,000,000, rounded up
		// and shifted by 6 to match k.
		this.lineCycles = (int)(Math.ceil((p.cpuClock * 10.56) / 1E06)) << 6;
		this.lineTimes = new int[65];
		float k = (p.cpuClock << 6);
		float kk = k / 15750;
		for(int i = 0; i < 64; i++){
			// Each drawn line spans three line lengths, one for each frame row a pixel covers.
			// Entry 64 marks where drawing stops.
			this.lineTimes[i] = (int)(kk * i * 3 + 0.5);
		}
		this.lineTimes[64] = (int)(kk * 64 * 3 + 0.5);
		this.frameCycles = (int)(kk * 262 * 2 + 0.5);
		this.vram = vram;
		// setVramBank runs before resolveFile and setColorMode after it, so the first setPalette
		// sees colorMode 0.
		this.setVramBank(p.vramOption.selected);
		this.lineCache = new int[1024];
		resolveFile(0, p.displayFiles[0]);
		this.setColorMode(p.borderOption.selected);
		this.refresh(true);
	}

	public final int
	clock(int cycles)
	{
		this.cycleCount += cycles;
		if(this.cycleCount >= this.nextLineCycle){
			if(this.lineIndex >= 64){
				this.sink.setMode(this.color);
				this.nextLineCycle = 0;
				this.lineIndex = 0;
				this.cycleCount -= this.frameCycles;
				return cycles;
			}
			else if(this.lineIndex == 0){
				this.sink.setKeyState((1 << 6), 3);
			}
			// offset0 starts at the first of this line's three frame rows: lineIndex × 768.
			int offset0 = (this.lineIndex << 8) * 3;
			int si0 = (this.lineIndex << 4);
			int si1 = si0 + 16;
			int[] colors;
			(colors = this.bankColors[this.vramBank])[3] = this.borderColors[this.colorMode];
			loop_a:
			for(int i = si0; i < si1; i++){
				int c;
				if((c = this.vram[this.vramBase + i]) == this.lineCache[i]){
					// Skipping an unchanged byte passes its 16 dots; after the last byte of a row
					// the jump is 16 × 33 = 528, which lands on the next band.
					offset0 += ((i & ((1 << 4) - 1)) != ((1 << 4) - 1)) ? (1 << 4) : (1 << 4) * 33;
					continue loop_a;
				}
				// each byte holds four 2-bit pixels, each drawn 4 dots wide and 3 lines high
				int px = colors[(c >>> 6) & ((1 << 2) - 1)];
				this.frameBuffer[offset0] = this.frameBuffer[offset0 + 1] = this.frameBuffer[offset0 + 2] = this.frameBuffer[offset0 + 3] = px;
				this.frameBuffer[offset0 + 256] = this.frameBuffer[offset0 + 257] = this.frameBuffer[offset0 + 258] = this.frameBuffer[offset0 + 259] = px;
				this.frameBuffer[offset0 + 512] = this.frameBuffer[offset0 + 513] = this.frameBuffer[offset0 + 514] = this.frameBuffer[offset0 + 515] = px;
				offset0 += 4;
				px = colors[(c >>> 4) & ((1 << 2) - 1)];
				this.frameBuffer[offset0] = this.frameBuffer[offset0 + 1] = this.frameBuffer[offset0 + 2] = this.frameBuffer[offset0 + 3] = px;
				this.frameBuffer[offset0 + 256] = this.frameBuffer[offset0 + 257] = this.frameBuffer[offset0 + 258] = this.frameBuffer[offset0 + 259] = px;
				this.frameBuffer[offset0 + 512] = this.frameBuffer[offset0 + 513] = this.frameBuffer[offset0 + 514] = this.frameBuffer[offset0 + 515] = px;
				offset0 += 4;
				px = colors[(c >>> 2) & ((1 << 2) - 1)];
				this.frameBuffer[offset0] = this.frameBuffer[offset0 + 1] = this.frameBuffer[offset0 + 2] = this.frameBuffer[offset0 + 3] = px;
				this.frameBuffer[offset0 + 256] = this.frameBuffer[offset0 + 257] = this.frameBuffer[offset0 + 258] = this.frameBuffer[offset0 + 259] = px;
				this.frameBuffer[offset0 + 512] = this.frameBuffer[offset0 + 513] = this.frameBuffer[offset0 + 514] = this.frameBuffer[offset0 + 515] = px;
				offset0 += 4;
				px = colors[c & ((1 << 2) - 1)];
				this.frameBuffer[offset0] = this.frameBuffer[offset0 + 1] = this.frameBuffer[offset0 + 2] = this.frameBuffer[offset0 + 3] = px;
				this.frameBuffer[offset0 + 256] = this.frameBuffer[offset0 + 257] = this.frameBuffer[offset0 + 258] = this.frameBuffer[offset0 + 259] = px;
				this.frameBuffer[offset0 + 512] = this.frameBuffer[offset0 + 513] = this.frameBuffer[offset0 + 514] = this.frameBuffer[offset0 + 515] = px;
				// Reports the byte's dot x (column × 16) and frame row (row × 3) to the sink.
				this.sink.setJoystick(((i & ((1 << 4) - 1)) << 4), (i >>> 4) * 3);
				this.lineCache[i] = c;
				offset0 += ((i & ((1 << 4) - 1)) != ((1 << 4) - 1)) ? 4 : 4 + 512;
			}
			this.nextLineCycle = this.lineTimes[++this.lineIndex];
			// Only a line that is drawn adds lineCycles to the returned count.
			return cycles + this.lineCycles;
		}
		return cycles;
	}

	public final File
	resolveFile(int n, File f)
	{
		return loadFile(n, f, this.palette);
	}

	protected final void
	setPalette(int n, int[] i)
	{
		// Only palette slot 0 feeds the colour sets.
		if(n == 1){
			return;
		}
		if(this.bankColors == null){
			this.bankColors = new int[2][4];
			this.borderColors = new int[2];
		}
		// Border colours take palette entries 0 and 7. For pixel values 0–2, set 0 takes entries
		// 5, 3, 6 and set 1 takes entries 2, 4, 1.
		this.borderColors[0] = i[0];
		this.borderColors[1] = i[7];
		this.bankColors[0][0] = i[5];
		this.bankColors[0][1] = i[3];
		this.bankColors[0][2] = i[6];
		this.bankColors[0][3] = i[this.colorMode];
		this.bankColors[1][0] = i[2];
		this.bankColors[1][1] = i[4];
		this.bankColors[1][2] = i[1];
		this.bankColors[1][3] = i[this.colorMode];
	}

	public final int
	setColorMode(int v)
	{
		// v picks palette entry 0 or 7 for the border, and through borderColors the colour of
		// pixel value 3; only 0 and 1 fit borderColors.
		this.borderIndex = (v == 0) ? 0 : 7;
		this.color = currentColor();
		return this.colorMode = v;
	}

	public final int
	getBorderColor(boolean running)
	{
		return (running) ? this.currentColor() : altColor;
	}

	final int
	currentColor()
	{
		return this.currentPalette[this.borderIndex];
	}

	public final int
	setVramBank(int v)
	{
		// v must be 0–7 to index VRAM_BANK_OFFSETS.
		this.vramBank = (v & 1);
		this.vramBase = VRAM_BANK_OFFSETS[v];
		Log.info("VRAM", ("0x" + Log.hex(this.vramBase, 2) + "-0x" + Log.hex(this.vramBase + 1023, 2)));
		// Stored for getName, with the window start in hex.
		this.screenName = ("TV-64C[" + Log.hex(this.vramBase, 2) + "]");
		return v;
	}

	public final String
	getName()
	{
		return this.screenName;
	}

}
