/*
 * Keeps an active-low key matrix, where each row is a byte and a pressed key clears its bit, and
 * maps key table entries onto it. Entries below 0xFF00 hold a row in bits 8-15 and a bit mask in
 * bits 0-7, and press and release apply them directly. Higher codes go to hooks that subclasses
 * override. scanRows reads the rows chosen by setRowSelect, and tick drives an optional on/off
 * pulse on one chosen key.
 */
package hal8999.keyboard;

import app.t88.AbstractKeyboard;
import app.panel.MachineConfig;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

import java.util.Arrays;

public class KeyMatrix
extends AbstractKeyboard {

	// tables ------
	private int[] rowMatrix;
	//stateS ------
	private int pulseCounter, pulseRow, pulseMask;
	private int rowSelect;

	/**
	 * Kind 3 offers 5, 10 or 20 shots/sec, and kind 0 a list of cpm values; any other kind returns
	 * null.
	 */
	public static final ChoiceOption configFor(int kind) {
		ChoiceOption option = null;
		switch (kind) {
			case 3: option = new ChoiceOption(new int[] {5, 10, 20}
										, "", " shots/sec", -10); break;
			case 0: option = new ChoiceOption(new int[]
				{250, 300, 375, 500, 750, 1500, 3000}
					, "", " cpm", 500); break;
		}//switch
	return option;
	}//configFor

	//cnst
	public KeyMatrix(MachineConfig config) {
		super(config, Log.KEYMAP);
		rowMatrix = new int[4];
		loadTable(0, config.keyboardFiles[0]);
	}//cnst

	/**
	 * Unlike the public constructor this one loads no table, leaving that to the subclass after
	 * its own fields exist. It adds extraRows rows after the four standard ones.
	 */
	protected KeyMatrix(MachineConfig config, int extraRows, String mapFile, int defaultCode, int w, int h) {
		super(config, mapFile, defaultCode, w, h);
		rowMatrix = new int[4+extraRows];
	}//cnst

	public void resetState(boolean r) {
		super.resetState(r);
		// rowSelect 0xff leaves every row deselected, so scanRows returns 0xFF until setRowSelect
		// runs.
		rowSelect = 0xff;
		if (r) {
			// Only a full reset releases all keys by setting every bit.
			Arrays.fill(rowMatrix, 0xff);
			Log.info("HexKeyboard", "CLEAR");
		}//r
	}//resetState

	// accessS -----
	public final void setRowSelect(int portC) { rowSelect = portC>>>4; }

	// ANDs the selected rows, then folds in any other row sharing a pressed bit until stable
	public final int scanRows() {
		// Only the low three bits of rowSelect, for rows 0-2, are tested, and a 0 bit selects the
		// row. With only row 0 = 0xFE selected and row 1 = 0xFC, the shared bit 0 pulls row 1 in
		// and the result is 0xFC.
		int activeFlags = rowSelect, pattern = 0xFF;
		for (int i = 0; i < 3; i++) {
			if ((activeFlags&1) == 0) {
				pattern &= rowMatrix[i];
				while (true) {
					int current = pattern;
					if ((current|rowMatrix[0]) != 0xff)
						pattern &= rowMatrix[0];
					if ((pattern|rowMatrix[1]) != 0xff)
						pattern &= rowMatrix[1];
					if ((pattern|rowMatrix[2]) != 0xff)
						pattern &= rowMatrix[2];
				if (pattern == current) break;
				}//select_match
			}//f
			activeFlags >>>= 1;
		}//for
	return pattern;
	}//scanRows

	/**
	 * Index 4 exists only when the protected constructor was given extraRows of at least 1.
	 */
	public final int  getExtraRow() { return rowMatrix[4]; }

	// host ------

	public int  getStatus2() { return 0; }

	/**
	 * Row 3 takes no part in scanRows and is read here as a whole byte.
	 */
	public int readData() { return rowMatrix[3]; }

	// keyMatrix -------
	private void pressKey(int code) {
		int x = code>>>8,
			k = code&0xff;
		// With autoBlaster on, the pulse key is cleared only when no pulse is running, and the
		// countdown then starts; further down events during a pulse change nothing.
		if (autoBlaster&&x == pulseRow&&k == pulseMask) {
			if (pulseCounter == 0) {
				rowMatrix[x] &= ~k;
				pulseCounter = blastInterval;
			}//zero
		} else rowMatrix[x] &= ~k;
	}//pressKey

	private void release(int i) {
		int x = i>>>8, k = i&0xff;
		// Releasing the pulse key stops the pulse by zeroing the counter before its bit is set.
		if (autoBlaster&&x == pulseRow&&k == pulseMask) pulseCounter = 0;
		rowMatrix[x] |= k;
	}//release

	public void tick() {
		// Each time the counter reaches zero the pulse bit flips and the counter reloads, so a
		// held pulse key alternates between pressed and released every blastInterval ticks.
		if (pulseCounter > 0 && --pulseCounter <= 0) {
			rowMatrix[pulseRow] ^= pulseMask;
			pulseCounter += blastInterval;
		}//f
	}//tick

	public void setRate(int rate) {}

	protected final void setRepeat(int scan, int data) {
		// Shift binds tighter than &, so the mask is (1<<data)&0xff: data 0-7 gives one bit, and
		// 8-31 gives 0.
		pulseRow = scan; pulseMask = 1<<data&0xff;
	}//setRepeat

	protected final void defineKey(int index, int row, int data, int shift) {
		// Rows outside -2 to rowMatrix.length-1 and bits outside 0-7 are skipped silently, and
		// negative rows go to setKeyEntry. Row 2, bit 5 and shift 1 give 0x10220.
		if (row >= -2 && row < rowMatrix.length)
		if (row < 0) setKeyEntry(index, row, data, shift);
		else
			if (data >= 0 && data <= 7)
				keyTable[index] = (shift<<16)|row<<8|1<<data;
	}//defineKey

	protected void setKeyEntry(int i, int s, int m, int shift) {}

	public final boolean isEnabledAt(int i) {
		int l, key;
		// -1 marks an unmapped key. Any code from 0xFF00 up is a special key and is handed to
		// onKeyDown with the index, the whole entry and the code.
		if ((key=keyTable[i]) == -1) return false;
		if ((l = key&0xFFFF) < 0xFF00) { pressKey(l); return true; }
		return onKeyDown(i, key, l);
	}//isEnabledAt

	protected boolean onKeyDown(int i, int j, int l) { return false; }

	public final boolean isVisible(int i)  {
		int l, key;
		if ((key=keyTable[i]) == -1) return false;
		if ((l = key&0xFFFF) < 0xFF00) { release(l); return true; }
		return onKeyUp(l);
	}//isVisible

	protected boolean onKeyUp(int l) { return false; }

	public final void setDelay(long v) {
		int inter, code;
		// Only the low 24 bits of v form the entry, and its low 16 bits the code; onWideKeyDown
		// also gets the whole v.
		if ( ((code=(inter=(int)(v&0xFFFFFF))&0xFFFF)) < 0xFF00  )
			pressKey(code);
		else
			onWideKeyDown(v, inter, code);
	}//setDelay

	protected void onWideKeyDown(long v, int i, int code) {}

	public final void setDeadline(long v) {
		int inter, code;
		if ( ((code = (inter = (int)(v&0xFFFFFF))&0xFFFF)) < 0xFF00  )
			release(code);
		else
			onWideKeyUp(code);
	}//setDeadline

	protected void onWideKeyUp(int code) {}

	public final void clearBuffer() {
		// 0xFFFF01 carries code 0xFF01, so this sends a wide key-down for that code; the base hook
		// ignores it, and both keyboard subclasses set the SHIFT flag.
		setDelay(0xFFFF01L);
	}//clearBuffer

	// controlS ------
	protected final void clearTable() { setRepeat(0,0); }

	public boolean hasOption(int j) { return false; }

	protected final int toCode(int i) { return i; }

	public boolean isPaused() { return false; }

	public boolean isMuted() { return false; }

	public boolean setMuted(boolean k) { return false; }

	public String getPath() { return null; }

}//KeyMatrix
