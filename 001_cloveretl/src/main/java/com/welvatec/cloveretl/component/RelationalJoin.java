/*
 * Joins a master flow (port 0) with a slave flow (port 1) on a key under one comparison operator.
 * Each matching pair, or for a left outer join an unmatched master with a nulled slave, goes to a
 * user RecordTransform that writes to the one output port. init builds the transform, two ordered
 * keys, a record tape and, for != only, a direct buffer; preExecute adds a tape chunk and
 * postExecute clears it. execute runs a merge join for ordered operators, replaying
 * already-matched slaves from the tape. For != it runs a nested loop that stores all slaves on the
 * tape.
 */
package com.welvatec.cloveretl.component;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.logging.LogFactory;
import org.jetel.component.RecordTransform;
import org.jetel.component.RecordTransformDescriptor;
import org.jetel.component.TransformFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.data.DoubleRecordBuffer;
import org.jetel.data.RecordOrderedKey;
import org.jetel.data.tape.DataRecordTape;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelException;
import org.jetel.exception.NotInitializedException;
import org.jetel.exception.TransformException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.bytes.CloverBuffer;
import org.jetel.util.joinKey.JoinKeyUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * Component allows to relationally join two sorted flows of records using user-defined mapping.
 */
public class RelationalJoin extends Node {

	/**
	 * joinPossible receives masterKey.compare(slaveKey, master, slave); for example, LESS_THAN
	 * joins when that result is negative. orderingValid receives compare(previous, current) for
	 * two consecutive records on one port. It requires non-increasing keys for < and <=,
	 * non-decreasing keys for > and >=, and accepts any order for !=.
	 */
	public enum JoinOperator {

		/**
		 * Used only by nestedLoopJoin, which never checks ordering, so orderingValid here accepts
		 * everything.
		 */
		NOT_EQUAL_TO("!=") {

			@Override
			public boolean joinPossible(int comparison) {
				return comparison != 0;
			}

			@Override
			public boolean orderingValid(int comparison) {
				return true;
			}

		},

		/**
		 * Example: previous key 5 followed by current key 7 gives a negative comparison, which
		 * fails orderingValid here, so "<" input must be sorted descending.
		 */
		LESS_THAN("<") {

			@Override
			public boolean joinPossible(int comparison) {
				return comparison < 0;
			}

			@Override
			public boolean orderingValid(int comparison) {
				return comparison >= 0;
			}

		},

		LESS_THAN_OR_EQUAL_TO("<=") {

			@Override
			public boolean joinPossible(int comparison) {
				return comparison <= 0;
			}

			@Override
			public boolean orderingValid(int comparison) {
				return comparison >= 0;
			}

		},

		/**
		 * Mirror of LESS_THAN: joins when master is greater than slave, and inputs must be sorted
		 * ascending.
		 */
		GREATER_THAN(">") {

			@Override
			public boolean joinPossible(int comparison) {
				return comparison > 0;
			}

			@Override
			public boolean orderingValid(int comparison) {
				return comparison <= 0;
			}

		},

		GREATER_THAN_OR_EQUAL_TO(">=") {

			@Override
			public boolean joinPossible(int comparison) {
				return comparison >= 0;
			}

			@Override
			public boolean orderingValid(int comparison) {
				return comparison <= 0;
			}

		};

		/**
		 * Matches symbols exactly and case-sensitively, such as "<=". A null symbol throws
		 * NullPointerException and an unknown one throws IllegalArgumentException; from fromXML,
		 * both propagate out of the XML loading.
		 */
		public static JoinOperator fromSymbol(String symbol) {
			if (symbol == null) {
				throw new NullPointerException("symbol");
			}

			for (JoinOperator operator : values()) {
				if (operator.getSymbol().equals(symbol)) {
					return operator;
				}
			}

			// Symbol not found
			throw new IllegalArgumentException("The " + symbol + " symbol is not valid!");
		}

		private final String symbol;

		JoinOperator(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}

		public abstract boolean joinPossible(int comparison);

		public abstract boolean orderingValid(int comparison);

	}

	/**
	 * A null join type (attribute absent) behaves as INNER, because the join loops only test for
	 * LEFT_OUTER.
	 */
	public enum JoinType {

		INNER,

		LEFT_OUTER

	}

	private static final String COMPONENT_TYPE = "RELATIONAL_JOIN";

