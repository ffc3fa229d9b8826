package hal8999.debugger;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A key of the memory editor: copies or dumps its selection (see MemoryEditorPanel.copyOrDump).
 */
final class DisasmAction
    extends AbstractAction {

    private MemoryEditorPanel panel;
    private int key;
    private boolean isCopy;

    DisasmAction(final MemoryEditorPanel panel, final int key, final boolean isCopy) {
        this.panel = panel;
        this.key = key;
        this.isCopy = isCopy;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        panel.copyOrDump(key, isCopy);
    }
} // class DisasmAction
