// Stand-in of the engine (the host): reads back a stream of serialized records that ByteBufferFormatter wrote.
package org.jetel.data.parser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.exception.BadDataFormatException;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.bytes.CloverBuffer;

public class ByteBufferParser {

	private final DataRecordMetadata metadata;
	private DataRecord check;
	private DataInputStream in;
	private long recordNumber;

	public ByteBufferParser(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	public void init() {
		check = DataRecordFactory.newRecord(metadata);
		check.init();
	}

	public void setDataSource(InputStream source) {
		in = new DataInputStream(new BufferedInputStream(source));
		recordNumber = 0;
	}

	/**
	 * Puts the next record's bytes into the buffer, flipped for reading; false at the end of the stream.
	 * A record that does not fit the metadata is passed over and reported as a BadDataFormatException.
	 */
	public boolean getNext(CloverBuffer record) throws IOException {
		int length;
		try {
			length = in.readInt();
		} catch (EOFException e) {
			return false;
		}
		recordNumber++;
		if (length < 0 || length > Defaults.Record.RECORD_LIMIT_SIZE) {
			throw new IOException("Record " + recordNumber + " of the stream has an invalid length " + length);
		}
		byte[] bytes = new byte[length];
		try {
			in.readFully(bytes);
		} catch (EOFException e) {
			throw new BadDataFormatException("Record " + recordNumber + " of the stream is incomplete");
		}
		record.clear();
		record.put(bytes).flip();
		try {
			check.deserialize(record);
		} catch (RuntimeException e) {
			throw new BadDataFormatException("Record " + recordNumber + " of the stream does not fit metadata " + metadata.getName(), e);
		}
		if (record.hasRemaining()) {
			throw new BadDataFormatException("Record " + recordNumber + " of the stream does not fit metadata " + metadata.getName());
		}
		record.rewind();
		return true;
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			// nothing more to read
		}
	}
}
