package hal8999.hexedit.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that delegates to HexEditor.cut and ignores the event itself.
 */
final class CutAction
extends
	AbstractAction {

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		Parent hexeditor.
	*/
	private HexEditor		editor;

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Constructor.

		@param	editor	Parent HexEditor instance
	*/
	CutAction(HexEditor editor) {
		this.editor	= editor;
	}

	/**
		Perform the action.
	*/
	public final void actionPerformed(ActionEvent e) {
		editor.cut();
	}
}
