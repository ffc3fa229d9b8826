/*
 * A menu bar that registers itself as listener on each menu added through add and tells the owning
 * frame whether a menu is open. Selecting a menu sends true; deselecting or cancelling it sends
 * false.
 */
package hal8999.debugger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The menu bar of the main window; the machine holds while one of its menus is open.
*********************************************************************************************/
public final class EmulatorMenuBar extends JMenuBar implements MenuListener
{
    private final EmulatorFrame
        owner;

    /*******************************************************************************************/
    public EmulatorMenuBar(final EmulatorFrame owner)
    {
        this.owner= owner;
    }

    /*******************************************************************************************/
    public JMenu add(final JMenu menu)
    {
        // Registering before adding means the menu reports its open and close events from the
        // start.
        menu.addMenuListener(this);
        return super.add(menu);
    }

    /*******************************************************************************************/
    public void menuSelected(final MenuEvent e)
    {
        owner.menuSelectionChanged(true);
    }

    /*******************************************************************************************/
    public void menuDeselected(final MenuEvent e)
    {
        owner.menuSelectionChanged(false);
    }

    /*******************************************************************************************/
    public void menuCanceled(final MenuEvent e)
    {
        // Cancelling is handled like deselection, so the frame gets false either way.
        owner.menuSelectionChanged(false);
    }
}
