// Stand-in of the engine (the host): turns each group of input records (by key or by size) into one output record through a denormalize transform.
package org.jetel.component;

import java.io.IOException;
import java.util.Properties;

import org.jetel.component.denormalize.RecordDenormalize;
import org.jetel.data.DataRecord;
import org.jetel.data.RecordKey;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.TransformException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.StringUtils;

/**
 * The input order of the key: ASC and DESC are checked, AUTO takes the direction of the first key change and
 * checks it from then on, IGNORE ends a group on any change.
 */
public abstract class Denormalizer extends Node {

	public enum Order {
		ASC, DESC, AUTO, IGNORE
	}

	protected RecordDenormalize denorm;
	protected String xform;
	protected String xformClass;
	protected String xformURL;
	protected String charset;
	protected String[] key;
	protected DataRecordMetadata inMetadata;
	protected DataRecordMetadata outMetadata;
	protected InputPort inPort;
	protected OutputPort outPort;
	protected Properties transformationParameters = new Properties();

	private Order order;
	private int groupSize;
	private boolean equalNULL = true;
	private RecordKey recordKey;
	/** The direction AUTO found: 1 ascending, -1 descending, 0 not yet known. */
	private int direction;

	public Denormalizer(String id, String xform, String xformClass, String xformURL, String[] key, Order order) {
		super(id);
		this.xform = xform;
		this.xformClass = xformClass;
		this.xformURL = xformURL;
		this.key = key;
		this.order = order;
	}

	public Denormalizer(String id, RecordDenormalize denorm, String[] key, Order order) {
		super(id);
		this.denorm = denorm;
		this.key = key;
		this.order = order;
	}

	/** Key field names separated by ';', ':' or '|'; null for none. */
	public static String[] parseKeyList(String keyList) {
		return keyList == null ? null : StringUtils.split(keyList);
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setTransformationParameters(Properties transformationParameters) {
		this.transformationParameters = transformationParameters;
	}

	/** Kept for the component's configuration; here every negative result of the transform stops the component. */
	public void setErrorActions(String errorActions) {
	}

	/** Kept for the component's configuration; errors are not logged to a file here. */
	public void setErrorLog(String errorLog) {
	}

	/** Ends a group after this many records when there is no key. */
	public void setGroupSize(int groupSize) {
		this.groupSize = groupSize;
	}

	/** Whether two null key values are equal. */
	public void setEqualNULL(boolean equalNULL) {
		this.equalNULL = equalNULL;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		if (!checkInputPorts(status, 1, 1) | !checkOutputPorts(status, 1, 1)) {
			return status;
		}
		if (key == null && groupSize <= 0) {
			status.add("Set a key or a group size", Severity.ERROR, this, Priority.NORMAL);
		}
		inMetadata = getInputPort(0).getMetadata();
		outMetadata = getOutputPort(0).getMetadata();
		if (denorm == null) {
			createRecordDenormalizeFactory().checkConfig(status);
		}
		return status;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		inPort = getInputPort(0);
		outPort = getOutputPort(0);
		inMetadata = inPort.getMetadata();
		outMetadata = outPort.getMetadata();
		if (key != null) {
			recordKey = new RecordKey(key, inMetadata);
			recordKey.checkKey();
			recordKey.setEqualNULLs(equalNULL);
		}
		if (denorm == null) {
			try {
				denorm = createRecordDenormalizeFactory().createTransform();
			} catch (JetelRuntimeException e) {
				throw new ComponentNotReadyException(this, e.getMessage(), e);
			}
		}
		denorm.setNode(this);
		if (!denorm.init(transformationParameters, inMetadata, outMetadata)) {
			throw new ComponentNotReadyException(this, "Transformation failed to initialize: " + denorm.getMessage());
		}
	}

	/** The factory of the transform given as code, class or URL. */
	protected abstract TransformFactory<? extends RecordDenormalize> createRecordDenormalizeFactory();

	@Override
	protected Result execute() throws Exception {
		processInput();
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	/** Reads the input and writes one record per group. */
	protected abstract void processInput() throws IOException, InterruptedException, TransformException;

	/**
	 * Whether the group of the previous record ends before the current one: at the end of the input (current
	 * null), on a change of the key, or, without a key, after each groupSize records.
	 */
	protected boolean endRun(DataRecord prevRecord, DataRecord currentRecord, int counter) throws TransformException {
		if (prevRecord == null) {
			return false;
		}
		if (currentRecord == null) {
			return true;
		}
		if (recordKey == null) {
			return counter % groupSize == 0;
		}
		int cmp = Integer.signum(recordKey.compare(prevRecord, currentRecord));
		if (cmp == 0) {
			return false;
		}
		Order expected = order == Order.AUTO && direction != 0 ? (direction < 0 ? Order.ASC : Order.DESC) : order;
		if (expected == Order.ASC && cmp > 0 || expected == Order.DESC && cmp < 0) {
			throw new TransformException("Input is not sorted " + (expected == Order.ASC ? "ascending" : "descending")
					+ " by the key at record " + counter + ": " + recordKey.getKeyString(currentRecord));
		}
		direction = cmp;
		return true;
	}

	/** Stops the component on a negative result of a transform function. */
	protected void handleException(String functionName, int result, int recordNo) throws TransformException {
		throw new TransformException("Transform function " + functionName + "() returned " + result + " at record " + recordNo
				+ (denorm.getMessage() != null ? ": " + denorm.getMessage() : ""));
	}
}
