//Stand-in for the WMA (JSR-120) API, which no registry serves: a message, with none of its members that this program calls.
package javax.wireless.messaging;

public interface Message
{
}
