/*
 * A Swing panel base that keeps the emulator control passed to its constructor, so subclasses
 * reach the machine through the protected keyboard field.
 */
package hal8999.debugger;

import app.t88.EmulatorControl;

import javax.swing.JPanel;

/**
 * The machine-specific panel of the debugger windows.
*********************************************************************************************/
public class DebugPanel extends JPanel
{
    protected final EmulatorControl
        keyboard;

    /*******************************************************************************************/
    public DebugPanel(final EmulatorControl keyboard)
    {
        this.keyboard= keyboard;
    }
}
