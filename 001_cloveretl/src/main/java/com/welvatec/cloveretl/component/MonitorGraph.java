/*
 * Monitors jobs that are already running, identified by run ID. For each input record, or for one
 * synthetic token when no input edge is connected, the input mapping yields a run ID, a timeout
 * and a polling interval. A worker thread then keeps asking the authority proxy for that run's
 * status until the job stops, times out or a mapping returns stop. Each status is copied into
 * shared RunStatus, Dictionary and Tracking records under the instance lock and mapped to the
 * output port, or to the error port for failed runs. init builds the three CTL mappings,
 * preExecute fetches the thread manager, and execute submits workers, polls their futures and
 * waits for all of them before sending EOF.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.jobflow.JobflowUtils;
import com.welvatec.cloveretl.component.jobflow.TrackingMetadataToolkit;
import com.welvatec.cloveretl.tools.LicenseChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;
import org.jetel.exception.InsufficientLicenseException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.ConcurrentOutputPort;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPortDirect;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.CloverWorker;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.graph.runtime.IAuthorityProxy.RunStatus;
import org.jetel.graph.runtime.IThreadManager;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.graph.runtime.tracker.BasicComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.CTLMapping;
import org.jetel.util.CTLMapping.MissingRecordFieldMessage;
import org.jetel.util.MiscUtils;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * A component for monitoring jobflow graphs and CloverETL graphs.
 * @see MonitorJobflow
 *
 */
public class MonitorGraph extends Node {
	
	private static final String GRAPH_TYPE = "MONITOR_GRAPH";
	
	/**
	 * Events for which a getRunStatus call returns early, so a worker wakes when a graph, jobflow
	 * or profiler job finishes.
	 */
	public static final List<TrackingEvent> DEFAULT_TRACKING_EVENT_LIST = new ArrayList<>();
	static {
		DEFAULT_TRACKING_EVENT_LIST.add(TrackingEvent.GRAPH_FINISHED);
		DEFAULT_TRACKING_EVENT_LIST.add(TrackingEvent.JOBFLOW_FINISHED);
		DEFAULT_TRACKING_EVENT_LIST.add(TrackingEvent.PROFILER_JOB_FINISHED);
	}
	
	public static final String XML_RUN_ID_ATTRIBUTE = "runId";
	public static final String XML_TIMEOUT_ATTRIBUTE = "timeout";
	public static final String XML_MONITORING_INTERVAL_ATTRIBUTE = "monitoringInterval";
	public static final String XML_JOB_URL_ATTRIBUTE = "jobURL";
	public static final String XML_INPUT_MAPPING_ATTRIBUTE = "inputMapping";
	public static final String XML_OUTPUT_MAPPING_ATTRIBUTE = "outputMapping";
	public static final String XML_ERROR_MAPPING_ATTRIBUTE = "errorMapping";
	public static final String XML_REDIRECT_ERROR_OUTPUT = "redirectErrorOutput";
	
	/**
	 * The input and the standard output both use port 0; the error branch is output port 1, which
	 * checkConfig also uses as the upper bound for output ports.
	 */
	private final static int INPUT_PORT = 0;
	private final static int OUTPUT_PORT = 0;
	private final static int ERROR_PORT = 1;
	
	private final static String INPUT_RECORD_NAME = "input";
	private final static String OUTPUT_RECORD_NAME = "output";
	private final static String ERROR_RECORD_NAME = "error";
	
	private final static String RUN_CONF_NAME = "RunConf";
	/**
	 * Field positions of the RunConf record that the input mapping writes; createRunConfMetadata
	 * adds the fields in this order, and the read helpers look them up by the matching names.
	 */
	private final static int RUN_ID_INDEX = 0;
	private final static int TIMEOUT_INDEX = 1;
	private final static int MONITORING_INTERVAL_INDEX = 2;
	private final static String RUN_ID_FIELD = "runId";
	private final static String TIMEOUT_FIELD = "timeout";
	private final static String MONITORING_INTERVAL_FIELD = "monitoringInterval";
	
	
	/**
	 * XML defaults for the RunConf fields; any of them may be null, and a null timeout or interval
	 * changes how computeTimeout bounds each wait.
	 */
	private Long runId;
	private Long timeout;
	private Long monitoringInterval;
	private String jobUrl;
	
