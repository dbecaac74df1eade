/*
 * Shows a fixed yes/no question on a menu canvas and brings that canvas to the screen; the code
 * picks the text and is the tag returned with the answer.
 */
import javax.microedition.lcdui.Display;

public final class ConfirmMessages {

    /**
     * Confirmation messages
     */
    private static final String[] MESSAGES = new String[] {
		    "Are you sure you want to exit? All active downloads will be paused.",
		    "Download in default folder?",
		    "Are you sure you want to remove the transfer?",
		    "Delete downloaded file?"
    };
    
    /**
     * The code must be 0 to 3, or the array lookup throws.
     */
    public static void showConfirm(Display d, MenuCanvas c, int code) {
	    // Show question
	    c.showQuestion(MESSAGES[code], code);
	    d.setCurrent(c);
    }
}
