import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu support canvas
 */
public abstract class MenuCanvas extends Canvas {


	/**
	 * Message lines to show
	 */
	private String[] messageLines;

	/**
	 * Menu owner
	 */
	private MenuListener owner;

	/**
	 * Show messagebox flag
	 */
	private boolean messageShown;

	/**
	 * Show question flag, updates question state
	 */
	private boolean isQuestion;

	/**
	 * Answer to question
	 */
	private boolean yesSelected;

	/**
	 * Menu shown flag
	 */
	private boolean menuShown;

	/**
	 * Width of menu, calculated while items are added
	 */
	private int menuWidth;

	/**
	 * Height of menu, calculated while items are added
	 */
	private int menuHeight;

	/**
	 * Selected menu item, in the list of selectable items only
	 */
	private int menuSelection;

	/**
	 * Text width plus 6 pixels, used for the highlight behind each answer.
	 */
	private static final int yesWidth;
	private static final int noWidth;
	static {
		String yes = "Yes";
		yesWidth = Fonts.defaultFont.charsWidth(yes.toCharArray(), 0, yes.length()) + 6;
		String no = "No";
		noWidth = Fonts.defaultFont.charsWidth(no.toCharArray(), 0, no.length()) + 6;
	}
	/**
	 * Centres the 11-pixel icons in a text row. A font height of 17 gives 3.
	 */
	public static final int iconOffset = ((Fonts.fontHeight - 11) / 2);

	/**
	 * Dimming buffer
	 */
	private static int[] dimBuffer;

	/**
	 * Internal image buffer
	 */
	private Image buffer;

	/**
	 * Menu items, may contain null's (replaced separators)
	 */
	private Vector menuItems;

	/**
	 * Selectable menu items only
	 */
	private Vector selectableItems;

	/**
	 * Anchor x to calculate menu left position
	 */
	private int anchorX;

	/**
	 * Tag for messagebox
	 */
	private int messageTag;

	/**
	 * Mapping to avoid platform's mapping
	 */
	private Platform keyMap;

	/**
	 * Create menu canvas and assigns menu runner as it's owner
	 * @param owner Owner that will be used for callbacks
	 */
	public MenuCanvas(MenuListener owner) {
		// The menu is never narrower than 30 pixels.
		menuWidth = 30;
		menuHeight = 0;
		menuItems = new Vector();
		selectableItems = new Vector();
		this.keyMap = Platform.getInstance();
		this.owner = owner;
		// Set before the size is read, so the buffers match the full-screen size.
		setFullScreenMode(true);
		int width = getWidth();
		int height = getHeight();
		buffer = Image.createImage(width, height);

		// Create dimming buffer if needed
		if (dimBuffer == null) {
			// Shared and sized by the first canvas. The 0x60-alpha black overlay dims the screen
			// behind menus and messages.
			dimBuffer = new int[width * height];
			for (int i = 0; i < dimBuffer.length; i++) {
				dimBuffer[i] = 0x60000000;
			}
		}
	}

	/**
	 * Adds item to menu
	 * @param item Item
	 */
	public final void addMenuItem(MenuItem item) {
		// Null marks a 3-pixel separator. It is kept out of selectableItems, so menuSelection
		// never lands on one.
		if (item == null) {
			menuHeight += 3;
		} else {
			menuHeight += Fonts.fontHeight;
			char[] chars = item.getText().toCharArray();
			menuWidth = Math.max(menuWidth, Fonts.defaultFont.charsWidth(chars, 0, chars.length));
			// Capped after widening, so a long item never exceeds the screen width minus 6.
			menuWidth = Math.min(getWidth() - 6, menuWidth);
			selectableItems.addElement(item);
		}
		menuItems.addElement(item);
	}

	/**
	 * Adds separator to menu
	 */
	public final void addSeparator() {
		addMenuItem(null);
	}

	/**
	 * Wraps text by lines with respect to maximum width
	 * @param text Text to wrap
	 * @param maxWidth Maximum width without wrapping
	 * @param f Font to use for wrapping
	 * @return Wrapped lines
	 */
	private static String[] wrapText(String text, int maxWidth, Font f) {
		// Greedy wrap at the last space before the width is exceeded. A word with no space before
		// the limit is broken mid-word. Empty text gives no lines.
		int start = 0;
		int whitespace = -1;
		int width = 0;
		Vector lines = new Vector();

		// Process characters one by one
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int size = f.charWidth(ch);
			switch (ch) {
			case ' ':
				whitespace = i;
				break;
			default:
				// Check limit
				if (width + size > maxWidth) {

					// Find best wrap position
					if (whitespace == -1) {
						lines.addElement(text.substring(start, i));
					} else {
						lines.addElement(text.substring(start, whitespace));
						// Resumes after the space, so the characters after it are measured again
						// for the new line.
						i = whitespace;
					}
					whitespace = -1;
					start = i;
					width = 0;
				}
				break;
			}
			width += size;
		}

