/**
 * Siemens platform
 */
public final class SiemensPlatform extends Platform {

	/**
	 * Maps device key codes to action codes
	 */
	public final int getCode(int keyCode) {
		// Translates Siemens codes into the action codes that MenuCanvas.keyPressed dispatches.
		// Other codes pass through unchanged.
		switch (keyCode) {
		case -4:
			return -7;
		case -1:
			return -6;
		case -26:
			return -5;
		case -62:
			return -4;
		case -61:
			return -3;
		case -60:
			return -2;
		case -59:
			return -1;
		default:
			return keyCode;
		}
	}
}
