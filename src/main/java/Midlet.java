import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Moblie Downloader MIDlet class
 */
public class Midlet extends MIDlet implements MenuListener, BrowserListener, Runnable, CommandListener
{
	/**
	 * Holds all screens and the state of the add-download flow. Heavy setup runs in run() on a
	 * background thread while the splash is shown, so fields built there stay null until it
	 * finishes.
	 */
	private DownloadList menuList;
	private Display display;

	private TextBox filenameBox;  //The enter filename message box
	private TextBox folderBox;   //The enter foldername message box

	//The enter URL message box
	private TextBox urlBox; 
	private Command okCommand; //The OK command
	private Command cancelCommand; //The cancel command

	private FileBrowser browser;  //The folder browser
	private Download currentDownload; //The current download

	private String defaultFolder; //The default download folder

	//the menu items for each menu (settings folder, open menu etc)
	private MenuItem setFolderItem,minimizeItem,exitItem,cancelItem,pauseItem,retransferItem,removeItem,aboutItem,newFolderItem; 

	//if the file browser is currently opened for selecting the default download folder
	private boolean browsingForFolder;
	//if the filename box is already prompted
	private boolean askingFilename;
	//if use default download folder is on and if not showing the browser
	private boolean useDefaultFolder;

	//if run() has loaded the settings and the downloads
	private boolean loaded;

	//the canvas that is showed while loading icons and settings etc
	private LoadingCanvas splash;

	//the currently selected transfer
	private Download selectedDownload;

	/**
	 * Rejected in typed file and folder names before they are joined to a path; the slashes stop a
	 * name from reaching into another folder.
	 */
	private static final char[] illegalPathChars = {':','\r','\n','/','\\','>','<'};
	/**
	 * Only line breaks are rejected; any other URL text goes to Connector.open as typed.
	 */
	private static final char[] illegalUrlChars = {'\r','\n'};

	private Alert invalidFilenameAlert; //The alert to display "invalid filename" error 
	private Alert invalidFolderAlert; //The alert to display "invalid folder name" error 
	private Alert invalidUrlAlert; //The alert to display "invalid url" error 
	
    /*Vserv Ads*/
	static Hashtable configHashTable = null;
	static MIDlet vservMidlet = null;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;
	/*Vserv Ads*/

	//Called when the user selects "Add" in the main menu.
	public void addDownloadClicked()
	{
		display.setCurrent(urlBox);
	}

	//Called by the folder browser when changing the current browsing folder
	public void browsingDirectoryChanged()
	{
		newFolderItem.setSelectable(!browser.isAtRoot());
	}