		// Add last line if needed
		if (start < text.length()) {
			lines.addElement(text.substring(start, text.length()));
		}

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
        	result[i] = (String)lines.elementAt(i);
        }
		return result;
	}

	/**
	 * Gets owner
	 * @return Owner
	 */
	public final MenuListener getOwner() {
		return owner;
	}

    /**
     * Handles key press
     */
	protected void keyPressed(int keyCode) {
		// Raw device codes are mapped to action codes before dispatch.
		int keyEvent = keyMap.getCode(keyCode);

		// Handle event
		switch (keyEvent) {
		case -7:

			// Close current menu
			if (menuShown) {
				menuShown = false;
			}
			break;
		case -6:

			// Open menu
			if (!menuShown && !menuItems.isEmpty()) {
				owner.menuOpening(this);
				menuShown = true;
			}
			break;
		case -5:
			// An open message takes precedence over the menu. It is cleared before the callback,
			// so the owner can show another message from it.
			if (messageShown) {

				// Close message
				messageShown = false;
				messageLines = null;

				// Notify owner, call question if needed
				if (isQuestion) {
					owner.messageBoxQuestionClicked(this, yesSelected, messageTag);
				} else {
					owner.messageBoxClicked(this, messageTag);
				}
			} else if (menuShown) {

				// Notify owner about selected item if menu is shown
				MenuItem item = (MenuItem)selectableItems.elementAt(menuSelection);
				// A disabled or unselectable item consumes the key and leaves the menu open.
				if (item != null && item.isSelectable() && item.isEnabled()) {
					menuShown = false;
					owner.menuItemClicked(this, item);
				}
			} else {

				// Pass event to subclass
				handleKey(keyEvent);
			}
			break;

		// Handle left/right buttons
		case -4:
		case -3:
			// In a message box left and right toggle the answer, even for plain info boxes.
			if (!menuShown) {
				if (messageShown) {

					// Switch between choices
					yesSelected = !yesSelected;
				} else {

					// Pass event to subclass
					handleKey(keyEvent);
				}
			}
			break;

		// Handle down/up buttons
		case -2:
			if (menuShown) {

				// Move menu selection down if menu is shown
				if (menuSelection == 0) {
					// The menu is drawn bottom-up, so "down" lowers the index, wrapping from 0 to
					// the last item.
					menuSelection = selectableItems.size();
				}
				menuSelection--;
			} else {
				handleKey(keyEvent);
			}
			break;
		case -1:

			// Move menu selection up if menu is shown
			if (menuShown) {
				// "Up" raises the index, wrapping back to 0.
				menuSelection++;
				if (menuSelection == selectableItems.size()) {
					menuSelection = 0;
				}
			} else {
				handleKey(keyEvent);
			}
			break;
		default:
			// Other keys are swallowed while a message is shown.
			if (!messageShown) {
				handleKey(keyEvent);
			}
		}
		repaint();
	}

	/**
	 * Handles key release
	 */
	public void keyReleased(int keyCode) {
	}

	/**
	 * Handles key repeat
	 */
	public void keyRepeated(int keyCode) {
		// Repeated keys reach onRepeat unmapped, unlike keyPressed.
		onRepeat(keyCode);
		repaint();
	}

	public void onRepeat(int keyCode) {
	}

	/**
	 * Handles key
	 * @param actionCode Key action code
	 */
	public abstract void handleKey(int actionCode);

	/**
	 * Shows menu
	 */
	public final void openMenu() {
		menuShown = true;
	}

	/**
	 * Paints body, and subclass first
	 */
	protected void paint(Graphics screen) {
		int width = getWidth();
		int height = getHeight();

		// Clear buffer
		Graphics g = buffer.getGraphics();
		g.setFont(Fonts.defaultFont);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        // Draw background
        Icons.background.draw(g, (width - Icons.background.getWidth()) / 2, (height - Icons.background.getHeight()) / 2);

		// Draw body
		paintBody(g);
		if (messageShown) {

			// Draw message
			g.drawRGB(dimBuffer, 0, width, 0, 0, width, height, true);
			// Capped at one line less than fits on screen. A 320-pixel screen with 16-pixel lines
			// allows 19 lines, plus one row for Yes/No.
			int boxHeight = (Math.min(height / Fonts.fontHeight - 1, messageLines.length)) * Fonts.fontHeight;
			if (isQuestion) {
				boxHeight += Fonts.fontHeight;
			}

			int offset = height / 2 - boxHeight / 2;
			int center = width / 2;
			g.setColor(0xFFFFFF);
			g.fillRect(7, offset - 1, width - 14, boxHeight + 2);
			g.setColor(0x000000);
			g.drawRect(6, offset - 2, width - 13, boxHeight + 3);
			for (int i = 0; i < messageLines.length; i++) {
				g.drawString(messageLines[i], center, offset, Graphics.TOP | Graphics.HCENTER);
				offset += Fonts.fontHeight;
			}
			if (isQuestion) {

				// Draw question
				g.setColor(0x80C0FF);
				if (yesSelected) {
					// "Yes" ends 3 pixels left of centre and "No" starts 3 pixels right of it, so
					// each highlight covers its word with padding.
					g.fillRect(center - yesWidth, offset, yesWidth, Fonts.fontHeight);
				} else {
					g.fillRect(center, offset, noWidth, Fonts.fontHeight);
				}
				g.setColor(0x000000);
				g.drawString("Yes", center - 3, offset, Graphics.TOP | Graphics.RIGHT);
				g.drawString("No", center + 3, offset, Graphics.TOP | Graphics.LEFT);
			}
		} else if (menuShown) {

			// Draw menu
			g.drawRGB(dimBuffer, 0, width, 0, 0, width, height, true);
			g.setColor(0x4080C0);
			g.drawRect(3, height - 7 - menuHeight, menuWidth + 4, menuHeight + 3);
			g.setColor(0xFFFFFF);
			g.fillRect(4, height - 6 - menuHeight, menuWidth + 3, menuHeight + 2);
			int size = menuItems.size();
			MenuItem item;
			// Items are laid out upward from the bottom, in insertion order.
			int position = height - 5;
			int itemIndex = -1;
			for (int i = 0; i < size; i++) {
				item = (MenuItem)menuItems.elementAt(i);
				if (item == null) {
					position -= 3;
					g.setColor(0x4080C0);
					g.drawLine(5, position + 1, menuWidth + 5, position + 1);
				} else {
					position -= Fonts.fontHeight;
					// Counts only real items, so it matches menuSelection's index into
					// selectableItems.
					itemIndex++;

					// Draw highlight
					if (itemIndex == menuSelection) {
						g.setColor(0xC0E0FF);
						g.fillRect(5, position, menuWidth + 1, Fonts.fontHeight);
					}
					g.setColor(!item.isEnabled() || !item.isSelectable() ? 0x808080 : 0x000000);
					g.drawString(item.getText(), 6, position, Graphics.TOP | Graphics.LEFT);
				}
			}
			// The close icon is right-aligned 3 pixels inside anchorX.
			Icons.close.draw(g, anchorX - 3 - Icons.close.getWidth(), height - 3 - Icons.close.getHeight());
		} else {
			// Draw icons
			Icons.menu.draw(g, 3, height - 3 - Icons.menu.getHeight());
		}
		// The finished frame reaches the screen in a single draw.
		screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints body of canvas, analogous to paint
	 * @param g Graphics to paint with
	 */
	public abstract void paintBody(Graphics g);

	/**
	 * Sets anchor x position
	 * @param anchorX
	 */
	public final void setAnchorX(int anchorX) {
		this.anchorX = anchorX;
	}

	/* SHOWING MESSAGES */

	/**
	 * Shows info in messagebox
	 * @param info Info
	 */
	public final void showInfo(String info) {
		// Info boxes carry tag -1.
		showMessage(info, -1);
	}

	/**
	 * Shows message in messagebox, associates tag with it
	 * @param message Message text
	 * @param tag Tag passed back to the owner when the message is closed
	 */
	public final void showMessage(String message, int tag) {
		// Leaves a margin inside the box drawn from x 7 to width-7.
		messageLines = wrapText(message, getWidth() - 20, Fonts.defaultFont);
		messageShown = true;
		isQuestion = false;
		messageTag = tag;
		repaint();
	}

	/**
	 * Shows yes/no question in messagebox, associates tag with it
	 * @param message Message text
	 * @param tag Tag passed back to the owner with the answer
	 */
	public final void showQuestion(String message, int tag) {
		messageLines = wrapText(message, getWidth() - 20, Fonts.defaultFont);
		messageShown = true;
		isQuestion = true;
		// Questions start with "No" selected.
		yesSelected = false;
		messageTag = tag;
		repaint();
	}

}
