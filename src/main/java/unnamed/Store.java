/*
 * Keeps game state in the record store "jms" as a 22-byte header record and a data record, holding
 * their bytes and the header fields in static members; it also reads bundled resources. open
 * either creates both records on first run or loads them and decodes the header, then closes the
 * store. readStrings and readEntries advance an optional ProgressTracker for each item.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Store
{
	public static Hashtable cache = new Hashtable();
	public static Hashtable pending;
	public static byte[] headerRecord;
	public static byte[] dataRecord;
	private static RecordStore store = null;
	private static int refCount = 0;
	public static int recordSize;
	public static long createdTime;
	public static long modifiedTime;
	public static boolean enabled;
	public static int state;

	private static void writeHeader()
			throws IOException
	{
		// Header layout is an int 0, the created and modified times as longs, the enabled flag and
		// the state byte: 4+8+8+1+1 = 22 bytes.
		DataOutputStream dos = RecordStoreOutputStream.create(1, headerRecord, 0);
		try {
			dos.writeInt(0);
			// 作成日時(19700101からのミリ秒)
			dos.writeLong(createdTime);
			// 変更日時(19700101からのミリ秒)
			dos.writeLong(modifiedTime);
			dos.writeBoolean(enabled);
			dos.writeByte(state);
			dos.flush();
		} finally {
			dos.close();
		}
	}

	public static void open(int recordSize, String key, ProgressTracker tracker) throws IOException
	{
		pending = new Hashtable();
		try {
			openStore(true);

			// With fewer than two records, records 1 (header) and 2 (data) are created; a header
			// left by an interrupted open is kept as record 1.
			if (store.getNumRecords() < 2) {
				headerRecord = new byte[22];
				if (store.getNumRecords() == 0)
					store.addRecord(headerRecord, 0, headerRecord.length);

				// A fresh store gets both timestamps set to now.
				modifiedTime = createdTime = System.currentTimeMillis();

				writeHeader();

				// recordSize comes from the caller in both branches; an existing data record keeps
				// its stored length.
				Store.recordSize = recordSize;
				dataRecord = new byte[recordSize];
				store.addRecord(dataRecord, 0, dataRecord.length);
			} else {
				headerRecord = store.getRecord(1);
				dataRecord = store.getRecord(2);
				Store.recordSize = recordSize;

				// Decodes the header in the same order writeHeader writes it.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(headerRecord, 0, 22));
				try {
					dis.readInt();
					createdTime = dis.readLong();
					modifiedTime = dis.readLong();
					enabled = dis.readBoolean();
					state = dis.readUnsignedByte();
				} finally {
					dis.close();
				}
			}
		} catch (RecordStoreException ex) {
			// A RecordStoreException is rethrown as an IOException with the same message.
			throw new IOException(ex.getMessage());
		} finally {
			// Closes the store on every path.
			close(false);
		}
	}

	public static DataInputStream openResource(String name)
			throws IOException
	{
		// Resource names are made absolute by prefixing "/".
		return new DataInputStream(AppController.midlet.getClass().getResourceAsStream("/" + name));
	}

	public static ByteArrayInputStream readAll(String filePath)
			throws IOException
	{
		InputStream is = openResource(filePath);
		int c;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			// Copies byte by byte, so the whole resource is held in memory.
			while ((c = is.read()) != -1) {
				bos.write(c);
			}
			bos.flush();
			return new ByteArrayInputStream(bos.toByteArray());
		} finally {
			is.close();
			bos.close();
		}
	}

	public static String[] readStrings(String filePath, ProgressTracker tracker)
			throws IOException
	{
		DataInputStream dis = openResource(filePath);
		try {
			// The format is an unsigned 16-bit count followed by that many modified-UTF strings.
			String[] items = new String[dis.readUnsignedShort()];
			for (int i = 0; i < items.length; i++) {
				items[i] = dis.readUTF();
				if (tracker != null) {
					tracker.advance(items[i]);
				}
			}
			return items;
		} finally {
			dis.close();
		}
	}

	public static MidiPlayer[] readEntries(String path, ProgressTracker tracker)
			throws IOException
	{
		String[] paths = readStrings(path, tracker);
		MidiPlayer[] item = new MidiPlayer[paths.length];
		for (int i = 0; i < paths.length; i++) {
			try {
				// A path that fails to open leaves a null entry and does not advance the tracker.
				// Each successful entry advances it twice, once here and once in readStrings.
				item[i] = MidiPlayer.open(paths[i]);
				if (tracker != null) {
					tracker.advance(item[i]);
				}
			} catch (Throwable t) {
			}
		}
		return item;
	}

	// once が false なら、閉じられなくなるまで繰り返し閉じる
	private static void close(boolean once) {
		try {
			openStore(false);
			while (true) {
				try {
					// Each close undoes one open, so looping until closeRecordStore throws
					// releases every open.
					store.closeRecordStore();
				}
				catch (RecordStoreException ex) {
					break;
				}
				if (once) {
					break;
				}
			}
		}
		catch (RecordStoreException ex) {
		}
		// Dropping the handle makes the next openStore reopen the store.
		store = null;
	}

	private static void openStore(boolean create) throws RecordStoreException {
		// Reuses the cached handle; otherwise opens "jms", creating it only when create is true.
		if (store == null)
			store = RecordStore.openRecordStore("jms", create);
	}
}
