/*
 * Base for chunk processors that buffer incoming records per input port until the chunk is
 * flushed. addRecord feeds each record's success flag to the evaluator and writes the record into
 * its port's buffer. Subclasses implement flush, which reads the buffers back port by port and
 * routes the records through the collector and the context. resetAll clears the evaluator, the
 * reusable success and failure records and all buffers, so each chunk starts empty.
 */
package com.welvatec.cloveretl.component.barrier;

import java.io.IOException;

import org.jetel.data.DataRecord;
import org.jetel.data.DynamicRecordBuffer;
import org.jetel.exception.JetelRuntimeException;

public abstract class BufferedChunkProcessor implements ChunkProcessor {
	
	/**
	 * Holds one dynamic record buffer per port, plus one template record per port. The template is
	 * duplicated from the first record written to that port, and read() reuses it to load records
	 * back.
	 */
	public static class PortBuffers {
		
		public PortBuffers(int portCount) {
			this.portCount = portCount;
			portBuffers = new DynamicRecordBuffer[portCount];
			for (int i = 0; i < portCount; i++) {
				portBuffers[i] = new DynamicRecordBuffer();
				portBuffers[i].init();
			}
			portRecords = new DataRecord[portCount];
			reading = false;
			currentPort = -1;
			empty = true;
		}
		
		public void write(int portIndex, DataRecord src) throws InterruptedException {
			if (reading)
				throw new IllegalStateException();
			if (portIndex < 0 || portIndex >= portCount)
				throw new IllegalArgumentException("port index out of range");
			// Metadata is compared by identity with the port's template, because every record of
			// the port is read back into that template.
			if (portRecords[portIndex] != null) {
				if (portRecords[portIndex].getMetadata() != src.getMetadata())
					throw new IllegalArgumentException("wrong metadata");
			}
			else {
				portRecords[portIndex] = src.duplicate();
			}
			try {
				portBuffers[portIndex].writeRecord(src);
			} catch (IOException ex) {
				throw new JetelRuntimeException(ex);
			}
			empty = false;
		}
		
		public DataRecord read() throws InterruptedException {
			// On the first read, advancePort marks the end of data on every buffer and moves to
			// the first port that received a record.
			if (currentPort == -1 && !advancePort())
				return null;
			DataRecord ret = null;
			while (ret == null) {
				try {
					// The port's template record is filled and returned, so the next read on that
					// port overwrites it.
					ret = portBuffers[currentPort].readRecord(portRecords[currentPort]);
				} catch (IOException ex) {
					throw new JetelRuntimeException(ex);
				}
				if (ret == null && !advancePort())
					return null;
			}
			return ret;
		}
		
		private boolean advancePort() throws InterruptedException {
			if (currentPort == -1) {
				for (int i = 0; i < portCount; i++) {
					try {
						portBuffers[i].setEOF();
					} catch (IOException ex) {
						throw new JetelRuntimeException(ex);
					}
				}
			}
			// Ports without a template never received a record and are skipped. Running past the
			// last port means every buffer has been drained.
			do {
				currentPort++;
				if (currentPort >= portCount)
					return false;
			} while (portRecords[currentPort] == null);
			return true;
		}
		
		public boolean isEmpty() throws InterruptedException {
			return empty;
		}
		
		/**
		 * Buffer contents and the read position are cleared, but the templates are kept, so a
		 * port's metadata is still checked against its first record in later chunks.
		 */
		public void reset() {
			reading = false;
			currentPort = -1;
			for (int i = 0; i < portCount; i++) {
				portBuffers[i].reset();
			}
			empty = true;
		}
		
		public void close() {
			for (int i = 0; i < portCount; i++) {
				try {
					portBuffers[i].close();
				} catch (Exception ex) {
					throw new JetelRuntimeException(
							"dynamic record buffer cannot be closed", ex);
				}
			}
		}
		
		private int portCount;
		private DynamicRecordBuffer[] portBuffers;
		private DataRecord[] portRecords;
		private boolean reading;
		private int currentPort;
		private boolean empty;
		
	}
	
	public BufferedChunkProcessor(int portCount, ChunkContext context,
			SuccessEvaluator evaluator, ChunkCollector output) {
		this.context = context;
		this.evaluator = evaluator;
		this.output = output;
		// Either record may be null; flush then passes the chunk's records to discard instead of
		// emitting them.
		successRecord = context.createSuccessRecord();
		failureRecord = context.createFailureRecord();
		this.buffers = new PortBuffers(portCount);
	}

	@Override
	public void reset() {
		resetAll();
	}

	@Override
	public void addRecord(int portIndex, DataRecord src, boolean success) throws InterruptedException {
		// called from inside monitor only
		evaluator.evaluate(success);
		buffers.write(portIndex, src);
	}

	@Override
	public abstract void flush() throws InterruptedException;
	
	/**
	 * Runs at the end of every flush, as well as from reset, so the next chunk begins with a fresh
	 * verdict and empty buffers.
	 */
	protected void resetAll() {
		evaluator.reset();
		if (successRecord != null) {
			successRecord.reset();
		}
		if (failureRecord != null) {
			failureRecord.reset();
		}
		buffers.reset();
	}

	@Override
	public void close() {
		buffers.close();
	}
	
	protected ChunkContext context;
	protected SuccessEvaluator evaluator;
	protected DataRecord successRecord;
	protected DataRecord failureRecord;
	protected PortBuffers buffers;
	protected ChunkCollector output;
	
}
