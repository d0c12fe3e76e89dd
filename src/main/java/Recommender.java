/*
 * Shows a form with the invitation text and a Back command, and any command on it returns to the
 * chat's menu. setCurrent switches the display and chat.currentScreen together, so the chat's
 * record of the shown screen matches.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;

//shows the invitation that Recommend sends
public class Recommender implements CommandListener
{
	private Form form = new Form("Recommend");

	public Recommender()
	{
		form.append("Free bluetooth chat - http://bluetalk.example");
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(this);
	}

	public void show()
	{
		setCurrent(form);
	}

	public void commandAction(Command c, Displayable s)
	{
		setCurrent(BluetoothChat.instance.menuList);
	}

	private void setCurrent(Screen screen)
	{
		BluetoothChat.instance.currentScreen = screen;
		Display.getDisplay(BluetoothChat.instance).setCurrent(screen);
	}
}
