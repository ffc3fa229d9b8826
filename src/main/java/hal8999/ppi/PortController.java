/*
 * Passes writes and reads through to an EmulatorControl device. The first control write sets the
 * mode, and later control writes store a command that readData passes to device.getFlag.
 */
package hal8999.ppi;

import app.t88.EmulatorControl;

public final class PortController {
	public int mode = -1;
	private int command;
	public EmulatorControl device;

	public final void writeControl(int control) {
		// A mode of -1 means the next write only sets the mode. A later write with bit 0x40 set
		// steps one frame and re-arms this.
		if (mode == -1) {
			mode = control;
			return;
		}

		if ((control & 0x40) == 0x40) {
			device.stepFrame();
			mode = -1;
		}
		command = control;
	}

	public final void writeData(int value) {
		device.setFlag(value);
	}

	public final int getStatus() {
		return device.getStatus();
	}

	public final int readData() {
		return device.getFlag(command);
	}
}
