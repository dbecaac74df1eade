/*
 * Full-screen splash canvas that fills the screen white and centres the logo. While not loaded, it
 * also draws a black "Loading..." caption; setLoaded repaints so the caption's state shows at
 * once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas
{
	private boolean loaded;
	
	public LoadingCanvas()
	{
		loaded = false;
		
		setFullScreenMode(true);
	}
	
	public final void setLoaded(boolean isLoaded)
	{
		loaded = isLoaded;
		repaint();
	}
	
	public final void paint(Graphics g)
	{
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		
		g.setFont(Fonts.defaultFont);
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		Icons.logo.draw(g, (screenWidth - Icons.logo.getWidth()) / 2, (screenHeight - Icons.logo.getHeight()) / 2);
		if (!loaded)
		{
			g.setColor(0);
			// With a BOTTOM|HCENTER anchor at y = screen height, the caption sits flush against
			// the bottom edge.
			g.drawString("Loading...", screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
