package hal8999.sound;

public final class SoundChannel {
    private final int clock;
	private int phase;
    public int phaseStep;
	public StepGenerator stepSource;
    private int lfsr;
    private int phaseFraction;
    private int envelopeStep;
    public int attackRate;
    private int holdCounter;
    public int outputMode;
    private int enabledMask;
    public int[] sineTable;
    private int envelopeState;
    private int cycleCount;
	private int envelopePos;
    private int fastRate;
    private int slowRate;
	private int envelopeDelta;
    private int outputShift;

	public static final int computeRate(int periodPs, int clockPeriodPs,
			int sampleRate) {
		return (int) (0.64d / (periodPs * (clockPeriodPs / 1.0e12)) * 16777216.0 / sampleRate);
	}

	public static final int computePeriod(int periodPs, int clockPeriodPs,
			int sampleRate) {
		return (int) (2097152.0 / (periodPs * (clockPeriodPs / 1.0e12) * sampleRate));
	}

	public static final int computeDelay(int periodPs, int clockPeriodPs,
			int sampleRate) {
		return (int) (0.8d * periodPs * (clockPeriodPs / 1.0e12) * sampleRate);
	}

	public static final int computeReleaseRate(int periodPs, int clockPeriodPs,
			int sampleRate) {
		return -3 * computePeriod(periodPs, clockPeriodPs, sampleRate);
	}

	public static final int computeEnvelopeRate(int releaseRate,
			int attackRate, int clockPeriodPs, int sampleRate) {
		return (int) (1.28d / ((releaseRate + attackRate) * (clockPeriodPs / 1.0e12)) * 65536.0 / sampleRate);
	}

	public static final int[] buildSineTable(int bits) {
		int[] levels = new int[257];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = ((i * bits) << 15) / 25600;
		}
		return levels;
	}
	
	public SoundChannel(int freqPeriodPs, int attackClockPeriod, int freqVar,
			int freqPeriodOffsetPs, int freqSustain, int decayClockPeriod,
			int envelopeVar, int chirpSustain, int slowClockPeriod,
			int fastSustain, StepGenerator stepGen,
			int freqSustainOffsetPeriodPs, int sampleRate, int chirpShift) {
		clock = sampleRate;
		setFrequency(freqPeriodPs, attackClockPeriod);
		setEnvelopeRate(freqVar, freqPeriodOffsetPs, freqSustain);
		setAttackRate(decayClockPeriod, 2200000);
		setFastRate(1000, slowClockPeriod);
		setSlowRate(fastSustain, slowClockPeriod);
		stepSource = stepGen;
		sineTable = buildSineTable(100);
		
		reset();
		setOutputShift(chirpShift);
	}

	public SoundChannel(int freqPeriodPs, int freqVar, int attackRate,
			int slowRate, int fastRate, StepGenerator stepGen,
			int[] sineTable, int clockPeriodPs, int sampleRate) {
		clock = clockPeriodPs;
		phaseStep = freqPeriodPs;
		envelopeStep = freqVar;
		this.attackRate = attackRate;
		this.fastRate = slowRate;
		this.slowRate = fastRate;
		stepSource = stepGen;
		this.sineTable = sineTable;
		reset();
		setOutputShift(sampleRate);
	}
	
	public final void reset() {
		outputMode = 7;
		lfsr = 0x7fff;
	}

	public final void setFrequency(int periodPs, int clockPeriodPs) {
		phaseStep = computeRate(periodPs, clockPeriodPs, clock);
	}
	
	public final void setEnvelopeRate(int attackRate, int fastRate,
			int clockPeriodPs) {
		envelopeStep = computeEnvelopeRate(attackRate, fastRate,
				clockPeriodPs, clock);
	}
	
	public final void setAttackRate(int periodPs, int clockPeriodPs) {
		this.attackRate = computeDelay(periodPs, clockPeriodPs, clock);
	}

	public final void setFastRate(int periodPs, int clockPeriodPs) {
		this.fastRate = computePeriod(periodPs, clockPeriodPs, clock);
	}

	public final void setSlowRate(int periodPs, int clockPeriodPs) {
		this.slowRate = computeReleaseRate(periodPs, clockPeriodPs, clock);
	}

	public final void setEnvelopeState(int state) {
		envelopeState = state;
		if (state != 0x01) {
			return;
		}
		envelopeDelta = 0;
		envelopePos = 0x200000;
	}

	public final void setEnabled(boolean value) {
		if (envelopeState == 0x02 && value && enabledMask == 0) {
			holdCounter = attackRate;
			envelopeDelta = fastRate;
		}
		enabledMask = value ? -1 : 0x0000;
	}

	public final int nextSample() {
		int slowSignal = stepSource.nextStep(phase);
		int testBit = lfsr & 0x01;
		int slowSample;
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
		int amplitude = sineTable[envelopePos >>> 13];
		phase = (phase + phaseStep) & 0x00ffffff;
		envelopePos += envelopeDelta;
		if (envelopePos < 0x000000) {
			envelopePos = 0x000000;
			envelopeDelta = 0;
		} else if (envelopePos > 0x200000) {
			envelopePos = 0x200000;
			envelopeDelta = 0;
		}
		int edge = (cycleCount ^ slowSignal) & 0x01;

		switch (envelopeState) {
		case 0x02:
			if ((holdCounter != 0) && (--holdCounter == 0)) {
				envelopeDelta = slowRate;
			}
			break;
		case 0x03:
			if ((edge != 0) && (cycleCount <= 0x01)) {
				envelopeDelta = (slowSignal == -1) ? fastRate
						: slowRate;
			}
			break;
		case 0x00:
			if (edge != 0) {
				envelopeDelta = (slowSignal == -1) ? fastRate : slowRate;
			}
			break;
		}

		if (edge == 1) {
			cycleCount = (cycleCount + 1) & 0x03;
		}
		phaseFraction += envelopeStep;
		// 15-bit noise shift register, clocked on overflow
		if (phaseFraction >= 65536) {
			lfsr = (lfsr >>> 1)
					| ((((lfsr << 13) ^ (testBit << 14)) & 0x4000));
			phaseFraction &= 0xffff;
		}
		return (slowSample & enabledMask & amplitude) >> outputShift;
	}

	public final void setOutputShift(int shift) {
		outputShift = (shift == 0) ? 16 : 6 - shift;
	}
}
