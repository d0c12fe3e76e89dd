/*
 * Passes number and text to the imported SMS class; errors are swallowed.
 */
import com.siemens.mp.gsm.SMS;

public class j extends SmsSender
{
	public void send(String number, String text)
	{
		try
		{
			SMS.send(number, text);
		}
		catch (Exception e)
		{
		}
	}
}
