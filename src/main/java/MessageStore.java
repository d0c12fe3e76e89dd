/*
 * Holds every chat message this phone knows and persists them under "messages" in the record
 * store. Incoming strings go through store(String...), which splits them into length-prefixed
 * records and passes each one to store(ChatMessage...), where a repeat merges into the message
 * already held. A message sent by this phone stays outgoing for a peer until that peer's address
 * is in its deliveredTo. outgoingCount and outgoingMessages select those messages, and markSent
 * adds the address so the next exchange does not send them again. writeRecord and readRecord keep
 * each store's bytes in one record, for DeviceList as well.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class MessageStore
{
	public Vector messages = new Vector();
	private BluetoothChat chat = BluetoothChat.instance;

	public MessageStore()
	{
		try
		{
			DataInputStream in = readRecord("messages");
			for (int count = in.readInt(); count > 0; count--)
			{
				ChatMessage msg = new ChatMessage();
				msg.sender = in.readUTF();
				msg.recipient = in.readUTF();
				msg.text = in.readUTF();
				msg.time = in.readLong();
				msg.shown = in.readBoolean();
				msg.deliveredTo = in.readUTF();
				messages.addElement(msg);
			}
		}
		catch (Exception e)
		{
			// nothing saved yet
		}
	}

	public ChatMessage get(int i)
	{
		return (ChatMessage)messages.elementAt(i);
	}

	//messages of a received string, each as "sender,recipient,time,text length,text"
	public synchronized void store(String text, String peerAddress, long dTime, boolean markDelivered)
	{
		int[] pos = {0};
		// nomessage is the reply that carries none. Otherwise each pass reads sender, recipient,
		// time, text length and text: A,B,1000,2,ok gives a message from A to B at 1000 plus dTime
		// with the text ok.
		while (!text.equals("nomessage") && pos[0] < text.length())
		{
			String[] field = DeviceList.fields(text, pos, 4);
			ChatMessage msg = new ChatMessage();
			msg.sender = field[0];
			msg.recipient = field[1];
			msg.time = Long.parseLong(field[2]) + dTime;
			msg.text = field[3];
			store(msg, peerAddress, markDelivered);
		}
	}

	public synchronized void store(ChatMessage msg, String peerAddress, boolean markDelivered)
	{
		ChatMessage known = null;
		// Stops at the first match, meaning the same sender, recipient and text with times at most
		// 5000 ms apart; held at 10000 and arriving at 13000 count as one message, and the held
		// one keeps its time.
		for (int i = 0; i < messages.size() && known == null; i++)
		{
			known = get(i);
			//a message that arrives again has its time moved by another dTime, a little later or earlier
			if (!known.sender.equals(msg.sender) || !known.recipient.equals(msg.recipient) || !known.text.equals(msg.text) || Math.abs(known.time - msg.time) > 5000)
			{
				known = null;
			}
		}
		if (known == null)
		{
			messages.addElement(msg);
			known = msg;
		}
		// The substring check adds a peer's address once, however often that peer sends the
		// message.
		if (markDelivered && known.deliveredTo.indexOf(peerAddress) < 0)
		{
			known.deliveredTo += peerAddress + ";";
		}
	}

	private boolean outgoing(ChatMessage msg, String address)
	{
		// Recipient 0000 makes a message outgoing to every peer, each tracked separately in
		// deliveredTo.
		return msg.sender.equals(chat.localAddress) && (msg.recipient.equals(address) || msg.recipient.equals("0000")) && msg.deliveredTo.indexOf(address) < 0;
	}

	public synchronized int outgoingCount(String address)
	{
		int count = 0;
		for (int i = 0; i < messages.size(); i++)
		{
			if (outgoing(get(i), address))
			{
				count++;
			}
		}
		return count;
	}

	public synchronized String outgoingMessages(String address)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < messages.size(); i++)
		{
			ChatMessage msg = get(i);
			if (outgoing(msg, address))
			{
				DeviceList.append(buffer, msg.sender + "," + msg.recipient + "," + msg.time, msg.text);
			}
		}
		return buffer.toString();
	}

	public synchronized void markSent(String address)
	{
		for (int i = 0; i < messages.size(); i++)
		{
			if (outgoing(get(i), address))
			{
				get(i).deliveredTo += address + ";";
			}
		}
	}

	public synchronized int unreadCount(String address)
	{
		int count = 0;
		for (int i = 0; i < messages.size(); i++)
		{
			ChatMessage msg = get(i);
			boolean toAll = msg.recipient.equals("0000");
			// For 0000 this counts unshown messages to All from anyone; for a peer address it
			// counts unshown messages from that peer to this phone.
			if (!msg.shown && (address.equals("0000") ? toAll : msg.sender.equals(address) && msg.recipient.equals(chat.localAddress)))
			{
				count++;
			}
		}
		return count;
	}

	public synchronized void save()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(messages.size());
			for (int i = 0; i < messages.size(); i++)
			{
				ChatMessage msg = get(i);
				out.writeUTF(msg.sender);
				out.writeUTF(msg.recipient);
				out.writeUTF(msg.text);
				out.writeLong(msg.time);
				out.writeBoolean(msg.shown);
				out.writeUTF(msg.deliveredTo);
			}
		}
		catch (IOException e)
		{
		}
		writeRecord("messages", bytes.toByteArray());
	}

	//each store of this program keeps its data in one record
	static void writeRecord(String name, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// A new store gets its first record, id 1; later writes replace record 1, so the store
			// keeps a single record.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	static DataInputStream readRecord(String name) throws Exception
	{
		// With create set, a missing store is made empty and getRecord(1) throws, which the
		// constructors take as nothing saved yet.
		RecordStore store = RecordStore.openRecordStore(name, true);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
