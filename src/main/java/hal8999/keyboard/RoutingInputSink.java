/*
 * Passes two PPI write paths to a sound board: setPage goes to writeControl and setWindow to
 * writeDataPair. setBank and setCursor2 do nothing, and every read returns 0.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import hal8999.u80.sound.BaseBoard;

public final class RoutingInputSink
implements EmulatorControl {

	public static final String label = null;

	private BaseBoard sound;

	/**
	 * sound stays null until setTarget runs, so calling setPage or setWindow before then throws
	 * NullPointerException.
	 */
	RoutingInputSink() { sound = null; }

	final void setTarget(BaseBoard U) {
		sound = U;
	}//setTarget

	public final void setBank(int u) {
	}//setBank

	public final void setPage(int U) {
		sound.writeControl(U);
	}//setPage

	public final void setCursor2(int w) {
	}//setCursor2

	public final void setWindow(int mask, int scroll) {
		sound.writeDataPair(mask, scroll);
	}//setWindow

	public final int getWidth(){ return 0; }
	public final int getHeight(){ return 0; }
	public final int getDepth(){ return 0; }
}//RoutingInputSink
