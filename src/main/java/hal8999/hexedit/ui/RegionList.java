package hal8999.hexedit.ui;

import java.awt.Rectangle;

import hal8999.util.RegionBase;

public final class RegionList
extends
	RegionBase {

	// *************************
	// ***** Private Fields *****
	// *************************

	/**
		Region rectangles.
	*/
	private Rectangle		regions[];

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
		Constructor for regions with a number of columns and rows.
	*/
	public RegionList(int columns, int rows) {
		super(columns, rows);
	}

	/**
		Adds a region.
	*/
	public final int addRegion(int x, int y, int w, int h, long code, String label) {
		int position;

		// Add the region to the base first, obtaining its position.

		position	= super.addRegion(x, y, w, h, code, label);

		// Create the region list if not already done so, grow it by ten
		// when full and copy all old regions.

		if (regions == null) {
			// The first allocation holds 100 slots.
			regions	= new Rectangle[100];
		}
		// The array grows only when position equals its current length, and then by 10. For
		// example, position 100 grows it to 110.
		if (position == regions.length) {
			Rectangle oldRegions[] = regions;
			regions	= new Rectangle[regions.length + 10];
			System.arraycopy(oldRegions, 0, regions, 0, oldRegions.length);
		}

		// Fill state into next slot and return the region number just handed out.

		regions[position]	= new Rectangle(x, y, w, h);
		return position;
	}

	/**
		Get a region by index.
	*/
	public final Rectangle getRegion(int i) {
		// Slots never filled hold null.
		return regions[i];
	}
}
