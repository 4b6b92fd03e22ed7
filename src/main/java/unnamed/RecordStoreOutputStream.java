package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Output stream that writes its data into an RMS record on close
 */
public class RecordStoreOutputStream extends DataOutputStream {

	public static DataOutputStream create(int recordId, byte[] data, int offset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		return new RecordStoreOutputStream(out, recordId, data, offset);
	}

	/**
	 * Copies the written bytes into the record data at the offset and stores the record
	 */
	public void close() throws IOException {
		RecordStore recordStore = null;
		try {
			buffer.flush();

			byte[] data = buffer.toByteArray();

			//write buffer to correct offset in data
			System.arraycopy(data, 0, recordData, offset, data.length);

			recordStore = RecordStore.openRecordStore("jms", false);
			recordStore.setRecord(recordId, recordData, 0, recordData.length);

		} catch (RecordStoreFullException ex) {
			throw new IOException("儲存空間已滿");
		} catch (RecordStoreException ex) {
			throw new IOException(ex.getMessage());
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ignore) {}
			}
		}
	}

	private RecordStoreOutputStream(ByteArrayOutputStream out, int recordId, byte[] recordData, int offset) {
		super(out);
		this.buffer = out;
		this.recordId = recordId;
		this.recordData = recordData;
		this.offset = offset;
	}

	public ByteArrayOutputStream buffer;
	public int recordId;
	public byte[] recordData;
	public int offset;
}
