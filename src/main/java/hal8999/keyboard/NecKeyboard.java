/*
 * Turns key table entries into character bytes for a host using the PPI group B handshake, on top
 * of a four-row KeyMatrix. A character key picks one of four packed bytes by its SHIFT and KANA
 * flags. Lock mode sends the byte to the inherited buffer; otherwise it is posted at once.
 * getStatus2 takes buffered bytes one at a time, paced by tick and repeatDelay, and readData
 * returns the byte and marks it read. setHostState must run before getStatus2, or before a
 * character key outside lock mode.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import hal8999.ppi.PpiController;
import app.panel.MachineConfig;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

import java.util.Arrays;

public final class NecKeyboard extends KeyMatrix {

	private static final String MAP = Log.KEYMAP;

	/**
	 * Only SHIFT and KANA(Symbol) are offered; slots 1 and 2 have no label and the value -1.
	 */
	public static final ChoiceOption getLockItems() {
		return new ChoiceOption(new String[]
		 {"SHIFT Lock", null
		, null, "KANA(Symbol) Lock"}
		,new int[] {0, -1, -1, 3}
		,255);
	}//getLockItems

	// tableS ------
	private int[] charCodes;
	private int lastKey;
	/**
	 * Index 0 is SHIFT, 2 KANA and 3 KANA(Symbol); index 1 is never set.
	 */
	private boolean pressed[];
	/**
	 * Flipped by hasOption, and counts like a held modifier when a byte is picked.
	 */
	private boolean latched[];
	// stateS ------
	private PpiController hostState;
	private int status, data;
	private boolean lockMode;
	/**
	 * repeatState 1 means show, 2 means gap, and 0 or less means ready for the next buffered byte;
	 * repeatCounter counts the ticks left.
	 */
	private int repeatDelay, repeatCounter, repeatState;

	//cnst
	public NecKeyboard(MachineConfig nc) {
		// No extra rows, so rowMatrix has four entries.
		super(nc, 0, MAP, 10, 0xC0, 0xA0);
		charCodes = new int[256 * 4];
		lastKey = 0;
		pressed = new boolean[4];
		latched = new boolean[4];
		loadTable(0, nc.keyboardFiles[0]);
	}//cnst

	//host

	public final void setHostState(PpiController hs) { hostState = hs; }

	public final void resetState(boolean r) {
		super.resetState(r);
		repeatCounter = repeatState = data = 0;
		// 4 is the idle status; a posted byte clears it to 0 until readData runs.
		status = 4;
		if (r) {
			Arrays.fill(pressed, false);
			Log.info("KBR-014(NEC)", "CLEAR");
		}//r
		lastKey = 0;
	}//resetState

	private void updateHostStatus(int code) {
		data = code;
		status = 0;
		PpiController ppi = hostState;
		// The group B strobe fires when shadowControl bit 2 is set and bit 2 of the chip's
		// getDepth value is clear. It latches getHeight into portBValue and sets bits 0 and 1; bit
		// 1 then stops getStatus2 from starting a new byte.
		if (ppi.groupBMode != 0) {
		EmulatorControl chip = ppi.chip;
		int port = chip.getDepth(),
			change = port ^ppi.shadowControl;
			if (((change & 0b100) != 0)
			&&  ((port & 0b100) != 4)) {
				port = chip.getHeight();
				ppi.portBValue = port;
				ppi.shadowControl |= 0b11;
		}//f
		}//group2
	}//updateHostStatus

	public final int getStatus2() {
		// A new byte starts only when shadowControl bit 1 is clear, no show or gap phase is
		// running and the buffer has data. It stays buffered until tick consumes it, and a zero
		// byte runs the timing without being posted.
		if ((hostState.shadowControl & 0b10) == 0
		&&  (repeatState <= 0) && !buffer.isEmpty() ) {
			int code = buffer.peek();
			repeatCounter = repeatDelay;
			repeatState = 0b1;
			if (code != 0) {
				lastKey = code;
				updateHostStatus(code);
			}//f
		}//f
		return status;
	}//getStatus2

	/**
	 * Overrides KeyMatrix.readData, so the host reads the posted byte instead of row 3.
	 */
	public final int readData() {
		status = 4;
		return data;
	}//readData

	// keyMatrix ------
	protected final void setKeyEntry(int i, int code, int data, int shift) {
		// Row -2 makes the modifier code 0xFF00+data+1; row -1 makes a character entry 0xFF00 and
		// keeps its packed bytes in charCodes.
		if (code != -1) keyTable[i] = 0xff00 | shift<<16 | data+1;
		else {
			keyTable[i] = 0xff00 | shift<<16;
			charCodes[i] = data;
		}//f(-1)
	}//setKeyEntry

	private void dispatchScan(int modeS, int shiftS) {
		// KANA(Symbol), or KANA with SHIFT, picks bits 24-31; KANA alone picks 16-23, SHIFT alone
		// 8-15, and no modifier 0-7. For 0xB1A14161 that gives 0x61, 0x41 with SHIFT and 0xA1 with
		// KANA.
		int data = ( !pressed[3]&&!latched[3] )
		? ( (!pressed[2]&&!latched[2]) )
			? ((!pressed[0]&&!latched[0]) )
				? shiftS&0xFF
				: shiftS >>> 8&0xFF
			: ((!pressed[0]&&!latched[0]))
				? shiftS >>> 16&0xFF
				: shiftS >>> 24
		: shiftS >>> 24;
	if (lockMode) {
		if (pressed[0]||latched[0]) {
			// In lock mode with SHIFT, a shift field above 31 (bits 16 and up of modeS) pushes the
			// chosen byte, otherwise the plain byte, and state is reset to 0.
			if (modeS>>>16 > 31) { pushByte(data); }
			else pushByte(shiftS&0xFF);
			state = 0;
		}//k[0]
		else handleKey(modeS, data);
	} else {
		// Outside lock mode the byte is posted only when it changes; key-up clears lastKey so
		// repeated presses post again.
		int k = data, p = lastKey;
		lastKey = data;
		if (p != k) updateHostStatus(lastKey);
	}//f(!lockMode)
	}//dispatchScan

	protected final boolean onKeyDown(int i, int j, int code) {
		switch (code) {
			case 0xFF00:
				dispatchScan(j, charCodes[i]);
				return true;
			case 0xFF01: //SHIFT
			case 0xFF03: //KANA
			case 0xFF04: //KANA(Symbol)
				pressed[(code&0x7)-1] = true;
				return true;
			// 0xFF03 sets KANA and 0xFF02 clears it on key-down, and neither does anything on
			// key-up, so KANA stays on between the two presses.
			case 0xFF02:
				pressed[2] = false;
				return true;
		}//switch
		return false;
	}//onKeyDown

	protected final boolean onKeyUp(int code) {
		switch (code) {
			case 0xFF00:
				if (lockMode) return true;
				lastKey = 0;
				return true;
			case 0xFF04:
			case 0xFF01:
				pressed[(code&0x7)-1] = false;
				return true;
			case 0xFF03:
			case 0xFF02: return true;
		}//switch
		return false;
	}//onKeyUp

	protected final void onWideKeyDown(long v, int i, int code) {
		switch (code) {
			case 0xFF00:
				// Bits 24 and up of v hold the packed bytes, and i (the low 24 bits) carries the
				// shift field.
				dispatchScan(i, (int)(v >>> 24));
				break;
			case 0xFF04:
			case 0xFF01: //SHIFT
			case 0xFF03: //KANA
				pressed[(code&0x7)-1] = true;
				break;
			case 0xFF02:
				pressed[2] = false;
				break;
		}//switch
	}//onWideKeyDown
	protected final void onWideKeyUp(int code) {
		switch (code) {
			case 0xFF00:
				if (lockMode) break;
				lastKey = 0;
				break;
			case 0xFF04:
			case 0xFF01:
				pressed[(code&0x7)-1] = false;
				break;
			case 0xFF03:
			case 0xFF02: break;
		}//switch
	}//onWideKeyUp

	public final boolean hasOption(int slot) {
		// Flips latched[slot] (slot 0-3) and returns the new value.
		return latched[slot] = !latched[slot];
	}//hasOption

	public final void tick() {
		// The show phase ends by consuming the buffered byte and starting an equal gap; after the
		// gap the next byte may start. super.tick still drives the matrix pulse.
		if ((repeatCounter > 0) && --repeatCounter <= 0)
		switch (repeatState) {
			case 1:
				lastKey = 0;
				buffer.consume();
				repeatCounter = repeatDelay;
				repeatState = 0b10;
				break;
			case 2:
				repeatState = 0;
				break;
		}//state, f(count>0)
		super.tick();
	} //tick

	public final boolean isPaused() {
		return lockMode = !lockMode;
	}//isPaused

	/**
	 * Each phase lasts 18000/rate ticks, so 300 gives 60; a rate of 0 throws ArithmeticException.
	 */
	public final void setRate(int rate) { repeatDelay = 300*60/rate; }

}//NecKeyboard
