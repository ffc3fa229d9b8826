package hal8999.u80.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The OPT boards sound after their trigger and not at volume 0; the PPI PCM boards follow their port bits. */
public class BoardTest {

	private static final int RATE = 48000;

	private static int peak(BaseBoard board, int samples) {
		int peak = 0;
		for (int i = 0; i < samples; i++)
			peak = Math.max(peak, Math.abs(board.getLimit()));
		return peak;
	}

	private static int[] settings(int volume) {
		final int[] settings = new int[16];
		java.util.Arrays.fill(settings, 3);
		settings[0] = settings[1] = volume;
		return settings;
	}

	@Test
	public void optBoardsSoundAfterTheirTriggerAndNotAtVolumeZero() {
		final SoundBasicBoard basic = new SoundBasicBoard(RATE, settings(3));
		assertEquals(0, peak(basic, 1000));
		basic.writeSelect(0x80);
		assertTrue(peak(basic, 1000) > 0);
		basic.setRegister(0, 0);
		assertEquals(0, peak(basic, 1000));

		// the beeper of the Space Invaders board (PC0 low) sounds through getLimit
		final SpaceInvadersBoard invaders = new SpaceInvadersBoard(RATE, settings(0));
		assertEquals(0, peak(invaders, 2000));
		invaders.writeFrequency(0x0e, 0);
		assertTrue(peak(invaders, 2000) > 0);
		invaders.setRegister(2, 0);
		assertEquals(0, peak(invaders, 2000));
	}

	@Test
	public void pcmBoardsTakeTheirBitsOnlyFromOutputPins() {
		final PcmMonoChannel pc1 = new PcmMonoChannel(RATE, settings(5), 1);
		pc1.writePortMasked(0x02, 0xf0);
		assertEquals(16384, pc1.getLimit());
		pc1.writePortMasked(0x00, 0x0f);
		assertEquals(16384, pc1.getLimit());
		pc1.writePort(0x00);
		assertEquals(16384, pc1.getLimit());
		pc1.writePortMasked(0xfd, 0xf0);
		assertEquals(0, pc1.getLimit());

		final Pcm2Channel dac = new Pcm2Channel(RATE, settings(5));
		final SplitPcm2Channel split = new SplitPcm2Channel(RATE, settings(5));
		dac.writePortMasked(0x01, 0);
		split.writePortMasked(0x01, 0);
		assertEquals(16384 / 3, dac.getLimit());
		assertEquals(8192, split.getLimit());

		final Pcm8Channel pb = new Pcm8Channel(RATE, settings(5), 0);
		pb.writePort(0xff);
		pb.writePortMasked(0x00, 0);
		assertEquals(16384, pb.getLimit());
		pb.setRegister(0, 0);
		assertEquals(0, pb.getLimit());
	}
}
