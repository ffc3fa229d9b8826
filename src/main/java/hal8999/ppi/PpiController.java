/*
 * Models a three-port parallel interface mapped onto EmulatorControl calls: port A uses
 * getWidth/setPage, port B uses getHeight/setCursor2, and port C uses getDepth/setWindow.
 * writeControlWord either flips one port C bit or, when bit 7 is set, resets and decodes the group
 * modes and port directions that the other port methods consult. shadowControl keeps the port C
 * bits that are not read live from the chip.
 */
package hal8999.ppi;

import app.t88.EmulatorControl;
import hal8999.util.Log;

public final class PpiController {

	public EmulatorControl chip;
	private final boolean debug;
	private final String tag;
	public int groupAMode;
	public int groupBMode;
	private boolean portAInput;
	private boolean portBInput;
	private boolean portClInput;
	private boolean portChInput;
	public int shadowControl;
	public int portAValue;
	public int portBValue;
	public final int resetValue = -1;

	public PpiController(EmulatorControl controller, String logTag) {
		this(-1, controller, logTag);
	}

	private PpiController(int inactiveValue, EmulatorControl controller,
			String logTag) {
		chip = controller;
		// a non-null tag turns on the state log
		debug = (logTag != null);
		tag = (debug ? logTag : "8255");
		init();
	}

	private void init() {
		groupAMode = 0;
		groupBMode = 0;
		portAInput = true;
		portChInput = true;
		portBInput = true;
		portClInput = true;
		shadowControl = 0;
		portBValue = 0;
		portAValue = 0;
	}

	public final void reset() {
		init();
		logState(-1);
		chip.setBank(resetValue);
	}

	/**
	 * In mode 0, an input port A reloads its value from chip.getWidth. In mode 1 (input) and mode
	 * 2, a read only clears shadow bits 0x28 and returns the stored portAValue.
	 */
	public final int readPortA() {
		switch (groupAMode) {
		case 0:
			if (portAInput) {
				portAValue = chip.getWidth();
			}
			break;
		case 1:
			if (portAInput) {
				shadowControl &= ~0x28;
			}
			break;
		case 2:
			shadowControl &= ~0x28;
			break;
		}
		return portAValue;
	}

	public final int readPortB() {
		switch (groupBMode) {
		case 0:
			if (portBInput) {
				portBValue = chip.getHeight();
			}
			break;
		case 1:
			if (portBInput) {
				shadowControl &= ~0x03;
			}
			break;
		}
		return portBValue;
	}

	/**
	 * mask collects the port C bits that are read live from chip.getDepth, and the remaining bits
	 * come from shadowControl. For example, with both groups in mode 0, Ch as output and Cl as
	 * input, mask is 0x0f.
	 */
	public final int readPortC() {
		int mask = 0;
		switch (groupAMode) {
		case 0:
			if (portChInput) {
				mask |= 0x00f0;
			}
			break;
		case 1:
			if (portChInput) {
				mask |= 0x00c0;
			}
			if (portAInput) {
				mask |= 0x0010;
			}
			break;
		case 2:
			mask |= 0x0010;
			break;
		}
		switch (groupBMode) {
		case 0:
			if (portClInput) {
				mask |= 0x000f;
			}
			break;
		case 1:
			if (portBInput) {
				mask |= 0x0004;
			}
			break;
		}
		return (mask != 0x0000) ? (shadowControl & ~mask)
				| (chip.getDepth() & mask) : shadowControl;
	}

	public final void writePortA(int value) {
		switch (groupAMode) {
		case 0:
			if (portAInput)
				return;
			chip.setPage(value);
			break;
		// In mode 1, an output port A falls through to the mode 2 code, so it writes the page and
		// sets shadow bits 0x88.
		case 1:
			if (portAInput) {
				return;
			}
		case 2:
			chip.setPage(value);
			shadowControl |= 0x88;
			break;
		}
	}

	public final void writePortB(int value) {
		switch (groupBMode) {
		case 0:
			if (portBInput) {
				return;
			}
			chip.setCursor2(value);
			break;
		case 1:
			if (portBInput) {
				return;
			}
			chip.setCursor2(value);
			shadowControl |= 0x03;
			break;
		}
	}

