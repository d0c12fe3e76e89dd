import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class n extends SmsSender
{
	public void send(String number, String text)
	{
		try
		{
			MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);
			TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			connection.close();
		}
		catch (Exception e)
		{
		}
	}
}
