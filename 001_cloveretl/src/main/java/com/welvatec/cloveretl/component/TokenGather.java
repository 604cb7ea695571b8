/*
 * Copies every record from each input port to every output port, with one worker per input port
 * running in a cached thread pool so records from different inputs interleave as they arrive.
 * Output ports are wrapped in ConcurrentOutputPort so several workers can write to the same port.
 * When an input's metadata equals that of every output, its worker copies serialized bytes
 * directly; otherwise it copies fields by name through per-output buffer records. init builds the
 * ports, workers and pool, execute submits the workers and waits, postExecute clears the futures
 * and free shuts the pool down. Token tracking keeps a separate tracker for each thread.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.tools.LicenseChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.ctl.TLUtils;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.ConcurrentOutputPort;
import org.jetel.graph.InputPort;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.OutputPortDirect;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.CloverWorker;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ReformatComponentTokenTracker;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.bytes.CloverBuffer;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * Gathers data from the input ports and writes it to the output ports in random order.
 * 
 */
public class TokenGather extends Node {

    public static final String COMPONENT_TYPE = "TOKEN_GATHER";

    private static final Log LOG = LogFactory.getLog(TokenGather.class);

    /**
     * Shared by all workers; each entry wraps the output port at the same index.
     */
    private List<ConcurrentOutputPort> outputPorts;
    private List<CloverWorker> workers;  // one worker thread per input port
    /**
     * Concurrent map because each worker thread calls getTokenTracker from its own thread.
     */
    private Map<Thread, ComponentTokenTracker> tokenTrackers = new ConcurrentHashMap<Thread, ComponentTokenTracker>();
    private ThreadPoolExecutor executor;
    /**
     * Filled by execute and cleared by postExecute, so a later run does not wait on old futures.
     */
    private List<Future<?>> futures;

    /**
     * Use {@link TokenGather.fromXML(TransformationGraph graph, Element xmlElement)} to create 
     * an instance of this component from an XML definition.
     * 
     * @param id  component id
     * @param graph the transformation graph this component will belong to
     */
    public TokenGather(String id, TransformationGraph graph) {
        super(id, graph);
    }

    @Override
    public void init() throws ComponentNotReadyException {
        super.init();

        outputPorts = new ArrayList<ConcurrentOutputPort>();
        for (OutputPort output : getOutPorts()) {
            // The cast requires each output port to implement OutputPortDirect.
            outputPorts.add(new ConcurrentOutputPort((OutputPortDirect) output));
        }

        workers = new ArrayList<CloverWorker>();
        for (int i = 0; i < getInPorts().size(); i++) {
            // Example: with two outputs, if either has metadata different from this input, the
            // field-copy worker is used.
            if (canGatherDirectly(i)) {
                workers.add(new DirectPortGather(getInputPortDirect(i), outputPorts));
            } else {
                workers.add(new PortGather(getInputPort(i), outputPorts));
            }
        }

        // A cached pool creates threads on demand, so every worker runs at the same time whatever
        // the number of input ports.
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        futures = new ArrayList<Future<?>>();
    }

    @Override
    public Result execute() throws Exception {
        // initialize and run port gather workers
        for (CloverWorker worker : workers) {
            // All workers are submitted before any wait, so the input ports drain in parallel.
            futures.add(executor.submit(worker));
        }
        // wait until all job threads are finished
        for (Future<?> future : futures) {
            try {
                // Waits in submission order; the first worker failure is rethrown with its cause,
                // and the futures after it are not awaited.
                future.get();
            } catch (ExecutionException e) {
                throw new JetelRuntimeException("Port token gather failed.", e.getCause());
            }
        }

        // An abort while the workers run gives ABORTED even though all futures completed.
        return runIt ? Result.FINISHED_OK : Result.ABORTED;
    }

    @Override
    public void postExecute() throws ComponentNotReadyException {
        super.postExecute();

        // Null when init has not run.
        if (futures != null) {
            futures.clear();
        }
    }

