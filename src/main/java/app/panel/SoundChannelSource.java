/*
 * Reads joystick axes from volume meter levels: the axis matching the channel gets the left level,
 * any other gets the right.
 */
package app.panel;

import app.t88.EmulatorControl;

final class SoundChannelSource implements EmulatorControl {
	private VolumeMeter meter;
	private int channel;

	SoundChannelSource(VolumeMeter s, int c) {
		meter = s;
		channel = c;
		s.startCapture();
	}

	@Override
	public final int getStride(int axis) {
		if (axis == channel) {
			return meter.getLeftLevel();
		} else {
			return meter.getRightLevel();
		}
	}
}
