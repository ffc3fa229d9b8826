/*
 * Connects a TraceEditor to its tracer dialog. The constructor registers this object as document
 * listener, as listener for the editor's "document" property and as the Ctrl+S action. Insertions
 * and removals then report an edit, and the key requests a save. A replaced document would not
 * carry the listener, so propertyChange attaches it to each new document.
 */
package hal8999.debugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Tells the tracer dialog about edits of its editor (onEdited) and about Ctrl+S (onSaveRequested).
 */
final class EditorListener
    implements
    DocumentListener,
    PropertyChangeListener,
    ActionListener {

    private TraceEditor editor;

    EditorListener(final TraceEditor editor) {
        this.editor = editor;
        editor.getDocument().addDocumentListener(this);
        editor.addPropertyChangeListener("document", this);
        editor.registerKeyboardAction(this, KeyStroke.getKeyStroke("control S"), JComponent.WHEN_FOCUSED);
    }

    /**
     * Reading a file puts a new document in the editor.
     */
    @Override
    public final void propertyChange(final PropertyChangeEvent e) {
        ((Document) e.getNewValue()).addDocumentListener(this);
    }

    @Override
    public final void insertUpdate(final DocumentEvent e) {
        editor.dialog.onEdited();
    }

    @Override
    public final void removeUpdate(final DocumentEvent e) {
        editor.dialog.onEdited();
    }

    @Override
    public final void changedUpdate(final DocumentEvent e) {
        // Attribute changes leave the text as it is, so they are not reported as edits.
        ;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        editor.dialog.onSaveRequested();
    }
} // class EditorListener
