import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit, in a JVM of its own: the ad stand-in ends only the first MIDlet that exits in a JVM.
 */
public class ExitTest
{
	@Test
	public void exitSavesTheListAndTheDefaultFolderForTheNextStart() throws Exception
	{
		Phone.Server server = new Phone.Server(MidletTest.bytes(2000));
		Midlet midlet = Phone.start();
		Phone.choose("Set default folder");
		Phone.screen(FileBrowser.class);
		Phone.key(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.enter(server.url("/file"));
		Phone.answer(true);
		Phone.enter("first.bin");
		Download d = MidletTest.last();
		Phone.await(d::isComplete);
		Object list = Phone.current();
		Phone.choose("Exit");
		Phone.answer(false);
		assertSame(list, Phone.current());
		assertEquals(Boolean.FALSE, Phone.field(midlet, "destroyed"));
		Phone.choose("Exit");
		// Yes ends the MIDlet and its display with it, so no event comes back to wait on
		Phone.key(Phone.LEFT);
		Phone.access().keyPressed(Phone.FIRE);
		Phone.await(() -> Boolean.TRUE.equals(Phone.field(midlet, "destroyed")));

		// A new start, in a class loader of its own
		Phone.launch();
		Vector rows = (Vector)Phone.field(Phone.current(), "items");
		assertEquals(1, rows.size());
		assertEquals(server.url("/file"), Phone.field(rows.elementAt(0), "url"));
		assertEquals(Boolean.TRUE, Phone.field(rows.elementAt(0), "complete"));
		Phone.key(Phone.FIRE);
		Phone.enter(server.url("/file"));
		Phone.answer(true);
		Phone.enter("second.bin");
		Phone.await(() -> new File(Phone.root, "second.bin").length() == server.body.length);

		// Ended by the phone before its start has read the stores back: they keep what was saved
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Phone.boot();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Phone.launch();
		assertEquals(2, ((Vector)Phone.field(Phone.current(), "items")).size());
		assertEquals("/c/", Phone.field(MIDletBridge.getCurrentMIDlet(), "defaultFolder"));
	}
}
