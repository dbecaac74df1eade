/**
 * Menu item
 */
public final class MenuItem {

	/**
	 * Text of menu item
	 */
	private String text;

	/**
	 * Selectable and enabled flags
	 */
	private boolean selectable;
	private boolean enabled;

	/**
	 * Creates menu item with specified text
	 * @param text Text
	 */
	public MenuItem(String text) {
		// New items start enabled and selectable. MenuCanvas reports a click only when both flags
		// are set, and otherwise draws the text grey.
		this.enabled = true;
		this.selectable = true;
		this.text = text;
	}

	/**
	 * Gets menu item text
	 * @return Text
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Returns selectable flag
	 * @return Selectable flag
	 */
	public final boolean isSelectable() {
		return selectable;
	}

	/**
	 * Returns enabled flag
	 * @return Enabled flag
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets selectable flag
	 * @param selectable Selectable flag
	 */
	public final void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Sets text
	 * @param text Text
	 */
	public final void setText(String text) {
		// Menu width is measured only when an item is added, so later text changes do not resize
		// the menu.
		this.text = text;
	}

	/**
	 * Sets enabled flags
	 * @param enabled Enabled flag
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
