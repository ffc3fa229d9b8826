/*
 * Builds two PPI controllers: forwardInput drives a ForwardingInputSink bound to the ROM switch's
 * color screen, and routeInput drives a RoutingInputSink.
 */
package hal8999.keyboard;

import hal8999.ppi.PpiController;
import hal8999.u80.sound.BaseBoard;

public final class KeyInputs {

	private ForwardingInputSink sinkA;
	private RoutingInputSink sinkB;

	public final PpiController forwardInput;
	public final PpiController routeInput;

	KeyInputs(BasicRomSwitch romSwitch) {
		forwardInput = new PpiController(sinkA=new ForwardingInputSink(romSwitch.screenControl.getColorScreen()) , null);
		routeInput = new PpiController(sinkB=new RoutingInputSink(), null);
	}//KeyInputs

	/**
	 * Must run before writes reach routeInput, whose sink starts without a sound board.
	 */
	public final void setTarget(BaseBoard U) {
		sinkA.setTarget(U);
		sinkB.setTarget(U);
	}//setTarget

}//KeyInputs
