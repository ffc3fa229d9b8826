/*
 * Reads joystick axes from a pointer slider's normalized position: the axis matching the channel
 * gets X, any other gets Y.
 */
package app.panel;

import app.t88.EmulatorControl;

final class PpiChannelSource implements EmulatorControl {
	private PointerSlider slider;
	private int channel;

	PpiChannelSource(PointerSlider pad, int c) {
		slider = pad;
		channel = c;
		pad.setRightHeld(true);
	}

	@Override
	public final int getStride(int axis) {
		if (axis == channel) {
			return slider.getNormalizedX();
		} else {
			return slider.getNormalizedY();
		}
	}
}
