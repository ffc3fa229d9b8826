/*
 * Returns the slider's value for every axis; construction sets its wheel step from the two
 * amounts.
 */
package app.panel;

import app.t88.EmulatorControl;

final class VideoChannelSource implements EmulatorControl {
	private PointerSlider slider;

	VideoChannelSource(PointerSlider pad, int h, int v) {
		slider = pad;
		pad.setWheelStep(h, v);
	}

	@Override
	public final int getStride(int axis) {
		return slider.getValue();
	}
}
