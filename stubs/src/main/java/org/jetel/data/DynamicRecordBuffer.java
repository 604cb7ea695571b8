// Stand-in of the engine (the host): a first-in first-out buffer of records, kept serialized in memory.
package org.jetel.data;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jetel.util.bytes.CloverBuffer;

public class DynamicRecordBuffer {

	private final Deque<byte[]> records = new ArrayDeque<byte[]>();
	private CloverBuffer buffer;

	public void init() {
		buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
	}

	/** Keeps a copy of the record. */
	public void writeRecord(DataRecord record) throws IOException, InterruptedException {
		buffer.clear();
		record.serialize(buffer);
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		records.add(bytes);
	}

	/** Ends writing; the records written stay to be read. */
	public void setEOF() throws IOException {
	}

	/** Reads the oldest record not read yet into the given one; null when none is left. */
	public DataRecord readRecord(DataRecord record) throws IOException, InterruptedException {
		byte[] bytes = records.poll();
		if (bytes == null) {
			return null;
		}
		CloverBuffer in = CloverBuffer.allocate(bytes.length);
		in.put(bytes).flip();
		record.deserialize(in);
		return record;
	}

	/** Empties the buffer for new records. */
	public void reset() {
		records.clear();
	}

	public void close() throws IOException {
		records.clear();
	}
}
