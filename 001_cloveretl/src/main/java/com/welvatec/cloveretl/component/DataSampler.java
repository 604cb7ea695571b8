/*
 * Draws a sample from the records arriving on one input port and broadcasts the chosen ones to the
 * output, using one of four samplers picked by method name. fromXML reads the settings. For every
 * method except Simple, init builds a key comparator; it then creates the sampler, seeded when a
 * seed was given. execute reads raw records into two alternating buffers and checks key order
 * against the previous record. It tells the sampler to restart when the key rises or input ends,
 * then writes the previous record if the sampler accepts it. preExecute resets the sampler before
 * each run and postExecute prepares it afterwards.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.sampling.AbstractSampler;
import com.welvatec.cloveretl.component.sampling.CarryoverSampler;
import com.welvatec.cloveretl.component.sampling.NthSampler;
import com.welvatec.cloveretl.component.sampling.RandomOffsetSampler;
import com.welvatec.cloveretl.component.sampling.RandomSampler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.data.RecordComapratorAnyOrderType;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelException;
import org.jetel.exception.TransformException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.bytes.CloverBuffer;
import org.jetel.util.key.KeyTokenizer;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class DataSampler extends Node {

	private static final String SAMPLING_METHOD_ATTR = "samplingMethod";
	private static final String SAMPLE_SIZE_ATTR = "sampleSize";
	private static final String KEY_ATTR = "key";
	private static final String SEED_ATTR = "seed";
	/**
	 * Index of the only input and output port; checkConfig requires exactly one of each.
	 */
	private static final int DEFAULT_INDEX = 0;

	public final static String COMPONENT_TYPE = "DATA_SAMPLER";

	enum Methods {
		Simple, Systematic, Stratified, PPS;
		/**
		 * Matches names ignoring case; any string that matches no constant yields Simple with a
		 * warning.
		 */
		Methods parse(String s) {
			Methods[] values = values();
			for (Methods m : values) {
				if (s.equalsIgnoreCase(m.name())) {
					return m;
				}
			}
			LOG.warn("Required method not found. Used method " + Simple);
			return Simple;
		}
	}

    static Log LOG = LogFactory.getLog(DataSampler.class);

	private Methods method = Methods.Simple;
	private String key = null;
	private RecordComapratorAnyOrderType comparator;
	private AbstractSampler sampler;
	private double sampleSize;
	/**
	 * Long.MIN_VALUE means no seed, so init picks the unseeded sampler constructors; a configured
	 * seed equal to Long.MIN_VALUE behaves the same way.
	 */
	private long seed = Long.MIN_VALUE;

	public DataSampler(String id) {
		super(id);
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);
		DataSampler dataSampler = new DataSampler(xattribs.getString(Node.XML_ID_ATTRIBUTE));
		// setMethod uses valueOf, which is case-sensitive, so a value such as "simple" falls back
		// to Simple with a warning.
		dataSampler.setMethod(xattribs.getString(SAMPLING_METHOD_ATTR, Methods.Simple.toString()));
		dataSampler.setSampleSize(xattribs.getDouble(SAMPLE_SIZE_ATTR));
		if (xattribs.exists(KEY_ATTR)) {
			dataSampler.setKey(xattribs.getString(KEY_ATTR));
		}
		if (xattribs.exists(SEED_ATTR)) {
			dataSampler.setSeed(xattribs.getLong(SEED_ATTR));
		}
		return dataSampler;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	public long getSeed() {
		return seed;
	}

	public void setSampleSize(double sampleSize) {
		this.sampleSize = sampleSize;
	}

	public double getSampleSize() {
		return sampleSize;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();		
		// Simple leaves comparator null, so execute then never checks sort order and never
		// restarts the sampler on a key change.
		if (method != Methods.Simple) {
			final DataRecordMetadata metadata = getInputPort(DEFAULT_INDEX).getMetadata();
			try {
				comparator = RecordComapratorAnyOrderType.createRecordComparator(KeyTokenizer.tokenizeRecordKey(key), metadata);
			} catch (JetelException e) {
				throw new ComponentNotReadyException(this, "Invalid key", e);
			}
		}
		switch (method) {
			// The test is true for every seed except the Long.MIN_VALUE marker.
			case Simple: sampler = (seed > Long.MIN_VALUE) ? new RandomSampler(sampleSize, seed) : new RandomSampler(sampleSize); break;
			case Systematic: sampler = (seed > Long.MIN_VALUE) ? new NthSampler(sampleSize, seed) : new NthSampler(sampleSize); break;
			case Stratified: sampler = (seed > Long.MIN_VALUE) ? new CarryoverSampler(sampleSize, seed) : new CarryoverSampler(sampleSize); break;
			case PPS: sampler = (seed > Long.MIN_VALUE) ? new RandomOffsetSampler(sampleSize, seed) : new RandomOffsetSampler(sampleSize); break;
			default: throw new ComponentNotReadyException(this, SAMPLING_METHOD_ATTR, "Unknown sampling method: " + method);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(sampler.getClass().getSimpleName() + " created");
		}
		// The sampler receives the graph before its own init runs.
		sampler.setGraph(getGraph());
		sampler.init();
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		// Returns early on wrong port counts, because the metadata checks below read port
		// DEFAULT_INDEX.
		if (!checkInputPorts(status, 1, 1) || !checkOutputPorts(status, 1, 1, false)) {
			return status;
		}
		checkMetadata(status, getInputPort(DEFAULT_INDEX).getMetadata(), getOutputPort(DEFAULT_INDEX).getMetadata());
		if (method != Methods.Simple) {
			final DataRecordMetadata metadata = getInputPort(DEFAULT_INDEX).getMetadata();
			try {
				 // Also assigns the comparator field; init builds it again, so this one is only
				 // used for validation.
				 comparator = RecordComapratorAnyOrderType.createRecordComparator(KeyTokenizer.tokenizeRecordKey(key), metadata);
			} catch (JetelException e) {
				status.add(new ComponentNotReadyException(e), ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL, KEY_ATTR);
			} catch (ComponentNotReadyException e) {
				status.add(e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL, KEY_ATTR);
			}
		}
	    return status;
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		sampler.resetSampler(); 
	}
	
	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		sampler.prepare();
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setMethod(String method) {
		try {
			this.method = Methods.valueOf(method);
		} catch (IllegalArgumentException e) {
			this.method = Methods.Simple;
			LOG.warn("Unknown sampling method: " + method +". Using " + this.method + " method.");
		}
	}

	public Methods getMethod() {
		return method;
	}

	@Override
	public Result execute() throws Exception {
		final InputPortDirect inPort = getInputPortDirect(DEFAULT_INDEX);
		// Writing lags one record behind: prev is judged only after the next record shows whether
		// its key group ended.
		DataRecord cur, prev = null;
		cur = DataRecordFactory.newRecord(inPort.getMetadata());
		cur.init();
		boolean r = true;
		// two buffers alternate so the previous record's raw bytes are still at hand for writing
		CloverBuffer buffers [] = {
			CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE),
			CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE)
		};
		// Starting at 1, the first read fills buffers[1]; after the flip below, bufNum indexes the
		// buffer that holds prev's bytes. E.g. A is read into buffers[1] and bufNum flips to 0; B
		// is read into buffers[0] and bufNum flips to 1, so A's bytes are written.
		int bufNum = 1;
		int rec = 0;
		while (r && runIt) {
			if (!inPort.readRecordDirect(buffers[bufNum])) {
				r = false;
			}
			int compare;
			if (r) {
				cur.deserialize(buffers[bufNum]);
				// The first record, or a run without a comparator, gives 0, meaning no restart.
				compare = comparator != null && prev != null ? comparator.compare(prev, cur) : 0;
			} else {
				// End of input counts as a key change, so the sampler is set to restart before the
				// last pending record is judged.
				compare = -1;
			}
			// prev sorting after cur means the input breaks the key order; rec equals the
			// zero-based index of cur.
			if (compare > 0) {
				throw new TransformException("Input is not sorted as specified by component attributes in record number " + rec);
			}
			if (compare < 0) {
				// The flag is set before isValid(prev), so the sampler sees the last record of a
				// group already marked as restarting.
				sampler.setRestarting(true);
			}
			bufNum ^= 1;
			if (prev != null) {
				if (sampler.isValid(prev)) {
					// deserialize moved the buffer's position, so rewinding is needed for the
					// whole serialized record to be written.
					buffers[bufNum].rewind();
					writeRecordBroadcastDirect(buffers[bufNum]);
				}
			}
			if (!r) {
				break; // source records exhausted
			}
			// A copy is kept because cur is overwritten by the next deserialize.
			prev = cur.duplicate();
			rec++;
			SynchronizeUtils.cloverYield();
		}
	
		// EOF is sent even when aborted; the result then reports ABORTED.
		broadcastEOF();
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

}
