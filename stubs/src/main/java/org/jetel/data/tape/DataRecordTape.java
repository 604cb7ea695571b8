// Stand-in of the engine (the host): a tape of serialized records in chunks, kept in memory.
package org.jetel.data.tape;

import java.util.ArrayList;
import java.util.List;

import org.jetel.data.DataRecord;
import org.jetel.data.Defaults;
import org.jetel.util.bytes.CloverBuffer;

/**
 * Records are put at the end of the current (last added) chunk and read from it after {@link #rewind()}. Only
 * the current chunk is read, so earlier chunks are not kept.
 */
public class DataRecordTape {

	private List<byte[]> current;
	private int readPosition;
	private final CloverBuffer buffer = CloverBuffer.allocate(Defaults.Record.RECORD_INITIAL_SIZE);

	/** In memory the buffer size has no use. */
	public void open(int bufferSize) {
	}

	public void addDataChunk() {
		current = new ArrayList<byte[]>();
		readPosition = 0;
	}

	public void put(DataRecord record) {
		buffer.clear();
		record.serialize(buffer);
		buffer.flip();
		put(buffer);
	}

	/** Puts the buffer's remaining bytes as one record. */
	public void put(CloverBuffer record) {
		byte[] bytes = new byte[record.remaining()];
		record.get(bytes);
		current.add(bytes);
	}

	public void rewind() {
		readPosition = 0;
	}

	/** Reads the next record of the current chunk into the given one; false after the last. */
	public boolean get(DataRecord record) {
		if (current == null || readPosition >= current.size()) {
			return false;
		}
		byte[] bytes = current.get(readPosition++);
		buffer.clear();
		buffer.put(bytes).flip();
		record.deserialize(buffer);
		return true;
	}

	/** Nothing is buffered in memory. */
	public void clearBuffer() {
	}

	/** Drops the records. */
	public void clear() {
		current = null;
		readPosition = 0;
	}

	public void close() {
		clear();
	}
}
