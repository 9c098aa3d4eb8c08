/*
 * Keeps the settings in a Hashtable that is read from record 1 of the store when constructed and
 * written back whole after every put or clear. Reads take the stored value first and ask
 * Registry.getValue only when the key has none, so a put hides the registry's value and putting
 * null shows it again. The getters turn that string into an int or a boolean.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The app's settings. Stored values persist in the record store "Joca-Settings"; a key without a
 * stored value falls back to the registry (/registry.ini).
 */
public final class Preferences {
	private static final String STORE = "Joca-Settings";
	private Hashtable values = new Hashtable();

	public Preferences() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// Only record 1 is read, so an empty store simply leaves the table empty.
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int n = in.readInt(); n > 0; n--) {
					values.put(in.readUTF(), in.readUTF());
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final String get(String key) {
		String value = (String) values.get(key);
		return value != null ? value : Registry.getValue(key);
	}

	public final String getValueOr(String key, String defaultValue) {
		String value = get(key);
		return value != null ? value : defaultValue;
	}

	public final int getInt(String key, int defaultValue) {
		String value = get(key);
		// A stored value that is not a decimal integer makes parseInt throw; the default is used
		// only when neither the store nor the registry has the key.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		// Any value other than exactly "true" reads as false, for example "TRUE" or "1".
		return value != null ? "true".equals(value) : defaultValue;
	}

	/** A null value removes the stored one. */
	public final synchronized void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		save();
	}

	public final void putInt(String key, int value) {
		put(key, "" + value);
	}

	/** Wipes the stored values. */
	public final synchronized void clear() {
		// After this, every key falls back to the registry until it is put again.
		values = new Hashtable();
		save();
	}

	/**
	 * The record holds the entry count and then each key and value as writeUTF strings, the layout
	 * the constructor reads back.
	 */
	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
			}
			byte[] record = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, which gets id 1 in a new store; later saves
			// overwrite record 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
