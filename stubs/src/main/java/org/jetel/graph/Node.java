// Stand-in of the engine (the host): a component of a graph, run on its own thread.
package org.jetel.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;
import org.jetel.graph.runtime.tracker.BasicComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.bytes.CloverBuffer;

/**
 * Holds a component's graph, its ports in maps keyed by port index, its run flag and its result
 * code, together with helpers that components call to read, write, broadcast and check their
 * setup. NodeRunner sets the thread and the result code around execute().
 */
public abstract class Node {

	public static final String XML_ID_ATTRIBUTE = "id";
	public static final String XML_TYPE_ATTRIBUTE = "type";

	private final String id;
	private TransformationGraph graph;
	private final Map<Integer, InputPort> inPorts = new TreeMap<Integer, InputPort>();
	private final Map<Integer, OutputPort> outPorts = new TreeMap<Integer, OutputPort>();
	protected ComponentTokenTracker tokenTracker;
	private boolean initialized;
	private Thread nodeThread;
	private Logger log;

	protected volatile boolean runIt = true;
	private volatile Result resultCode = Result.N_A;

	public Node(String id) {
		this.id = id;
	}

	public Node(String id, TransformationGraph graph) {
		this(id);
		this.graph = graph;
	}

	public abstract String getType();

	protected abstract Result execute() throws Exception;

	public String getId() {
		return id;
	}

	/**
	 * In this stub the name is always the id, unlike the engine, where a node's name is a separate
	 * attribute that can differ from its id.
	 */
	public String getName() {
		return id;
	}

	public TransformationGraph getGraph() {
		return graph;
	}

	public void setGraph(TransformationGraph graph) {
		this.graph = graph;
	}

