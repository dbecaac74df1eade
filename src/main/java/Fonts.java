/*
 * Caches one small, plain, proportional font and its pixel height, set once when the class loads.
 */
import javax.microedition.lcdui.Font;

public final class Fonts
{
	public static Font defaultFont;
	public static int fontHeight;
	static
	{
		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = defaultFont.getHeight();
	}
}
