/*
 * Encodes 8080 instructions from tables. forms lists each mnemonic followed by its forms: rows of
 * opcode, flags and operand types, built by helpers that add a register or pair number to the
 * opcode. lookupOpcode returns the index of the forms after a mnemonic, encodeInstruction hands
 * those rows to the inherited matchOperands, and lookupOperandType maps operand text to the
 * numbers the rows hold.
 */
package hal8999.emu.asm;

import hal8999.assembler.Assembler;
import hal8999.util.AssemblerException;

import java.io.IOException;

/**
 * 8080 assembler in Intel mnemonics (MOV, MVI, LXI, ...), as the disassembler writes them.
 * Each form: opcode, flags (bits 0-2 = bytes at least, bit 3 = listed with "* "), then the operand types of
 * lookupOperandType: B C D E H L M A = 0-7, SP = 19, PSW = 20, 0x30000 = byte, 0x40000 = word, 0x6000n = RST n.
 */
public class OpcodesZ80Low extends Assembler {
	/**
	 * Operand numbers for B, D, H and then SP or PSW, taken from the registers order (B = 0, D =
	 * 2, H = 4) and the special types 19 and 20.
	 */
	private static final int[] pairs= { 0, 2, 4, 19 }, stackPairs= { 0, 2, 4, 20 };
	private static final String[] registers= { "B", "C", "D", "E", "H", "L", "M", "A" };

	private static final Object[] forms= {
		"NOP", op(0x00), "HLT", op(0x76), "DI", op(0xf3), "EI", op(0xfb), "DAA", op(0x27), "CMA", op(0x2f), "STC", op(0x37), "CMC", op(0x3f),
		"RLC", op(0x07), "RRC", op(0x0f), "RAL", op(0x17), "RAR", op(0x1f), "XCHG", op(0xeb), "XTHL", op(0xe3), "SPHL", op(0xf9), "PCHL", op(0xe9),
		"MOV", mov(), "MVI", regs(0x06, 3, 0x30000), "INR", regs(0x04, 3), "DCR", regs(0x05, 3),
		"ADD", regs(0x80, 0), "ADC", regs(0x88, 0), "SUB", regs(0x90, 0), "SBB", regs(0x98, 0),
		"ANA", regs(0xa0, 0), "XRA", regs(0xa8, 0), "ORA", regs(0xb0, 0), "CMP", regs(0xb8, 0),
		"ADI", op(0xc6, 0x30000), "ACI", op(0xce, 0x30000), "SUI", op(0xd6, 0x30000), "SBI", op(0xde, 0x30000),
		"ANI", op(0xe6, 0x30000), "XRI", op(0xee, 0x30000), "ORI", op(0xf6, 0x30000), "CPI", op(0xfe, 0x30000),
		"LXI", pair(0x01, pairs, 0x40000), "INX", pair(0x03, pairs), "DCX", pair(0x0b, pairs), "DAD", pair(0x09, pairs),
		"PUSH", pair(0xc5, stackPairs), "POP", pair(0xc1, stackPairs), "LDAX", pair(0x0a, new int[] { 0, 2 }), "STAX", pair(0x02, new int[] { 0, 2 }),
		"LDA", op(0x3a, 0x40000), "STA", op(0x32, 0x40000), "LHLD", op(0x2a, 0x40000), "SHLD", op(0x22, 0x40000),
		"IN", op(0xdb, 0x30000), "OUT", op(0xd3, 0x30000), "RST", rst(),
		"JMP", op(0xc3, 0x40000), "JNZ", op(0xc2, 0x40000), "JZ", op(0xca, 0x40000), "JNC", op(0xd2, 0x40000), "JC", op(0xda, 0x40000),
		"JPO", op(0xe2, 0x40000), "JPE", op(0xea, 0x40000), "JP", op(0xf2, 0x40000), "JM", op(0xfa, 0x40000),
		"CALL", op(0xcd, 0x40000), "CNZ", op(0xc4, 0x40000), "CZ", op(0xcc, 0x40000), "CNC", op(0xd4, 0x40000), "CC", op(0xdc, 0x40000),
		"CPO", op(0xe4, 0x40000), "CPE", op(0xec, 0x40000), "CP", op(0xf4, 0x40000), "CM", op(0xfc, 0x40000),
		"RET", op(0xc9), "RNZ", op(0xc0), "RZ", op(0xc8), "RNC", op(0xd0), "RC", op(0xd8), "RPO", op(0xe0), "RPE", op(0xe8), "RP", op(0xf0), "RM", op(0xf8),
	};

	// one form: the opcode with its operand types (none: one byte)
	static int[][] op(final int code, final int... types) {
		final int[] form= new int[types.length + 2];
		form[0]= code;
		// A form without operand types is flagged as one byte; for example op(0x00) gives {0x00,
		// 1}.
		form[1]= types.length == 0 ? 1 : 0;
		System.arraycopy(types, 0, form, 2, types.length);
		return new int[][] { form };
	}

	// register r at code + (r << shift), then the operand types that follow it
	private static int[][] regs(final int code, final int shift, final int... types) {
		final int[][] rows= new int[8][];
		for (int r= 0; r < 8; r++)
			rows[r]= concat(r, code + (r << shift), types);
		return rows;
	}

	// the i-th register pair at code + (i << 4)
	private static int[][] pair(final int code, final int[] names, final int... types) {
		final int[][] rows= new int[names.length][];
		for (int i= 0; i < names.length; i++)
			rows[i]= concat(names[i], code + (i << 4), types);
		return rows;
	}

	private static int[] concat(final int operand, final int code, final int[] types) {
		// row[1], the flags, stays 0.
		final int[] row= new int[types.length + 3];
		row[0]= code;
		row[2]= operand;
		System.arraycopy(types, 0, row, 3, types.length);
		return row;
	}

	private static int[][] mov() {
		final int[][] rows= new int[63][];
		for (int i= 0, n= 0; i < 64; i++)
			if (i != 0x36) rows[n++]= new int[] { 0x40 | i, 0, i >>> 3, i & 7 };
		return rows;
	}

	private static int[][] rst() {
		final int[][] rows= new int[8][];
		for (int n= 0; n < 8; n++)
			rows[n]= new int[] { 0xc7 | n << 3, 0, 0x60000 | n };
		return rows;
	}

	static int indexOf(final Object[] forms, final String mnemonic) {
		for (int i= 0; i < forms.length; i+= 2)
			if (forms[i].equals(mnemonic)) return i + 1;
		return -1;
	}

	@Override
	protected boolean encodeInstruction(final int mnemonic) throws AssemblerException, IOException {
		return matchOperands((int[][]) forms[mnemonic]);
	}

	@Override
	protected int lookupOpcode(final String mnemonic) {
		return indexOf(forms, mnemonic);
	}

	@Override
	protected int lookupOperandType(final String operand) {
		// Upper-casing lets registers and SP or PSW match in any case. Any other text gets
		// 0x10000.
		final String name= operand.toUpperCase();
		for (int r= 0; r < registers.length; r++)
			if (registers[r].equals(name)) return r;
		return name.equals("SP") ? 19 : name.equals("PSW") ? 20 : 0x10000;
	}
}
