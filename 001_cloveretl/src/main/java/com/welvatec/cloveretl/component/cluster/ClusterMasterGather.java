/*
 * Runs on the primary worker as the master delegate, merging records from the local input port
 * (slot 0) with record streams from other workers (slots 1 to n) into one output port. prepare
 * resolves the merging type, the ports and, for merge by key, an ordered record key. start then
 * fetches the remote streams through the graph's authority proxy and opens one ByteBufferParser on
 * each. run dispatches to one of three strategies. Simple gather copies every source on its own
 * thread into a shared ConcurrentOutputPort, while round robin and merge by key read all sources
 * on the calling thread. The expected call order is prepare, start, run, finish.
 */
package com.welvatec.cloveretl.component.cluster;

import com.welvatec.cloveretl.component.ClusterGather;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.data.RecordKey;
import org.jetel.data.RecordOrderedKey;
import org.jetel.data.parser.ByteBufferParser;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelException;
import org.jetel.exception.PolicyType;
import org.jetel.graph.ConcurrentOutputPort;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPortDirect;
import org.jetel.graph.Result;
import org.jetel.graph.runtime.CloverWorker;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.bytes.CloverBuffer;
import org.jetel.util.key.KeyTokenizer;
import org.jetel.util.key.RecordKeyTokens;
import org.jetel.util.string.StringUtils;

public class ClusterMasterGather extends ClusterComponentDelegate {

	private static final Log LOG = LogFactory.getLog(ClusterMasterGather.class);


	private static final int INPUT_PORT_INDEX = 0;
	private static final int OUTPUT_PORT_INDEX = 0;

	private String mergingTypeName;
	/**
	 * Used whenever no merging type name was set, or when the name is empty.
	 */
	private MergingType mergingType = MergingType.SIMPLE_GATHER;
	private String mergeKey;
	private RecordKey recordKey;
	private boolean equalNull = true;
	
	/**
	 * Null unless setDataPolicy is called. Only CONTROLLED makes a malformed remote record get
	 * logged and skipped; any other value, null included, rethrows the parse error.
	 */
	private PolicyType policyType;

	private DataRecordMetadata inputMetadata;
	private InputPortDirect inputPort;
	
	private DataRecordMetadata outputMetadata;
	private OutputPortDirect outputPort;
	
	private InputStream[] inputStreams;
	private ByteBufferParser[] parsers;

	public ClusterMasterGather() {
		super();
	}

	@Override
	public void prepare() throws ComponentNotReadyException {
		// The name is matched without regard to case, so "MERGEBYKEY" selects MERGE_BY_KEY. An
		// unknown name stops preparation with ComponentNotReadyException.
		if (!StringUtils.isEmpty(mergingTypeName)) {
			try {
				mergingType = MergingType.valueFrom(mergingTypeName);
			} catch (JetelException e) {
				throw new ComponentNotReadyException(e);
			}
		}
		inputPort = node.getInputPortDirect(INPUT_PORT_INDEX);
		inputMetadata = inputPort.getMetadata();
		
		outputPort = node.getOutputPortDirect(OUTPUT_PORT_INDEX);
		// A missing output edge is reported here, before any stream is opened.
		if (outputPort == null) {
			throw new ComponentNotReadyException(node, "Output isn't connected! Please check phase edges. This may be caused by different primary workers in two phases.");
		}
		outputMetadata = outputPort.getMetadata();

		if (mergingType == MergingType.MERGE_BY_KEY) {
			RecordKeyTokens keyTokens; 
			try {
				keyTokens = KeyTokenizer.tokenizeRecordKey(mergeKey);
			} catch (JetelException e1) {
				throw new ComponentNotReadyException(node, "Merge key '" + mergeKey + "' is invalid.", e1);
			}
			// The key is bound to the input metadata, the same layout the parsers use, so local
			// and remote records compare field by field.
			recordKey = new RecordOrderedKey(keyTokens, inputMetadata);
			recordKey.setEqualNULLs(equalNull);
			try {
				recordKey.init();
			} catch (Exception e) {
				throw new ComponentNotReadyException(node, "mergeKey", e.getMessage());
			}
		}
	}

	@Override
	public void start() throws ComponentNotReadyException {
		try {
			// The array length fixes the number of remote slots. With zero streams, every strategy
			// reads only the local port.
			inputStreams = node.getGraph().getAuthorityProxy().getClusterGatherInputStreams(node.getId());
		} catch (IOException e) {
			throw new ComponentNotReadyException(node, "Slave output streams are not available.", e);
		}
		parsers = new ByteBufferParser[inputStreams.length];
		for (int i = 0; i < parsers.length; i++) {
			// Each parser decodes its stream with the input metadata, so remote workers must send
			// records in that layout.
			parsers[i] = new ByteBufferParser(inputMetadata);
			parsers[i].init();
			parsers[i].setDataSource(inputStreams[i]);
		}
	}

