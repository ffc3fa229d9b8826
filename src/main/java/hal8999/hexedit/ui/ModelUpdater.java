package hal8999.hexedit.ui;

import hal8999.emu.core.EventSink;

import javax.swing.SwingUtilities;

/**
 * Hands handleEvent(state) for a target over to the event dispatch thread, either queued or waited
 * for.
 */
public final class ModelUpdater
	implements
	Runnable {

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		Target model that is to be changed.
	*/
	private EventSink		target;

	/**
		Actual state to be changed.
	*/
	private int				state;

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Invoke the given event (state) to change the given Model target.
	*/
	public static void invokeLater(EventSink target, int state) {
		SwingUtilities.invokeLater(new ModelUpdater(target, state));
	}

	/**
		Invoke the given event (state) to change the given Model target and wait for it.
	*/
	public static void invokeAndWait(EventSink target, int state) {
		try {
			// Blocks until handleEvent has run. It must not be called from the event dispatch
			// thread, where SwingUtilities.invokeAndWait throws an Error that this catch does not
			// cover. Interruption and failures inside handleEvent are swallowed, so the caller
			// cannot tell if the handler ran.
			SwingUtilities.invokeAndWait(new ModelUpdater(target, state));
		} catch (Exception e) {
			// Failures are ignored.
		}
	}

	// ***************************
	// ***** Private Methods *****
	// ***************************

	/**
		Private constructor taking the target and the state to hand over.
	*/
	private ModelUpdater(EventSink target, int state) {
		this.target = target;
		this.state	 = state;
	}

	// ******************************
	// ***** Implements Runnable *****
	// ******************************

	/**
	    Runnable -- run.
	*/
	public final void run() {
		target.handleEvent(state);
	}
}
