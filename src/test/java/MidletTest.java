/*
 * Drives the MIDlet end to end through the Phone harness. Each test starts a fresh MIDlet with
 * Phone.start, steers it with key codes, menu choices and text-box entries, and then checks
 * screens, private fields and the files left in the phone's root. Transfers go to a Phone.Server
 * on the loopback, whose per-kilobyte delay slows sending so that a download can be caught while
 * it runs. Downloads run on their own threads, so results are polled with Phone.await rather than
 * read right after a key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * One test a job, through the MIDlet as MicroEmulator runs it.
 */
public class MidletTest
{
	static byte[] bytes(int size)
	{
		// Random is seeded with the size, so the same size always gives the same body, and a body
		// can be compared byte for byte with the file the phone saved.
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	static byte[] file(String name) throws Exception
	{
		// Phone.root is the phone's only file root, the folder the browser and the paths call
		// "/c/".
		return Files.readAllBytes(new File(Phone.root, name).toPath());
	}

	static Download last() throws Exception
	{
		// Waits for the download list to be shown, then takes its last row, which is where
		// Phone.download also finds a newly started download.
		return (Download)Phone.screen(DownloadList.class).getItems().lastElement();
	}

	@Test
	public void startShowsTheDownloadList() throws Exception
	{
		Midlet midlet = Phone.start();
		// The list shown after start is the very object the MIDlet keeps in menuList, not a copy.
		assertSame(Phone.field(midlet, "menuList"), Phone.current());
	}

	@Test
	public void newDownloadIntoTheDefaultFolderAsksForTheFolderFirst() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(5000));
		Midlet midlet = Phone.start();
		Phone.key(Phone.FIRE);
		Phone.enter(server.url("/file"));
		// Yes asks for the default folder, but none is set yet, so a message comes up instead of
		// the file name box.
		Phone.answer(true);
		assertEquals("Default folder is not set. Select folder.", Phone.message());
		// FIRE dismisses the message and opens the browser at the list of roots.
		Phone.key(Phone.FIRE);
		assertTrue(Phone.screen(FileBrowser.class).isAtRoot());
		// The same keys Phone.download uses to pick the root's top folder; here that choice also
		// becomes the default, "/c/".
		Phone.key(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
		Phone.enter("a.bin");
		Download d = last();
		Phone.await(d::isComplete);
		assertArrayEquals(server.body, file("a.bin"));
		assertEquals("/c/", Phone.field(midlet, "defaultFolder"));
	}

