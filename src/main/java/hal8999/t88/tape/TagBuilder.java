package hal8999.t88.tape;

import app.t88.CmuEncoder;
import app.t88.T88Stream;
import app.t88.TapeEncoder;
import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.File;

/**
 * Loads a tape file through the importer of its type and names its blocks.
 */
public final class TagBuilder {

	private TagBuilder() {
	}

	/** A tape played byte by byte, from block mode (1 = the first). */
	public static CmuWriter loadTape(File file, int mode, String name) throws AssemblerException {
		return load(new CmuWriter(null, 0), file, mode);
	}

	/** A tape played as samples through codec; format is the deck's. */
	public static CmuWriter loadCodedTape(File file, int mode, String name, TapeCodec codec, int format)
			throws AssemblerException {
		return load(new CmuWriter(codec, format), file, mode);
	}

	/** .t88, .tk8 (TK-80 RAM image), .bin, .cmu (COMPU-MUSIC); any other (.cmt, .cas) is raw bytes. */
	private static CmuWriter load(CmuWriter tape, File file, int mode) throws AssemblerException {
		final String name = file.getName().toLowerCase();
		if (name.endsWith(".t88"))
			T88Stream.parseFile(tape, file, 0, -1);
		else if (name.endsWith(".tk8"))
			TapeEncoder.writeTk8File(tape, file);
		else if (name.endsWith(".bin"))
			TapeEncoder.writeBinFile(tape, file, -1, -1, -1, null);
		else if (name.endsWith(".cmu"))
			CmuEncoder.encodeFile(tape, file, -1, -1, null);
		else
			TapeEncoder.writeDatFile(tape, file, -1, -1);
		tape.skipBlocks(mode);
		return tape;
	}

	/** Buffers for the first bytes of a block: [0]. */
	public static int[][] newHeadBuffers() {
		return new int[][] { new int[4] };
	}

	/** The tag of a data block: its name, size and first bytes. */
	public static String build(int[][] head, int headCount, int length, int type, String name) {
		final StringBuffer b = new StringBuffer(name).append(" ").append(CmuWriter.textValue(length + " bytes"));
		for (int i = 0; i < headCount; i++)
			b.append(" ").append(Log.hex(head[0][i], 1));
		return b.toString();
	}
}
