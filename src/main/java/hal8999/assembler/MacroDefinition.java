/*
 * Holds the body of a macro or repeat block and expands it by textual substitution. add stores
 * each body line together with the offsets of any placeholder names found in it. expand copies the
 * lines, puts arguments in at those offsets and frames the result with ENTER and EXIT marker
 * lines. The constructors differ by kind: REPT has no placeholders, IRP/IRPC have one placeholder
 * plus its values, and MACRO is named and normalizes all its parameters.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;

import java.util.Arrays;

// a MACRO (named), or a REPT/IRP/IRPC block (name == null, expanded when its ENDM is read)
final class MacroDefinition {
	String name;
	int iterations, lineCount;
	boolean empty;
	String[] lines= new String[16], values, placeholders;
	// per body line: the places of the parameters, offset << 8 | parameter index, ascending
	int[][] argPositions= new int[16][];
	final StringBuffer buffer= new StringBuffer();

	// REPT
	MacroDefinition(final int repeatCount, final boolean empty) {
		iterations= repeatCount;
		this.empty= empty;
		placeholders= new String[0];
	}

	// IRP/IRPC: the parameter, then its values
	MacroDefinition(final String[] operands, final boolean empty) throws AssemblerException {
		this.empty= empty;
		placeholders= empty ? new String[0] : new String[] { normalizeName(operands[0]) };
		values= empty ? new String[0] : Arrays.copyOfRange(operands, 1, operands.length);
		iterations= values.length;
	}

	// MACRO
	MacroDefinition(final String name, final String[] params) throws AssemblerException {
		this.name= Assembler.stripTrailingColons(name).toUpperCase();
		placeholders= new String[params.length];
		for (int i= 0; i < params.length; i++)
			placeholders[i]= normalizeName(params[i]);
		iterations= 1;
	}

	static String normalizeName(final String name) throws AssemblerException {
		if (name.length() == 0 || !SymbolTable.isSymbolStart(name.charAt(0))) throw new AssemblerException("Illegal Symbol");
		for (int i= 1; i < name.length(); i++)
			if (!SymbolTable.isSymbolChar(name.charAt(i))) throw new AssemblerException("Illegal Symbol");
		return name.toUpperCase();
	}

	void add(final String line) {
		if (lineCount == lines.length) {
			// Both arrays double together, so a line and its positions always share an index.
			lines= Arrays.copyOf(lines, lineCount * 2);
			argPositions= Arrays.copyOf(argPositions, lineCount * 2);
		}
		final String upper= line.toUpperCase();
		int[] positions= new int[0];
		for (int start= 0, end; start < upper.length(); start= end + 1) {
			for (end= start; end < upper.length() && SymbolTable.isSymbolChar(upper.charAt(end)); end++);
			// Each maximal run of symbol characters is compared with the placeholders. At a
			// non-symbol character the run is empty, and it never matches, because normalizeName
			// rejects empty names.
			final int index= Arrays.asList(placeholders).indexOf(upper.substring(start, end));
			if (index != -1) {
				positions= Arrays.copyOf(positions, positions.length + 1);
				// Packs the offset above the low 8 bits and the placeholder index in them. For
				// example, placeholder 0 found at offset 5 in "LD A,X" is stored as 0x500.
				positions[positions.length - 1]= start << 8 | index;
			}
		}
		lines[lineCount]= line;
		argPositions[lineCount++]= positions;
	}

	String[] expand(final String[] args) {
		final String[] expansion= new String[lineCount + 2];
		expansion[0]= "\0ENTER";
		for (int iter= 0; iter < lineCount; iter++) {
			buffer.delete(0, buffer.length());
			buffer.append(lines[iter]);
			// Replaces from the last position backwards, so that earlier offsets stay valid when
			// an argument is longer or shorter than its placeholder.
			for (int i= argPositions[iter].length - 1; i >= 0; i--) {
				final int at= argPositions[iter][i] >>> 8, index= argPositions[iter][i] & 0xff;
				// A placeholder without a matching argument is replaced by the empty string.
				buffer.replace(at, at + placeholders[index].length(), index < args.length ? args[index] : "");
			}
			expansion[iter + 1]= buffer.toString();
		}
		expansion[lineCount + 1]= "\0EXIT";
		return expansion;
	}
}
