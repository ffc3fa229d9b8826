/*
 * Decodes a sampled stream of mark/space levels into bytes, and packages part of a binary file as
 * a CMU tape record. On the instance side, encodeBit is called once per sample: it reads an output
 * value from one of two cycling tables and passes the level to write. write runs a framing state
 * machine that measures run lengths in units of samples, and emitBit builds a start bit, eight
 * data bits and a stop bit into one byte for the sink. The static side writes a name header and
 * then the file data as checksummed blocks of up to 255 bytes through a CmuWriter.
 */
package app.t88;

import hal8999.t88.tape.CmuWriter;
import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CmuEncoder {

	// Field
	TapeChannel sink;

	/**
	 * unit is the number of samples per bit and half is the smallest leftover run that still
	 * counts as a bit. state is -2 while waiting for the first mark, -1 on idle mark, 0 while
	 * counting space and 1 while counting mark; bitPos -1 means the next 0 is a start bit.
	 */
	int limit, tableLen, tableIndex, unit, half, count0, count1, state, bits, bitPos, bytesWritten;

	int[][] table;


	// Constructors
	public CmuEncoder() {

	}

	// Method
	public void clear() {
		count1 = count0 = bytesWritten = 0;
		// Starting at -2 makes spaces seen before any mark be ignored.
		state = -2;
		bits  = 0;

	}
	
	public int encodeBit(int level, int mask) {
		// The entry is read before tableIndex advances, and the index wraps at tableLen.
		int out = (mask & table[level][tableIndex]);

		tableIndex = (tableIndex + 1) % tableLen;

		write(level);

		return out;
	}

	public CmuEncoder(TapeChannel stream, int[][] table, int tablesPerBit, int limit) {
		this();

		this.sink = stream;
		this.limit = limit;

		// Only rows 2 and 3 of the given table are kept, for level 0 and any nonzero level; both
		// rows are read with an index bounded by row 2's length.
		this.table = new int[2][];
		this.table[0] = table[2];
		this.table[1] = table[3];
		this.tableLen = this.table[0].length;

		setUnit(tablesPerBit);

		clear();

	}

	public void setUnit(int tablesPerBit) {
		// For example, tableLen 8 and tablesPerBit 4 give unit 32 and half 16.
		this.unit = tableLen * tablesPerBit;
		this.half = unit / 2;

	}

	/** 次に 「マーク」 か 「スペース」 かを通知します。 */
	void write(int level) {

		switch (state) {
			case -2 :
			{
				// prologue

				if (level == 0) {
					count0++;
					return;

				}
				state = -1;
				count0 = 0;
				count1 = 1;
				return;

			}
			case -1 :
			{
				// prologue

				if (level != 0) {
					count1++;

					// キャリアーロス
					if (bytesWritten > 0) {

						if (count1 >= limit) {
							state = -2;
							count0 = 0;
							count1 = 0;

							bytesWritten = 0;

							sink.close();

						}
					}

					return;

				}
				state = 0;
				count0 = 1;
				count1 = 0;

				bitPos = -1;
				return;

			}
			case 0 :
			{
				if (level == 0) {
					// Each full unit of spaces yields one 0 bit, and subtracting unit keeps the
					// surplus so that a long run gives several bits.
					if (++count0 < unit)
						return;

					if (emitBit(0))
						return;

					count0 -= unit;
					return;

				}
				// With unit 32, a run of 40 spaces gives one bit at 32, and the remaining 8 is
				// below half and dropped. A true result means emitBit already reset the decoder,
				// so the state is left alone.
				if (count0 >= half && emitBit(0))
					return;

				state = 1;
				count0 = 0;
				count1 = 1;

				return;

			}
			case 1 :
			{
				if (level != 0) {
					if (++count1 < unit)
						return;

					if (emitBit(1))
						return;

					count1 -= unit;

					// bitPos back at -1 means the stop bit completed a byte, so the decoder idles
					// until the next space.
					if (bitPos < 0) { // Stop Bit
						state = -1;
						count0 = 0;
					}

					return;

				}
				if (count1 >= half) {
					if (emitBit(1))
						return;

					if (bitPos < 0) { // Stop Bit
						state = -1;
						count0 = 1;
						count1 = 0;
						return;

					}
				}
				state = 0;
				count0 = 1;
				count1 = 0;
				return;

			}
		}
	}


	boolean emitBit(int bit) {

		if(bitPos < 0) {

			bits = 0;
			bitPos  = 0;
			return false;

		} else if(bitPos < 8) {

			// Data bits are packed LSB first.
			bits |= (bit << bitPos);
			bitPos++;
			return false;

		} else {

			// Position 8 is the stop bit, and a space there is a framing error. The sink is closed
			// and state returns to -2, and true tells write not to overwrite that reset.
			if(bit == 0) {
				// 例外

				sink.close();
				clear();
				return true;

			}

			sink.write(bits);
			bytesWritten++;
			bitPos = -1;

			return false;

		}

	}

	/***************************
	 *
	 *   CMU Util
	 *
	 ***************************/

	/*
	 *
	 * basedir == ソースファイルのディレクトリ。
	 * start == 開始オフセット、 -1 で、先頭
	 * end == 終了オフセット、 -1 で、終端
	 * name == コンテンツ名、 null or "" で、省略
	 *
	 */

	public static void fail(String message) throws AssemblerException {
		throw new AssemblerException("CmuUtil", message);

	}

	public static String encodeFile(CmuWriter out, File source, long start, long end, final String uncompressedName ) throws AssemblerException {
		long srcLength;

		if((srcLength = source.length()) == 0L)
			throw new AssemblerException("CmuUtil", "No Data / File Not Found", source);

		String name;
		boolean defaultName = false;
		int[] ucName;

		if(uncompressedName == null || uncompressedName.equals("")) {
			defaultName = true;
			name = "j80";
		} else {
			name = uncompressedName;
		}

		try {
			// Up to 15 characters plus the appended '\r' fill the 16 codes.
			if (name.length() >= 16) {
				name = name.substring(0, 15);
			}
			name = name.toUpperCase();
			ucName = Log.toCodes(name + '\r' , 16, 0);
		} catch (NumberFormatException numberformatexception) {
			throw new AssemblerException("CmuUtil", numberformatexception);
		}

		if(start == -1L) {
			start = 0L;
		}
		if(end == -1L) {
			end = srcLength;
		}
		if(end > srcLength) {
			end = srcLength;
		}
		// The end is shown as an inclusive offset.
		if(end <= start)
			throw new AssemblerException("CmuUtil", "Illegal Parameter", "Start : " + start + "\nEnd : " + (end - 1L), source);

		String basedir = source.getParent();

		// For a 0x100-byte file with start 0x10 and end 0x20, this gives "*CMU\tname\t0x10\t0x1F".
		String pre = "*CMU\t" + source.getName() + (start == 0L && end == srcLength ? "" : ("\t0x" + Long.toHexString(start).toUpperCase())) + (end == srcLength ? "" : ("\t0x" + Long.toHexString(end -1L).toUpperCase())) + (defaultName ? "" : "\tname=" + name);

		BufferedInputStream in = null;

		try {
			in = new BufferedInputStream(new FileInputStream(source));
			return encodeStream(out, in, start, end, ucName, pre, basedir);

		} catch (IOException ioexception) { // FileNotFoundExceptionも含む
			throw new AssemblerException("CmuUtil", ioexception, source);

		} catch (AssemblerException e) {
			throw new AssemblerException(e, source);

		} finally {
			// out is closed on every path, including when an exception is thrown.
			out.close();

			if(in != null) {
				try {
					in.close();

				} catch (IOException ioexception) {
					Log.warn("CmuUtil", ioexception);

				}
			}
		}
	}


	public static String encodeStream(CmuWriter out, BufferedInputStream in, long start, long end, int[] ucName, String pre, String basedir) throws AssemblerException, IOException {

		for(long i=0; i < start; ++i) {
			in.read(); // skip
		}

		out.setGap(-1);
		out.setLeader(-1);
		out.setFormat( 5);

		out.begin(pre, basedir, -1L);

		String match = Log.toText(ucName);
		match = match.substring(0, match.length() - 1);

		// Ten 0xaa bytes followed by the 16 name codes make up the header record.
		for(int i=0; i < 10; i++) {
			out.write(0xaa);
		}

		for(int i=0; i < 16; i++) {
			out.write(ucName[i]);
		}

		out.addTag(CmuWriter.makeTag("AMDEK:COMPU-MUSIC", 5, CmuWriter.textValue(match)));
		out.setLeader(1928);

		out.begin("//\t" + pre, basedir, -1L);

		int len = (int)(end - start);
		// For example, len 600 gives blocks of 255, 255 and 90.
		int   size = (len > 0xff) ? 0xff : len;
		int   byte_sum = 0;
		int   left = len;
		int   cr = 0;
		int c = 0;
		// block_len totals the data section: 3 at the start, length+3 for each block and 3 for the
		// terminator.
		int block_len = 3;
		int block_pos = 0;
		int[] block = new int[0xff];
		int[] buf = new int[3];

		// 先頭が 0xfe の 3 バイト組が 10 回現れるまで読み込む
		do {
			for(int i = 0; i < buf.length; ++i) {
				c = in.read();

				if(c == -1) {
					fail("Bad CMU File");

				}

				buf[i] = c;
				block[block_pos++] = c;
				// byte_sum holds the negated sum of the current block and is reset for each block.
				byte_sum -= c;

				if(block_pos == size) {
					block_len += writeBlock(out, block, size, byte_sum);
					left -= size;

					size = (left > 0xff) ? 0xff : left;
					byte_sum = 0;
					block_pos = 0;

				}
			}

		} while(buf[0] != 0xfe || ++cr < 10);

		// The byte following the tenth marker triple closes the final, partial block.
		c = in.read();
		if(c == -1) {
			fail("Bad CMU File");

		}

		block[block_pos++] = c;

		byte_sum -= c;

		block_len += writeBlock(out, block, block_pos, byte_sum);

		// A block with length 0 and checksum 0 ends the data.
		out.write(':');
		out.write( 0);
		out.write( 0);

		block_len += 3;

		out.addTag(CmuWriter.makeTag("COMPU-MUSIC", 5, CmuWriter.textValue(block_len)));

		out.setLeader(-1);
		out.setGap(-1);
		out.setFormat(-1);

		return "[" + match + "]";

	}

	public static int writeBlock(CmuWriter out, int[] parts, int length, int checksum) {
		out.write(':');
		out.write(length);

		// With bytes 1 and 2, checksum is -3, so sum is -5 and the byte written is 0xFB;
		// 2+1+2+0xFB is 0x100, so length, data and check byte sum to 0 mod 256.
		int sum = checksum - length;

		for(int i=0; i < length; i++) {
			out.write(parts[i]);
		}

		out.write(sum & 0xff);

		return length + 3;
	}

}
