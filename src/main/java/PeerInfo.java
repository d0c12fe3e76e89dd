/**
 * Plain record of one peer: display name, Bluetooth address, time in epoch milliseconds, and chat
 * service connection URL.
 */
public final class PeerInfo
{
    public String name;
    public String address;
    public long time; //miliseconds since 1970
 	public String url;
    PeerInfo()
    {        
    }    
    public PeerInfo(String dName, String dAddress, long dTime, String dUrl)
    {
    	name = dName;
    	address = dAddress;
    	time = dTime;
    	url = dUrl;
    }
}
