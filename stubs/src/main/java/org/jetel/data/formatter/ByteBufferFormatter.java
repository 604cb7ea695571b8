// Stand-in of the engine (the host): writes serialized records to a stream that ByteBufferParser reads back.
package org.jetel.data.formatter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.jetel.util.bytes.CloverBuffer;

public class ByteBufferFormatter {

	private OutputStream out;

	public void setDataTarget(OutputStream target) {
		out = target;
	}

	/** Writes the record's bytes from the buffer's position to its limit, after their length. */
	public void write(CloverBuffer record) throws IOException {
		byte[] bytes = new byte[record.remaining()];
		record.get(bytes);
		out.write(ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array());
	}

	/** Ends the stream. */
	public void close() throws IOException {
		out.close();
	}
}
