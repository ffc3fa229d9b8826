/*
 * Hosts the emulator's pixel canvas in a dialog that sends key events from the dialog and its
 * content pane to the owning frame. The constructor probes the runtime, sets up focus handling,
 * installs the canvas with the given layout, sets double buffering and packs to the canvas's
 * preferred size. Validation first lets the owner fit the dialog. Opening and activation request
 * focus, activation also unpauses the owner, and closing quits it.
 */
package hal8999.debugger;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.RepaintManager;

import hal8999.util.Log;

public final class CanvasDialog extends JDialog
{
	private EmulatorFrame			owner;
	/**
	 * Set when the probe below throws NoSuchMethodError; it picks how Tab-style keys are kept away
	 * from focus traversal.
	 */
	private boolean				focusfix;

	public CanvasDialog( EmulatorFrame owner, PixelCanvas canvas, GridBagLayout layout, boolean resizable, String title )
	{
		super( owner, title );
		this.owner = owner;
		focusfix = false;
		try
		{
			// probe for an older runtime that lacks this method
			MouseEvent.getMouseModifiersText( 8 );
		} catch (NoSuchMethodError nsme)
		{
			focusfix = true;
		}
		enableInputMethods( false );
		addKeyListener( owner );
		// Either branch stops focus traversal from consuming traversal keys, so the owner's key
		// listener receives them.
		if (focusfix) FocusManager.disableSwingFocusManager();
		else super.setFocusTraversalKeysEnabled( false );
		Container container = getContentPane();
		container.addKeyListener( owner );
		container.setLayout( layout );
		container.add( canvas );
		// The canvas keeps the content pane so its background colour changes apply to the dialog.
		canvas.setContainer( container );

		RepaintManager mgr = RepaintManager.currentManager( this );
		// The repaint manager keeps double buffering on while the root and content panes opt out,
		// matching the canvas, which also turns its own buffer off.
		mgr.setDoubleBufferingEnabled( true );
		getRootPane().setDoubleBuffered( false );
		((JComponent) getContentPane()).setDoubleBuffered( false );

		setResizable( resizable );
		// Packing uses the canvas size that setScale already set.
		super.pack();
	}

	public final void validate()
	{
		owner.fitToWindow( this );
		super.validate();
	}

	protected final void processWindowEvent( WindowEvent e )
	{
		// No branch calls super.processWindowEvent, so registered WindowListeners receive no
		// events from this dialog.
		switch (e.getID())
		{
		case WindowEvent.WINDOW_OPENED:
			getContentPane().requestFocus();
			requestFocus();
			return;

		case WindowEvent.WINDOW_ACTIVATED:
			owner.setPaused( false );
			requestFocus();
			return;

		case WindowEvent.WINDOW_CLOSING:
			this.setVisible( false );
			owner.quit();
			Log.print( "*** bye ***\n" );
			return;
		}
	}
}
