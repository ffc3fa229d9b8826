/*
 * Reads a hexadecimal dump listing line by line, stores each line's data bytes into the memory
 * array at their addresses, and echoes a normalized copy of the listing with checksum diagnostics
 * appended. The first data line fixes the bytes per line, the sum-column width, the address
 * delimiter and the gap text before the sum, and later lines must follow that layout. Each line's
 * total is tested against four candidate formulas, "sum" lines test column totals accumulated
 * since the previous sum line, and optional page totals test each 256-byte page. A summary block
 * with the address range and the result of each check ends the output, and read or format errors
 * become an AssemblerException naming the failing line.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class Dmp2ObjConverter {
	/**
	 * Indexed by sumKind + 1, so -1 (no single formula identified) selects the first entry and
	 * kinds 0 to 3 select the rest.
	 */
	private static final String[] checksumNames = { "unknown", "I/O", "ASCII", "RAM", "-ASCII" };

	/**
	 * convert's catch rewraps this as a "Converter Error" that carries this message next to the
	 * current line number and text.
	 */
	private static void fail(String message) throws AssemblerException {
		throw new AssemblerException("Dmp2Obj", message);
	}

	/**
	 * lineNo is the count of lines already consumed and is incremented for each line read. The
	 * result always comes back as the empty string; the real output goes to memory, the writer and
	 * the log.
	 */
	public static String convert(
		int[] memory,
		BufferedWriter writer,
		boolean isOutLog,
		BufferedReader reader,
		int lineNo)
		throws AssemblerException {
		String line = "";
		// Addresses that no data line writes keep -1, so they stay distinguishable from loaded
		// bytes.
		Arrays.fill(memory, -1);

		try {
			boolean separatorWritten = false;
			boolean isEof = false;

			// address stays -1 until the first data line; afterwards it holds the current line's
			// start, advanced by dataLength modulo 0x10000.
			int startingAddress = -1, address = -1;
			// Count of data bytes per line, excluding the line-total column; -1 until the first
			// data line sets it. values holds at most 16 bytes plus the total.
			int dataLength = -1;
			int[] values = new int[17];
			// sum holds the four candidate totals for the current line; sumErr counts mismatches
			// per candidate.
			int[] sum = { 0, 0, 0, 0 }, sumErr = { 0, 0, 0, 0 };
			String header = null, breakLine = null;
			boolean isSumToken = false;
			int dataCount = 0;
			// Per-column running totals since the last sum line, one row per candidate; row 3 is
			// accumulated negatively to match sum[3].
			int[][] sumCheckBuffer = { new int[17], new int[17], new int[17], new int[17] };
			int[] vsumErr = { 0, 0, 0, 0 };
			boolean isBlockTotalToken = false;
			// bsum is the page total read from the current line (-1 if none); bhsum is the running
			// byte total of the current page.
			int bsum = -1;
			int bhsum = 0, bhsumErr = 0;
			// Index into sum of the formula the listing uses, -1 while not yet identified.
			int sumKind = -1;
			String endSumToken = "FF";
			String addressDelimiter = null;
			String sumLine = null, sumTitle = null, valueGapString = null;

			int sumDigits = 2;
			int sumMask = 255;
			// -1 undecided, 0 means a sum line's own total is checked and counted, 1 means
			// mismatches of it are not reported.
			int sumCheckMode = -1;

			lineLoop : while ((line = reader.readLine()) != null) {
				lineNo++;

				// After *EOF every remaining line is copied through unchanged.
				if (isEof) {
					writeLine(writer, isOutLog, line);
					continue lineLoop;
				}

				if (line.length() == 0) {
					writeLine(writer, isOutLog, line);
					continue lineLoop;
				}

				// Remembered so that an immediately following sum line does not print a second
				// dash separator.
				if (line.startsWith("-")) {
					writeLine(writer, isOutLog, line);
					separatorWritten = true;
					continue lineLoop;
				}

				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				if (!tokenizer.hasMoreTokens()) {
					writeLine(writer, isOutLog, line);
					continue lineLoop;
				}

				String tokenString = tokenizer.nextToken();
				// Dropped entirely; the summary and "###" column-total lines this method writes
				// begin this way, so they are not copied again if its output is read back.
				if (tokenString.startsWith("##")) {
					continue lineLoop;
				}

				if (tokenString.startsWith("//")) {
					writeLine(writer, isOutLog, line);
					continue lineLoop;
				}

				if (tokenString.equals("*EOF")) {
					writeLine(writer, isOutLog, line);
					isEof = true;
					continue lineLoop;
				}

				String matchString = tokenString.toLowerCase();
				// Keywords are matched case-insensitively. The first header's text (comment
				// removed) is kept and reprinted for every later header line, and its length sets
				// the separator width.
				if (matchString.equals("add")
					| matchString.equals("addr")
					| matchString.equals("adrs")) {
					String commentString;
					if (header == null) {
						header = stripComment(line);
						commentString = extractComment(line);

						if (breakLine == null) {
							breakLine =
								new StringBuffer().append(Log.repeat('-', header.length())).append("\n")
									.toString();
						}
					} else {
						commentString = extractComment(line);
					}

					writeOutput(writer, isOutLog, header);
					writeLine(writer, isOutLog, commentString);

					continue lineLoop;
				}

				// A sum line needs the layout fixed by the first data line, so it is rejected
				// before any data line.
				if (matchString.startsWith("sum")) {
					if (dataLength == -1)
						fail("Illegal Format");

					// Taken once from the first sum line: the keyword column plus delimiter, and a
					// title that puts "### " in place of the keyword.
					if (sumLine == null) {
						sumLine =
							line.substring(0, 4 + addressDelimiter.length());
						sumTitle =
							new StringBuffer().append("### ")
								.append(line.substring(4, 4 + addressDelimiter.length()))
								.toString();
					}

					isSumToken = true;

					int sumTokenCount = 0;
					String endString = "";
					while (tokenizer.hasMoreTokens()) {
						tokenString = tokenizer.nextToken();

						if (tokenString.length() == 1)
							continue;

						if (tokenString.startsWith("##")) {
							break;
						} else if (tokenString.startsWith("//")) {
							endString = extractComment(line);
							break;
						}

						if (tokenString.startsWith(":") || tokenString.startsWith("-"))
							tokenString = tokenString.substring(1);

						if (sumTokenCount == 17)
							fail("Illegal Format");
						values[sumTokenCount++] = Integer.parseInt(tokenString, 16);
					}

					// Exactly dataLength column values plus one total are required.
					if ((sumTokenCount - 1) != dataLength)
						fail("Illegal Format");

					// Without a header, the separator width follows the data layout, e.g.
					// delimiter " :", 16 bytes, gap " " and 2 digits give 4+2+48+1+2 = 57 dashes.
					if (breakLine == null)
						breakLine =
							new StringBuffer().append(
								Log.repeat('-', 4 + addressDelimiter.length() + 3 * dataLength
									+ valueGapString.length() + sumDigits))
								.append("\n").toString();

					if (!separatorWritten)
						writeOutput(writer, isOutLog, breakLine);
					writeOutput(writer, isOutLog, sumLine);

					// A sum line's own total is the plain sum of its values with no address term,
					// so sum[0], sum[1] and sum[2] are equal here and sum[3] is their negation.
					sum[0] = 0;
					sum[1] = 0;
					sum[2] = 0;
					sum[3] = 0;
					for (int i = 0; i < dataLength; i++) {
						int value = values[i] &= 0xff;

						writeOutput(
							writer,
							isOutLog,
							new StringBuffer().append(" ").append(Log.hex(value, 1)).toString());

						sum[0] += value;
						sum[1] += value;
						sum[2] += value;
					}

					sum[3] = -sum[1];

					writeOutput(
						writer,
						isOutLog,
						new StringBuffer().append(valueGapString).append(
							Log.hexDigits(values[dataLength], sumDigits))
							.toString());
					writeOutput(writer, isOutLog, endString);

					values[dataLength] &= sumMask;

					// find the only checksum type that matches this line's sum column
					if (sumKind == -1) {
						int matchCount = 0;
						for (int i = 0; i < sum.length; i++) {
							sum[i] &= sumMask;
							if (sum[i] == values[dataLength]) {
								sumKind = i;
								matchCount++;
							}
						}

						// Several matching formulas leave the kind undetermined; on a sum line, a
						// match of its total always matches the first three together, so only
						// sum[3] alone can fix the kind here.
						if (matchCount > 1)
							sumKind = -1;
					} else
						sum[sumKind] &= sumMask;

					// With no kind fixed, all four candidates are printed after " ##" and each
					// differing one is counted against itself, so H SUM can still pass if any
					// formula never failed.
					if (sumKind == -1) {
						writeOutput(writer, isOutLog, " ##");
						for (int i = 0; i < sum.length; i++) {
							writeOutput(
								writer,
								isOutLog,
								new StringBuffer().append(" ").append(
									Log.hexDigits(sum[i], sumDigits)).toString());
							if (sum[i] != values[dataLength]) {
								sumErr[i]++;
							}
						}
					} else {
						// decide once whether the sum line's own total is checked
						if (sumCheckMode == -1) {
							// Two-digit sums are always checked. With wider sums the mode is
							// chosen at the first sum line where exactly one of its own total and
							// the accumulated column total matches the written total; otherwise
							// mismatches are shown but not counted.
							if (sumDigits == 2) {
								sumCheckMode = 0;
							} else if (sum[sumKind] == values[dataLength]
								&& (sumCheckBuffer[sumKind][dataLength] & sumMask) != values[dataLength]) {
								sumCheckMode = 0;
							} else if (sum[sumKind] != values[dataLength]
								&& (sumCheckBuffer[sumKind][dataLength] & sumMask) == values[dataLength]) {
								sumCheckMode = 1;
							}
						}

						if (sumCheckMode != 1 && sum[sumKind] != values[dataLength]) {
							writeOutput(
								writer,
								isOutLog,
								new StringBuffer().append(" ## ").append(Log.hexDigits(sum[sumKind], sumDigits))
									.toString());
							writeOutput(writer, isOutLog, " : Sum");
							if (sumCheckMode == 0) {
								sumErr[sumKind]++;
							}
						}
					}
					writeOutput(writer, isOutLog, "\n");

					// With no kind fixed, the loop acts only for index 0: it counts a vertical
					// error and prints the accumulated plain column totals beneath the sum line.
					if (sumKind == -1) {
						for (int idx = 0; idx < sum.length; idx++) {
							if (idx == 0) {
								vsumErr[0]++;
								writeOutput(writer, isOutLog, sumTitle);
								for (int n = 0; n < dataLength; n++) {
									writeOutput(
										writer,
										isOutLog,
										new StringBuffer().append(" ").append(
											Log.hex(sumCheckBuffer[idx][n], 1)).toString());
								}

								writeOutput(
									writer,
									isOutLog,
									new StringBuffer().append(valueGapString).append(
										Log
											.hexDigits(sumCheckBuffer[idx][dataLength], sumDigits))
										.toString());
								writeOutput(writer, isOutLog, "\n");
							}
						}
					} else if (sumKind == 0) {
						int matchCount = 0;
						for (int n = 0; n < dataLength; n++) {
							if ((sumCheckBuffer[sumKind][n] & 0xff) == values[n]) {
								matchCount++;
							}
						}
						if ((sumCheckBuffer[sumKind][dataLength] & sumMask) == (values[dataLength] & sumMask)) {
							matchCount++;
						}

						if (matchCount <= dataLength) {
							vsumErr[0]++;
							writeOutput(writer, isOutLog, sumTitle);
							for (int n = 0; n < dataLength; n++) {
								if ((sumCheckBuffer[sumKind][n] & 0xff) == values[n]) {
									writeOutput(writer, isOutLog, "   ");
								} else {
									writeOutput(
										writer,
										isOutLog,
										new StringBuffer().append(" ").append(
											Log.hex(sumCheckBuffer[sumKind][n], 1)).toString());
								}
							}

							writeOutput(writer, isOutLog, valueGapString);

							if ((sumCheckBuffer[sumKind][dataLength] & sumMask) == (values[dataLength] & sumMask)) {
								writeOutput(writer, isOutLog, Log.repeat(' ', sumDigits));
							} else {
								writeOutput(
									writer,
									isOutLog,
									Log.hexDigits(sumCheckBuffer[sumKind][dataLength], sumDigits));
							}
							writeOutput(writer, isOutLog, "\n");
						}
					}

					// Restarting here makes each sum line cover only the data lines since the
					// previous one.
					dataCount = 0;
					Arrays.fill(sumCheckBuffer[0], 0);
					Arrays.fill(sumCheckBuffer[1], 0);
					Arrays.fill(sumCheckBuffer[2], 0);
					Arrays.fill(sumCheckBuffer[3], 0);

					continue lineLoop;
				}

				separatorWritten = false;

				// Only the first data line's address token is parsed; later line addresses follow
				// from the previous address plus dataLength.
				if (address == -1) {
					address =
						Integer.parseInt(tokenString, 16) & 0xffff;
					startingAddress = address;

					// The delimiter is expected at column 5, e.g. "1000 : 3E ..." gives " :"; any
					// other character there means no delimiter.
					String delimiter = line.substring(5, 6);
					if (delimiter.equals(":") || delimiter.equals("-"))
						addressDelimiter = " " + delimiter;
					else
						addressDelimiter = "";
				} else
					address = (address + dataLength) & 0xffff;

				writeOutput(
					writer,
					isOutLog,
					new StringBuffer().append(Log.hex(address, 2)).append(addressDelimiter)
						.toString());

				int memoryIndex = address;
				int index = 0;
				String endString = "";

				if (dataLength == -1) {
					String lastToken = null;
					while (tokenizer.hasMoreTokens()) {
						tokenString = tokenizer.nextToken();
						if (tokenString.startsWith("##")) {
							break;
						} else if (tokenString.startsWith("//")) {
							endString = extractComment(line);
							break;
						}

						if (tokenString.length() == 1)
							continue;

						lastToken = tokenString;
						if (tokenString.startsWith(":") || tokenString.startsWith("-"))
							tokenString = tokenString.substring(1);

						// An 18th token is accepted only as a page total when the line ends a
						// page, e.g. address 0x10F0 with 16 bytes reaches 0x1100.
						if (index < 17) {
							values[index++] = Integer.parseInt(tokenString, 16);
						} else if (((address + index - 1) & 0xff) == 0) {
							isBlockTotalToken = true;
							bsum = Integer.parseInt(tokenString, 16);
						} else {
							fail("Illegal Format");
						}
						endSumToken = tokenString;
					}
					// The last value read is the line total, not data.
					dataLength = index - 1;

					// Shorter lines: at address 0x00F8 with 8 bytes, a total and a page total, 10
					// values are read; 0x00F8 + 9 = 0x0101 has low byte 1, so the tenth value
					// becomes bsum and dataLength becomes 8.
					if (((address + dataLength) & 0xff) == 1) {
						isBlockTotalToken = true;
						bsum = values[dataLength];
						dataLength--;
					}

					if (dataLength <= 0)
						fail("Illegal Format");
					// The last token's width after its prefix sets the sum width, e.g. "12A5"
					// gives 4 digits.
					sumDigits = endSumToken.length();
					// mask covering sumDigits hex digits
					sumMask = (1 << (sumDigits << 2)) - 1;

					// The gap text between the last byte and the sum column is copied from the
					// line. Scanning back from before the sum column (and past any page total), a
					// ':' or '-' found there is kept with the character before it; otherwise only
					// the blanks are kept, or one space if none are found.
					if (!lastToken.startsWith(":") && !lastToken.startsWith("-")) {
						String tokenLine = stripComment(line);

						int ofs = tokenLine.length() - (sumDigits);

						if (isBlockTotalToken)
							ofs -= 1 + sumDigits;

						for (int i = ofs - 2; i >= 0; i--) {
							char ch = tokenLine.charAt(i);
							if (ch == ' ')
								continue;
							if (ch != ':' && ch != '-') {
								valueGapString = tokenLine.substring(i + 1, ofs);
							} else {
								valueGapString = tokenLine.substring(i - 1, ofs);
							}

							break;
						}
						if (valueGapString == null)
							valueGapString = " ";
					} else {
						// A prefixed total such as ":A5" gives the gap " :".
						valueGapString =
							new StringBuffer().append(" ").append(
								lastToken.substring(0, lastToken.length()
									- sumDigits)).toString();
					}
				} else {
					while (tokenizer.hasMoreTokens()) {
						tokenString = tokenizer.nextToken();
						if (tokenString.startsWith("##")) {
							break;
						} else if (tokenString.startsWith("//")) {
							endString = extractComment(line);
							break;
						} else {

							if (tokenString.length() == 1) {} else {
								if (tokenString.startsWith(":") || tokenString.startsWith("-"))
									tokenString = tokenString.substring(1);

								// Later lines must carry exactly dataLength + 1 values, plus a
								// page total only when the line ends a page.
								if (index <= dataLength) {
									values[index++] =
										Integer.parseInt(tokenString, 16);

								} else if (((address + dataLength) & 0xff) == 0) {
									isBlockTotalToken = true;
									bsum = Integer.parseInt(tokenString, 16);
								} else {
									fail("Illegal Format");
								}
							}
						}
					}

					if ((index - 1) != dataLength)
						fail("Illegal Format");
				}

				// Candidates: sum[0] bytes only, sum[1] adds both address bytes, sum[2] adds the
				// low address byte, sum[3] negates sum[1]. For address 0x1234 and bytes 01 02 that
				// gives 03, 49, 37 and B7 after masking.
				sum[0] = 0;
				sum[1] = (address & 0xff) + (address >>> 8);
				sum[2] = address & 0xff;
				sum[3] = -sum[1];

				for (int i = 0; i < dataLength; i++) {
					int value = values[i] &= 0xff;

					writeOutput(
						writer,
						isOutLog,
						new StringBuffer().append(" ").append(Log.hex(value, 1)).toString());
					// Bytes go to memory from the line's address upward; an address past the
					// array's end raises an index error reported with the line.
					memory[memoryIndex++] = value;
					sum[0] += value;
					sum[1] += value;
					sum[2] += value;
					sumCheckBuffer[0][i] += value;
					sumCheckBuffer[1][i] += value;
					sumCheckBuffer[2][i] += value;
					sumCheckBuffer[3][i] -= value;

					dataCount++;
				}

				sum[3] = -sum[1];
				// The page total accumulates the unmasked byte sums without any address term.
				bhsum += sum[0];

				writeOutput(
					writer,
					isOutLog,
					new StringBuffer().append(valueGapString).append(
						Log.hexDigits(values[dataLength], sumDigits)).toString());

				if (bsum != -1) {
					writeOutput(
						writer,
						isOutLog,
						new StringBuffer().append(" ").append(Log.hexDigits(bsum, 2)).toString());
				}

				writeOutput(writer, isOutLog, endString);

				// Column totals take the written line total before it is masked to sumDigits.
				int endSumValue = values[dataLength];
				sumCheckBuffer[0][dataLength] += endSumValue;
				sumCheckBuffer[1][dataLength] += endSumValue;
				sumCheckBuffer[2][dataLength] += endSumValue;
				sumCheckBuffer[3][dataLength] -= endSumValue;

				values[dataLength] &= sumMask;

				// find the only checksum type that matches this line's sum column
				if (sumKind == -1) {
					int matchCount = 0;
					for (int i = 0; i < sum.length; i++) {
						sum[i] &= sumMask;
						if (sum[i] == values[dataLength]) {
							sumKind = i;
							matchCount++;
						}
					}

					// E.g. at address 0x0000 the first three formulas coincide, so such a line
					// alone cannot fix the kind.
					if (matchCount > 1)
						sumKind = -1;
				} else
					sum[sumKind] &= sumMask;

				if (sumKind == -1) {
					writeOutput(writer, isOutLog, " ##");
					for (int i = 0; i < sum.length; i++) {
						writeOutput(
							writer,
							isOutLog,
							new StringBuffer().append(" ").append(
								Log.hexDigits(sum[i], sumDigits)).toString());

						if (sum[i] != values[dataLength]) {
							sumErr[i]++;
						}
					}
				} else {
					// Once the kind is fixed, only that formula is checked; a mismatch prints the
					// computed total and the line's address.
					if (sum[sumKind] != values[dataLength]) {
						writeOutput(
							writer,
							isOutLog,
							new StringBuffer().append(" ## ").append(Log.hexDigits(sum[sumKind], sumDigits))
								.toString());
						writeOutput(
							writer,
							isOutLog,
							new StringBuffer().append(" : ").append(Log.hex(address, 2)).toString());
						sumErr[sumKind]++;
					}
				}

				// Checked only on a line ending at a page boundary; a mismatch prints the page
				// range, and both page values restart for the next page.
				if (isBlockTotalToken && ((address + dataLength) & 0xff) == 0) {
					int blsum;
					if ((blsum = bhsum & sumMask) != bsum) {
						writeOutput(
							writer,
							isOutLog,
							new StringBuffer().append(" ## ").append(Log.hexDigits(blsum, 2)).toString());
						writeOutput(
							writer,
							isOutLog,
							new StringBuffer().append(" : ").append(
								Log.hex(address & 0xff00, 2)).append("-").append(
								Log.hex(address + dataLength, 2)).toString());
						bhsumErr++;
					}

					bsum = -1;
					bhsum = 0;
				}
				writeOutput(writer, isOutLog, "\n");
			}

			// Data lines after the last sum line count as a missing sum line in both counters
			// (slot 0 when no kind is fixed); a zero-filled placeholder marked Missing is printed,
			// followed by the expected column totals.
			if (isSumToken && dataCount > 0) {
				sumErr[Math.max(sumKind, 0)]++;
				vsumErr[Math.max(sumKind, 0)]++;

				writeOutput(writer, isOutLog, breakLine);
				writeOutput(writer, isOutLog, sumLine);
				for (int n = 0; n < dataLength; n++) {
					writeOutput(writer, isOutLog, " 00");
				}

				writeOutput(writer, isOutLog, valueGapString);
				writeOutput(writer, isOutLog, Log.repeat('0', sumDigits));
				writeOutput(writer, isOutLog, " ## Missing");

				writeOutput(writer, isOutLog, new StringBuffer().append("\n").append(sumTitle).toString());
				for (int n = 0; n < dataLength; n++) {
					writeOutput(
						writer,
						isOutLog,
						new StringBuffer().append(" ").append(
							Log.hex(sumCheckBuffer[Math.max(sumKind, 0)][n], 1)).toString());
				}

				writeOutput(writer, isOutLog, valueGapString);

				writeOutput(
					writer,
					isOutLog,
					Log.hexDigits(sumCheckBuffer[Math.max(sumKind, 0)][dataLength], sumDigits));

				writeOutput(writer, isOutLog, "\n");

				writeOutput(writer, isOutLog, breakLine);
			}

			// From the first data address to the last byte of the last data line.
			String addressRangeToken =
				new StringBuffer().append(Log.hex(startingAddress, 2)).append("-").append(
					Log.hex(address + dataLength - 1, 2)).toString();

			writeLine(
				writer,
				isOutLog,
				new StringBuffer().append("##\t").append("========================").toString());
			writeOutput(
				writer,
				isOutLog,
				new StringBuffer().append("##\tADDRESS   : ").append(addressRangeToken).toString());
			writeOutput(
				writer,
				isOutLog,
				new StringBuffer().append("\n##\tCHECK SUM : ").append(checksumNames[sumKind + 1])
					.toString());

			writeOutput(writer, isOutLog, "\n##\t    H SUM : ");
			// With no kind fixed, H SUM passes if at least one formula never mismatched.
			if (sumKind == -1) {
				int sumCount = 0;
				for (int i = 0; i < sum.length; i++) {
					if (sumErr[i] == 0)
						sumCount++;
				}

				if (sumCount > 0) {
					writeOutput(writer, isOutLog, "OK\n");
				} else {
					writeOutput(writer, isOutLog, "ERROR\n");
				}
			} else {
				if (sumErr[sumKind] == 0) {
					writeOutput(writer, isOutLog, "OK\n");
				} else {
					writeOutput(
						writer,
						isOutLog,
						new StringBuffer().append("ERROR(").append(sumErr[sumKind]).append(")\n")
							.toString());
				}
			}

			// V SUM appears only when sum lines were present and the first formula was identified.
			if (isSumToken && sumKind == 0) {
				writeOutput(writer, isOutLog, "##\t    V SUM : ");
				if (vsumErr[sumKind] == 0) {
					writeOutput(writer, isOutLog, "OK\n");
				} else {
					writeOutput(writer, isOutLog, "ERROR\n");
				}
			}

			// B SUM appears only if any page total was read.
			if (isBlockTotalToken) {
				writeOutput(writer, isOutLog, "##\t    B SUM : ");
				if (bhsumErr == 0) {
					writeOutput(writer, isOutLog, "OK\n");
				} else {
					writeOutput(
						writer,
						isOutLog,
						new StringBuffer().append("ERROR(").append(bhsumErr).append(")\n").toString());
				}
			}
			writeLine(
				writer,
				isOutLog,
				new StringBuffer().append("##\t").append("========================").toString());
		} catch (IOException e) {
			throw new AssemblerException(
				"Dmp2Obj",
				e,
				new StringBuffer().append("Line(").append(lineNo).append(") : ").append(line).toString());
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			throw new AssemblerException(
				"Dmp2Obj",
				e,
				new StringBuffer().append("Line(").append(lineNo).append(") : ").append(line).toString());
		} catch (AssemblerException e) {
			throw new AssemblerException(
				"Dmp2Obj",
				"Converter Error",
				new StringBuffer().append("Error : ").append(e.getMessage()).append("\nLine(").append(
					lineNo).append(") : ").append(line).toString());
		}

		return "";
	}

	// returns " //comment" up to a following " ##" marker, or "" if the line has no comment
	private static String extractComment(String line) {
		int ofs;
		if ((ofs = line.indexOf("//")) == -1) {
			return "";
		}
		int end = line.indexOf(" ##", ofs);
		return new StringBuffer().append(" ").append(
			end == -1 ? line.substring(ofs) : line.substring(ofs, end)).toString();
	}

	/**
	 * The text before any "//", trimmed; the whole line trimmed if there is none.
	 */
	private static String stripComment(String line) {
		int ofs;
		if ((ofs = line.indexOf("//")) == -1) {
			return line.trim();
		}
		return line.substring(0, ofs).trim();
	}

	/**
	 * Each piece goes to the writer when it is non-null and to the log when isOutLog is set,
	 * independently.
	 */
	private static void writeOutput(BufferedWriter writer, boolean isOutLog, String buff)
		throws IOException {
		if (writer != null) {
			writer.write(buff);
		}

		if (isOutLog) {
			Log.print(buff);
		}
	}

	private static void writeLine(BufferedWriter writer, boolean isOutLog, String buff) throws IOException {
		writeOutput(writer, isOutLog, new StringBuffer().append(buff).append("\n").toString());
	}

}
