/*
 * Splits input 0 among the local output and the other workers, record by record. The component
 * calls prepare, then start, then run: prepare finds the ports, builds the partition key and picks
 * the partition function; start opens one stream per other worker and tells the function how many
 * partitions exist; run routes records. Each record travels as raw bytes. It is deserialized only
 * so the function can look at it, and the same bytes are forwarded unchanged.
 */
package com.welvatec.cloveretl.component.cluster;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.component.TransformFactory;
import org.jetel.component.partition.HashPartition;
import org.jetel.component.partition.PartitionFunction;
import org.jetel.component.partition.PartitionFunctionDescriptor;
import org.jetel.component.partition.RangePartition;
import org.jetel.component.partition.RoundRobinPartition;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.data.RecordKey;
import org.jetel.data.formatter.ByteBufferFormatter;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.OutputPortDirect;
import org.jetel.graph.Result;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.bytes.CloverBuffer;
import org.jetel.util.string.StringUtils;

/**
 * Primary side of a cluster partitioner. Partition 0 is the local output port and partition i (i >= 1)
 * is the stream to worker i, read there by ClusterSlavePartitioner. Each record of input 0 goes to one
 * partition: by the partition transform when one is given (a Java class, or code inline or by URL),
 * else by ranges over the partition key, else by the key's hash,
 * else in turn. lbQueueSize is taken but not used: no rule here balances by load.
 */
public class ClusterMasterPartitioner extends ClusterComponentDelegate {

	private static final Log LOG = LogFactory.getLog(ClusterMasterPartitioner.class);

	private static final int INPUT_PORT_INDEX = 0;
	private static final int OUTPUT_PORT_INDEX = 0;

	private String partitionSource;
	private String partitionClass;
	private String partitionURL;
	private String[] partitionKey;
	private String[] ranges;
	/**
	 * Handed to the partition function in start, together with the partition count and the key.
	 */
	private Properties parameters;

	private InputPortDirect inputPort;
	private DataRecordMetadata inputMetadata;
	private OutputPortDirect outputPort;
	private RecordKey recordKey;
	private PartitionFunction partitionFunction;
	/**
	 * formatters[i] writes to worker i + 1, because partition 0 is the local port and has no
	 * formatter.
	 */
	private ByteBufferFormatter[] formatters;

	public ClusterMasterPartitioner(String partitionSource, String partitionClass, String partitionURL,
			String[] partitionKey, String[] ranges, int lbQueueSize, Properties parameters) {
		this.partitionSource = partitionSource;
		this.partitionClass = partitionClass;
		this.partitionURL = partitionURL;
		this.partitionKey = partitionKey;
		this.ranges = ranges;
		this.parameters = parameters;
	}

	@Override
	public void prepare() throws ComponentNotReadyException {
		inputPort = node.getInputPortDirect(INPUT_PORT_INDEX);
		inputMetadata = inputPort.getMetadata();
		outputPort = node.getOutputPortDirect(OUTPUT_PORT_INDEX);
		if (outputPort == null) {
			throw new ComponentNotReadyException(node, "Output isn't connected!");
		}
		// Without a key, recordKey stays null; createPartitionFunction then picks round robin
		// instead of hash and rejects ranges.
		if (partitionKey != null) {
			recordKey = new RecordKey(partitionKey, inputMetadata);
			recordKey.checkKey();
		}
		partitionFunction = createPartitionFunction();
	}

	/**
	 * Precedence: any non-empty transform source, URL or class wins and ranges are ignored;
	 * otherwise ranges need the key; otherwise the key chooses hash; otherwise round robin. For
	 * example, with a key and no ranges or transform, HashPartition is used.
	 */
	private PartitionFunction createPartitionFunction() throws ComponentNotReadyException {
		if (!StringUtils.isEmpty(partitionSource) || !StringUtils.isEmpty(partitionURL) || !StringUtils.isEmpty(partitionClass)) {
			TransformFactory<PartitionFunction> factory = TransformFactory.createTransformFactory(PartitionFunctionDescriptor.newInstance());
			factory.setTransform(partitionSource);
			factory.setTransformClass(partitionClass);
			factory.setTransformUrl(partitionURL);
			factory.setComponent(node);
			factory.setInMetadata(inputMetadata);
			try {
				return factory.createTransform();
			} catch (JetelRuntimeException e) {
				throw new ComponentNotReadyException(node, e.getMessage(), e);
			}
		}
		if (ranges != null) {
			if (recordKey == null) {
				throw new ComponentNotReadyException(node, "Ranges need a partition key.");
			}
			return new RangePartition(ranges);
		}
		return recordKey != null ? new HashPartition() : new RoundRobinPartition();
	}

	@Override
	public void start() throws ComponentNotReadyException {
		OutputStream[] streams;
		try {
			// The authority proxy supplies the streams by component id, one per other worker.
			streams = node.getGraph().getAuthorityProxy().getClusterPartitionerOutputStreams(node.getId());
		} catch (IOException e) {
			throw new ComponentNotReadyException(node, "Streams to the other workers are not available.", e);
		}
		formatters = new ByteBufferFormatter[streams.length];
		for (int i = 0; i < streams.length; i++) {
			formatters[i] = new ByteBufferFormatter();
			formatters[i].setDataTarget(streams[i]);
		}
		// The partition count is the number of streams plus the local port; with 3 streams the
		// function returns partitions 0 to 3. This needs prepare to have created partitionFunction
		// and recordKey first.
		partitionFunction.init(formatters.length + 1, recordKey, parameters);
	}

	/**
	 * The streams are closed only when the whole input has been split, so that a worker takes a stopped
	 * primary's stream for broken, not for complete.
	 */
	@Override
	public Result run() throws Exception {
		// One buffer and one record are reused for every input record.
		CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		DataRecord record = DataRecordFactory.newRecord(inputMetadata);
		record.init();
		while (node.runIt() && inputPort.readRecordDirect(buffer)) {
			record.deserialize(buffer);
			// Deserializing consumed the buffer, so it is rewound to forward the same bytes from
			// their start.
			buffer.rewind();
			int partition = partitionFunction.getOutputPort(record);
			if (partition == 0) {
				outputPort.writeRecordDirect(buffer);
			} else if (partition > 0 && partition <= formatters.length) {
				formatters[partition - 1].write(buffer);
			} else {
				// A negative result, or one past the last worker, fails the run instead of
				// dropping the record.
				throw new JetelException("Partition " + partition + " of record " + record + " does not exist; there are " + (formatters.length + 1) + ".");
			}
		}
		if (!node.runIt()) {
			return Result.ABORTED;
		}
		for (ByteBufferFormatter formatter : formatters) {
			formatter.close();
		}
		LOG.debug("ClusterPartitioner-master; input split among " + (formatters.length + 1) + " workers");
		return Result.FINISHED_OK;
	}

	/**
	 * Nothing is left to release here, since run closes the formatters.
	 */
	@Override
	public void finish() throws ComponentNotReadyException {
	}

	@Override
	public void reset() throws ComponentNotReadyException {
	}
}
