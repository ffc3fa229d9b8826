package hal8999.hexedit.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
	The column header for the hex editor. It just shows the column offsets.
*/
final class ColumnHeaderPanel
extends
	JPanel {

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		The palette to be used to draw.
	*/
	private Color			palette[];

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Constructor takes the palette.
	*/
	ColumnHeaderPanel(Color palette[]) {
		this.palette = palette;
		// Fixed 436 by 14 size. Drawing uses palette[8] and palette[12], so the palette needs at
		// least 13 entries.
		setPreferredSize(new Dimension(436, 14));
		setSize(this.getPreferredSize());
		setBackground(palette[8]);
	}

	/**
		Override to draw the column header.
	*/
	protected final void paintComponent(Graphics g) {
	
		// Cause parent to clear the background

		super.paintComponent(g);

		// Define the left and text baseline of the edit area.

		int left	= this.getInsets().left;
		// The text baseline is 11 pixels below the top inset.
		int top		= this.getInsets().top + 11;

		// Draw them column offsets

		g.setColor(palette[12]);
		g.setFont(HexEditor.headerFont);
		for (int i = 0; i < 16; ++i) {
			int columnLeft	= left + HexEditor.columnOffsets[i] + 2;
			// Each byte column gets hexDigits[16] followed by its column digit 7 pixels to the
			// right. columnOffsets[i + 16] places the single digit over the matching text column,
			// so columnOffsets needs 32 entries.
			g.drawChars(HexEditor.hexDigits, 16, 1, columnLeft,     top);
			g.drawChars(HexEditor.hexDigits, i,  1, columnLeft + 7, top);
			g.drawChars(HexEditor.hexDigits, i,  1, left + HexEditor.columnOffsets[i + 16] + 1, top);
		}
	}
}
