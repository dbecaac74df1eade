import javax.microedition.lcdui.Display;

/**
 * The Moblie Downloader default folder prompt class.
 */
public final class DefaultFolderPrompt
{
	private static final String[] messages = new String[] //The messages
	{
 		"Default folder is not set. Select folder."
	};

	/**
	 * Calling this function causes a message box to be displayed. The MenuCanvas of the util package
	 * is used for implementing the message box.
	 * @param display The Display instance to set the message box
	 * @param menu The MenuCanvas instance to be used as messagebox
	 * @param id The requested ID; the message box is always shown with ID 0
	 */
	public static void showPrompt(Display display, MenuCanvas menu,int id)
	{
		// The id argument is ignored. The message always uses ID 0, which Midlet.messageBoxClicked
		// handles as case 0.
		menu.showMessage(messages[0],0);
		display.setCurrent(menu);
	}
}
