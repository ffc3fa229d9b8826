/*
 * Two-pass assembler core. It reads source files line by line and splits each line with a small
 * tokenizer that works on the shared currentLine and pos cursor. Each statement goes to a
 * directive, a conditional block, a macro or repeat definition, or to the abstract lookupOpcode
 * and encodeInstruction that each processor implements. Generated bytes go into objectBytes, one
 * int per 16-bit address, where a tag in bits 16–23 marks a value pass one could not resolve;
 * after a clean pass one, pass two runs over that kept image, so both passes must lay out the same
 * sizes. linkOutput runs both passes over a file and copies the image into caller memory, while
 * assemble handles a single line.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public abstract class Assembler {
	/**
	 * Advances pos past every character found in skip and returns the first index not in that set,
	 * or end when the rest is all skipped; callers pass " \t," so blanks and commas between tokens
	 * are dropped.
	 */
	static final int skipChars(final String line, int pos, final int end, final String skip) {
		while (pos < end && skip.indexOf(line.charAt(pos)) != -1) pos++;
		return pos;
	}

	/**
	 * Returns the index of the first character from delims that lies outside quotes and outside
	 * parentheses, or end if there is none. A ';' still counts inside parentheses, so a comment
	 * always ends the scan. Example: with delims ",;" on "(B,C),D" the inner comma is passed over
	 * and 5 is returned.
	 */
	static final int findDelimiter(final String line, int pos, final int end, final String delims) {
		char c;

		// stringState follows a leading "AF", so that the quote of AF' does not open a string
		int nesting= 0, stringChar= 0, stringState= 0;
		// stringState moves to 1 when the first non-blank character is A or a, and to 2 when an F
		// or f follows. Any other first character that reaches the default branch sets it to -1.
		// In state 2 a single quote ends the token just after itself, so "AF'" with delims " ,;"
		// returns 3 instead of opening a string.
		while (pos < end) {
			c= line.charAt(pos);
			// Inside a string only the matching closing quote matters; delimiters and parentheses
			// are ignored until it appears.
			if (stringChar > 0) {
				if (c == stringChar) stringChar= 0;
				pos++;
			} else {
				// Tested before pos moves, so the returned index points at the delimiter itself,
				// not past it.
				if ((nesting == 0 || c == ';') && delims.indexOf(c) != -1) return (pos);
				pos++;
				switch (c) {
					case '"':
						stringChar= c;
						break;
					case '\'':
						stringChar= c;
						// pos is already past the quote here, so the quote stays part of the
						// token.
						if (stringState == 2) return (pos);
						break;
					case '(':
						nesting++;
						break;
					case ')':
						// The guard keeps an unmatched ')' from making nesting negative; a
						// negative value would stop every delimiter except ';' from matching.
						if (nesting > 0) nesting--;
						break;
					default:
						if (stringState == 0) {
							if (c == 'A' || c == 'a') {
								stringState= 1;
								break;
							}
							if (c != ' ' && c != '\t') stringState= -1;
						} else if (stringState == 1 && (c == 'F' || c == 'f')) {
							stringState= 2;
						}
						break;
				}
			}
		}
		return (pos);
	}

	/**
	 * Scans from just after an opening parenthesis, which is why nesting starts at 1. It returns
	 * the index just past the matching ')', or the index of a ';' outside quotes; if the line ends
	 * first, start is returned. Example: on "a,(b)),x" from 0 the inner pair raises and lowers
	 * nesting, and 6, just after the second ')', is returned.
	 */
	static final int skipArgument(final String line, int pos, final int end) {
		char c;
		char quote= 0;
		final int start= pos;
		int nesting= 1;
		while (pos < end) {
			c= line.charAt(pos);
			if (quote > 0) {
				if (c == quote) quote= 0;
				pos++;
				continue;
			}
			if (c == ';') return (pos);
			pos++;
			switch (c) {
				case '"':
				case '\'':
					quote= c;
					break;
				case '(':
					nesting++;
					break;
				case ')':
					if (--nesting <= 0) return (pos);
					break;
				default:
					break;
			}
		}
		return (start);
	}

	/**
	 * Counts comma-separated operands from pos up to a ';' or the line end; commas inside
	 * parentheses or quotes do not split an operand. Example: "A, (B,C) ;x" gives 2, because after
	 * the second operand the scan lands on ';', findDelimiter returns that start unchanged, and
	 * the loop ends.
	 */
	static final int countOperands(final String line, int pos) {
		int count= 0, start, end;
		end= line.length();
		while (pos < end) {
			start= skipChars(line, pos, end, " \t,");
			if ((pos= findDelimiter(line, start, end, ",;")) == start) break;
			count++;
		}
		return (count);
	}

	/**
	 * Returns line from start to end with trailing blanks and tabs removed; leading blanks are not
	 * trimmed. Callers skip blanks first and pass a range holding a non-blank character, since
	 * otherwise e can fall below start and substring throws.
	 */
	static final String trimmedSubstring(final String line, final int start, final int end) {
		char c;

		int e= end - 1;
		while (e > 0) {
			c= line.charAt(e);
			if (c != ' ' && c != '\t') break;
			e--;
		}
		return (line.substring(start, e + 1));
	}

	/**
	 * Removes trailing ':' characters but never the first character: "LOOP::" gives "LOOP", ":"
	 * stays ":" and "" stays "".
	 */
	static final String stripTrailingColons(final String line) {
		int pos;
		for (pos= line.length() - 1; pos > 0; pos--) {
			if (line.charAt(pos) != ':') break;
		}
		return (line.substring(0, pos + 1));
	}

	/**
	 * Returns true when line[start,end) is exactly one quoted string, false when no quote falls in
	 * that range, and throws "Bad String Format" when a quote is present but the text is not a
	 * single literal. The earlier of the two quote kinds decides: it must sit at start, and its
	 * next occurrence must be the last character. Example: "'AB'" with start 0 and end 4 passes;
	 * "X'A'" fails.
	 */
	static final boolean checkStringLiteral(final String line, final int start, final int end) throws AssemblerException {
		int posSq, posDq, pos;
		posSq= line.indexOf('\'', start);
		posDq= line.indexOf('"', start);
		// Treating an absent quote as end lets the comparisons below handle "absent" and "beyond
		// the range" the same way.
		if (posSq == -1) posSq= end;
		if (posDq == -1) posDq= end;
		if (posSq < end && posSq < posDq) {
			if (posSq != start) throw new AssemblerException("Bad String Format");
			if ((pos= line.indexOf('\'', posSq + 1)) == -1 || pos != end - 1) throw new AssemblerException("Bad String Format");
			return true;
		}
		if (posDq < end) {
			if (posDq != start) throw new AssemblerException("Bad String Format");
			if ((pos= line.indexOf('"', posDq + 1)) == -1 || pos != end - 1) throw new AssemblerException("Bad String Format");
			return true;
		}
		return false;
	}

	/**
	 * Translates the character through Log.charValue with the given table; a code of 0x100 or more
	 * cannot be stored in a byte and is reported in the message.
	 */
	static final int charCode(final String line, final int pos, final String charTable) throws AssemblerException {
		final int ch;
		if ((ch= Log.charValue(charTable, line.charAt(pos))) < 0x100) return ch;
		throw new AssemblerException("Invalid CHR <U+" + Log.hex(ch, 2) + ">");
	}

	/**
	 * Quotes one character for reuse as an operand text, switching to double quotes only for the
	 * single quote itself.
	 */
	static final String quoteChar(final char c) {
		return c != '\'' ? "'" + c + '\'' : "\"" + c + '"';
	}

	/**
	 * Entry 0 is the separator written before and after each of the other banners; 1 and 2 open
	 * the passes, 3 precedes the symbol table and 4 ends a failed run.
	 */
	static private final String[] sectionMarkers= { "------------------------\n", "####     PASS:1     ####\n", "####     PASS:2     ####\n",
			"####  SYMBOL TABLE  ####\n", "####     ABEND!     ####\n" };

	/**
	 * One int cell per 16-bit address, so objectBytes covers 0x0000 to 0xffff.
	 */
	private static final int MEM_SIZE= 64 * 1024;

	private ConditionalStack conditionals;
	private SymbolTable symbols;
	private MacroTable macros;
	private String currentLine;
	/**
	 * Read position in currentLine shared by all tokenizer helpers; most of them move it past what
	 * they consumed, so the order of calls decides which operand is read next.
	 */
	private int pos;
	/**
	 * -1 marks an unwritten cell, 0..0xff a finished byte, and a value with a tag in bits 16–23 a
	 * placeholder for a byte not yet resolved. It is refilled with -1 before pass one, but not
	 * between two clean passes.
	 */
	private int[] objectBytes;
	private BufferedWriter listing;
	private String linePrefix, userErrorMessage;
	/**
	 * firstPass chooses lookup instead of full resolution and turns on overlap checks; debug makes
	 * line errors recoverable; hasErrors records any error in the current pass; fatalErrorSeen
	 * lets only the innermost failing file add line details.
	 */
	private boolean firstPass, debug, hasErrors, fatalErrorSeen;

	/**
	 * Text of up to five operands of the current instruction, indexed by slot.
	 */
	private String[] operandTexts= new String[5];
	/**
	 * Type code of each slot from lookupOperandType; an empty slot holds 0x00ff0000.
	 */
	private int[] operandValues= new int[5];

	/**
	 * Operand bytes collected for one form by matchPattern; they are used in order wherever the
	 * opcode pattern has a zero byte.
	 */
	private int[] operandBytes= new int[3];

	/**
	 * Receives an index returned by lookupOpcode; the protected emitOpcode, emitMarkedOpcode,
	 * matchOperands and matchOperandForms helpers are available to it. A false result goes back
	 * through assembleMnemonic, giving "Syntax Error" in assemble or label handling in
	 * processStatement.
	 */
	protected abstract boolean encodeInstruction(final int mnemonic) throws AssemblerException, IOException;

	/**
	 * -1 means the name is not a mnemonic; any other value is passed on to encodeInstruction.
	 */
	protected abstract int lookupOpcode(final String mnemonic);

	/**
	 * Classifies one operand text into a type code whose tag in bits 16–23 is compared by
	 * matchPattern.
	 */
	protected abstract int lookupOperandType(final String operand) throws AssemblerException;

	public Assembler() {
		// Uses a symbol table capacity of 5000.
		this(5000);
	}

	/**
	 * The macro and symbol tables share the Log.KEYMAP character table, and the symbol table also
	 * receives the macro table.
	 */
	private Assembler(final int capacity) {
		final String charTable= Log.KEYMAP;
		final char[] charValues= Log.KEYMAP.toCharArray();
		conditionals= new ConditionalStack();
		macros= new MacroTable(charTable, charValues);
		symbols= new SymbolTable(macros, capacity, charTable);
	}

	/**
	 * Allocates the image once and marks every cell unwritten. The macros flag also empties the
	 * macro and symbol tables; one-line assembly leaves them, so symbols from an earlier run stay
	 * visible.
	 */
	private void reset(final BufferedWriter listing, final boolean macros) {
		if (objectBytes == null) objectBytes= new int[MEM_SIZE];
		Arrays.fill(objectBytes, -1);
		this.listing= listing;
		linePrefix= "\t";
		conditionals.clear();
		if (macros) {
			this.macros.clear();
			symbols.clear();
		}
	}

	public String[] getVersionInfo() {
		return new String[] { "Asm2Obj : Version 1.3.3" };
	}

	private static String modeSuffix(final boolean longMode) {
		return longMode ? " l" : " m";
	}

	private static String bankSuffix(final boolean highBank) {
		return highBank ? " h" : " l";
	}

	private static int highByte(final int value) {
		return (value >>> 8) & 0xff;
	}

	/**
	 * Assembles one line at origin 0 with full resolution and copies the produced cells into
	 * output, returning their count; errors are logged, not thrown. If the end address exceeds
	 * output.length, nothing is copied and output.length + 1 is returned. Example: "DB 1,2,3"
	 * fills cells 0–2, leaves the address at 3 and returns 3.
	 */
	public final int assemble(final int[] output, final String line, final int base) {
		int length;
		reset(null, false);
		firstPass= false;
		try {
			setOrigin(0);
			if (startLine(line)) {
				String mnemonic, directive;
				mnemonic= nextOperand(" \t,;");
				// Only data directives and mnemonics are accepted here; a line with nothing before
				// its comment yields 0 bytes.
				if ((directive= mnemonic.toUpperCase()).equals("DEFS") || directive.equals("DS") || directive.equals("RMB")) {
					// The default fill is 0 here, so reserved bytes are emitted, unlike DEFS in
					// source files.
					reserveSpace(0);
				} else if (directive.equals("DEFB") || directive.equals("DB") || directive.equals("FCB") || directive.equals("DEFM") || directive.equals("DM") || directive.equals("FCC")) {
					emitDefBytes();
				} else if (directive.equals("DEFW") || directive.equals("DW") || directive.equals("FDB")) {
					emitDefWords();
				} else if (!assembleMnemonic(directive)) Log.error(null, "Syntax Error");
			}
		} catch (final IOException ioe) {
			Log.error(null, ioe.getMessage());
		} catch (final AssemblerException ae) {
			Log.error(null, ae.getMessage());
		}
		if ((length= symbols.getAddress()) > output.length) return output.length + 1;
		System.arraycopy(objectBytes, 0, output, 0, length);
		return (length);
	}

	/**
	 * Assembles the file and copies each written cell at address a into mem[a - base]. Runs of
	 * copied and uncopied addresses are reported through Log, and the lowest and highest mem index
	 * written go to Log.finishRange.
	 */
	public final int linkOutput(final String section, final int[] mem, final int base, final File file) {
		int address, target, range, byteValue, low, high;
		Log.info(section, file);
		low= 0xffff;
		high= 0;
		try {
			// range holds the open run: -1 for none, a value of 0 or more for an uncopied run
			// starting at that address, and a value of -2 or less for a copied run starting at -2
			// - range. Example: a copied run opened at 0x100 is held as -0x102.
			range= -1;
			if (assemblePasses(null, null, file) == null) throw new AssemblerException("ABEND");
			address= 0;
			// target follows address shifted by base: with base 0x8000, address 0x8000 lands in
			// mem[0] and lower addresses fall outside mem.
			target= -base;
			while (address < objectBytes.length) {
				// A negative cell is unwritten and closes any open run.
				if ((byteValue= objectBytes[address]) < 0) {
					if (range != -1) range= Log.flushRange(section, range, address);
				} else if (target >= 0 && target < mem.length) {
					if (range >= 0) range= Log.flushRange(section, range, address);
					// A new run opens only when range is back at -1.
					if (range == -1) range= -2 - address;
					mem[target]= byteValue;
					if (low > target) low= target;
					if (high < target) high= target;
				} else {
					if (range < -1) range= Log.flushRange(section, range, address);
					if (range == -1) range= address;
				}
				address++;
				target++;
			}
			if (range != -1) Log.flushRange(section, range, address);
		} catch (final AssemblerException ae) {
			Log.error(section, ae);
			low= 0;
			high= -1;
		}
		return (Log.finishRange(section, low, high));
	}

	/**
	 * Runs pass one and pass two over the file and returns "" on success or null when either pass
	 * found errors; IO failures are wrapped in AssemblerException.
	 */
	private String assemblePasses(final BufferedWriter listingOut, final BufferedWriter symbolOut, final File file) throws AssemblerException {
		String[] versionInfo;
		reset(null, true);
		try {
			debug= listing != null;
			hasErrors= false;
			userErrorMessage= null;
			fatalErrorSeen= false;
			if (listing != null) {
				versionInfo= getVersionInfo();
				listing.write("------------------------------------------------\n");
				for (int i= 0; i < versionInfo.length; i++)
					listing.write(versionInfo[i] + "\n");
				listing.write("------------------------------------------------\n");
			}
			listing= null;

			// Pass one defines symbols; operands that cannot be resolved yet leave tagged
			// placeholders in objectBytes.
			firstPass= true;
			processFile(file, -1);

			listing= null;
			currentLine= null;

			if (hasErrors) {
				Arrays.fill(objectBytes, -1);
				conditionals.clear();
				macros.clear();
				symbols.clear();
				hasErrors= false;
				writeBanner(1);
			} else {
				// After a clean pass one, objectBytes is kept so pass two can check its sizes
				// against it, while conditional and macro state is cleared and symbols.init()
				// prepares the table.
				conditionals.clear();
				macros.clear();
				symbols.init();
				firstPass= false;
				debug= false;
				writeBanner(2);
			}
			processFile(file, -1);

			// A message left by END's entry check counts as an error even when no line failed.
			if (userErrorMessage != null) {
				Log.error("User-Defined Error", userErrorMessage);
				hasErrors= true;
			}

			if (hasErrors) {
				Log.info(null, sectionMarkers[4].substring(0, sectionMarkers[4].length() - 1));
				writeBanner(4);
				return null;
			}
			writeBanner(3);
			symbols.writeTable(listing);
			if (listing != null) listing.write(sectionMarkers[0]);
			symbols.writeOutput(null);
			return "";
		} catch (final IOException ioex) {
			throw new AssemblerException("Asm2Obj", ioex);
		}
	}

	/**
	 * Reads file and sends each non-empty line to processLine; address is the listing address of
	 * the INCLUDE or CHAIN line that opened it, or -1 at top level. Nested files come back here
	 * through processStatement and share all assembler state.
	 */
	private void processFile(final File file, final int address) throws AssemblerException, IOException {
		int lineNumber;
		String parent, line, lineInfo;
		BufferedReader reader;
		line= "";
		lineNumber= 0;
		parent= file.getParent();
		reader= null;
		try {
			// Source files are decoded as Windows-31J.
			reader= Log.openReader(file, "Windows-31J");
			if (currentLine != null) writeListingLine(address, currentLine);
			while ((line= reader.readLine()) != null) {
				lineNumber++;
				// Blank lines are only listed.
				if (line.length() == 0) {
					if (conditionals.isInactive())
						trace(";;                   -", line);
					else
						trace(line);
					continue;
				}
				// With debug set, a failing line is flagged and traced and reading goes on; an
				// earlier fatal failure or a "Fatal Error" message still aborts. The message test
				// uses ==, so it matches only a message built from that same literal.
				if (debug) {
					try {
						processLine(line, parent);
					} catch (final FileNotFoundException fnfex) {
						hasErrors= true;
						if (fatalErrorSeen) throw fnfex;
						trace("! ", "File Not Found", line);
					} catch (final AssemblerException asmex) {
						String message;
						hasErrors= true;
						if (fatalErrorSeen) throw asmex;
						if ((message= asmex.getMessage()) == "Fatal Error") throw asmex;
						trace("! ", message, line);
					}
				} else {
					processLine(line, parent);
				}
				// closed stops this file, and each enclosing file stops too, since it makes the
				// same check after its INCLUDE line returns.
				if (conditionals.closed) break;
				// END or CHAIN raise endReached, which is consumed here. If END left a user error,
				// closed is set so enclosing files stop as well; otherwise the rest of this file
				// is traced as skipped.
				final boolean ended= conditionals.endReached;
				conditionals.endReached= false;
				if (!ended) continue;
				if (userErrorMessage != null)
					conditionals.closed= true;
				else
					while ((line= reader.readLine()) != null) {
						lineNumber++;
						trace(";;                   -", line);
					}
				break;
			}
			if (listing != null && userErrorMessage == null) listing.write("[EOF:" + file.getPath() + "]\n");
			return;
		} catch (final FileNotFoundException fnfex) {
			// line is still empty only if no line was read, that is the file failed to open, so
			// the exception passes on unchanged.
			if (line.equals("")) throw fnfex;
			if (fatalErrorSeen) throw fnfex;
			fatalErrorSeen= true;
			trace("! ", "Fatal Error", line);
			lineInfo= new StringBuffer().append("Line(").append(lineNumber).append(") : ").append(line).toString();
			throw new AssemblerException("Asm2Obj", fnfex.getMessage(), lineInfo, file);
		} catch (final IOException ioex) {
			if (fatalErrorSeen) throw ioex;
			fatalErrorSeen= true;
			trace("! ", "Fatal Error", line);
			lineInfo= new StringBuffer().append("Line(").append(lineNumber).append(") : ").append(line).toString();
			throw new AssemblerException("Asm2Obj", ioex.getMessage(), lineInfo, file);
		} catch (final AssemblerException asmex) {
			final String message;
			if (fatalErrorSeen) throw asmex;
			fatalErrorSeen= true;
			message= asmex.getMessage();
			trace("! ", message, line);
			lineInfo= new StringBuffer().append("Line(").append(lineNumber).append(") : ").append(line).toString();
			throw new AssemblerException("Asm2Obj", message, lineInfo, file);
		} finally {
			// A failure to close is only warned about, so it does not replace an exception already
			// in flight.
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException ioex) {
					Log.warn("Asm2Obj", ioex);
				}
			}
		}
	}

	/**
	 * A line with a token before any comment character goes to processStatement. Otherwise a line
	 * starting with '*' is copied as a comment and any other is traced, or traced as skipped
	 * inside a false conditional.
	 */
	private void processLine(final String line, final String parent) throws AssemblerException, IOException {
		if (startLine(line)) {
			processStatement(parent, -1);
		} else {
			if (conditionals.isInactive()) {
				trace(";;                   -", line);
			} else if (line.startsWith("*"))
				writeListingComment(line);
			else
				trace(line);
		}
	}

	/**
	 * Parses one statement from currentLine at pos. The first token is taken as label or keyword,
	 * and the next one is checked for EQU or '='. Then directives, macro calls and mnemonics are
	 * tried in a fixed order. An unknown first token followed by more text is defined as a label,
	 * and the loop runs again with address holding its value, so "LOOP: LD A,B" defines LOOP and
	 * then handles LD. A negative address means no label has been seen on this line yet.
	 */
	private void processStatement(final String parent, int address) throws AssemblerException, IOException {
		boolean isEquate;
		int start, end, delim;
		String keyword, label, word;
		while (true) {
			end= currentLine.length();
			start= skipChars(currentLine, pos, end, " \t,");
			pos= findDelimiter(currentLine, start, end, " \t,:;");
			if (pos == start) throw new AssemblerException("Missing Operand");
			// Colons right after the first token stay part of it.
			while (pos < end && currentLine.charAt(pos) == ':')
				pos++;
			label= trimmedSubstring(currentLine, start, pos);
			keyword= label.toUpperCase();

			end= currentLine.length();
			start= skipChars(currentLine, pos, end, " \t,");
			delim= findDelimiter(currentLine, start, end, " \t,;");
			// The second token is only peeked at; pos moves past it only for EQU or '='.
			if (delim > start) {
				word= currentLine.substring(start, delim).toUpperCase();
				if (word.equals("EQU") || word.equals("=")) {
					isEquate= true;
					pos= delim;
				} else
					isEquate= false;
			} else
				isEquate= false;
			if (isEquate) {
				if (captureMacroLine()) return;
				if (skipIfInactive()) return;
				// EQU cannot follow a label that was already defined on this line.
				if (address >= 0) throw new AssemblerException("Syntax Error");
				// Pass one evaluates the operand and assigns it; pass two calls defineSymbol
				// instead of re-evaluating the operand.
				if (firstPass)
					address= symbols.assignSymbol(label, nextOperand(",;"));
				else
					address= symbols.defineSymbol(label, false);
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("IF")) {
				if (captureMacroLine()) return;
				// When openIf returns true the line is traced as skipped and its condition is not
				// evaluated.
				if (conditionals.openIf()) {
					trace(";;                   -", currentLine);
					return;
				}
				try {
					conditionals.setCondition(parseValue() != 0);
				} catch (final AssemblerException asmex) {
					conditionals.setState(ConditionalStack.DONE);
					throw asmex;
				}
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("IFDEF")) {
				if (captureMacroLine()) return;
				if (conditionals.openIf()) {
					trace(";;                   -", currentLine);
					return;
				}
				conditionals.setCondition(symbols.isDefined(nextOperandOrNull()));
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("IFNDEF")) {
				if (captureMacroLine()) return;
				if (conditionals.openIf()) {
					trace(";;                   -", currentLine);
					return;
				}
				conditionals.setCondition(!symbols.isDefined(nextOperandOrNull()));
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("ELSEIF")) {
				if (captureMacroLine()) return;
				if (conditionals.isInactiveBranch()) {
					trace(";;                   -", currentLine);
					return;
				}
				// An ELSEIF or ELSE with no open IF sets RECOVERED and is reported.
				if (conditionals.isEmpty()) {
					conditionals.setState(ConditionalStack.RECOVERED);
					throw new AssemblerException("ELSEIF without IF");
				}
				if (conditionals.isInElse()) {
					conditionals.setState(ConditionalStack.DONE);
					throw new AssemblerException("Syntax Error");
				}
				// Once a branch has been taken, DONE makes every later branch of this IF skipped;
				// otherwise the ELSEIF condition is evaluated like an IF.
				if (conditionals.isBranchTaken()) {
					conditionals.setState(ConditionalStack.DONE);
				} else {
					try {
						conditionals.setCondition(parseValue() != 0);
					} catch (final AssemblerException asmex) {
						conditionals.setState(ConditionalStack.DONE);
						throw asmex;
					}
				}
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("ELSE")) {
				if (captureMacroLine()) return;
				if (conditionals.isInactiveBranch()) {
					trace(";;                   -", currentLine);
					return;
				}
				if (conditionals.isEmpty()) {
					conditionals.setState(ConditionalStack.RECOVERED);
					throw new AssemblerException("ELSE without IF");
				}
				if (conditionals.isInElse()) {
					conditionals.setState(ConditionalStack.DONE);
					throw new AssemblerException("Syntax Error");
				}
				if (conditionals.isBranchTaken())
					conditionals.setState(ConditionalStack.DONE);
				else
					conditionals.setState(ConditionalStack.ELSE);
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("ENDIF")) {
				if (captureMacroLine()) return;
				if (conditionals.isEmpty()) throw new AssemblerException("ENDIF without IF");
				// The level drops before the inactive test, so an ENDIF that closes a skipped
				// block inside active code is listed normally.
				--conditionals.level;
				if (conditionals.isInactive()) {
					trace(";;                   -", currentLine);
					return;
				}
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("ENDM")) {
				if (skipIfInactive()) return;
				final boolean finished;
				// macros.level minus definitionIndex is the depth of open definition blocks; equal
				// values mean no block is open.
				if (macros.definitionIndex == macros.level) throw new AssemblerException("Syntax Error");
				// Still nested: this ENDM closes an inner block and is stored as body text.
				if (--macros.level > macros.definitionIndex) {
					macros.definitions[macros.definitionIndex].add(currentLine);
					finished= false;
				} else if (macros.definitions[macros.definitionIndex].name == null) {
					// a block without a name is expanded as soon as it is closed
					finished= true;
				} else {
					// A named macro keeps its definition in the current slot; definitionIndex
					// moves on to a fresh slot and level follows it to show that no block is open.
					macros.level= ++macros.definitionIndex;
					finished= false;
				}
				trace(currentLine);
				// expand macro
				if (finished) {
					final MacroDefinition macro;
					final int iterations;
					String[] expansion;

					macro= macros.definitions[macros.definitionIndex];

					iterations= macro.iterations;

					expansion= null;
					// Each iteration is framed by ENTER and EXIT markers, so the array holds
					// (lineCount + 2) * iterations lines; REPT 3 over 2 body lines gives 12. An
					// empty or failed block, or zero iterations, leaves expansion null and nothing
					// runs.
					if (!macro.empty && iterations > 0) {
						int index;
						expansion= new String[(macro.lineCount + 2) * iterations];
						index= 0;
						if (macro.values == null) {
							for (int iteration= 0; iteration < iterations; iteration++) {
								expansion[index++]= "\0ENTER";
								for (int iter= 0; iter < macro.lineCount; iter++)
									expansion[index++]= macro.lines[iter];
								expansion[index++]= "\0EXIT";
							}
						} else {
							// For IRP and IRPC each placeholder occurrence is replaced by this
							// iteration's value. Columns are kept from bit 8 upward and replaced
							// from last to first, so text of a different length does not shift
							// offsets still to be used.
							final int placeholderLength= macro.placeholders[0].length();
							for (int iteration= 0; iteration < iterations; iteration++) {
								expansion[index++]= "\0ENTER";
								final String argument= macro.values[iteration];
								for (int iter= 0; iter < macro.lineCount; iter++) {
									final int[] positions;
									macro.buffer.delete(0, macro.buffer.length());
									macro.buffer.append(macro.lines[iter]);
									positions= macro.argPositions[iter];
									for (int i= positions.length - 1; i >= 0; i--) {
										final int at= positions[i] >>> 8;
										macro.buffer.replace(at, at + placeholderLength, argument);
									}
									expansion[index++]= macro.buffer.toString();
								}
								expansion[index++]= "\0EXIT";
							}
						}
					}
					processExpansion(expansion, parent);
				}
				return;
			}
			if (keyword.equals("REPT")) {
				if (skipIfInactive()) return;
				// While another block is being defined the line is only recorded; otherwise a
				// block opens.
				if (macros.isBusy()) {
					macros.recordLine(currentLine);
				} else {
					final String[] operands;
					AssemblerException error;
					int repeat;
					operands= collectOperands();
					error= null;
					repeat= 0;
					// Errors are collected rather than thrown, so the block is still pushed and
					// its lines up to ENDM are consumed; push receives the error.
					if (operands.length != 1) error= new AssemblerException("Syntax Error");
					if (error == null) {
						try {
							repeat= symbols.resolveExpression(operands[0], -1, -1);
						} catch (final AssemblerException asmex) {
							error= asmex;
						}
					}
					// "REPT 3" gives 3 iterations; counts above 0xffff are refused with zero
					// iterations.
					if (repeat > 0xffff) {
						repeat= 0;
						if (error == null) error= new AssemblerException("Illegal Operation");
					}
					macros.level++;
					macros.push(new MacroDefinition(repeat, error != null), error);
				}
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("IRP")) {
				if (skipIfInactive()) return;
				if (macros.isBusy()) {
					macros.recordLine(currentLine);
				} else {
					final String[] operands;
					AssemblerException error;
					operands= collectOperands();
					error= null;
					// IRP needs a placeholder name and at least one value; the name is only
					// validated here.
					if (operands.length < 2) error= new AssemblerException("Syntax Error");
					if (error == null) {
						try {
							MacroDefinition.normalizeName(operands[0]);
						} catch (final AssemblerException asmex) {
							error= asmex;
						}
					}
					macros.level++;
					macros.push(new MacroDefinition(operands, error != null), error);
				}
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("IRPC")) {
				if (skipIfInactive()) return;
				if (macros.isBusy()) {
					macros.recordLine(currentLine);
				} else {
					String[] operands;
					AssemblerException error;
					String name;
					operands= collectOperands();
					error= null;
					if (operands.length < 2) error= new AssemblerException("Syntax Error");
					name= null;
					if (error == null) {
						try {
							name= MacroDefinition.normalizeName(operands[0]);
						} catch (final AssemblerException asmex) {
							error= asmex;
						}
					}
					if (error == null) {
						try {
							final String text;
							final int length;
							// The second operand is evaluated as a string, and each character
							// becomes one value: its quoteChar text when the table defines that
							// code, otherwise "$" and its hex. With "AB" and both codes defined,
							// the operands become the normalized name, 'A' and 'B'.
							text= symbols.getString(operands[1]);
							length= text.length();
							operands= new String[length + 1];
							operands[0]= name;
							for (int index= 0; index < length; index++) {
								final int code= charCode(text, index, macros.charTable);
								if (Log.isDefined(macros.charTable, code))
									operands[index + 1]= quoteChar(macros.charValues[code]);
								else
									operands[index + 1]= "$" + Log.hex(code, 1);
							}
						} catch (final AssemblerException asmex) {
							error= asmex;
						}
					}
					macros.level++;
					macros.push(new MacroDefinition(operands, error != null), error);
				}
				writeListingLine(address, currentLine);
				return;
			}
			// The MACRO keyword is the token after the label, so "NAME MACRO a,b" defines NAME
			// with parameters a and b.
			if (matchKeyword("MACRO")) {
				if (skipIfInactive()) return;
				if (macros.isBusy())
					macros.recordLine(currentLine);
				else
					macros.define(label, collectOperands());
				writeListingLine(address, currentLine);
				return;
			}
			// While a definition is open, every line not handled above is recorded.
			if (captureMacroLine()) return;
			// When startsMacroCall accepts the line, callIndex selects the definition whose expand
			// builds the lines with the operands substituted.
			if (macros.startsMacroCall(label, currentLine, pos)) {
				if (skipIfInactive()) return;
				final String[] operands= collectOperands();
				final String[] expansion= macros.definitions[macros.callIndex].expand(operands);
				writeListingLine(address, currentLine);
				processExpansion(expansion, parent);
				return;
			}
			if (matchKeyword("FUNCTION")) {
				if (skipIfInactive()) return;
				// Functions are defined only in pass one; pass two only lists the line.
				if (firstPass) symbols.defineFunction(label, collectOperands());
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("ORG")) {
				if (skipIfInactive()) return;
				// ORG cannot follow a label on the same line.
				if (address >= 0) throw new AssemblerException("Syntax Error");
				address= setOrigin(parseValue());
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("END")) {
				if (skipIfInactive()) return;
				// endReached tells the reading loop to stop. An optional operand goes to
				// checkEntry; a non-null result puts its first entry into userErrorMessage and has
				// its last entry traced.
				conditionals.endReached= true;
				final String entry;
				if ((entry= nextOperandOrNull()) != null) {
					final String[] result;
					try {
						result= symbols.checkEntry(entry);
						if (result != null) userErrorMessage= result[0];
					} catch (final AssemblerException asmex) {
						userErrorMessage= asmex.getMessage();
						trace("! ", userErrorMessage, currentLine);
						return;
					}
					if (userErrorMessage != null) {
						trace("! ", result[result.length - 1], currentLine);
						return;
					}
				}
				address= symbols.getAddress();
				writeListingLine(address, currentLine);
				return;
			}
			if (keyword.equals("CHAIN")) {
				if (skipIfInactive()) return;
				// endReached is raised in finally, so the current file stops after the chained
				// file, even when that file fails.
				final File file= Log.resolveFile(parent, symbols.getString(nextOperand(",;")));
				try {
					processFile(file, address);
				} finally {
					conditionals.endReached= true;
				}
				return;
			}
			if (keyword.equals("INCLUDE")) {
				if (skipIfInactive()) return;
				// Reading continues after the included file returns unless it set closed.
				processFile(Log.resolveFile(parent, symbols.getString(nextOperand(",;"))), address);
				return;
			}
			if (keyword.equals("BINCLUDE")) {
				if (skipIfInactive()) return;
				includeBinary(Log.resolveFile(parent, symbols.getString(nextOperand(",;"))));
				return;
			}
			if (keyword.equals("SYMBOL")) {
				if (skipIfInactive()) return;
				// Symbol files are loaded in pass one only.
				if (firstPass) {
					final File file= Log.resolveFile(parent, symbols.getString(nextOperand(",;")));
					symbols.loadSymbols(file);
				}
				trace(currentLine);
				return;
			}
			if (keyword.equals("DEFS") || keyword.equals("DS") || keyword.equals("RMB")) {
				if (skipIfInactive()) return;
				// -2 reserves the space without writing bytes, as done in reserveSpace.
				reserveSpace(-2);
				return;
			}
			if (keyword.equals("DEFB") || keyword.equals("DB") || keyword.equals("FCB") || keyword.equals("DEFM") || keyword.equals("DM") || keyword.equals("FCC")) {
				if (skipIfInactive()) return;
				emitDefBytes();
				return;
			}
			if (keyword.equals("DEFW") || keyword.equals("DW") || keyword.equals("FDB")) {
				if (skipIfInactive()) return;
				emitDefWords();
				return;
			}
			// RELAXED and SKIP are only listed.
			if (keyword.equals("RELAXED")) {
				if (skipIfInactive()) return;
				trace(";;;;                  ", currentLine);
				return;
			}
			if (keyword.equals("SKIP")) {
				if (skipIfInactive()) return;
				trace(";;;;                  ", currentLine);
				return;
			}
			if (conditionals.isInactive()) {
				// In a false conditional only known opcodes are recognised and traced as skipped;
				// any other token falls through to label handling.
				if (lookupOpcode(keyword) != -1) {
					skipIfInactive();
					return;
				}
			} else if (assembleMnemonic(keyword))
				return;
			// a label followed by a statement on the same line
			if (hasOperandAhead(",;/*")) {
				// A second label on one line is a syntax error.
				if (address >= 0) throw new AssemblerException("Syntax Error");
				// In skipped code the label is not defined; MIN_VALUE still records that one was
				// seen.
				if (conditionals.isInactive())
					address= Integer.MIN_VALUE;
				else if (firstPass)
					address= symbols.add(label);
				else
					address= symbols.defineSymbol(label, true);
				continue;
			}
			// A label alone on its line.
			if (skipIfInactive()) return;
			if (address < 0)
				if (firstPass)
					address= symbols.add(label);
				else
					address= symbols.defineSymbol(label, true);
			else
				throw new AssemblerException("Syntax Error");
			writeListingLine(address, currentLine);
			return;
		}
	}

	/**
	 * Runs expanded lines with the "+\t" listing prefix. ENTER saves the current expansion number
	 * in savedExpansions and takes the next one from nextExpansion; EXIT restores the saved
	 * number, so nested expansions each get their own number, up to 0xffff. The markers are
	 * compared with ==, so only the marker literals match, never source text with the same
	 * characters.
	 */
	private void processExpansion(final String[] lines, final String parent) throws AssemblerException, IOException {
		String line;
		int index;
		if (lines == null) return;
		index= 0;
		while (index < lines.length) {
			linePrefix= "+\t";
			if ((line= lines[index++]) == "\0ENTER") {
				macros.savedExpansions[macros.savedCount]= macros.currentExpansion;
				macros.savedCount++;
				macros.currentExpansion= macros.nextExpansion++;
				if (macros.currentExpansion > 0xffff) throw new AssemblerException("Too Many Symbols");

				trace(formatLabel(macros.currentExpansion));
				continue;
			}
			if (line == "\0EXIT") {
				trace(formatLabel((macros.currentExpansion= macros.savedExpansions[--macros.savedCount])));
				continue;
			}
			try {
				processLine(line, parent);
			} catch (final AssemblerException asmex) {
				String message;
				message= asmex.getMessage();
				trace("! ", message, currentLine);
				// Without debug any line error becomes a single "Fatal Error" for the whole
				// expansion; with debug the error is flagged and the expansion continues unless it
				// is already fatal.
				if (!debug) {
					linePrefix= "\t";
					throw new AssemblerException("Fatal Error");
				}
				hasErrors= true;
				if (message == "Fatal Error") {
					linePrefix= "\t";
					throw asmex;
				}
			}
			// END inside an expansion is handled as in processFile; the remaining lines are traced
			// as skipped, with markers shown as "#****".
			if (!conditionals.endReached) continue;
			if (userErrorMessage != null)
				conditionals.closed= true;
			else {
				linePrefix= "+\t";
				while (index < lines.length) {
					if ((line= lines[index++]) == "\0ENTER") {
						trace(";;                   -", "#****");
						continue;
					}
					if (line == "\0EXIT") {
						trace(";;                   -", "#****");
						continue;
					}
					trace(";;                   -", line);
				}
			}
			break;
		}
		// The plain prefix is restored whichever way the loop ended without an exception.
		linePrefix= "\t";
	}

	/**
	 * -1 prints as "#----".
	 */
	private static final String formatLabel(final int value) {
		return "#" + (value == -1 ? "----" : Log.hex(value, 2));
	}

	/**
	 * Returns true when the line was taken into the open definition, or skipped because the
	 * conditional is inactive.
	 */
	private boolean captureMacroLine() throws IOException {
		if (macros.isBusy()) {
			if (skipIfInactive()) return true;
			macros.definitions[macros.definitionIndex].add(currentLine);
			trace(currentLine);
			return true;
		}
		return false;
	}

	/**
	 * Directives with effects call this first, so nothing in a false branch is executed; the line
	 * is still listed.
	 */
	private boolean skipIfInactive() throws IOException {
		if (conditionals.isInactive()) {
			trace(";;                   -", currentLine);
			return true;
		}
		return false;
	}

	/**
	 * This and the listing writers below return at once when listing is null.
	 */
	private void writeBanner(final int index) throws IOException {
		if (listing == null) return;
		listing.write(sectionMarkers[0]);
		listing.write(sectionMarkers[index]);
		listing.write(sectionMarkers[0]);
	}

	/**
	 * The 22 blank columns stand for the address and byte area, so the text lines up with
	 * writeListingLine.
	 */
	private void trace(final String line) throws IOException {
		if (listing == null) return;
		listing.write("                      ");
		listing.write(linePrefix);
		listing.write(line);
		listing.write("\n");
	}

	private void trace(final String label, final String line) throws IOException {
		if (listing == null) return;
		listing.write(label);
		listing.write(linePrefix);
		listing.write(line);
		listing.write("\n");
	}

	/**
	 * The 2-character label plus the name padded to 20 fill the same 22 columns as the address
	 * area.
	 */
	private void trace(final String label, String name, final String line) throws IOException {
		if (listing == null) return;
		listing.write(label);
		name= Log.pad(name, ' ', 20);
		listing.write(name);
		listing.write(linePrefix);
		listing.write(line);
		listing.write("\n");
	}

	private void writeListingLine(final int position, final String line) throws IOException {
		if (listing == null) return;
		// A negative position gets blanks of the same width as the address columns.
		if (position < 0)
			listing.write("                      ");
		else {
			listing.write("  " + Log.hex(position, 2));
			listing.write("                ");
		}
		listing.write(linePrefix);
		listing.write(line);
		listing.write("\n");
	}

	private void writeListingComment(final String line) throws IOException {
		if (listing == null) return;
		listing.write(line);
		listing.write("\n");
	}

	private void writeSymbolLine(final int position, final String name, final String line) throws IOException {
		if (listing == null) return;
		if (position < 0)
			listing.write("        ");
		else {
			listing.write("  " + Log.hex(position, 2));
			listing.write("  ");
		}
		// The name is padded to 14 columns.
		listing.write(Log.pad(name, ' ', 14));
		listing.write(linePrefix);
		listing.write(line);
		listing.write("\n");
	}

	/**
	 * Lists size cells from base: plain bytes in hex, cells with a known tag as a placeholder
	 * letter, and any other tag as "**". Addresses wrap through & 0xffff, and the row is padded to
	 * seven byte columns; marked prefixes "* ".
	 */
	private void writeBytesLine(final int[] mem, int base, final int size, final boolean marked, final String line) throws IOException {
		if (listing == null) return;
		listing.write(marked ? "* " : "  ");
		listing.write(Log.hex(base, 2));
		listing.write("  ");
		final int first= base;
		final int end= base + size;
		for (; base < end; base++) {
			final int cell= mem[base & 0xffff];
			switch (cell & 0x00ff0000) {
				case 0x00000000:
					listing.write(Log.hex(cell, 1));
					break;
				case 0x00030000:
				case 0x00400000:
				case 0x00410000:
					listing.write(" n");
					break;
				case 0x00040000:
					listing.write(bankSuffix(false));
					break;
				case 0x00050000:
				case 0x00300000:
				case 0x00310000:
				case 0x00320000:
				case 0x00330000:
				case 0x00350000:
				case 0x00360000:
				case 0x00370000:
					listing.write(" e");
					break;
				case 0x00110000:
				case 0x00120000:
				case 0x00200000:
				case 0x00210000:
				case 0x00220000:
				case 0x00230000:
				case 0x00240000:
				case 0x00250000:
				case 0x00260000:
				case 0x00270000:
				case 0x00280000:
				case 0x00290000:
				case 0x002a0000:
				case 0x002b0000:
				case 0x002c0000:
				case 0x002d0000:
				case 0x002e0000:
				case 0x002f0000:
					listing.write(" d");
					break;
				case 0x00420000:
					listing.write(" l");
					break;
				case 0x00fe0000:
					listing.write(modeSuffix(false));
					break;
				default:
					listing.write("**");
					break;
			}
		}
		final int pad= first + 7;
		for (; base < pad; base++)
			listing.write("  ");
		listing.write(linePrefix);
		listing.write(line);
		listing.write("\n");
	}

	/**
	 * Zero bytes print "0byte"; format -2 prints only the count, which is getAddress() - position
	 * because the caller has already moved the address to the end. Fewer than 22 bytes are dumped
	 * in full. Larger blocks show their first and last 7 bytes around a count, so 30 bytes show 7,
	 * "16byte", then 7.
	 */
	private void writeBytesSpanned(final int[] mem, final int position, final int size, final int format, final String line) throws IOException {
		if (listing == null) return;
		if (size == 0) {
			writeSymbolLine(position, "!<    0byte >", line);
			return;
		}
		if (format == -2) {
			writeSymbolLine(position, " <" + Log.pad(' ', symbols.getAddress() - position, 5) + "byte >", line);
			return;
		}
		if (size < 22) {
			writeDataBytes(mem, position, size, line);
			return;
		}
		writeDataBytes(mem, position, 7, line);
		writeSymbolLine(-1, " <" + Log.pad(' ', size - 14, 5) + "byte >", "");
		writeDataBytes(mem, position + size - 7, 7, "");
	}

	/**
	 * Prints seven cells per row, with the source text only on the first row and later rows
	 * indented 8 columns. Example: 10 bytes give a row of 7 and a row of 3 padded with 4 empty
	 * columns.
	 */
	private void writeDataBytes(final int[] mem, int base, int size, final String line) throws IOException {
		int rowStart, first, end;
		if (listing == null) return;
		listing.write("  ");
		listing.write(Log.hex(base, 2));
		listing.write("  ");

		rowStart= first= base;
		while (size > 0) {
			if (rowStart != first) listing.write("        ");
			end= rowStart + (size > 7 ? 7 : size);
			for (; base < end; base++) {
				final int cell= mem[base & 0xffff];
				switch (cell & 0x00ff0000) {
					case 0x00030000:
						listing.write(" n");
						break;
					case 0x00040000:
						listing.write(bankSuffix(true));
						break;
					case 0x00fe0000:
						listing.write(modeSuffix(true));
						break;
					default:
						listing.write(Log.hex(cell, 1));
						break;
				}
			}
			end= rowStart + 7;
			for (; base < end; base++)
				listing.write("  ");
			listing.write(linePrefix);
			if (rowStart == first) listing.write(line);
			listing.write("\n");
			size-= 7;
			rowStart+= 7;
		}
	}

	/**
	 * Resets the cursor to the new line and returns true when a token comes before any ',', ';',
	 * '/' or '*' outside quotes, so "; note" and "* note" count as no statement.
	 */
	private boolean startLine(final String line) {
		currentLine= line;
		pos= 0;
		return hasOperandAhead(",;/*");
	}

	/**
	 * Consumes the next token only when it equals word ignoring case; otherwise pos is unchanged.
	 */
	private boolean matchKeyword(final String word) {
		int start, end, delim;
		end= currentLine.length();
		start= skipChars(currentLine, pos, end, " \t,");
		delim= findDelimiter(currentLine, start, end, " \t,;");
		if (delim > start && currentLine.substring(start, delim).toUpperCase().equals(word)) {
			pos= delim;
			return true;
		}
		return false;
	}

	/**
	 * Peeks only: true when a non-empty token follows the blanks and commas; pos is not moved.
	 */
	private boolean hasOperandAhead(final String delimiters) {
		int start, end;
		end= currentLine.length();
		start= skipChars(currentLine, pos, end, " \t,");
		if (findDelimiter(currentLine, start, end, delimiters) <= start) return false;
		return true;
	}

	/**
	 * Reads the next token up to one of delimiters, trimmed, and throws "Missing Operand" when it
	 * is empty.
	 */
	private String nextOperand(final String delimiters) throws AssemblerException {
		int start, end;
		end= currentLine.length();
		start= skipChars(currentLine, pos, end, " \t,");
		pos= findDelimiter(currentLine, start, end, delimiters);
		if (pos == start) throw new AssemblerException("Missing Operand");
		return trimmedSubstring(currentLine, start, pos);
	}

	/**
	 * Resolves fully in both passes, so the value must be known in pass one.
	 */
	private int parseValue() throws AssemblerException {
		return symbols.resolveExpression(nextOperand(",;"), -1, -1);
	}

	/**
	 * Returns null instead of throwing when no operand is left before ',' or ';'.
	 */
	private String nextOperandOrNull() {
		int start, end;
		String value;
		end= currentLine.length();
		start= skipChars(currentLine, pos, end, " \t,");
		pos= findDelimiter(currentLine, start, end, ",;");
		if (pos == start)
			value= null;
		else
			value= trimmedSubstring(currentLine, start, pos);
		return value;
	}

	private String[] collectOperands() {
		String[] operands;
		// Counting does not move pos, so each operand is then read in turn from the same start.
		operands= new String[countOperands(currentLine, pos)];
		for (int i= 0; i < operands.length; i++)
			operands[i]= nextOperandOrNull();
		return operands;
	}

	/**
	 * Pass one may return a value with bit 0x01000000 set when the operand is not yet known; pass
	 * two resolves it fully. In both cases value is ORed in as the tag.
	 */
	protected final int encodeOperand(final String operand, final int value) throws AssemblerException {
		if (firstPass)
			return symbols.lookupExpression(operand, -1, 0xffff) | value;
		else
			return symbols.resolveExpression(operand, -1, 0xffff) | value;
	}

	/**
	 * Resolves an operand relative to base. Pass one returns unresolved values unchecked. A 16-bit
	 * result from 0x0080 to 0xff7f, outside the signed byte range, is rejected unless
	 * SymbolTable.allInRange accepts the operand.
	 */
	private int resolveOperand(final String operand, final int base, final int tag) throws AssemblerException {
		int resolved;
		if (firstPass) {
			resolved= symbols.lookupExpression(operand, base, 0xffff);
			if ((resolved & 0x01000000) == 0x01000000) return resolved | tag;
		} else
			resolved= symbols.resolveExpression(operand, base, 0xffff);
		if (resolved > 0x007f && resolved < 0xff80 && !SymbolTable.allInRange(operand, 0x80, 0xff)) throw new AssemblerException("Offset Out of Range");
		return resolved | tag;
	}

	/**
	 * Pass one uses lookupBytes and pass two evaluateBytes, which keeps placeholders consistent
	 * with the value rules above.
	 */
	private int[] symbolBytes(final String expr) throws AssemblerException {
		int[] bytes;
		if (firstPass)
			bytes= symbols.lookupBytes(expr);
		else
			bytes= symbols.evaluateBytes(expr);
		return bytes;
	}

	private boolean assembleMnemonic(final String name) throws AssemblerException, IOException {
		int opCode;
		if ((opCode= lookupOpcode(name)) == -1) return false;
		return encodeInstruction(opCode);
	}

	private int parseOperand(final int slot) throws AssemblerException {
		final String text;
		int type;
		if ((text= nextOperandOrNull()) == null)
			type= 0x00ff0000;
		else {
			operandTexts[slot]= text;
			type= lookupOperandType(text);
		}
		return type;
	}

	/**
	 * Emits value low byte first and stops when the remaining bits are zero: 0xCB07 emits 07 then
	 * CB, and 0 emits one zero byte. Operand text left after the mnemonic is refused.
	 */
	protected final boolean emitOpcode(int value) throws AssemblerException, IOException {
		if (hasOperandAhead(",;")) throw new AssemblerException("Missing Operand");
		int base, count;
		base= symbols.getAddress();
		count= 0;
		do {
			emitByte(value & 0xff);
			count++;
		} while ((value>>>= 8) > 0);
		writeBytesLine(objectBytes, base, count, false, currentLine);
		return true;
	}

	/**
	 * Same as emitOpcode, but the listing row is marked.
	 */
	protected final boolean emitMarkedOpcode(int value, final boolean marked) throws AssemblerException, IOException {
		if (hasOperandAhead(",;")) throw new AssemblerException("Missing Operand");
		int base, count;
		base= symbols.getAddress();
		count= 0;
		do {
			emitByte(value & 0xff);
			count++;
		} while ((value>>>= 8) > 0);
		writeBytesLine(objectBytes, base, count, true, currentLine);
		return true;
	}

	/**
	 * Fails with "Missing Operand" when no form matches.
	 */
	protected final boolean matchOperands(final int[][] forms) throws AssemblerException, IOException {
		boolean matched;
		matched= matchPattern(forms, parseOperandSlots());
		if (!matched) throw new AssemblerException("Missing Operand");
		return matched;
	}

	/**
	 * Operands are parsed once, and the form lists are tried in order; the first list with a
	 * matching form emits it.
	 */
	protected final boolean matchOperandForms(final int[][][] formLists) throws AssemblerException, IOException {
		int i;
		int address;
		address= parseOperandSlots();
		for (i= 0; i < formLists.length; i++)
			if (matchPattern(formLists[i], address)) return true;
		throw new AssemblerException("Missing Operand");
	}

	/**
	 * Reads all five slots, so a sixth operand stays unread and rejected by the form test; returns
	 * the instruction's start address, the base for relative operands and the listing.
	 */
	private int parseOperandSlots() throws AssemblerException {
		for (int i= 0; i < operandValues.length; i++)
			operandValues[i]= parseOperand(i);
		return symbols.getAddress();
	}

	// bit 0x01000000 of a value marks it as not yet resolved
	private boolean matchPattern(final int[][] forms, final int base) throws AssemblerException, IOException {
		// form[0] holds the opcode bytes packed low first; form[1] & 7 is the minimum length and
		// bit 8 marks the listing row. Entries from form[2] are matched against slots 0, 1, ... in
		// turn, and each collects its bytes into operandBytes. A form matches only if the slot
		// after its last entry is empty; it is then emitted and true returned, otherwise the next
		// form is tried.
		for (int row= 0; row < forms.length; row++) {
			final int[] form= forms[row];
			int count= 0;
			int slot= 2;
			match: while (true) {
				if (slot < form.length) {
					final int operand= operandValues[slot - 2];
					final int tag= operand & 0x00ff0000;
					switch (form[slot] & 0x00ff0000) {
						case 0x00020000:
							if (tag == 0x00020000) {
								if ((operand & 0x01000000) == 0x01000000) {
									// An unresolved word takes two cells, 0x00fe0000 and a tagged
									// cell keeping its low 16 bits; a resolved word is stored low
									// byte first.
									operandBytes[count++]= 0x00fe0000;
									operandBytes[count++]= 0x00040000 | (operand & 0xffff);
									break;
								}
								operandBytes[count++]= operand & 0xff;
								operandBytes[count++]= highByte(operand);
								break;
							}
							break match;
						case 0x00030000:
							if (tag == 0x00010000) {
								final int encoded= encodeOperand(operandTexts[slot - 2], 0x00030000);
								if ((encoded & 0x01000000) == 0x01000000) {
									operandBytes[count++]= encoded ^ 0x01000000;
									break;
								}
								operandBytes[count++]= encoded & 0xff;
								break;
							}
							break match;
						case 0x00040000:
							if (tag == 0x00010000) {
								final int encoded= encodeOperand(operandTexts[slot - 2], 0x00040000);
								if ((encoded & 0x01000000) == 0x01000000) {
									operandBytes[count++]= 0x00fe0000;
									operandBytes[count++]= encoded ^ 0x01000000;
									break;
								}
								operandBytes[count++]= encoded & 0xff;
								operandBytes[count++]= highByte(encoded);
								break;
							}
							break match;
						case 0x00050000:
							if (tag == 0x00010000) {
								// Relative operands are measured from base + 2.
								final int encoded= resolveOperand(operandTexts[slot - 2], base + 2, 0x00050000);
								if ((encoded & 0x01000000) == 0x01000000) {
									operandBytes[count++]= encoded ^ 0x01000000;
									break;
								}
								operandBytes[count++]= encoded & 0xff;
								break;
							}
							break match;
						case 0x00060000:
							if (tag == 0x00010000) {
								final int encoded= encodeOperand(operandTexts[slot - 2], 0x00040000);
								// A fixed-value operand must resolve now and equal the low 16 bits
								// of the form entry; it adds no byte.
								if ((encoded & 0x01000000) == 0x01000000) throw new AssemblerException("Missing Operand");
								if ((encoded & 0xffff) == (form[slot] & 0xffff)) break;
							}
							break match;
						case 0x00100000:
							if (tag == 0x00020000) {
								if ((operand & 0x01000000) == 0x01000000) {
									operandBytes[count++]= 0x00100000 | (operand & 0xffff);
									break;
								}
								operandBytes[count++]= operand & 0xff;
								break;
							}
							break match;
						case 0x00110000:
						case 0x00120000:
						case 0x00200000:
						case 0x00210000:
						case 0x00220000:
						case 0x00230000:
						case 0x00240000:
						case 0x00250000:
						case 0x00260000:
						case 0x00270000:
						case 0x00280000:
						case 0x00290000:
						case 0x002a0000:
						case 0x002b0000:
						case 0x002c0000:
						case 0x002d0000:
						case 0x002e0000:
						case 0x002f0000:
							if (tag == form[slot]) {
								if ((operand & 0x01000000) == 0x01000000) {
									operandBytes[count++]= operand ^ 0x01000000;
									break;
								}
								operandBytes[count++]= operand & 0xff;
								break;
							}
							break match;
						case 0x00140000:
							if (tag == 0x00140000) {
								if ((operand & 0x01000000) == 0x01000000) {
									operandBytes[count++]= 0x00030000 | (operand & 0xffff);
									break;
								}
								operandBytes[count++]= operand & 0xff;
								break;
							}
							break match;
						case 0x00150000:
							if (tag == 0x00150000) {
								if ((operand & 0x01000000) == 0x01000000) {
									operandBytes[count++]= 0x00030000 | (operand & 0xffff);
									break;
								}
								operandBytes[count++]= operand & 0xff;
								break;
							}
							break match;
						case 0x001e0000:
							if (tag == 0x001e0000) {
								if ((operand & 0x01000000) == 0x01000000) throw new AssemblerException("Missing Operand");
								if ((operand & 0xffff) == (form[slot] & 0xffff)) break;
							}
							break match;
						case 0x001f0000:
							if (tag == 0x001f0000) {
								if ((operand & 0x01000000) == 0x01000000) throw new AssemblerException("Missing Operand");
								if ((operand & 0xffff) == (form[slot] & 0xffff)) break;
							}
							break match;
						case 0x00300000:
							if (tag == 0x00010000) {
								final int encoded= resolveOperand(operandTexts[slot - 2], base + 2, 0x00300000);
								if ((encoded & 0x01000000) == 0x01000000) {
									operandBytes[count++]= encoded ^ 0x01000000;
									break;
								}
								operandBytes[count++]= encoded & 0xff;
								break;
							}
							break match;
						case 0x00310000:
						case 0x00320000:
						case 0x00330000:
						case 0x00350000:
						case 0x00360000:
						case 0x00370000:
							if (tag == form[slot]) {
								if ((operand & 0x01000000) == 0x01000000) {
									operandBytes[count++]= operand ^ 0x01000000;
									break;
								}
								operandBytes[count++]= operand & 0xff;
								break;
							}
							break match;
						case 0x00410000:
							if (tag == 0x00400000) {
								if ((operand & 0x01000000) == 0x01000000) {
									operandBytes[count++]= 0x00410000 | (operand & 0xffff);
									break;
								}
								operandBytes[count++]= operand & 0xff;
								break;
							}
							break match;
						case 0x00420000:
							if (tag == 0x00400000) {
								if ((operand & 0x01000000) == 0x01000000) {
									operandBytes[count++]= 0x00fe0000;
									operandBytes[count++]= 0x00420000 | (operand & 0xffff);
									break;
								}
								operandBytes[count++]= operand & 0xff;
								operandBytes[count++]= highByte(operand);
								break;
							}
							break match;
						case 0x00430000: {
							int encoded;
							// The short form is taken only when the value resolves and fits a
							// byte, and in pass two only if pass one left a plain byte at the next
							// cell, so both passes choose the same length.
							if (tag == 0x00010000 && ((encoded= encodeOperand(operandTexts[slot - 2], 0x00030000)) & 0x01000000) != 0x01000000
									&& (encoded & 0xffff) <= 0xff && (firstPass || (objectBytes[symbols.getAddress() + 1] & 0x00ff0000) <= 0xffff)) {
								operandBytes[count++]= encoded & 0xff;
								break;
							}
							break match;
						}
						case 0x00440000:
							if (tag == 0x00010000) {
								final int encoded= encodeOperand(operandTexts[slot - 2], 0x00040000);
								if ((encoded & 0x01000000) == 0x01000000) {
									operandBytes[count++]= 0x00fe0000;
									operandBytes[count++]= encoded ^ 0x01000000;
									break;
								}
								// The long form is taken when the value exceeds a byte, or in pass
								// two when pass one left a non-plain cell at address + 2; a value
								// fitting a byte in both passes fails this slot.
								if ((encoded & 0xffff) > 0xff || !firstPass && (objectBytes[symbols.getAddress() + 2] & 0x00ff0000) > 0xffff) {
									final int word= encoded & 0xffff;
									operandBytes[count++]= word & 0xff;
									operandBytes[count++]= highByte(word);
									break;
								}
							}
							break match;
						default:
							// Other entries must equal the slot's type code exactly.
							if (operand == form[slot]) break;
							break match;
					}
					slot++;
					continue;
				}
				// Past the form's last entry, the next slot must be empty for the form to match.
				if (operandValues[slot - 2] == 0x00ff0000) {
					if (form[0] == -1) throw new AssemblerException("Missing Operand");
					int code= form[0];
					final int minimum= form[1] & 7;
					int emitted= 0;
					int used= 0;
					while (true) {
						int b;
						// Each zero byte of the pattern is filled from operandBytes in order. Once
						// all are used, a zero byte ends the instruction if the minimum was
						// reached, otherwise a literal zero is emitted. Example: pattern 0x36 with
						// one operand byte n and minimum 2 emits 36 then n.
						if ((b= code & 0xff) == 0) {
							if (used == count) {
								if (emitted >= minimum) {
									writeBytesLine(objectBytes, base, emitted, (form[1] & 8) == 8, currentLine);
									return true;
								}
							} else {
								b= operandBytes[used++];
							}
						}
						emitByte(b);
						emitted++;
						code>>>= 8;
					}
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Reserves size bytes at the current address with an optional fill operand; a negative size is
	 * refused. "DEFS 4,255" writes 255 into four cells.
	 */
	private void reserveSpace(final int fillValue) throws AssemblerException, IOException {
		int start, end, size, fill;
		size= parseValue();
		fill= hasOperandAhead(",;") ? parseValue() : fillValue;
		if (size < 0) throw new AssemblerException("Illegal Operation");
		start= symbols.getAddress();
		end= start + size;
		// With -2, only cells already below -1 are touched, so unwritten cells stay -1, no overlap
		// check is made and no bytes are produced.
		if (fill == -2) {
			for (int address= start; address < end; address++) {
				final int at= address & 0xffff;
				if (objectBytes[at] < -1) objectBytes[at]= fill;
			}
		} else if (firstPass) {
			for (int address= start; address < end; address++) {
				final int at= address & 0xffff;
				if (objectBytes[at] >= 0) throw new AssemblerException("Illegal Operation");
				objectBytes[at]= fill;
			}
		} else {
			for (int address= start; address < end; address++)
				objectBytes[address & 0xffff]= fill;
		}
		symbols.setAddress(end);
		writeBytesSpanned(objectBytes, start, size, fill, currentLine);
	}

	/**
	 * One operand may yield several bytes, such as a string; unresolved bytes are stored as
	 * 0x00030000 placeholders.
	 */
	private void emitDefBytes() throws AssemblerException, IOException {
		int len, start;
		int[] bytes;
		start= symbols.getAddress();
		len= 0;
		while (hasOperandAhead(",;")) {
			bytes= symbolBytes(nextOperand(",;"));
			final int count;
			count= bytes.length;
			// Pass one left a single-byte placeholder here, but this operand now yields several
			// bytes; the layout would differ from pass one, so it is refused.
			if (!firstPass && count > 1 && (objectBytes[symbols.getAddress()] & 0x00ff0000) == 0x00030000) throw new AssemblerException("Illegal Operation");
			for (int i= 0; i < count; i++) {
				int code;
				code= bytes[i];
				if ((code & 0x01000000) == 0x01000000)
					emitByte(0x00030000 | (code & 0xffff));
				else
					emitByte(code & 0xff);
				len++;
			}
		}
		if (len == 0) throw new AssemblerException("Missing Operand");
		writeDataBytes(objectBytes, start, len, currentLine);
	}

	/**
	 * Words are stored low byte first; an unresolved word takes 0x00fe0000 and a 0x00040000 tagged
	 * cell, as in matchPattern.
	 */
	private void emitDefWords() throws AssemblerException, IOException {
		int len, start;
		start= symbols.getAddress();
		len= 0;
		while (hasOperandAhead(",;")) {
			final int[] bytes;
			final int count;

			bytes= symbolBytes(nextOperand(",;"));
			count= bytes.length;
			if (!firstPass && count > 1 && (objectBytes[symbols.getAddress() + 1] & 0x00ff0000) == 0x00040000) throw new AssemblerException("Illegal Operation");
			for (int i= 0; i < count; i++) {
				final int word= bytes[i];
				if ((word & 0x01000000) == 0x01000000) {
					emitByte(0x00fe0000);
					emitByte(0x00040000 | word);
				} else {
					emitByte(word & 0xff);
					emitByte(highByte(word));
				}
				len+= 2;
			}
		}
		if (len == 0) throw new AssemblerException("Missing Operand");
		writeDataBytes(objectBytes, start, len, currentLine);
	}

	private void includeBinary(final File file) throws AssemblerException, IOException {
		int start, offset, size, end, length;
		length= (int) file.length();
		if (hasOperandAhead(",;")) {
			// A negative offset counts from the end of the file: with length 100, -10 gives 90.
			if ((offset= parseValue()) < 0 && (offset= length + offset) < 0) throw new AssemblerException("Syntax Error");
		} else
			offset= 0;
		if (hasOperandAhead(",;")) {
			// A size of 0 or less is added to the bytes left after offset: with length 100 and
			// offset 90, size 0 gives 10 and size -3 gives 7.
			if ((size= parseValue()) <= 0) size+= length - offset;
		} else
			size= length - offset;
		if (size <= 0 || offset + size > length) throw new AssemblerException("Syntax Error");
		start= end= symbols.getAddress();
		BufferedInputStream stream;
		stream= null;
		try {
			stream= new BufferedInputStream(new FileInputStream(file));
			// Bytes before offset are read and discarded.
			for (int i= 0; i < offset; i++) {
				stream.read();
			}
			if (firstPass)
				for (int i= 0; i < size; i++) {
					// Pass one refuses to overlap written cells; addresses wrap through & 0xffff.
					if (objectBytes[end & 0xffff] >= 0) throw new AssemblerException("Illegal Operation");
					objectBytes[end++ & 0xffff]= stream.read() & 0xff;
				}
			else
				for (int i= 0; i < size; i++) {
					objectBytes[end++ & 0xffff]= stream.read() & 0xff;
				}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (final IOException ioex) {
					Log.warn("Asm2Obj", ioex);
				}
			}
		}
		// The address moves only after listing; format 0 makes writeBytesSpanned dump bytes rather
		// than print a count.
		writeBytesSpanned(objectBytes, start, end - start, 0, currentLine);
		symbols.setAddress(end);
	}

	/**
	 * Negative origins are refused; others wrap to 16 bits, so 0x12345 becomes 0x2345.
	 */
	private int setOrigin(final int value) throws AssemblerException {
		if (value < 0) throw new AssemblerException("Illegal Operation");
		return symbols.setAddress(value & 0xffff);
	}

	/**
	 * Writes v at the current address and advances it. Pass one refuses any cell already holding a
	 * byte or placeholder, which catches overlapping code; pass two overwrites cells that still
	 * hold pass one's contents.
	 */
	private void emitByte(final int v) throws AssemblerException {
		final int address;
		address= symbols.getAddress();
		if (firstPass && objectBytes[address] >= 0) throw new AssemblerException("Illegal Operation");
		objectBytes[address]= v;
		symbols.setAddress(address + 1);
	}
}

// Local Variables:
// mode: java-mode 
// End:
