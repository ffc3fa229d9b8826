/*
 * Passes two PPI write paths to the color screen: setBank always passes 0, and setWindow passes
 * its mask, to setColorSelect with first argument 9. The other writes are ignored and every read
 * returns 0.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.sound.BaseBoard;

public final class ForwardingInputSink
implements EmulatorControl {

	public static final String label = null;

	private BsCa01Screen colorScreen;
	private BaseBoard sound;

	/**
	 * The screen may be null, in which case setBank and setWindow do nothing.
	 */
	ForwardingInputSink(BsCa01Screen g) { colorScreen = g;
		sound = null;
	}//ForwardingInputSink

	final void setTarget(BaseBoard U) {
		sound = U;
	}//setTarget

	public final void setBank(int u) {
		if (colorScreen != null)
		colorScreen.setColorSelect(9, 0);
	}//setBank

	public final void setPage(int U) {
	}//setPage

	public final void setCursor2(int w) {
	}//setCursor2

	public final void setWindow(int mask, int scroll) {
		// The mask is passed on only when the low four bits of scroll are zero, so 0x10 does and
		// 0x11 does not.
		if ( (scroll&0b1111) == 0 && colorScreen != null )
			colorScreen.setColorSelect(9, mask);
	}//setWindow

	public final int getWidth(){ return 0; }
	public final int getHeight(){ return 0; }
	public final int getDepth(){ return 0; }
}//ForwardingInputSink
