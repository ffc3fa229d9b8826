/*
 * Static helpers for the Swing interface: plain-text clipboard access, picking a shifted shade of
 * a color, building menus from ChoiceOption data, selecting radio items by value, loading images
 * and cursors, measuring text, and running file choosers with extension filters. Menu items built
 * here carry an action command made of a prefix plus the option value. selectRadioByCommand and
 * selectRadioByValue recover that value by passing the command to Log.getInt, so both sides must
 * keep that format. The file dialogs return null when the user cancels or picks a directory.
 */
package hal8999.hexedit.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import hal8999.util.ChoiceOption;
import hal8999.util.Log;

public final class SwingUtil {

	/**
	 * Returns null rather than throwing when the clipboard is empty, holds no string flavor, or
	 * the transfer fails with an I/O error.
	 */
	public static String getClipboardText() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();
		Transferable contents = clipboard.getContents(null);
		if (contents == null)
			return null;

		try {
			return (String)contents.getTransferData(DataFlavor.stringFlavor);
		}
		catch (UnsupportedFlavorException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
	}

	public static void setClipboardText(String s) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();
		StringSelection ss = new StringSelection(s);
		// The selection is passed as both contents and owner, so it is the object notified when
		// another application takes the clipboard.
		clipboard.setContents(ss, ss);
	}

	public static final Color accentColor = Color.orange;

	/**
	 * Colors whose channel sum is below 64 move 10% toward white, and all others move 10% toward
	 * black, with truncation. Example: (10,20,30) sums to 60 and becomes (34,43,52), while
	 * (200,100,0) becomes (180,90,0).
	 */
	public static Color shiftBrightness(Color c1) {
		double amount = 0.1;

		int r = c1.getRed();
		int g = c1.getGreen();
		int b = c1.getBlue();

		if (r + g + b < 64)
			return new Color(r+(int)((255-r)*amount),
							 g+(int)((255-g)*amount),
							 b+(int)((255-b)*amount));
		else
			return new Color(r-(int)(r*amount),
							 g-(int)(g*amount),
							 b-(int)(b*amount));
	}

	/**
	 * Sums the absolute per-channel differences (range 0..765) and treats anything under 256 as
	 * similar. For example, orange (255,200,0) and yellow (255,255,0) differ by 55.
	 */
	public static boolean isSimilarColor(Color c1, Color c2) {
		int diff = Math.abs(c1.getRed()-c2.getRed()) +
				   Math.abs(c1.getGreen()-c2.getGreen()) +
				   Math.abs(c1.getBlue()-c2.getBlue());
		if (diff < 256)
			return true;
		else
			return false;
	}

	/**
	 * Wires the action command to the listener and appends the item; a null fg keeps the look and
	 * feel's default text color.
	 */
	public static JMenuItem addMenuItem(ActionListener l,
										JMenu menu,
										String name,
										String ac,
										Color fg) {
		JMenuItem ret = new JMenuItem(name);
		if (fg != null)
			ret.setForeground(fg);
		ret.setActionCommand(ac);
		ret.addActionListener(l);
		menu.add(ret);
		return ret;
	}

	public static JCheckBoxMenuItem addCheckBoxMenuItem(ActionListener l,
														JMenu menu,
														String name,
														String ac,
														boolean checked,
														Color fg) {
		JCheckBoxMenuItem ret = new JCheckBoxMenuItem(name, checked);
		if (fg != null)
			ret.setForeground(fg);
		ret.setActionCommand(ac);
		ret.addActionListener(l);
		menu.add(ret);
		return ret;
	}

	public static JMenuItem addPopupMenuItem(ActionListener l,
											 JPopupMenu menu,
											 String name,
											 String ac) {
		JMenuItem ret = new JMenuItem(name);
		ret.setActionCommand(ac);
		ret.addActionListener(l);
		menu.add(ret);
		return ret;
	}

	public static JCheckBoxMenuItem[] addCheckBoxMenuItems(ActionListener l,
														   JMenu menu,
														   ChoiceOption opt,
														   String actionCommandPrefix) {
		// hideInactiveItems is false, so disabled items stay visible.
		return addCheckBoxMenuItems(l, menu, opt, actionCommandPrefix, false);
	}

	/**
	 * Builds check boxes only for non-exclusive options and returns null for exclusive ones, which
	 * addRadioMenuItems handles. The array is indexed by each entry's value, not its position, and
	 * has one slot per label, so every labeled entry's value must lie in 0..labels.length-1. Slots
	 * that no item fills stay null.
	 */
	public static JCheckBoxMenuItem[] addCheckBoxMenuItems(ActionListener l,
														   JMenu menu,
														   ChoiceOption opt,
														   String actionCommandPrefix,
														   boolean hideInactiveItems) {
		if (opt.isExclusive()) {
			return null;
		}

		int count = opt.labels.length;
		// Example for the bit mask: a value of 5 (binary 101) leaves the items with values 0 and 2
		// unchecked and checks every other item.
		int state = opt.value;

		JCheckBoxMenuItem[] ret = new JCheckBoxMenuItem[count];
		for (int i=0; i<count; i++) {
			String text = opt.labels[i];
			int value = opt.values[i];
			// Entries without a label create no item, and any value other than -2 is skipped with
			// no separator.
			if (text == null) {
				// a value of -2 marks a separator
				if (value == -2)
					menu.addSeparator();
			}
			else {
				// a set bit in the flags leaves the item unchecked
				ret[value] = addCheckBoxMenuItem(l, menu, text,
												   actionCommandPrefix + value,
												   (state >>> value & 1) == 0, null);
				// Visibility is only changed for disabled items, so an enabled item keeps whatever
				// visibility it was created with.
				if (opt.enabled[i]) {
					ret[value].setEnabled(true);
				}
				else {
					ret[value].setEnabled(false);
					ret[value].setVisible(!hideInactiveItems);
				}
			}
		}

		return ret;
	}

	/**
	 * Skips the null slots that addCheckBoxMenuItems leaves for unlabeled entries and unused
	 * values.
	 */
	public static void setItemsEnabled(JCheckBoxMenuItem[] items, boolean en) {
		for (int i = 0; i<items.length; i++)
			if (items[i] != null)
				items[i].setEnabled(en);
	}

	/**
	 * Counterpart for exclusive options: it returns null for non-exclusive ones and otherwise puts
	 * one radio item per labeled entry into a single ButtonGroup, so selecting one item deselects
	 * the others.
	 */
	public static ButtonGroup addRadioMenuItems(ActionListener l,
												JMenu menu,
												ChoiceOption opt,
												String actionCommandPrefix) {
		if (!opt.isExclusive()) {
			return null;
		}

		int count = opt.labels.length;
		// opt.selected is compared with the entry position i, while the action command carries
		// opt.values[i]. The initial selection is therefore made by index, and later lookups are
		// made by value.
		int selected = opt.selected;

		ButtonGroup ret = new ButtonGroup();

		for (int i = 0; i < count; i++) {
			String text = opt.labels[i];
			// Unlabeled entries are skipped without a separator, unlike in the check-box variant.
			if (text == null)
				continue;
			JRadioButtonMenuItem mi =
			new JRadioButtonMenuItem(text, i == selected);
			mi.setActionCommand(actionCommandPrefix + opt.values[i]);
			mi.addActionListener(l);
			mi.setEnabled(opt.enabled[i]);
			ret.add(mi);
			menu.add(mi);
		}

		return ret;
	}

	/**
	 * Converts cmd with Log.getInt and selects by the resulting value, returning that value or -1.
	 */
	public static int selectRadioByCommand(ButtonGroup grp, String cmd) {
		return selectRadioByValue(grp, Log.getInt(cmd));
	}

	/**
	 * Walks the group in insertion order and selects the first enabled button whose action command
	 * gives v through Log.getInt. Disabled buttons never match, and -1 is returned when no button
	 * matches.
	 */
	public static int selectRadioByValue(ButtonGroup grp, int v) {
		AbstractButton b;
		int value;
		for (Enumeration e = grp.getElements(); e.hasMoreElements(); ) {
			b = (AbstractButton) e.nextElement();
			if (!b.isEnabled())
				continue;
			value = Log.getInt(b.getActionCommand());
			if (value == v) {
				b.setSelected(true);
				return value;
			}
		}
		return -1;
	}

	/**
	 * Resolves fileName as a resource relative to comp's class and waits on a MediaTracker before
	 * creating the cursor. An interrupt only ends the wait early, and the cursor is still created.
	 */
	public static Cursor createCursor(Component comp, String fileName,
										Point hotSpot, String name) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image im = tk.getImage(comp.getClass().getResource(fileName));
		MediaTracker mt = new MediaTracker(comp);
		mt.addImage(im, 0);
		try {
			mt.waitForID(0);
		}
		catch (InterruptedException e) {
		}
		return tk.createCustomCursor(im, hotSpot, name);
	}

	/**
	 * A null name does nothing, and the name "System" selects the platform's native look and feel.
	 * After switching, the component tree under owner is refreshed so that existing widgets take
	 * the new UI. On any failure the error is logged and each installed look and feel is listed.
	 */
	public static void setLookAndFeel(Component owner, String className) {
		if (className == null) {
			return;
		}
		try {
			if (className.equals("System")) {
				className = UIManager.getSystemLookAndFeelClassName();
			}
			UIManager.setLookAndFeel(className);
			SwingUtilities.updateComponentTreeUI(owner);
		}
		catch (Exception e) {
			Log.error("LookAndFeel", e);
			UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < infos.length; i++) {
				Log.info(null, infos[i].toString());
			}
		}
	}

	/**
	 * The receiver gets the sender's own map objects, so later changes to either map apply to both
	 * components.
	 */
	public static void shareKeyBindings(JComponent receiver, JComponent sender,
										int condition) {

		receiver.setInputMap(condition,
							 sender.getInputMap(condition));
		receiver.setActionMap(sender.getActionMap());
	}

	public static int stringWidth(JComponent comp, String text) {
		FontMetrics fm = comp.getFontMetrics(comp.getFont());
		return fm.stringWidth(text);
	}

	/**
	 * Measures with comp's current font and returns 0 for an empty array.
	 */
	public static int maxStringWidth(JComponent comp, String[] text) {
		FontMetrics fm = comp.getFontMetrics(comp.getFont());

		int maxWidth = 0;
		for (int i=0; i<text.length; i++) {
			int w = fm.stringWidth(text[i]);
			if (w > maxWidth)
				maxWidth = w;
		}
		return maxWidth;
	}

	public static void showMessageDialog(JFrame parent, String title, String line1,
											String line2, String line3) {
		// Flushes the log before the modal dialog blocks the calling thread.
		Log.flush();
		// The three lines are joined with newlines, so a null line appears as the text "null".
		JOptionPane.showMessageDialog(parent,
									  line1 + '\n' +
									  line2 + '\n' +
									  line3,
									  title,
									  JOptionPane.PLAIN_MESSAGE,
									  new ImageIcon(parent.getIconImage()));
	}

	/**
	 * Blocks until the tracker is done with the image, whether it loaded, aborted or failed, and
	 * returns the same object. An interrupt just ends the wait.
	 */
	public static Image waitForImage(Image image, Component c) {
		int imageId = 0;
		MediaTracker tracker = new MediaTracker(c);
		tracker.addImage(image, imageId);
		try {
			tracker.waitForID(imageId);
		}
		catch (InterruptedException e) {
		}
		return image;
	}

	/**
	 * path is a file-system path, unlike createCursor, which looks up a class resource.
	 */
	public static Image loadImage(String path, Component c) {
		return waitForImage(Toolkit.getDefaultToolkit().getImage(path), c);
	}

	public static FileFilter createSingleExtensionFilter(String description, String extension) {
		return new ExtensionFileFilter(description, new String[] { extension });
	}

	public static FileFilter createExtensionFilter(String description, String[] extensions) {
		return new ExtensionFileFilter(description, extensions);
	}

	/**
	 * Fills in only a description or extension list that was null at construction. ff must come
	 * from the factories above, or the cast fails.
	 */
	public static void updateFilter(FileFilter ff, String description,
								    String[] extensions) {
		((ExtensionFileFilter)ff).setDefaultsIfUnset(description, extensions);
	}

	public static File showOpenDialog(Component parent, String title,
									  File currentDirectory) {
		return openFileChooser(parent, title, null, true, currentDirectory);
	}

	public static File showOpenDialog(Component parent, String title,
									  FileFilter filter,
									  File currentDirectory) {
		return openFileChooser(parent, title, filter, true, currentDirectory);
	}

	/**
	 * A given filter is preselected, with the accept-all filter still offered. currentDirectory
	 * must not be null. If it is not a directory, it is preselected as a file, which opens its
	 * parent folder.
	 */
	private static File openFileChooser(Component parent,
										String title,
										FileFilter filter,
										boolean showAllAsAcceptable,
										File currentDirectory) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		if (filter != null) {
			fc.addChoosableFileFilter(filter);
			fc.setAcceptAllFileFilterUsed(true);
			fc.setFileFilter(filter);
		}
		else {
			fc.setAcceptAllFileFilterUsed(true);
		}
		if (currentDirectory.isDirectory())
			fc.setCurrentDirectory(currentDirectory);
		else
			fc.setSelectedFile(currentDirectory);
		File ret = null;
		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			ret = fc.getSelectedFile();
		// Rejects a chosen directory and a nonexistent name the filter refuses. An existing file
		// is returned even when the filter refuses it.
		if (ret != null) {
			if (ret.isDirectory() ||
			   (filter != null && !filter.accept(ret) && !ret.exists())) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Without a filter, no extension is ever appended to the chosen name.
	 */
	public static File showSaveDialog(Component parent,
									  String title,
									  File currentDirectory) {
		return saveFileChooser(parent, title, null, true,
							   currentDirectory, null);
	}

	public static File showSaveDialog(Component parent,
									  String title,
									  FileFilter filter,
									  File currentDirectory,
									  String defaultExtension) {
		return saveFileChooser(parent, title, filter, true,
							   currentDirectory, defaultExtension);
	}

	private static File saveFileChooser(Component parent,
										String title,
										FileFilter filter,
										boolean showAllAsAcceptable,
										File currentDirectory,
										String defaultExtension) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		if (filter != null) {
			fc.addChoosableFileFilter(filter);
			fc.setAcceptAllFileFilterUsed(true);
			fc.setFileFilter(filter);
		}
		else {
			fc.setAcceptAllFileFilterUsed(true);
		}
		if (currentDirectory.isDirectory())
			fc.setCurrentDirectory(currentDirectory);
		else
			fc.setSelectedFile(currentDirectory);
		File ret = null;
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			ret = fc.getSelectedFile();
		if (ret != null) {
			if (ret.isDirectory()) {
				ret = null;
			}
			else {
				// A new name the filter refuses gets defaultExtension appended. For example,
				// "dump" becomes "dump.bin" when defaultExtension is ".bin". An existing file
				// keeps its name.
				if (filter != null && !filter.accept(ret) && !ret.exists()) {
					ret = new File(ret.getParent(), ret.getName() + defaultExtension);
				}
			}
		}
		return ret;
	}
}