	@Test
	public void newDownloadIntoABrowsedFolder() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(5000));
		Midlet midlet = Phone.start();
		Download d = Phone.download(server.url("/file"), "b.bin");
		// Also waits for the run to end, so the open-connection check comes after the download
		// thread has let its file go.
		Phone.await(() -> d.isComplete() && !d.isRunning());
		assertArrayEquals(server.body, file("b.bin"));
		assertFalse(Phone.isOpen("b.bin"));
		// Phone.download answers No, so the folder applies to this download only and no default is
		// saved.
		assertNull(Phone.field(midlet, "defaultFolder"));
	}

	@Test
	public void emptyInputDoesNothingAndIllegalInputIsRefused() throws Exception
	{
		Phone.start();
		Phone.key(Phone.FIRE);
		// An empty URL leaves the same box showing, with no alert.
		TextBox url = Phone.enter("");
		assertSame(url, Phone.current());
		// A URL with a line break in it is refused.
		refused("http://a\nb", url);
		Phone.enter("http://127.0.0.1/x");
		// No opens the browser, which reaches the folder and file name boxes.
		Phone.answer(false);
		Phone.screen(FileBrowser.class);
		// The root is opened first, because New folder cannot be selected among the roots.
		Phone.key(Phone.FIRE);
		Phone.choose("New folder");
		TextBox folder = Phone.enter("");
		assertSame(folder, Phone.current());
		refused("a:b", folder);
		// Cancel on the folder box leads back to the browser.
		Phone.command("Cancel");
		Phone.screen(FileBrowser.class);
		Phone.key(Phone.UP, Phone.UP, Phone.FIRE);
		TextBox name = Phone.enter("");
		assertSame(name, Phone.current());
		refused("a/b", name);
	}

	/**
	 * Enters text, expects an Alert, dismisses it with OK, and checks that the same box comes back
	 * still holding the refused text for the user to edit.
	 */
	private static void refused(String text, TextBox box) throws Exception
	{
		Phone.enter(text);
		Phone.screen(Alert.class);
		Phone.command("OK");
		assertSame(box, Phone.screen(TextBox.class));
		assertEquals(text, box.getString());
	}

	@Test
	public void aFailingDownloadEndsFailedWithItsMessage() throws Exception
	{
		// Phone.Server answers 404 to any path other than /file, so /missing fails at once.
		Phone.Server server = new Phone.Server(bytes(10));
		Phone.start();
		Download d = Phone.download(server.url("/missing"), "f.bin");
		Phone.await(() -> Phone.message() != null);
		assertEquals("Input/output error", Phone.message());
		assertTrue(d.isFailed());

		// A transfer cut off midway fails too, and leaves its file closed
		Phone.key(Phone.FIRE);
		Phone.Server cut = new Phone.Server(bytes(100 * 1024));
		// 100 KB sent in 1 KB chunks with 20 ms after each takes about 100 × 20 = 2000 ms, long
		// enough to stop the server midway.
		cut.delay = 20;
		Download c = Phone.download(cut.url("/file"), "cut.bin");
		Phone.await(() -> Phone.bytesDone(c) > 0);
		// stop(0) shuts the server down with no grace period, cutting the transfer in progress.
		cut.http.stop(0);
		Phone.await(() -> c.isFailed() && !c.isRunning());
		assertEquals("Input/output error", Phone.message());
		assertFalse(Phone.isOpen("cut.bin"));
	}

	@Test
	public void retransferStartsAFinishedDownloadAgainFromByteZero() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(5000));
		Phone.start();
		Download d = Phone.download(server.url("/file"), "r.bin");
		Phone.await(d::isComplete);
		// Zeros over the finished file, so matching the body afterwards shows that the second run
		// rewrote the file from the start.
		Files.write(new File(Phone.root, "r.bin").toPath(), new byte[5000]);
		// DOWN moves the selection onto the row, so that the menu acts on it.
		Phone.key(Phone.DOWN);
		Phone.choose("Retransfer");
		// Two requests: the first download, then the retransfer, which asks for bytes=0- even
		// though the file was complete.
		Phone.await(() -> server.ranges.size() == 2 && d.isComplete());
		assertEquals("bytes=0-", server.ranges.get(1));
		assertArrayEquals(server.body, file("r.bin"));
	}

	@Test
	public void pauseStopsADownloadRetransferredWhileRunning() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(300 * 1024));
		// 300 KB at 20 ms a kilobyte is about six seconds of sending, room for several retransfers
		// while the download runs.
		server.delay = 20;
		Phone.start();
		Download d = Phone.download(server.url("/file"), "again.bin");
		Phone.await(() -> Phone.bytesDone(d) > 10000);
		Phone.key(Phone.DOWN);
		// How a stopped run ends beside the new one is down to timing, so this is tried a few times.
		for (int i = 2; i < 6; i++)
		{
			Phone.choose("Retransfer");
			// A copy of i, because the lambda can only capture an effectively final variable;
			// round i waits for its i-th request, since the first was the original run.
			int requests = i;
			Phone.await(() -> server.ranges.size() == requests && Phone.bytesDone(d) > 0);
			assertEquals("bytes=0-", server.ranges.get(i - 1));
		}
		// After four retransfers in a row, Pause must still leave the download stopped and not
		// complete.
		Phone.choose("Pause");
		Phone.await(() -> !d.isRunning());
		assertTrue(d.isStopped());
		assertFalse(d.isComplete());
	}

	@Test
	public void removeTakesTheRowOffOnlyOnYes() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(100));
		Phone.start();
		Download d = Phone.download(server.url("/file"), "x.bin");
		Phone.await(d::isComplete);
		DownloadList list = (DownloadList)Phone.current();
		Phone.key(Phone.DOWN);
		Phone.choose("Remove");
		// No leaves the row in place; only Yes takes it off and clears the selection.
		Phone.answer(false);
		assertEquals(1, list.getItems().size());
		Phone.choose("Remove");
		Phone.answer(true);
		assertEquals(0, list.getItems().size());
		assertNull(list.getSelectedItem());
	}

	@Test
	public void setDefaultFolderFromTheMenuThenDownloadThere() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(3000));
		Midlet midlet = Phone.start();
		Phone.choose("Set default folder");
		Phone.screen(FileBrowser.class);
		// From the menu, picking a folder saves the default and goes straight back to the list.
		Phone.key(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
		Phone.screen(DownloadList.class);
		assertEquals("/c/", Phone.field(midlet, "defaultFolder"));
		Phone.key(Phone.FIRE);
		Phone.enter(server.url("/file"));
		// With a default folder set, Yes skips the browser and goes on to the file name.
		Phone.answer(true);
		Phone.enter("d.bin");
		Download d = last();
		Phone.await(d::isComplete);
		assertArrayEquals(server.body, file("d.bin"));
	}

	@Test
	public void folderBrowserListsRootsOpensThemAndMakesFolders() throws Exception
	{
		Midlet midlet = Phone.start();
		// The folder is made after start and still shows, so the browser reads the folder when it
		// opens.
		new File(Phone.root, "music").mkdir();
		MenuItem newFolder = (MenuItem)Phone.field(midlet, "newFolderItem");
		Phone.choose("Set default folder");
		FileBrowser browser = Phone.screen(FileBrowser.class);
		assertEquals(Arrays.asList("c"), Phone.field(browser, "roots"));
		// New folder cannot be selected while the roots are listed, and can once a root is open.
		assertFalse(newFolder.isSelectable());
		Phone.key(Phone.FIRE);
		assertFalse(browser.isAtRoot());
		assertEquals(Arrays.asList("music"), Phone.field(browser, "entries"));
		assertTrue(newFolder.isSelectable());
		// UP then FIRE leads back out to the roots.
		Phone.key(Phone.UP, Phone.FIRE);
		assertTrue(browser.isAtRoot());
		Phone.key(Phone.FIRE);
		Phone.choose("New folder");
		Phone.enter("new");
		Phone.screen(FileBrowser.class);
		assertTrue(new File(Phone.root, "new").isDirectory());
		// The new folder joins the entries without the browser being opened again.
		assertTrue(((Vector)Phone.field(browser, "entries")).contains("new"));
		// Cancel leaves the browser without saving a default.
		Phone.choose("Cancel");
		Phone.screen(DownloadList.class);

		// A folder that is there already: the error shows over the browser, which goes on
		Phone.choose("Set default folder");
		Phone.key(Phone.FIRE);
		Phone.choose("New folder");
		// Making a folder that is already there fails; the error is shown over the browser instead
		// of ending it.
		Phone.enter("new");
		assertSame(browser, Phone.current());
		assertEquals("An error occured while creating the folder.", Phone.message());
		// The browser still works after the error, and picking the folder saves the default.
		Phone.key(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals("/c/", Phone.field(midlet, "defaultFolder"));
	}

	@Test
	public void minimizeThenResumeKeepsTheListAndItsRunningDownload() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(100 * 1024));
		// About two seconds of sending at 20 ms a kilobyte, so the download is still running
		// across pause and start.
		server.delay = 20;
		Midlet midlet = Phone.start();
		DownloadList list = (DownloadList)Phone.current();
		Download d = Phone.download(server.url("/file"), "m.bin");
		Phone.choose("Minimize");
		// As MicroEmulator's window does when it is iconified and opened again
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		access.pauseApp();
		access.startApp();
		// Lets the display events queued by startApp run before the screen is checked.
		Phone.settle();
		assertSame(list, Phone.current());
		// Resuming keeps the list object the MIDlet already holds rather than building a new one.
		assertSame(list, Phone.field(midlet, "menuList"));
		Phone.await(d::isComplete);
		assertTrue(list.getItems().contains(d));
		assertArrayEquals(server.body, file("m.bin"));
	}

	@Test
	public void aboutShowsItsMessage() throws Exception
	{
		Phone.start();
		Phone.choose("About");
		assertEquals("Moblie Downloader v0.82 Sample Soft", Phone.message());
	}

	@Test
	public void menuOpensClosesAndFollowsTheSelectedDownload() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(100 * 1024));
		Midlet midlet = Phone.start();
		DownloadList list = (DownloadList)Phone.current();
		MenuItem pause = (MenuItem)Phone.field(midlet, "pauseItem");
		Phone.key(Phone.MENU);
		assertEquals(Boolean.TRUE, Phone.field(list, "menuShown"));
		// With no row selected, the pause item is disabled.
		assertFalse(pause.isEnabled());
		// Remove with nothing selected keeps the menu open and shows no question or message.
		Phone.choose("Remove");
		assertEquals(Boolean.TRUE, Phone.field(list, "menuShown"));
		assertNull(Phone.message());
		Phone.key(Phone.CLOSE);
		assertEquals(Boolean.FALSE, Phone.field(list, "menuShown"));

		Download done = Phone.download(server.url("/file"), "done.bin");
		Phone.await(done::isComplete);
		// 50 ms a kilobyte makes the second 100 KB download take about five seconds, so it is
		// still running while the menu is checked.
		server.delay = 50;
		Download running = Phone.download(server.url("/file"), "running.bin");
		Phone.await(running::isRunning);
		// DOWN selects the first row, the finished one, so the pause item reads Resume and cannot
		// be selected.
		Phone.key(Phone.DOWN, Phone.MENU);
		assertEquals("Resume", pause.getText());
		assertFalse(pause.isSelectable());
		// The next row is the running one, so the item reads Pause and can be selected.
		Phone.key(Phone.CLOSE, Phone.DOWN, Phone.MENU);
		assertEquals("Pause", pause.getText());
		assertTrue(pause.isSelectable());
	}

	@Test
	public void eachPlatformTurnsItsKeysIntoActionCodes() throws Exception
	{
		// Each microedition.platform string is paired with the Platform class expected for it at
		// the same index.
		String[] platforms = {"SonyEricssonK750i", "SIEMENS C65", "motorola V3", "Nokia6230i"};
		Class[] types = {SonyEricssonPlatform.class, SiemensPlatform.class, SoftKeyMapper.class, DefaultPlatform.class};
		// Each phone's codes for up, down, left, right, fire, left soft and right soft
		int[][] keys = {{-1, -2, -3, -4, -5, -6, -7}, {-59, -60, -61, -62, -26, -1, -4}, {-1, -6, -2, -5, -20, -21, -22}, {-1, -2, -3, -4, -5, -6, -7}};
		// Platform keeps its chosen instance in a static field, and clearing it lets getInstance
		// choose again from the changed property.
		Field instance = Platform.class.getDeclaredField("instance");
		instance.setAccessible(true);
		try
		{
			for (int p = 0; p < platforms.length; p++)
			{
				System.setProperty("microedition.platform", platforms[p]);
				instance.set(null, null);
				Platform platform = Platform.getInstance();
				assertSame(types[p], platform.getClass());
				for (int k = 0; k < 7; k++)
				{
					// The k-th key of each phone must map to -1 - k, the codes of Phone's
					// constants: for example, the second row's fire key -26 sits at k = 4 and must
					// give -5, FIRE.
					assertEquals(-1 - k, platform.getCode(keys[p][k]));
				}
			}
		}
		finally
		{
			// Restores the property and the cached instance, even when an assertion fails, so
			// later tests get the platform chosen by default.
			System.clearProperty("microedition.platform");
			instance.set(null, null);
		}
	}

	@Test
	public void pauseStopsADownloadAndResumeFinishesItFromWhereItStopped() throws Exception
	{
		Phone.Server server = new Phone.Server(bytes(300 * 1024));
		server.delay = 20;
		Midlet midlet = Phone.start();
		Download d = Phone.download(server.url("/file"), "big.bin");
		// More than 10000 bytes done, so the pause lands midway through the 300 KB.
		Phone.await(() -> Phone.bytesDone(d) > 10000);
		Phone.key(Phone.DOWN);
		Phone.choose("Pause");
		Phone.await(() -> !d.isRunning());
		assertTrue(d.isStopped());
		assertFalse(d.isComplete());
		// The count at the moment of the pause, which resuming must continue from.
		int done = Phone.bytesDone(d);

		// With no delay, the resumed run finishes quickly.
		server.delay = 0;
		Phone.key(Phone.MENU);
		MenuItem resume = (MenuItem)Phone.field(midlet, "pauseItem");
		assertEquals("Resume", resume.getText());
		assertTrue(resume.isSelectable() && resume.isEnabled());
		Phone.choose("Resume");
		Phone.await(d::isComplete);
		assertArrayEquals(server.body, file("big.bin"));
		// The second request starts at the recorded count: if 12288 bytes were done, it asks for
		// "bytes=12288-", rather than starting again from zero.
		assertEquals("bytes=" + done + "-", server.ranges.get(1));
	}
}