	public Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(getClass().getName() + "." + id);
		}
		return log;
	}

	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		return status;
	}

	public void init() throws ComponentNotReadyException {
		tokenTracker = createComponentTokenTracker();
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void preExecute() throws ComponentNotReadyException {
		runIt = true;
	}

	public void postExecute() throws ComponentNotReadyException {
	}

	public void free() {
	}

	/** Makes the node ready for another run. */
	public void reset() throws ComponentNotReadyException {
	}

	public boolean runIt() {
		return runIt;
	}

	/** Stops the node: clears runIt and interrupts its thread. */
	public void abort() {
		runIt = false;
		if (nodeThread != null) {
			nodeThread.interrupt();
		}
	}

	void setNodeThread(Thread nodeThread) {
		this.nodeThread = nodeThread;
	}

	/** RUNNING while execute() runs, then its result (ERROR when it failed); N_A before. */
	public Result getResultCode() {
		return resultCode;
	}

	void setResultCode(Result resultCode) {
		this.resultCode = resultCode;
	}

	protected ComponentTokenTracker createComponentTokenTracker() {
		return new BasicComponentTokenTracker(this);
	}

	public ComponentTokenTracker getTokenTracker() {
		return tokenTracker;
	}

	// ports

	public void addInputPort(int index, InputPort port) {
		inPorts.put(index, port);
	}

	public void addOutputPort(int index, OutputPort port) {
		outPorts.put(index, port);
	}

	public InputPort getInputPort(int index) {
		return inPorts.get(index);
	}

	public OutputPort getOutputPort(int index) {
		return outPorts.get(index);
	}

	public InputPortDirect getInputPortDirect(int index) {
		return (InputPortDirect) inPorts.get(index);
	}

	public OutputPortDirect getOutputPortDirect(int index) {
		return (OutputPortDirect) outPorts.get(index);
	}

	public List<InputPort> getInPorts() {
		return new ArrayList<InputPort>(inPorts.values());
	}

	public List<OutputPort> getOutPorts() {
		return new ArrayList<OutputPort>(outPorts.values());
	}

	public Map<Integer, OutputPort> getOutputPorts() {
		return outPorts;
	}

	public List<DataRecordMetadata> getInMetadata() {
		List<DataRecordMetadata> metadata = new ArrayList<DataRecordMetadata>();
		for (InputPort port : inPorts.values()) {
			metadata.add(port.getMetadata());
		}
		return metadata;
	}

	public List<DataRecordMetadata> getOutMetadata() {
		List<DataRecordMetadata> metadata = new ArrayList<DataRecordMetadata>();
		for (OutputPort port : outPorts.values()) {
			metadata.add(port.getMetadata());
		}
		return metadata;
	}

	public DataRecordMetadata[] getInMetadataArray() {
		return getInMetadata().toArray(new DataRecordMetadata[0]);
	}

	public DataRecordMetadata[] getOutMetadataArray() {
		return getOutMetadata().toArray(new DataRecordMetadata[0]);
	}

	public DataRecord readRecord(int inPort, DataRecord record) throws IOException, InterruptedException {
		return inPorts.get(inPort).readRecord(record);
	}

	public void writeRecord(int outPort, DataRecord record) throws IOException, InterruptedException {
		outPorts.get(outPort).writeRecord(record);
	}

	public void writeRecordBroadcastDirect(CloverBuffer record) throws IOException, InterruptedException {
		for (OutputPort port : outPorts.values()) {
			record.rewind();
			((OutputPortDirect) port).writeRecordDirect(record);
		}
	}

	public void broadcastEOF() throws InterruptedException {
		for (OutputPort port : outPorts.values()) {
			port.eof();
		}
	}

	// checkConfig helpers

	protected boolean checkInputPorts(ConfigurationStatus status, int min, int max) {
		return checkPorts(status, "input", inPorts, min, max);
	}

	/**
	 * This stub ignores checkNonAssignedPorts and checks only the port count and the highest port
	 * index. The engine uses the flag to decide whether port numbers left unconnected are
	 * reported.
	 */
	protected boolean checkInputPorts(ConfigurationStatus status, int min, int max, boolean checkNonAssignedPorts) {
		return checkInputPorts(status, min, max);
	}

	protected boolean checkOutputPorts(ConfigurationStatus status, int min, int max) {
		return checkPorts(status, "output", outPorts, min, max);
	}

	protected boolean checkOutputPorts(ConfigurationStatus status, int min, int max, boolean checkNonAssignedPorts) {
		return checkOutputPorts(status, min, max);
	}

	private boolean checkPorts(ConfigurationStatus status, String kind, Map<Integer, ?> ports, int min, int max) {
		int count = ports.size();
		int highest = ports.isEmpty() ? -1 : ((TreeMap<Integer, ?>) ports).lastKey();
		boolean ok = true;
		if (count < min) {
			status.add("At least " + min + " " + kind + " port(s) must be defined!", Severity.ERROR, this, Priority.NORMAL);
			ok = false;
		}
		if (count > max || highest >= max) {
			status.add("At most " + max + " " + kind + " port(s) can be defined!", Severity.ERROR, this, Priority.NORMAL);
			ok = false;
		}
		return ok;
	}

	protected boolean checkMetadata(ConfigurationStatus status, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
		if (inMetadata != null && outMetadata != null && inMetadata.getNumFields() != outMetadata.getNumFields()) {
			status.add("Metadata " + inMetadata.getName() + " and " + outMetadata.getName() + " do not match", Severity.WARNING, this, Priority.NORMAL);
			return false;
		}
		return true;
	}

	protected boolean checkMetadata(ConfigurationStatus status, Collection<DataRecordMetadata> inMetadata, Collection<DataRecordMetadata> outMetadata) {
		boolean ok = true;
		for (DataRecordMetadata in : inMetadata) {
			for (DataRecordMetadata out : outMetadata) {
				ok &= checkMetadata(status, in, out);
			}
		}
		return ok;
	}

	protected boolean checkMetadata(ConfigurationStatus status, Collection<DataRecordMetadata> inMetadata, Collection<DataRecordMetadata> outMetadata, boolean checkFixDelType) {
		return checkMetadata(status, inMetadata, outMetadata);
	}

	@Override
	public String toString() {
		return getType() + "[" + id + "]";
	}
}
