import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test harness: the MIDlet in MicroEmulator's Headless host, with user.home in a temporary folder,
 * driven by key codes and by the commands of its text boxes.
 */
public final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, CLOSE = -7;

	static final File home = createHome();
	/** The one file root the phone has, as the browser and the paths name it: "/c/". */
	static final File root = new File(home, ".microemulator/filesystem/c");

	private static File createHome()
	{
		try
		{
			File dir = Files.createTempDirectory("phone").toFile();
			System.setProperty("user.home", dir.getPath());
			System.setProperty("java.awt.headless", "true");
			return dir;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ends the running MIDlet, clears its record stores and files, and starts a new one from the
	 * tests' own classes.
	 */
	static Midlet start() throws Exception
	{
		MIDletAccess running = MIDletBridge.getMIDletAccess();
		if (running != null)
		{
			running.destroyApp(true);
		}
		delete(new File(home, ".microemulator"));
		root.mkdirs();
		launch("--appclassloader", "system");
		return (Midlet)MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Starts the MIDlet with file record stores and waits for the list. Without arguments the
	 * emulator loads it in a class loader of its own, with fresh statics.
	 */
	static void launch(String... args) throws Exception
	{
		boot(args);
		await(() -> current() != null && current().getClass().getSimpleName().equals("DownloadList"));
	}

	/** Starts the MIDlet with file record stores, without waiting for its start to finish. */
	static void boot(String... args)
	{
		String[] all = {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "Midlet"};
		String[] line = new String[args.length + all.length];
		System.arraycopy(args, 0, line, 0, args.length);
		System.arraycopy(all, 0, line, args.length, all.length);
		Headless.main(line);
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		f.delete();
	}

	static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits until the display has run every event put before this call. */
	static void settle() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static <T> T screen(Class<T> type) throws Exception
	{
		await(() -> type.isInstance(current()));
		return type.cast(current());
	}

	/** Presses keys on the phone, one after another. */
	static void key(int... codes) throws InterruptedException
	{
		for (int i = 0; i < codes.length; i++)
		{
			access().keyPressed(codes[i]);
		}
		settle();
	}

	/** Clicks the command with this label on the current screen. */
	static void command(String label) throws Exception
	{
		Displayable d = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector)commands.invoke(d);
		for (int i = 0; i < all.size(); i++)
		{
			Command c = (Command)all.elementAt(i);
			if (c.getLabel().equals(label))
			{
				access().commandAction(c, d);
			}
		}
		settle();
	}

	/** Types text into the text box that is shown, then clicks OK. */
	static TextBox enter(String text) throws Exception
	{
		TextBox box = screen(TextBox.class);
		box.setString(text);
		command("OK");
		return box;
	}

	/** Answers the question on the current canvas; it opens with "No" selected. */
	static void answer(boolean yes) throws InterruptedException
	{
		if (yes)
		{
			key(LEFT);
		}
		key(FIRE);
	}

	/**
	 * Starts a download from the list through New download..., answering No and picking the top
	 * folder of the root in the browser; returns it, the list's last row.
	 */
	static Download download(String url, String filename) throws Exception
	{
		key(FIRE);
		enter(url);
		answer(false);
		screen(FileBrowser.class);
		key(FIRE, UP, UP, FIRE);
		enter(filename);
		Vector items = screen(DownloadList.class).getItems();
		return (Download)items.lastElement();
	}

	/** The message shown on the current canvas, its lines joined, or null. */
	static String message() throws Exception
	{
		String[] lines = (String[])field(current(), "messageLines");
		return (lines == null) ? null : String.join("", lines);
	}

	/** Opens the menu and clicks the item with this text. */
	static void choose(String item) throws Exception
	{
		key(MENU);
		Object canvas = current();
		for (int i = 0; i < 10 && !item.equals(selectedMenuItem(canvas)); i++)
		{
			key(UP);
		}
		key(FIRE);
	}

	static String selectedMenuItem(Object canvas) throws Exception
	{
		Vector items = (Vector)field(canvas, "selectableItems");
		return (String)field(items.elementAt(((Integer)field(canvas, "menuSelection")).intValue()), "text");
	}

	/** Reads a private field, declared in the object's class or above it. */
	static Object field(Object o, String name) throws Exception
	{
		return find(o, name).get(o);
	}

	/** The bytes a download has written so far. */
	static int bytesDone(Download d) throws Exception
	{
		return ((Integer)field(d, "bytesDone")).intValue();
	}

	/** If a file connection to this file is still open on the phone. */
	static boolean isOpen(String name) throws Exception
	{
		List open = (List)field(ImplFactory.getCGFImplementation("file:"), "openConnection");
		for (int i = 0; i < open.size(); i++)
		{
			if (((FileConnection)open.get(i)).getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		find(o, name).set(o, value);
	}

	private static Field find(Object o, String name) throws NoSuchFieldException
	{
		for (Class c = o.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
				{
					throw e;
				}
			}
		}
	}

	/**
	 * An HTTP server on the loopback that serves body at /file and honours ranges; any other path
	 * gets 404.
	 */
	static final class Server implements HttpHandler
	{
		final HttpServer http;
		final byte[] body;
		/** The Range header of each request, in order. */
		final List<String> ranges = new Vector<String>();
		/** Milliseconds to wait after each kilobyte sent. */
		volatile int delay;
		/** Milliseconds to hold back each answer. */
		volatile int hold;
		/** When set, /file is gone too. */
		volatile boolean gone;
		/** When set, sent as Content-Range with the whole body and status 200. */
		volatile String contentRange;

		Server(byte[] body) throws IOException
		{
			this.body = body;
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", this);
			// A request is answered while an earlier answer is still being sent.
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}

		String url(String path)
		{
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public void handle(HttpExchange exchange) throws IOException
		{
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			LockSupport.parkNanos(hold * 1000000L);
			if (gone || !exchange.getRequestURI().getPath().equals("/file"))
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			int start = (range == null) ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			int status = 206;
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			if (contentRange != null)
			{
				start = 0;
				status = 200;
				exchange.getResponseHeaders().set("Content-Range", contentRange);
			}
			else
			{
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
			}
			exchange.sendResponseHeaders(status, body.length - start);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = start; i < body.length; i += 1024)
				{
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					Thread.sleep(delay);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// The phone closed the connection, as a pause does.
			}
			exchange.close();
		}
	}
}
