//Stand-in for Siemens' SMS API and the network behind it: prints each SMS that it is given, with its number, where the network would carry it.
package com.siemens.mp.gsm;

public class SMS
{
	public static int send(String number, String data)
	{
		System.out.println("SMS to " + number + ": " + data);
		return 1;
	}
}
