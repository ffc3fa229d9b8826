package app.panel;

import app.t88.EmulatorControl;

final class SoundChannelSource implements EmulatorControl {
	private VolumeMeter sound;
	private int channel;

	SoundChannelSource(VolumeMeter s, int c) {
		sound = s;
		channel = c;
		s.startCapture();
	}

	@Override
	public final int getStride(int axis) {
		if (axis == channel) {
			return sound.getLeftLevel();
		} else {
			return sound.getRightLevel();
		}
	}
}