	private static final String TRANSFORM_ATTRIBUTE = "transform";
	private static final String TRANSFORM_URL_ATTRIBUTE = "transformUrl";
	private static final String TRANSFORM_URL_CHARSET_ATTRIBUTE = "transformUrlCharset";
	private static final String TRANSFORM_CLASS_NAME_ATTRIBUTE = "transformClassName";
	private static final String JOIN_KEY_ATTRIBUTE = "joinKey";
	private static final String JOIN_OPERATOR_ATTRIBUTE = "joinOperator";
	private static final String JOIN_TYPE_ATTRIBUTE = "joinType";

	/**
	 * checkConfig requires exactly this many ports, both as minimum and maximum.
	 */
	private static final int INPUT_PORT_COUNT = 2;
	private static final int OUTPUT_PORT_COUNT = 1;

	private static final int MASTER_PORT_INDEX = 0;
	private static final int SLAVE_PORT_INDEX = MASTER_PORT_INDEX + 1;

	private static final int OUTPUT_PORT_INDEX = 0;

	private String transform;
	private String transformUrl;
	private String transformUrlCharset;
	private String transformClassName;
	private String joinKey;
	private JoinOperator joinOperator;
	private JoinType joinType;

	/**
	 * Created in init and used for every pair; reset, postExecute and free all assume init has
	 * run.
	 */
	private RecordTransform transformer;
	private RecordOrderedKey masterKey;
	private RecordOrderedKey slaveKey;
	/**
	 * Allocated only for != and used by nestedLoopJoin to load slave records in serialized form.
	 */
	private CloverBuffer buffer;
	/**
	 * In the merge join it holds the slave records matched by earlier masters; in the nested loop
	 * it holds every slave record.
	 */
	private DataRecordTape tape;

	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException,
			AttributeNotFoundException {

		Node node = null;

		// Construct XML attributes
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		// The type attribute must equal RELATIONAL_JOIN ignoring case, otherwise loading fails
		// before any setter runs.
		if (!xattribs.getString("type").equalsIgnoreCase(COMPONENT_TYPE)) {
			throw new XMLConfigurationException("The " + StringUtils.quote("type")
					+ " attribute contains a value incompatible with this component!");
		}

		// Create component
		node = new RelationalJoin(xattribs.getString("id"));
		((RelationalJoin) node).setTransform(xattribs.getStringEx(TRANSFORM_ATTRIBUTE, null,
				RefResFlag.SPEC_CHARACTERS_OFF));
		((RelationalJoin) node).setTransformUrl(xattribs.getStringEx(TRANSFORM_URL_ATTRIBUTE, null,
				RefResFlag.SPEC_CHARACTERS_OFF));
		((RelationalJoin) node).setTransformUrlCharset(xattribs.getString(TRANSFORM_URL_CHARSET_ATTRIBUTE, null));
		((RelationalJoin) node).setTransformClassName(xattribs.getString(TRANSFORM_CLASS_NAME_ATTRIBUTE, null));
		((RelationalJoin) node).setJoinKey(xattribs.getString(JOIN_KEY_ATTRIBUTE, null));
		((RelationalJoin) node).setJoinOperator((xattribs.exists(JOIN_OPERATOR_ATTRIBUTE) ? JoinOperator
				.fromSymbol(xattribs.getString(JOIN_OPERATOR_ATTRIBUTE)) : null));
		((RelationalJoin) node).setJoinType((xattribs.exists(JOIN_TYPE_ATTRIBUTE) ? JoinType.valueOf(xattribs
				.getString(JOIN_TYPE_ATTRIBUTE)) : null));

		return node;
	}

