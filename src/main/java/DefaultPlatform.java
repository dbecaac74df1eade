/**
 * Default platform
 */
public final class DefaultPlatform extends Platform {

	/**
	 * Maps device key codes to action codes
	 */
	public final int getCode(int keyCode) {
		// These phones already send the action codes that MenuCanvas.keyPressed dispatches.
		return keyCode;
	}
}
