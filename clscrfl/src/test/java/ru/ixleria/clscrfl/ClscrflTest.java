/*
 * Tests the Clscrfl reader wrapper through its public calls only. Each test builds its own Clscrfl
 * and, where needed, opens USB interface 0 and powers up the radio chip. Tests that need a card
 * write it to the file named by CLSCRFL_FIELD first, because that file is shared by every test.
 * Calls run in a fixed order: open, power up, activate the card, load keys, authenticate, then
 * read or write. Failures are checked as ClscrflException with their general and inner codes.
 */
package ru.ixleria.clscrfl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import ru.ixleria.clscrfl.Clscrfl.ClscrflException;
import ru.ixleria.clscrfl.Clscrfl.ISO14443ACard;

/**
 * Runs Clscrfl on the reader stand-in, with the card written to the file named by CLSCRFL_FIELD.
 */
class ClscrflTest
{
	/**
	 * Six bytes of 0xFF, used as key A and key B in slots 0 of the block tests.
	 */
	private static final byte[] KEY = Clscrfl.hexToBytes("FFFFFFFFFFFF");

	// Lays the card with this UID on the reader; an empty one takes the card away.
	private static void layCard(String uid) throws Exception
	{
		Files.writeString(Path.of(System.getenv("CLSCRFL_FIELD")), uid + "\n");
	}

	private static Clscrfl openedReader() throws Exception
	{
		Clscrfl clscrfl = new Clscrfl();
		// Interface 0 is the one that opens; openUSBRefusesAnotherInterface shows that index 1
		// throws.
		clscrfl.OpenUSB(0);
		clscrfl.radioChipPowerUp();
		return clscrfl;
	}

	@Test
	void opensAndClosesTheInterface() throws Exception
	{
		Clscrfl clscrfl = new Clscrfl();
		clscrfl.setVerboseOutput(true);
		assertTrue(clscrfl.isVerboseOutput());
		assertFalse(clscrfl.isOpened());
		clscrfl.OpenUSB(0);
		assertTrue(clscrfl.isOpened());
		clscrfl.Close();
		assertFalse(clscrfl.isOpened());
		// Closing again fails, and the flag stays as it was.
		assertThrows(ClscrflException.class, () -> clscrfl.Close());
		assertFalse(clscrfl.isOpened());
	}

	@Test
	void openUSBRefusesAnotherInterface() throws Exception
	{
		Clscrfl clscrfl = new Clscrfl();
		ClscrflException e = assertThrows(ClscrflException.class, () -> clscrfl.OpenUSB(1));
		assertTrue(e.getGeneralError() < 0);
		assertEquals(0, e.getInnerError());
		assertFalse(clscrfl.isOpened());
	}

	@Test
	void stateFollowsTheRadioAndTheCard() throws Exception
	{
		layCard("04A1B2C3");
		Clscrfl clscrfl = new Clscrfl();
		clscrfl.OpenUSB(0);
		// Traced values: 1 after open, 3 after power up, 7 after activation, so each step sets one
		// more bit; resetting the field goes back to 3, and powering down goes back to 1.
		assertEquals(1, clscrfl.getState());
		clscrfl.radioChipPowerUp();
		assertEquals(3, clscrfl.getState());
		clscrfl.activateIdleA();
		assertEquals(7, clscrfl.getState());
		clscrfl.resetRadioField(10);
		assertEquals(3, clscrfl.getState());
		clscrfl.radioChipPowerDown();
		assertEquals(1, clscrfl.getState());
		// With the radio powered down, activation throws even though a card is still laid.
		assertThrows(ClscrflException.class, () -> clscrfl.activateIdleA());
	}

	@Test
	void readsVersionAndSerial() throws Exception
	{
		Clscrfl clscrfl = openedReader();
		assertEquals(6, clscrfl.getVersion().length);
		assertEquals(4, clscrfl.getSerial().length);
	}

	@Test
	void beepsAndLightsTheLed() throws Exception
	{
		Clscrfl clscrfl = openedReader();
		clscrfl.beep(1);
		clscrfl.led(1, 100, 0);
	}

