package hal8999.hexedit.ui;

import app.t88.EmulatorControl;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup for the editor. It is built from the editor's ActionMap entries whose Action.NAME matches,
 * plus a Fill item.
 */
public final class EditorPopupMenu
extends
	JPopupMenu
implements
	MouseListener {

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		Parent hexeditor.
	*/
	private HexEditor		editor;

	/**
		This is the "Fill:xx" menu item, we keep it around to change the description.
	*/
	private JMenuItem		fillItem;

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Constructor for EditorPopupMenu.

		@param	editor		Parent HexEditor instance
		@param	actionSink	The instance to attach the popup menu to, may be null.
	*/	
	public EditorPopupMenu(HexEditor editor, EmulatorControl actionSink) {
		super();
		this.editor = editor;

		// Attach the actionSink to this new popup menu
		if (actionSink != null) {
			actionSink.attachListener(this);
		}

		// Create the edit buttons, add action listeners, attach to edit
		// menu item and pane
		JMenuItem	selectItem	= null;
		JMenuItem	copyItem	= null;
		JMenuItem	pasteItem	= null;
		JMenuItem   backupItem  = null;
		JMenuItem	restoreItem	= null;
		ActionMap	am			 = editor.getActionMap();
		// Actions are matched by display name, so renaming an action removes it from this menu. If
		// two actions share a name, the last one found wins.
		Object		actionNames[] = am.keys();
		for (int i = 0; i < actionNames.length; ++i) {
			Action	action	= am.get(actionNames[i]);
			String	name	= (String) action.getValue(Action.NAME);
			if (name != null) {
				if (name.equals("Select All")) {
					selectItem	= new JMenuItem(action);
					// Each item runs its action and also notifies the editor as an ActionListener.
					selectItem.addActionListener(editor);
				} else if (name.equals("Copy")) {
					copyItem	= new JMenuItem(action);
					copyItem.addActionListener(editor);
				} else if (name.equals("Paste")) {
					pasteItem	= new JMenuItem(action);
					pasteItem.addActionListener(editor);
				} else if (name.equals("Backup")) {
					backupItem = new JMenuItem(action);
					backupItem.addActionListener(editor);
				} else if (name.equals("Restore")) {
					restoreItem = new JMenuItem(action);
					restoreItem.addActionListener(editor);
				}
			}
		}
		// These calls fix the menu order, independent of the ActionMap key order.
		add(selectItem);
		add(copyItem);
		add(pasteItem);
		add(backupItem);
		add(restoreItem);
		addSeparator();
		fillItem	= SwingUtil.addPopupMenuItem(editor, this, "Fill", "fill");

		// Listen for popup triggers on the editor.
		editor.addMouseListener(this);
	}

	// ******************************
	// ***** Implements Interface *****
	// ******************************

	public final void mouseClicked(MouseEvent e) {
	}

	/**
	 * Some platforms report the popup trigger on press and others on release, so both paths check
	 * it.
	 */
	public final void mousePressed(MouseEvent e) {
		mouseReleased(e);
	}

	public final void mouseReleased(MouseEvent e) {
		// Show the popup with the current fill value.
		if (e.isPopupTrigger()) {
			// The label is rebuilt at each showing, so it reflects the current fill value,
			// appended after "0x".
			fillItem.setText(new StringBuffer("Fill:0x").append(editor.getFillValue()).toString());
			this.show((JComponent) e.getSource(), e.getX(), e.getY());
			e.consume();
		}
	}

	/**
		Event occured.
	*/
	public final void mouseEntered(MouseEvent e) {
	}

	/**
		Event occured.
	*/
	public final void mouseExited(MouseEvent e) {
	}
}
