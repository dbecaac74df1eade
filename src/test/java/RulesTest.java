import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest
{
	@Test
	public void aResumedDownloadThatFailsEndsFailedNotStopped() throws Exception
	{
		Phone.Server server = new Phone.Server(MidletTest.bytes(100 * 1024));
		server.delay = 20;
		Phone.start();
		Download d = Phone.download(server.url("/file"), "gone.bin");
		Phone.await(() -> ((Integer)Phone.field(d, "bytesDone")).intValue() > 0);
		d.stop();
		Phone.await(() -> !d.isRunning());
		server.gone = true;
		d.start();
		Phone.await(() -> d.isFailed() && !d.isRunning());
		assertFalse(d.isStopped());
		assertNotNull(Phone.field(Phone.current(), "messageLines"));
	}
}
