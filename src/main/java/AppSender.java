/*
 * Lets the user pick a nearby phone and push this suite's own jar to it over OBEX Object Push.
 * show() clears the list and starts a device inquiry. Each deviceDiscovered callback appends a
 * name to the on-screen list and the device to the devices vector in the same order, so a list
 * index picks its device. Selecting an entry starts run() on a new thread: it searches that device
 * for the push service, blocks until serviceSearchCompleted wakes it, opens the URL that
 * servicesDiscovered stored and puts the jar. Back, and the end of run(), both return to the
 * chat's menu.
 */
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

//sends the application, the copy of the suite's jar inside itself, to a phone nearby by OBEX Object Push
public class AppSender implements CommandListener, DiscoveryListener, Runnable
{
	/**
	 * Used both as the resource to read and as the NAME header, so the receiver saves the file
	 * under this name.
	 */
	private static final String JAR = "BluetoothChat.jar";
	public List screen = new List("BlueTalk: send to", List.IMPLICIT);
	private Display display;
	private DiscoveryAgent agent;
	private Vector devices = new Vector();
	/**
	 * Written by servicesDiscovered on the discovery thread and read by run() after the wait.
	 */
	private String url;

	public AppSender(Display display)
	{
		this.display = display;
		screen.addCommand(new Command("Back", Command.BACK, 2));
		screen.setCommandListener(this);
	}

	public void show()
	{
		// Both are cleared together so list indexes still match devices on a second visit.
		screen.deleteAll();
		devices.removeAllElements();
		try
		{
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// GIAC finds devices in general discoverable mode; each result arrives through
			// deviceDiscovered.
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (Exception e)
		{
			//the chat's own scan may be running: list the phones already known
			try
			{
				// CACHED gives devices the stack found before; each goes through deviceDiscovered
				// with a null class, which that method never reads.
				RemoteDevice[] known = agent.retrieveDevices(DiscoveryAgent.CACHED);
				for (int i = 0; i < known.length; i++)
				{
					deviceDiscovered(known[i], null);
				}
			}
			catch (Exception none)
			{
			}
		}
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == List.SELECT_COMMAND)
		{
			// A new thread, because run() blocks on the service search and the transfer.
			new Thread(this).start();
		}
		else
		{
			BluetoothChat.instance.currentScreen = BluetoothChat.instance.menuList;
			display.setCurrent(BluetoothChat.instance.menuList);
		}
	}

	//sends the application to the phone chosen, then says how it went
	public void run()
	{
		BluetoothChat chat = BluetoothChat.instance;
		// Stays the failure text unless the receiver answers OK; any exception skips the success
		// line.
		String result = "Could not send the application.";
		try
		{
			byte[] data = chat.readResource("/" + JAR);
			// Reset so that a search finding no record cannot reuse an earlier send's URL.
			url = null;
			synchronized (this)
			{
				// searchServices runs while holding the monitor and serviceSearchCompleted is
				// synchronized, so its notify cannot come before wait() releases the monitor and
				// the wake-up is not lost.
				agent.searchServices(null, new UUID[] {new UUID(0x1105)}, (RemoteDevice)devices.elementAt(screen.getSelectedIndex()), this);
				wait();
			}
			// If no record was found url is still null, the open fails and the catch keeps the
			// failure text; the test sees this for a phone without the push service.
			ClientSession session = (ClientSession)Connector.open(url);
			session.connect(null);
			HeaderSet headers = session.createHeaderSet();
			headers.setHeader(HeaderSet.NAME, JAR);
			headers.setHeader(HeaderSet.TYPE, "application/java-archive");
			Operation put = session.put(headers);
			OutputStream out = put.openOutputStream();
			out.write(data);
			out.close();
			if (put.getResponseCode() == ResponseCodes.OBEX_HTTP_OK)
			{
				result = "The application was sent.";
			}
			put.close();
			session.disconnect(null);
			session.close();
		}
		catch (Exception e)
		{
		}
		chat.currentScreen = chat.menuList;
		// The Alert shows the result, then the display moves on to menuList.
		display.setCurrent(new Alert("Send application", result, null, AlertType.INFO), chat.menuList);
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
	{
		// The address is the fallback when the friendly name is empty or cannot be read; false
		// lets the stack give a name it already holds.
		String name = device.getBluetoothAddress();
		try
		{
			String friendlyName = device.getFriendlyName(false);
			if (friendlyName.length() > 0)
			{
				name = friendlyName;
			}
		}
		catch (Exception e)
		{
		}
		devices.addElement(device);
		screen.append(name, null);
	}

	public void inquiryCompleted(int discType)
	{
	}

	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecord)
	{
		// Only the first record is used; the URL asks for no authentication or encryption, and
		// false means this side need not be master.
		url = serviceRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	public synchronized void serviceSearchCompleted(int transID, int respCode)
	{
		notify();
	}
}
