/*
 * Builds one voice sample by sample. nextSample takes 0 or -1 signals from a step generator, from
 * the top bit of a 24-bit phase and from a noise shift register, combines them by outputMode, and
 * gates the result onto an envelope-scaled level. envelopeState decides whether the envelope is
 * held at full, runs a one-shot attack and decay started by setEnabled, or follows changes of the
 * step output. Rates come either directly or from resistor and capacitance values against the
 * sample rate.
 */
package hal8999.sound;

public final class SoundChannel {
    private final int clock;
	private int phase;
    public int phaseStep;
	public StepGenerator stepSource;
    private int lfsr;
    private int noisePhase;
    private int noiseStep;
    public int oneShotLength;
    private int holdCounter;
    public int outputMode;
    private int enabledMask;
    public int[] levelTable;
    private int envelopeState;
    private int cycleCount;
	private int envelopePos;
    private int attackRate;
    private int decayRate;
	private int envelopeDelta;
    private int outputShift;

	/**
	 * Scaled by 2^24 to match the 24-bit phase accumulator in nextSample.
	 */
	public static final int computeRate(int resistor, int capacitance,
			int sampleRate) {
		return (int) (0.64d / (resistor * (capacitance / 1.0e12)) * 16777216.0 / sampleRate);
	}

	public static final int computeAttackRate(int resistor, int capacitance,
			int sampleRate) {
		return (int) (2097152.0 / (resistor * (capacitance / 1.0e12) * sampleRate));
	}

	public static final int computeOneShot(int resistor, int capacitance,
			int sampleRate) {
		return (int) (0.8d * resistor * (capacitance / 1.0e12) * sampleRate);
	}

	public static final int computeDecayRate(int resistor, int capacitance,
			int sampleRate) {
		return -3 * computeAttackRate(resistor, capacitance, sampleRate);
	}

	public static final int computeNoiseRate(int resistor1,
			int resistor2, int capacitance, int sampleRate) {
		return (int) (1.28d / ((resistor1 + resistor2) * (capacitance / 1.0e12)) * 65536.0 / sampleRate);
	}