	private String inputMapping;
	private String outputMapping;
	private String errorMapping;
	
	private InputPort inputPort;
	private OutputPortDirect outputPort;
	private OutputPortDirect errorPort;
	private boolean hasInput;
	private boolean hasOutput;
	private boolean hasError;
	/**
	 * When true, failed statuses go through the output mapping and output port instead of the
	 * error port, and setUp rejects a connected error edge.
	 */
	private boolean redirectErrorOutput;
	private IAuthorityProxy authorityProxy;
		
	private CTLMapping inputMapper;
	private CTLMapping outputMapper;
	private CTLMapping errorMapper;
	
	private DataRecord inputRecord;
	/**
	 * A separate record that the output and error mappings read; processStatus fills it from each
	 * worker's own input copy, so the main thread can keep reading into inputRecord.
	 */
	private DataRecord inputRecordCopy;
	private DataRecord outputRecord;
	private DataRecord errorRecord;
	/**
	 * These three records are shared by every worker and are written only inside the synchronized
	 * processStatus.
	 */
	private DataRecord runStatusRecord;
	private DataRecord dictionaryRecord;
	private DataRecord trackingRecord;
	
	private IThreadManager threadManager;
	/**
	 * One future per submitted worker; pollFutures drops finished ones so the list does not grow
	 * with the number of input records.
	 */
	private List<Future<?>> futures;
	
    public MonitorGraph(String id, TransformationGraph graph) {
        super(id, graph);
    }

    @Override
    public String getType(){
        return GRAPH_TYPE;
    }

    @Override
	public void init() throws ComponentNotReadyException {
		super.init();
		authorityProxy = getGraph().getAuthorityProxy();
		futures = new ArrayList<>();
		// setUp is also run from checkConfig, so it must only build ports and mappings and must
		// not depend on runtime state.
		setUp();
	}
    