	public RelationalJoin(String id) {
		super(id);
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	public void setTransform(String transform) {
		this.transform = transform;
	}

	public void setTransformUrl(String transformUrl) {
		this.transformUrl = transformUrl;
	}

	public void setTransformUrlCharset(String transformUrlCharset) {
		this.transformUrlCharset = transformUrlCharset;
	}

	public void setTransformClassName(String transformClassName) {
		this.transformClassName = transformClassName;
	}

	public void setJoinKey(String joinKey) {
		this.joinKey = joinKey;
	}

	public void setJoinOperator(JoinOperator joinOperator) {
		this.joinOperator = joinOperator;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);

		// The attribute checks below run only when the port counts are right, since key parsing
		// reads the input metadata.
		if (checkInputPorts(status, INPUT_PORT_COUNT, INPUT_PORT_COUNT)
				&& checkOutputPorts(status, OUTPUT_PORT_COUNT, OUTPUT_PORT_COUNT)) {
			// A transform source must come from one of inline code, URL or class name.
			if (StringUtils.isEmpty(transform)) {
				if (StringUtils.isEmpty(transformUrl) && StringUtils.isEmpty(transformClassName)) {
					status.add(new ConfigurationProblem("No join transform specified!", ConfigurationStatus.Severity.ERROR, this,
							ConfigurationStatus.Priority.HIGH));
				}
			}

			if (transformUrlCharset != null && !Charset.isSupported(transformUrlCharset)) {
				status.add(new ConfigurationProblem("The transform URL character set is not supported!", ConfigurationStatus.Severity.ERROR,
						this, ConfigurationStatus.Priority.NORMAL, TRANSFORM_URL_CHARSET_ATTRIBUTE));
			}

			if (StringUtils.isEmpty(joinKey)) {
				status.add(new ConfigurationProblem("No join key specified!", ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.HIGH,
						JOIN_KEY_ATTRIBUTE));
			} else {
				try {
					// The key must yield exactly two field lists, one per input port, of equal
					// length. For example, two master fields against one slave field is rejected
					// as invalid format.
					String[][] components = JoinKeyUtils.parseMergeJoinKey(joinKey, getInMetadata());
					if (components.length != 2) {
						status.add(new ConfigurationProblem("The join key is not specified for both input ports!",
								ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.HIGH, JOIN_KEY_ATTRIBUTE));
					} else if (components[0].length != components[1].length) {
						status.add(new ConfigurationProblem("The join key has invalid format!", ConfigurationStatus.Severity.ERROR, this,
								ConfigurationStatus.Priority.HIGH, JOIN_KEY_ATTRIBUTE));
					}
				} catch (ComponentNotReadyException e) {
					status.add(new ConfigurationProblem(e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.HIGH, JOIN_KEY_ATTRIBUTE));
				}
			}

			if (joinOperator == null) {
				status.add(new ConfigurationProblem("No join operator specified!", ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.HIGH,
						JOIN_OPERATOR_ATTRIBUTE));
			}

			// Lets the factory validate the transform source itself, in addition to the checks
			// above.
			createRecordTransformFactory().checkConfig(status);
		}

		return status;
	}

	@Override
	public synchronized void init() throws ComponentNotReadyException {
		// A second init call throws instead of rebuilding the transform, keys and tape.
		if (isInitialized()) {
			throw new IllegalStateException("The component has already been initialized!");
		}

		// Initialize transformation function
		transformer = createRecordTransformFactory().createTransform();
		// A transform that returns false from init stops the component before any keys or tape are
		// set up.
		if (!transformer.init(null, getInMetadataArray(), getOutMetadataArray())) {
			throw new ComponentNotReadyException("Error when initializing tranformation function.");
		}

		// Parse join key to join components
		String[][] components = JoinKeyUtils.parseMergeJoinKey(joinKey, getInMetadata());

		// Initialize master port ordered key
		masterKey = new RecordOrderedKey(components[MASTER_PORT_INDEX], getInputPort(MASTER_PORT_INDEX).getMetadata());
		masterKey.init();

		// Initialize slave port ordered key
		slaveKey = new RecordOrderedKey(components[SLAVE_PORT_INDEX], getInputPort(SLAVE_PORT_INDEX).getMetadata());
		slaveKey.init();

		// Allocate a single record buffer
		if (joinOperator == JoinOperator.NOT_EQUAL_TO) {
			buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE,
					Defaults.Record.RECORD_LIMIT_SIZE);
			if (buffer == null) {
				throw new ComponentNotReadyException("Error allocating a data record buffer!");
			}
		}

		// Initialize data records tape
		tape = new DataRecordTape();
		try {
			tape.open(-1);
		} catch (Exception e) {
			throw new ComponentNotReadyException("Error initializing the data record tape!", e);
		}

