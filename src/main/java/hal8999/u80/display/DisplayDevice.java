package hal8999.u80.display;

import app.panel.MachineConfig;

public final
class DisplayDevice extends BasicStationScreen
{
	public
	DisplayDevice(MachineConfig p, int[] vram)
	{
		super(p, vram);
		this.setMode(0);
		this.vramPtr = this.vramBase;
	}

	// PB0 latched: the 512-byte page of RAM 8000-83FF shown
	public final void
	setMode(int v)
	{
		this.vramBase = 0x8000 | ((v & 1) << 9);
	}

	public final String
	getName()
	{
		return "TVD-01/03";
	}

}
