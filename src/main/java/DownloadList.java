import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Downloads list
 */
public final class DownloadList extends ScrollableCanvas implements Runnable {

	/**
	 * Download items
	 */
	private Vector items;

	/**
	 * Currently selected item index
	 */
	private int selectedIndex;

	/**
	 * Height of each row
	 */
	private int rowHeight;

	/**
	 * Number of added items
	 */
	private int itemCount;

	/**
	 * Blink flags and frame counter
	 */
	private boolean blinkOn;
	private int frameCounter;

	/**
	 * Current scroll position and scroll length
	 */
	private int scrollPosition;
	private int scrollLength;

	/**
	 * Creates downloads list
	 * @param owner Menu owner
	 */
	public DownloadList(Midlet owner) {
		super(owner);
		this.items = new Vector();
		this.itemCount = 0;
		// Index -1 is the "New download..." row, and items start at 0. The row number is
		// selectedIndex + 1.
		this.selectedIndex = -1;
		// One text line plus 20 pixels for padding and the progress bar.
		this.rowHeight = Fonts.fontHeight + 20;
		this.blinkOn = false;
		this.frameCounter = 0;
		// Starts with the single "New download..." row. Each addItem adds one row.
		setTotalHeight(rowHeight);
		// The marker cycle is the bar travel plus the 30-pixel marker width, so the marker slides
		// fully out before wrapping. A 236-pixel view gives 260.
		this.scrollLength = getViewWidth() - 6 + 30;

		// Start ticker thread
		Thread t = new Thread(this);
		// Started last, because run uses the fields set above.
		t.start();
	}

	/**
	 * Adds item to list
	 * @param download Download to add
	 */
	public final void addItem(Download download) {
		items.addElement(download);
		setTotalHeight(getTotalHeight() + rowHeight);

		// Update size
		download.updateSizeText();

		// Set initial location
		download.setMarkerPosition(scrollPosition);
		itemCount++;
	}

	/**
	 * Updates scroll position for download, aligns it by current position
	 * @param download Download to rotate
	 */
	public final void alignItem(Download download) {
		// Turns a frozen position into a phase relative to the ticker, so a resumed marker
		// continues in place. Length 260, position 100 and ticker 200 give phase 160, and
		// (200+160+260)%260 = 100. The marker position must be in 0..scrollLength-1.
		download.setMarkerPosition((download.getMarkerPosition() + scrollLength - scrollPosition) % scrollLength);
	}

	/**
	 * Handles key
	 * @param actionCode Action code
	 */
	public final void handleKey(int actionCode) {
		switch (actionCode) {
		case -2:
			if (selectedIndex < items.size() - 1) {
				selectedIndex++;
				// Same reveal rule as the folder list, in 25-pixel steps. If the row is still
				// hidden, the move reverts.
				if ((selectedIndex + 2) * rowHeight > getHeight() + getScrollOffset()) {
					scrollBy(+25);
					if ((selectedIndex + 2) * rowHeight > getHeight() + getScrollOffset()) {
						selectedIndex--;
					}
				}
				// The owner is told after every move, with null for the "New download..." row.
				notifySelection();
			}
			break;
		case -1:
			if (selectedIndex > -1) {
				selectedIndex--;
				if ((selectedIndex + 1) * rowHeight < getScrollOffset()) {
					scrollBy(-25);
					if ((selectedIndex + 1) * rowHeight < getScrollOffset()) {
						selectedIndex++;
					}
				}
				notifySelection();
			}
			break;
		case -5:
			// The first row starts a new download. An item row opens the menu.
			if (selectedIndex == -1) {
				((Midlet)getOwner()).addDownloadClicked();
			} else {
				openMenu();
			}
			break;
		}
	}

    /**
     * Handles repeated key, used for manual scrolling with List behavior
     */
    public final void onRepeat(int keyCode) {

    	// Handle repeat for navigation keys
        switch (keyCode) {
        case -2:
        case -1:
            handleKey(keyCode);
            break;
        }
    }

	/**
	 * Notifies about selection change
	 */
	private void notifySelection() {
		Midlet midlet = (Midlet)getOwner();
    	if (selectedIndex >= 0) {
    		midlet.selectedItemChanged((Download)items.elementAt(selectedIndex));
    	} else {
    		midlet.selectedItemChanged(null);
    	}
	}

	/**
	 * Notifies about download changes
	 * @param download Download
	 */
	public final void notifyItemChanged(Download download) {
		Midlet midlet = (Midlet)getOwner();
		midlet.itemStateChanged(download);
	}

