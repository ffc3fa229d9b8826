package hal8999.hexedit.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToggleSelectAction
extends
	AbstractAction {

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		Parent hexeditor.
	*/
	private HexEditor		editor;

	/**
		Inverts the meaning of the SHIFT modifier.
	*/
	private boolean			invert	= false;

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Constructor.

		@param	editor	Parent HexEditor instance
		@param	invert	Whether the SHIFT modifier is inverted
	*/
	ToggleSelectAction(HexEditor editor, boolean invert) {
		this.editor	= editor;
		this.invert	= invert;
	}

	/**
		Perform the action.
	*/
	public final void actionPerformed(ActionEvent e) {
		// != binds tighter than ^, so this is invert XOR Shift held. With invert true, releasing
		// Shift passes true.
		editor.toggleSelect(invert ^ (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
	}
}