	/**
	 * Bits in orMask keep their old shadowControl value and all other bits take value. andMask
	 * loses the nibble of each output half of port C, and setWindow is called only if some bit was
	 * cleared.
	 */
	public final void writePortC(int value) {
		int andMask = 0x00ff;
		int orMask = 0x0000;
		switch (groupAMode) {
		case 0:
			if (!portChInput) {
				andMask &= 0x000f;
			}
			break;
		case 1:
			if (!portChInput) {
				andMask &= 0x00cf;
			}
			if (portAInput) {
				orMask |= 0x0010;
			}
			break;
		case 2:
			orMask |= 0x0010;
			break;
		}
		switch (groupBMode) {
		case 0:
			if (!portClInput) {
				andMask &= 0x00f0;
			}
			break;
		case 1:
			if (portBInput) {
				orMask |= 0x0004;
			}
			break;
		}
		shadowControl &= orMask;
		shadowControl |= value & ~orMask;

		if (andMask == 0xff) {
			return;
		}
		chip.setWindow(value, andMask);
	}

	public final void writeControlWord(int control) {
		// bit 7 clear: set or reset a single bit of port C
		if ((control & 0x80) == 0) {
			// For example, control 0x07 selects bit (0x07 >>> 1) & 7 = 3, so mask is 0x08, and
			// because bit 0 is set it writes shadowControl | 0x08 through writePortC.
			int mask = 1 << ((control >>> 1) & 0x07);
			if ((control & 0x01) == 0x00) {
				writePortC(shadowControl & ~mask);
			} else {
				writePortC(shadowControl | mask);
			}
			return;
		}
		// A mode-set word first restores the all-input mode 0 state, logging RESET and setting the
		// bank, before the new modes are decoded.
		reset();

		// resetFlag gathers the port C bits reloaded from chip.getDepth after both groups are
		// decoded: 0x10 for an input A in mode 1 and 0x04 for an input B in mode 1.
		int resetFlag = 0x0000;
		groupAMode = (control >>> 5) & 0x03;
		// Mode 3 is stored as 2. Modes 2 and 3 leave port A and Ch in the input direction set by
		// reset.
		switch (groupAMode) {
		case 3:
			groupAMode = 2;
			break;
		case 1:
			portAInput = (control & 0x10) == 0x10;
			if (portAInput) {
				resetFlag = 0x0010;
				shadowControl &= ~0x28;
			} else {
				shadowControl |= 0x88;
			}
			break;
		case 0:
			portAInput = (control & 0x10) == 0x10;
			portChInput = (control & 0x08) == 0x08;
		}

		groupBMode = (control >>> 2) & 0x01;
		switch (groupBMode) {
		case 1:
			portBInput = (control & 0x02) == 0x02;
			if (portBInput) {
				resetFlag |= 0x0004;
				shadowControl &= ~0x03;
			} else {
				shadowControl |= 0x03;
			}
			break;
		case 0:
			portBInput = (control & 0x02) == 0x02;
			portClInput = (control & 0x01) == 0x01;
		}

		if (resetFlag != 0x0000) {
			shadowControl = (shadowControl & ~resetFlag)
					| (chip.getDepth() & resetFlag);
		}
		logState(control);
	}

	/**
	 * Prints only when a log tag was given. A control of -1 marks a reset, and any other value is
	 * shown as the control word, followed by each group's mode and port directions.
	 */
	private void logState(int control) {
		if (!debug) {
			return;
		}
		if (control == -1) {
			System.out.println("\n" + tag + " : RESET");
		} else {
			System.out.println("\n" + tag + " : Control Word [0x"
					+ Log.hex(control, 1) + "]");
		}

		System.out.print("\t< Group A - mode " + groupAMode);
		switch (groupAMode) {
		case 2:
			System.out.println(" ( 未実装 ) >");
			break;
		case 1:
			System.out.println(" ( 簡易実装 ) >");
			System.out.println("\t  Port A  : "
					+ (portAInput ? "Input" : "Output"));
			break;
		case 0:
			System.out.println(" >\n\t  Port A  : "
					+ (portAInput ? "Input" : "Output"));
			System.out.println("\t  Port Ch : "
					+ (portChInput ? "Input" : "Output"));
			break;
		}
		System.out.print("\t< Group B - mode " + groupBMode);
		switch (groupBMode) {
		case 1:
			System.out.println(" ( 簡易実装 ) >");
			System.out.println("\t  Port B  : "
					+ (portBInput ? "Input" : "Output"));
			break;
		case 0:
			System.out.println(" >\n\t  Port B  : "
					+ (portBInput ? "Input" : "Output"));
			System.out.println("\t  Port Cl : "
					+ (portClInput ? "Input" : "Output"));
			break;
		}
	}
}
