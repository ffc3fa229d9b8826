/*
 * A dialog that hosts a keyboard panel with empty side borders of xOffset pixels, the panel's
 * background colour and a fixed size. It forwards key events to the owning frame. Closing the
 * window hides it and tells the owner instead of disposing it.
 */
package hal8999.debugger;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * The keyboard panel in its own window, centred xOffset from the sides. Host keys typed in it go to the main window.
 */
public final class VirtualKeyboardFrame
    extends JDialog {

    private EmulatorFrame owner;

    public VirtualKeyboardFrame(final EmulatorFrame owner,
                                final JComponent keyboardPanel,
                                final int xOffset) {
        super(owner, "Virtual Keyboard");

        this.owner = owner;
        final JComponent parent = (JComponent) getContentPane();

        parent.setLayout(new BorderLayout());
        parent.setBorder(BorderFactory.createEmptyBorder(0, xOffset, 0, xOffset));
        parent.setBackground(keyboardPanel.getBackground());
        parent.add(keyboardPanel, BorderLayout.CENTER);

        // The owner listens on both the dialog and its content pane, so keys reach it whichever of
        // the two has focus.
        addKeyListener(owner);
        parent.addKeyListener(owner);
        // With focus traversal keys turned off, Tab arrives as a key event instead of moving
        // focus.
        setFocusTraversalKeysEnabled(false);
        setResizable(false);
        pack();
    }

    @Override
    protected final void processWindowEvent(final WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            setVisible(false);
            owner.hideVirtualKeyboard();
        }
    }
} // class VirtualKeyboardFrame
