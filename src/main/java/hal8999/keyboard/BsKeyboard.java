/*
 * Turns key table entries into character bytes for a host that reads them through a status and
 * data handshake, on top of the KeyMatrix row matrix. A character key picks one of four packed
 * bytes from the SHIFT and KANA flags. In lock mode that byte goes to the inherited key buffer;
 * otherwise it is posted straight to the host through lastKey. pollStatus takes buffered bytes one
 * at a time, tick paces them with repeatDelay, and consumeData marks the byte as read.
 * setHostState must run before pollStatus, or before a character key outside lock mode, since both
 * dereference hostState.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import hal8999.ppi.PpiController;
import app.panel.MachineConfig;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

import java.util.Arrays;

public final class BsKeyboard
extends KeyMatrix {

	private static final String MAP = Log.KEYMAP;

	/**
	 * Slot 1 has no label and the value -1, so only SHIFT, KANA and KANA(Symbol) are offered;
	 * their values 0, 2 and 3 equal the pressed and latched indices of those modifiers.
	 */
	public static final ChoiceOption getLockItems() {
		return new ChoiceOption(new String[]
		 {"SHIFT Lock", null
		, "KANA Lock", "KANA(Symbol) Lock"}
		,new int[] {0, -1, 2, 3}
		,255);
	}//getLockItems

	//tables ---
	private int[] charCodes;
	private int lastKey;
	/**
	 * Indexed by modifier code minus 0xFF01: 0 is SHIFT, 1 the 0xFF02 key, 2 KANA and 3
	 * KANA(Symbol); set on key-down and cleared on key-up.
	 */
	private boolean pressed[];
	/**
	 * Uses the same indices, flipped by hasOption; a latched flag counts like a held key when
	 * dispatchScan picks a byte.
	 */
	private boolean latched[] ;
	//ctrlS -----
	private boolean asciiMode;
	private boolean lockMode;
	private PpiController hostState;
	private int status, data;
	/**
	 * repeatState 1 means a byte is being shown, 2 means a gap after it, and 0 or less means ready
	 * for the next buffered byte; repeatCounter counts the ticks left in the current state.
	 */
	private int repeatDelay, repeatCounter, repeatState;

	//cnst
	public BsKeyboard(MachineConfig nc) {
		// One extra matrix row gives rowMatrix five entries, so getExtraRow can read index 4.
		super(nc, 1, MAP, 10, 0x100, 0x80);
		charCodes = new int[256 * 4];
		lastKey = 0;
		pressed = new boolean[4];
		latched = new boolean[4];
		loadTable(0, nc.keyboardFiles[0]);
	}//cnst

	//host -------

	public final void setHostState(PpiController ppi) { hostState = ppi; }

	public final void resetState(boolean r) {
		super.resetState(r);
		repeatCounter = repeatState = data = 0;
		// 0b10_000 is the idle status; updateHostStatus clears it to 0 when a byte is posted, and
		// consumeData restores it.
		status = 0b10_000;
		if (r) {
			// Only a full reset drops held modifiers; latched locks, lock mode and ASCII mode are
			// kept.
			Arrays.fill(pressed, false);
			Log.info("BS-Keyboard", "CLEAR");
		}//f
		lastKey = 0;
	}//reset

	private void updateHostStatus(int code) {
		data = code;
		status = 0;
		PpiController ppi = hostState;
		// The strobe is handled only when group A is in a non-zero mode. It fires when
		// shadowControl bit 4 is set and bit 4 of the chip's getDepth value is clear. It then
		// latches getWidth into portAValue and sets bits 3 and 5; bit 5 then holds off pollStatus.
		if (ppi.groupAMode != 0) {
		EmulatorControl chip = ppi.chip;
		int port = chip.getDepth(),
			change = port ^ppi.shadowControl;
			if (((change & 0b1_0000) != 0)
			&&  ((port & 0b1_0000) != 16)) {
				port = chip.getWidth();
				ppi.portAValue = port;
				ppi.shadowControl |= 0b101_000;
		}//f
		}//group1
	}//updateHostStatus

	public final int pollStatus() {
		// A new byte starts only when shadowControl bit 5 is clear, no show or gap phase is
		// running and the buffer has data. The byte stays in the buffer until tick consumes it,
		// and a zero byte runs the timing but is never posted.
		if ((hostState.shadowControl&0b10_0000) == 0)
		if (repeatState <= 0 && !buffer.isEmpty()) {
			int code = buffer.peek();
			repeatCounter = repeatDelay;
			repeatState = 0b001;
			if (code != 0) {
				lastKey = code;
				updateHostStatus(code);
			}//f
		}//f
		return status;
	}//pollStatus

	public final int consumeData() {
		status = 0b10_000;
		return data;
	}//consumeData

	//keyboard
	@Override
	protected final void setKeyEntry(int i, int code, int data, int shift) {
		// Only rows -2 and -1 reach here from defineKey. For -2 the entry becomes the modifier
		// code 0xFF00+data+1, so data 0 gives 0xFF01 (SHIFT). For -1 it becomes 0xFF00, and data
		// is kept in charCodes as the key's packed byte set.
		if (code != -1) keyTable[i] = 0xff00 | shift<<16 | data+1;
		else {
			keyTable[i] = 0xff00 | shift<<16;
			charCodes[i] = data;
		}//f
	}//setKeyEntry


	private void dispatchScan(int i, int code) {
	// KANA(Symbol), or KANA with SHIFT, gives bits 24-31; KANA alone gives bits 16-23, SHIFT alone
	// bits 8-15, and no modifier bits 0-7. For code 0xB1A14161 that is 0x61 plain, 0x41 with SHIFT
	// and 0xA1 with KANA; the 0xFF02 flag plays no part.
	int data = ( !pressed[3]&&!latched[3] )
		? (!pressed[2]&&!latched[2] )
			? (!pressed[0]&&!latched[0])
				? (code)&0xFF
				: (code>>>8)&0xFF
			: (!pressed[0]&&!latched[0])
				? (code>>>16)&0xFF
				: (code>>>24)
		: (code>>>24);
	if (lockMode) {
		if (pressed[0]||latched[0]) {
			// In lock mode with SHIFT, a value above 31 in bits 16 and up of i pushes the chosen
			// byte, otherwise the plain byte, and the inherited state is reset to 0.
			if ((i>>>16) > 31) { pushByte(data); }
			else pushByte(code&0xFF);
			state = 0;
		}//k[0]
		else handleKey(i, data);
	} else {
		// Outside lock mode a byte is posted only when it differs from lastKey, so a held key
		// posts once; key-up clears lastKey so the next press posts again.
		int p = lastKey;
		lastKey = data;
		if (p != data) updateHostStatus(lastKey);
	}//f(!lockMode)
	}//dispatchScan


	protected final int mapChar(int data) {
		return (asciiMode)
			? ( ((data>=0x60&&data <= 0x7a)
			? data^0x20 : (data >= 0x40 && data <= 0x5a)
				? data|0x80 : data) ) : data;
	}//mapChar

	protected final boolean onKeyDown(int i, int j, int code) {
		switch (code) {
			case 0xFF00:
				dispatchScan(j, charCodes[i]);
				return true;
			case 0xFF01: //SHIFT
			case 0xFF02:
			case 0xFF03: //KANA
			case 0xFF04: //KANA(Symbol)
				// (code&7)-1 maps 0xFF01-0xFF04 onto pressed indices 0-3.
				pressed[(code&0x7)-1] = true;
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
			case 0xFF01:
			case 0xFF02:
			case 0xFF04:
			case 0xFF03:
				pressed[(code&0x7)-1] = false;
				return true;
		}//switch
		return false;
	}//onKeyUp

	protected final void onWideKeyDown(long v, int i, int code) {
		switch (code) {
			case 0xFF00:
				// The packed byte set comes from bits 24 and up of v, and i (the low 24 bits)
				// carries the shift field that lock mode tests.
				dispatchScan(i, (int)(v >>> 24));
				break;
			case 0xFF01: //SHIFT
			case 0xFF02:
			case 0xFF03: //KANA
			case 0xFF04: //KANA(Symbol)
				pressed[(code&0x7)-1] = true;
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
			case 0xFF02:
			case 0xFF03:
				pressed[(code&0x7)-1] = false;
				break;
		}//switch
	}//onWideKeyUp

	public final boolean hasOption(int slot) {
		// Flips latched[slot] and returns the new state; slot must be 0-3.
		return latched[slot] = !latched[slot];
	}//hasOption

	public final void tick() {
		// When the countdown reaches zero after the show phase, the byte is dropped from the
		// buffer and a gap of equal length starts; after the gap, pollStatus may take the next
		// byte. super.tick runs the matrix pulse timer on every call.
		if ((repeatCounter > 0) && --repeatCounter <= 0)
		switch (repeatState) {
			case 0b001:
				lastKey = 0;
				buffer.consume();
				repeatCounter = repeatDelay;
				repeatState = 0b010;
				break;
			case 0b010:
				repeatState = 0;
				break;
		}//state, f(count>0)
		super.tick();
	} //tick

	public final boolean isPaused() {
		// Flips lockMode and returns the new value.
		return lockMode = !lockMode;
	}//isPaused

	public final boolean isMuted() {
		return asciiMode = !asciiMode;
	}//isMuted

	public final boolean setMuted(boolean k) {
		return asciiMode = k;
	}//setMuted

	/**
	 * Ticks per phase are 18000/rate with integer division, so rate 300 gives 60 and 3000 gives 6;
	 * a rate of 0 throws ArithmeticException.
	 */
	public final void setRate(int rate) { repeatDelay = 300*60 / rate; }

	public final String getPath() {
		return "ASCII MODE";
	}//getPath

}//BsKeyboard
