import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

/**
 * File browser
 */
public final class FileBrowser extends ScrollableCanvas {

	/**
	 * File connection
	 */
	private FileConnection connection;

	/**
	 * Height of each row
	 */
	private int itemHeight;

	/**
	 * Selected item index
	 */
	private int selectedIndex;

	/**
	 * List of file system roots
	 */
	private Vector roots;

	/**
	 * Items list
	 */
	private Vector entries;

	/**
	 * Name of current root directory (without separators)
	 */
	private String rootName;

	/**
	 * Root list shown flag
	 */
	private boolean atRoot;


	/**
	 * Creates file browser with specified owner
	 * @param midlet Owner midlet
	 */
	public FileBrowser(Midlet midlet) {
		super(midlet);
		// Index -2 is "This folder", -1 is "Up one level", and 0 onward are list entries. The row
		// number is selectedIndex + 2.
		this.selectedIndex = -2;
		this.entries = new Vector();
		this.roots = null;
		this.itemHeight = Fonts.fontHeight;
	}

	/**
	 * Handles key
	 * @param actionCode Action code
	 */
	public final void handleKey(int actionCode) {
		Vector list = atRoot ? roots : entries;
		int height = getHeight();
		switch (actionCode) {
		case -5:
			try {
				if (selectedIndex == -1) {
					// Go up one level
					enterFolder("..");
				} else if (selectedIndex == -2) {
					// Select current directory
					((Midlet)getOwner()).direcotrySelected(connection.getPath() + connection.getName());
				} else {
					// At the root list, the chosen root becomes rootName and "/" enters its top
					// folder.
					if (atRoot) {
						// Open root
						rootName = (String)roots.elementAt(selectedIndex);
						enterFolder("/");
					} else {
						// Open folder
						enterFolder((String)entries.elementAt(selectedIndex) + "/");
					}
				}
			} catch (IOException e) {
				showInfo("An error occured while reading the list of files.");
			} catch (SecurityException e) {
				showInfo("Access on folder browsing was denied. Check the application permissions.");
			}
			break;
		case -2:
			// Move selection down in list
			if (selectedIndex < list.size() - 1) {
				selectedIndex++;
				// Compares the bottom of the row with the visible bottom. If one 7-pixel scroll
				// does not reveal it, the selection reverts. With 16-pixel rows, a 160-pixel view
				// and index 8 (bottom 176), three presses are needed.
				if ((selectedIndex + 3) * itemHeight > height + getScrollOffset()) {
					scrollBy(+7);
					if ((selectedIndex + 3) * itemHeight > height + getScrollOffset()) {
						selectedIndex--;
					}
				}
			}
			break;
		case -1:
			// Move selection up in list
			if (selectedIndex > (atRoot ? 0 : -2)) {
				selectedIndex--;
				if ((selectedIndex + 2) * itemHeight < getScrollOffset()) {
					scrollBy(-7);
					if ((selectedIndex + 2) * itemHeight < getScrollOffset()) {
						selectedIndex++;
					}
				}
			}
			break;
		default:
			break;
		}
	}

    /**
     * Handles repeated key, repeats navigation keys
     */
    public final void onRepeat(int keyCode) {
        // Only up and down repeat. The select key acts once per press.
        switch (keyCode) {
        case -2:
        case -1:
            handleKey(keyCode);
            break;
        }
    }

	/**
	 * Gets current path
	 * @return Current path
	 */
	public final String getCurrentPath() {
		return connection.getPath() + connection.getName();
	}

	/**
	 * Returns root node flag
	 * @return Root node flag
	 */
	public final boolean isAtRoot() {
		return atRoot;
	}

	/**
	 * Enters specified folder
	 * @param folder File name to enter
	 * @throws IOException Exception
	 * @throws SecurityException Exception
	 */
	private void enterFolder(String folder) throws IOException {
		// Check if folder is root node
		if (connection == null) {
			// No connection means the root list is showing. Root "disk" with folder "/" opens
			// "/disk/".
			browseTo("/" + rootName + folder);
		} else if (folder.equals("..")) {
			// Going up from a root's top folder returns to the root list rather than moving the
			// connection above it.
			if ((connection.getPath() + connection.getName()).equals("/" + rootName + "/")) {
				browseTo("/");
			} else {
				connection.setFileConnection(folder);
				loadEntries(connection);
			}
		} else {
			connection.setFileConnection(folder);
			loadEntries(connection);
		}
	}

