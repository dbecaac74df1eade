import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * This class represents a transfer implementation
 */
public final class Download implements Runnable
{
	/**
	 * One transfer with its own worker thread. The state flags are written by that thread and read
	 * by the UI.
	 */
	private int bytesDone = 0; //The bytes transfered
	private int totalBytes; //Transfer size
	private int markerPosition; //Position of the progress marker

	private boolean complete = false; //Transfer state
	private boolean failed = false; //Transfer state
	private boolean stopped = false; //Transfer state
	private boolean rangeSupported = false; //If the server supports resuming of transfers
	private boolean running = false; //If the transfer is active
	private boolean sizeKnown = false; //If the size of the transfer is known
	private boolean cancelled = false; //Transfer state

	private String filePath; //The local file to write
	private String url; //The URL to gather the file

	private DownloadList owner; //The owner of the transfer
	private Thread worker; //The thread which downloads the file
	private InputStream input; //The transfer input stream for stopping

	private String sizeText; //The size of the transfer in text

	/**
	 * Creates a new instance of the Download class. This constructor is also used when restoring the transfers in the MIDlet's startup.
	 * @param owner The owner of the Download object.
	 */
	public Download(DownloadList owner)
	{
		this.owner = owner;
	}

	/**
	 * Restores the Download object to the state it was before serialization.
	 * @param owner The owner of the Download object.
	 * @param serializedData The serialized data. 
	 * @return The De-serialized Download object
	 * @throws IOException Se refer to the IO errors
	 */
	public static Download restore(DownloadList owner, byte[] serializedData) throws IOException 
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(serializedData);
		DataInputStream dis = new DataInputStream(bais);

		Download d = new Download(owner);
		
		// Fields are read in the exact order serialize() writes them. running and cancelled are
		// not stored, so a restored download is idle.
		d.bytesDone = dis.readInt();
		d.totalBytes = dis.readInt();
		d.markerPosition = dis.readInt();
		d.complete = dis.readBoolean();
		d.failed = dis.readBoolean();
		d.stopped = dis.readBoolean();
		d.rangeSupported = dis.readBoolean();
		d.sizeKnown = dis.readBoolean();
		d.filePath = dis.readUTF();
		d.url = dis.readUTF();

