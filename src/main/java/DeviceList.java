/*
 * Keeps the list of known peers and persists it under "devices" in the record store. Entry 0 is a
 * fixed entry named All with address 0000, the recipient that MessageStore treats as every phone.
 * Peers come in from the saved record at construction, from add(), and from updateName(), which
 * parses the device list another phone sends. toString() builds that same list for sending, with
 * this phone itself in place of entry 0. The static append() and fields() write and read the
 * length-prefixed records that MessageStore also uses for messages.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class DeviceList
{
	public Vector peers = new Vector();
	private BluetoothChat chat = BluetoothChat.instance;

	public DeviceList()
	{
		try
		{
			DataInputStream in = MessageStore.readRecord("devices");
			// The record holds a count, then name, address, time and url for each peer, in the
			// order save() writes them and the PeerInfo constructor takes them.
			for (int count = in.readInt(); count > 0; count--)
			{
				peers.addElement(new PeerInfo(in.readUTF(), in.readUTF(), in.readLong(), in.readUTF()));
			}
		}
		catch (Exception e)
		{
			// nothing saved yet
		}
		// A missing or empty record leaves peers empty, so All is put at index 0; a saved list
		// keeps All first because save() writes it too.
		if (peers.size() == 0)
		{
			peers.addElement(new PeerInfo("All", "0000", 0, "nourl"));
		}
	}

	public PeerInfo get(int i)
	{
		return (PeerInfo)peers.elementAt(i);
	}

	private PeerInfo find(String address)
	{
		for (int i = 0; i < peers.size(); i++)
		{
			if (get(i).address.equals(address))
			{
				return get(i);
			}
		}
		return null;
	}

	public synchronized void add(PeerInfo info)
	{
		// A known address keeps its entry and its place and only takes the new name, time and url,
		// so add() never makes duplicates.
		PeerInfo known = find(info.address);
		if (known == null)
		{
			peers.addElement(info);
		}
		else
		{
			known.name = info.name;
			known.time = info.time;
			known.url = info.url;
		}
	}

	public String displayName(String address)
	{
		if (address.equals(chat.localAddress))
		{
			return chat.localDeviceName;
		}
		PeerInfo known = find(address);
		// An unknown address is shown as the raw address.
		return known == null ? address : known.name;
	}

	//this phone and its peers, each as "address,time,name length,name"
	public synchronized String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// This phone's record carries the current clock; peers from index 1 keep their stored
		// time. Example: address A1, time 500 and name Bo give A1,500,2,Bo.
		append(buffer, chat.localAddress + "," + new Date().getTime(), chat.localDeviceName);
		for (int i = 1; i < peers.size(); i++)
		{
			append(buffer, get(i).address + "," + get(i).time, get(i).name);
		}
		return buffer.toString();
	}

	public synchronized void updateName(String list, long dTime)
	{
		int[] pos = {0};
		while (pos[0] < list.length())
		{
			// Known peers take only the new name; a new one gets its time plus dTime and url
			// nourl; this phone's own record is skipped, so it never lists itself.
			String[] device = fields(list, pos, 3);
			PeerInfo known = find(device[0]);
			if (known != null)
			{
				known.name = device[2];
			}
			else if (!device[0].equals(chat.localAddress))
			{
				peers.addElement(new PeerInfo(device[2], device[0], Long.parseLong(device[1]) + dTime, "nourl"));
			}
		}
	}

	public synchronized void save()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(peers.size());
			for (int i = 0; i < peers.size(); i++)
			{
				out.writeUTF(get(i).name);
				out.writeUTF(get(i).address);
				out.writeLong(get(i).time);
				out.writeUTF(get(i).url);
			}
		}
		catch (IOException e)
		{
		}
		MessageStore.writeRecord("devices", bytes.toByteArray());
	}

	//a record of the wire: fields ended by ',', the last one's length and ',', then the last one, which may hold any character
	static void append(StringBuffer buffer, String fields, String last)
	{
		buffer.append(fields).append(',').append(last.length()).append(',').append(last);
	}

	//reads the record at pos[0] and moves pos[0] past it
	static String[] fields(String text, int[] pos, int count)
	{
		String[] field = new String[count];
		for (int i = 0; i < count; i++)
		{
			int end = text.indexOf(',', pos[0]);
			field[i] = text.substring(pos[0], end);
			pos[0] = end + 1;
		}
		// Example: on A1,500,2,Bo with count 3 the loop reads A1, 500 and 2 and leaves pos[0] at
		// 9; the last field becomes the 2 characters Bo and pos[0] ends at 11. The length lets a
		// name or text hold commas.
		int end = pos[0] + Integer.parseInt(field[count - 1]);
		field[count - 1] = text.substring(pos[0], end);
		pos[0] = end;
		return field;
	}
}
