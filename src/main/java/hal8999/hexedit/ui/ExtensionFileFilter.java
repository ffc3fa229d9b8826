/*
 * Filters file-chooser listings by name suffix: directories always pass so the user can browse
 * into them, and other files pass when their lower-cased name ends with one of the stored
 * extensions.
 */
package hal8999.hexedit.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter {

	private String description;
	private String[] extensions;

	ExtensionFileFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	public final void setDefaultsIfUnset(String description, String[] extensions) {
		if (this.description == null)
			this.description = description;
		if (this.extensions == null)
			this.extensions = extensions;
	}

	public final String getDescription() {
		return description;
	}

	public final boolean accept(File f) {
		if (f.isDirectory())
			return true;

		// Only the name is lower-cased, so an extension containing capital letters never matches.
		String name = f.getName().toLowerCase();
		for (int i=0; i<extensions.length; i++) {
			if (name.endsWith(extensions[i]))
				return true;
		}

		return false;
	}
}
