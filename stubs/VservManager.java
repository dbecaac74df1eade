import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK, which is not rebuilt here. It shows no ad: showAtStart hands
 * straight back to the MIDlet's start, and showAtEnd ends the MIDlet.
 */
public class VservManager
{
	public static boolean startMainApp = false; //Set once the start ad is done

	private MIDlet midlet; //The MIDlet showing the ads

	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		startMainApp = true;
		((Midlet)midlet).startApp();
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
