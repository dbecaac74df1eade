/**
 * Callbacks a MenuCanvas sends for item clicks, opening and message-box answers.
 */
public interface MenuListener2
{
	public void menuItemClicked(MenuCanvas menuCanvas, MenuItem menuItem);
	public void menuOpening(MenuCanvas menuCanvas);
	public void messageBoxClicked(MenuCanvas menuCanvas, int result);
	public void messageBoxQuestionClicked(MenuCanvas menuCanvas, boolean result, int buttons);
}