    private void setUp() throws ComponentNotReadyException {
		// Initialization fails before any ports or mappings are built when the licence feature
		// check fails.
		if (!LicenseChecker.checkFeature("com.cloveretl.server", "com.cloveretl.server.jobflow")) {
			throw new InsufficientLicenseException("CloverETL Server license for jobflow is expired or not available.");
		}
    	
    	inputPort = getInputPortDirect(INPUT_PORT);
    	outputPort = getOutputPortDirect(OUTPUT_PORT);
    	// Workers send records from their own threads, so both output ports are wrapped for
    	// concurrent writes.
    	if (outputPort != null) {
    		outputPort = new ConcurrentOutputPort(outputPort);
    	}
    	errorPort = getOutputPortDirect(ERROR_PORT);
    	if (errorPort != null) {
    		errorPort = new ConcurrentOutputPort(errorPort);
    	}
    	
    	hasInput = inputPort != null;
    	hasOutput = outputPort != null;
    	hasError = errorPort != null;

    	// Redirecting errors to the standard output and also wiring an error edge cannot both
    	// apply, so this combination is rejected.
    	if (redirectErrorOutput && hasError) {
    		throw new ComponentNotReadyException("Error output is redirected to standard output port, but error port has an edge connected");
    	}
    	
		// A copy of the runtime context is used to load the job at jobUrl; its dictionary and
		// tracking layouts become the metadata of the Dictionary and Tracking records.
		GraphRuntimeContext context = getGraph().getRuntimeContext().createCopy();
    	inputMapper = new CTLMapping("Input mapping", this);
    	inputMapper.setTransformation(inputMapping);
    	outputMapper = new CTLMapping("Output mapping", this);
    	outputMapper.setTransformation(outputMapping);
    	errorMapper = new CTLMapping("Error mapping", this);
    	errorMapper.setTransformation(errorMapping);
    	
    	DataRecordMetadata dictionaryMetadata = null;
    	DataRecordMetadata trackingMetadata = null;
    	// With no jobUrl, both metadata stay null and the Dictionary and Tracking records are
    	// still registered, with null metadata.
    	if (!StringUtils.isEmpty(jobUrl)) {
        	TransformationGraph graph = JobflowUtils.createTransformationGraph(getGraph().getRuntimeContext().getContextURL(), jobUrl, context);
        	dictionaryMetadata = JobflowUtils.createMetadataFromDictionary(graph, false);
        	trackingMetadata = TrackingMetadataToolkit.createMetadata(graph);
    	}
    	
    	if (hasInput) {
    		inputRecord = inputMapper.addInputMetadata(INPUT_RECORD_NAME, inputPort.getMetadata());
    		// The copy gives the output and error mappings a record that the next readRecord call
    		// cannot overwrite while a worker is mapping.
    		inputRecordCopy = inputRecord.duplicate();
    	}
    	inputMapper.addOutputMetadata(RUN_CONF_NAME,  createRunConfMetadata());
    	// The RunConf fields are prefilled with the XML values, so a mapping that does not set a
    	// field still yields the attribute value, or null when the attribute is absent too.
    	inputMapper.setDefaultOutputValue(RUN_CONF_NAME, RUN_ID_FIELD, runId);
    	inputMapper.setDefaultOutputValue(RUN_CONF_NAME, TIMEOUT_FIELD, timeout);
    	inputMapper.setDefaultOutputValue(RUN_CONF_NAME, MONITORING_INTERVAL_FIELD, monitoringInterval);
    	inputMapper.init(XML_INPUT_MAPPING_ATTRIBUTE, new MissingRecordFieldMessage[] {MissingRecordFieldMessage.newOutputFieldMessage(RUN_CONF_NAME, "No such run configuration element: {0}")});
    	
    	// The output mapping reads the shared copy, never inputRecord itself, which the main loop
    	// overwrites on each read.
    	outputMapper.addInputRecord(INPUT_RECORD_NAME, inputRecordCopy);
		runStatusRecord = outputMapper.addInputMetadata("RunStatus", JobflowUtils.createRunStatusMetadata());
    	dictionaryRecord = outputMapper.addInputMetadata("Dictionary", dictionaryMetadata);
    	trackingRecord = outputMapper.addInputMetadata("Tracking", trackingMetadata);
    	if (hasOutput) {
    		outputRecord = outputMapper.addOutputMetadata(OUTPUT_RECORD_NAME, outputPort.getMetadata());
    	}
    	MissingRecordFieldMessage[] messages = new MissingRecordFieldMessage[] {
    			MissingRecordFieldMessage.newInputFieldMessage("RunStatus", "No such run status element: {0}"),
    			MissingRecordFieldMessage.newInputFieldMessage("Dictionary", "No such dictionary element: {0}"),
    			MissingRecordFieldMessage.newInputFieldMessage("Tracking", "No such graph tracking element: {0}")
    	};
    	outputMapper.init(XML_OUTPUT_MAPPING_ATTRIBUTE, messages);
    	
    	// The error mapping reuses the same record instances, so a single populate step in
    	// processStatus serves both mappings.
    	errorMapper.addInputRecord(INPUT_RECORD_NAME, inputRecordCopy);
    	errorMapper.addInputRecord("RunStatus", runStatusRecord);
    	errorMapper.addInputRecord("Dictionary", dictionaryRecord);
    	errorMapper.addInputRecord("Tracking", trackingRecord);
    	if (hasError) {
    		errorMapper.addOutputMetadata(OUTPUT_RECORD_NAME, null);
    		errorRecord = errorMapper.addOutputMetadata(ERROR_RECORD_NAME, errorPort.getMetadata());
    	}
    	errorMapper.init(XML_ERROR_MAPPING_ATTRIBUTE, messages);
    }
    
	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		inputMapper.preExecute();
		outputMapper.preExecute();
		errorMapper.preExecute();
		// submitMonitor needs this thread manager, so execute only works after preExecute.
		threadManager = getGraph().getWatchDog().getThreadManager();
	}
	
    @Override
    public Result execute() throws Exception {
    	if (hasInput) {
    		// The loop ends at end of input or when runIt is cleared by an abort; workers already
    		// submitted keep running until waitForFutures.
    		while (inputPort.readRecord(inputRecord) != null && runIt) {
    			submitMonitor();
    			
    			// clean futures which are done; pass any exception to the caller
    			pollFutures();

    			SynchronizeUtils.cloverYield();
    		}
    	} else {
    		inputRecord = DataRecordFactory.newToken(INPUT_RECORD_NAME);
    		// init token also when there is no input
    		tokenTracker.initToken(inputRecord);
    		submitMonitor();
    	}
    	
    	// Waits for every worker even after an abort; a failed worker makes execute throw instead
    	// of returning.
    	waitForFutures();
    	
    	broadcastEOF();
    	
        // ABORTED is returned only when runIt was cleared; otherwise FINISHED_OK.
        return runIt ? Result.FINISHED_OK : Result.ABORTED;
    }
    
	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		inputMapper.postExecute();
		outputMapper.postExecute();
		errorMapper.postExecute();
	}
	
	/**
	 * Blocks on each future in submission order and stops at the first failure.
	 * SubGraphFailedException is rethrown unwrapped so the node fails with the monitored job's own
	 * cause; any other worker failure is wrapped in JetelRuntimeException.
	 */
	private void waitForFutures() throws InterruptedException {
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (ExecutionException e) {
				if (e.getCause() instanceof SubGraphFailedException) {
					throw (SubGraphFailedException)e.getCause();
				}
				throw new JetelRuntimeException("Graph monitor failed.", e.getCause());
			}
		}
	}
	
	/**
	 * Non-blocking: only futures that are already done are checked, so a failed worker is reported
	 * while input is still being read rather than only at the end.
	 */
	private void pollFutures() throws InterruptedException {
		Iterator<Future<?>> iterator = futures.iterator();
		while (iterator.hasNext()) {
			Future<?> future = iterator.next();
			if (future.isDone()) {
				try {
					future.get();
				} catch (ExecutionException e) {
					if (e.getCause() instanceof SubGraphFailedException) {
						throw (SubGraphFailedException)e.getCause();
					}
					throw new JetelRuntimeException("Graph monitor failed.", e.getCause());
				}
				iterator.remove();
			}
		}
	}
	
	private void submitMonitor() throws InterruptedException {
		// The input mapping first fills RunConf from the current inputRecord; the worker then gets
		// a duplicate of that record because inputRecord is reused for the next read.
		inputMapper.execute();
		futures.add(threadManager.execute(new SingleGraphMonitor(readRunId(), readTimeout(), readMonitoringInterval(), inputRecord.duplicate()), null));
	}
	
	/**
	 * Synchronized because every worker writes the same shared records and ports.
	 * Integer.MAX_VALUE is returned when no mapping runs; it differs from STOP, so whether a
	 * worker continues then depends only on the status. For example, a RUNNING status with no
	 * output edge is logged and returns MAX_VALUE, and the worker keeps polling.
	 */
	private synchronized int processStatus(IAuthorityProxy.RunStatus status, DataRecord inputRecord) throws InterruptedException {
		int result = Integer.MAX_VALUE;
		
		if (inputRecordCopy != null) {
			inputRecordCopy.copyFrom(inputRecord);
		}

		// populate run status
		JobflowUtils.populateRecordFromRunStatus(runStatusRecord, status);
		
		// populate dictionary
		JobflowUtils.populateDictionaryRecordFromRunStatus(dictionaryRecord, status);

		// populate graph tracking
		JobflowUtils.populateTrackingRecordFromRunStatus(trackingRecord, status);
		
		// Any status other than FINISHED_OK or RUNNING counts as a failure, for example a TIMEOUT
		// forced by the worker. Without an error edge, the exception leaves the worker's work
		// method, fails its future, and is rethrown by execute. With redirectErrorOutput set,
		// failures take the output branch instead.
		if (status.status != Result.FINISHED_OK && status.status != Result.RUNNING && !redirectErrorOutput) {
			if (!hasError) {
				throw new SubGraphFailedException("Monitored job failed.", status.getException());
			} else {
				result = processError(status, inputRecord);
			}
		} else {
			if (hasOutput) {
				result = processOutput(status, inputRecord);
			} else {
				tokenTracker.logMessage(inputRecord, Level.INFO, "Job monitoring: " + status.toString(), null);
			}
		}
		
		return result;
	}
	
	private int processOutput(IAuthorityProxy.RunStatus status, DataRecord inputRecord) throws InterruptedException {
		// If this status ends monitoring, the output record takes over the input's token.
		// Otherwise each intermediate status gets a fresh token linked to the input, so one input
		// can yield several output records. The record is sent even when the mapping returned
		// STOP.
		int result = outputMapper.execute();
		if (!shouldContinue(result, status)) {
			tokenTracker.unifyTokens(inputRecord, outputRecord);
		} else {
			tokenTracker.initToken(outputRecord);
			tokenTracker.linkTokens(inputRecord, outputRecord);
		}
		MiscUtils.sendRecordToPort(outputPort, outputRecord);
		return result;
	}
	
	private int processError(IAuthorityProxy.RunStatus status, DataRecord inputRecord) throws InterruptedException {
		// Mirrors processOutput for the error port; the same token rules decide whether this error
		// record ends the input's token or is an intermediate one.
		int result = errorMapper.execute();
		if (!shouldContinue(result, status)) {
			tokenTracker.unifyTokens(inputRecord, errorRecord);
		} else {
			tokenTracker.initToken(errorRecord);
			tokenTracker.linkTokens(inputRecord, errorRecord);
		}
		MiscUtils.sendRecordToPort(errorPort, errorRecord);
		return result;
	}
	
	private Long readRunId() {
		// The cast holds because createRunConfMetadata declares every RunConf field as LONG.
		return (Long) inputMapper.getOutput(RUN_CONF_NAME, RUN_ID_FIELD);
	}
	
	private Long readTimeout() {
		return (Long) inputMapper.getOutput(RUN_CONF_NAME, TIMEOUT_FIELD);
	}
	
	private Long readMonitoringInterval() {
		return (Long) inputMapper.getOutput(RUN_CONF_NAME, MONITORING_INTERVAL_FIELD);
	}
	
	/**
	 * Builds the RunConf layout with runId, timeout and monitoringInterval as LONG fields at their
	 * fixed indexes.
	 */
	public static DataRecordMetadata createRunConfMetadata() {
		DataRecordMetadata metadata = new DataRecordMetadata(RUN_CONF_NAME);
		metadata.addField(RUN_ID_INDEX, new DataFieldMetadata(RUN_ID_FIELD, DataFieldType.LONG, null));
		metadata.addField(TIMEOUT_INDEX, new DataFieldMetadata(TIMEOUT_FIELD, DataFieldType.LONG, null));
		metadata.addField(MONITORING_INTERVAL_INDEX, new DataFieldMetadata(MONITORING_INTERVAL_FIELD, DataFieldType.LONG, null));
		return metadata;
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);

		// At most one input port and at most two output ports are allowed; the remaining checks
		// run only when this port check passes.
		if (checkInputPorts(status, 0, INPUT_PORT + 1)
				&& checkOutputPorts(status, 0, ERROR_PORT + 1, false)
				) {
			try {
				// Runs the full setUp so mapping compile errors and an unloadable jobUrl show up
				// at check time; any failure is recorded as an error and the warnings below still
				// run.
				setUp();
				
			} catch (Exception e) {
				status.add("Monitor cannot be initialized.", e, Severity.ERROR, this, Priority.NORMAL);
			}
			
			// An edge connected without a mapping is only a warning, since the mappings have
			// defaults.
			if (hasInput && StringUtils.isEmpty(inputMapping)) {
				status.add("Mapping is not defined, but there is an edge connected", Severity.WARNING, this, Priority.LOW, XML_INPUT_MAPPING_ATTRIBUTE);
			}
			if (hasOutput && StringUtils.isEmpty(outputMapping)) {
				status.add("Mapping is not defined, but there is an edge connected", Severity.WARNING, this, Priority.LOW, XML_OUTPUT_MAPPING_ATTRIBUTE);
			}
			if (hasError && StringUtils.isEmpty(errorMapping)) {
				status.add("Mapping is not defined, but there is an edge connected", Severity.WARNING, this, Priority.LOW, XML_ERROR_MAPPING_ATTRIBUTE);
			}
		}

		return status;
	}
	
	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		MonitorGraph graphMonitor = null;
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);
		
		graphMonitor = new MonitorGraph(xattribs.getString(XML_ID_ATTRIBUTE), graph);
		graphMonitor.loadAttributesFromXML(xattribs);

		return graphMonitor;
	}

	/**
	 * runId, timeout and monitoringInterval are set only when present, otherwise they stay null;
	 * timeout and interval are read as time intervals. Any failure, including a missing required
	 * attribute, becomes an XMLConfigurationException.
	 */
	protected void loadAttributesFromXML(ComponentXMLAttributes xattribs) throws XMLConfigurationException {
		try {
            if (xattribs.exists(XML_RUN_ID_ATTRIBUTE)) {
                setRunId(xattribs.getLong(XML_RUN_ID_ATTRIBUTE));
            }
			setJobUrl(xattribs.getStringEx(XML_JOB_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			setInputMapping(xattribs.getStringEx(XML_INPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			setOutputMapping(xattribs.getStringEx(XML_OUTPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			setErrorMapping(xattribs.getStringEx(XML_ERROR_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
            if (xattribs.exists(XML_TIMEOUT_ATTRIBUTE)) {
                setTimeout(xattribs.getTimeInterval(XML_TIMEOUT_ATTRIBUTE));
            }
            if (xattribs.exists(XML_MONITORING_INTERVAL_ATTRIBUTE)) {
                setMonitoringInterval(xattribs.getTimeInterval(XML_MONITORING_INTERVAL_ATTRIBUTE));
            }
            setRedirectErrorOutput(xattribs.getBoolean(XML_REDIRECT_ERROR_OUTPUT, false));
        } catch (AttributeNotFoundException e) {
            throw new XMLConfigurationException("Missing a required attribute!", e);
        } catch (Exception e) {
        	throw new XMLConfigurationException("Error creating the component!", e);
        }
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	public long getMonitoringInterval() {
		return monitoringInterval;
	}

	public void setMonitoringInterval(Long monitoringInterval) {
		this.monitoringInterval = monitoringInterval;
	}

	public String getJobUrl() {
		return jobUrl;
	}

	public void setJobUrl(String jobUrl) {
		this.jobUrl = jobUrl;
	}

	public String getInputMapping() {
		return inputMapping;
	}

	public void setInputMapping(String inputMapping) {
		this.inputMapping = inputMapping;
	}

	public String getStandardOutputMapping() {
		return outputMapping;
	}

	public void setOutputMapping(String outputMapping) {
		this.outputMapping = outputMapping;
	}

	public String getErrorMapping() {
		return errorMapping;
	}

	public void setErrorMapping(String errorMapping) {
		this.errorMapping = errorMapping;
	}
	
	private void setRedirectErrorOutput(boolean redirectErrorOutput) {
		this.redirectErrorOutput = redirectErrorOutput;
	}
	
	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		// A basic tracker is enough here because processOutput and processError only initialize,
		// link and unify tokens one to one.
		return new BasicComponentTokenTracker(this);
	}

	// exception which should abort tracking of child jobflow; this exception must not be wrapped, it is a control signal not an exception
	private class SubGraphFailedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public SubGraphFailedException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	// a mapping result of -2 stops the monitoring
	private static boolean shouldContinue(int result, IAuthorityProxy.RunStatus status) {
		// For example, FINISHED_OK with a mapping result of 0 stops because the status is a stop
		// state, while RUNNING continues unless the mapping returns STOP; N_A always ends
		// monitoring.
		return result != TransformLangExecutor.STOP && !status.status.isStop() && status.status != Result.N_A;
	}
	
	
	/**
	 * Tracks one run ID on a thread-manager thread, keeping its own latest status between polls.
	 */
	private class SingleGraphMonitor extends CloverWorker {

		private Long jobId;
		private Long timeout;
		private Long pollInterval;
		private DataRecord record;
		private RunStatus lastStatus;
		
		public SingleGraphMonitor(Long jobId, Long timeout, Long pollInterval, DataRecord record) {
			// The worker name includes the job ID, or "null" when the mapping produced no run ID.
			super(MonitorGraph.this, "SingleGraphMonitor_" + StringUtils.toString(jobId, "null"));
			this.jobId = jobId;
			this.timeout = timeout;
			this.pollInterval = pollInterval;
			this.record = record;
		}
		
		@Override
		public void work() throws InterruptedException {
			// check jobId
		    if (jobId == null) {
		        // A missing run ID is reported once through processStatus with an error-only
		        // status, and nothing is polled.
		        reportMissingRunId();
		        return;
		    }
			
			tokenTracker.logMessage(record, Level.INFO, "Job '" + jobId + "' is being tracked.", null);

			// Each pass blocks for at most the computed wait, checks for a timeout, logs or
			// reports the status, and then lets the mappings decide whether to poll again.
			do {
				try {
					// wait for the job to finish
					lastStatus = authorityProxy.getRunStatus(jobId, DEFAULT_TRACKING_EVENT_LIST, computeTimeout());
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) { 
					// Any failure except an interrupt becomes a status carrying the exception and
					// this run ID, so it reaches the mappings like any other status.
					lastStatus = new IAuthorityProxy.RunStatus();
					lastStatus.runId = jobId;
					lastStatus.setException(e);
				}
				
				// Once the reported duration reaches the timeout, the job is killed, the first
				// returned status is kept, and its status is forced to TIMEOUT, which
				// processStatus handles as a failure.
				if (isTimedOut()) {
					// job not finished, tasks need to be stopped			
					List<IAuthorityProxy.RunStatus> statuses = authorityProxy.killJob(jobId, false);
					lastStatus = statuses.get(0);
	
					// the original status is not interesting, discard it
					lastStatus.status = Result.TIMEOUT;
				}
	
				// Statuses that are not a stop state are only logged; a stop status is reported to
				// the tracker as the end of the job, with its type.
				if (!lastStatus.status.isStop()) {
					tokenTracker.logMessage(record, Level.INFO, "Job monitoring: " + lastStatus, null);
				} else {
					tokenTracker.jobFinished(record, lastStatus.jobType, lastStatus);
				}
			} while (shouldContinue(processStatus(lastStatus, record), lastStatus));
		}
		
		// * infinite waiting for job to finish
		// * pollInterval
		// * timeout
		// * lower of pollInterval and timeout
		private Long computeTimeout() throws InterruptedException {
			// On the first call no status exists yet, so one is fetched with a wait of 0 to learn
			// the current duration. For example, timeout 60000 and duration 45000 give 15001; with
			// pollInterval 10000 the result is 10000. The +1 makes the next status reach the
			// timeout, and the max keeps the wait non-negative.
			Long result = null;
			if (timeout != null) {
				RunStatus status = lastStatus != null ? lastStatus : authorityProxy.getRunStatus(jobId, DEFAULT_TRACKING_EVENT_LIST, 0l);
				
				result = Math.max(timeout - status.duration + 1, 0);
			}
			if (pollInterval != null) {
				result = result == null ? pollInterval : Math.min(pollInterval, result);
			}
			return result;
		}
		
		private boolean isTimedOut() {
			// Compares the duration reported in the latest status against the timeout; it is never
			// true when no timeout is set.
			return timeout != null && lastStatus.duration >= timeout;
		}

	    private void reportMissingRunId() throws InterruptedException {
	        IAuthorityProxy.RunStatus status = new IAuthorityProxy.RunStatus();
	        status.errMessage = "job run ID is null";
	        // The status has only an error message set, so the mapping sees that message with no
	        // job data.
	        processStatus(status, record);
	    }
		
	}
}
