/*
 * Wraps a native card-reader library reached through JNI, which is loaded from beside the jar when
 * the class is first used. The constructor obtains a native handle, refReader, and every native
 * call is passed that handle. Calls follow one of two patterns: those returning an int status are
 * checked by CheckStatus, while those returning data get back a small holder object carrying error
 * codes next to the payload. A typical order is to construct, call OpenUSB, perform radio, LED or
 * card operations, then Close. The static hex helpers convert byte arrays such as UIDs, keys and
 * blocks to and from text.
 */
package ru.ixleria.clscrfl;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

public class Clscrfl 
{
	/**
	 * Native handle; 0 means no reader was created, and the constructor never leaves it at 0.
	 */
	protected long refReader = 0;
	protected boolean verboseOutput = false;
	/**
	 * Set only after OpenUSB succeeds and cleared only after Close succeeds, so a failed call
	 * leaves the previous value.
	 */
	private boolean isInterfaceOpened = false;
	
	public boolean isOpened() { return isInterfaceOpened; }	
	
	// Loads the native library that lies next to the jar file
	static 
	{
		// The static initializer runs before any native method can be called, so the library is
		// always loaded first. Going through toURI() decodes escaped characters such as spaces in
		// the jar path.
		CodeSource codeSource = Clscrfl.class.getProtectionDomain().getCodeSource();
		try
		{
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			File jarDir = jarFile.getParentFile();
			File soFile = new File(jarDir, "libClscrflJNI.so");
			System.load(soFile.getPath());
		}
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	public boolean isVerboseOutput() { return verboseOutput; }
	public void setVerboseOutput(boolean verboseOutput) 
	{
		// The Java field and the native side are updated together so that isVerboseOutput reports
		// what the library was told.
		this.verboseOutput = verboseOutput;
		jniSetVerboseOutput(verboseOutput);
	}
	
	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes) 
	{
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        // The mask turns a signed byte into 0..255; without it, the byte -1 would shift to a
	        // negative index. For example, 0x3C gives v=60, which yields 3 and C, producing "3C".
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static byte[] hexToBytes(String bytesAsHex)
	{
		if(bytesAsHex == null)
			return null;
		
		// Null input and strings shorter than two characters return null rather than an empty
		// array.
		int count = bytesAsHex.length();
		if(count < 2)
			return null;
		
	    // Each pair of characters becomes one byte, and an odd last character is left out; for
	    // example, "0A1F" has count 4, which gives the bytes {0x0A, 0x1F}.
	    byte[] data = new byte[count / 2];
	    for (int i=0; i+1<count; i+=2)	        
	    	data[i / 2] = (byte) ((Character.digit(bytesAsHex.charAt(i), 16) << 4) + Character.digit(bytesAsHex.charAt(i+1), 16));
	    
	    return data;
	}
	
	/**
	 * This is an inner class, so every instance is bound to an enclosing Clscrfl.
	 */
	public class ClscrflException extends Exception
	{
		private static final long serialVersionUID = 1L;

		private final int generalError;
		private final int innerError;
		
	    public ClscrflException(String message, int generalError, int innerError) 
	    {
	        super(message);
	        this.generalError = generalError;
	        this.innerError = innerError;
	    }

	    public int getGeneralError() 
	    {
	        return generalError;
	    }
	    
	    public int getInnerError() 
	    {
	        return innerError;
	    }
	    
	    /**
	     * Integer.toHexString prints negatives in two's complement; a general error of -1 appears
	     * as "GeneralError=0xffffffff".
	     */
	    public String getFullMessage() 
	    {
	    	StringBuilder strBuilder = new StringBuilder();
	    	strBuilder.append(this.getMessage());
	    	strBuilder.append(" GeneralError=0x");
	    	strBuilder.append(Integer.toHexString(this.getGeneralError()));
	    	strBuilder.append(" InnerError=0x");
	    	strBuilder.append(Integer.toHexString(this.getInnerError()));
	    	return strBuilder.toString();
	    }
	    
	}
	
	public Clscrfl() throws ClscrflException
	{
		// The handle returned here is kept for the object's lifetime and reused by every later
		// native call.
		refReader = jniCreateReader();
		if(refReader == 0)
			throw new ClscrflException("Couldn't create reader object", 0, 0); 
	}		
	
	// Results outside 0..65535 are treated as error codes
	private void CheckStatus(int res) throws ClscrflException
	{
		if(res < 0 || res > 65535)
		{
			// The internal error is read right after the failing call, and both values are carried
			// in the exception.
			int err = jniGetLastInternalError(refReader);
			throw new ClscrflException("Error code returned!", res, err);
		}
	}
		
	
	
	
	
	
	
	private native void jniSetVerboseOutput(boolean verboseOutput);
	private native long jniCreateReader();
	private native void jniDestroyReader(long refReader);
	private native int jniOpenUSB(long refReader, int usbNumInterface);
	
	public void OpenUSB(int usbNumInterface) throws ClscrflException 
	{ 
		int res = jniOpenUSB(refReader, usbNumInterface); 
		// Unlike CheckStatus, any nonzero result counts as a failure here, including small
		// positive values.
		if(res != 0)
			throw new ClscrflException("Failed to open an interface", res, 0); 
		
		isInterfaceOpened = true;
	}
	  
	private native int jniClose(long refReader);
	
	public void Close() throws ClscrflException 
	{ 
		// Any nonzero result is reported, and the opened flag stays true in that case.
		int res = jniClose(refReader); 
		if(res != 0)
			throw new ClscrflException("Couldn't create reader object", res, 0); 
		
		isInterfaceOpened = false;
	}
	
	private native int jniGetLastInternalError(long refReader);
	private native int jniGetState(long refReader);
	public int getState() throws ClscrflException 
	{ 
		// A value in 0..65535 passes CheckStatus and is returned unchanged as the state.
		int res = jniGetState(refReader); 
		CheckStatus(res);
		return res;
	}
	  
	private native int jniRadioChipPowerUp(long refReader);
	public void radioChipPowerUp() throws ClscrflException 
	{ 
		int res = jniRadioChipPowerUp(refReader); 
		CheckStatus(res);
	}
	
	private native int jniRadioChipPowerDown(long refReader);
	public void radioChipPowerDown() throws ClscrflException 
	{ 
		int res = jniRadioChipPowerDown(refReader); 
		CheckStatus(res);
	}
	
	/**
	 * The native side fills in this holder, so a single call can return both the error codes and
	 * the version bytes.
	 */
	public class ReaderVersion 
	{
		public int generalError = 0;
		public int innerError = 0;
		public byte[] version = null;
	}
	private native ReaderVersion jniGetVersion(long refReader);
	public byte[] getVersion() throws ClscrflException 
	{ 
		ReaderVersion readerVersion = jniGetVersion(refReader);
		if (readerVersion.generalError != 0 || readerVersion.innerError != 0)
			throw new ClscrflException("jniGetVersion: Error code returned!", readerVersion.generalError, readerVersion.innerError);
		
		return readerVersion.version;

	}

	/**
	 * This is the same holder pattern as ReaderVersion, here carrying the serial bytes.
	 */
	public class ReaderSerial
	{
		public int generalError = 0;
		public int innerError = 0;
		public byte[] serial = null;
	}
	private native ReaderSerial jniGetSerial(long refReader);
	public byte[] getSerial() throws ClscrflException 
	{ 
		ReaderSerial readerSerial = jniGetSerial(refReader);
		if (readerSerial.generalError != 0 || readerSerial.innerError != 0)
			throw new ClscrflException("jniGetSerial: Error code returned!", readerSerial.generalError, readerSerial.innerError);
		
		return readerSerial.serial;		
	}
	
	
	private native int jniResetRadioField(long refReader, int msAfterReset);
	/**
	 * The delay argument is passed to the native side unchanged, and the result is checked like
	 * any other status.
	 */
	public void resetRadioField(int msAfterReset) throws ClscrflException 
	{ 
		int res = jniResetRadioField(refReader, msAfterReset); 
		CheckStatus(res);
	}
	
	private native int jniBeep(long refReader, int frequency);
	public void beep(int frequency) throws ClscrflException 
	{ 
		int res = jniBeep(refReader, frequency); 
		CheckStatus(res);
	}

	private native int jniLed(long refReader, int preColor, int duration, int postColor);
	/**
	 * All three arguments go to the native side unchanged, and no range check is done in Java.
	 */
	public void led(int preColor, int duration, int postColor) throws ClscrflException 
	{ 
		int res = jniLed(refReader, preColor, duration, postColor); 
		CheckStatus(res);
	}

	
	/**
	 * The holder is returned whole, so callers read UID, ATQ and SAK directly from it.
	 */
	public class ISO14443ACard
	{
		public int generalError = 0;
		public int innerError = 0;
		public byte[] UID = null;
		public byte[] ATQ = null;
		public byte SAK = 0;		
	}
	private native ISO14443ACard jniActivateIdleA(long refReader);
	public ISO14443ACard activateIdleA() throws ClscrflException 
	{ 
		ISO14443ACard iso14443aCard = jniActivateIdleA(refReader);
		if (iso14443aCard.generalError != 0 || iso14443aCard.innerError != 0)
			throw new ClscrflException("jniActivateIdleA: Error code returned!", iso14443aCard.generalError, iso14443aCard.innerError);
		
		return iso14443aCard;
	}

	
	private native int jniMifareClassicLoadKey(long refReader, int keyIndex, int mifareTag, byte[] key);
	public void mifareClassicLoadKeyA(int keyIndex, byte[] key) throws ClscrflException 
	{
		// The A and B variants differ only in the tag value passed, 0x60 here and 0x61 below.
		int mifareTagA = 0x60;  
		int res = jniMifareClassicLoadKey(refReader, keyIndex, mifareTagA, key);
		CheckStatus(res);
	}
	public void mifareClassicLoadKeyB(int keyIndex, byte[] key) throws ClscrflException 
	{
		int mifareTagB = 0x61; 
		int res = jniMifareClassicLoadKey(refReader, keyIndex, mifareTagB, key);
		CheckStatus(res);
	}	
	
	private native int jniMifareClassicAuthenticate(long refReader, int sectorIndex, int keyIndex, int mifareTag, byte[] uid);
	/**
	 * The keyIndex refers to a slot filled earlier by mifareClassicLoadKeyA with the same index.
	 */
	public void mifareClassicAuthenticateA(int sectorIndex, int keyIndex, byte[] uid) throws ClscrflException 
	{
		int mifareTagA = 0x60;  
		int res = jniMifareClassicAuthenticate(refReader, sectorIndex,keyIndex, mifareTagA, uid);
		CheckStatus(res);
	}
	/**
	 * The same as the A variant except for the tag value 0x61.
	 */
	public void mifareClassicAuthenticateB(int sectorIndex, int keyIndex, byte[] uid) throws ClscrflException 
	{
		int mifareTagB = 0x61; 
		int res = jniMifareClassicAuthenticate(refReader, sectorIndex, keyIndex, mifareTagB, uid);
		CheckStatus(res);
	}
	/**
	 * A holder for one block read, filled by the native side together with the error codes.
	 */
	public class MifareBlock
	{
		public int generalError = 0;
		public int innerError = 0;
		public byte[] data = null;
	}
	
	private native MifareBlock jniMifareClassicRead(long refReader, int sectorIndex, int blockIndex);
	public byte[] mifareClassicRead(int sectorIndex, int blockIndex) throws ClscrflException 
	{
		// The sector and block indexes are passed through without validation, and the data array
		// is returned as the native side supplied it.
		MifareBlock mifareBlock =  jniMifareClassicRead(refReader, sectorIndex, blockIndex);
		if (mifareBlock.generalError != 0 || mifareBlock.innerError != 0)
			throw new ClscrflException("jniMifareRead: Error code returned!", mifareBlock.generalError, mifareBlock.innerError);
		
		return mifareBlock.data;
	}

	
	private native int jniMifareClassicWrite(long refReader, int sectorIndex, int blockIndex, byte[] data);	
	public void mifareClassicWrite(int sectorIndex, int blockIndex, byte[] data) throws ClscrflException
	{
		// The data array is handed to the native side directly, and its length is not checked in
		// Java.
		int res = jniMifareClassicWrite(refReader, sectorIndex, blockIndex, data);
		CheckStatus(res);
	}	
}
