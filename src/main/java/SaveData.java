/*
 * Keeps one 120-byte buffer that mirrors persisted GameConfig fields and stores it as record 1 of
 * a MIDP record store. persist() packs the fields and save() writes them; load() fills the buffer
 * and restore() unpacks it, so each pair must run in that order. Byte 0 holds language. Offsets 1
 * to 64 hold four pairs of 8-byte lap and total times, 65 to 112 hold six 8-byte ranking times,
 * and 113 to 119 hold seven single bytes.
 */
import javax.microedition.rms.RecordStore;

public class SaveData {

	private static byte[] buffer = new byte[120];

	SaveData() {
		for (int j = 0; j < buffer.length; ++j) {
			buffer[j] = 0;
		}

	}

	public static boolean save() {
		boolean ok = true;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("RidgeRacer", true);
			// An empty store gets its first record, which the record store numbers 1; later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				if (store.getSizeAvailable() < buffer.length) {
					ok = false;
				} else {
					store.addRecord(buffer, 0, buffer.length);
				}
			} else {
				store.setRecord(1, buffer, 0, buffer.length);
			}
		} catch (Exception ex) {
			ok = false;
		} finally {
			close(store);
		}

		return ok;
	}

	public static boolean load() {
		boolean ok = true;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("RidgeRacer",
					false);
			// Opening without create throws when no store exists, so the first run returns false.
			byte[] record = store.getRecord(1);
			for (int j = 0; j < buffer.length; ++j) {
				// Copies 120 bytes; a shorter record throws and the load fails.
				buffer[j] = record[j];
			}
		} catch (Exception ex) {
			ok = false;
		} finally {
			close(store);
		}

		return ok;
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns the signed byte, so stored values from 128 to 255 read back negative.
	 */
	public static int readByte(int index) {
		return buffer[index];
	}

	public static void writeByte(int index, int value) {
		buffer[index] = (byte) (value & 255);
	}

	private static int readLong(int offset) {
		int value = 0;
		for (int j = 0; j < 8; ++j) {
			// Only the last four of the eight bytes survive the shifts into an int.
			value = value << 8 | buffer[offset + j] & 255;
		}

		return value;
	}

	private static void writeLong(int offset, int value) {
		for (int j = 7; j >= 0; --j) {
			buffer[offset + j] = (byte) (value & 255);
			// The arithmetic shift fills the first four bytes with the sign: 0 for non-negative
			// values and 255 for negative ones.
			value >>= 8;
		}

	}

	public static void init() {
		// With no readable save, the current defaults are packed and written; otherwise the stored
		// values replace them.
		if (!load()) {
			System.gc();
			persist();
			System.gc();
			save();
			System.gc();
		} else {
			restore();
		}

	}

	public static void restore() {
		GameConfig.language = readByte(0);
		int offset = 1;
		for (int slot = 0; slot < 4; ++slot) {
			GameConfig.bestLaps[slot] = readLong(offset);
			offset += 8;
			GameConfig.bestTotals[slot] = readLong(offset);
			offset += 8;
		}

		for (int slot = 0; slot < 6; ++slot) {
			GameConfig.rankingTimes[slot] = readLong(offset);
			offset += 8;
		}

		GameConfig.car = readByte(offset++);
		GameConfig.transmission = readByte(offset++);
		GameConfig.course = readByte(offset++);
		GameConfig.controls = readByte(offset++);
		GameConfig.sound = readByte(offset++);
		GameConfig.vibration = readByte(offset++);
		GameConfig.clearedFlags = readByte(offset++);
		if ((GameConfig.clearedFlags & 8) != 0) {
			RaceStateMachine.newRecord = true;
		} else {
			RaceStateMachine.newRecord = false;
		}

	}

	public static void persist() {
		writeByte(0, GameConfig.language);
		int offset = 1;
		for (int slot = 0; slot < 4; ++slot) {
			writeLong(offset, GameConfig.bestLaps[slot]);
			offset += 8;
			writeLong(offset, GameConfig.bestTotals[slot]);
			offset += 8;
		}

		for (int slot = 0; slot < 6; ++slot) {
			writeLong(offset, GameConfig.rankingTimes[slot]);
			offset += 8;
		}

		writeByte(offset++, GameConfig.car);
		writeByte(offset++, GameConfig.transmission);
		writeByte(offset++, GameConfig.course);
		writeByte(offset++, GameConfig.controls);
		writeByte(offset++, GameConfig.sound);
		writeByte(offset++, GameConfig.vibration);
		writeByte(offset++, GameConfig.clearedFlags);
	}
}
