package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.jobflow.JobflowUtils;

import java.util.List;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.CTLMapping;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.CloverString;
import org.jetel.util.string.StringUtils;

/**
 * Base of the components that run another job through the graph's authority proxy. For each input
 * record, or once without an input port, the input mapping fills the "RunConf" record (job URL,
 * execution type, timeout, execution group, ...; the component's attributes are its defaults) and
 * the records the subclass adds; then the job runs. A synchronous run is waited for, and past the
 * timeout it is killed and its status becomes TIMEOUT; an asynchronous run gives its status as it
 * starts. The "RunStatus" record is filled from the status, and a job that has not failed goes
 * through the output mapping to port 0, a failed one through the error mapping to port 1; a failed
 * job without an error port fails the component.
 */
public abstract class ExecuteJob extends Node {

	public static final String XML_JOB_URL_ATTRIBUTE = "jobURL";
	public static final String XML_EXECUTION_TYPE_ATTRIBUTE = "executionType";
	public static final String XML_TIMEOUT_ATTRIBUTE = "timeout";
	public static final String XML_EXECUTION_GROUP_ATTRIBUTE = "executionGroup";
	public static final String XML_CLUSTER_NODE_ID_ATTRIBUTE = "clusterNodeId";
	public static final String XML_DAEMON_ATTRIBUTE = "daemon";
	public static final String XML_SKIP_CHECK_CONFIG_ATTRIBUTE = "skipCheckConfig";
	public static final String XML_INPUT_MAPPING_ATTRIBUTE = "inputMapping";
	public static final String XML_OUTPUT_MAPPING_ATTRIBUTE = "outputMapping";
	public static final String XML_ERROR_MAPPING_ATTRIBUTE = "errorMapping";

	private static final int INPUT_PORT = 0;
	private static final int OUTPUT_PORT = 0;
	private static final int ERROR_PORT = 1;

	private static final String INPUT_RECORD_NAME = "input";
	private static final String RUN_CONF_RECORD_NAME = "RunConf";
	private static final String RUN_STATUS_RECORD_NAME = "RunStatus";

	/** Field 7 of RunConf, a string map: further parameters of the job. */
	private static final String JOB_PARAMETERS_FIELD = "jobParameters";

	/** Whether the component waits for the end of the job it runs. */
	public enum ExecutionType {
		SYNCHRONOUS, ASYNCHRONOUS;

		public String getId() {
			return name();
		}

		public static ExecutionType fromId(String id) {
			for (ExecutionType type : values()) {
				if (type.getId().equalsIgnoreCase(id)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown execution type: " + id);
		}
	}

	protected IAuthorityProxy authorityProxy;

	protected String defaultFileUrl;
	protected ExecutionType defaultExecutionType = ExecutionType.SYNCHRONOUS;
	/** Milliseconds a synchronous run may take; null or 0: no limit. */
	protected Long defaultTimeout;
	protected String defaultExecutionGroup;
	// The cluster node, daemon and skipCheckConfig settings are for a job server; the local
	// authority proxy has no cluster nodes and no daemon children, and always checks a job.
	protected String defaultClusterNodeId;
	protected boolean defaultDaemon;
	protected boolean defaultSkipCheckConfig;

	/** The settings every run starts from; also used to load the job named by the jobURL attribute. */
	protected GraphRuntimeContext defaultRuntimeContext;
	/** The settings of the current run, made by populateRuntimeContext. */
	protected GraphRuntimeContext runtimeContext;

	private String inputMappingCode;
	private String outputMappingCode;
	private String errorMappingCode;
	protected CTLMapping inputMapping;
	protected CTLMapping outputMapping;
	protected CTLMapping errorMapping;

	private InputPort inputPort;
	protected DataRecord inputRecord;
	protected OutputPort outputPort;
	protected OutputPort errorPort;
	protected boolean hasOutputPort;
	protected boolean hasErrorPort;

	private String jobUrl;
	private ExecutionType executionType;
	private Long timeout;

	public ExecuteJob(String id, TransformationGraph graph) {
		super(id, graph);
	}

	/** Starts the job through the authority proxy. */
	protected abstract IAuthorityProxy.RunStatus executeJobWithAuthorityProxy(String jobUrl, GraphRuntimeContext runtimeContext);

	/** Adds the subclass's records to the three mappings, after input and RunConf, and inits them. */
	protected abstract void initMappings() throws ComponentNotReadyException;

	/** Seeds the input mapping's output records with the component's defaults; called from initMappings. */
	protected abstract void setDefaultOutputValues();

	/** Runs the input mapping on the current input record and makes the run's runtimeContext. */
	protected abstract void processInput();

	/** Sends the record of a job that has not failed through the output mapping to port 0. */
	protected abstract void processOutputMapping(IAuthorityProxy.RunStatus runStatus, DataRecord inputDataRecord) throws InterruptedException;

	/** Sends the record of a failed job through the error mapping to port 1. */
	protected abstract void processErrorMapping(IAuthorityProxy.RunStatus runStatus, DataRecord inputDataRecord) throws InterruptedException;

	/** The kind of job the component runs. */
	public abstract JobType getExecutionJobType();

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		authorityProxy = getGraph().getAuthorityProxy();
		setUp();
	}

