/*
 * Emulates an 8085-type processor. Each runCycle call either services an interrupt accepted on the
 * previous call, or fetches one opcode through activePort, runs it in a single switch and returns
 * the time as states times 64. The accumulator is hiA and the flags are loA. The 16-bit pairs are
 * hiB:loB, D:loC and H:loD. Memory goes through activePort and I/O ports through activeBus. Add,
 * subtract, increment and decrement take their result and flags from tables built once in the
 * static block. getSlot hands the registers to the tracer before each step while debugging.
 */
package hal8999.emu.core;

import app.t88.EmulatorControl;
import hal8999.util.Log;

/**
 * uCOM-85 (8085) processor core.
 *
 */
public final class Cpu8085 extends AbstractChannel
{

	/** The control interface. */
	private EmulatorControl emulatorControl;

	/**
	 * Flag byte for a result byte, indexed by that byte: bit 7 copied from it, the bit from
	 * parityBit, bit 1 always set, and bit 6 only for zero; DAA and the XRA/ORA helper read it.
	 */
	private static final int[] szpTable = new int[256];
	/**
	 * szpTable with bit 4 added; ANA takes its flags from here.
	 */
	private static final int[] szpAuxTable = new int[256];
	/**
	 * Each entry packs the 8-bit result in bits 8 to 15 and the new flags in bits 0 to 7, so
	 * callers split it with >>>8 and &255; the first index is the incoming carry (loA&1).
	 */
	private static final int[][][] addTable = new int[2][256][256];
	/**
	 * Same packing as addTable for accumulator minus operand, the first index being the incoming
	 * borrow.
	 */
	private static final int[][][] subTable = new int[2][256][256];
	/**
	 * These aliases are taken while the arrays are still all zero, but they share the arrays, so
	 * the static block below fills them as well.
	 */
	private static final int[][] addTableNoCarry = addTable[0];
	private static final int[][] subTableNoCarry = subTable[0];
	/**
	 * incTable[x] is the no-carry entry for x + 1 and decTable[x] the no-borrow entry for x - 1,
	 * indexed by the old register value.
	 */
	private static final int[] incTable = addTableNoCarry[1];
	private static final int[] decTable = subTableNoCarry[1];

	/**
	 * Holds 0 or 0x08: set by EI, cleared by DI, reset and interrupt entry, and returned as bit 3
	 * by RIM.
	 */
	private int intEnable;
	// IE as it was before a TRAP, read by the next RIM only (-1: none)
	private int trapEnable = -1;