	//Called when the user clicks a command (OK,Cancel)
	public void commandAction(Command c,Displayable d)
	{
		if (d == urlBox) //URL box
		{
			if (c == okCommand)
			{
				String url = urlBox.getString(); //Get the URL
				
				// With an empty box OK does nothing and the box stays shown.
				if (url.length() == 0)
				{
					//URL box is empty
					return;
				}

				// The invalid URL alert returns to urlBox, so the typed text is kept for editing.
				if (containsAny(url,illegalUrlChars)) //Invalid characters
				{
					display.setCurrent(invalidUrlAlert,urlBox);
					return;
				}
				
				//Show the confirm messagebox, asking if the user wants to use default folder
				ConfirmMessages.showConfirm(display,menuList,1);
			}
			else if (c == cancelCommand) //Cancel pressed
			{
				showMenu(); //Show the menu
			}
		}
		else if (d == filenameBox)
		{
			if (c == okCommand)
			{
				String filename = filenameBox.getString(); //Get thre file name
				
				if (filename.length() == 0)
				{
					//Filename is empty
					return;
				}

				if (containsAny(filename,illegalPathChars)) //Invalid characters
				{
					display.setCurrent(invalidFilenameAlert,filenameBox);
					return;
				}

				// No separator is added between folder and name, so the folder path must already
				// end with one. For example, "/e:/dl/" plus "a.txt" gives "/e:/dl/a.txt".
				String outFile = "";

				if (useDefaultFolder)
				{
					outFile = defaultFolder;
				}
				else
				{
					outFile = browser.getCurrentPath();
				}

				outFile += filename;
		
				//Create and start the download
				currentDownload = new Download(menuList);
				// urlBox still holds the text confirmed earlier, so it is read again here.
				currentDownload.setUrl(urlBox.getString());
				// The item joins the list before its thread starts, so the list already holds it
				// when the worker reports changes.
				menuList.addItem(currentDownload);
				currentDownload.startDownload(outFile);
				menuList.alignItem(currentDownload);

				showMenu(); //Show the menu
			}
			else if (c == cancelCommand) //Cancel pressed
			{
				showMenu(); //Show the menu
			}
		}
		else if (d == folderBox)
		{
			if (c == okCommand)
			{
				String foldername = folderBox.getString();
				
				if (foldername.length() == 0)
				{
					return;
				}

				if (containsAny(foldername,illegalPathChars))
				{
					display.setCurrent(invalidFolderAlert,folderBox);
					return;
				}

				try
				{
					//Create the folder
					FileConnection fc = (FileConnection)Connector.open("file://" + browser.getCurrentPath()+ "/" + foldername);
					try
					{
						fc.mkdir();
					}
					finally
					{
						fc.close();
					}
				}
				catch (IOException ioe)
				{
					browser.showInfo("An error occured while creating the folder.");
				}
				catch (SecurityException se)
				{
					browser.showInfo("Access on folder creation was denied. Check the application permissions.");
				}

				// The refresh runs whether or not the folder was created.
				try
				{					
					browser.browseTo(browser.getCurrentPath()); //Refresh the browser
				}
				catch (IOException ioe)
				{
					browser.showInfo("An error occured while reading the list of files.");
				}
				catch (SecurityException se)
				{
					browser.showInfo("Access on folder browsing was denied. Check the application permissions.");
				}

				display.setCurrent(browser); //Show the browser with the folder created
			}
			else
			{
				//Show the browser. No folder created
				display.setCurrent(browser);
			}
		}
	}

	//Returns true if the input contains any character which appear in the chars array
	private static boolean containsAny(String input,char[] chars)
	{
		for (int i = 0;i < chars.length;i++)
		{
			if (input.indexOf(chars[i]) != -1)
			{
				return true;
			}
		}

		return false;
	}

	//Called when the MIDlet is being shut down
	protected void destroyApp(boolean unconditional)
	{
		// Until run() has read the stores back, saving would only empty them.
		if (!loaded)
		{
			return;
		}

		//Save settings
		try
		{
			// Recreating the store leaves at most one record, which run() reads back as record 1.
			RecordStore.deleteRecordStore("settings");

			RecordStore rs = RecordStore.openRecordStore("settings",true);

			if (defaultFolder != null)
			{
				// This uses the default encoding, matching the new String(bytes) that reads it
				// back in run().
				rs.addRecord(defaultFolder.getBytes(),0,defaultFolder.getBytes().length); //Write default folder to record store
			}

			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.err.println("Notice:Unable to save settings");
		}

		//Save downloads list
		Vector v = menuList.getItems(); //Get all downloads in the menu
		
		try
		{
			// A fresh store numbers records from 1 in list order, which is what loadDownloads
			// relies on.
			RecordStore.deleteRecordStore("downloads");

			RecordStore rs = RecordStore.openRecordStore("downloads",true);

			for (int i = 0;i < v.size();i++)
			{
				Download d = (Download)v.elementAt(i); //Convert to Download object
				byte[] serializedDownload = d.serialize(); //Serialize the Download object
				rs.addRecord(serializedDownload,0,serializedDownload.length); //Write to record store
			}

			rs.closeRecordStore();
		}
		catch (IOException ioe)
		{
			System.err.println("Notice:Unable to save downloads");
		}
		catch (RecordStoreException rse)
		{
			System.err.println("Notice:Unable to save downloads");
		}
			
		//MIDlet Exiting
		vservMidlet = this;
		if(isEndInstanceRunning)
		{
			return;
		}
		else
		{
			isEndInstanceRunning = true;
		}

		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure","false");  
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory","true");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention"); 
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition","0");
		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
		configHashTable.put("showAds","true");