	/**
	 * The 257 entries cover indexes 0 to 256, which envelopePos >>> 13 reaches for positions 0 to
	 * 0x200000. With percent 100, the last entry is (25600 << 15) / 25600 = 32768.
	 */
	public static final int[] buildLevelTable(int percent) {
		int[] levels = new int[257];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = ((i * percent) << 15) / 25600;
		}
		return levels;
	}
	
	public SoundChannel(int freqResistor, int freqCapacitance, int noiseResistor1,
			int noiseResistor2, int noiseCapacitance, int oneShotResistor,
			int oneShotCapacitance, int attackResistor, int envelopeCapacitance,
			int decayResistor, StepGenerator stepGen,
			int levelPercent, int sampleRate, int volume) {
		clock = sampleRate;
		setFrequency(freqResistor, freqCapacitance);
		setNoiseRate(noiseResistor1, noiseResistor2, noiseCapacitance);
		setOneShot(oneShotResistor, 2200000);
		setAttackRate(1000, envelopeCapacitance);
		setDecayRate(decayResistor, envelopeCapacitance);
		stepSource = stepGen;
		levelTable = buildLevelTable(100);
		
		reset();
		setOutputShift(volume);
	}

	public SoundChannel(int rate, int noiseRate, int oneShot,
			int attack, int decay, StepGenerator stepGen,
			int[] levels, int sampleRate, int volume) {
		clock = sampleRate;
		phaseStep = rate;
		noiseStep = noiseRate;
		this.oneShotLength = oneShot;
		this.attackRate = attack;
		this.decayRate = decay;
		stepSource = stepGen;
		this.levelTable = levels;
		reset();
		setOutputShift(volume);
	}
	
	public final void reset() {
		// outputMode 7 falls to the default case and outputs silence. The lfsr seed must be
		// nonzero, since an all-zero register would stay zero.
		outputMode = 7;
		lfsr = 0x7fff;
	}

	public final void setFrequency(int resistor, int capacitance) {
		phaseStep = computeRate(resistor, capacitance, clock);
	}
	
	public final void setNoiseRate(int resistor1, int resistor2,
			int capacitance) {
		noiseStep = computeNoiseRate(resistor1, resistor2,
				capacitance, clock);
	}
	
	public final void setOneShot(int resistor, int capacitance) {
		this.oneShotLength = computeOneShot(resistor, capacitance, clock);
	}

	public final void setAttackRate(int resistor, int capacitance) {
		this.attackRate = computeAttackRate(resistor, capacitance, clock);
	}

	public final void setDecayRate(int resistor, int capacitance) {
		this.decayRate = computeDecayRate(resistor, capacitance, clock);
	}

	/**
	 * State 1 pins the envelope at full level with no movement.
	 */
	public final void setEnvelopeState(int state) {
		envelopeState = state;
		if (state != 0x01) {
			return;
		}
		envelopeDelta = 0;
		envelopePos = 0x200000;
	}

	/**
	 * In state 2, only a change from disabled to enabled restarts the one-shot hold and the
	 * attack. enabledMask becomes -1 or 0 to gate the output.
	 */
	public final void setEnabled(boolean value) {
		if (envelopeState == 0x02 && value && enabledMask == 0) {
			holdCounter = oneShotLength;
			envelopeDelta = attackRate;
		}
		enabledMask = value ? -1 : 0x0000;
	}

	public final int nextSample() {
		int slowSignal = stepSource.nextStep(phase);
		int testBit = lfsr & 0x01;
		int slowSample;
		// Each source is 0 or -1, so the combined modes AND their sources, and output sounds only
		// while every chosen source is -1.
		switch (outputMode) {
		case 0x00:
			slowSample = slowSignal;
			break;
		case 0x01:
			slowSample = (phase >>> 23) - 1;
			break;
		case 0x02:
			slowSample = -testBit;
			break;
		case 0x03:
			slowSample = slowSignal & -testBit;
			break;
		case 0x04:
			slowSample = (-testBit) & ((phase >>> 23) - 1);
			break;
		case 0x05:
			slowSample = slowSignal & (-testBit) & ((phase >>> 23) - 1);
			break;
		case 0x06:
			slowSample = slowSignal & ((phase >>> 23) - 1);
			break;
		default:
			slowSample = 0x0000;
		}
		// The amplitude is read before the envelope advances. The position is then clamped to
		// 0..0x200000, and movement stops at either end.
		int amplitude = levelTable[envelopePos >>> 13];
		phase = (phase + phaseStep) & 0x00ffffff;
		envelopePos += envelopeDelta;
		if (envelopePos < 0x000000) {
			envelopePos = 0x000000;
			envelopeDelta = 0;
		} else if (envelopePos > 0x200000) {
			envelopePos = 0x200000;
			envelopeDelta = 0;
		}
		// edge is 1 whenever the low bit of cycleCount differs from that of slowSignal. Because
		// cycleCount then increments, this happens once per change of slowSignal.
		int edge = (cycleCount ^ slowSignal) & 0x01;

		switch (envelopeState) {
		case 0x02:
			if ((holdCounter != 0) && (--holdCounter == 0)) {
				envelopeDelta = decayRate;
			}
			break;
		case 0x03:
			// State 3 reacts only to edges seen while cycleCount is 0 or 1, which is two of every
			// four edges.
			if ((edge != 0) && (cycleCount <= 0x01)) {
				envelopeDelta = (slowSignal == -1) ? attackRate
						: decayRate;
			}
			break;
		case 0x00:
			if (edge != 0) {
				envelopeDelta = (slowSignal == -1) ? attackRate : decayRate;
			}
			break;
		}

		if (edge == 1) {
			cycleCount = (cycleCount + 1) & 0x03;
		}
		noisePhase += noiseStep;
		// 15-bit noise shift register, clocked on overflow
		if (noisePhase >= 65536) {
			// The new bit 14 is bit 1 XOR bit 0 of the old register.
			lfsr = (lfsr >>> 1)
					| ((((lfsr << 13) ^ (testBit << 14)) & 0x4000));
			noisePhase &= 0xffff;
		}
		return (slowSample & enabledMask & amplitude) >> outputShift;
	}

	public final void setOutputShift(int volume) {
		// Volume 0 shifts by 16, which drops a full 32768 level to 0. Volume 6 gives a shift of 0.
		outputShift = (volume == 0) ? 16 : 6 - volume;
	}
}
