/*
 * Reads the command line, where "-debug" is a flag and any other argument names the configuration
 * file. It builds the machine configuration on the calling thread, then opens the window on the
 * Swing event thread.
 */
package app.panel;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * The start: java app.panel.u80 config-file [-debug]
 */
public final class u80 {
	public static final String VERSION = "Version 1.0";

	public static void main(String[] args) {
		File file = null;
		boolean debug = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-debug")) {
				debug = true;
			} else {
				// When several file names are given, the last one is used.
				file = new File(args[i]);
			}
		}
		if (file == null) {
			System.err.println("usage: java -jar u80.jar config-file [-debug]");
			System.exit(1);
		}
		final MachineConfig config = new MachineConfig(file);
		// The anonymous Runnable can only capture final locals, so the loop's flag is copied here.
		final boolean debugMode = debug;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new U80Window(config, debugMode).setVisible(true);
			}
		});
	}
}
