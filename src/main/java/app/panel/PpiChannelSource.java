package app.panel;

import app.t88.EmulatorControl;

final class PpiChannelSource implements EmulatorControl {
	private PointerSlider ppi;
	private int channel;

	PpiChannelSource(PointerSlider pad, int c) {
		ppi = pad;
		channel = c;
		pad.setRightHeld(true);
	}

	@Override
	public final int getStride(int axis) {
		if (axis == channel) {
			return ppi.getNormalizedX();
		} else {
			return ppi.getNormalizedY();
		}
	}
}
