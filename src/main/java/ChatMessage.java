public final class ChatMessage
{
	public String sender;
	public String recipient;
	public String text;
	public long time; //miliseconds since 1970
	public boolean shown;
	public String deliveredTo = ""; //addresses of the devices that have the message, each followed by ';'
}
