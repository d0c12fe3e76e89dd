/*
 * Drives the MIDlet through its screens and over an emulated Bluetooth radio. The tests run in
 * name order and share state, so each one starts on the screen and with the data the previous one
 * left. start() boots the MIDlet headless, then puts an OBEX inbox and a peer chat server on
 * devices of their own. press and choose fire the chat's private Command fields by reflection, as
 * a user would. exchange() plays the peer dialling in, wire() and talk() build and carry the
 * strings both sides swap, and the dialled queue hands the peer's received strings back to the
 * test thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

//the MIDlet runs in this JVM as MicroEmulator runs it, on a device of the emulated radio; the inbox and the peer "Bert" are devices of their own
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothChatTest
{
	static BluetoothChat chat;
	/**
	 * Stack ids let a thread switch which emulated device it acts as.
	 */
	static Object midletStack;
	static Object peerStack;
	static String peer;
	static String inboxName;
	static File inbox;
	/**
	 * Filled by the peer's server thread and read by f with 90-second polls.
	 */
	static LinkedBlockingQueue<String> dialled = new LinkedBlockingQueue<String>();
	/**
	 * volatile because the test thread sets it while the server thread reads and clears it.
	 */
	static volatile boolean drop;

	@BeforeClass
	public static void start() throws Exception
	{
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		midletStack = BlueCoveImpl.getThreadBluetoothStackID();
		// The MIDlet's stack becomes the default, so threads Headless starts act as that device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(midletStack);
		// The system class loader lets the tests reach the same static BluetoothChat.instance that
		// the MIDlet sets.
		Headless.main(new String[] {"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "BluetoothChat"});
		// Ready once the instance exists, its device list is built and a screen is shown.
		await(() -> BluetoothChat.instance != null && BluetoothChat.instance.deviceList != null && Display.getDisplay(BluetoothChat.instance).getCurrent() != null);
		chat = BluetoothChat.instance;
		inbox = Files.createTempDirectory("inbox").toFile();
		device(() -> {
			// c finds the inbox in the send list by this friendly name.
			inboxName = LocalDevice.getLocalDevice().getFriendlyName();
			Inbox.main(new String[] {inbox.getPath()});
		});
		//Bert answers the exchanges that the MIDlet dials with a message "later", but drops the call at once when drop is set
		device(() -> {
			peerStack = BlueCoveImpl.getThreadBluetoothStackID();
			peer = LocalDevice.getLocalDevice().getBluetoothAddress();
			// The peer serves only the chat UUID, so the MIDlet finds it as a chat partner; c
			// relies on it having no push service.
			StreamConnectionNotifier notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + BluetoothChat.chatServiceUuid);
			while (true)
			{
				StreamConnection connection = notifier.acceptAndOpen();
				if (drop)
				{
					drop = false;
					connection.close();
					dialled.add("dropped");
					continue;
				}
				// The reply lists no devices and one message from the peer to the MIDlet, time
				// 1000, the 5-character text later; what the MIDlet sent goes to dialled.
				dialled.add(talk(connection, wire(System.currentTimeMillis(), "", peer + "," + chat.localAddress + ",1000,5,later")));
			}
		});
	}

	interface Device
	{
		void run() throws Exception;
	}

	//runs body on a device of its own on the radio
	static void device(Device body) throws Exception
	{
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try
			{
				body.run();
			}
			catch (Exception e)
			{
				// Checked exceptions are rethrown unchecked so the body can run inside a lambda
				// that cannot throw them.
				throw new RuntimeException(e);
			}
		});
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 100 ms up to 900 times, about 90 seconds, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 900 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void press(String command)
	{
		try
		{
			// The commands are private fields of BluetoothChat, fetched by name and fired with
			// currentScreen as the source, as the display would fire them.
			Field field = BluetoothChat.class.getDeclaredField(command);
			field.setAccessible(true);
			chat.commandAction((Command)field.get(chat), chat.currentScreen);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void choose(int index, String command)
	{
		((List)chat.currentScreen).setSelectedIndex(index, true);
		press(command);
	}

	//a screen's title and texts
	static String text(Screen screen)
	{
		// Example: an About form with one StringItem gives About| and then the item's text; other
		// items add an empty field after the bar.
		StringBuilder text = new StringBuilder(screen.getTitle());
		for (int i = 0; screen instanceof Form && i < ((Form)screen).size(); i++)
		{
			text.append('|').append(((Form)screen).get(i) instanceof StringItem ? ((StringItem)((Form)screen).get(i)).getText() : "");
		}
		for (int i = 0; screen instanceof List && i < ((List)screen).size(); i++)
		{
			text.append('|').append(((List)screen).getString(i));
		}
		return text.toString();
	}

	static String printed(Runnable action)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush keeps nothing held back when the old stream is put back.
		System.setOut(new PrintStream(bytes, true));
		action.run();
		System.setOut(out);
		return bytes.toString();
	}

	static String wire(long clock, String devices, String messages)
	{
		return clock + "%separator%" + devices + "%separator%" + messages;
	}

	//one exchange: each side writes its string and reads the other's
	static String talk(StreamConnection connection, String sent) throws Exception
	{
		// Writing before reading fits DiscoveryWorker, which reads first.
		DataOutputStream out = connection.openDataOutputStream();
		out.writeUTF(sent);
		DataInputStream in = connection.openDataInputStream();
		String received = in.readUTF();
		in.close();
		out.close();
		connection.close();
		return received;
	}

	//an exchange that Bert dials, as run() does; the chat service is the first and only server of the MIDlet's device: channel 1
	static String exchange(String sent) throws Exception
	{
		// Only the open uses the peer's stack, so the call comes from the peer's address;
		// switching back keeps the test thread on the MIDlet's device.
		BlueCoveImpl.setThreadBluetoothStackID(peerStack);
		StreamConnection connection = (StreamConnection)Connector.open("btspp://" + chat.localAddress + ":1");
		BlueCoveImpl.setThreadBluetoothStackID(midletStack);
		return talk(connection, sent);
	}

	@Test
	public void a_startAndMenu()
	{
		// The welcome form: the title, an item with no text, then the greeting.
		assertEquals("BlueTalk||\nWellcome!", text((Screen)Display.getDisplay(chat).getCurrent()));
		press("okCommand");
		assertEquals("BlueTalk: menu|Chat|http://bluetalk.example|Send application|Recommend|Help|About", text(chat.menuList));
		// Menu entries 1, 4 and 5; the browser cannot open here, so entry 1 shows a failure text
		// with an empty title.
		int[] entries = {1, 4, 5};
		String[] shown = {"|Could not open the browser.", "Help|For help mail to info@bluetalk.example", "About|Free bluetooth chat."};
		for (int i = 0; i < 3; i++)
		{
			choose(entries[i], "menuSelectCommand");
			assertEquals(shown[i], text(chat.currentScreen));
			press("infoBackCommand");
			assertEquals(chat.menuList, chat.currentScreen);
		}
	}

	@Test
	public void b_recommend()
	{
		// Entry 3 is Recommend; item 1 of its form is the number field.
		choose(3, "menuSelectCommand");
		((TextField)((Form)chat.currentScreen).get(1)).setString("5550123");
		// The SMS is read back from standard output, where the send prints its number and text.
		assertTrue(printed(() -> press("sendPhoneCommand")).contains("SMS to 5550123: Free bluetooth chat - http://bluetalk.example\n"));
		assertEquals(chat.menuList, chat.currentScreen);
		choose(3, "menuSelectCommand");
		// The number typed before is still in the field.
		assertEquals("5550123", ((TextField)((Form)chat.currentScreen).get(1)).getString());
		press("sendBackCommand");
		// q and j are each called directly and must print the same way.
		assertTrue(printed(() -> new q().send("1", "q")).contains("SMS to 1: q\n"));
		assertTrue(printed(() -> new j().send("2", "j")).contains("SMS to 2: j\n"));
	}

	static String sendApplication(String device) throws Exception
	{
		Display display = Display.getDisplay(chat);
		choose(2, "menuSelectCommand");
		await(() -> display.getCurrent() == chat.appSender.screen && text(chat.appSender.screen).contains(device));
		// The split puts the title first, so a device's split position minus one is its list
		// index; an entry at split position 1 is list entry 0.
		chat.appSender.screen.setSelectedIndex(java.util.Arrays.asList(text(chat.appSender.screen).split("\\|")).indexOf(device) - 1, true);
		chat.appSender.commandAction(List.SELECT_COMMAND, chat.appSender.screen);
		Object[] shown = new Object[1];
		// The array lets the lambda hand back the Alert it saw.
		await(() -> (shown[0] = display.getCurrent()) instanceof Alert);
		return ((Alert)shown[0]).getString();
	}

	@Test
	public void c_sendApplication() throws Exception
	{
		assertEquals("The application was sent.", sendApplication(inboxName));
		// The inbox must hold the suite's jar byte for byte.
		assertArrayEquals(chat.readResource("/BluetoothChat.jar"), Files.readAllBytes(new File(inbox, "BluetoothChat.jar").toPath()));
		assertEquals(chat.menuList, chat.currentScreen);
		// The peer offers only the chat service, so the push search finds nothing and the failure
		// text comes back.
		assertEquals("Could not send the application.", sendApplication("EmuDevice" + peer));
		Thread.sleep(3000); //the end of the search, which would hold the chat's first scan back
	}

	@Test
	public void d_contactsAndChat() throws Exception
	{
		choose(0, "menuSelectCommand");
		assertEquals("BlueTalk: users|Searching...", text(chat.currentScreen));
		// Two entries: All and the peer the scan found.
		await(() -> chat.deviceList.peers.size() == 2);
		press("backCommand");
		choose(0, "menuSelectCommand");
		assertEquals("BlueTalk: users|All|EmuDevice" + peer, text(chat.currentScreen));
		// Contact 1 is the peer and 0 is All; the peer's text holds a comma and a newline, which
		// the length-prefixed records must carry.
		for (int contact = 1; contact >= 0; contact--)
		{
			choose(contact, "listSelectCommand");
			Form chatForm = (Form)chat.currentScreen;
			((TextField)chatForm.get(0)).setString(contact == 1 ? "Hi,\nBert" : "hello all");
			press("sendCommand");
			press("sendCommand");
			// Two presses of send leave the form with two items, its text ending in the message
			// and a newline.
			assertEquals(2, chatForm.size());
			assertTrue(text(chatForm).endsWith(contact == 1 ? "Hi,\nBert\n" : "hello all\n"));
			press("chatBackCommand");
		}
	}

	//the peer's exchange, the rules of the wire, dTime, delivery once and unread counts
	@Test
	public void e_exchange() throws Exception
	{
		String local = chat.localAddress;
		// Two device records: the peer with a 4-character name, and a second address with a
		// 5-character name.
		String devices = peer + ",0,4,Bert0C0000000001,5,5,Carla";
		// A private message whose text holds a newline and a percent sign, then a broadcast to
		// 0000.
		String messages = peer + "," + local + ",1000,7,hi\n%you" + peer + ",0000,2000,2,ok";
		// The peer's clock is sent an hour behind, so dTime is about 3600000 and the message time
		// 1000 lands near 3601000.
		String answer = exchange(wire(System.currentTimeMillis() - 3600000, devices, messages));
		// The answer lists this phone first with its 21-character name, then both peers, then the
		// two messages from d that the peer still lacked.
		String expected = "\\d+%separator%" + local + ",\\d+,21,EmuDevice" + local + peer + ",\\d+,4,Bert0C0000000001,\\d+,5,Carla%separator%";
		assertTrue(answer, answer.matches(expected + local + "," + peer + ",\\d+,8,Hi,\nBert" + local + ",0000,\\d+,9,hello all"));
		// All, the peer and the new address from the list.
		assertEquals(3, chat.deviceList.peers.size());
		assertEquals("nourl", chat.deviceList.get(2).url);
		assertEquals(4, chat.messageStore.messages.size());
		assertEquals("hi\n%you", chat.messageStore.get(2).text);
		assertEquals(3601000, chat.messageStore.get(2).time, 60000);
		// Repeated: d's messages are now marked delivered, so the reply is nomessage, and the
		// received ones merge into those held.
		assertTrue(exchange(wire(System.currentTimeMillis() - 3600000, devices, messages)).endsWith("%separator%nomessage"));
		assertEquals(4, chat.messageStore.messages.size());
		press("backCommand");
		choose(0, "menuSelectCommand");
		// One unread broadcast on All and one unread private message on the peer, which now shows
		// the name from its list.
		assertEquals("BlueTalk: users|All (1)|Bert (1)|Carla", text(chat.currentScreen));
		choose(1, "listSelectCommand");
		// Opening the peer's chat shows its message; the broadcast stays unread.
		assertEquals(0, chat.messageStore.unreadCount(peer));
		assertEquals(1, chat.messageStore.unreadCount("0000"));
	}

	//the exchanges that run() dials, the first dropped, a draft kept while the answer is shown, and a restart that reads back what it saved
	@Test
	public void f_dialAndRestart() throws Exception
	{
		TextField field = (TextField)((Form)chat.currentScreen).get(0);
		Thread.sleep(1000); //DiscoveryWorker marks sent, just after e's last answer, all that is then waiting for Bert
		// The peer drops the next dial, so the MIDlet has to dial again before the second queue
		// entry arrives.
		drop = true;
		field.setString("bye");
		press("sendCommand");
		// Typed while the send is in flight; it must still be in the field after the reply.
		field.setString("draft");
		assertEquals("dropped", dialled.poll(90, TimeUnit.SECONDS));
		String sent = dialled.poll(90, TimeUnit.SECONDS);
		// The MIDlet's string: its clock, its device list starting with itself, then the
		// 3-character message bye to the peer.
		assertTrue(sent, sent.matches("\\d+%separator%" + chat.localAddress + ",.*%separator%" + chat.localAddress + "," + peer + ",\\d+,3,bye"));
		// Six messages: bye and the peer's later are added to the four, and the open chat leaves
		// later read.
		await(() -> chat.messageStore.messages.size() == 6 && chat.messageStore.unreadCount(peer) == 0);
		assertEquals("later", chat.messageStore.get(5).text);
		assertEquals("draft", ((TextField)((Form)chat.currentScreen).get(0)).getString());
		chat.messageStore.save();
		chat.deviceList.save();
		// A fresh MessageStore reads back the record just saved, in the same order.
		MessageStore restarted = new MessageStore();
		assertEquals(6, restarted.messages.size());
		assertEquals("Hi,\nBert", restarted.get(0).text);
		// The peer's url must read back the same after save and reload.
		assertEquals(chat.deviceList.get(1).url, new DeviceList().get(1).url);
	}

	@Test
	public void g_exit()
	{
		press("chatBackCommand");
		press("backCommand");
		press("exitCommand");
		// Exit sets exiting and clears the static instance.
		assertTrue(chat.exiting && BluetoothChat.instance == null);
	}

	//a phone started with its Bluetooth off still opens its chat with the contacts saved before
	@Test
	public void h_bluetoothOff() throws Exception
	{
		// Stopping the radio server makes the new MIDlet start with no Bluetooth.
		EmulatorTestsHelper.stopInProcessServer();
		// Built and started directly; its contacts come from the records f saved.
		chat = new BluetoothChat();
		chat.startApp();
		press("okCommand");
		choose(0, "menuSelectCommand");
		choose(0, "listSelectCommand");
		((TextField)((Form)chat.currentScreen).get(0)).setString("offline");
		press("sendCommand");
		// The sent line appears in the form, so the chat opens and sends without a radio.
		assertTrue(text(chat.currentScreen), text(chat.currentScreen).contains(" : offline\n|"));
	}
}
