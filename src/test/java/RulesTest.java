/*
 * Checks the rules the jobs depend on, partly on Download values rebuilt from hand-written records
 * and partly through the running MIDlet. stored writes a record field by field, and
 * Download.restore reads it back, sometimes with a null list for plain value checks, and otherwise
 * attached to the live DownloadList and started directly instead of through the menus. Server
 * behaviour, such as a Content-Range that cannot be read, a missing file or a held answer, is set
 * on Phone.Server fields before the download starts. Layout checks read private scroll and row
 * fields of the list and the browser through Phone.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest
{
	/** A download as the record store holds it: stopped at done bytes, resumable, to /c/stored.bin. */
	static byte[] stored(int done, int total, boolean complete, boolean sizeKnown, String url) throws IOException
	{
		// The write order must match what Download.restore reads, because the round-trip check
		// compares serialize's output with these bytes exactly.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(done);
		out.writeInt(total);
		// The marker position, read back by getMarkerPosition as 7.
		out.writeInt(7);
		out.writeBoolean(complete);
		// The three fixed flags make the restored row read as not failed, stopped and
		// range-supported, as the round-trip check shows.
		out.writeBoolean(false);
		out.writeBoolean(true);
		out.writeBoolean(true);
		out.writeBoolean(sizeKnown);
		out.writeUTF("/c/stored.bin");
		out.writeUTF(url);
		return bytes.toByteArray();
	}

	static Download restored(int done, int total, boolean complete, boolean sizeKnown) throws IOException
	{
		// A null list is enough for checks that read only the download's own values.
		return Download.restore(null, stored(done, total, complete, sizeKnown, "http://host/a"));
	}

	static String sizeText(int done, int total, boolean sizeKnown) throws IOException
	{
		Download d = restored(done, total, false, sizeKnown);
		// The size text is built by updateSizeText, so it must be called before getSizeText.
		d.updateSizeText();
		return d.getSizeText();
	}

	@Test
	public void aStoredDownloadRestoresAndSerializesToTheSameBytes() throws Exception
	{
		byte[] stored = stored(5, 10, false, true, "http://host/a");
		Download d = Download.restore(null, stored);
		// Restore then serialize gives back the same bytes.
		assertArrayEquals(stored, d.serialize());
		assertEquals("http://host/a", d.getUrl());
		assertEquals(7, d.getMarkerPosition());
		assertTrue(d.isStopped() && d.isRangeSupported() && d.isSizeKnown());
		assertFalse(d.isComplete() || d.isFailed() || d.isRunning());
	}

	@Test
	public void sizeTextStepsUpPast1024AndCutsToTwoDecimals() throws Exception
	{
		// 1024 bytes stays in bytes, because the unit steps up only past 1024.
		assertEquals("1024.0B", sizeText(1024, 0, false));
		assertEquals("1.5KB", sizeText(1536, 0, false));
		// 2405 / 1024 = 2.3486…, cut to 2.34 rather than rounded to 2.35.
		assertEquals("2.34KB", sizeText(2405, 0, false));
		// When the size is known, both amounts are shown: 1572864 bytes is 1.5MB, and 3145728
		// bytes is 3.0MB.
		assertEquals("1.5MB/3.0MB", sizeText(1572864, 3145728, true));
	}

	@Test
	public void progressIsTheDoneShareAndFullOnceComplete() throws Exception
	{
		// 512 of 2048 bytes is 0.25; a complete download reads as 1.0 even with 0 bytes counted.
		assertEquals(0.25f, restored(512, 2048, false, true).getProgress(), 0f);
		assertEquals(1.0f, restored(0, 2048, true, true).getProgress(), 0f);
	}

	@Test
	public void aMalformedContentRangeRestartsFromByteZero() throws Exception
	{
		Phone.Server server = new Phone.Server(MidletTest.bytes(3000));
		Phone.start();
		DownloadList list = (DownloadList)Phone.current();
		File file = new File(Phone.root, "stored.bin");
		// One header has no range, and the other has a start that is not a number; with either,
		// the server sends the whole body with status 200.
		String[] headers = {"bytes", "bytes x-2999/3000"};
		for (int i = 0; i < headers.length; i++)
		{
			// Deleted before each pass, so the file is written only by this pass.
			file.delete();
			server.contentRange = headers[i];
			Download d = Download.restore(list, stored(1000, 3000, false, true, server.url("/file")));
			list.addItem(d);
			d.start();
			Phone.await(d::isComplete);
			// The request still asks from byte 1000, yet the file ends equal to the whole body, so
			// the download wrote again from zero.
			assertEquals("bytes=1000-", server.ranges.get(i));
			assertArrayEquals(server.body, MidletTest.file("stored.bin"));
		}
	}

	@Test
	public void aResumedDownloadThatFailsEndsFailedNotStopped() throws Exception
	{
		Phone.Server server = new Phone.Server(MidletTest.bytes(100 * 1024));
		server.delay = 20;
		Phone.start();
		Download d = Phone.download(server.url("/file"), "gone.bin");
		Phone.await(() -> Phone.bytesDone(d) > 0);
		// Stopped directly rather than through the menu; then /file is made to answer 404 before
		// the resume.
		d.stop();
		Phone.await(() -> !d.isRunning());
		server.gone = true;
		d.start();
		Phone.await(() -> d.isFailed() && !d.isRunning());
		// The failure wins over the earlier stop: the download reads as failed, not stopped, and a
		// message is shown.
		assertFalse(d.isStopped());
		assertNotNull(Phone.message());
	}

	@Test
	public void aPauseBeforeTheServerAnswersStopsTheDownload() throws Exception
	{
		Phone.Server server = new Phone.Server(MidletTest.bytes(300 * 1024));
		// The server holds each answer for 2000 ms, so the pause comes while the request is still
		// waiting for its answer.
		server.hold = 2000;
		Phone.start();
		Download d = Phone.download(server.url("/file"), "held.bin");
		Phone.await(() -> server.ranges.size() == 1);
		Phone.key(Phone.DOWN);
		Phone.choose("Pause");
		// No wait here: the pause takes effect at once, before any answer comes.
		assertFalse(d.isRunning());
		assertTrue(d.isStopped());
		assertTrue(Phone.bytesDone(d) < server.body.length / 2);

		server.hold = 0;
		Phone.choose("Resume");
		Phone.await(d::isComplete);
		assertArrayEquals(server.body, MidletTest.file("held.bin"));
	}

	@Test
	public void aResumedMarkerGoesOnFromWhereItWasFrozen() throws Exception
	{
		Phone.start();
		DownloadList list = (DownloadList)Phone.current();
		// The last value below scrollLength is used as the marker position to freeze.
		int frozen = ((Integer)Phone.field(list, "scrollLength")).intValue() - 1;
		Download d = restored(0, 0, false, false);
		d.setMarkerPosition(frozen);
		assertEquals(frozen, list.getItemPosition(d));
		// Marked running through the field, so alignItem treats the row as a running one.
		Phone.set(d, "running", Boolean.TRUE);
		Object ticker;
		int position;
		// Repeats until scrollPosition is the same before and after a pass, so a ticker step in
		// the middle cannot spoil the reading.
		do
		{
			ticker = Phone.field(list, "scrollPosition");
			d.setMarkerPosition(frozen);
			list.alignItem(d);
			position = list.getItemPosition(d);
		}
		while (!ticker.equals(Phone.field(list, "scrollPosition")));
		assertEquals(frozen, position);
	}

	@Test
	public void aLongMessageWrapsAtSpacesWithinTheBox() throws Exception
	{
		Phone.start();
		DownloadList list = (DownloadList)Phone.current();
		// 80 'x' characters, one word too long for a single line.
		String word = new String(new char[80]).replace('\0', 'x');
		String text = "Access on folder browsing was denied. Check the application permissions. " + word;
		list.showInfo(text);
		String[] lines = (String[])Phone.field(list, "messageLines");
		// Joining the lines gives the text back unchanged, so the spaces stay at the starts of
		// lines and nothing is dropped.
		assertEquals(text, String.join("", lines));
		assertTrue(lines.length > 3);
		for (int i = 0; i < lines.length; i++)
		{
			// Each line fits within the width less 20.
			assertTrue(Fonts.defaultFont.stringWidth(lines[i]) <= list.getWidth() - 20);
			// A line ends at a space, or inside the one word too long for a line
			assertTrue(i == 0 || lines[i].startsWith(" ") || lines[i - 1].endsWith("xx"));
		}
	}

	@Test
	public void movingPastTheBottomOfEitherListScrollsTheSelectionIntoView() throws Exception
	{
		Phone.start();
		DownloadList list = (DownloadList)Phone.current();
		for (int i = 0; i < 20; i++)
		{
			list.addItem(Download.restore(list, stored(0, 0, false, false, "http://host/" + i)));
		}
		int rowHeight = ((Integer)Phone.field(list, "rowHeight")).intValue();
		Vector items = list.getItems();
		// Capped at 60 presses so the loop ends even if the selection never reaches the last row.
		for (int i = 0; i < 60 && list.getSelectedItem() != items.lastElement(); i++)
		{
			Phone.key(Phone.DOWN);
			// The selected row's index plus two, times rowHeight, must stay within the visible
			// window: index 5 with a rowHeight of 20 gives 140.
			int bottom = (items.indexOf(list.getSelectedItem()) + 2) * rowHeight;
			assertTrue(bottom <= list.getHeight() + list.getScrollOffset());
		}
		assertSame(items.lastElement(), list.getSelectedItem());

		for (int i = 0; i < 30; i++)
		{
			new File(Phone.root, "folder" + i).mkdir();
		}
		Phone.choose("Set default folder");
		FileBrowser browser = Phone.screen(FileBrowser.class);
		Phone.key(Phone.FIRE);
		// Stops at index 29, the thirtieth entry, or after 90 presses.
		for (int i = 0; i < 90 && !Phone.field(browser, "selectedIndex").equals(29); i++)
		{
			Phone.key(Phone.DOWN);
			int bottom = (((Integer)Phone.field(browser, "selectedIndex")).intValue() + 3) * Fonts.fontHeight;
			assertTrue(bottom <= browser.getHeight() + browser.getScrollOffset());
		}
		assertEquals(29, Phone.field(browser, "selectedIndex"));
	}

	@Test
	public void removingRowsFromTheEndShrinksTheListAndScrollsItBack() throws Exception
	{
		Phone.start();
		DownloadList list = (DownloadList)Phone.current();
		// The list's total height before any rows are added, which it must return to once every
		// row is removed.
		int oneRow = list.getTotalHeight();
		for (int i = 0; i < 10; i++)
		{
			list.addItem(Download.restore(list, stored(0, 0, false, false, "http://host/" + i)));
		}
		Vector items = list.getItems();
		for (int i = 0; i < 30 && list.getSelectedItem() != items.lastElement(); i++)
		{
			Phone.key(Phone.DOWN);
		}
		assertTrue(list.getScrollOffset() > 0);
		while (!items.isEmpty())
		{
			Phone.choose("Remove");
			Phone.answer(true);
			// After each removal, the offset is at most the furthest scroll the shorter list
			// allows, and zero once the list fits on screen.
			assertTrue(list.getScrollOffset() <= Math.max(0, list.getTotalHeight() - list.getHeight()));
		}
		assertEquals(oneRow, list.getTotalHeight());
		assertEquals(0, list.getScrollOffset());
	}
}