	public static String dump(int[] memory, int start, int baseAddr, int len)
	{
		// The loop stops at the first instruction starting at or past end, so the last one listed
		// may extend beyond len bytes.
		int end = start + len;
		StringBuffer buf = new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;");
		buf.append("\n");
		while (start < end)
		{
			start = Tracer8080.disassemble(buf, memory, start, baseAddr, true, 2);
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	* Creates the processor core.
	*/
	public Cpu8085(Controller ctrl, MemoryPort mp, MemoryBus mb, EmulatorControl emulatorControl)
	{
		this(0, ctrl, mp, mb, emulatorControl);
	}

	/**
	* Create a uCOM-85 processor core.
	*
	*/
	private Cpu8085(int m, Controller ctrl, MemoryPort mp, MemoryBus mb, EmulatorControl emulatorControl)
	{
		Log.info("CPU", "uCOM-85");
		controller = ctrl;
		memoryPort = mp;
		bus = mb;
		this.emulatorControl = emulatorControl;
		id = 0;
		// The tracer gets this core with the same memory port and bus; getSlot later fills its
		// regs array.
		engine = new Tracer8080(this, mp, mb);
	}

	/**
	* Resets the program counter, the interrupt state and the halt state.
	*/
	public final void reset()
	{
		// Only pc, bit 3 of the flags and the interrupt and halt state change; sp and the other
		// registers keep their values.
		pc = 0;
		loA &= 0xf7;

		interruptEnable = 0;
		intEnable = 0x00;
		trapEnable = -1;
		interruptAccepted = false;
		halted = false;
	}

	/**
	* Executes one instruction or services the interrupt accepted on the previous step.
	* @return the states taken, times 64
	*/
	public final int runCycle()
	{
		// service the interrupt accepted on the previous step
		if (interruptAccepted)
		{
			// The halted branch below still polls the controller on each call, so an accepted
			// interrupt is the way out of HLT.
			halted = false;
			activePort.beginBatch();

			// Bits 8 and up give the kind; kind 0 takes its restart address from the low byte, and
			// kinds 1 to 4 jump to fixed addresses.
			int vector = controller.takeVector();
			interruptEnable = 0;
			// This must run before intEnable is cleared below, so a TRAP keeps the 0 or 8 that was
			// in force for the next RIM.
			if (vector >>> 8 == 4) trapEnable = intEnable;
			intEnable = 0x00;
			interruptAccepted = false;

			// do the vector
			switch (vector >>> 8)
			{
				case 0:
					pushProgramCounter();
					// The mask keeps the RST target, e.g. a low byte of 0xEF gives 0x28.
					pc = vector & 0x38;
					return 0x300;
				case 1:
					pushProgramCounter();
					pc = 0x3C; break;  // RST 7.5
				case 2:
					pushProgramCounter();
					pc = 0x34; break;  // RST 6.5
				case 3:
					pushProgramCounter();
					pc = 0x2C; break;  // RST 5.5
				case 4:
					pushProgramCounter();
					pc = 0x24; break;  // TRAP
				// Any other kind pushes nothing and leaves pc as it was, yet still returns 0x300,
				// which is 12 states times 64.
				default:
					break;
			}
			return 0x300;
		}
		// Polled before the opcode runs, so an acceptance made here is serviced only on the next
		// call, after this instruction completes; the argument is true while interrupts are not
		// enabled. The call that runs EI polls with interrupts still off, so the instruction after
		// EI always runs before any service.
		interruptAccepted = controller.acceptFlag(interruptEnable != 8);
		if (halted)
		{
			// halt, duplicate last access 
			activePort.fetch(pc);
			return 0x100;
		}
		// do instructions
		int opCode = activePort.fetch(pc);
		// pc wraps at 16 bits, so an opcode at 0xFFFF continues at 0x0000.
		pc = (pc+1)&0xffff;
		switch (opCode)
		{
			case 0x00: // NOP
				return 0x100;
			case 0x01:
				// LXI B
				loB = fetchByte();
				hiB = fetchByte();
				return 0x280;
			case 0x02:
				// STAX B
				activePort.write(loB|(hiB<<8), hiA);
				return 0x1C0;
			case 0x03:
				// INX B
				{
					int t = loB+1;
					loB = t&0xff;
					// t>>>8 is the carry out of the low byte; incHighByte adds it and sets bit 5
					// when the pair becomes zero.
					hiB = incHighByte(loB, hiB, t>>>8);
					return 0x180;
				}
			case 0x04:
				// INR
				hiB = inc8(hiB);
				return 0x100;
			case 0x05:
				// DCR
				hiB = dec8(hiB);
				return 0x100;
			case 0x06:
				// MVI
				hiB = fetchByte();
				return 0x1C0;
			case 0x07:
				// RLC
				{
					// Bit 7 goes both to bit 0 and to the carry; the 0xf6 mask clears bits 0 and 3
					// and keeps the other flags.
					int t = hiA>>>7;
					hiA = ((hiA<<1)|t)&0xff;
					loA = (loA&0xf6)|t;
					return 0x100;
				}
			case 0x08:
				// DSUB
				{
					// HL minus BC as plain ints. A negative t sets bits 7, 5 and 0 together, zero
					// sets bit 6, and every other flag is cleared. Example: 0x0001 minus 0x0002
					// gives t = -1, HL = 0xFFFF and loA = 0xA1.
					int t = (loD|(H<<8)) - ((hiB<<8)|loB);
					loD = t&0xff;
					H = (t>>>8)&0xff;
					loA = (t<0?0xA1:0)|(t==0?0x40:0);
					return 0x280;
				}
			case 0x09: // DAD
				addToHL(loB|(hiB<<8));
				return 0x280;
			case 0x0A:
				// LDAX B
				hiA = activePort.read(loB|(hiB<<8));
				return 0x1C0;
			case 0x0B:
				// DCX
				{
					int t = loB-1;
					loB = t&0xff;
					// For loB = 0, t is -1 and t>>>8 is 0xFFFFFF; adding that to hiB and masking
					// by 255 subtracts one, so 0x12 becomes 0x11.
					hiB = decHighByte(loB, hiB, t>>>8);
					return 0x180;
				}
			case 0x0C:
				loB = inc8(loB);
				return 0x100;
			case 0x0D:
				loB = dec8(loB);
				return 0x100;
			case 0x0E:
				loB = fetchByte();
				return 0x1C0;
			case 0x0F:
				// RRC
				{
					int t = hiA&1;
					// Bit 0 goes both to bit 7 and to the carry.
					hiA = (t<<7)|(hiA>>>1);
					loA = (loA&0xf6)|t;
					return 0x100;
				}
			case 0x10:
				// ARHL
				{
					int t = loD|(H<<8);
					// Bit 0 of HL goes to the carry and bit 15 is kept in the shift, so 0x8003
					// becomes 0xC001 with carry set.
					loA = (loA&0xfe)|(t&1);
					int r = (t&0x8000)|(t>>>1);
					loD = r&0xff;
					H = r>>>8;
					return 0x1C0;
				}
			case 0x11:
				// LXI
				loC = fetchByte();
				D = fetchByte();
				return 0x280;
			case 0x12:
				// STAX D
				activePort.write(loC|(D<<8), hiA);
				return 0x1C0;
			case 0x13:
				// INX
				{
					int t = loC+1;
					loC = t&0xff;
					D = incHighByte(loC, D, t>>>8);
					return 0x180;
				}
			case 0x14:
				D = inc8(D);
				return 0x100;
			case 0x15:
				D = dec8(D);
				return 0x100;
			case 0x16:
				D = fetchByte();
				return 0x1C0;
			case 0x17:
				// RAL
				{
					int t = hiA>>>7;
					// The old carry is read here before loA is replaced on the next line, so these
					// two lines cannot be swapped.
					hiA = ((hiA<<1)|(loA&1))&0xff;
					loA = (loA&0xf6)|t;
					return 0x100;
				}
			case 0x18:
				// RDEL
				{
					// Builds a 17-bit value: DE shifted left with the old carry in bit 0; bit 15
					// of DE (D>>>7) becomes the new carry.
					int t = (((D<<8)|loC)<<1)|(loA&1);
					loA = (loA&0xfe)|(D>>>7);
					D = (t>>>8)&0xff;
					loC = t&0xff;
					return 0x280;
				}
			case 0x19:
				addToHL(loC|(D<<8));
				return 0x280;
			case 0x1A:
				// LDAX D
				hiA = activePort.read(loC|(D<<8));
				return 0x1C0;
			case 0x1B:
				// DCX
				{
					int t = loC-1;
					loC = t&0xff;
					D = decHighByte(loC, D, t>>>8);
					return 0x180;
				}
			case 0x1C:
				loC = inc8(loC);
				return 0x100;
			case 0x1D:
				loC = dec8(loC);
				return 0x100;
			case 0x1E:
				loC = fetchByte();
				return 0x1C0;
			case 0x1F:
				// RAR
				{
					int t = hiA&1;
					// The old carry enters bit 7 before loA is replaced, and old bit 0 becomes the
					// carry.
					hiA = ((loA&1)<<7)|(hiA>>>1);
					loA = (loA&0xf6)|t;
					return 0x100;
				}
			case 0x20: // RIM
				// bit7 serial input, bit3 interrupt enable (the first RIM after a TRAP: as before it), the rest from the controller mask
				hiA = emulatorControl.read()&0x80|(trapEnable < 0 ? intEnable : trapEnable)|controller.getMask();
				// Clearing here lets exactly one RIM see the saved state: after EI, TRAP, RIM, RIM
				// the first RIM returns bit 3 set and the second returns it clear.
				trapEnable = -1;
				return 0x100;
			case 0x21:
				// LXI
				loD = fetchByte();
				H = fetchByte();
				return 0x280;
			case 0x22:
				// SHLD
				{
					int address = fetchWord();
					activePort.write(address, loD);
					// The second address wraps, so SHLD 0xFFFF writes H to 0x0000.
					activePort.write((address+1)&0xffff, H);
					return 0x400;
				}
			case 0x23:
				// INX
				{
					int t = loD+1;
					loD = t&0xff;
					H = incHighByte(loD, H, t>>>8);
					return 0x180;
				}
			case 0x24:
				H = inc8(H);
				return 0x100;
			case 0x25:
				H = dec8(H);
				return 0x100;
			case 0x26:
				H = fetchByte();
				return 0x1C0;
			case 0x27:
				// DAA
				{
					int flags = loA&0x21;
					if ((hiA&0xf) > 9 || (loA&0x10) == 0x10)
					{
						// + binds tighter than &, so bit 4 is bit 4 of the low nibble plus 6, set
						// just when that sum leaves the nibble.
						flags |= (hiA&0xf)+6&0x10;
						hiA += 6;
					}
					// Tested after the first adjustment, when hiA may exceed 0xFF. Example 0x9B:
					// nibble B sets bit 4 and gives 0xA1, then 161 > 159 adds 0x60, sets carry and
					// leaves 0x01.
					if (hiA > 159 || (loA&1) == 1)
					{
						flags |= 1;
						hiA = (hiA+96)&0xff;
					}
					// Bits 0 and 5 carry over from before, plus any set above; the rest come from
					// szpTable for the result.
					loA = flags|szpTable[hiA];
					return 0x100;
				}
			case 0x28:
				// LDHI
				{
					// DE becomes HL plus an unsigned immediate byte; the &0xff on the high byte
					// drops anything beyond 16 bits.
					int t = (loD|(H<<8)) + fetchByte();
					loC = t&0xff;
					D = (t>>>8)&0xff;
					return 0x280;
				}
			case 0x29:
				addToHL(loD|(H<<8));
				return 0x280;
			case 0x2A:
				// LHLD
				{
					int address = fetchWord();
					loD = activePort.read(address);
					H = activePort.read((address+1)&0xffff);
					return 0x400;
				}
			case 0x2B:
				// DCX
				{
					int t = loD-1;
					loD = t&0xff;
					H = decHighByte(loD, H, t>>>8);
					return 0x180;
				}
			case 0x2C:
				loD = inc8(loD);
				return 0x100;
			case 0x2D:
				loD = dec8(loD);
				return 0x100;
			case 0x2E:
				loD = fetchByte();
				return 0x1C0;
			case 0x2F:
				// Complements the accumulator without touching any flag.
				hiA ^= 0xff;
				return 0x100;
			case 0x30: // SIM
				// bit6 set sends bit7 to the serial output; the mask is set as bit3 allows
				if ((hiA & 0x40) == 0x40) emulatorControl.write(hiA & 0x80);
				// The controller receives the whole accumulator; which bits it applies is decided
				// there.
				controller.setMask(hiA);
				return 0x100;
			case 0x31:
				sp = fetchWord();
				return 0x280;
			case 0x32:
				// STA
				activePort.write(fetchWord(), hiA);
				// 0x340 is 13 states times 64.
				return 0x340;
			case 0x33:
				sp = (sp+1)&0xffff;
				// INX SP clears bits 3 and 5 and sets bit 5 only when sp wraps to 0.
				loA = (loA&0xd7)|(sp==0?0x20:0);
				return 0x180;
			case 0x34:
				{
					int address = loD|(H<<8);
					// Read-modify-write on the byte at HL; the flags are set as for a register
					// INR.
					activePort.write(address, inc8(activePort.read(address)));
					return 0x280;
				}
			case 0x35:
				{
					int address = loD|(H<<8);
					activePort.write(address, dec8(activePort.read(address)));
					return 0x280;
				}
			case 0x36:
				activePort.write(loD|(H<<8), fetchByte());
				return 0x280;
			case 0x37:
				loA |= 0x01;
				return 0x100;
			case 0x38:
				// LDSI
				{
					int t = sp + fetchByte();
					loC = t&0xff;
					D = (t>>>8)&0xff;
					return 0x280;
				}
			case 0x39:
				addToHL(sp);
				return 0x280;
			case 0x3A:
				// LDA
				hiA = activePort.read(fetchWord());
				return 0x340;
			case 0x3B:
				sp = (sp-1)&0xffff;
				// DCX SP sets bit 5 only when sp wraps to 0xFFFF.
				loA = (loA&0xd7)|(sp==0xffff?0x20:0);
				return 0x180;
			case 0x3C:
				hiA = inc8(hiA);
				return 0x100;
			case 0x3D:
				hiA = dec8(hiA);
				return 0x100;
			case 0x3E:
				hiA = fetchByte();
				return 0x1C0;
			case 0x3F:
				loA ^= 0x01;
				return 0x100;
			case 0x40:
				return 0x100;
			case 0x41:
				hiB = loB;
				return 0x100;
			case 0x42:
				hiB = D;
				return 0x100;
			case 0x43:
				hiB = loC;
				return 0x100;
			case 0x44:
				hiB = H;
				return 0x100;
			case 0x45:
				hiB = loD;
				return 0x100;
			case 0x46:
				// Register-to-register moves return 4 states and moves through memory 7.
				hiB = activePort.read(loD|(H<<8));
				return 0x1C0;
			case 0x47:
				hiB = hiA;
				return 0x100;
			case 0x48:
				loB = hiB;
				return 0x100;
			case 0x49:
				return 0x100;
			case 0x4A:
				loB = D;
				return 0x100;
			case 0x4B:
				loB = loC;
				return 0x100;
			case 0x4C:
				loB = H;
				return 0x100;
			case 0x4D:
				loB = loD;
				return 0x100;
			case 0x4E:
				loB = activePort.read(loD|(H<<8));
				return 0x1C0;
			case 0x4F:
				loB = hiA;
				return 0x100;
			case 0x50:
				D = hiB;
				return 0x100;
			case 0x51:
				D = loB;
				return 0x100;
			case 0x52:
				return 0x100;
			case 0x53:
				D = loC;
				return 0x100;
			case 0x54:
				D = H;
				return 0x100;
			case 0x55:
				D = loD;
				return 0x100;
			case 0x56:
				D = activePort.read(loD|(H<<8));
				return 0x1C0;
			case 0x57:
				D = hiA;
				return 0x100;
			case 0x58:
				loC = hiB;
				return 0x100;
			case 0x59:
				loC = loB;
				return 0x100;
			case 0x5A:
				loC = D;
				return 0x100;
			case 0x5B:
				return 0x100;
			case 0x5C:
				loC = H;
				return 0x100;
			case 0x5D:
				loC = loD;
				return 0x100;
			case 0x5E:
				loC = activePort.read(loD|(H<<8));
				return 0x1C0;
			case 0x5F:
				loC = hiA;
				return 0x100;
			case 0x60:
				H = hiB;
				return 0x100;
			case 0x61:
				H = loB;
				return 0x100;
			case 0x62:
				H = D;
				return 0x100;
			case 0x63:
				H = loC;
				return 0x100;
			case 0x64:
				return 0x100;
			case 0x65:
				H = loD;
				return 0x100;
			case 0x66:
				H = activePort.read(loD|(H<<8));
				return 0x1C0;
			case 0x67:
				H = hiA;
				return 0x100;
			case 0x68:
				loD = hiB;
				return 0x100;
			case 0x69:
				loD = loB;
				return 0x100;
			case 0x6A:
				loD = D;
				return 0x100;
			case 0x6B:
				loD = loC;
				return 0x100;
			case 0x6C:
				loD = H;
				return 0x100;
			case 0x6D:
				return 0x100;
			case 0x6E:
				loD = activePort.read(loD|(H<<8));
				return 0x1C0;
			case 0x6F:
				loD = hiA;
				return 0x100;
			case 0x70:
				activePort.write(loD|(H<<8), hiB);
				return 0x1C0;
			case 0x71:
				activePort.write(loD|(H<<8), loB);
				return 0x1C0;
			case 0x72:
				activePort.write(loD|(H<<8), D);
				return 0x1C0;
			case 0x73:
				activePort.write(loD|(H<<8), loC);
				return 0x1C0;
			case 0x74:
				activePort.write(loD|(H<<8), H);
				return 0x1C0;
			case 0x75:
				activePort.write(loD|(H<<8), loD);
				return 0x1C0;
			case 0x76:
				// the halt state will be entered later
				halted = true;
				return 0x140;
			case 0x77:
				activePort.write(loD|(H<<8), hiA);
				return 0x1C0;
			case 0x78:
				hiA = hiB;
				return 0x100;
			case 0x79:
				hiA = loB;
				return 0x100;
			case 0x7A:
				hiA = D;
				return 0x100;
			case 0x7B:
				hiA = loC;
				return 0x100;
			case 0x7C:
				hiA = H;
				return 0x100;
			case 0x7D:
				hiA = loD;
				return 0x100;
			case 0x7E:
				hiA = activePort.read(loD|(H<<8));
				return 0x1C0;
			case 0x7F:
				return 0x100;
			case 0x80:
				addA(hiB);
				return 0x100;
			case 0x81:
				addA(loB);
				return 0x100;
			case 0x82:
				addA(D);
				return 0x100;
			case 0x83:
				addA(loC);
				return 0x100;
			case 0x84:
				addA(H);
				return 0x100;
			case 0x85:
				addA(loD);
				return 0x100;
			case 0x86:
				addA(activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0x87:
				addA(hiA);
				return 0x100;
			case 0x88:
				addWithCarryA(hiB);
				return 0x100;
			case 0x89:
				addWithCarryA(loB);
				return 0x100;
			case 0x8A:
				addWithCarryA(D);
				return 0x100;
			case 0x8B:
				addWithCarryA(loC);
				return 0x100;
			case 0x8C:
				addWithCarryA(H);
				return 0x100;
			case 0x8D:
				addWithCarryA(loD);
				return 0x100;
			case 0x8E:
				addWithCarryA(activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0x8F:
				addWithCarryA(hiA);
				return 0x100;
			case 0x90:
				subA(hiB);
				return 0x100;
			case 0x91:
				subA(loB);
				return 0x100;
			case 0x92:
				subA(D);
				return 0x100;
			case 0x93:
				subA(loC);
				return 0x100;
			case 0x94:
				subA(H);
				return 0x100;
			case 0x95:
				subA(loD);
				return 0x100;
			case 0x96:
				subA(activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0x97:
				subA(hiA);
				return 0x100;
			case 0x98:
				subWithBorrowA(hiB);
				return 0x100;
			case 0x99:
				subWithBorrowA(loB);
				return 0x100;
			case 0x9A:
				subWithBorrowA(D);
				return 0x100;
			case 0x9B:
				subWithBorrowA(loC);
				return 0x100;
			case 0x9C:
				subWithBorrowA(H);
				return 0x100;
			case 0x9D:
				subWithBorrowA(loD);
				return 0x100;
			case 0x9E:
				subWithBorrowA(activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0x9F:
				subWithBorrowA(hiA);
				return 0x100;
			case 0xA0:
				// The compound assignment stores the AND in hiA first, and the flags are taken
				// from that stored value.
				andA(hiA &= hiB);
				return 0x100;
			case 0xA1:
				andA(hiA &= loB);
				return 0x100;
			case 0xA2:
				andA(hiA &= D);
				return 0x100;
			case 0xA3:
				andA(hiA &= loC);
				return 0x100;
			case 0xA4:
				andA(hiA &= H);
				return 0x100;
			case 0xA5:
				andA(hiA &= loD);
				return 0x100;
			case 0xA6:
				andA(hiA &= activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0xA7:
				// ANA A leaves hiA as it is and only sets the flags.
				andA(hiA);
				return 0x100;
			case 0xA8:
				logicA(hiA ^= hiB);
				return 0x100;
			case 0xA9:
				logicA(hiA ^= loB);
				return 0x100;
			case 0xAA:
				logicA(hiA ^= D);
				return 0x100;
			case 0xAB:
				logicA(hiA ^= loC);
				return 0x100;
			case 0xAC:
				logicA(hiA ^= H);
				return 0x100;
			case 0xAD:
				logicA(hiA ^= loD);
				return 0x100;
			case 0xAE:
				logicA(hiA ^= activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0xAF:
				// XRA A needs no lookup of operands: the result is always 0.
				hiA = 0;
				logicA(0);
				return 0x100;
			case 0xB0:
				logicA(hiA |= hiB);
				return 0x100;
			case 0xB1:
				logicA(hiA |= loB);
				return 0x100;
			case 0xB2:
				logicA(hiA |= D);
				return 0x100;
			case 0xB3:
				logicA(hiA |= loC);
				return 0x100;
			case 0xB4:
				logicA(hiA |= H);
				return 0x100;
			case 0xB5:
				logicA(hiA |= loD);
				return 0x100;
			case 0xB6:
				logicA(hiA |= activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0xB7:
				logicA(hiA);
				return 0x100;
			case 0xB8:
				// Compares only set flags; hiA is left unchanged.
				compareA(hiB);
				return 0x100;
			case 0xB9:
				compareA(loB);
				return 0x100;
			case 0xBA:
				compareA(D);
				return 0x100;
			case 0xBB:
				compareA(loC);
				return 0x100;
			case 0xBC:
				compareA(H);
				return 0x100;
			case 0xBD:
				compareA(loD);
				return 0x100;
			case 0xBE:
				compareA(activePort.read(loD|(H<<8)));
				return 0x1C0;
			case 0xBF:
				compareA(hiA);
				return 0x100;
			case 0xC0:
				// A conditional return costs 6 states when not taken and 12 when taken.
				if ((loA&0x40) == 0x40) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xC1:
				loB = popByte();
				hiB = popByte();
				return 0x280;
			case 0xC2:
				return jumpIf((loA&0x40) == 0x00);
			case 0xC3:
				// The operand is read in place rather than fetched, since pc is replaced anyway.
				pc = activePort.read(pc)|(activePort.read((pc+1)&0xffff)<<8);
				return 0x280;
			case 0xC4:
				{
					// The address is fetched before the test, so pc always moves past the operand;
					// 9 states when not taken, 18 when taken.
					int address = fetchWord();
					if ((loA&0x40) == 0x40) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xC5:
				// pushWord writes hiB at sp-1 and loB at sp-2.
				pushWord(loB, hiB);
				return 0x300;
			case 0xC6:
				addA(fetchByte());
				return 0x1C0;
			case 0xC7:
				pushProgramCounter();
				pc = 0;
				return 0x300;
			case 0xC8:
				if ((loA&0x40) == 0x00) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xC9:
				pc = popWord();
				return 0x280;
			case 0xCA:
				return jumpIf((loA&0x40) == 0x40);
			case 0xCB:
				// RSTV
				if ((loA&0x02) == 0x00) return 0x180;
				pushProgramCounter();
				pc = 0x40;
				return 0x300;
			case 0xCC:
				{
					int address = fetchWord();
					if ((loA&0x40) == 0x00) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xCD:
				{
					int address = fetchWord();
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xCE:
				addWithCarryA(fetchByte());
				return 0x1C0;
			case 0xCF:
				pushProgramCounter();
				pc = 0x08;
				return 0x300;
			case 0xD0:
				if ((loA&0x01) == 0x01) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xD1:
				loC = popByte();
				D = popByte();
				return 0x280;
			case 0xD2:
				return jumpIf((loA&0x01) == 0x00);
			case 0xD3: // out, output three state
				// The immediate byte is the port number on activeBus.
				activeBus.write(fetchByte(), hiA);
				return 0x280;
			case 0xD4:
				{
					int address = fetchWord();
					if ((loA&0x01) == 0x01) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xD5:
				pushWord(loC, D);
				return 0x300;
			case 0xD6:
				subA(fetchByte());
				return 0x1C0;
			case 0xD7:
				pushProgramCounter();
				pc = 0x10;
				return 0x300;
			case 0xD8:
				if ((loA&0x01) == 0x00) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xD9:
				// SHLX
				{
					// DE addresses the store: loD goes to DE and H to the following address.
					int address = (D<<8)|loC;
					activePort.write(address, loD);
					activePort.write(address+1, H);
					return 0x280;
				}
			case 0xDA:
				return jumpIf((loA&0x01) == 0x01);
			case 0xDB: // in
				hiA = activeBus.read(fetchByte());
				return 0x280;
			case 0xDC:
				{
					int address = fetchWord();
					if ((loA&0x01) == 0x00) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xDD:
				// Bit 5 decides these jumps; INX and DCX wrap, DAD carry and the arithmetic tables
				// all set it.
				return jumpIf((loA&0x20) == 0x00);
			case 0xDE:
				subWithBorrowA(fetchByte());
				return 0x1C0;
			case 0xDF:
				pushProgramCounter();
				pc = 0x18;
				return 0x300;
			case 0xE0:
				if ((loA&0x04) == 0x04) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xE1:
				loD = popByte();
				H = popByte();
				return 0x280;
			case 0xE2:
				return jumpIf((loA&0x04) == 0x00);
			case 0xE3:
				// XTHL
				{
					// s wraps, so with sp = 0xFFFF the swap uses 0xFFFF and 0x0000.
					int s = (sp+1)&0xffff;
					int t = activePort.read(sp);
					activePort.write(sp, loD);
					loD = t;
					t = activePort.read(s);
					activePort.write(s, H);
					H = t;
					return 0x400;
				}
			case 0xE4:
				{
					int address = fetchWord();
					if ((loA&0x04) == 0x04) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xE5:
				pushWord(loD, H);
				return 0x300;
			case 0xE6:
				andA(hiA &= fetchByte());
				return 0x1C0;
			case 0xE7:
				pushProgramCounter();
				pc = 0x20;
				return 0x300;
			case 0xE8:
				if ((loA&0x04) == 0x00) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xE9:
				pc = loD|(H<<8);
				return 0x180;
			case 0xEA:
				return jumpIf((loA&0x04) == 0x04);
			case 0xEB:
				// XCHG
				{
					// Swaps the pairs byte by byte: D with H and loC with loD.
					int t = D;
					D = H;
					H = t;
					t = loC;
					loC = loD;
					loD = t;
					return 0x100;
				}
			case 0xEC:
				{
					int address = fetchWord();
					if ((loA&0x04) == 0x00) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xED:
				// LHLX
				{
					int address = (D<<8)|loC;
					loD = activePort.read(address);
					H = activePort.read(address+1);
					return 0x280;
				}
			case 0xEE:
				logicA(hiA ^= fetchByte());
				return 0x1C0;
			case 0xEF:
				pushProgramCounter();
				pc = 0x28;
				return 0x300;
			case 0xF0:
				if ((loA&0x80) == 0x80) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xF1:
				// Bit 3 is cleared whatever was pushed, as in reset.
				loA = popByte() & 0xf7;
				hiA = popByte();
				return 0x280;
			case 0xF2:
				return jumpIf((loA&0x80) == 0x00);
			case 0xF3: // di, disable interrupt
				interruptEnable = 0;
				intEnable = 0x00;
				// Also drops an acceptance made at the top of this same call, so nothing is
				// serviced after DI.
				interruptAccepted = false;
				return 0x100;
			case 0xF4:
				{
					int address = fetchWord();
					if ((loA&0x80) == 0x80) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xF5:
				// Flags are pushed as the low byte and the accumulator as the high byte, matching
				// POP PSW above.
				pushWord(loA, hiA);
				return 0x300;
			case 0xF6:
				logicA(hiA |= fetchByte());
				return 0x1C0;
			case 0xF7:
				pushProgramCounter();
				pc = 0x30;
				return 0x300;
			case 0xF8:
				if ((loA&0x80) == 0x00) return 0x180;
				pc = popWord();
				return 0x300;
			case 0xF9:
				// SPHL
				sp = loD|(H<<8);
				return 0x180;
			case 0xFA:
				return jumpIf((loA&0x80) == 0x80);
			case 0xFB: // ei, enable interrupt
				// Takes effect on the next call's poll, not on this one.
				interruptEnable = 0x08;
				intEnable = 0x08;
				return 0x100;
			case 0xFC:
				{
					int address = fetchWord();
					if ((loA&0x80) == 0x00) return 0x240;
					pushProgramCounter();
					pc = address;
					return 0x480;
				}
			case 0xFD:
				return jumpIf((loA&0x20) == 0x20);
			case 0xFE:
				compareA(fetchByte());
				return 0x1C0;
			case 0xFF:
				pushProgramCounter();
				pc = 0x38;
				return 0x300;
			default:
				return 0x100;
		}
	}

	/**
	* Helper for fetching the next byte.
	*/
	private int fetchByte()
	{
		int d = pc;
		// Reads at the old pc and advances pc with 16-bit wrap.
		pc = (pc+1)&0xffff;
		return activePort.read(d);
	}

	/**
	* Helper for fetching the next word.
	*/
	private int fetchWord()
	{
		int d = pc;
		pc = (pc+2)&0xffff;
		// Little-endian, and both addresses wrap.
		return activePort.read(d)|(activePort.read((d+1)&0xffff)<<8);
	}

	/**
	* Helper for popping a byte.
	*/
	private int popByte()
	{
		int d = sp;
		sp = (sp+1)&0xffff;
		return activePort.read(d);
	}

	/**
	* Helper for popping a word.
	*/
	private int popWord()
	{
		int d = sp;
		sp = (sp+2)&0xffff;
		// Low byte from sp, high from sp+1, after which sp rises by 2 with wrap.
		return activePort.read(d)|(activePort.read((d+1)&0xffff)<<8);
	}

	/**
	* Helper for jumping to the address that follows the opcode.
	*/
	private int jumpIf(boolean flag)
	{
		if (flag)
		{
			pc = activePort.read(pc)|(activePort.read((pc+1)&0xffff)<<8);
			return 0x280;
		}
		// A jump not taken still peeks both operand bytes, then skips them: 7 states against 10
		// when taken.
		activePort.peek(pc);
		activePort.peek((pc+1)&0xffff);
		pc = (pc+2)&0xffff;
		return 0x1C0;
	}

	/**
	* Helper for pushing a word.
	*/
	private void pushWord(int l, int h)
	{
		// Example: sp = 0x0000 writes h to 0xFFFF and l to 0xFFFE, and leaves sp at 0xFFFE.
		activePort.write((sp-1)&0xffff, h);
		activePort.write(sp = (sp-2)&0xffff, l);
	}

	/**
	* Helper for pushing the current program counter.
	*/
	private void pushProgramCounter()
	{
		// Same layout as pushWord, so popWord reads the address back.
		activePort.write((sp-1)&0xffff, pc>>>8);
		activePort.write(sp = (sp-2)&0xffff, pc&0xff);
	}

	/**
	* Helper performing INR.
	*/
	private int inc8(int t)
	{
		t = incTable[t];
		// Keeps the old carry and takes every other flag from the table, whose entries never set
		// bit 3. Example: inc8(0xFF) returns 0 with bit 6 set and carry unchanged.
		loA = (loA&0x01)|(t&0xfe);
		return t>>>8;
	}

	/**
	* Helper performing DCR.
	*/
	private int dec8(int t)
	{
		t = decTable[t];
		// As in inc8, the carry is kept; dec8(0x00) returns 0xFF.
		loA = (loA&0x01)|(t&0xfe);
		return t>>>8;
	}

	/**
	* Adds the carry of the low byte to the high byte and sets flag bit 5
	* when the register pair wrapped to zero.
	*/
	private int incHighByte(int loR, int hiR, int carry)
	{
		hiR = (hiR+carry)&255;
		// The 0xd7 mask clears bits 3 and 5 before bit 5 is set from the new pair.
		loA = (loA & 0xd7)|(((loR|hiR)==0)?32:0);
		return hiR;
	}

	/**
	* Adds the borrow of the low byte to the high byte and sets flag bit 5
	* when the register pair wrapped to 0xffff.
	*/
	private int decHighByte(int loR, int hiR, int carry)
	{
		hiR = (hiR+carry)&255;
		// The pair is 0xFFFF only when both bytes are 255, which is what loR & hiR tests.
		loA = (loA & 0xd7)|(((loR&hiR)==255)?32:0);
		return hiR;
	}

	/**
	* Helper performing ADD.
	*/
	private void addA(int t)
	{
		// Indexed [operand][accumulator]. Example: 0x7F plus 0x01 gives 0x80 with bits 7, 4 and 1
		// set and carry clear, besides the parity bit.
		t = addTableNoCarry[t][hiA];
		loA = t&255;
		hiA = t>>>8;
	}

	/**
	* Helper performing ADC.
	*/
	private void addWithCarryA(int t)
	{
		// The current carry picks the table half, so ADC of 0xFF with carry set returns 0 with
		// carry set.
		t = addTable[loA&1][t][hiA];
		loA = t&255;
		hiA = t>>>8;
	}

	/**
	* Helper performing SUB.
	*/
	private void subA(int t)
	{
		// Example: 0x00 minus 0x01 gives 0xFF with bit 0 set and bit 4 clear.
		t = subTableNoCarry[t][hiA];
		loA = t&255;
		hiA = t>>>8;
	}

	/**
	* Helper performing SBB.
	*/
	private void subWithBorrowA(int t)
	{
		t = subTable[loA&1][t][hiA];
		loA = t&255;
		hiA = t>>>8;
	}

	/**
	* Helper performing CMP.
	*/
	private void compareA(int t)
	{
		// Same entry as SUB, but only the low flag byte is kept.
		loA = subTableNoCarry[t][hiA]&255;
	}

	/**
	* Helper performing DAD BC DE HL SP.
	*/
	private void addToHL(int w)
	{
		w = (loD|(H<<8))+w;
		// w is at most 0x1FFFE, so w>>>16 is the carry for bit 0, and the same bit shifted down by
		// 11 lands on bit 5; 0xd6 clears bits 0, 3 and 5 first. Example: HL 0xFFFF plus 0x0001
		// gives 0 with bits 0 and 5 set.
		loA = (loA&0xd6)|(w>>>16)|((w&0x00010000)>>>11);
		loD = w&255;
		H = (w>>>8)&255;
		activePort.endBatch();
	}

	/**
	* Helper setting the flags after ANA.
	*/
	private void andA(int t)
	{
		// Keeps bit 5 and takes the rest from szpAuxTable, so bit 4 is set after every ANA.
		loA = (loA&0x20)|szpAuxTable[t];
	}

	/**
	* Helper setting the flags after XRA and ORA.
	*/
	private void logicA(int t)
	{
		// Keeps bit 5 and replaces the other bits with szpTable's.
		loA = (loA&0x20)|szpTable[t];
	}

	/**
	* Get the type of this engine.
	*/
	public final int getType()
	{
		return 2;
	}

	/**
	* Find the index for trace dialog.
	* Return -1 if it doesn't have register of that name.
	* @param sub the name
	* @param from when -1, only IM:0 and IM:1 are found
	* @return the associated index
	*/
	public final int findIndex(String sub, int from)
	{
		int index = sub.startsWith("IM:0") ? 0 :
				sub.startsWith("IM:1") ? 1 :
				sub.startsWith("M1") ? 2 :
				sub.startsWith("MR") ? 3 :
				sub.startsWith("MW") ? 4 :
				sub.startsWith("PC") ? 5 :
				sub.startsWith("IN") ? 6 :
				sub.startsWith("OT") ? 7 :
				-1;
		// Indices 0 and 1 come back for any from; 2 to 7 only when from is not -1. Example: "PC"
		// gives 5 with from 0 but -1 with from -1, and an unknown name gives -1.
		return (index == -1 || index < 2) ? index : from == -1 ? -1 : index;
	}

	/**
	* Execute one instruction, first handing the registers to the tracer when tracing.
	*/
	public final int getSlot()
	{
		if (usingDebug)
		{
			// The tracer is told whether interrupts are enabled and, for a pending acceptance,
			// gets the vector from peekVector; runCycle alone calls takeVector. regs 0 to 9 then
			// hold pc, sp, hiA, loA, hiB, loB, D, loC, H, loD.
			engine.setInterrupt(interruptEnable == 8, interruptAccepted ? controller.peekVector() : -1);
			engine.regs[0] = pc;
			engine.regs[1] = sp;
			engine.regs[2] = hiA;
			engine.regs[3] = loA;
			engine.regs[4] = hiB;
			engine.regs[5] = loB;
			engine.regs[6] = D;
			engine.regs[7] = loC;
			engine.regs[8] = H;
			engine.regs[9] = loD;
		}
		return runCycle();
	}

	/**
	* Read the offset to be placed on trace dialog.
	* @param index the offset index
	* @param t placed value of target past formatting
	* @return the modified value
	*/
	public final int getOffset(int index, int t)
	{
		// index 10 is shown with bit 3 cleared
		if (index == 10)
		{
			t &= 0xfff7;
		}
		return super.getOffset(index, t);
	}

	/**
	* Formatted dump of the line.
	* @return the address after the line
	*/
	public final int formatLine(StringBuffer data, int[] memory, int offset, int baseAddr, boolean easy)
	{
		return Tracer8080.disassemble(data, memory, offset, baseAddr, false, 2);
	}

	/**
	* Builds the flag and arithmetic result tables, indexed [carry][operand][accumulator].
	*/
	static
	{
		for (int c = 0; c < 256; c++)
		{
			// Bit 1 is set in every entry.
			szpTable[c] = (c&0x80)|parityBit(c)|2;
			szpAuxTable[c] = szpTable[c]|0x10;
		}
		// Only the entry for zero gets bit 6.
		szpTable[0] |= 0x40;
		szpAuxTable[0] |= 0x40;
		for (int acc = 0; acc < 256; acc++)
		{
			for (int value = 0; value < 256; value++)
			{
				// sum spans 0 to 510, so sum>>>8 is the carry and sum&0x80 matches bit 7 of the
				// result byte.
				int sum = acc+value;
				int sumByte = sum&0xff;
				// Bits 7 and 8 of the signed sum differ just on signed overflow, and
				// (signedSum>>>6 ^ signedSum>>>7)&2 puts that in bit 1. Example: 0x7F + 0x01 gives
				// 128 and sets it; -128 leaves it clear.
				int signedSum = (byte)acc+(byte)value;
				// Bit 5 is set when at least two of acc, value and sum have bit 7 set, e.g. 0x80 +
				// 0x80.
				int addAux = ((acc&value|acc&sum|value&sum)&0x80)>>>2;
				addTable[0][value][acc] = sumByte<<8|sum>>>8|(sumByte==0?0x40:0)|szpTable[sumByte]&4|sum&0x80|
					((sum&0x0f)<(acc&0x0f)?0x10:0)|addAux|(signedSum>>>6^signedSum>>>7)&2;
				sum++;
				sumByte = sum&0xff;
				signedSum++;
				// With carry in, the low nibble wrapped when it is at or below acc's: acc 0x0F,
				// value 0 and carry give nibble 0, so bit 4 is set.
				addTable[1][value][acc] = sumByte<<8|sum>>>8|(sumByte==0?0x40:0)|szpTable[sumByte]&4|sum&0x80|
					((sum&0x0f)-(acc&0x0f)<=0?0x10:0)|addAux|(signedSum>>>6^signedSum>>>7)&2;
				int diff = acc-value;
				int diffByte = diff&0xff;
				int signedDiff = (byte)acc-(byte)value;
				// Subtraction reuses the bit 5 rule with the operand complemented.
				int subAux = ((acc&(value^0xff)|acc&diff|(value^0xff)&diff)&0x80)>>>2;
				// (diff&0x100)>>>8 is 1 for every negative diff. Bit 4 is set when the low nibble
				// did not borrow: 0x15 - 0x01 sets it, and 0x10 - 0x01 clears it.
				subTable[0][value][acc] = diffByte<<8|(diff&0x100)>>>8|(diffByte==0?0x40:0)|szpTable[diffByte]&4|diff&0x80|
					((diff&0x0f)>(acc&0x0f)?0:0x10)|subAux|(signedDiff>>>6^signedDiff>>>7)&2;
				diff--;
				diffByte = diff&0xff;
				signedDiff--;
				// With a borrow in, diff is one lower and the nibble test uses <=: 0x10 - 0x00
				// gives 0x0F with bit 4 clear.
				subTable[1][value][acc] = diffByte<<8|(diff&0x100)>>>8|(diffByte==0?0x40:0)|szpTable[diffByte]&4|diff&0x80|
					((acc&0x0f)-(diff&0x0f)<=0?0:0x10)|subAux|(signedDiff>>>6^signedDiff>>>7)&2;
			}
		}
	}

}
