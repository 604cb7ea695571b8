/*
 * Passes every record straight to the processor and flushes it once, after every port has reported
 * done and at least one record has arrived. reset() must run before first use, because it sets the
 * countdown of remaining ports and the constructor does not.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.data.DataRecord;

public class AllPartitioner implements ChunkPartitioner {
	
	public AllPartitioner(int portCount, ChunkProcessor processor) {
		this.portCount = portCount;
		this.processor = processor;
	}

	@Override
	public void reset() {
		remaining = portCount;
		received = false;
	}

	@Override
	public synchronized void addRecord(int portIndex, DataRecord src, boolean success)
			throws InterruptedException {
		processor.addRecord(portIndex, src, success);
		received = true;
	}

	@Override
	public synchronized void markPortDone(int portIndex) throws InterruptedException {
		remaining--;
		if (remaining == 0 && received)
			processor.flush();
	}
	
	private int portCount;
	private int remaining;
	private ChunkProcessor processor;
	private boolean received;

}
