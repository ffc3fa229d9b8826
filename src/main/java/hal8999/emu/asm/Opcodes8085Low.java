/*
 * Adds a table of extra forms to the 8080 tables. lookupOpcode tries the base table first;
 * otherwise it returns the index in this table plus EXTRA. encodeInstruction uses that offset to
 * choose which table's forms to match. Forms wrapped in mark get bit 3 of their flags set.
 */
package hal8999.emu.asm;

import hal8999.util.AssemblerException;

import java.io.IOException;

/**
 * 8085 assembler in Intel mnemonics: the 8080 set, RIM/SIM, and the undocumented instructions (listed with "* ").
 */
public final class Opcodes8085Low extends OpcodesZ80Low {
	// opcodes of this set are numbered from here
	private static final int EXTRA= 0x1000;

	private static final Object[] forms= {
		"RIM", op(0x20), "SIM", op(0x30),
		"DSUB", mark(op(0x08)), "ARHL", mark(op(0x10)), "RDEL", mark(op(0x18)), "SHLX", mark(op(0xd9)), "LHLX", mark(op(0xed)), "RSTV", mark(op(0xcb)),
		"LDHI", mark(op(0x28, 0x30000)), "LDSI", mark(op(0x38, 0x30000)), "JNX5", mark(op(0xdd, 0x40000)), "JX5", mark(op(0xfd, 0x40000)),
	};

	private static int[][] mark(final int[][] rows) {
		// Forms built by op have a single row, so setting the bit on row 0 marks the whole form.
		rows[0][1]|= 0x08;
		return rows;
	}

	@Override
	protected boolean encodeInstruction(final int mnemonic) throws AssemblerException, IOException {
		// For example, "RIM" is not in the base table and sits at index 1 here, so lookupOpcode
		// gives 0x1001 and this line reads forms[1].
		return mnemonic >= EXTRA ? matchOperands((int[][]) forms[mnemonic - EXTRA]) : super.encodeInstruction(mnemonic);
	}

	@Override
	protected int lookupOpcode(final String mnemonic) {
		final int opcode= super.lookupOpcode(mnemonic);
		if (opcode >= 0) return opcode;
		final int extra= indexOf(forms, mnemonic);
		return extra < 0 ? -1 : EXTRA + extra;
	}
}