	@Override
	public Result run() throws Exception {
		switch (mergingType) {
		case MERGE_BY_KEY:
			mergeByKey();
			break;
		case SIMPLE_GATHER:
			gatherSimple();
			break;
		case ROUND_ROBIN:
			roundRobin();
			break;
		default:
			throw new RuntimeException("Unknown merging type: " + mergingType);
		}
		// A strategy can return early because node.runIt() turned false; in that case the run
		// reports ABORTED instead of FINISHED_OK.
		return node.runIt() ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void finish() throws ComponentNotReadyException {
		if (parsers != null) {
			 for (int i = 0; i < parsers.length; i++) {
				if (parsers[i] != null) {
					// Only logs each open parser and leaves the remote streams open.
					LOG.info("ClusterGather-master; Avoid closing remote stream " + parsers[i]);
				}
			}
		}
	}
	
	@Override
	public void reset() throws ComponentNotReadyException {
	}

	private void mergeByKey() throws Exception {
		// All three arrays have parsers.length + 1 slots: index 0 is the local port and index i +
		// 1 is parsers[i]. Three remote streams, for example, give four slots.
		boolean[] finished = new boolean[parsers.length + 1];
		Arrays.fill(finished, false);
		DataRecord[] records = new DataRecord[parsers.length + 1];
		for (int i = 0; i < records.length; i++) {
			records[i] = DataRecordFactory.newRecord(inputMetadata);
			records[i].init();
		}
		CloverBuffer[] buffers = new CloverBuffer[parsers.length + 1];
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		}

		// Primes every slot with its first record; the returned count excludes sources that were
		// empty from the start.
		int activeInputs = readFirstRecords(records, buffers, parsers, finished);

		// Each pass writes the slot whose current record has the smallest key, then refills only
		// that slot, so sorted inputs produce sorted output. With slot keys 5, 2, 7, slot 1 is
		// written and its next record read.
		while (node.runIt() && activeInputs > 0) {
			int minimumIndex = selectMinRecord(records, finished);
			if (minimumIndex != -1) {
				// The buffer still holds the record's serialized bytes, because it was rewound
				// after deserializing.
				outputPort.writeRecordDirect(buffers[minimumIndex]);
				DataRecord next;
				if (minimumIndex > 0) {
					// with controlled policy a malformed record is skipped and the next one is read
					while (true) {
						try {
							 if (parsers[minimumIndex - 1].getNext(buffers[minimumIndex])) {
								 next = records[minimumIndex];
								 next.deserialize(buffers[minimumIndex]);
								 // Rewinding leaves the buffer at its start, ready to be written
								 // directly when this slot becomes the minimum.
								 buffers[minimumIndex].rewind();
							 } else {
								 next = null;
							 }
							 break;
						} catch (BadDataFormatException e) {
							if (policyType == PolicyType.CONTROLLED) {
								LOG.warn(e.getMessage());
							} else {
								throw e;
							}
						}
					}
				} else {
					if (inputPort.readRecordDirect(buffers[0])) {
						next = records[0];
						next.deserialize(buffers[0]);
						buffers[0].rewind();
					} else {
						next = null;
					}
				}
				// A null record together with finished set to true makes selectMinRecord skip this
				// slot from now on.
				records[minimumIndex] = next;
				if (next == null) {
					activeInputs--;
					finished[minimumIndex] = true;
				}
			}
		}
	}

	private void gatherSimple() throws Exception {
		// All workers share one concurrent port, so records from different sources interleave in
		// no fixed order.
		ConcurrentOutputPort outputDirectPort = new ConcurrentOutputPort(outputPort);
		GatherWorker[] workers = new GatherWorker[parsers.length + 1];
		workers[0] = new ReadWorker("PortWorker", inputPort, outputDirectPort);
		for (int i = 1; i < parsers.length + 1; i++) {
			workers[i] = new ParseWorker("StreamWorker" + i, parsers[i - 1], outputDirectPort);
		}
		Thread[] threads = new Thread[workers.length];
		for (int i = 0; i < workers.length; i++) {
			threads[i] = workers[i].startWorker();
		}
		// Threads are joined in slot order, port worker first, and the first stored exception
		// found is rethrown.
		for (int i = 0; i < workers.length; i++) {
			threads[i].join();
			if (workers[i].getException() != null) {
				throw workers[i].getException();
			}
		}
	}

