/**
 * Callbacks a FileBrowser sends to its owner when the browsed folder changes or one is selected.
 */
public interface BrowserListener
{
	public void browsingDirectoryChanged();
	public void direcotrySelected(String path);
}
