//Stand-in for Samsung's SMS API, which no registry serves: a short message, with the member that this program calls.
package com.samsung.util;

public class SM
{
	String destAddress;
	String data;

	public SM(String destAddress, String callbackAddress, String data)
	{
		this.destAddress = destAddress;
		this.data = data;
	}
}
