/*
 * Runs the chat's server side: it registers a serial-port service under chatServiceUuid and serves
 * one caller at a time until chat.exiting is set. For each call it reads the caller's single UTF
 * string and hands it to parseAndStoreMessage. It then answers with its clock, the device list and
 * the messages waiting for that caller, and marks them delivered. A failing call is dropped and
 * the loop goes on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

//the answering side of the chat: takes the exchanges that the other phones' run() makes
public class DiscoveryWorker implements Runnable
{
	private BluetoothChat chat = BluetoothChat.instance;

	public void run()
	{
		StreamConnectionNotifier notifier;
		try
		{
			notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + BluetoothChat.chatServiceUuid + ";name=BlueTalk");
		}
		catch (IOException e)
		{
			// Without the service this thread ends and no phone can dial in.
			return;
		}
		while (!chat.exiting)
		{
			try
			{
				StreamConnection connection = notifier.acceptAndOpen();
				String caller = RemoteDevice.getRemoteDevice(connection).getBluetoothAddress();
				DataInputStream inputStream = connection.openDataInputStream();
				chat.parseAndStoreMessage(inputStream.readUTF(), caller, true);
				DataOutputStream outputStream = connection.openDataOutputStream();
				String messages = chat.messageStore.outgoingCount(caller) == 0 ? "nomessage" : chat.messageStore.outgoingMessages(caller);
				outputStream.writeUTF(new Date().getTime() + "%separator%" + chat.deviceList + "%separator%" + messages);
				outputStream.flush();
				// Marked only after the flush, so a reply that fails earlier leaves them waiting
				// for the next exchange.
				chat.messageStore.markSent(caller);
				outputStream.close();
				inputStream.close();
				connection.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
