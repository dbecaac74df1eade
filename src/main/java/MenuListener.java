/**
*This interface groups the callback methods to be implemented by every class that needs to get
*events of a series of dialog messages.
*A MenuCanvas sends them for item clicks, opening and message-box answers.
*/

public interface MenuListener
{
	public void menuItemClicked(MenuCanvas menuCanvas, MenuItem menuItem);
	public void menuOpening(MenuCanvas menuCanvas);
	public void messageBoxClicked(MenuCanvas menuCanvas, int tag);
	public void messageBoxQuestionClicked(MenuCanvas menuCanvas, boolean result, int tag);
}
