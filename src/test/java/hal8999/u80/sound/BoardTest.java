/*
 * Builds each sound board at 48000 samples a second from sixteen settings, drives it through its
 * register or port methods, and compares the samples from nextSample. Some checks look for exact
 * levels, such as 16384, 8192 or 0. Others compare two boards built alike that differ in one
 * write.
 */
package hal8999.u80.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The Space Invaders board's mixer sample and settings; the PPI PCM boards follow their port bits. */
public class BoardTest {

	private static final int RATE = 48000;

	private static int[] samples(BaseBoard board, int count) {
		final int[] samples = new int[count];
		for (int i = 0; i < count; i++)
			samples[i] = board.nextSample();
		return samples;
	}

	private static int[] settings(int volume) {
		final int[] settings = new int[16];
		Arrays.fill(settings, 3);
		settings[0] = settings[1] = volume;
		return settings;
	}

	@Test
	public void spaceInvadersBoardSoundsThroughTheMixerSampleAsItsSettingsSay() {
		// the beeper (PC0 low) at volume 3, then at 0
		final SpaceInvadersBoard beeper = new SpaceInvadersBoard(RATE, settings(0));
		beeper.writeFrequency(0x0e, 0);
		final int[] beeps = samples(beeper, 2000);
		// Sorting puts the lowest of the 2000 samples first, so this checks that the beeper
		// reaches -8192.
		Arrays.sort(beeps);
		assertEquals(-8192, beeps[0]);
		beeper.setRegister(2, 0);
		// With setting 2 at 0, every one of the 2000 samples is 0.
		assertArrayEquals(new int[2000], samples(beeper, 2000));

		// the VCO of the second SN76477 runs at the rate of its setting from the start
		final int[] vco = settings(5);
		final SpaceInvadersBoard configured = new SpaceInvadersBoard(RATE, vco);
		vco[10] = 0;
		// changed starts with setting 10 at 0, and setRegister raises it to the 3 that configured
		// was built with, so their outputs should match.
		final SpaceInvadersBoard changed = new SpaceInvadersBoard(RATE, vco);
		changed.setRegister(10, 3);
		configured.writeChip2(0x02);
		changed.writeChip2(0x02);
		assertArrayEquals(samples(changed, 2000), samples(configured, 2000));
	}

	@Test
	public void soundGeneratorTakesItsNoiseRateFromBits5And6() {
		final SoundGeneratorBoard low = new SoundGeneratorBoard(RATE, settings(5));
		final SoundGeneratorBoard high = new SoundGeneratorBoard(RATE, settings(5));
		// enabled, VCO output, envelope held at its peak
		low.writeControl(0x9E);
		high.writeControl(0x9E);
		low.writeDataPair(0x00, 0);
		// 0x40 differs from 0x00 only in bit 6.
		high.writeDataPair(0x40, 0);
		assertTrue(!Arrays.equals(samples(low, 2000), samples(high, 2000)));
	}

	@Test
	public void pcmBoardsTakeTheirBitsOnlyFromOutputPins() {
		final PcmMonoChannel pc1 = new PcmMonoChannel(RATE, settings(5), 1);
		pc1.writePortMasked(0x02, 0xf0);
		assertEquals(16384, pc1.nextSample());
		// Under mask 0x0f, neither this write of 0 nor writePort(0) clears the 16384 level set
		// under mask 0xf0. Under 0xf0 again, 0xfd clears bit 1 and the sample drops to 0.
		pc1.writePortMasked(0x00, 0x0f);
		pc1.writePort(0x00);
		assertEquals(16384, pc1.nextSample());
		pc1.writePortMasked(0xfd, 0xf0);
		assertEquals(0, pc1.nextSample());

		final Pcm2Channel dac = new Pcm2Channel(RATE, settings(5));
		final SplitPcm2Channel split = new SplitPcm2Channel(RATE, settings(5));
		dac.writePortMasked(0x01, 0);
		split.writePortMasked(0x01, 0);
		// The same write gives 16384 / 3 = 5461 from one board and 8192 from the other.
		assertEquals(16384 / 3, dac.nextSample());
		assertEquals(8192, split.nextSample());

		final Pcm8Channel pb = new Pcm8Channel(RATE, settings(5), 0);
		pb.writePort(0xff);
		pb.writePortMasked(0x00, 0);
		assertEquals(16384, pb.nextSample());
		// Setting 0 was 5, and at 0 the channel plays 0.
		pb.setRegister(0, 0);
		assertEquals(0, pb.nextSample());
	}
}
