package hal8999.util;

import java.util.Arrays;

/**
 * Hit regions of a touch panel: rectangles, each with a key code and a label.
 */
public class RegionBase {

	private final int width, height;

	private int count;
	private int[] bounds = new int[16 * 4];
	private long[] codes = new long[16];
	private String[] labels = new String[16];

	/** Regions within a panel of width x height. */
	public RegionBase(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Removes all regions. */
	public void clear() {
		count = 0;
		Arrays.fill(labels, null);
	}

	/**
	 * Adds a region; code packs up to four 16-bit key codes, lowest first.
	 * Returns the region index (0, 1, 2, ... in order of adding).
	 */
	public int addRegion(int x, int y, int w, int h, long code, String label) {
		if (count == codes.length) {
			bounds = Arrays.copyOf(bounds, count * 8);
			codes = Arrays.copyOf(codes, count * 2);
			labels = Arrays.copyOf(labels, count * 2);
		}
		bounds[count * 4] = x;
		bounds[count * 4 + 1] = y;
		bounds[count * 4 + 2] = w;
		bounds[count * 4 + 3] = h;
		codes[count] = code;
		labels[count] = label;
		return count++;
	}

	/** The index of the first region added that contains (x, y), or -1. */
	public int find(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return -1;
		for (int i = 0; i < count; i++) {
			final int left = bounds[i * 4], top = bounds[i * 4 + 1];
			if (x >= left && y >= top && x < left + bounds[i * 4 + 2] && y < top + bounds[i * 4 + 3])
				return i;
		}
		return -1;
	}

	/** The key codes of region index. */
	public long codeAt(int index) {
		return codes[index];
	}

	/** The label of the region at (x, y), or null. */
	public String labelAt(int x, int y) {
		final int i = find(x, y);
		return i < 0 ? null : labels[i];
	}
}