	@Test
	void activatesTheCardOnTheReader() throws Exception
	{
		layCard("04A1B2C3");
		// The reader from openedReader is not kept; only the returned card is checked, with a SAK
		// of 0x08.
		ISO14443ACard card = openedReader().activateIdleA();
		assertEquals("04A1B2C3", Clscrfl.bytesToHex(card.UID));
		assertEquals("0004", Clscrfl.bytesToHex(card.ATQ));
		assertEquals(0x08, card.SAK);
	}

	@Test
	void holderCallsFailWithNoCardOrAClosedReader() throws Exception
	{
		layCard("");
		Clscrfl clscrfl = openedReader();
		ClscrflException e = assertThrows(ClscrflException.class, () -> clscrfl.activateIdleA());
		// With no card, both codes are nonzero, unlike the closed-reader case below where the
		// inner code is 0.
		assertNotEquals(0, e.getGeneralError());
		assertNotEquals(0, e.getInnerError());
		// A closed reader gives the general code alone, and that fails the call too.
		clscrfl.Close();
		e = assertThrows(ClscrflException.class, () -> clscrfl.activateIdleA());
		assertEquals(0, e.getInnerError());
		assertThrows(ClscrflException.class, () -> clscrfl.mifareClassicRead(1, 0));
	}

	@Test
	void writesAndReadsABlockAfterAuthentication() throws Exception
	{
		layCard("04A1B2C3");
		Clscrfl clscrfl = openedReader();
		byte[] uid = clscrfl.activateIdleA().UID;
		clscrfl.mifareClassicLoadKeyA(0, KEY);
		clscrfl.mifareClassicLoadKeyB(0, KEY);
		// The 0 picks key slot 0 loaded above; the failing call with slot 1, holding another key,
		// in refusesAWrongKeyAndOtherSectors shows the slot matters.
		clscrfl.mifareClassicAuthenticateA(1, 0, uid);
		byte[] data = Clscrfl.hexToBytes("00112233445566778899AABBCCDDEEFF");
		clscrfl.mifareClassicWrite(1, 2, data);
		// Authenticating the same sector again with key B before the read shows that the block
		// written under key A reads back unchanged.
		clscrfl.mifareClassicAuthenticateB(1, 0, uid);
		assertArrayEquals(data, clscrfl.mifareClassicRead(1, 2));
	}

	@Test
	void refusesAWrongKeyAndOtherSectors() throws Exception
	{
		layCard("04A1B2C3");
		Clscrfl clscrfl = openedReader();
		byte[] uid = clscrfl.activateIdleA().UID;
		clscrfl.mifareClassicLoadKeyA(0, KEY);
		clscrfl.mifareClassicLoadKeyA(1, Clscrfl.hexToBytes("A0A1A2A3A4A5"));
		clscrfl.mifareClassicAuthenticateA(1, 0, uid);
		// Authentication covers sector 1 only, so a read in sector 2 throws.
		assertThrows(ClscrflException.class, () -> clscrfl.mifareClassicRead(2, 0));
		// A failed authentication drops the one before it.
		assertThrows(ClscrflException.class, () -> clscrfl.mifareClassicAuthenticateA(1, 1, uid));
		assertThrows(ClscrflException.class, () -> clscrfl.mifareClassicRead(1, 0));
	}

	@Test
	void statusFailureCarriesBothCodes() throws Exception
	{
		Clscrfl clscrfl = openedReader();
		// Loading into slot 32 is refused with general code -1 and a nonzero inner code.
		ClscrflException e = assertThrows(ClscrflException.class, () -> clscrfl.mifareClassicLoadKeyA(32, KEY));
		assertEquals(-1, e.getGeneralError());
		assertNotEquals(0, e.getInnerError());
		// Both codes are printed as hex by Integer.toHexString, so -1 appears as ffffffff.
		assertEquals("Error code returned! GeneralError=0xffffffff InnerError=0x" + Integer.toHexString(e.getInnerError()), e.getFullMessage());
	}

	@Test
	void convertsBetweenBytesAndHex()
	{
		assertEquals("0AFF", Clscrfl.bytesToHex(new byte[] { 0x0A, (byte)0xFF }));
		// Lowercase hex is accepted on input, while bytesToHex always writes uppercase.
		assertArrayEquals(new byte[] { 0x0A, (byte)0xFF }, Clscrfl.hexToBytes("0aff"));
		// Odd-length input gives null instead of throwing, and so does null input.
		assertNull(Clscrfl.hexToBytes("A"));
		assertNull(Clscrfl.hexToBytes(null));
	}
}
