package app.panel;

import app.t88.EmulatorControl;

final class VideoChannelSource implements EmulatorControl {
	private PointerSlider video;

	VideoChannelSource(PointerSlider pad, int h, int v) {
		video = pad;
		pad.setWheelStep(h, v);
	}

	@Override
	public final int getStride(int axis) {
		return video.getValue();
	}
}