	/**
	 * Paints list
	 * @param g Graphics
	 * @param scrollOffset Scroll offset
	 */
	public final void paintContent(Graphics g, int scrollOffset) {
		int width = getViewWidth();
		int rangeWidth = width - 12;
		int y = -scrollOffset;
		int size = items.size();

		// Draw highlight
		drawSeparatorBand(g, y + rowHeight * (selectedIndex + 1), rowHeight);

		// Draw "New download..."
		Icons.newDownload.draw(g, 3, y + 3 + iconOffset);
		g.setColor(0x000000);
		g.drawString("New download...", 17, y + 3, Graphics.TOP | Graphics.LEFT);
		y += rowHeight;

		// Draw items
		for (int i = 0; i < size; i++) {
			Download download = (Download)items.elementAt(i);

			// Draw icon - indicate status
			if (download.isComplete()) {
				Icons.finished.draw(g, 3, y + 3 + iconOffset);
			} else if (download.isRunning()) {
				Icons.started.draw(g, 3, y + 3 + iconOffset);
			} else if (download.isFailed()) {
				Icons.stopped.draw(g, 3, y + 3 + iconOffset);
			} else {
				Icons.paused.draw(g, 3, y + 3 + iconOffset);
			}

			// Draw text
			g.setColor(0x000000);
			// Running downloads alternate between the URL and the size text each blink period.
			g.drawString(blinkOn && download.isRunning() ? download.getSizeText() : download.getUrl(), 17, y + 3, Graphics.TOP | Graphics.LEFT);

			// Draw progress bar
			g.setColor(0x406080);
			g.drawRect(4, y + Fonts.fontHeight + 8, width - 9, 7);
			g.setColor(0xFFFFFF);
			g.drawRect(5, y + Fonts.fontHeight + 9, width - 11, 5);
			g.setColor(0xFFFFFF);
			g.fillRect(6, y + Fonts.fontHeight + 10, width - 12, 4);
			g.setColor(0x60A0E0);
			if (download.isSizeKnown() || download.isComplete()) {
				// A getProgress() of 1 fills the whole bar width.
				g.fillRect(6, y + Fonts.fontHeight + 10, (int)(download.getProgress() * rangeWidth), 4);
			} else {
				// Running marker of unknown progress, clipped to the bar
				int position = getItemPosition(download) - 30;
				int rangePosition = position;
				int progressWidth = 30;
				if (position < 0) {
					rangePosition = 0;
					progressWidth = position + 30;
				}
				if (position + 30 > rangeWidth) {
					progressWidth = rangeWidth - position;
				}
				g.fillRect(6 + rangePosition, y + Fonts.fontHeight + 10, progressWidth, 4);
			}
			y += rowHeight;
		}
	}

	/**
	 * Gets items
	 * @return Items
	 */
	public final Vector getItems() {
		return items;
	}

	/**
	 * Gets position of item
	 * @param download Download to get
	 * @return Position
	 */
	public final int getItemPosition(Download download) {
		if (download.isRunning()) {
			// Adding scrollLength keeps the sum non-negative before the modulo. A stopped item
			// shows its stored position, frozen.
			return (scrollPosition + download.getMarkerPosition() + scrollLength) % scrollLength;
		} else {
			return download.getMarkerPosition();
		}
	}

	/**
	 * Gets selected item
	 * @return Selected item
	 */
	public final Download getSelectedItem() {
		if (selectedIndex >= 0) {
			return (Download)items.elementAt(selectedIndex);
		} else {
			return null;
		}
	}

	/**
	 * Removes selected item
	 * @throws IOException if the transfer's input stream couldn't be closed
	 */
	public final void removeSelected(boolean removeFile) throws IOException {
		if (selectedIndex >= 0) {

			// Stop the transfer if needed
			Download download = (Download)items.elementAt(selectedIndex);
			download.stop();

			items.removeElement(download);
			setTotalHeight(getTotalHeight() - rowHeight);
			scrollBy(0);
			// Moves to the previous row, or to "New download..." when the first item was removed.
			selectedIndex--;
			notifySelection();
		}
	}

    /**
     * Handles events for blink
     */
    public final void run() {
        try {
            while (true) {
				frameCounter++;
				// Toggles every 60 ticks, roughly every 3 seconds with the 50 ms sleep.
				if ((frameCounter - 60) > 0) {
					blinkOn = !blinkOn;
					frameCounter -= 60;
				}
				// Size text is refreshed every 10 ticks, about twice a second.
				if (frameCounter % 10 == 0) {
					// Holding the list's lock keeps a removal from shifting it mid-loop.
					synchronized (items) {
						for (int i = 0; i < items.size(); i++) {
							Download download = (Download)items.elementAt(i);
							download.updateSizeText();
						}
					}
				}

	            // Process scrolling
	            scrollPosition++;
	            // Advances one pixel per tick within 0..scrollLength-1.
	            scrollPosition %= scrollLength;

	            // Loops until interrupted, repainting each tick.
	            Thread.sleep(50);
                repaint();
            }
        } catch (InterruptedException e) {
        	System.err.println("Notice:Ticker thread has been interruped");
        }
    }
}
