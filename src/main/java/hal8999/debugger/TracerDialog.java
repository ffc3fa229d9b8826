/*
 * Shows a text editor for a tracer definition file, with a check box that turns the file on or off
 * in the emulator and an Update button that saves it and loads it again. A ControlPanel at the
 * bottom sends its commands to the owner frame. Work on the file or the editor is deferred through
 * ModelUpdater.invokeLater with a state id, which handleEvent reads: ids 0 to 2 open the file or
 * switch tracing off, and 3 and 4 mark the CPUs as running or stopped. It receives run, step,
 * break, edit and save events from the Buffers it registers with, accepts dropped .dbg files, and
 * keeps the charsets found on load so update writes the file back the same way.
 */
package hal8999.debugger;

import hal8999.emu.core.Buffers;
import hal8999.emu.core.EventSink;
import hal8999.hexedit.ui.ModelUpdater;
import hal8999.hexedit.ui.SwingUtil;
import hal8999.util.Log;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

/**
 * For the debug definition editor.
 */
public final class TracerDialog
    extends JDialog
    implements
    EventSink,
    DropTargetListener,
    ActionListener {

    /**
     * Only files with the .dbg extension are taken from a drop.
     */
    private static final FileFilter traceFileFilter =
        SwingUtil.createSingleExtensionFilter("dbg - Debugger Configuration File", ".dbg");

    /**
     * Disabled until a file is opened; its text then becomes the file name.
     */
    private JCheckBox enabledBox;
    private JButton updateButton;
    private TraceEditor editor;
    private ControlPanel controlPanel;
    private EmulatorFrame owner;

    /**
     * Null until a file is opened; update and handleEvent read it.
     */
    private File file; // trace file

    /**
     * The charset from a byte-order mark, if any, and the detected charset; update passes both to
     * Log.createWriter.
     */
    private String bomCharset;
    private String charset;

    /**
     * Whether or not the text was modified.
     */
    private boolean modified;

    /**
     * enable only sets the check box's initial tick; it does not load the file into the emulator.
     */
    public TracerDialog(final EmulatorFrame owner,
                        final Buffers buffers,
                        final File file,
                        final boolean enable) {
        super(owner, "Tracer");

        this.owner = owner;
        buffers.addListener(this);

        enabledBox = new JCheckBox();
        enabledBox.setActionCommand("enabled");
        enabledBox.setEnabled(false);
        // Ticked according to enable but disabled, so the user cannot toggle it before a file is
        // opened.
        enabledBox.setSelected(enable);
        enabledBox.addActionListener(this);

        updateButton = new JButton("Update");
        updateButton.setEnabled(false);
        updateButton.setActionCommand("update");
        updateButton.addActionListener(this);

        final JPanel top = new JPanel(new BorderLayout());
        top.add(enabledBox, BorderLayout.CENTER);
        top.add(updateButton, BorderLayout.EAST);

        // Editor.
        final JScrollPane scrollPane = TraceEditor.createScrollPane(this);

        // The scroll pane's view is the editor itself.
        editor = (TraceEditor) scrollPane.getViewport().getView();

        // An existing file is read later as state 0, opened but not switched on; otherwise the
        // editor stays disabled until openFile is called.
        if (file.isFile()) {
            this.file = file;
            ModelUpdater.invokeLater(this, 0);
        } else
            editor.setEnabled(false); // until opened

        // The owner frame listens to the control panel, so step and run commands go to it, not to
        // this dialog.
        controlPanel = new ControlPanel(owner,
                                        buffers.getControl(0),
                                        buffers.getControl(1));

        // Window.
        final Container parent = getContentPane();

        parent.add(top, BorderLayout.NORTH);
        parent.add(scrollPane, BorderLayout.CENTER);
        parent.add(controlPanel, BorderLayout.SOUTH);

        // Created for the listeners it installs; the reference is not kept.
        new EditorListener(editor);
        new DropTarget(editor, this /*
                                     * DropTargetListener
                                     */);

        pack();

        owner.positionWindow(this, 4);

        setVisible(true);
        editor.requestFocus();
    }

    /**
     * null switches tracing off (state 2); a file is loaded and switched on (state 1).
     */
    public final void openFile(final File file) {
        if (file == null)
            ModelUpdater.invokeLater(this, 2);
        else {
            this.file = file;
            ModelUpdater.invokeLater(this, 1);
        }
    }

    public final void refreshControls() {
        controlPanel.refresh();
    }

    //
    // Window
    //

    @Override
    protected final void processWindowEvent(final WindowEvent e) {
        // Activation unpauses the owner, and closing only hides the dialog and tells the owner;
        // super.processWindowEvent is never called, so other window events get no default
        // handling.
        switch (e.getID()) {
        case WindowEvent.WINDOW_ACTIVATED:
            owner.setPaused(false);
            break;

        case WindowEvent.WINDOW_CLOSING:
            setVisible(false);
            owner.hideTracerGui();
            break;
        }
    }

    //
    // Drag-and-drop
    //

    @Override
    public final void dragEnter(final DropTargetDragEvent e) {
        ;
    }

    @Override
    public final void dragOver(final DropTargetDragEvent e) {
        // Only file lists are accepted, and only as a copy.
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            e.acceptDrag(DnDConstants.ACTION_COPY);
        else
            e.rejectDrag();
    }

    @Override
    public final void dropActionChanged(final DropTargetDragEvent e) {
        ;
    }

    @Override
    public final void dragExit(final DropTargetEvent e) {
        ;
    }

    @Override
    public final void drop(final DropTargetDropEvent e) {
        try {
            // The first dropped entry that is an existing file passing the .dbg filter is opened,
            // and the rest are ignored. The drop is completed even when no entry matches.
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);

                final Transferable transferable = e.getTransferable();
                final List list =
                    (List)
                        transferable.getTransferData(
                                                     DataFlavor.javaFileListFlavor
                    );

                for (final Iterator i = list.iterator(); i.hasNext();) {
                    final File candidate = (File) i.next();

                    if (candidate.isFile() &&
                        traceFileFilter.accept(candidate)) {
                        openFile(candidate);
                        break;
                    }
                }
                e.dropComplete(true);
                this.toFront();

                return;
            }
        } catch (final UnsupportedFlavorException e1) {
            Log.error("Tracer", e1);
        } catch (final IOException e1) {
            Log.error("Tracer", e1);
        }
        // Reached for drops without a file list and after a transfer error.
        e.rejectDrop();
    }

    /*****************************************************************************
     * ActionListener.
     ****************************************************************************/

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // "update" saves; ticking the box saves first when edits are pending, otherwise it loads
        // the file into the owner, and unticking unloads it. The owner is unpaused after every
        // command.
        final String command = e.getActionCommand();

        if (command.equals("update"))
            update();
        else if (command.equals("enabled")) {
            if (enabledBox.isSelected()) {
                if (modified)
                    update();
                else
                    owner.loadDebugFile(file);
            } else
                owner.loadDebugFile(null);
        }
        owner.setPaused(false);
    }

    /**
     * Saves an opened file and refreshes the emulator.
     */
    private void update() {
        final TracerDialog parent = this;
        BufferedWriter writer = null;
        boolean saved = false;

        try {
            // The editor text is written with the charsets recorded on load; a failure while
            // flushing or closing also counts as not saved.
            writer =
                Log.createWriter(parent.file,
                                 parent.bomCharset,
                                 parent.charset);
            parent.editor.write(writer);
            saved = true;
        } catch (final IOException e) {
            Log.error("Tracer", e);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (final IOException e) {
                    Log.error("Tracer", e);
                    saved = false;
                }
            }
        }
        if (!saved)
            return; // not saved: the edits stay to update again

        // Only after a successful save does the owner reload the file and the modified state
        // clear.
        owner.loadDebugFile(file);

        modified = false;
        updateButton.setEnabled(false);
        // A saved file can now be switched on, so the check box is enabled.
        enabledBox.setEnabled(true);
    }

    /*****************************************************************************
     * EventSink.
     ****************************************************************************/

    public final void onReset() { ; }

    /**
     * Deferred as state 3 (running); step and break events are deferred as state 4 (stopped).
     */
    public final void onRunStarted() {
        ModelUpdater.invokeLater(this, 3);
    }

    /**
     * Runs at once rather than deferred: it marks unsaved edits and enables Update.
     */
    public final void onEdited() {
        modified = true;
        updateButton.setEnabled(true);
    }

    /**
     * Does the same as the Update button.
     */
    public final void onSaveRequested() {
        update();
    }

    public final void onStep(final int d) {
        ModelUpdater.invokeLater(this, 4);
    }

    public final void onBreak() {
        ModelUpdater.invokeLater(this, 4);
    }

    /**
     * 0: file opened, 1: file opened and enabled, 2: tracing disabled,
     * 3: running, 4: stopped.
     */
    public final void handleEvent(final int stateId) {
        switch (stateId) {
        case 0:
        case 1:
        case 2: {
            final TracerDialog parent = this;
            final boolean closed = (stateId == 2);
            int row = 0;

            // State 2 unticks the box and unloads the tracer; the editor text and the file are
            // left as they are.
            if (closed) {
                parent.enabledBox.setSelected(false);
                parent.owner.loadDebugFile(null);
                parent.owner.setPaused(false);
                return;
            }

            // Open.
            parent.enabledBox.setText(parent.file.getName());
            parent.enabledBox.setEnabled(true);
            // State 1 also ticks the box and, after reading, loads the file into the owner; state
            // 0 leaves the tick as the constructor set it.
            if (stateId != 0)
                parent.enabledBox.setSelected(true);
            parent.updateButton.setEnabled(false);

            BufferedReader reader = null;

            try {
                // A BOM charset is looked for first, then the charset is detected; Log.prepare's
                // result becomes the editor's starting row.
                parent.bomCharset        = Log.bomCharset(parent.file);
                parent.charset        = Log.detectCharset(parent.file);
                reader              = Log.openReader(parent.file,
                                                     parent.bomCharset,
                                                     parent.charset);
                row              = Log.prepare(reader, parent.charset);

                // When a BOM charset was found, charset is set to null, so update passes only the
                // BOM charset.
                if (parent.bomCharset != null || parent.charset == "")
                    parent.charset = null;
                parent.editor.read(reader, parent.editor.getDocument());
            } catch (final IOException e) {
                Log.error("Tracer", e);
                // If the file no longer exists, the error is only logged and the editor is still
                // enabled below.
                if (parent.file.exists()) { // unread: no edit or update may overwrite it
                    parent.enabledBox.setEnabled(false);
                    parent.editor.setEnabled(false);
                    parent.owner.setPaused(false);
                    return;
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.error("Tracer", e);
                    }
                }
            }
            // The editor moves to the row that Log.prepare returned, and the freshly read text
            // counts as unmodified.
            parent.editor.setOffset(row);
            parent.modified = false;
            parent.updateButton.setEnabled(false);

            if (stateId != 0)
                parent.owner.loadDebugFile(parent.file);
            parent.owner.setPaused(false);
            parent.editor.setEnabled(true);
            break;
        }

        case 3:
        case 4:
            // State 3 shows the CPUs as running and state 4 as stopped.
            controlPanel.setRunning(stateId == 3);
            break;

        default:
            break;
        }
    }
} // class TracerDialog
