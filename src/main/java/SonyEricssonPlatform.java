/**
 * Sony Ericsson platform
 */
public final class SonyEricssonPlatform extends Platform {

	/**
	 * Maps device key codes to action codes
	 */
	public final int getCode(int keyCode) {
		// Sony Ericsson phones already send the action codes, soft keys included.
		return keyCode;
	}
}
