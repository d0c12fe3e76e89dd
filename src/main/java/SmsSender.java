//sends an SMS through the handset's messaging API; a handset with none of the APIs that createSmsSender knows has nothing to send with
public class SmsSender
{
	public void send(String number, String text)
	{
	}
}
