package hal8999.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Screenshots: writes int[] ARGB pixels (alpha ignored) as PNG files.
 */
public final class PngWriter {

	private PngWriter() {
	}

	/**
	 * Writes height rows of width pixels, starting at row rowStart of argb
	 * (rows are width pixels apart). An error is logged, not thrown.
	 */
	public static void write(File file, int[] argb, int width, int height, int rowStart) {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, argb, rowStart * width, width);
		try {
			ImageIO.write(image, "png", file);
		}
		catch (IOException e) {
			Log.error("ScreenShot", e);
		}
	}

	/**
	 * Mixes one frame of w x h pixels into acc, channel by channel, for a burst
	 * screenshot: type 0 keeps the lighter value, 1 the average, 2 the darker value.
	 * The last argument is not used (PixelCanvas always passes false).
	 */
	public static void merge(int[] acc, int w, int h, int[] frame, int type, boolean unused) {
		for (int i = 0, n = w * h; i < n; i++) {
			final int a = acc[i], b = frame[i];
			int mixed = 0xff000000;
			for (int shift = 0; shift < 24; shift += 8) {
				final int ca = a >>> shift & 0xff, cb = b >>> shift & 0xff;
				final int c = type == 0 ? Math.max(ca, cb) : type == 1 ? (ca + cb) >> 1 : Math.min(ca, cb);
				mixed |= c << shift;
			}
			acc[i] = mixed;
		}
	}
}
