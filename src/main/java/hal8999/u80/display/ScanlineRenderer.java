/*
 * Draws a 128-byte block of patternData as a two-colour bitmap of 32 rows, four bytes per row, one
 * row per clock call once enough cycles have built up, and ends each frame by passing the stored
 * border colour to sink. The constructor turns config.cpuClock into 33 cycle thresholds and a
 * frame-wrap amount. It then picks the memory window through setVramBank, loads a palette file,
 * and picks the border entry through setColorMode. clock walks scanline from 0 to 32 against those
 * thresholds and skips any byte whose value matches lineCache. setVramBank and setColorMode change
 * what later rows read and what later frame ends pass on.
 */
package hal8999.u80.display;

import hal8999.util.ChoiceOption;
import hal8999.util.Log;
import app.panel.MachineConfig;

import java.io.File;

/**
 * Fields such as frameBuffer, sink, fgColor, bgColor, color, currentPalette, altColor and palette
 * come from ScreenBase and are used here as they stand.
 */
public final class ScanlineRenderer extends ScreenBase {
	/**
	 * Index 0 gives eight window labels in the same order as vramBases, so entry n maps to
	 * vramBases[n]; index 1 gives two border labels that setColorMode turns into palette entries 0
	 * and 7. Any other index leaves option null, and null is returned.
	 */
	public static final ChoiceOption createDisplayOption(int index, int value) {
		ChoiceOption option = null;

		switch (index) {
			case 0:
				option = new ChoiceOption(
					new String[] {
						"VRAM : 8000-807F",
						"VRAM : 8080-80FF",
						"VRAM : 8100-817F",
						"VRAM : 8180-81FF",
						"VRAM : 8200-827F",
						"VRAM : 8280-82FF",
						"VRAM : 8300-837F",
						"VRAM : 8380-83FF"
					},
					0
				);
				break;
			case 1:
				option = new ChoiceOption(new String[] { "BORDER : Black", "BORDER : White" }, 0);
				break;
		}
		// Both options start at entry 0 before value is applied; the guard keeps select off the
		// null case for an unknown index.
		if (option != null)
			option.select(value);
		
		return option;
	}

	/**
	 * Timing values are in the same units as the cycles passed to clock and are scaled by 64
	 * through the shift. With cpuClock 1000000, 10.56 rounds up to 11, so lineOffset is 11 << 6 =
	 * 704.
	 */
	public ScanlineRenderer(MachineConfig config, int[] patternData) {
		// The colour array given to the base has one slot per palette entry; palette is read
		// before any field of this class is set.
		super(config, new int[palette.length], null);
		
		lineOffset = (int)Math.ceil((10.56 * config.cpuClock / 1000000.0)) << 6;
		
		// cyclesPerFrame is cpuClock times 64; divided by 15750 this gives the per-line float,
		// about 4063.49 for cpuClock 1000000.
		int cyclesPerFrame = config.cpuClock << 6;
		float cyclesPerLine = (float) cyclesPerFrame / 15750.0F;
		// Entry i is the counter value at which row i draws, six lines apart and rounded half up.
		// For cpuClock 1000000, entry 1 is 24381 and entry 2 is 48762.
		scanlineCycles = new int[33];

		for (int i = 0; i < 32; i++)
			scanlineCycles[i] = (int)(cyclesPerLine * i * 6F + 0.5);

		// Entry 32 follows the last drawn row, and reaching it makes clock take the frame-end
		// branch; for cpuClock 1000000 it is 192 lines' worth, 780190.
		scanlineCycles[32] = (int)(cyclesPerLine * 192F + 0.5);
		// 262 lines' worth, 1064635 for cpuClock 1000000. clock subtracts it at frame end, so the
		// counter drops to about 284445 below zero and row 0 waits until it climbs back.
		hsyncCycles = (int)(cyclesPerLine * 524F * 0.5 + 0.5);

		// clock reads this array at vramOffset plus 0 to 127 on every row, so it must hold at
		// least vramOffset + 128 entries for the selected bank.
		this.patternData = patternData;

		// This runs before lineCache exists, which works because setVramBank only sets vramOffset
		// and label and writes a log line.
		setVramBank(config.vramOption.selected);

		// Holds the last pattern drawn for each byte index of the window; clock skips a byte whose
		// value matches its cached entry.
		lineCache = new int[256];
		// Slot 0 is loaded into palette through loadFile; the returned File is not kept.
		resolveFile(0, config.displayFiles[0]);

		// setColorMode reads currentPalette at once and stores that entry in color, which clock
		// later passes on at each frame end.
		setColorMode(config.borderOption.selected);

		refresh(true);
	}

