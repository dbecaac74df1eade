import javax.microedition.lcdui.Graphics;

/**
 * Canvas with support for scrolling with vertical scroll bar
 */
public abstract class ScrollableCanvas extends MenuCanvas {

	/**
	 * Width of the scroll bar
	 */
	private static int scrollBarWidth = 4;

	/**
	 * Shadow patterns to draw on top and bottom of separator bands
	 */
	private static int[] topShadow;
	/**
	 * Shared by every instance and built only once, from the view width of the first canvas, so
	 * every canvas is expected to have that same width.
	 */
	private static int[] bottomShadow;

	/**
	 * Scrolled potion
	 */
	private int scrollOffset;

	/**
	 * Total height of contents
	 */
	private int totalHeight;

	/**
	 * Creates scrollable canvas
	 * @param owner Menu owner
	 */
	public ScrollableCanvas(MenuListener owner) {
		super(owner);
		// The close icon of the menu is right-aligned to the view edge, left of the scroll bar.
		setAnchorX(getViewWidth());

		int width = getViewWidth();
		int height = super.getHeight() - scrollBarWidth;
		// Create shadows for separator if needed
		if (bottomShadow == null) {
			// Three rows of one colour each, with alpha 0x80, 0x40 and 0x20 moving away from the
			// band. A 236-pixel view gives 708 ints. The top shadow uses the reverse order.
			bottomShadow = new int[width * 3];
			int offset = 0;
			int[] colors = new int[] {0x8080C0FF, 0x4080C0FF, 0x2080C0FF};
			for (int i = 0; i < 3; i++) {
				int color = colors[i];
				for (int j = 0; j < width; j++) {
					bottomShadow[offset] = color;
					offset++;
				}
			}
		}
		if (topShadow == null) {
			topShadow = new int[width * 3];
			int offset = 0;
			int[] colors = new int[] {0x2080C0FF, 0x4080C0FF, 0x8080C0FF};
			for (int i = 0; i < 3; i++) {
				int color = colors[i];
				for (int j = 0; j < width; j++) {
					topShadow[offset] = color;
					offset++;
				}
			}
		}
	}

	/**
	 * Draws separator with shadows
	 * @param g Graphics
	 * @param y Y coordinate
	 * @param height Height
	 */
	public final void drawSeparatorBand(Graphics g, int y, int height) {
		int width = getViewWidth();
		g.setColor(0xC0E0FF);
		g.fillRect(0, y + 1, width, height - 1);
		g.setColor(0x80C0FF);
		g.drawLine(0, y, width - 1, y);
		// Covers rows y-2 to y, so its strongest row lies on the top border line. The bottom
		// shadow starts on the bottom border and fades downward.
		g.drawRGB(topShadow, 0, width, 0, y - 2, width, 3, true);
		g.drawLine(0, y + height, width - 1, y + height);
		g.drawRGB(bottomShadow, 0, width, 0, y + height, width, 3, true);
	}

	/**
	 * Gets total height of contents
	 * @return Total height
	 */
	public final int getTotalHeight() {
		return totalHeight;
	}

	/**
	 * Gets view width
	 * @return Width
	 */
	public final int getViewWidth() {
		// Excludes the 4-pixel scroll bar on the right.
		return super.getWidth() - scrollBarWidth;
	}

	/**
	 * Sets total height of contents
	 * @param totalHeight Total height
	 */
	public final void setTotalHeight(int totalHeight) {
		this.totalHeight = totalHeight;
	}

	/**
	 * Paints body and draws scroll bar
	 */
	public final void paintBody(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		// Thumb length is the visible fraction of the bar. Height 300 with content 600 gives 150.
		// It is capped at the full bar when the content is shorter.
		int scrollHeight = (int)((double)height * height / totalHeight);
		scrollHeight = Math.min(scrollHeight, height);
		// Maps offsets 0..totalHeight-height onto 0..height-thumb. Offset 150 of 300 with a 150
		// thumb gives 75.
		int scrollPos = (int)((double)scrollOffset * (height - scrollHeight) / (totalHeight - height));
		paintContent(g, scrollOffset);
		g.setColor(0xC0C0C0);
		g.fillRect(width - scrollBarWidth, 0, scrollBarWidth, height);
		g.setColor(0x4080C0);
		g.fillRect(width - scrollBarWidth, scrollPos, scrollBarWidth, scrollHeight);
		g.setColor(0x406080);
		g.drawLine(width - scrollBarWidth, 0, width - scrollBarWidth, height);
	}

	/**
	 * Paints contents
	 * @param g Graphics
	 * @param scrollOffset Scroll offset to draw with
	 */
	public abstract void paintContent(Graphics g, int scrollOffset);

	/**
	 * Gets scroll offset
	 * @return Scroll offset
	 */
	public final int getScrollOffset() {
		return scrollOffset;
	}

	/**
	 * Scrolls by specified offset in pixel
	 * @param offset Scroll offset
	 */
	public final void scrollBy(int offset) {
		this.scrollOffset += offset;
		// The upper clamp runs first, so content shorter than the view ends at offset 0.
		this.scrollOffset = Math.min(scrollOffset, totalHeight - getHeight());
		this.scrollOffset = Math.max(scrollOffset, 0);
		repaint();
	}
}
