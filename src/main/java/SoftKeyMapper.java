/**
 * Softkey mapper
 */
public final class SoftKeyMapper extends Platform {

	/**
	 * Maps device key codes to action codes
	 */
	public final int getCode(int keyCode) {
		// Translates device codes into the action codes that MenuCanvas.keyPressed dispatches.
		// Other codes pass through unchanged.
		switch (keyCode) {
		case -22:
			return -7;
		case -21:
			return -6;
		case -20:
			return -5;
		case -6:
			return -2;
		case -5:
			return -4;
		case -2:
			return -3;
		case -1:
			return -1;
		default:
			return keyCode;
		}
	}
}
