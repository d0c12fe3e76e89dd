//Stand-in for the SMS network behind WMA: MicroEmulator opens this class for "sms:" addresses. It prints each text message that it is given, with its number, where the network would carry it.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	private String number;

	public javax.microedition.io.Connection open(String name)
	{
		Connection connection = new Connection();
		connection.number = name.substring("sms://".length());
		return connection;
	}

	public Message newMessage(String type)
	{
		return new Text();
	}

	public void send(Message msg)
	{
		System.out.println("SMS to " + number + ": " + ((Text)msg).text);
	}

	public void close()
	{
	}

	static class Text implements TextMessage
	{
		String text;

		public void setPayloadText(String data)
		{
			text = data;
		}
	}
}