	private void roundRobin() throws Exception {
		CloverBuffer buf = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		// All slots start active, and finished slots are skipped as the index wraps. With two
		// streams the order is 0, 1, 2, 0, …; once slot 1 ends it becomes 0, 2, 0, 2.
		int activeInputs = parsers.length + 1;
		int currentInput = -1;
		boolean[] finished = new boolean[parsers.length + 1];
		Arrays.fill(finished, false);
		while (node.runIt() && activeInputs > 0) {
			do {
				// The loop ends because activeInputs > 0 means at least one slot is unfinished;
				// each decrement marks exactly one previously unfinished slot.
				currentInput = (currentInput + 1) % (parsers.length + 1);
			} while (finished[currentInput]);
			boolean dataValid;
			if (currentInput == 0) {
				dataValid = inputPort.readRecordDirect(buf);
			} else {
				// with controlled policy a malformed record is skipped and the next one is read
				while (true) {
					try {
						dataValid = parsers[currentInput - 1].getNext(buf);
						break;
					} catch (BadDataFormatException e) {
						if (policyType == PolicyType.CONTROLLED) {
							LOG.warn(e.getMessage());
						} else {
							throw e;
						}
					}
				}
			}
			if (dataValid) {
				outputPort.writeRecordDirect(buf);
			} else {
				activeInputs--;
				finished[currentInput] = true;
			}
		}
	}
	