		new VservManager(vservMidlet, configHashTable).showAtEnd();
	}

	//Called by the file browser when the user selects a folder
	public void direcotrySelected(String path)
	{
		// Only browsing started for the default folder changes it; a plain folder pick goes
		// straight on.
		if (browsingForFolder)
		{
			//Set the default folder path
			defaultFolder = path;
		}
		
		if (askingFilename)
		{
			//Show the filename box
			showFilenameBox();
		}
		else
		{
			//Show the menu
			showMenu();
		}
	}

	//Called when a Transfer's status changed, to update some menu items' state
	public void itemStateChanged(Download d)
	{
		if (d != null)
		{
			//Set the text of the "pause" item
			pauseItem.setText(d.isRunning() ? "Pause" : "Resume");
		}

		if (d == null)
		{
			//No transfer selected. Disable some items
			removeItem.setEnabled(false);
			retransferItem.setEnabled(false);
			pauseItem.setEnabled(false);
		}
		else
		{
			removeItem.setEnabled(true);
			retransferItem.setEnabled(true);
			pauseItem.setEnabled(true);

			// Selectable when a stopped download can resume with a range, or when it is running
			// and can be paused.
			pauseItem.setSelectable((d.isRangeSupported() && d.isStopped()) || pauseItem.getText().equals("Pause"));
		}
	}

	//Called at startup to load the downloads from the record store
	private void loadDownloads()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("downloads",true);
			int recordCount = rs.getNumRecords();
		
			// This reads IDs 1 to count and assumes they have no gaps. A missing ID throws, and
			// the remaining records are skipped.
			for (int i = 1;i <= recordCount;i++)
			{
				Download d = Download.restore(menuList, rs.getRecord(i)); //Read each record and restore the Download object
				menuList.addItem(d); //Add in the menu
			}
		
			rs.closeRecordStore();
		}
		catch (IOException ioe)
		{
			System.err.println("Notice:Unable to load downloads from record store");
		}
		catch (RecordStoreException rse)
		{
			System.err.println("Notice:Unable to load downloads from record store");
		}
	}

	//Called when the user selects an item in the menu
	public void menuItemClicked(MenuCanvas menu, MenuItem item)
	{
		if (item.equals(cancelItem)) //Cancel
		{
			showMenu(); //Show the main menu
		}
		else if (item.equals(exitItem)) //Exit
		{
			//Display a confrim message box, asking if the user wants to exit
			ConfirmMessages.showConfirm(display,menuList,0);
		}
		else if (item.equals(setFolderItem)) //Set default folder
		{
			try
			{
				//Show the browser for selecting the default folder
				browseFolder(true,false,defaultFolder);
			}
			catch (IOException ioe)
			{
				showError("An error occured while reading the list of files.");
			}
			catch (SecurityException se)
			{
				showError("Access on folder browsing was denied. Check the application permissions.");
			}
		}
		else if (item.equals(minimizeItem)) //Minimize
		{
			// Clearing the current screen asks the platform to move the MIDlet to the background.
			display.setCurrent(null); //Pause the MIDlet to hide it
		}
		else if (item.equals(removeItem)) //Remove selected transfer
		{
			//Show the confirm message box, asking if the user wants to remove the transfer
			ConfirmMessages.showConfirm(display,menuList,2);
		}
		else if (item.equals(aboutItem)) //About
		{
			//Show information about the MIDlet
			showError("Moblie Downloader v0.82 Sample Soft");
		}
		else if (item.equals(pauseItem)) //Pause of Resume selected transfer
		{
			try
			{
				// This needs a selected download; itemStateChanged disables this item when there
				// is none.
				if (selectedDownload.isRunning())
				{
					//Pause the transfer
					selectedDownload.setMarkerPosition(menuList.getItemPosition(selectedDownload));
					selectedDownload.stop();
				}
				else
				{
					menuList.alignItem(selectedDownload);
					//Resume the transfer
					selectedDownload.start();
				}
			}
			catch (IOException ioe)
			{
				System.err.println("Notice:Unable to pause/resume download");
			}
		}
		else if (item.equals(retransferItem)) //Retransfer
		{
			try
			{
				//Restart the transfer from the beginning
				selectedDownload.stop();
				selectedDownload.reset();
				selectedDownload.start();
			}
			catch (IOException ioe)
			{
				System.err.println("Notice:Unable to retransfer download");
			}
		}
		else if (item.equals(newFolderItem)) //New folder item
		{
			//Show the folder box
			display.setCurrent(folderBox);
		}
	}

	//Called when the main menu or the file browser menu is about to be shown
	public void menuOpening(MenuCanvas menu)
	{
		if (menu.equals(menuList)) //if main menu is about to be shown
		{
			//Set the selected transfer
			selectedDownload = menuList.getSelectedItem();
			itemStateChanged(selectedDownload);
		}
	}

	//Called when the user clicks some command in a messagebox.
	public void messageBoxClicked(MenuCanvas menu,int messageBoxID)
	{
		switch (messageBoxID)
		{
			case 0: //Default folder not set dialog; OK clicked
				try
				{
					//Show the folder browser to select default download folder
					browseFolder(true,true,null);
				}
				catch (IOException ioe)
				{
					showError("An error occured while reading the list of files.");
				}
				catch (SecurityException se)
				{
					showError("Access on folder browsing was denied. Check the application permissions.");
				}
				break;
		}
	}

	//Called when the user clicks "Yes" or "No" in a confirmation dialog to return answer
	public void messageBoxQuestionClicked(MenuCanvas menu,boolean result,int mesageBoxID)
	{
		switch (mesageBoxID)
		{
			case 0: //Confirm exit question
				if (result)
				{
					//Exit the MIDlet
					destroyApp(true);
				}
				break;
			case 1: //Use default folder question
				try
				{
					if (result)
					{
						if (defaultFolder == null)
						{
							//Default download folder not set
							//Ask the user if he wants to set the default folder
							DefaultFolderPrompt.showPrompt(display,menuList,0);
						}
						else
						{
							//Ask for filename
							showFilenameBox();
						}
					}
					else
					{
						//Ask for the download folder
						browseFolder(false,true,defaultFolder);
					}

					//Set the current state
					useDefaultFolder = result;
				}
				catch (IOException ioe)
				{
					showError("An error occured while reading the list of files.");
				}
				catch (SecurityException se)
				{
					showError("Access on folder browsing was denied. Check the application permissions.");
				}
				break;
			case 2: //Confirm remove transfer
				try
				{
					if (result)
					{
						//Remove the selected transfer
						menuList.removeSelected(false);
					}
				}
				catch (IOException ioe)
				{
					System.err.println("Unable to remove transfer");
				}
				break;
		}
	}

	/*Vserv Ad Util*/
	public void constructorMainApp() {
	}
	protected void pauseMainApp() {
	}
	protected void pauseApp()
	{
		// Pausing reaches the app only once startMainApp is set.
		if(!VservManager.startMainApp)
		{
			return;
		}
		
		pauseMainApp();
	}
	protected void startMainApp() {
		display = Display.getDisplay(this);
		splash = new LoadingCanvas();
		Icons.loadLogo();
		display.setCurrent(splash); //Show the loading canvas

		//Initialize icons and settings in the background
		Thread thread = new Thread(this);
		thread.start();
	}

	//The thread to initialize icons and settings while the LoadingCanvas is displayed
	public void run()
	{
		//Create the prompt messages
		invalidFilenameAlert = new Alert("Invalid filename", "The filename contains some illegal characters",null, AlertType.WARNING);
		invalidUrlAlert = new Alert("Invalid URL", "The URL contains some illegal characters",null, AlertType.WARNING);
		invalidFolderAlert = new Alert("Invalid folder name", "The folder name contains some illegal characters",null, AlertType.WARNING);

		//Create various dialogs, canvas and prompts
		menuList = new DownloadList(this);
		urlBox = new TextBox("Enter URL","http://",1024,TextField.ANY);
		filenameBox = new TextBox("Enter filename","default.txt",128,TextField.ANY);
		folderBox = new TextBox("Enter filename","",128,TextField.ANY);

		okCommand = new Command("OK",Command.OK,1);
		cancelCommand = new Command("Cancel",Command.CANCEL,2);

		browser = new FileBrowser(this);

		setFolderItem = new MenuItem("Set default folder");
		minimizeItem = new MenuItem("Minimize");
		exitItem = new MenuItem("Exit");
		cancelItem = new MenuItem("Cancel");
		pauseItem = new MenuItem("Pause");
		retransferItem = new MenuItem("Retransfer");
		removeItem  = new MenuItem("Remove");
		aboutItem = new MenuItem("About");
		newFolderItem = new MenuItem("New folder");

		// These stay disabled until itemStateChanged sees a selection.
		pauseItem.setEnabled(false);
		removeItem.setEnabled(false);
		retransferItem.setEnabled(false);
	
		urlBox.addCommand(okCommand);
		urlBox.addCommand(cancelCommand);
		urlBox.setCommandListener(this);
		
		filenameBox.addCommand(okCommand);
		filenameBox.addCommand(cancelCommand);
		filenameBox.setCommandListener(this);

		folderBox.addCommand(okCommand);
		folderBox.addCommand(cancelCommand);
		folderBox.setCommandListener(this);

		menuList.addMenuItem(exitItem);
		menuList.addMenuItem(minimizeItem);
		menuList.addSeparator();
		menuList.addMenuItem(aboutItem);
		menuList.addMenuItem(setFolderItem);
		menuList.addSeparator();
		menuList.addMenuItem(removeItem);
		menuList.addMenuItem(retransferItem);
		menuList.addMenuItem(pauseItem);

		browser.addMenuItem(cancelItem);
		browser.addMenuItem(newFolderItem);

		Icons.loadIcons(); //Load icons
		splash.setLoaded(true); //Hint splash canvas that we are done

		try
		{
			RecordStore rs = RecordStore.openRecordStore("settings",true);
			
			// Record 1 holds the default folder written by destroyApp.
			if (rs.getNumRecords() != 0)
			{
				defaultFolder = new String(rs.getRecord(1));
			}

			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.err.println("Notice:Unable to load settings from");
		}

		loadDownloads(); //Load downloads from record store
		loaded = true;

		try
		{
			// Keeps the splash visible for at least 2000 ms after loading.
			Thread.sleep(2000); //Let the user wath LoadingCanvas for some time
		}
		catch (Exception e)
		{
		}

		showMenu(); //Done. Show menu
	}

	//Called when the user resumes the MIDlet
	protected void startApp()
	{
		// Once the flag is set, the first startApp call runs the startMainApp setup; a resume
		// keeps the screens and downloads it made.
		if(VservManager.startMainApp)
		{
			if (display == null)
			{
				startMainApp();
			}
			return;
		}
		
		// Without the flag, the start screen is built at most once.
		if(isStartInstanceRunning)
		{
			return;
		}
		else
		{
			isStartInstanceRunning = true;
		}
        
		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure","false");  
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory","true");
		configHashTable.put("staticAdPosition","0");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention"); 
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds","true");

		new VservManager(this, configHashTable).showAtStart();
	}

	//Display the main menu
	private void showMenu()
	{
		// Clearing both flags stops a later direcotrySelected from acting on an abandoned flow.
		askingFilename = false;
		browsingForFolder = false;
		display.setCurrent(menuList);
	}

	//Display the filename box
	private void showFilenameBox()
	{
		display.setCurrent(filenameBox);
	}

	//Show the folder browser
	private void browseFolder(boolean forDefaultSelection,boolean nextIsFilenameBox,String startFolder) throws IOException
	{
		// (true,false) sets the default and returns to the menu. (true,true) sets it and then asks
		// for a filename. (false,true) asks for a filename in the browsed folder.
		browsingForFolder = forDefaultSelection;
		askingFilename = nextIsFilenameBox;
	
		if (startFolder != null)
		{
			browser.browseTo(startFolder);
		}
		else
		{
			// With no start folder the browser opens at the root "/".
			browser.browseTo("/");
		}

		display.setCurrent(browser);
	}

	//Display an error messagebox
	private void showError(String error)
	{
		// Only browsingForFolder is cleared; askingFilename stays as it was.
		browsingForFolder = false;
		menuList.showInfo(error);
		display.setCurrent(menuList);
	}

	//Called when a transfer is selected in the main menu. 
	public void selectedItemChanged(Download selected)
	{
	}
}
