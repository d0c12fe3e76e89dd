//Stand-in for a receiving phone's inbox: an OBEX Object Push server on the emulated radio that saves each object that it receives
//into a folder (the first argument, else "inbox") and prints its name and size.
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class Inbox extends ServerRequestHandler
{
	private File folder;

	public static void main(String[] args) throws IOException
	{
		Inbox inbox = new Inbox();
		inbox.folder = new File(args.length > 0 ? args[0] : "inbox");
		inbox.folder.mkdirs();
		SessionNotifier notifier = (SessionNotifier)Connector.open("btgoep://localhost:0000110500001000800000805F9B34FB;name=Inbox");
		while (true)
		{
			notifier.acceptAndOpen(inbox);
		}
	}

	public int onPut(Operation op)
	{
		try
		{
			String name = new File((String)op.getReceivedHeaders().getHeader(HeaderSet.NAME)).getName();
			InputStream in = op.openInputStream();
			OutputStream out = new FileOutputStream(new File(folder, name));
			byte[] buffer = new byte[4096];
			int size = 0;
			for (int length; (length = in.read(buffer)) > 0; size += length)
			{
				out.write(buffer, 0, length);
			}
			out.close();
			in.close();
			System.out.println("Received " + name + ", " + size + " bytes");
			return ResponseCodes.OBEX_HTTP_OK;
		}
		catch (IOException e)
		{
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}
}