	/**
	 * Returns the first unfinished index at or after from, or -1 when every later slot is
	 * finished.
	 */
	private int findNextAvailable(boolean[] finished, int from) {
		for (int j = from; j < finished.length; j++) {
			if (!finished[j]) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Scans the unfinished slots linearly, keeping the lowest-keyed one; returns -1 when all slots
	 * are finished.
	 */
	private int selectMinRecord(DataRecord[] records, boolean[] finished) {
		int minimum, next;
		if ((minimum = findNextAvailable(finished, 0)) == -1) {
			return -1;
		}
		next = findNextAvailable(finished, minimum + 1);
		int compareResult;
		while (next < finished.length && next != -1) {
			compareResult = recordKey.compare(records[minimum], records[next]);
			// Only a positive result moves the minimum. Ties keep the earlier slot, so the local
			// port wins over remote streams.
			if (compareResult > 0) {
				minimum = next;
			}
			next = findNextAvailable(finished, next + 1);
		}
		return minimum;
	}

	/**
	 * Reads one record from the local port and from each parser. A source with no data is marked
	 * finished at once and not counted.
	 */
	private int readFirstRecords(DataRecord[] records, CloverBuffer[] buffers, ByteBufferParser[] parsers,	boolean[] finished)	throws JetelException, IOException, InterruptedException {
		int activeCount = 0;
		if (!inputPort.readRecordDirect(buffers[0])) {
			finished[0] = true;
		} else {
			activeCount++;
			records[0].deserialize(buffers[0]);
			buffers[0].rewind();
		}
		for (int i = 0; i < parsers.length; i++) {
			if (!parsers[i].getNext(buffers[i + 1])) {
				finished[i + 1] = true;
			} else {
				records[i + 1].deserialize(buffers[i + 1]);
				buffers[i + 1].rewind();
				activeCount++;
			}
		}
		return activeCount;
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		// Validates independently of prepare and stops at the first problem, so only one error is
		// reported per call.
		MergingType mType = MergingType.SIMPLE_GATHER;
		if (!StringUtils.isEmpty(mergingTypeName)) {
			try {
				mType = MergingType.valueFrom(mergingTypeName);
			} catch (JetelException e) {
				ConfigurationProblem problem = new ConfigurationProblem(
						"Unknown merging type: " + mergingTypeName, 
						ConfigurationStatus.Severity.ERROR, node, ConfigurationStatus.Priority.NORMAL);
				problem.setAttributeName(ClusterGather.XML_MERGING_TYPE_ATTRIBUTE);
				status.add(problem);
				return status;
			}
		}
		
		outputPort = node.getOutputPortDirect(OUTPUT_PORT_INDEX);
		// Here the merge key is validated against the output metadata.
		outputMetadata = outputPort.getMetadata();

		if (mType == MergingType.MERGE_BY_KEY) {
			if (StringUtils.isEmpty(mergeKey)) {
				ConfigurationProblem problem = new ConfigurationProblem(
						"Merge key is required for merging by key.",
						ConfigurationStatus.Severity.ERROR, node, ConfigurationStatus.Priority.NORMAL);
				problem.setAttributeName(ClusterGather.XML_MERGEKEY_ATTRIBUTE);
				status.add(problem);
				return status;
			} else {
				try {
					RecordKeyTokens keyTokens = KeyTokenizer.tokenizeRecordKey(mergeKey);
					recordKey = new RecordOrderedKey(keyTokens, outputMetadata);
					recordKey.setEqualNULLs(equalNull);
					recordKey.init();
				} catch (Exception e) {
					ConfigurationProblem problem = new ConfigurationProblem(
							"Merge key is invalid: " + e.getMessage(),
							ConfigurationStatus.Severity.ERROR, node, ConfigurationStatus.Priority.NORMAL);
					problem.setAttributeName(ClusterGather.XML_MERGEKEY_ATTRIBUTE);
					status.add(problem);
					return status;
				}
			}
		}
		return status;
	}

	public void setEqualNull(boolean equalNull) {
		this.equalNull = equalNull;
	}

	public void setMergeKey(String mergeKey) {
		this.mergeKey = mergeKey;
	}

	public void setDataPolicy(String policyTypeStr) {
		// Parsed without regard to case, so "controlled" selects PolicyType.CONTROLLED.
		policyType = PolicyType.valueOfIgnoreCase(policyTypeStr);
	}

	public void setMergingType(String mergingType) {
		this.mergingTypeName = mergingType;
	}

	private enum MergingType {
		
		ROUND_ROBIN("roundRobin"),
		MERGE_BY_KEY("mergeByKey"),
		SIMPLE_GATHER("simpleGather");
		
		private String key;
		
		private MergingType(String key) {
			this.key = key;
		}
		
		public String getKey() {
			return key;
		}
		
		/**
		 * Compares the key to each type's XML key regardless of case, so "roundrobin" returns
		 * ROUND_ROBIN. A name that matches none throws JetelException.
		 */
		public static MergingType valueFrom(String key) throws JetelException {
			for (MergingType type : values()) {
				if (key.equalsIgnoreCase(type.getKey())) {
					return type;
				}
			}
			throw new JetelException("Unknown merging type: " + key);
		}
		
	}

	/**
	 * Worker threads record their failure instead of throwing it, and gatherSimple reads it
	 * through getException after join.
	 */
	private abstract class GatherWorker extends CloverWorker {
		public GatherWorker(Node node, String description) {
			super(node, description);
		}

		abstract public Exception getException();
	}

	/**
	 * Copies the local input port to the shared output until the port runs out of data or the node
	 * stops; any exception is stored in error.
	 */
	private class ReadWorker extends GatherWorker {
		
		private Exception error;
		private InputPortDirect inputPort;
		private ConcurrentOutputPort outputPort;

		public ReadWorker(String description, InputPortDirect inputPort, ConcurrentOutputPort outputPort) {
			super(ClusterMasterGather.this.node, description);
			this.inputPort = inputPort;
			this.outputPort = outputPort;
		}

		@Override
		public void work() {
			CloverBuffer dataBuffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
			try {
				boolean dataValid = true;
				while (dataValid && ClusterMasterGather.this.node.runIt()) {
					dataValid = inputPort.readRecordDirect(dataBuffer);
					if (dataValid) {
						outputPort.writeRecordDirect(dataBuffer);
					}
					// Yields after each record so the other workers get turns on the shared port.
					SynchronizeUtils.cloverYield();
				}
			} catch (Exception e) {
				error = e;
			}
		}

		@Override
		public Exception getException() {
			return error;
		}
	}

	/**
	 * Copies one remote stream to the shared output until it ends or the node stops.
	 */
	private class ParseWorker extends GatherWorker {
	   
		private Exception error;
		private ByteBufferParser parser;
		private ConcurrentOutputPort outputPort;

		public ParseWorker(String description, ByteBufferParser parser, ConcurrentOutputPort outputPort) {
			super(ClusterMasterGather.this.node, description);
			this.parser = parser;
			this.outputPort = outputPort;
		}

		@Override
		public void work() {
			CloverBuffer dataBuffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
			try {
				boolean dataValid = true;
				while (ClusterMasterGather.this.node.runIt()) {
					try {
						 dataValid = parser.getNext(dataBuffer);
					} catch (BadDataFormatException e) {
						if (policyType == PolicyType.CONTROLLED) {
							LOG.warn(e.getMessage());
							// Under the controlled policy the bad record is logged and the read is
							// retried on the same parser.
							continue;
						} else {
							throw e;
						}
					}
					if (dataValid) {
						outputPort.writeRecordDirect(dataBuffer);
						SynchronizeUtils.cloverYield();
					} else {
						break;
					}
				}
			} catch (Exception e) {
				error = e;
			} finally {
				// Closes the parser whether the stream ended, the node stopped or an error
				// occurred.
				parser.close();
			}
		}

		@Override
		public Exception getException() {
			return error;
		}
	}
}
