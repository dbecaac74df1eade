/**
 * Loads icons
 */
public class Icons {

	/**
	 * Application icons
	 */
	public static RawImage logo;
	public static RawImage menu;
	public static RawImage close;
	public static RawImage disk;
	public static RawImage folder;
	public static RawImage upFolder;
	public static RawImage thisFolder;
	public static RawImage newDownload;
	public static RawImage paused;
	public static RawImage started;
	public static RawImage finished;
	public static RawImage stopped;
	public static RawImage background;

	/**
	 * Loads logo
	 */
	public static void loadLogo() {
		// Kept apart from loadIcons. The logo stays null until this runs.
		logo = loadIcon("logo");
	}

	/**
	 * Loads application icons
	 */
	public static void loadIcons() {
		// These fields stay null until this runs. MenuCanvas.paint draws the background and menu
		// icons, so this must run before the first paint.
		background = loadIcon("background");
		close = loadIcon("close");
		disk = loadIcon("disk");
		finished = loadIcon("finished");
		folder = loadIcon("folder");
		menu = loadIcon("menu");
		upFolder = loadIcon("upfolder");
		thisFolder = loadIcon("thisfolder");
		stopped = loadIcon("stopped");
		newDownload = loadIcon("newdownload");
		started = loadIcon("started");
		paused = loadIcon("paused");
	}

	/**
	 * Loads icon
	 * @param name Icon name, without icon directory and icon file extension
	 * @return Loaded icon
	 */
	private static RawImage loadIcon(String name) {
		// Resources live at the classpath root as name.raw. A missing resource gives the empty
		// image, not an exception.
		return RawImage.load(Icons.class.getResourceAsStream("/" + name + ".raw"));
	}

}
