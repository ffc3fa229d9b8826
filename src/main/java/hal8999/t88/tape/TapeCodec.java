package hal8999.t88.tape;

/**
 * Turns the levels of a tape into the samples a deck plays.
 */
public interface TapeCodec {

	/** Wave tables per bit in the given tape format. */
	int getTablesPerBit(int format);

	/** Samples in one wave table. */
	int getLength();

	/** Samples per second. */
	int getRate();

	/** The next sample of a mark (1), a space (0) or no signal (-1). */
	int modulate(int level);
}
