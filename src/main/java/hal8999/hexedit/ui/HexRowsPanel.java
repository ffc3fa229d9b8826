package hal8999.hexedit.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
	The hex rows panel for the hex editor. It just shows the row offsets.
*/
final class HexRowsPanel
extends
	JPanel {

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		The palette to be used to draw.
	*/
	Color					palette[];

	/**
		Current row count.
	*/
	private int				rowCount;

	/**
		Base offset.
	*/
	private int				baseOffset;

	// ***************************
	// ***** Private Methods *****
	// ***************************

	/**
		Sets the row count and the base offset, then repaints.
	*/
	final void setRows(int rows, int base) {
		rowCount	= rows;
		// Each row is 16 pixels high and the panel is 36 pixels wide.
		this.setPreferredSize(new Dimension(36, rows * 16));
		this.setSize(this.getPreferredSize());
		// Masking aligns the base to 16 bytes and keeps it within 16 bits. For example, 0x12345
		// becomes 0x2340.
		baseOffset	= base & 0xfff0;
		this.repaint();
	}
	
	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Constructor takes initial row count, base offset and palette.
	*/
	HexRowsPanel(int rows, int base, Color palette[]) {
		this.palette = palette;
		this.setRows(rows, base);
	}

	/**
		Override to draw the hexrows panel.
	*/
	protected final void paintComponent(Graphics g) {

		// Cause parent to clear the background

		super.paintComponent(g);

		// Define the rowStart and rowEnd and figure out what to re-paint

		Rectangle	clip	= g.getClipBounds();
		// Only rows inside the clip are painted. For example, clip y 40 and height 30 gives rows 2
		// to 5, then the end is capped at rowCount - 1.
		int			from	= clip.y / 16;
		int			to		= (clip.y + clip.height) / 16 + 1;
						
		// Truncate to the maximum

		if (to >= rowCount) {
			to	= rowCount - 1;
		}

		// Now remember that insets are honored.

		int left		= this.getInsets().left;
		int top			= this.getInsets().top + (from << 4);
		int rowOffset	= baseOffset + (from << 4);
		g.setFont(HexEditor.rowFont);
		for (int i = from; i <= to; ++i) {
			int textBase	= top + 11;
	
			// Draw the background for the address to highlight every other
			// segment.
			
			g.setColor(palette[8 + ((rowOffset >>> 8) & 1)]);
			g.fillRect(left, top, 36, 16);

			// Draw the offsets
			
			g.setColor(palette[12]);
			// The top digit uses rowOffset >>> 12 unmasked, so it indexes 0..15 while rowOffset
			// stays below 0x10000. The digits are drawn 7 pixels apart.
			g.drawChars(HexEditor.hexDigits, rowOffset >>> 0xc, 1, 4, textBase);
			g.drawChars(HexEditor.hexDigits, (rowOffset >>> 8) & 0xf, 1, 11, textBase);
			g.drawChars(HexEditor.hexDigits, (rowOffset >>> 4) & 0xf, 1, 18, textBase);
			g.drawChars(HexEditor.hexDigits, rowOffset & 0xf, 1, 25, textBase);
			top			+= 16;
			rowOffset	+= 16;
		}
	}
}
