/*
 * A screen whose video base and pointer are both fixed at 0xfe00, with no setMode page switch.
 */
package hal8999.u80.display;

import app.panel.MachineConfig;

public final
class VideoRenderer extends BasicStationScreen
{
	public
	VideoRenderer(MachineConfig p, int[] vram)
	{
		super(p, vram);
		this.vramPtr = this.vramBase = 0xfe00;
	}

	public final String
	getName()
	{
		return "TVD-02";
	}

}