	/**
	 * Adds cycles to the counter and does at most one step per call. Below nextBreak it does
	 * nothing; at a row threshold it draws that row and arms the next threshold; at row 32 it ends
	 * the frame. If several thresholds have passed, later calls catch up one row each. It returns
	 * cycles, plus lineOffset when a row was drawn.
	 */
	public final int clock(int cycles) {
		cycleCounter += cycles;

		// nextBreak is 0 after construction, so the first call that leaves the counter at zero or
		// above draws row 0.
		if (cycleCounter < nextBreak)
			return cycles;

		// Rows 0 to 31 draw; scanline 32 means the whole frame is drawn and the counter has
		// reached scanlineCycles[32].
		if (scanline < 32) {
			final int y = scanline;

			// Only row 0 makes this call, once per frame, with the fixed arguments 64 and 6.
			if (y == 0) {
				sink.setKeyState(64, 6);
			}
			
			// find pixel for current scanline
			final int pixelIndex = (y << 8) * 6;
			
			// find pattern for current scanline
			final int vramLineOffsetStart = (y << 2);
			// Each row owns four consecutive bytes, so row y reads indices 4y to 4y+3; for y = 5
			// that is 20 to 23.
			final int vramLineOffsetEnd = vramLineOffsetStart + 4;
			
			// Colours are read once per row, so a colour change takes effect from the next row
			// drawn; bytes that match the cache keep the colours they were drawn with.
			final int onPixel = fgColor;
			final int offPixel = bgColor;
			
			// The row starts at y * 1536 because each row covers six lines of 256 pixels, so row 5
			// starts at 7680. The index walks along the row's top line, and each bit writes a
			// block down from it.
			int currentPixelIndex = pixelIndex;
			
			// The loop variable shadows the field of the same name: this.vramOffset is the window
			// base and the loop value is the byte index inside the window.
			for (int vramOffset = vramLineOffsetStart; vramOffset < vramLineOffsetEnd; vramOffset++) {
				// For bank 0, row 5, byte 2 this reads patternData[0x8000 + 22].
				final int pattern = patternData[this.vramOffset + vramOffset];
				
				// An unchanged byte keeps its old pixels, but the index still moves 64 pixels, or
				// 1344 after a row's fourth byte (64 plus five more lines of 256), so both
				// branches leave it at the same place.
				if (pattern == lineCache[vramOffset]) {
					currentPixelIndex += ((vramOffset & 3) != 3) ? 64 : 1344;
				} else {
					// Bits go from bit 7 down to bit 0, left to right. Each bit fills an 8-by-6
					// block at offsets 0 to 1280 in steps of 256 below the index, so four bytes of
					// 64 pixels span the 256-pixel line.
					int pixel = (pattern & 128) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;
					// Moving 8 pixels right starts the next bit's block on the same top line.
					currentPixelIndex += 8;

					// Bit 6 fills the second block; the blocks for bits 5 down to 1 follow the
					// same pattern.
					pixel = (pattern & 64) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;
					currentPixelIndex += 8;

					pixel = (pattern & 32) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;
					currentPixelIndex += 8;

					pixel = (pattern & 16) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;
					currentPixelIndex += 8;

					pixel = (pattern & 8) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;
					currentPixelIndex += 8;

					pixel = (pattern & 4) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;
					currentPixelIndex += 8;

					pixel = (pattern & 2) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;
					currentPixelIndex += 8;

					// Bit 0 fills the last block, and no 8-pixel step follows because the final
					// advance depends on where the byte sits in the row.
					pixel = (pattern & 1) == 0 ? offPixel : onPixel;

					frameBuffer[currentPixelIndex + 1280] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1280] = pixel;
					frameBuffer[currentPixelIndex + 1024] = pixel;
					frameBuffer[currentPixelIndex + 7 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 6 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 5 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 4 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 3 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 2 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 1 + 1024] = pixel;
					frameBuffer[currentPixelIndex + 768] = pixel;
					frameBuffer[currentPixelIndex + 7 + 768] = pixel;
					frameBuffer[currentPixelIndex + 6 + 768] = pixel;
					frameBuffer[currentPixelIndex + 5 + 768] = pixel;
					frameBuffer[currentPixelIndex + 4 + 768] = pixel;
					frameBuffer[currentPixelIndex + 3 + 768] = pixel;
					frameBuffer[currentPixelIndex + 2 + 768] = pixel;
					frameBuffer[currentPixelIndex + 1 + 768] = pixel;
					frameBuffer[currentPixelIndex + 512] = pixel;
					frameBuffer[currentPixelIndex + 7 + 512] = pixel;
					frameBuffer[currentPixelIndex + 6 + 512] = pixel;
					frameBuffer[currentPixelIndex + 5 + 512] = pixel;
					frameBuffer[currentPixelIndex + 4 + 512] = pixel;
					frameBuffer[currentPixelIndex + 3 + 512] = pixel;
					frameBuffer[currentPixelIndex + 2 + 512] = pixel;
					frameBuffer[currentPixelIndex + 1 + 512] = pixel;
					frameBuffer[currentPixelIndex + 256] = pixel;
					frameBuffer[currentPixelIndex + 7 + 256] = pixel;
					frameBuffer[currentPixelIndex + 6 + 256] = pixel;
					frameBuffer[currentPixelIndex + 5 + 256] = pixel;
					frameBuffer[currentPixelIndex + 4 + 256] = pixel;
					frameBuffer[currentPixelIndex + 3 + 256] = pixel;
					frameBuffer[currentPixelIndex + 2 + 256] = pixel;
					frameBuffer[currentPixelIndex + 1 + 256] = pixel;
					frameBuffer[currentPixelIndex + 7] = pixel;
					frameBuffer[currentPixelIndex + 6] = pixel;
					frameBuffer[currentPixelIndex + 5] = pixel;
					frameBuffer[currentPixelIndex + 4] = pixel;
					frameBuffer[currentPixelIndex + 3] = pixel;
					frameBuffer[currentPixelIndex + 2] = pixel;
					frameBuffer[currentPixelIndex + 1] = pixel;
					frameBuffer[currentPixelIndex] = pixel;

					// x is the left pixel of this byte's 64-pixel span (0, 64, 128 or 192) and h
					// is the top line of its row; byte 22 gives x = 128 and h = 30.
					final int x = (vramOffset & 3) << 6;
					final int h = (vramOffset >>> 2) * 6;

					// Only redrawn bytes reach this call, one call per changed byte.
					sink.setJoystick(x, h);

					// Caching after drawing means the same value is skipped on later frames until
					// patternData changes at that index.
					lineCache[vramOffset] = pattern;

					// After bit 0 the index moves 8 more, or 1288 at the fourth byte, which is 64
					// or 1344 in all, the same as the skip branch.
					currentPixelIndex += ((vramOffset & 3) != 3) ? 8 : 1288;
				}
			}
			
			// The pre-increment moves to the next row before its threshold is read; after row 31
			// this reads entry 32, the last one in the array.
			nextBreak = scanlineCycles[++scanline];

			// lineOffset is added only on calls that drew a row.
			return cycles + lineOffset;
		}

