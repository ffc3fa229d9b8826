package hal8999.debugger;

import hal8999.util.Log;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * The text editor of the tracer's .dbg file (read and write come from JTextArea).
 */
final class TraceEditor
    extends JTextArea {

    /** The dialog told about edits by EditorListener. */
    final TracerDialog dialog;

    private TraceEditor(final TracerDialog dialog) {
        super(20, 60);
        this.dialog = dialog;
        setFont(new Font("Monospaced", Font.PLAIN, 12));
    }

    /**
     * Creates the editor in a scroll pane; the editor is the viewport's view.
     */
    static JScrollPane createScrollPane(final TracerDialog dialog) {
        return new JScrollPane(new TraceEditor(dialog));
    }

    /**
     * Puts the caret at the start of a row (from 0), which scrolls it into view.
     */
    final void setOffset(final int row) {
        try {
            setCaretPosition(getLineStartOffset(Math.min(row, getLineCount() - 1)));
        } catch (final BadLocationException e) {
            Log.error("Tracer", e);
        }
    }
} // class TraceEditor
