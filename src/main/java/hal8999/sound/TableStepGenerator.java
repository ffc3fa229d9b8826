/*
 * Square-wave counter whose step sweeps with phase: phase >>> 8 indexes a 65536-entry table that
 * runs linearly from highStep at 0 down to lowStep at 32768 and back up again.
 */
package hal8999.sound;

public final class TableStepGenerator extends StepGenerator {
	private int counter;
	private int[] table;

	public TableStepGenerator(int resistor, int capacitance,
			int sampleRate) {
		int lowStep = computeStepRate(resistor, capacitance,
				sampleRate);
		int highStep = lowStep * 10;

		table = new int[65536];
		table[0] = highStep;
		table[65536 >>> 1] = lowStep;
		for (int i = 1; i < (65536 >>> 1); i++) {
			table[65536 - i] = table[i] = highStep
					- (i * (highStep - lowStep) / (65536 >>> 1));
		}
	}

	public final void setParameter(int param, int value) {
	}

	public final int nextStep(int phase) {
		int step = (counter >>> 15) - 1;
		counter = (counter + table[phase >>> 8]) & 0xffff;
		return step;
	}
}
