import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * One test a job, through the MIDlet as MicroEmulator runs it.
 */
public class MidletTest
{
	static byte[] bytes(int size)
	{
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	static byte[] file(String name) throws Exception
	{
		return Files.readAllBytes(new File(Phone.root, name).toPath());
	}

	@Test
	public void startShowsTheDownloadList() throws Exception
	{
		Midlet midlet = Phone.start();
		assertSame(Phone.field(midlet, "menuList"), Phone.current());
	}

	@Test
	public void pauseStopsADownloadAndResumeFinishesItFromWhereItStopped() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(300 * 1024));
		server.delay = 20;
		Midlet midlet = Phone.start();
		Download d = Phone.download(server.url("/file"), "big.bin");
		Phone.await(() -> ((Integer)Phone.field(d, "bytesDone")).intValue() > 10000);
		Phone.key(Phone.DOWN);
		Phone.choose("Pause");
		Phone.await(() -> !d.isRunning());
		assertTrue(d.isStopped());
		assertFalse(d.isComplete());
		int done = ((Integer)Phone.field(d, "bytesDone")).intValue();

		server.delay = 0;
		Phone.key(Phone.MENU);
		MenuItem resume = (MenuItem)Phone.field(midlet, "pauseItem");
		assertEquals("Resume", resume.getText());
		assertTrue(resume.isSelectable() && resume.isEnabled());
		Phone.choose("Resume");
		Phone.await(() -> d.isComplete());
		assertArrayEquals(server.body, file("big.bin"));
		assertEquals("bytes=" + done + "-", server.ranges.get(1));
	}
}