		return d;
	}

	/**
	 * Returns the progress of the transfer between 0.0f and 1.0f
	 * @return The download progress
	 */
	public float getProgress()
	{
		if (complete)
		{
			return 1.0f;
		}

		// For example, 512 of 2048 bytes gives 0.25. Before the size is known totalBytes may be 0,
		// which gives NaN or Infinity.
		return (float)((double)bytesDone / totalBytes);
	}

	/**
	 * Returns the transfer progress adjusted in order to be used in a MenuItem
	 * @return The transfer progress adjusted in order to be used in a MenuItem
	 */
	public String getSizeText()
	{
		return sizeText;
	}

	//Format the size of the transfers like 1024 would be converted to 1KB
	private static String formatSize(int size)
	{
		String suffix = "B";
		float fSize = size;

		// The tests are strictly greater, so 1024 stays "1024.0B" while 1536 becomes "1.5KB".
		if (fSize > 1024)
		{
			fSize /= 1024;
			suffix = "KB";
		}

		if (fSize > 1024)
		{
			fSize /= 1024;
			suffix = "MB";
		}

		if (fSize > 1024)
		{
			fSize /= 1024;
			suffix = "GB";
		}

		String s = Float.toString(fSize);
		int index = s.indexOf('.');

		if (index != -1)
		{
			// Keeps at most two decimals by cutting, not rounding, so 2.349 becomes "2.34".
			s = s.substring(0,Math.min(s.length(),index + 3));
		}

		return s + suffix;
	}

	/**
	 * Returns the position of the progress marker, frozen while stopped and relative to the ticker while running
	 * @return The position of the progress marker
	 */
	public int getMarkerPosition()
	{
		return markerPosition;
	}

	/**
	 * Returns the source URL of the transfer
	 * @return The source URL of the transfer
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Returns true if the transfer is complete
	 * @return True if the transfer is complete
	 */
	public boolean isComplete()
	{
		return complete;
	}

	/**
	 * Returns true if the transfer has failed
	 * @return True if the transfer has failed
	 */
	public boolean isFailed()
	{
		return failed;
	}

	/**
	 * Returns true if the server supports resuming the transfer
	 * @return True if the server supports resuming the transfer
	 */
	public boolean isRangeSupported()
	{
		return rangeSupported;
	}

	/**
	 * Returns true if the transfer was stopped
	 * @return True if the transfer was stopped
	 */
	public boolean isStopped()
	{
		return stopped;
	}

	/**
	 * Returns true if the transfer thread is running
	 * @return True if the transfer thread is running
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Returns true if the transfer size is known
	 * @return True if the transfer size is known
	 */
	public boolean isSizeKnown()
	{
		return sizeKnown;
	}

	/**
	 * Called when the transfer must be resumed
	 */
	public void start()
	{
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Called when the transfer must restart from the beginning
	 * @throws IOException if the input stream couldn't be closed
	 */
	public void reset() throws IOException
	{
		// The worker stops before the counters are cleared, so it cannot advance them afterwards.
		stop();
		bytesDone = 0;
		sizeKnown = false;
		complete = false;
	}

	/**
	 * Sets the position of the progress marker
	 * @param markerPosition The position of the progress marker
	 */
	public void setMarkerPosition(int markerPosition)
	{
		this.markerPosition = markerPosition;
	}

	/**
	 * Sets the source URL of the transfer
	 * @param url The source URL of the transfer
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Initiates the transfer using the specified file and URL.
	 * @param filePath The local file path to write.
	 */
	public void startDownload(String filePath)
	{
		this.filePath = filePath;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Updates the size of the transfers using the bytesDone value.
	 * The string value is used for printing the MenuItems of the transfers.
	 */
	public void updateSizeText()
	{
		sizeText = formatSize(bytesDone);

		if (sizeKnown)
		{
			sizeText += "/" + formatSize(totalBytes);
		}
	}

	/**
	 * This is the main transfer thread method.
	 */
	public void run()
	{
		HttpConnection connection = null; //The HTTP connection
		FileConnection fileConnection = null; //The local file
		OutputStream outputStream = null; //The local file output stream

		//Download the file
		try
		{
			running = true;
			sizeKnown = false;
			stopped = false;
			owner.notifyItemChanged(this);

			connection = (HttpConnection) Connector.open(url);

			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("Accept-Ranges", "bytes");
			connection.setRequestProperty("User-Agent", "Mobile Downloader");
			// Asks to continue from bytesDone; 5000 bytes done sends "bytes=5000-".
			connection.setRequestProperty("Range","bytes=" + Integer.toString(bytesDone) + "-"); //Set the range header

			// The first getHeaderField sends the request, so every request property must be set
			// before this line.
			String sSize = connection.getHeaderField("Content-Length"); //Get the total bytes
			String sAcceptRanges = connection.getHeaderField("Accept-Ranges"); //Get if the server supports transfer resuming
			String sRangeStart = connection.getHeaderField("Content-Range"); //Get the server-returned range start value
	
			rangeSupported = (sAcceptRanges != null) && sAcceptRanges.equals("bytes"); //If the server supports resuming of transfers
			int rangeStart;

			if (rangeSupported && (sRangeStart != null)) //If range already max, the returned will be null
			{
				try
				{
					//Parse the start range
					rangeStart = Integer.parseInt(sRangeStart.substring("bytes".length() + 1,sRangeStart.indexOf("-")));
					rangeStart = (rangeStart < 0) ? 0 : rangeStart;
				}
				catch (NumberFormatException nfe)
				{
					System.err.println("Notice:Invalid value for HTTP header 'Content-Range'");
					rangeStart = 0; //Download from the beginning
				}
				catch (IndexOutOfBoundsException ioe)
				{
					System.err.println("Notice:Invalid value for HTTP header 'Content-Range'");
					rangeStart = 0; //Download from the beginning
				}
			}
			else
			{
				rangeStart = 0;
			}

			if (sSize != null)
			{
				try
				{
					//Parse the size
					totalBytes = rangeStart + Integer.parseInt(sSize);
					sizeKnown = true;
				}
				catch (NumberFormatException nfe)
				{
					System.err.println("Notice:Invalid value for HTTP header 'Content-Length'");
				}
			}

			//Set the bytes transfered already
			bytesDone = rangeStart;

			//Create the input stream for reading data from it
			input = connection.openInputStream();
			
			//Create the outputstream for writing data to a local file
			try
			{
				fileConnection = (FileConnection) Connector.open("file://" + filePath);
				
				if (!fileConnection.exists())
				{
					fileConnection.create();
				}

				// Writing starts at rangeStart and overwrites any later bytes already in the file.
				outputStream = fileConnection.openOutputStream(rangeStart);
			}
			catch (IOException ioe)
			{
				// Rewrapped so the catch-all below shows this message to the user.
				throw new Exception("An error occured while performing the file input/output operation.");
			}
			catch (SecurityException se)
			{
				throw new Exception("Access on the file input/output operations was denied. Check the application permissions.");
			}

			//Read until the end of the stream
			int data;

			// Reads one byte at a time and repaints the list after each byte, until stop() is called.
			while (!cancelled && (data = input.read()) != -1)
			{
				outputStream.write(data); //Write a byte to the output stream
				bytesDone++; //Increase downloaded size
				owner.repaint(); //Update the DownloadList
			}

			// A stream that ends short of the known size was cut off.
			if (!cancelled && sizeKnown && bytesDone < totalBytes)
			{
				throw new IOException();
			}

			//Close all streams and connections
			outputStream.close();
			input.close();
			connection.close();
	
			// After stop() closes the input, read() may end the stream instead of throwing.
			complete = !cancelled; //Transfer complete unless stopped
			stopped = cancelled;
		}
		catch (ConnectionNotFoundException cnfe) //The specified URL not found
		{
			failed = true;
			owner.showInfo("Unable to connect to the selected URL.");
		}
		catch (SecurityException se)
		{
			failed = true;
			owner.showInfo("Access on the internet was denied. Check the application permissions.");
		}
		catch (IOException ioe) //Input/output error
		{
			// stop() closes the input, which can make read() throw here; cancelled tells that
			// apart from a real failure.
			if (cancelled) //The transfer was cancelled (stop() method called)
			{
				stopped = true;
			}
			else
			{
				failed = true;
				owner.showInfo("Input/output error");
			}
		}
		catch (Exception e)
		{
			failed = true;
			owner.showInfo(e.getMessage());
		}
		finally
		{
			// Closes what an error or a stop left open, and the file connection in every case.
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}

				if (fileConnection != null)
				{
					fileConnection.close();
				}

				if (input != null)
				{
					input.close();
				}

				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException ioe)
			{
				System.err.println("Notice:Unable to close the transfer's connections");
			}
		}

		// stop() waits for this, so the next run starts with the flag cleared.
		cancelled = false;
		worker = null; //Transfer thread finished
		owner.repaint();
		
		//Notify the owner DownloadList that the transfer stopped (complete or failed)
		running = false;
		owner.notifyItemChanged(this);
	}

	/**
	 * Called when the transfer must stop
	 * @throws IOException if the input stream couldn't be closed
	 */
	public void stop() throws IOException
	{
		// Does nothing when no worker is active. Closing the input unblocks a read waiting in
		// run(), which clears worker as it ends, so the thread is kept in a local.
		Thread w = worker;

		if (w != null)
		{
			cancelled = true;

			if (input != null) //Close input stream if any
			{
				input.close();
			}

			w.interrupt(); //Stop the thread

			try
			{
				w.join(); //Wait for the run to end
			}
			catch (InterruptedException ie)
			{
				System.err.println("Notice:Interrupted while stopping download");
			}

			worker = null;
		}
	}

	/**
	 * Creates a byte array using the transfer information. This array will be used to log the transfer information in the RMS storage.
	 * @return The serialized data. 
	 * @throws IOException Se refer to the IO errors
	 */
	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// The write order must match restore() exactly.
		dos.writeInt(bytesDone);
		dos.writeInt(totalBytes);
		dos.writeInt(markerPosition);
		dos.writeBoolean(complete);
		dos.writeBoolean(failed);
		dos.writeBoolean(stopped);
		dos.writeBoolean(rangeSupported);
		dos.writeBoolean(sizeKnown);
		// writeUTF throws on a null value or on text over 65535 encoded bytes; the URL box caps
		// input at 1024 characters.
		dos.writeUTF(filePath);
		dos.writeUTF(url);

		return baos.toByteArray();
	}
}
