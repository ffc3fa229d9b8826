package hal8999.ppi;

import app.t88.EmulatorControl;

public final class PortController {
	public int mode = -1;
	private int lastMask;
	public EmulatorControl device;

	public final void writeControl(int control) {
		if (mode == -1) {
			mode = control;
			return;
		}

		if ((control & 0x40) == 0x40) {
			device.stepFrame();
			mode = -1;
		}
		lastMask = control;
	}

	public final void writePortC(int value) {
		device.setFlag(value);
	}

	public final int getStatus() {
		return device.getStatus();
	}

	public final int readPortC() {
		return device.getFlag(lastMask);
	}
}
