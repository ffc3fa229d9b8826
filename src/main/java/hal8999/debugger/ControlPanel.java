/*
 * Builds a Swing strip of debugger controls and sends every action command to one listener that
 * the caller supplies. The strip holds one or two CPU check boxes stacked in the first column,
 * then four step buttons and a run button. The constructor reads the two EmulatorControl objects
 * once to set the initial enabled and selected states. After that, setRunning and refresh read
 * them again to update the button text, the enabled flags and the check boxes. cpu2 may be null:
 * then no second check box exists and the first one spans both rows.
 */
package hal8999.debugger;

import app.t88.EmulatorControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

final class ControlPanel
    extends JPanel {

    /**
     * Step button labels, matched by index to stepCommands; the number of step buttons is this
     * array's length.
     */
    private static final String[] stepLabels =
        { "\u25BA\u220E", "\u25BA\u25BA\u25AF",
          "\u25BA\u25BA.\u25AF", "\u25BA\u25BA..\u25AF" };

    /**
     * Action command sent by each step button; entry i belongs to the button labelled
     * stepLabels[i].
     */
    private static final String[] stepCommands =
        { "Debug.step=0",
          "Debug.step=1",
          "Debug.step=2",
          "Debug.step=3" };

    /**
     * Indexed by EmulatorControl.getId(), so any id other than 0 or 1 makes the constructor throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] cpuLabels =
        { "CPU #1", "CPU #2" };

    private JCheckBox cpu1Box;
    private JCheckBox cpu2Box;
    private JButton stepButtons[];
    private JButton runButton;

    /**
     * Index of the step button (1 to 3) that had focus when every CPU stopped, or -1; setRunning
     * gives focus back to it once a CPU runs again.
     */
    private int focusedStep = -1;

    private EmulatorControl cpu1;
    private EmulatorControl cpu2;

    /**
     * Constructs with a ActionListener and CPU infomation.
     *
     * @param listener ActionListener.
     * @param cpu1 CPU #1.
     * @param cpu2 CPU #2 (optional).
     */
    ControlPanel(final ActionListener listener,
                 final EmulatorControl cpu1,
                 final EmulatorControl cpu2) {
        // Step buttons start enabled when any present CPU has debugging on and a position above
        // -2; for example, cpu1 debugging at position -2 with no cpu2 leaves them all disabled.
        final boolean enableStepButtons =
            ((cpu1.isDebugEnabled() && cpu1.getPosition() > -2) ||
                    (cpu2 != null && cpu2.isDebugEnabled() && cpu2.getPosition() > -2));

        this.cpu1 = cpu1;
        this.cpu2 = cpu2;

        // Grids.
        setLayout(new GridBagLayout());
        final GridBagConstraints gc = new GridBagConstraints();
        // One empty border shared by both check boxes.
        final Border border = BorderFactory.createEmptyBorder(1, 2, 1, 2);

        // CPU#1.
        cpu1Box = new JCheckBox(cpuLabels[cpu1.getId()], cpu1.isDebugEnabled());
        cpu1Box.setBorder(border);
        // "Debug:0" and "Debug:1" let the shared listener tell which CPU box was toggled.
        cpu1Box.setActionCommand("Debug:0");
        cpu1Box.addActionListener(listener);

        // CPU check box column.
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;

        // With a single CPU its box spans both rows, so it lines up with the step and run buttons,
        // which are two rows high.
        if (cpu2 == null) {
            gc.gridheight = 2;
            add(cpu1Box, gc);
        } else {
            gc.gridheight = 1;
            add(cpu1Box, gc);
            gc.gridx = 0;
            gc.gridy = 1;

            // CPU#2.
            cpu2Box = new JCheckBox(cpuLabels[cpu2.getId()], cpu2.isDebugEnabled());
            cpu2Box.setBorder(border);
            cpu2Box.setActionCommand("Debug:1");
            cpu2Box.addActionListener(listener);
            add(cpu2Box, gc);
        }

        // Step buttons.
        final Font stepFont = new Font("SansSerif", Font.PLAIN, 15);

        stepButtons = new JButton[stepLabels.length];
        // Every button starts in row 0 and covers both check box rows.
        gc.gridy = 0;
        gc.gridheight = 2;

        for (int i = 0; i < stepButtons.length; i++) {
            stepButtons[i] = new JButton(stepLabels[i]);
            stepButtons[i].setPreferredSize(new Dimension(64, 32));
            stepButtons[i].setFont(stepFont);
            stepButtons[i].setEnabled(enableStepButtons);
            stepButtons[i].setActionCommand(stepCommands[i]);
            stepButtons[i].addActionListener(listener);

            // gridx starts at 0, the check box column, and gridwidth stays 1, so the step buttons
            // fill columns 1 to 4.
            gc.gridx += gc.gridwidth;
            add(stepButtons[i], gc);
        }

        // Run (Break) button.
        runButton = new JButton("Run");
        runButton.setPreferredSize(new Dimension(64, 32));

        // Bold variant of the button's current look-and-feel font, with the same name and size.
        final Font runFont = runButton.getFont();

        runButton.setFont(
                          new Font(runFont.getFontName(),
                                   runFont.getStyle() | Font.BOLD,
                                   runFont.getSize())
        );
        runButton.setForeground(Color.red);
        // The command stays "Pause" whatever the label says; setRunning changes only the text.
        runButton.setActionCommand("Pause");
        runButton.addActionListener(listener);

        // The run button takes column 5, right after the last step button.
        gc.gridx += gc.gridwidth;
        add(runButton, gc);

        // Layout.
        setBorder(BorderFactory.createEtchedBorder());

    } // end ControlPanel

    /**
     * Sets a CPU and CPU#2 state (running / break-in) and a running (break) flag.
     *
     * @param running Running flag
     */
    final void setRunning(final boolean running) {
        // A CPU counts as locked when its debugging is enabled; the CPUs count as stopped only
        // when every present CPU has a negative position.
        final boolean isCpu1Locked = cpu1.isDebugEnabled();
        final boolean isCpu2Locked = (cpu2 != null && cpu2.isDebugEnabled());
        final boolean isStopped =
            (cpu1.getPosition() < 0 && (cpu2 == null || cpu2.getPosition() < 0));
        final boolean isLocked = (isCpu1Locked || isCpu2Locked);

        // Run (Break).
        runButton.setText((running ? (isLocked ? "Break" : "Pause") : "Run"));

        // Step buttons.
        stepButtons[0].setEnabled(isLocked);

        // While any CPU has a non-negative position, buttons 1 to 3 are enabled and the remembered
        // focus is restored. Once all CPUs are stopped, the button holding focus is recorded
        // before all three are disabled.
        if (!isStopped) {
            for (int i = 1; i < stepButtons.length; i++)
                stepButtons[i].setEnabled(true);
            if (focusedStep >= 0)
                stepButtons[focusedStep].grabFocus();
        } else {
            focusedStep = -1;
            for (int i = 1; i < stepButtons.length; i++) {
                if (stepButtons[i].hasFocus())
                    focusedStep = i;
                stepButtons[i].setEnabled(false);
            }
        }
        // The check boxes are set again to match each CPU's current debug flag.
        cpu1Box.setSelected(isCpu1Locked);

        if (cpu2Box != null)
            cpu2Box.setSelected(isCpu2Locked);
    } // end setRunning

    /**
     * Updates the CPU check boxes from the CPU states.
     */
    final void refresh() {
        // Only the check boxes are updated here; button states change only through setRunning.
        cpu1Box.setSelected(cpu1.isDebugEnabled());

        if (cpu2Box != null)
            cpu2Box.setSelected(cpu2.isDebugEnabled());
    } // end refresh
} // end ControlPanel
