package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads and writes the records of a save slot, one record store per slot.
 */
public class SaveStore {

	// Replaces the record, or adds it when the store has not reached that id yet.
	public static void write(String store, int recordId, byte[] data, int offset, int length) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				if (rs.getNextRecordID() > recordId) {
					rs.setRecord(recordId, data, offset, length);
				} else {
					rs.addRecord(data, offset, length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	// Copies the record to dest at offset; false when the store or the record is not there.
	public static boolean read(String store, int recordId, byte[] dest, int offset) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				rs.getRecord(recordId, dest, offset);
				return true;
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return false;
		}
	}
}