		super.init();
	}

	/**
	 * Creates a record transformation factory based on the component attributes.
	 */
	private TransformFactory<RecordTransform> createRecordTransformFactory() {
		// Built fresh for both checkConfig and init from the current attribute values, so setters
		// called between them take effect.
		TransformFactory<RecordTransform> factory = TransformFactory
				.createTransformFactory(RecordTransformDescriptor.newInstance());
		factory.setTransform(transform);
		factory.setTransformClass(transformClassName);
		factory.setTransformUrl(transformUrl);
		factory.setCharset(transformUrlCharset);
		factory.setComponent(this);
		factory.setInMetadata(getInMetadata());
		factory.setOutMetadata(getOutMetadata());
		return factory;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jetel.graph.Node#execute()
	 */
	@Override
	public Result execute() throws Exception {
		if (!isInitialized()) {
			throw new NotInitializedException(this);
		}

		// != matches do not form a contiguous run in any sort order, so that operator uses the
		// full scan; all other operators rely on sorted input.
		if (joinOperator != JoinOperator.NOT_EQUAL_TO) {
			mergeJoin();
		} else {
			nestedLoopJoin();
		}

		// Sent after either join finishes or is stopped, so downstream components see end of data
		// in both cases.
		broadcastEOF();

		// runIt is cleared when the run is stopped, so a join loop that exited early reports
		// ABORTED.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();

		// Execute on pre-execute of wrapped transformation
		transformer.preExecute();

		// Prepare a new data chunk on the tape
		try {
			// Each run gets a new tape chunk here, and postExecute clears the tape afterwards.
			tape.addDataChunk();
		} catch (Exception e) {
			throw new ComponentNotReadyException(e);
		}
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();

		try {
			// The tape is cleared before the transform's postExecute and finished run. A tape
			// failure throws first, so those transform calls are then skipped.
			tape.clear();
		} catch (Exception e) {
			throw new ComponentNotReadyException("Error clearing the data record tape!", e);
		}

		// Execute on post-execute of wrapped transformation
		transformer.postExecute();

		// Execute on finished of wrapped transformation
		transformer.finished();
	}

	/**
	 * Perform a merge join of two sorted data record flows.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws JetelException
	 */
	private void mergeJoin() throws IOException, InterruptedException, JetelException {
		InputPort masterPort = getInputPort(MASTER_PORT_INDEX);
		InputPort slavePort = getInputPort(SLAVE_PORT_INDEX);

		DataRecord[] inputRecords = new DataRecord[INPUT_PORT_COUNT];
		DoubleRecordBuffer masterRecords = new DoubleRecordBuffer(masterPort.getMetadata());
		DoubleRecordBuffer slaveRecords = new DoubleRecordBuffer(slavePort.getMetadata());
		DataRecord[] outputRecords = new DataRecord[OUTPUT_PORT_COUNT];

		outputRecords[0] = DataRecordFactory.newRecord(getOutputPort(OUTPUT_PORT_INDEX).getMetadata());
		outputRecords[0].init();

		// Primes both double buffers. If the master port is empty, isEOF is already true, the main
		// loop is skipped and the slaves are only validated below.
		masterPort.readRecord(masterRecords.getCurrent());
		slavePort.readRecord(slaveRecords.getCurrent());
		while (runIt && !masterPort.isEOF()) {
			boolean recordTransformed = false;

			// Master record matches slave records from the tape
			inputRecords[0] = masterRecords.getCurrent();
			// The previous slave buffer serves as the target for tape replay; the current buffer
			// keeps the next slave that has not yet been compared against this master.
			inputRecords[1] = slaveRecords.getPrevious();
			// With correctly sorted input, every slave on the tape also joins this master, so it
			// is replayed without comparison.
			tape.rewind();
			while (runIt && tape.get(inputRecords[1])) {
				transformRecords(inputRecords, outputRecords);
				recordTransformed = true;

				SynchronizeUtils.cloverYield();
			}
			tape.clearBuffer();

			// Process all matching slave records
			while (runIt && !slavePort.isEOF()
					&& joinOperator.joinPossible(masterKey.compare(slaveKey, masterRecords.getCurrent(), slaveRecords.getCurrent()))) {
				inputRecords[1] = slaveRecords.getCurrent();
				transformRecords(inputRecords, outputRecords);
				recordTransformed = true;

				// Stored after transforming so the record is replayed for every following master.
				tape.put(slaveRecords.getCurrent());

				// Swapping before the read keeps the consumed record as previous, so the new
				// current record can be order-checked against it.
				slaveRecords.swap();
				// A null read means EOF, which has no order check; the loop condition then stops
				// on isEOF.
				if (slavePort.readRecord(slaveRecords.getCurrent()) != null) {
					if (!joinOperator.orderingValid(slaveKey.compare(slaveRecords.getPrevious(), slaveRecords
							.getCurrent()))) {
						throw new JetelException("Slave data records sorted incorrectly!");
					}
				}

				SynchronizeUtils.cloverYield();
			}

			// recordTransformed also counts tape replays, so only a master with no match at all
			// gets the nulled slave record.
			if (!recordTransformed && joinType == JoinType.LEFT_OUTER) {
				inputRecords[1].setToNull();
				transformRecords(inputRecords, outputRecords);
			}

			masterRecords.swap();
			// The master order is checked the same way; once this read hits EOF, the outer loop
			// ends.
			if (masterPort.readRecord(masterRecords.getCurrent()) != null) {
				if (!joinOperator.orderingValid(masterKey
						.compare(masterRecords.getPrevious(), masterRecords.getCurrent()))) {
					throw new JetelException("Master data records sorted incorrectly!");
				}
			}
		}

		// Make sure the unprocessed slave records are valid
		slaveRecords.swap();
		while (runIt && slavePort.readRecord(slaveRecords.getCurrent()) != null) {
			if (!joinOperator.orderingValid(slaveKey.compare(slaveRecords.getPrevious(), slaveRecords.getCurrent()))) {
				throw new JetelException("Slave data records sorted incorrectly!");
			}
			slaveRecords.swap();

			SynchronizeUtils.cloverYield();
		}
	}

    /**
     * Perform a nested loop nonequi-join of two data records flows.
     * @throws TransformException
     * @throws InterruptedException
     * @throws IOException
     */
	private void nestedLoopJoin() throws TransformException, IOException, InterruptedException {
		InputPort masterPort = getInputPort(MASTER_PORT_INDEX);
		// The slave port is read through InputPortDirect so each record can be copied in
		// serialized form from buffer onto the tape.
		InputPortDirect slavePort = (InputPortDirect) getInputPort(SLAVE_PORT_INDEX);

		DataRecord[] inputRecords = new DataRecord[INPUT_PORT_COUNT];
		inputRecords[MASTER_PORT_INDEX] = DataRecordFactory.newRecord(masterPort.getMetadata());
		inputRecords[MASTER_PORT_INDEX].init();
		inputRecords[SLAVE_PORT_INDEX] = DataRecordFactory.newRecord(slavePort.getMetadata());
		inputRecords[SLAVE_PORT_INDEX].init();
		DataRecord[] outputRecords = new DataRecord[OUTPUT_PORT_COUNT];
		outputRecords[0] = DataRecordFactory.newRecord(getOutputPort(OUTPUT_PORT_INDEX).getMetadata());
		outputRecords[0].init();

		// Load data records from the slave port into a tape buffer
		while (runIt && slavePort.readRecordDirect(buffer)) {
			tape.put(buffer);

			SynchronizeUtils.cloverYield();
		}

		// Perform join
		while (runIt && masterPort.readRecord(inputRecords[MASTER_PORT_INDEX]) != null) {
			boolean recordTransformed = false;

			tape.rewind();
			while (runIt && tape.get(inputRecords[SLAVE_PORT_INDEX])) {
				// The compare result is passed the same way as in the merge join, master first and
				// slave second.
				if (joinOperator.joinPossible(masterKey.compare(slaveKey, inputRecords[0], inputRecords[1]))) {
					transformRecords(inputRecords, outputRecords);
					recordTransformed = true;
				}

				SynchronizeUtils.cloverYield();
			}

			// Left outer: a master that matched no stored slave is transformed once with a nulled
			// slave record.
			if (!recordTransformed && joinType == JoinType.LEFT_OUTER) {
				inputRecords[1].setToNull();
				transformRecords(inputRecords, outputRecords);
			}
		}
	}

	/**
	 * Perform data records transformation and writes the results to the output port.
	 * 
	 * @param inputRecords
	 * @param outputRecords
	 * @throws TransformException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void transformRecords(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException,
			IOException, InterruptedException {
		// Reset output transformation results
		outputRecords[0].reset();

		// Transform input records
		int result = -1;
		// An exception goes to transformOnError, whose return value is then handled like a normal
		// result.
		try {
			result = transformer.transform(inputRecords, outputRecords);
		} catch (Exception e) {
			result = transformer.transformOnError(e, inputRecords, outputRecords);
		}

		// Handle transformation result
		if (result >= 0) {
			// Any non-negative result writes the output record.
			writeRecord(OUTPUT_PORT_INDEX, outputRecords[0]);
		} else if (result != RecordTransform.SKIP) {
			// SKIP drops the pair silently; any other negative result stops the join with an
			// exception.
			throw new TransformException("Transform finished with error " + result + "!");
		}
	}

	@Override
	public synchronized void reset() throws ComponentNotReadyException {
		// reset needs a prior init and resets the wrapped transform before the node itself.
		if (!isInitialized()) {
			throw new NotInitializedException(this);
		}

		// Reset wrapped transformation function
		transformer.reset();

		super.reset();
	}

	@Override
	public synchronized void free() {
		// References are dropped first. Exceptions from closing the tape are only logged as a
		// warning, so super.free is still reached.
		transformer = null;
		masterKey = null;
		slaveKey = null;
		buffer = null;

		// Close tape
		if (tape != null) {
			try {
				tape.close();
			} catch (Exception e) {
				LogFactory.getLog(getClass()).warn("Error closing the data record tape!", e);
			}
		}

		super.free();
	}

}
