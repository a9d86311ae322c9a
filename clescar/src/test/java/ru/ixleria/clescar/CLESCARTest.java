package ru.ixleria.clescar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.ixleria.clscrfl.Clscrfl;

/**
 * Starts the window as the program does, on the reader stand-in with the card written to the file
 * named by CLSCRFL_FIELD, and reads the results where a user sees them. The window is not closed:
 * EXIT_ON_CLOSE would end the test JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CLESCARTest
{
	private static final String UID = "04A1B2C3";
	private static final String CARD = "UID: 04A1B2C3   ATQ: 0004   SAK: 8";

	private static CLESCAR window;
	private static DefaultListModel<?> cardsModel;

	@BeforeAll
	static void startWindow() throws Exception
	{
		CLESCAR.main(new String[0]);
		// main builds the window on the event dispatch thread.
		EventQueue.invokeAndWait(() -> {});
		window = CLESCAR.mainWindow;
		cardsModel = field("listCardsModel");
	}

	// Lays the card with this UID on the reader; an empty one takes the card away.
	private static void layCard(String uid) throws Exception
	{
		Files.writeString(Path.of(System.getenv("CLSCRFL_FIELD")), uid + "\n");
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(String name) throws Exception
	{
		Field field = CLESCAR.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	private static <T> List<T> components(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for(Component component : container.getComponents())
		{
			if(type.isInstance(component))
				found.add(type.cast(component));
			if(component instanceof Container)
				found.addAll(components((Container)component, type));
		}
		return found;
	}

	private static void onEdt(Runnable runnable) throws Exception
	{
		EventQueue.invokeAndWait(runnable);
	}

	private static void click(String text) throws Exception
	{
		JFrame frame = field("frame");
		JButton button = components(frame, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
		onEdt(button::doClick);
	}

	private static void showTab(String title) throws Exception
	{
		JFrame frame = field("frame");
		JTabbedPane tabs = components(frame, JTabbedPane.class).get(0);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
	}

	private static String text(String labelOrField) throws Exception
	{
		Object component = field(labelOrField);
		return component instanceof JLabel ? ((JLabel)component).getText() : ((JTextField)component).getText();
	}

	private static void setText(String textField, String text) throws Exception
	{
		JTextField component = field(textField);
		onEdt(() -> component.setText(text));
	}

	private static void setValue(String spinner, int value) throws Exception
	{
		JSpinner component = field(spinner);
		onEdt(() -> component.setValue(value));
	}

	// The event dispatch thread fills the list; toArray reads it whole.
	private static List<Object> cards()
	{
		return Arrays.asList(cardsModel.toArray());
	}

	private static void await(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 3000;
		while(!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	private static void openInterface() throws Exception
	{
		Clscrfl clscrfl = field("clscrfl");
		if(!clscrfl.isOpened())
			click("Open");
	}

	// Lets autosearch find the card, then shows the Mifare Classic tab, which pauses it.
	private static void findCard() throws Exception
	{
		layCard(UID);
		openInterface();
		showTab("Autosearch");
		await(() -> cards().equals(List.of(CARD)));
		showTab("Mifare Classic");
		Thread.sleep(300);
	}

	@Test
	void opensWithItsTabsAndResultBar() throws Exception
	{
		JFrame frame = field("frame");
		JTabbedPane tabs = components(frame, JTabbedPane.class).get(0);
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		assertTrue(frame.isVisible());
		assertEquals(List.of("Interface", "Autosearch", "Reader", "Mifare Classic"), titles);
		assertTrue(components(frame, JLabel.class).stream().anyMatch(l -> "Last result:".equals(l.getText())));
	}

	@Test
	void opensAndClosesTheInterface() throws Exception
	{
		Clscrfl clscrfl = field("clscrfl");
		openInterface();
		click("Close");
		assertFalse(clscrfl.isOpened());
		// USB1 is no interface of the reader, so opening it fails.
		JComboBox<?> interfaces = field("cbInterface");
		onEdt(() -> interfaces.setSelectedIndex(1));
		click("Open");
		assertEquals("Failed to open an interface GeneralError=0xffffffff InnerError=0x0", text("lblResult"));
		onEdt(() -> interfaces.setSelectedIndex(0));
		click("Open");
		assertEquals("OK", text("lblResult"));
		assertTrue(clscrfl.isOpened());
		click("Close");
		assertFalse(clscrfl.isOpened());
	}

	@Test
	void autosearchListsTheCardWhileItsTabIsShown() throws Exception
	{
		findCard();
		assertEquals(UID, Clscrfl.bytesToHex(window.lastUID));
		// Paused on another tab, it does not see a new card.
		layCard("04D5E6F7");
		Thread.sleep(300);
		assertEquals(List.of(CARD), cards());
		showTab("Autosearch");
		layCard("");
		await(() -> cards().isEmpty());
		showTab("Interface");
	}

	@Test
	void readerShowsVersionAndSerialAndBeeps() throws Exception
	{
		openInterface();
		click("Get Version:");
		assertTrue(text("lblVersion").matches("[0-9A-F]{12}"), text("lblVersion"));
		click("Get Serial");
		assertTrue(text("lblSerial").matches("[0-9A-F]{8}"), text("lblSerial"));
		assertEquals("OK", text("lblResult"));
		click("Beep");
	}

	@Test
	void loadsKeysAndAuthenticates() throws Exception
	{
		findCard();
		setValue("spinnerSector", 1);
		setValue("spinnerRecord", 2);
		click("Load Keys");
		assertEquals("OK", text("lblResult"));
		click("Authenticate A");
		assertEquals("OK", text("lblResult"));
		click("Authenticate B");
		assertEquals("OK", text("lblResult"));
		// A wrong key A shows the reader's error.
		setText("txtKeyA", "000000000000");
		click("Load Keys");
		click("Authenticate A");
		assertTrue(text("lblResult").startsWith("Error code returned! GeneralError=0x"), text("lblResult"));
		setText("txtKeyA", "FFFFFFFFFFFF");
	}

	@Test
	void writesABlockAndReadsItBack() throws Exception
	{
		findCard();
		setValue("spinnerSector", 1);
		setValue("spinnerRecord", 0);
		setValue("spinnerBlock", 2);
		click("Load Keys");
		click("Authenticate A");
		setText("textData", "00112233445566778899AABBCCDDEEFF");
		click("Write Block");
		assertEquals("OK", text("lblResult"));
		setText("textData", "");
		click("Read Block");
		assertEquals("OK", text("lblResult"));
		assertEquals("00112233445566778899AABBCCDDEEFF", text("textData"));
		// On a closed reader the read fails, and Last result says so.
		click("Close");
		click("Read Block");
		assertTrue(text("lblResult").startsWith("jniMifareRead: Error code returned!"), text("lblResult"));
	}

	@Test
	@Order(1)
	void authenticationAsksForACardFirst() throws Exception
	{
		// Runs first, before autosearch has found any card.
		click("Authenticate A");
		assertEquals("Please read a card first", text("lblResult"));
		click("Authenticate B");
		assertEquals("Please read a card first", text("lblResult"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void closingStopsThePollingThread() throws Exception
	{
		// Runs last: it ends autosearch. The window's closing handler is called without closing
		// the frame.
		Thread thread = field("threadAutosearch");
		onEdt(window::onWindowClosing);
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
