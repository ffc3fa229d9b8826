package hal8999.hexedit.ui;

import app.t88.EmulatorControl;

import javax.swing.SwingUtilities;

/**
	This class implements the Runnable interface. It is used to ensure
	that GUI update events handed out from an emulation thread
	are handed over to the SwingUtilities <code>invokeLater</code>
	method.
*/
public final class ListenerNotifier
	implements
	Runnable {

	// ************************************
	// ***** Private Fields **************
	// ************************************

	/**
		The listener to be notified.
	*/
	private	EmulatorControl	listener;

	/**
		The state to be notified.
	*/
	private	int				state;

	/**
		The second argument to be handed out.
	*/
	private	Object			argument;

	// ******************************
	// ***** Public Methods *********
	// ******************************

	/**
		Invoke the given event with an argument for notification.
	*/
	public static void invokeLater(EmulatorControl listener, int state, Object argument) {
		// The three values are captured now. setProperty runs later on the event dispatch thread
		// in posting order, and the caller does not wait.
		SwingUtilities.invokeLater(new ListenerNotifier(listener, state, argument));
	}

	// ******************************
	// ***** Private Methods ********
	// ******************************

	/**
		Private.
	*/
	private ListenerNotifier(EmulatorControl listener, int state, Object argument) {
		this.listener	= listener;
		this.state		= state;
		this.argument	= argument;
	}

	// ************************************
	// ***** Implements Runnable **********
	// ************************************

	/**
	    Runnable -- run.
	*/
	public final void run() {
		// Exceptions from setProperty surface on the event dispatch thread, not on the thread that
		// posted the notification.
		listener.setProperty(state, argument);
	}
}
