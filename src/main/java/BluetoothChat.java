/*
 * Runs a Bluetooth peer-to-peer chat MIDlet: startApp shows a welcome form and makes the device
 * discoverable, OK opens the menu, and choosing Chat starts a background thread running run().
 * That loop connects to each known peer's service URL, sends a timestamp, the peer list and
 * pending messages as one UTF string, then reads the peer's reply in the same layout and hands it
 * to parseAndStoreMessage. Between rounds it refreshes the contact list and open chat, rescans
 * when the peer list is small or stale, saves state and waits. The inquiry and service-search
 * callbacks wake the scanning thread through inquiryLock and searchLock, and currentDeviceIndex
 * tells servicesDiscovered which device its records belong to. currentScreen records the screen
 * the loop should keep on display.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class BluetoothChat extends MIDlet implements Runnable, DiscoveryListener, CommandListener
{
	public DeviceList deviceList = null;
	public MessageStore messageStore;
	
	public static BluetoothChat instance;
	private Display display;

	/**
	 * Set by destroyApp and exit; run() tests it once per round, so the polling thread stops at
	 * the next loop test rather than at once.
	 */
	public boolean exiting = false;
	
	//bluetooth
	private boolean firstRun = true;
	private Command okCommand = new Command("OK", Command.OK, 1);
    private Form mainForm;	
    public Recommender recommender;
    public AppSender appSender;
	public LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	public String localDeviceName = "";
	public String localAddress = "";
	public String currentAddress; //address of the peer currently being contacted
	/**
	 * searchLock pairs each searchServices call in scanForDevices with the callback that ends it;
	 * inquiryLock does the same for startInquiry and inquiryCompleted.
	 */
	private Object searchLock = new Object();
	private Object inquiryLock = new Object();

	public static UUID chatServiceUuid = new UUID("2d26618601fb47c28d9f10b8ec200783", false);
	 
	/**
	 * Only service records carrying chatServiceUuid are reported to servicesDiscovered.
	 */
	private UUID[] searchUuids = {chatServiceUuid};
	/**
	 * Index into discoveredDevices of the device whose service search is running;
	 * servicesDiscovered reads it because its callback carries only a transaction ID.
	 */
	private int currentDeviceIndex;
	
	private StreamConnection connection;
	private DataOutputStream outputStream;
	private DataInputStream inputStream;
	private int[] attributeIds = {0x0000, 0x0001, 0x0002, 0x0003, 0x0004, 0x0008, 0x0100, 0x0101, 0x0102};
	private Vector discoveredDevices = new Vector();
 	public Vector pendingPeers = new Vector();
 	
 	//contact list
 	private static final Command listSelectCommand = new Command("OK", Command.OK, 1);
 	private static final Command backCommand = new Command("Back", Command.BACK, 2);
 	private List contactList = new List("BlueTalk: users", List.IMPLICIT);
 	/**
 	 * Addresses in the same order as the rows of contactList, so a selected row index maps
 	 * straight to a peer address.
 	 */
 	private Vector contactAddresses = new Vector();
 	/**
 	 * The screen run() puts back on the display after each round; navigation branches update it
 	 * before calling setCurrent.
 	 */
 	public Screen currentScreen = contactList;
 	private int selectedContactIndex = 0;
 	
 	//chat
 	private String chatPartnerName = "All";
 	/**
 	 * "0000" is the shared chat with everyone; refreshChat then lists only messages addressed to
 	 * "0000".
 	 */
 	private String chatPartnerMac = "0000";
 	private Form chatForm = new Form("Chat with "+chatPartnerName);
 	private static final Command sendCommand = new Command("Send", Command.OK, 1);
	private static final Command chatBackCommand = new Command("Back", Command.BACK, 2);
 	private TextField messageField = new TextField("", "", 500, 0);
 	/**
 	 * Scratch list of formatted lines, rebuilt on each refreshChat.
 	 */
 	private Vector chatLines = new Vector();
 	//menu
 	  
    public List menuList = new List("BlueTalk: menu", List.IMPLICIT);
	private static final Command menuSelectCommand = new Command("OK", Command.OK, 1);
 	private static final Command exitCommand = new Command("Exit", Command.BACK, 2);	

    private Form infoForm = new Form("");
	private static final Command infoBackCommand = new Command("Back", Command.BACK, 1);
	private Command sendBackCommand = new Command("Back", Command.BACK, 2);
	private Command sendPhoneCommand = new Command("Send", Command.OK, 1);
	private Form smsForm = null;
	private TextField phoneField = null;
	/**
	 * Last number typed, prefilled into the field the next time the recommend form opens.
	 */
	private String phoneNumber = "";
	private SmsSender smsSender = null;



	public BluetoothChat()
	{
		// Static handle for code outside this class; exit() clears it.
		instance = this;
		messageStore = new MessageStore();
	}
	

 	
	public void startApp()
	{
    display = Display.getDisplay(this);
    recommender = new Recommender();    
 	appSender = new AppSender(Display.getDisplay(this));

mainForm = new Form(getAppProperty("MIDlet-Name"));

Image logo = null;

try
{
	// If the image fails to load, logo stays null and the ImageItem is built with a null image.
	logo = Image.createImage("/t.png");
}
catch (IOException ex)
{
}

ImageItem logoItem = new ImageItem("", logo,Item.LAYOUT_CENTER, "");
StringItem welcome = new StringItem("", "\nWellcome!");
welcome.setLayout(Item.LAYOUT_CENTER);

mainForm.append(logoItem);
mainForm.append(welcome);
mainForm.addCommand(okCommand);
mainForm.setCommandListener(this);
display.setCurrent(mainForm);

deviceList = new DeviceList();
try
{
// If Bluetooth is unavailable the exception is swallowed, leaving localDevice and discoveryAgent
// null and both names empty.
localDevice = LocalDevice.getLocalDevice();

// General discoverable mode lets other phones' inquiries find this device.
localDevice.setDiscoverable(DiscoveryAgent.GIAC);
discoveryAgent = localDevice.getDiscoveryAgent();
localDeviceName=localDevice.getFriendlyName();
localAddress=localDevice.getBluetoothAddress();
// A device without a friendly name is shown by its address.
if (localDeviceName.equals(""))
	localDeviceName=localAddress;
}

catch (BluetoothStateException e)
{
}

	}
	
	public void pauseApp()
	{
		
	}

	public void destroyApp(boolean unconditional)
	{
		
		exiting = true;
	}
	
	private void exit()
	{
		exiting = true;
		// notifyDestroyed does not call destroyApp, so exiting is set here to stop the polling
		// thread as well.
		notifyDestroyed();
		BluetoothChat.instance = null;
	}
	
	public void run()
	{
		
		
		int count = 0;

		// Only the first thread to get here starts the discovery worker.
		if (firstRun)
		{
			firstRun = false;	
			DiscoveryWorker worker = new DiscoveryWorker();
			new Thread(worker).start();
    	}
    	

		while (!exiting)
		{

		// Each pass contacts every peer whose url is not "nourl", one at a time, on this thread.
		for (int i=0; i<deviceList.peers.size(); i++)
		{
			if (!deviceList.get(i).url.equals("nourl"))
			{
			// currentAddress names the peer being contacted until the exchange ends and it is
			// reset to "".
			currentAddress = deviceList.get(i).address;
			
				String url = deviceList.get(i).url;
				String peerAddress=deviceList.get(i).address;
				
				boolean connected = false;

					try
					{
						// A failed open only skips this peer for this round.
						connection = (StreamConnection)Connector.open(url);
						connected = true;
					}
					catch (Exception e)
					{
						connected = false;
					}

				if (connected)
				{
				try
				{
					outputStream = connection.openDataOutputStream();
					// Request layout: sender clock in ms, the device list as text, and either this
					// peer's outgoing messages or "nomessage", joined by %separator%;
					// parseAndStoreMessage reads replies in the same three-field layout.
					StringBuffer buffer = new StringBuffer("");
					buffer.append(new Date().getTime()).append("%separator%");
					buffer.append(deviceList.toString()).append("%separator%");
					if (messageStore.outgoingCount(peerAddress) == 0)
						buffer.append("nomessage");
					else
						buffer.append(messageStore.outgoingMessages(peerAddress));
					outputStream.writeUTF(buffer.toString());
					outputStream.flush();
				}
				catch (Exception e)
				{
				}
				try
				{
					// The output side is closed before the reply is read; each step has its own
					// catch so one failure does not stop the later closes.
					outputStream.close();
				}
				catch (Exception closee)
				{
				}
				try
				{
					inputStream = connection.openDataInputStream();
					// markSent is reached only if the reply was read and parsed without an
					// exception, so a failed exchange never marks this peer's messages as sent.
					parseAndStoreMessage(inputStream.readUTF(), peerAddress, true);
					messageStore.markSent(peerAddress);
				}
				catch (Exception ex)
				{
				}
				try
				{
					inputStream.close();
				}
				catch (Exception closee)
				{
				}
				try
				{
					connection.close();
				}
				catch (Exception closee)
				{
				}
				}

				currentAddress = "";
			
			}	
		}
		
		//manage gui
		//(a screen that is made current again is hidden by MicroEmulator after it is shown, and a Form so hidden dies at its next key)
		refreshContactList();
		// The open chat is rebuilt only when its partner has unread messages, so an idle chat is
		// not rebuilt every round.
		if (currentScreen == chatForm && messageStore.unreadCount(chatPartnerMac) > 0)
		{
			refreshChat();
			if (display.getCurrent() != currentScreen)
				display.setCurrent(currentScreen);
		}
		if (currentScreen != chatForm && display.getCurrent() != currentScreen)
			display.setCurrent(currentScreen);
		//manage gui end
		if ((count++ > 40) || deviceList.peers.size() <= 1)
		{
			//the old list expired. repeat scanning
			scanForDevices();
			try
			{
				// Pauses 30 s after a scan, on top of the 15 s wait below.
				Thread.sleep(30000);
			}
			catch (Exception e)
			{
				// Intentionally left empty.
			}
			count = 0;
		}

		// State is saved once per round, after the exchanges and any rescan.
		messageStore.save();
		deviceList.save();
		//sleep

		long startTime = new Date().getTime();
		int timePassed = 0;
		// Polls the clock every 500 ms until 15 s have passed, so a round lasts about 15 s plus
		// the time the exchanges take.
		while (timePassed < 15000)
		{
			timePassed = (int)new Date().getTime() - (int)startTime;
			
			try
			{
				Thread.sleep(500);
			}
			catch (Exception e)
			{
				// Intentionally left empty.
			}
		}
		
		}
	}

     /**
      * Reads a whole classpath resource into a byte array trimmed to its length, or returns null
      * on an I/O error.
      */
     public final byte[] readResource(String resource){
	DataInputStream dais;
	dais = new DataInputStream(getClass().getResourceAsStream(resource));

	int len     = 0;
	int size    = 1024;
	int bufSize = 1024;
	byte[] buf;
	buf = new byte[bufSize];
	
	try {
	    while(true){
		// Before each read the buffer is grown so that buf.length equals len + size, leaving room
		// for a full 1024-byte read.
		if(buf.length < len + size){	// Increase buffer size
		    byte[] newBuf = new byte[len + size];
		    System.arraycopy(buf, 0, newBuf, 0, buf.length);
		    buf = newBuf;
		}
		int readLen = dais.read(buf, len, size);
		if(readLen > 0){
		    len += readLen;
		} else {
		    if (readLen < 0)	// end of stream
			readLen = 0;
		    // Trims to the bytes read, since buf.length - size is len; a 1500-byte resource read
		    // as 1024 then 476 bytes grows buf to 2048 then 2524, the next read returns -1, and
		    // 2524 - 1024 + 0 = 1500 bytes are kept. A read of 0 also ends the loop.
		    byte[] newBuf = new byte[buf.length - size + readLen];
		    System.arraycopy(buf, 0, newBuf, 0, newBuf.length);
		    buf = newBuf;
		    break;
		}
	    }
	} catch (IOException e) {
	    return null;
	} finally {
	    try {
		dais.close();
	    } catch (IOException e) {
	    }
	}
	
	return buf;
    }
    
 private void scanForDevices()
	{
		// Cleared first so currentDeviceIndex values refer only to this scan's devices.
		discoveredDevices.removeAllElements();

		// The lock is taken before startInquiry so inquiryCompleted cannot notify before wait()
		// begins; wait() releases the lock so the callback can enter.
		synchronized (inquiryLock)
		{
		try
		{
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (Exception e)
		{
			return; //Bluetooth is off, or the inquiry could not start
		}

		try
		{
			inquiryLock.wait();
		}
		catch(InterruptedException ie)
		{
			// Intentionally left empty.
		}
		}

		// Devices come from the discovery agent's cache once the inquiry has completed.
		RemoteDevice[] devices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);

		if (devices != null)
		{
			int length = devices.length;

			for (int i = 0; i < length; ++i)
			{
				discoveredDevices.addElement(devices[i]);
			}
		}
		

		int deviceCount = discoveredDevices.size();

		if (deviceCount != 0)
		{
			for (int i = 0; i < deviceCount; ++i)
			{
				RemoteDevice remoteDevice = (RemoteDevice)discoveredDevices.elementAt(i);

				try
				{
					currentDeviceIndex = i;

					// One search at a time: the thread waits until serviceSearchCompleted, or
					// servicesDiscovered after a failed add, notifies searchLock.
					synchronized (searchLock)
					{
						discoveryAgent.searchServices(attributeIds, searchUuids, remoteDevice, this);
						searchLock.wait();
					}
				}
				catch (Exception e)
				{
					// wake up whoever is waiting on the search lock
					synchronized (searchLock)
					{
						searchLock.notify();
					}
				}
			}
		}
	}

	/**
	 * Left empty because scanForDevices reads found devices from the cache instead.
	 */
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{
	}

	public void inquiryCompleted(int discType)
	{
        synchronized (inquiryLock)
        {
            // Wakes scanForDevices, which waits on inquiryLock after starting the inquiry.
            inquiryLock.notify();
        }
        
	}

	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecord)
	{
		// The records are tied to a device only through currentDeviceIndex, set by scanForDevices
		// before each search.
		int i=currentDeviceIndex;
		PeerInfo deviceInfo = new PeerInfo();
				
		
		try
		{
		deviceInfo.address = ((RemoteDevice)discoveredDevices.elementAt(i)).getBluetoothAddress();
		}
		catch (Exception er)
		{
			// Without an address the records are dropped.
			return;
		}
		
		try
		{
			// false lets the stack return a name it already knows instead of asking the device
			// again; on failure the address serves as name.
			deviceInfo.name = ((RemoteDevice)discoveredDevices.elementAt(i)).getFriendlyName(false);
		}
		catch (Exception er)
		{
			deviceInfo.name = deviceInfo.address;
		}
		
		deviceInfo.time = new Date().getTime();

		// Only the first record is used; its URL opens without authentication or encryption, and
		// false means this side need not be master.
		deviceInfo.url = serviceRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		try
		{
			// If the add throws, searchLock is notified so the waiting scan can go on.
			deviceList.add(deviceInfo);
		}
		catch (Exception add_err)
		{
		    synchronized (searchLock)
		    {
		        searchLock.notify();
		    }
			return;
		}
	}

	public void serviceSearchCompleted(int transID, int respCode)
	{
        synchronized (searchLock)
        {
            searchLock.notify();
        }
	}


	//message parsing and storing
	public final void parseAndStoreMessage(String incomingText, String peerAddress, boolean markDelivered)
	{
		long dTime = 0;	
		int pos = 0;
		// incomingText holds three fields split by %separator%: peer clock in ms, peer list,
		// messages; if the first separator is missing, substring throws and the exception leaves
		// this method.
		int newPos = incomingText.indexOf("%separator%", pos);
		String peerTime = incomingText.substring(pos, newPos);
		
		try
		{
			// dTime is local clock minus peer clock, the offset passed on to updateName and store;
			// local 1000500 and peer 1000000 give 500, and an unparsable time leaves it 0.
			dTime = (new Date().getTime()) - Long.parseLong(peerTime);
		}
		catch(Exception ed)
		{
		}

		try
		{
			pos = newPos;
			pos+=11; //separator length
			newPos = incomingText.indexOf("%separator%", pos);
			String peers = incomingText.substring(pos, newPos);
			deviceList.updateName(peers, dTime);
		}	
		catch(Exception ed)
		{
		}

		try
		{
			pos = newPos;
			pos+=11; //separator length
			// The message field runs to the end of the text, so it may itself contain the
			// separator.
			newPos = incomingText.length();
			String messages = incomingText.substring(pos, newPos);
			messageStore.store(messages, peerAddress, dTime, markDelivered);
		}	
		catch(Exception ed)
		{
		}
	}

	
	//contact list
	public final synchronized void refreshContactList()
	{
		
		// With exactly one entry the list shows "Searching...", added only while the list is
		// empty; rows are rebuilt only for other counts.
		if (deviceList.peers.size() == 1) 
		{
			if (contactList.size() == 0)
				contactList.append("Searching...", null);
			}
		else
		{
		// The selection is remembered across the rebuild; an empty list gives -1.
		selectedContactIndex = contactList.getSelectedIndex();
                contactList.deleteAll();
            Vector addresses = new Vector();
            if (deviceList.peers.size() != 0)
            {
                for (int i = 0; i < deviceList.peers.size(); i++)
                {
                    addresses.addElement(deviceList.get(i).address);
                }
            }
            else
            {
                addresses = null;
            }
            // Kept in row order so listSelectCommand maps the chosen index to an address.
            contactAddresses = addresses;
        int unread;
            
            if (contactAddresses != null)
            {
		
                
                for (int i = 0; i < contactAddresses.size(); i++)
                {
                	
                    String mac = contactAddresses.elementAt(i).toString();
                    
                    if ((unread = messageStore.unreadCount(mac)) == 0 )
                    {
                    	contactList.append(deviceList.displayName(mac), null); 
                    }
                    else
                    {
                    	// A peer with 3 unread messages shows as "Name (3)".
                    	contactList.append(deviceList.displayName(mac)+" ("+unread+")", null); 
                    }
                }
            }
            try
            {
			contactList.setSelectedIndex(selectedContactIndex, true); 
            }
            catch (IndexOutOfBoundsException ie)
            {
            	selectedContactIndex = 0;
                contactList.setSelectedIndex(selectedContactIndex, true); 
            }
            contactList.setSelectCommand(listSelectCommand);
		}
		contactList.addCommand(backCommand);
		contactList.setCommandListener(this);
	}
	
	//chat
	public final void refreshChat()
	{
		chatForm.setTitle("Chat with "+chatPartnerName);

		chatLines.removeAllElements();
			
		//the text field stays: MicroEmulator's Form gives no focus again to an item put back in it
		while (chatForm.size() > 1)
			chatForm.delete(1);
			
		messageField.setInitialInputMode("UCB_CYRILLIC");

		// Only on the first call is the form empty; later calls keep item 0, the text field.
		if (chatForm.size() == 0)
			chatForm.append(messageField);
		
		String chatString;
		
		for (int i=0; i < messageStore.messages.size(); i++)
        {
        	ChatMessage msg = messageStore.get(i);
			// For the shared chat only messages addressed to "0000" are listed; otherwise messages
			// in both directions between this device and the partner are, with local ones labelled
			// by localDeviceName.
			if (chatPartnerMac.equals("0000"))
			{
				if (msg.recipient.equals("0000"))
				{
				chatString = formatTime(msg.time)+" "+deviceList.displayName(msg.sender)+" : "+msg.text+"\n";
				chatLines.addElement(chatString);
				msg.shown = true;
			 	}
			}
			else
			{
				if (msg.recipient.equals(localAddress) && msg.sender.equals(chatPartnerMac))
				{
				chatString = formatTime(msg.time)+" "+deviceList.displayName(msg.sender)+" : "+msg.text+"\n";
				chatLines.addElement(chatString);
				msg.shown = true;
			 	}
			 	
			 	if (msg.sender.equals(localAddress) && msg.recipient.equals(chatPartnerMac))
			 	{
				chatString = formatTime(msg.time)+" "+localDeviceName+" : "+msg.text+"\n";
				chatLines.addElement(chatString);
				msg.shown = true;
			 	}
			}
	 	}

		// newest lines first
		for (int i = chatLines.size()-1; i >=0; i--)
		{
			// Lines go in after the text field in reverse store order, so the last stored message
			// sits right below the field.
			chatForm.append(chatLines.elementAt(i).toString());
		}
            chatForm.addCommand(sendCommand);
			chatForm.addCommand(chatBackCommand);
			chatForm.setCommandListener(this);
	}


	
	//user actions over the app
    public void commandAction(Command c, Displayable s)
    {

			    	// Welcome OK fills the menu, whose row order must match the switch on
			    	// menuSelectCommand.
			    	if (c == okCommand)
    	{
			menuList.append("Chat", null); 
			menuList.append("http://bluetalk.example", null);
			menuList.append("Send application", null);
			menuList.append("Recommend", null);
			menuList.append("Help", null);
			menuList.append("About", null);

			menuList.setSelectCommand(menuSelectCommand);
			menuList.addCommand(exitCommand);
			menuList.setCommandListener(this);
			currentScreen = menuList;
    		display.setCurrent(menuList);
    	}				

			if (c == infoBackCommand)
			{
				currentScreen = menuList;
				display.setCurrent(currentScreen);
			}

			if (c == exitCommand)
			{
			        exit();
			}

			if (c == menuSelectCommand)
			{
				switch(menuList.getSelectedIndex())
				{
					case 0:
						refreshContactList();
						currentScreen = contactList;
						display.setCurrent(currentScreen);
						// firstRun is cleared only inside run(), so the polling thread starts on
						// the first entry to the contact list.
						if (firstRun)
						{
							new Thread(this).start();
						}
						break;
					case 1:
				   		// The failure text is prepared before openBrowser, which shows infoForm
				   		// only if the request is refused or fails.
				   		infoForm = new Form("");
						infoForm.append("Could not open the browser.");
						infoForm.addCommand(infoBackCommand);
						infoForm.setCommandListener(this);
						openBrowser();
						break;
					case 2:
			   			currentScreen = appSender.screen;
				   		appSender.show();
						display.setCurrent(currentScreen);
						break;
					case 3:
				   			smsForm = new Form("Send");
				   			smsForm.append(new StringItem("", "Free bluetooth chat - http://bluetalk.example"));
							// Up to 13 characters, prefilled with the number last sent to.
							phoneField = new TextField("Enter phone number", phoneNumber, 13, TextField.PHONENUMBER);
							smsForm.append(phoneField);
							smsForm.addCommand(sendBackCommand);
							smsForm.addCommand(sendPhoneCommand);
							smsForm.setCommandListener(this);
				   			currentScreen = smsForm;
				    		display.setCurrent(currentScreen);
							break;
					case 4:
						infoForm = new Form("Help");
						infoForm.append("For help mail to info@bluetalk.example");
						infoForm.addCommand(infoBackCommand);
						infoForm.setCommandListener(this);
						currentScreen = infoForm;
						display.setCurrent(currentScreen);
						break;
					case 5:
						infoForm = new Form("About");
						infoForm.append("Free bluetooth chat.");
						infoForm.addCommand(infoBackCommand);
						infoForm.setCommandListener(this);
						currentScreen = infoForm;
						display.setCurrent(currentScreen);
						break;

					case 6:
						recommender.show();
						break;
				}
			}

		if (c == sendPhoneCommand)
		{
			// Kept so the form is prefilled next time.
			phoneNumber = phoneField.getString();

		smsSender = createSmsSender();
		smsSender.send(phoneNumber, "Free bluetooth chat - http://bluetalk.example");
		currentScreen = menuList;
		display.setCurrent(currentScreen);
		}

		if (c == sendBackCommand)
		{
			currentScreen = menuList;
			display.setCurrent(currentScreen);
		}
		

			//contact
			
			if (c == listSelectCommand)
			{
				int i = contactList.getSelectedIndex();

				chatPartnerMac = contactAddresses.elementAt(i).toString();
				chatPartnerName = deviceList.displayName(chatPartnerMac);
				refreshChat();
				currentScreen = chatForm;
				display.setCurrent(currentScreen);
			}
			if (c == backCommand)
			{
				currentScreen = menuList;
				display.setCurrent(currentScreen);
			}
			if (c == chatBackCommand)
			{
				chatLines.removeAllElements();
				refreshContactList();
				currentScreen = contactList;
				display.setCurrent(currentScreen);
			}

			if (c == sendCommand)
			{
				String text = messageField.getString();
				
				// Empty input sends nothing.
				if (!text.equals(""))
				{
					ChatMessage message;
					message = new ChatMessage();
					message.sender = localAddress;
					message.recipient = chatPartnerMac;
					message.text = text;
					// The message is only stored here; run() reads each peer's outgoing messages
					// from messageStore on its next round.
					message.time = new Date().getTime();
					
					messageStore.store(message, "", false);
					messageField.setString("");
					refreshChat();
					// No setCurrent here because the chat form is already showing.
					currentScreen = chatForm;
				}
			}
	}
	
								
    // picks the SMS implementation matching the APIs available on the handset
    private static SmsSender createSmsSender()
    {	
                        // Each block first checks that a platform messaging class exists, then
                        // loads the class named after it and casts it to SmsSender; any exception
                        // moves on to the next block, and a plain SmsSender is the fallback.
                        try
        {
            Class.forName("javax.wireless.messaging.MessageConnection");
            Class cls = Class.forName("n");
            return (SmsSender)cls.newInstance();
        }
		catch(Exception e1)
		{
		}
    
				try {
            Class.forName("com.samsung.util.SMS");
            Class cls = Class.forName("q");
            return (SmsSender)cls.newInstance();
        	}

				catch(Exception e2)
        	{
        	}
        	
        	try {
            Class.forName("com.siemens.mp.gsm.SMS");
            Class cls = Class.forName("j");
            return (SmsSender)cls.newInstance();
        	}
        	
            catch(Exception e3)
        	{
        	}
				
                return new SmsSender(); 
    }

	private static String formatTime(long time)
	{
		// Whole seconds into the UTC day: 45296000 ms gives 45296 s, hour 12, minute 34.
		int	seconds = ((int)(time % (24*60*60*1000)))/1000;
		int hour = seconds / (60*60);
		int min = (seconds % (60*60) )/60;

		if (min > 9)
		{
			// Adds a fixed two hours, wrapping past midnight, so hour 12 shows as 14 and hour 23
			// as 1; minutes under 10 get a leading zero, so 12:05 prints "14:05".
			return Integer.toString((hour+2)%24)+":"+min;
		}
		else
		{
			return Integer.toString((hour+2)%24)+":0"+min;
		}
	}	

private void openBrowser()
{
	try
	{
		// platformRequest returns true when the request can be handled only after the MIDlet
		// exits.
		if (platformRequest("http://bluetalk.example"))
		{
			// the platform needs the MIDlet to exit before handling the request
			exit();
		}
		else
		{
			// A refused request shows the failure text prepared by the menu.
			currentScreen = infoForm;
			display.setCurrent(currentScreen);
		}
	}
	catch (ConnectionNotFoundException cnfe)
	{
		currentScreen = infoForm;
		display.setCurrent(currentScreen);
	}
}
	
}
