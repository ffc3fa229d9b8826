/*
 * A two-row panel holding a search field and a replace field, each with its buttons. Every button
 * and both fields send their action command to the one listener given to the constructor, which
 * tells them apart by command and reads the texts through getSearchText and getReplaceText.
 */
package hal8999.debugger;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The search and replace fields of the memory editor (HEX:, ASC:, ASM: or ASZ: text).
 */
final class SearchPanel
    extends JPanel {

    /** Button texts and commands of the search and of the replace row; Enter gives the last command. */
    private static final String[][] rows =
        { { "\u25C0", "searchPrev", "\u25B6", "searchNext" },
          { "All", "replaceAll", "\u25C0", "replacePrev", "\u25B6", "replaceNext" } };

    private JTextField searchField;
    private JTextField replaceField;

    SearchPanel(final ActionListener listener) {
        super(new GridLayout(2, 1));
        searchField = addRow(listener, "Search ", rows[0]);
        replaceField = addRow(listener, "Replace", rows[1]);
    }

    private JTextField addRow(final ActionListener listener, final String label, final String[] buttons) {
        final JTextField field = new JTextField(24);
        field.setToolTipText("HEX:hex digits / ASC:text / ASM:Intel / ASZ:Zilog-style mnemonics");
        // Enter in a field fires the row's last command, so Enter means searchNext in the search
        // row and replaceNext in the replace row.
        field.setActionCommand(buttons[buttons.length - 1]);
        field.addActionListener(listener);

        // One row with as many equal-width columns as there are buttons.
        final JPanel p = new JPanel(new GridLayout(1, 0));
        // buttons holds label and command pairs, so the loop steps by two and reads the command at
        // i + 1.
        for (int i = 0; i < buttons.length; i += 2) {
            final JButton button = new JButton(buttons[i]);
            button.setActionCommand(buttons[i + 1]);
            button.addActionListener(listener);
            p.add(button);
        }
        final JPanel row = new JPanel(new BorderLayout());
        row.add(new JLabel(label), BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        row.add(p, BorderLayout.EAST);
        add(row);
        return field;
    }

    final String getSearchText() {
        return searchField.getText();
    }

    final String getReplaceText() {
        return replaceField.getText();
    }
} // class SearchPanel
