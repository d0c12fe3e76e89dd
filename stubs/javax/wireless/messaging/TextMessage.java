//Stand-in for the WMA (JSR-120) API, which no registry serves: a text message, with the member that this program calls.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	void setPayloadText(String data);
}
