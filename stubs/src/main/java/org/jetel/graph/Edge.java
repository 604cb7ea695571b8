// Stand-in of the engine (the host): a bounded blocking queue of serialized records between two nodes.
package org.jetel.graph;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.jetel.data.DataRecord;
import org.jetel.data.Defaults;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.bytes.CloverBuffer;

/**
 * Carries serialized records from one writer node to one reader node through a single in-memory
 * queue of at most CAPACITY byte arrays, where an empty array marks end of data. In the engine,
 * edges come in several kinds chosen per edge, and some of those kinds buffer records on disk
 * rather than only in memory.
 */
public class Edge implements InputPortDirect, OutputPortDirect {

	private static final int CAPACITY = 5000;
	private static final byte[] EOF = new byte[0];

	private final String id;
	private final DataRecordMetadata metadata;
	private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(CAPACITY);
	private final CloverBuffer writeBuffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
	private final AtomicLong outputCounter = new AtomicLong();
	private final AtomicLong inputCounter = new AtomicLong();
	private int writerPort;
	private int readerPort;
	private volatile boolean eofSent;
	private volatile boolean eofReached;
	private volatile boolean readerDone;

	public Edge(String id, DataRecordMetadata metadata) {
		this.id = id;
		this.metadata = metadata;
	}

	void setPorts(int writerPort, int readerPort) {
		this.writerPort = writerPort;
		this.readerPort = readerPort;
	}

	@Override
	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	@Override
	public int getInputPortNumber() {
		return readerPort;
	}

	@Override
	public int getOutputPortNumber() {
		return writerPort;
	}

	@Override
	public long getInputRecordCounter() {
		return inputCounter.get();
	}

	@Override
	public long getOutputRecordCounter() {
		return outputCounter.get();
	}

	private void put(byte[] bytes) throws InterruptedException {
		if (eofSent) {
			throw new IllegalStateException("Edge " + id + ": record written after end of data");
		}
		if (!readerDone) {
			queue.put(bytes);
		}
	}

	@Override
	public synchronized void writeRecord(DataRecord record) throws IOException, InterruptedException {
		writeBuffer.clear();
		record.serialize(writeBuffer);
		writeBuffer.flip();
		writeRecordDirect(writeBuffer);
	}

	@Override
	public synchronized void writeRecordDirect(CloverBuffer record) throws IOException, InterruptedException {
		byte[] bytes = new byte[record.remaining()];
		record.get(bytes);
		put(bytes);
		outputCounter.incrementAndGet();
	}

	@Override
	public synchronized void eof() throws InterruptedException {
		if (!eofSent) {
			put(EOF);
			eofSent = true;
		}
	}

	/** True once the writer has sent end of data. */
	public boolean isEofSent() {
		return eofSent;
	}

	private byte[] take() throws InterruptedException {
		if (eofReached) {
			return null;
		}
		byte[] bytes = queue.take();
		if (bytes == EOF) {
			eofReached = true;
			return null;
		}
		inputCounter.incrementAndGet();
		return bytes;
	}

	@Override
	public DataRecord readRecord(DataRecord record) throws IOException, InterruptedException {
		byte[] bytes = take();
		if (bytes == null) {
			return null;
		}
		CloverBuffer buffer = CloverBuffer.allocate(bytes.length);
		buffer.put(bytes).flip();
		record.deserialize(buffer);
		return record;
	}

	@Override
	public boolean readRecordDirect(CloverBuffer record) throws IOException, InterruptedException {
		byte[] bytes = take();
		if (bytes == null) {
			return false;
		}
		record.clear();
		record.put(bytes).flip();
		return true;
	}

	/** True once a read has met end of data (a reader tests it after its last read returned a record). */
	@Override
	public boolean isEOF() {
		return eofReached;
	}

	/** The reader has finished: later records are dropped so that the writer never blocks. */
	void readerFinished() {
		readerDone = true;
		queue.clear();
	}
}
