/*
 * Spreads the records of a single input port over every output port, with one worker thread per
 * output port; each worker repeatedly takes the next record from a shared concurrent reader and
 * writes it to its own port, so the split follows how quickly each worker gets through its writes
 * rather than a fixed rotation. init must run before execute, because it builds the shared reader
 * and the workers. execute starts all workers, joins them in port order, rethrows a worker's
 * exception, and broadcasts EOF once the loop completes.
 */
package com.welvatec.cloveretl.component;

import java.io.IOException;

import org.jetel.data.Defaults;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.ConcurrentInputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPortDirect;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.CloverWorker;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.bytes.CloverBuffer;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class LoadBalancingPartition extends Node {
	private static String TYPE_NAME = "LOAD_BALANCING_PARTITION";		

	private ConcurrentInputPort inputPort;
	/**
	 * One worker per output port, indexed by port number; filled in init.
	 */
	private PortWorker[] workers;
	
	public LoadBalancingPartition(String id, TransformationGraph graph) {
		super(id, graph);
	}
	
	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		
		// Wraps input port 0 so that several worker threads can read from it at once; checkConfig
		// requires exactly one input port.
		inputPort = new ConcurrentInputPort(getInputPortDirect(0));
		workers = new PortWorker[getOutPorts().size()];
		for (int i = 0; i < getOutputPorts().size(); i++) {
			workers[i] = new PortWorker(getOutputPortDirect(i));
		}
	}

	@Override
	protected Result execute() throws Exception {
		for (PortWorker worker : workers) {
			worker.startWorker();
		}

		for (PortWorker worker : workers) {

			/*
			 * Make sure all workers have finished before re-throwing an
			 * exception.
			 */

			worker.getThread().join();
			// Each worker's exception is checked right after its own join, in port order.
			if (worker.getException() != null) {
				throw worker.getException();
			}
		}
		
		// Reached only after every worker has been joined without an exception, so no port gets
		// EOF while a worker could still write to it.
		broadcastEOF();
		// runIt is also checked in each worker's loop, so a cleared flag both stops the copying
		// and reports ABORTED here.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);

		// Requires exactly one input port and at least one output port; further checks are skipped
		// when the port counts fail.
		if (!checkInputPorts(status, 1, 1) || !checkOutputPorts(status, 1, Integer.MAX_VALUE, true))
			return status;
		
		checkMetadata(status, getInMetadata(), getOutMetadata(), false);
		
		return status;
	}	
	
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xml = new ComponentXMLAttributes(xmlElement, graph); 
		return new LoadBalancingPartition(xml.getString("id"), graph);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	private class PortWorker extends CloverWorker {
		
		private OutputPortDirect outputPort;
		/**
		 * Each worker has its own buffer, which is reused for every record it reads, so threads
		 * never share one.
		 */
		private CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		
		public PortWorker(OutputPortDirect outputPort) {
			super(LoadBalancingPartition.this, "Port_" + outputPort.getOutputPortNumber());
			this.outputPort = outputPort;
		}

		@Override
		public void work() throws InterruptedException {
			try {
				// Ends when the input reports no more records or when runIt is cleared.
				while (LoadBalancingPartition.this.runIt && inputPort.readRecordDirect(buffer)) {
					outputPort.writeRecordDirect(buffer);
					// Gives other threads a chance to run between records.
					SynchronizeUtils.cloverYield();
				}
			} catch (IOException e) {
				// Wraps the IOException in an unchecked exception because work declares only
				// InterruptedException.
				throw new JetelRuntimeException(e);
			}
		}
		
	}

}
