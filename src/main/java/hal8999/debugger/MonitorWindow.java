/*
 * A dialog that wraps a MemoryEditorPanel over a cursor of the machine buffers. On activation it
 * pauses the frame and reloads the panel; on closing it hides itself and asks the frame to resume.
 * As a drop target listener it accepts dragged file lists as copies. Each dropped regular file
 * goes to the panel's loadFile, with a kind number chosen from its extension.
 */
package hal8999.debugger;

import hal8999.emu.core.Buffers;
import hal8999.util.Log;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;

/**
 * The "Monitor GUI": the memory editor of the machine. The machine holds while the window is active.
 * A file dropped on the editor is loaded by the loader of its kind.
 */
public final class MonitorWindow
    extends JDialog
    implements DropTargetListener {

    /** The extensions and their MemoryEditorPanel.loadFile keys; any other file is a binary image (0). */
    private static final String[] extensions = { ".hex", ".mot", ".s", ".dat", ".dmp", ".asm", ".asz" };
    /**
     * Matched to extensions by index, so .mot and .s share kind 2.
     */
    private static final int[] kinds = { 1, 2, 2, 3, 4, 7, 8 };

    private EmulatorFrame owner;
    private MemoryEditorPanel panel;

    public MonitorWindow(final EmulatorFrame owner,
                         final Buffers buffers,
                         final Font font,
                         final char[] charMap,
                         final int status) {
        super(owner, "Monitor");

        this.owner = owner;
        panel = new MemoryEditorPanel(buffers.createCursor(), this, font, charMap, new String(charMap));
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();

        owner.positionWindow(this, 2);

        setVisible(true);
        // Focus is requested after setVisible, because a component can only take focus once it is
        // shown.
        panel.focusView();
    }

    /**
     * Compares the lower-cased file name with each ending in table order, and the first match
     * wins. For example, "PROG.HEX" gives 1 and "a.bin" matches nothing and gives 0.
     */
    private static int kindOf(final File file) {
        final String name = file.getName().toLowerCase();

        for (int i = 0; i < extensions.length; i++)
            if (name.endsWith(extensions[i]))
                return kinds[i];
        return 0;
    }

    //
    // Window
    //

    @Override
    protected final void processWindowEvent(final WindowEvent e) {
        // Only activation and closing are handled here. Without a call to the superclass, no
        // registered WindowListener is notified and the default close operation is not applied, so
        // closing is done by hand below.
        switch (e.getID()) {
        case WindowEvent.WINDOW_ACTIVATED:
            owner.setPaused(true);
            // Reloading after the pause makes the panel show memory as it stands with the machine
            // held.
            panel.reload();
            break;

        case WindowEvent.WINDOW_CLOSING:
            setVisible(false);
            owner.resumeAndHideMonitor();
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
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                // The machine is held before any file is written into memory.
                owner.setPaused(true);

                final List list = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

                for (final Iterator i = list.iterator(); i.hasNext();) {
                    final File file = (File) i.next();

                    // Directories in the list are skipped.
                    if (file.isFile())
                        panel.loadFile(file, kindOf(file));
                }
                e.dropComplete(true);
                this.toFront();

                return;
            }
        } catch (final UnsupportedFlavorException e1) {
            Log.error("Monitor", e1);
        } catch (final IOException e1) {
            Log.error("Monitor", e1);
        }
        // Reached when the data is not a file list or reading the transfer data failed.
        e.rejectDrop();
    }
} // class MonitorWindow
