import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * One test a job, through the MIDlet as MicroEmulator runs it.
 */
public class MidletTest
{
	@Test
	public void startShowsTheDownloadList() throws Exception
	{
		Midlet midlet = Phone.start();
		assertSame(Phone.field(midlet, "menuList"), Phone.current());
	}
}
