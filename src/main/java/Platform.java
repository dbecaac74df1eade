/**
 * This is the base platform class for all platform-dependend implementations.
 * This class defines two methods: One to return the platform instance, and one to return SoftKey codes.
 * In order to setup the platform dependend implementation, the getInstance() method should be called.
 * The getCode() method is used to overcome the limitation of non-standard soft-keys on mobile devices.
 */
public abstract class Platform 
{
	/**
	 * The instance is created on the first getInstance call and kept, so platform detection runs
	 * once.
	 */
	private static Platform instance; //Single instance of this class

	protected Platform()
	{}
	
	/**
	 * This method returns the singleton instance
	 * @return the singleton instance
	 */
	public static Platform getInstance()
	{
		if (instance == null) //Instance not set
		{
			//Detect and construct correct implementation
			String platform = System.getProperty("microedition.platform");
			
			// With no platform property, the default implementation is used.
			if (platform == null)
			{
				instance = new DefaultPlatform();
				return instance;
			}

			// Lowercasing makes the match case-insensitive. Sony Ericsson needs both words, in any
			// order.
			platform = platform.toLowerCase();

			if ((platform.indexOf("sony") != -1) && (platform.indexOf("ericsson") != -1))
			{
				instance = new SonyEricssonPlatform();
			}
			else if (platform.indexOf("siemens") != -1)
			{
				instance = new SiemensPlatform();
			}
			else if (platform.indexOf("motorola") != -1)
			{
				instance = new SoftKeyMapper();
			}
			else
			{
				instance = new DefaultPlatform();
			}
		}

		return instance;
	}
	
	/**
	 * This method returns the standard key CODE for each softkey as integer
	 * @return the standard keycode for each softkey as integer
	 */
	public abstract int getCode(int softKeyID);
}
