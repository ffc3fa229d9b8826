package hal8999.hexedit.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
	A file filter for one extension. ExtensionFileFilter is final, so this one
	stands on its own.
*/
final class SingleExtensionFileFilter extends FileFilter {

	private String description;
	private String extension;

	SingleExtensionFileFilter(String description, String extension) {
		this.description = description;
		this.extension = extension;
	}

	public final String getDescription() {
		return description;
	}

	public final boolean accept(File f) {
		if (f.isDirectory())
			return true;

		return f.getName().toLowerCase().endsWith(extension);
	}
}
