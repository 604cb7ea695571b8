/*
 * Forms chunks from one record per port. A port's second record blocks its writer until the
 * current tuple is complete and flushed. A tuple flushes as soon as every port has contributed,
 * and marking a port done checks completeness again. A port that finishes while a tuple is still
 * waiting for its record raises an error, because the ports then sent different numbers of
 * records.
 */
package com.welvatec.cloveretl.component.barrier;

import java.util.Arrays;

import org.jetel.data.DataRecord;
import org.jetel.exception.JetelRuntimeException;

public class TuplePartitioner implements ChunkPartitioner {
	
	public TuplePartitioner(int portCount, ChunkProcessor processor) {
		this.portCount = portCount;
		this.processor = processor;
		this.arrived = new boolean[portCount];
		this.finished = new boolean[portCount];
	}

	@Override
	public void reset() {
		Arrays.fill(arrived, false);
		Arrays.fill(finished, false);
		pending = false;
	}

	@Override
	public synchronized void addRecord(int portIndex, DataRecord src, boolean success)
			throws InterruptedException {
		assert !finished[portIndex] : "unexpected record";
		// This loop waits inside the monitor, so writers on other ports can still enter and
		// complete the tuple.
		while (arrived[portIndex])	// wait until tuple complete and flushed
			wait();
		arrived[portIndex] = true;
		processor.addRecord(portIndex, src, success);
		pending = true;
		flushIfComplete();
	}
	
	private void flushIfComplete() throws InterruptedException {
		if (isTupleComplete()) {
			Arrays.fill(arrived, false);
			processor.flush();
			pending = false;
			notifyAll();	// wake up waiting buffer writers
		}
	}
	
	/**
	 * Returns false when nothing is pending, so ports that finish between tuples are fine. With a
	 * record pending, a missing port that has already finished throws. For example, if port 0
	 * sends 2 records and port 1 sends 1, the second tuple can never complete.
	 */
	private boolean isTupleComplete() {
		if (!pending)
			return false;
		for (int i = 0; i < portCount; i++) {
			if (!arrived[i]) {
				if (finished[i])
					throw new JetelRuntimeException(
							"Incoming tokens tuple is not complete. Tuple partitioner expects all input ports have same number of tokens.");
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized void markPortDone(int portIndex) throws InterruptedException {
		finished[portIndex] = true;
		flushIfComplete();
	}
	
	private int portCount;
	private boolean[] arrived;
	private boolean[] finished;
	private ChunkProcessor processor;
	private boolean pending;

}
