import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Raw image
 */
public final class RawImage {

	/**
	 * Pixel data
	 */
	private int[] pixels;

	/**
	 * Width and height
	 */
	private int width;
	private int height;

	/**
	 * Empty RAW image
	 */
	private static RawImage EMPTY = new RawImage();

	/**
	 * Creates empty image
	 */
	private RawImage() {
	}

	/**
	 * Creates image
	 * @param width Width
	 * @param height Height
	 * @param pixels Pixel data
	 */
	private RawImage(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/**
	 * Loads image from stream
	 * @param stream Input stream
	 * @return Raw image
	 */
	public static RawImage load(InputStream stream) {
		return readFrom(new DataInputStream(stream));
	}

	/**
	 * Reads image from stream
	 * @param dis DataInputstream
	 * @return Raw image
	 */
	private static RawImage readFrom(DataInputStream dis) {
		try {
			// Format: width and height as big-endian ints, then width*height ARGB pixels row by
			// row, drawn with alpha.
			int width = dis.readInt();
			int height = dis.readInt();
			int[] pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = dis.readInt();
			}
			dis.close();
			return new RawImage(width, height, pixels);
		} catch (Exception e) {
			// Any failure, such as a null stream, truncated data or a negative size, yields the
			// shared empty image: 0 by 0 with no pixels, and the stream is closed.
			try {
				dis.close();
			} catch (Exception ce) {
			}
			return EMPTY;
		}
	}

	/**
	 * Gets image height
	 * @return Height
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Gets image width
	 * @return Width
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Draws raw image
	 * @param g Graphics to draw with
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public final void draw(Graphics g, int x, int y) {
		// Only the empty image lacks pixels, so drawing it does nothing.
		if (pixels != null) {
			g.drawRGB(pixels, 0, width, x, y, width, height, true);
		}
	}
}
