/*
 * Wraps one MIDP record store whose record 1 holds a single ISO-8859-1 string. Building the
 * singleton opens the store and, if it has no records, recreates it with one empty record so
 * record 1 exists. The static store handle is shared: callers open it before each access and close
 * it after.
 */
package cat;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore
{
	/**
	 * Passed with length 0, so only a non-null array is needed.
	 */
	private static final byte[] emptyRecord = new byte[8];
	private static final String storeName = "g55152005";
	private static RecordStore store = null;
	private static SaveStore instance = null;

	public static SaveStore getInstance() throws RecordStoreException
	{
		if (instance == null) instance = new SaveStore();
		return instance;
	}

	private SaveStore() throws RecordStoreException
	{
		openStore();

		if (store.getNumRecords() == 0) initStore();
	}

	public static void openStore() throws RecordStoreException
	{
		if (store == null) store = RecordStore.openRecordStore(storeName, true);
	}

	public static void closeStore() throws RecordStoreException
	{
		if (store == null) return;
		store.closeRecordStore();
		store = null;
	}

	private void resetStore() throws RecordStoreException
	{
		closeStore();

		try { RecordStore.deleteRecordStore(storeName); }
		catch (RecordStoreNotFoundException e)
		{}

		openStore();
	}

	private void initStore() throws RecordStoreException
	{
		resetStore();
		appendRecord("");
	}

	public String readRecord(int number) throws RecordStoreException, UnsupportedEncodingException
	{
		byte[] data = store.getRecord(number);
		// An empty record comes back as null or zero length and reads as "".
		if (data == null || data.length == 0) return "";
		return new String(data, "ISO-8859-1");
	}

	public void writeRecord(int number, String data) throws RecordStoreException, UnsupportedEncodingException
	{
		updateRecord(number, data);
	}

	private void appendRecord(String data) throws RecordStoreException
	{
		// Only called with "" here, which stores an empty record.
		if (data == null || data.length() == 0) store.addRecord(null, 0, 0);
		else store.addRecord(data.getBytes(), 0, data.length());
	}

	private void updateRecord(int number, String data) throws RecordStoreException, UnsupportedEncodingException
	{
		// The string length matches the byte count because ISO-8859-1 encodes each char as one
		// byte.
		if (data == null || data.length() == 0) store.setRecord(number, emptyRecord, 0, 0);
		else store.setRecord(number, data.getBytes("ISO-8859-1"), 0, data.length());
	}
}
