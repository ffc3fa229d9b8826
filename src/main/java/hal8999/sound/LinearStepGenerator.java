/*
 * Produces a 0 or -1 square wave from a 16-bit counter advanced by a fixed step, ignoring phase.
 * The step lies linearly between baseStep and ten times baseStep.
 */
package hal8999.sound;

public final class LinearStepGenerator extends StepGenerator {
	private int counter;
	private int baseStep;
	private int topStep;
	private int stepDelta;
	
	public LinearStepGenerator(int resistor, int capacitance,
			int sampleRate, int percent) {
		baseStep = computeStepRate(750000, 1000, sampleRate);
		topStep = baseStep * 10;
		setParameter(0, percent);
	}
	
	public final void setParameter(int param, int value) {
		switch (param) {
		case 0:
			// For example, a percent of 50 gives baseStep + 50 × 9 × baseStep / 100, which is
			// about 5.5 × baseStep.
			stepDelta = baseStep + (value * (topStep - baseStep) / 100);
			break;
		}
	}

	public final int nextStep(int phase) {
		int step = (counter >>> 15) - 1;
		counter = (counter + stepDelta) & 0xffff;
		return step;
	}
}
