/*
 * Sends an SM of number and text, empty callback; failures ignored.
 */
import com.samsung.util.SM;
import com.samsung.util.SMS;

public class q extends SmsSender
{
	public void send(String number, String text)
	{
		try
		{
			SMS.send(new SM(number, "", text));
		}
		catch (Exception e)
		{
		}
	}
}