	/** Ports, the default context and the mappings; "input" and "RunConf" come before the subclass's records. */
	private void setUp() throws ComponentNotReadyException {
		inputPort = getInputPort(INPUT_PORT);
		outputPort = getOutputPort(OUTPUT_PORT);
		errorPort = getOutputPort(ERROR_PORT);
		hasOutputPort = outputPort != null;
		hasErrorPort = errorPort != null;

		defaultRuntimeContext = new GraphRuntimeContext();
		defaultRuntimeContext.setContextURL(getGraph().getRuntimeContext().getContextURL());
		defaultRuntimeContext.setJobType(getExecutionJobType());

		inputMapping = new CTLMapping("Input mapping", this);
		inputMapping.setTransformation(inputMappingCode);
		outputMapping = new CTLMapping("Output mapping", this);
		outputMapping.setTransformation(outputMappingCode);
		errorMapping = new CTLMapping("Error mapping", this);
		errorMapping.setTransformation(errorMappingCode);

		inputRecord = inputPort != null ? inputMapping.addInputMetadata(INPUT_RECORD_NAME, inputPort.getMetadata()) : null;
		inputMapping.addOutputMetadata(RUN_CONF_RECORD_NAME, createRunConfMetadata());
		initMappings();
	}

	/** jobURL, executionType, timeout, executionGroup, clusterNodeId, daemon, skipCheckConfig and, as field 7, jobParameters. */
	private static DataRecordMetadata createRunConfMetadata() {
		DataRecordMetadata metadata = new DataRecordMetadata(RUN_CONF_RECORD_NAME);
		metadata.addField(new DataFieldMetadata("jobURL", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("executionType", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("timeout", DataFieldType.LONG, null));
		metadata.addField(new DataFieldMetadata("executionGroup", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("clusterNodeId", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("daemon", DataFieldType.BOOLEAN, null));
		metadata.addField(new DataFieldMetadata("skipCheckConfig", DataFieldType.BOOLEAN, null));
		DataFieldMetadata parameters = new DataFieldMetadata(JOB_PARAMETERS_FIELD, DataFieldType.STRING, null);
		parameters.setContainerType(DataFieldContainerType.MAP);
		metadata.addField(parameters);
		return metadata;
	}

	/** The run-status record the output and error mappings read. */
	protected DataRecordMetadata createCustomRunStatusMetadata() {
		return JobflowUtils.createRunStatusMetadata();
	}

	/**
	 * Makes the run's runtimeContext from the defaults and the RunConf record the input mapping has
	 * filled: a synchronous run with a timeout starts in the background, to be waited for here.
	 */
	protected void populateRuntimeContext() {
		jobUrl = CloverString.stringValue((CloverString) inputMapping.getOutput(RUN_CONF_RECORD_NAME, "jobURL"));
		executionType = ExecutionType.fromId(CloverString.stringValue((CloverString) inputMapping.getOutput(RUN_CONF_RECORD_NAME, "executionType")));
		timeout = (Long) inputMapping.getOutput(RUN_CONF_RECORD_NAME, "timeout");

		runtimeContext = defaultRuntimeContext.createCopy();
		runtimeContext.setExecutionGroup(CloverString.stringValue((CloverString) inputMapping.getOutput(RUN_CONF_RECORD_NAME, "executionGroup")));
		runtimeContext.setSynchronousExecution(executionType == ExecutionType.SYNCHRONOUS && !hasTimeout());
	}

	private boolean hasTimeout() {
		return timeout != null && timeout > 0;
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		inputMapping.preExecute();
		outputMapping.preExecute();
		errorMapping.preExecute();
	}

	@Override
	public Result execute() throws Exception {
		if (inputPort != null) {
			while (inputPort.readRecord(inputRecord) != null && runIt) {
				runJob();
				SynchronizeUtils.cloverYield();
			}
		} else {
			runJob();
		}
		broadcastEOF();
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		inputMapping.postExecute();
		outputMapping.postExecute();
		errorMapping.postExecute();
	}

	private void runJob() throws InterruptedException {
		processInput();
		if (StringUtils.isEmpty(jobUrl)) {
			throw new JetelRuntimeException("No job to run: jobURL is not given.");
		}
		IAuthorityProxy.RunStatus status = executeJobWithAuthorityProxy(jobUrl, runtimeContext);
		if (executionType == ExecutionType.SYNCHRONOUS && hasTimeout()) {
			status = waitForJob(status.runId);
		}
		// the proxy kills a synchronous run when its wait is interrupted: the component is aborted
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		JobflowUtils.populateRecordFromRunStatus(outputMapping.getInputRecord(RUN_STATUS_RECORD_NAME), status);
		if (status.status == Result.FINISHED_OK || !status.status.isStop()) {
			if (hasOutputPort) {
				processOutputMapping(status, inputRecord);
			}
		} else if (hasErrorPort) {
			processErrorMapping(status, inputRecord);
		} else {
			throw new JetelRuntimeException("Job " + jobUrl + " ended with " + status.status + ": " + status.errMessage, status.getException());
		}
	}

	/** Waits for the end of the run; past the timeout it is killed and its status becomes TIMEOUT. */
	private IAuthorityProxy.RunStatus waitForJob(long runId) throws InterruptedException {
		IAuthorityProxy.RunStatus status;
		try {
			status = authorityProxy.getRunStatus(runId, MonitorGraph.DEFAULT_TRACKING_EVENT_LIST, timeout);
		} catch (InterruptedException e) {
			authorityProxy.killJob(runId, false);
			throw e;
		}
		if (!status.status.isStop()) {
			List<IAuthorityProxy.RunStatus> statuses = authorityProxy.killJob(runId, false);
			status = statuses.get(0);
			status.status = Result.TIMEOUT;
		}
		return status;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);

		// At most one input port and two output ports (standard and error).
		if (!checkInputPorts(status, 0, INPUT_PORT + 1) || !checkOutputPorts(status, 0, ERROR_PORT + 1)) {
			return status;
		}
		try {
			// loads the job named by the jobURL attribute and compiles the mappings
			setUp();
		} catch (Exception e) {
			status.add("Job executor cannot be initialized.", e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL);
		}
		return status;
	}

	protected void loadAttributesFromXML(ComponentXMLAttributes xmlAttributes) throws XMLConfigurationException {
		try {
			defaultFileUrl = xmlAttributes.getStringEx(XML_JOB_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);
			defaultExecutionType = ExecutionType.fromId(xmlAttributes.getString(XML_EXECUTION_TYPE_ATTRIBUTE, ExecutionType.SYNCHRONOUS.getId()));
			if (xmlAttributes.exists(XML_TIMEOUT_ATTRIBUTE)) {
				defaultTimeout = xmlAttributes.getTimeInterval(XML_TIMEOUT_ATTRIBUTE);
			}
			defaultExecutionGroup = xmlAttributes.getString(XML_EXECUTION_GROUP_ATTRIBUTE, null);
			defaultClusterNodeId = xmlAttributes.getString(XML_CLUSTER_NODE_ID_ATTRIBUTE, null);
			defaultDaemon = xmlAttributes.getBoolean(XML_DAEMON_ATTRIBUTE, false);
			defaultSkipCheckConfig = xmlAttributes.getBoolean(XML_SKIP_CHECK_CONFIG_ATTRIBUTE, false);
			inputMappingCode = xmlAttributes.getStringEx(XML_INPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);
			outputMappingCode = xmlAttributes.getStringEx(XML_OUTPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);
			errorMappingCode = xmlAttributes.getStringEx(XML_ERROR_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF);
		} catch (Exception e) {
			throw new XMLConfigurationException("Error creating the component!", e);
		}
	}
}