	/**
	 * Opens specified path
	 * @param path Path to open
	 * @throws IOException Exception
	 */
	public final void browseTo(String path) throws IOException {
		if (path.equals("/")) {
			atRoot = true;
			// Roots are listed once and cached for later visits.
			if (roots == null) {
				roots = new Vector();
				Enumeration files = FileSystemRegistry.listRoots();
				collectEntries(roots, files);
			}
			setTotalHeight((roots.size() + 2) * Fonts.fontHeight);
			if (connection != null) {
				// Clearing the connection is what marks the root state for enterFolder.
				connection.close();
				connection = null;
			}
			selectedIndex = 0;
			((Midlet)getOwner()).browsingDirectoryChanged();

		} else {
			atRoot = false;
			connection = (FileConnection)Connector.open("file://" + path);
			// The root name is the text between the first two slashes: "/disk/music/" gives
			// "disk". The path must contain a second slash.
			rootName = path.substring(1, path.indexOf("/", 1));
			loadEntries(connection);
		}
	}

	/**
	 * Loads entries for specified file connection
	 * @param fileCon File connection
	 * @throws IOException Exception
	 */
	private void loadEntries(FileConnection fileCon) throws IOException {
		Enumeration files = fileCon.list();
		// Cleared only after list() succeeds, so a failing listing keeps the old entries.
		entries.removeAllElements();
		collectEntries(entries, files);
		if (entries.size() != 0) {
			selectedIndex = 0;
		} else {
			// In an empty folder the selection rests on "Up one level".
			selectedIndex = -1;
		}
	}

	/**
	 * Collects entries from an enumeration to vector
	 * @param list Destination list
	 * @param files Folder contents
	 */
	private void collectEntries(Vector list, Enumeration files) {
		while (files.hasMoreElements()) {
			String file = (String)files.nextElement();
			// Only names ending in "/", meaning directories, are kept, with the slash removed.
			if (file.endsWith("/")) {
				list.addElement(file.substring(0, file.length() - 1));
			}
		}
		// The list follows the "This folder" and "Up one level" rows.
		setTotalHeight((list.size() + 2) * Fonts.fontHeight);
		((Midlet)getOwner()).browsingDirectoryChanged();
	}

	/**
	 * Paints entries
	 * @param g Graphics
	 * @param scrollOffset Scroll offset
	 */
	public final void paintContent(Graphics g, int scrollOffset) {
		int width = getWidth();
		int y = -scrollOffset;

		// (Root)folder list
		Vector list = atRoot ? roots : entries;
		int size = list.size();

		// Draw highlight
		drawSeparatorBand(g, Fonts.fontHeight * (selectedIndex + 2) - scrollOffset, Fonts.fontHeight);

		// Draw "this folder"
		g.setColor(atRoot ? 0x808080 : 0x000000);
		Icons.thisFolder.draw(g, 3, y + iconOffset);
		g.drawString("This folder", 17, y, Graphics.TOP | Graphics.LEFT);
		y += Fonts.fontHeight;

		// Draw "up one level"
		Icons.upFolder.draw(g, 3, y + iconOffset);
		g.drawString("Up one level", 17, y, Graphics.TOP | Graphics.LEFT);
		y += Fonts.fontHeight;

		// The notice takes the first list row.
		if (size == 0) {
			// Draw empty folder warning
			g.setColor(0x808080);
			g.drawString("Folder is empty", width / 2, y, Graphics.TOP | Graphics.HCENTER);
		} else {

			// Draw entries
            g.setColor(0x000000);
			for (int i = 0; i < size; i++) {
				if (atRoot) {
					Icons.disk.draw(g, 3, y + iconOffset);
				} else {
					Icons.folder.draw(g, 3, y + iconOffset);
				}
				g.drawString((String)list.elementAt(i), 17, y, Graphics.TOP | Graphics.LEFT);
				y += Fonts.fontHeight;
			}
		}
	}

}