    @Override
    public void free() {
        super.free();
        // The pool made by init ends with the component; workers still running are interrupted.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private boolean canGatherDirectly(int inPortIndex) {
        // Port metadata is compared with TLUtils.equals against each output; with no outputs the
        // method returns true.
        DataRecordMetadata inputMetadata = getInputPort(inPortIndex).getMetadata();
        for (OutputPort outputPort : getOutPorts()) {
            if (!TLUtils.equals(outputPort.getMetadata(), inputMetadata)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getType() {
        return COMPONENT_TYPE;
    }

    public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException,
            AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
        return new TokenGather(xattribs.getString(XML_ID_ATTRIBUTE),
                graph);
    }
    
    @Override
    public ConfigurationStatus checkConfig(ConfigurationStatus status) {
        super.checkConfig(status);
        
        // Requires at least one input port and one output port; on a port problem it returns
        // without the license check.
        if (!checkInputPorts(status, 1, Integer.MAX_VALUE) || !checkOutputPorts(status, 1, Integer.MAX_VALUE)) {
            return status;
        }
        
        // A missing jobflow license is reported as an error but does not stop the method from
        // returning the status.
        if (!LicenseChecker.isAvailable("com.cloveretl.server", "com.cloveretl.server.jobflow")) {
            status.add(new ConfigurationProblem("CloverETL Server license for jobflow is expired or not available.", ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.HIGH));
        }
        
        return status;
    }

    @Override
    protected ComponentTokenTracker createComponentTokenTracker() {
        // No component-wide tracker; getTokenTracker creates one per thread instead.
        return null;
    }

    @Override
    public ComponentTokenTracker getTokenTracker() {
        // Lazily creates a ReformatComponentTokenTracker for the calling thread; only that thread
        // writes its own key, so get followed by put does not race.
        ComponentTokenTracker tokenTracker = tokenTrackers.get(Thread.currentThread());
        if (tokenTracker == null) {
            tokenTracker = new ReformatComponentTokenTracker(this);
            tokenTrackers.put(Thread.currentThread(), tokenTracker);
        }
        return tokenTracker;
    }
    
    /**
     * Helper class for writing buffered data to output port.
     *
     */
    private static class OutputPortWriter {

        private OutputPort outputPort;
        /**
         * Reused for every record written to this port.
         */
        private DataRecord buffer;

        public OutputPortWriter(OutputPort outputPort) {
            this.outputPort = outputPort;
            // The buffer uses the output metadata, so input fields missing from the output are
            // dropped.
            buffer = DataRecordFactory.newRecord(outputPort.getMetadata());
            buffer.init();
        }

        public void write(DataRecord record) throws IOException, InterruptedException {
            // Resetting first keeps output-only fields from carrying values over from the previous
            // record.
            buffer.reset();
            buffer.copyFieldsByName(record);
            outputPort.writeRecord(buffer);
        }
    }

    /*
     * Worker threads wrapper component.
     */
    private class PortGather extends CloverWorker {

        private InputPort inputPort;
        private List<OutputPortWriter> writers;
        private DataRecord record;

        public PortGather(InputPort inputPort, List<ConcurrentOutputPort> outputPorts) {
            // The thread name combines the component id with the input port number.
            super(TokenGather.this, "TokenGather(" + TokenGather.this.getId() + ") PortGather(" + inputPort.getInputPortNumber() + ")");
            this.inputPort = inputPort;
            this.writers = new ArrayList<OutputPortWriter>();

            // One record per worker, reused for every read.
            this.record = DataRecordFactory.newRecord(inputPort.getMetadata());
            this.record.init();

            // Each worker builds its own writers, so buffer records are never shared between
            // threads.
            for (ConcurrentOutputPort cop : outputPorts) {
                this.writers.add(new OutputPortWriter(cop));
            }
        }

        @Override
        public void work() throws InterruptedException {
            LOG.debug("Port '" + inputPort.getInputPortNumber() + "' is gathered.");
            try {
                // Ends at end of input or when the component is aborted.
                while (inputPort.readRecord(record) != null && runIt) {
                    for (OutputPortWriter opw : writers) {
                        // The same record goes to every output port.
                        opw.write(record);
                    }
                    SynchronizeUtils.cloverYield();
                }
            } catch (Exception e) {
                throw new JetelRuntimeException("DirectPortGather " + inputPort.getInputPortNumber() + " failed.", e);
            }
        }
    }

    private class DirectPortGather extends CloverWorker {

        private InputPortDirect inputPort;
        private List<ConcurrentOutputPort> outputPorts;
        private CloverBuffer buffer;

        public DirectPortGather(InputPortDirect inputPort, List<ConcurrentOutputPort> outputPorts) {
            super(TokenGather.this, "TokenGather(" + TokenGather.this.getId() + ") DirectPortGather(" + inputPort.getInputPortNumber() + ")");
            this.inputPort = inputPort;
            this.outputPorts = outputPorts;

            // The direct buffer starts at the default record size and may grow up to the record
            // size limit.
            this.buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
        }

        @Override
        public void work() throws InterruptedException {
            LOG.debug("Port '" + inputPort.getInputPortNumber() + "' is gathered.");
            try {
                // readRecordDirect returns false at end of input.
                while (inputPort.readRecordDirect(buffer) && runIt) {
                    for (ConcurrentOutputPort cop : outputPorts) {
                        cop.writeRecordDirect(buffer);
                        // Rewinding after each write lets the next output port read the serialized
                        // record from its start.
                        buffer.rewind();
                    }
                    SynchronizeUtils.cloverYield();
                }
            } catch (Exception e) {
                throw new JetelRuntimeException("DirectPortGather " + inputPort.getInputPortNumber() + " failed.", e);
            }
        }
    }
}
