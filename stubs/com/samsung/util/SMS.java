//Stand-in for Samsung's SMS API and the network behind it: prints each short message that it is given, with its number, where the network would carry it.
package com.samsung.util;

public class SMS
{
	public static void send(SM message)
	{
		System.out.println("SMS to " + message.destAddress + ": " + message.data);
	}
}