		// Frame end passes color, the value stored by setColorMode, not a fresh palette read.
		sink.setMode(color);

		// advance VScan
		nextBreak = 0;
		// With nextBreak 0 and scanline 0, row 0 draws as soon as the counter climbs back to zero.
		scanline = 0;
		// Subtracting instead of zeroing keeps any overshoot past the last threshold, so over many
		// frames each frame takes exactly hsyncCycles of counter progress.
		cycleCounter -= hsyncCycles;

		return cycles;
	}

	/**
	 * The constructor calls this for slot 0; the result is whatever loadFile returns.
	 */
	public final File resolveFile(int slot, File file) {
		return loadFile(slot, file, palette);
	}

	/**
	 * Mode 0 selects palette entry 0 and any other value selects entry 7, so values above 1 act
	 * like 1. color is a copy of that entry taken now, so a later change to currentPalette reaches
	 * color only when this runs again. The mode is returned unchanged.
	 */
	public final int setColorMode(int mode) {
		borderIndex = mode == 0 ? 0 : 7;
		color = currentColor();
		return mode;
	}

	/**
	 * While running, the border is read fresh from currentPalette, so it can differ from the
	 * stored color; otherwise altColor is returned.
	 */
	public final int getBorderColor(boolean running) {
		if (running) {
			return currentColor();
		} else {
			return altColor;
		}
	}

	/**
	 * Reads the live border entry; borderIndex is only ever set to 0 or 7 here.
	 */
	final int currentColor() {
		return currentPalette[borderIndex];
	}

	/**
	 * bank must be 0 to 7; any other value throws ArrayIndexOutOfBoundsException before anything
	 * changes. Bank 2 sets the base to 0x8100 and logs the range up to 0x817F, 128 bytes, which
	 * matches the 32 rows of 4 bytes that clock reads.
	 */
	public final int setVramBank(int bank) {
		vramOffset = vramBases[bank];
		
		Log.info("VRAM", new StringBuffer("0x").append(Log.hex(vramOffset, 2)).append("-0x").append(Log.hex(vramOffset + 127, 2)).toString());

		// label is rebuilt on every bank change and is what getName returns.
		label = new StringBuffer("TV-Interface[").append(Log.hex(vramOffset, 2)).append("]").toString();
		
		return bank;
	}

	public final String getName() {
		return label;
	}

	/**
	 * Read by clock at vramOffset plus 0 to 127.
	 */
	private int[] patternData;

	/**
	 * Base of the 128-byte window; always one of vramBases.
	 */
	private int vramOffset;
	/**
	 * 0 or 7, set by setColorMode and used to index currentPalette.
	 */
	private int borderIndex;
	/**
	 * Cycles gathered since the last frame wrap; it goes negative right after the wrap.
	 */
	private int cycleCounter;
	/**
	 * Next row to draw, from 0 to 32; 32 means the frame-end branch is due.
	 */
	private int scanline;
	/**
	 * Counter value that must be reached before clock does its next step.
	 */
	private int nextBreak;

	private String label;

	/**
	 * Extra amount that clock adds to its return value for each drawn row.
	 */
	private final int lineOffset;
	/**
	 * Amount taken off the counter at each frame end, which sets the frame length.
	 */
	private final int hsyncCycles;
	/**
	 * Thirty-three thresholds: rows 0 to 31, then the frame end.
	 */
	private final int[] scanlineCycles;

	/**
	 * Window bases 128 apart, in the same order as the option labels built by createDisplayOption.
	 */
	private static final int[] vramBases = { 0x8000, 0x8080, 0x8100, 0x8180, 0x8200, 0x8280, 0x8300, 0x8380 };
}
