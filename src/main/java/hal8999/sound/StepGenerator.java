/*
 * Base for sources of a 0 or -1 step signal. computeStepRate scales by 65536 to suit the 16-bit
 * counters of subclasses.
 */
package hal8999.sound;

public abstract class StepGenerator {
	public static final int computeStepRate(int resistor, int capacitance,
			int sampleRate) {
		return (int) (0.64d / (resistor * (capacitance / 1.0e12)) * 65536.0 / sampleRate);
	}

	public abstract void setParameter(int param, int value);

	public abstract int nextStep(int phase);
}
