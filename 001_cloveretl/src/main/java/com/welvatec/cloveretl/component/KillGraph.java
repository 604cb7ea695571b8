/*
 * Kills running jobs through the graph's authority proxy, by run id or by execution group. An
 * input mapping fills a RunConf record whose fields default to the component's runId,
 * executionGroup and killDaemonChildren attributes and may be overridden from the current input
 * record. With an input edge this happens once per input record; without one it happens exactly
 * once. Each kill returns a list of run statuses, and every status is loaded into a RunStatus
 * record, passed through the output mapping, then sent to the output port or logged. init must run
 * before execute, because it builds both mappings and the records they share.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.jobflow.JobflowUtils;
import com.welvatec.cloveretl.tools.LicenseChecker;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.jetel.data.DataRecord;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.InsufficientLicenseException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.graph.runtime.tracker.FileOperationComponentTokenTracker;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.CTLMapping;
import org.jetel.util.MiscUtils;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.CloverString;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * This component kills running jobs. To do that it needs to know the job's
 * runId or executionGroup identifier. These can be given:
 * <ol>
 *  <li>as attributes of the component,</li>
 *  <li>through the input mapping into the {@code RunConf} record,</li>
 *  <li>from input port records mapped by the input mapping.</li>
 * </ol>
 * A status record of each killed job is passed through the output mapping.
 */
public class KillGraph extends Node {
	
    private static final Log LOG = LogFactory.getLog(KillGraph.class);

	public final static String COMPONENT_TYPE = "KILL_GRAPH";

    public final static String XML_RUN_ID_ATTRIBUTE = "runId";
    public final static String XML_EXECUTION_GROUP_ATTRIBUTE = "executionGroup";
    public final static String XML_KILL_EVEN_DAEMONS_ATTRIBUTE = "killDaemonChildren";
    public static final String XML_INPUT_MAPPING_ATTRIBUTE = "inputMapping";
    public static final String XML_OUTPUT_MAPPING_ATTRIBUTE = "outputMapping";

    private final static int INPUT_PORT_INDEX = 0;
    private final static int OUTPUT_PORT_INDEX = 0;
    
    private final static String INPUT_RECORD_NAME = "input";
    private final static String OUTPUT_RECORD_NAME = "output";
    
	private final static String RUN_CONF_RECORD_NAME = "RunConf";
	
    private final static int RUN_ID_INDEX = 0;
    private final static int EXECUTION_GROUP_INDEX = 1;
    private final static int KILL_DAEMON_CHILDREN_INDEX = 2;
    
    private final static String RUN_ID_FIELD = "runId";
    private final static String EXECUTION_GROUP_FIELD = "executionGroup";
    private final static String KILL_DAEMON_CHILDREN_FIELD = "killDaemonChildren";

    /**
     * Null unless the runId attribute was given. When set, it becomes the default RunConf runId
     * and therefore takes precedence over any execution group.
     */
    private Long runId;
    private String executionGroup;
    /**
     * Defaults to false when read from XML. It becomes the default for the RunConf field, which
     * must be non-null at kill time.
     */
    private boolean killDaemonChildren;

    private String inputMapping;
    private CTLMapping inputMapper;

    private String outputMapping;
	private CTLMapping outputMapper;

	private InputPort inputPort;
	private OutputPort outputPort;

	private boolean hasInput;
	private boolean hasOutput;
	
	/**
	 * Taken from the graph in init; every kill request goes through it.
	 */
	private IAuthorityProxy authorityProxy;

    /**
     * Input record of the output mapping. writeStatuses overwrites it for each status before
     * running that mapping.
     */
    private DataRecord runStatusRecord;

    /**
     * Holds the current input port record. Without an input edge, execute replaces it with a
     * tracker token used only for log messages.
     */
    private DataRecord inputRecord;

	private DataRecord outputRecord;
	
    public KillGraph(String id, TransformationGraph graph) {
        super(id, graph);
    }

    @Override
    public String getType() {
        return COMPONENT_TYPE;
    }
    
    @Override
    public void init() throws ComponentNotReadyException {
		super.init();

		authorityProxy = getGraph().getAuthorityProxy();
		
		initMappings();
    }
    
    private void initMappings() throws ComponentNotReadyException {
		// The license is checked before anything else, so both init and checkConfig fail with
		// InsufficientLicenseException when the jobflow server license is missing.
		if (!LicenseChecker.isLicensed("com.cloveretl.server", "com.cloveretl.server.jobflow"))
    		throw new InsufficientLicenseException("CloverETL Server license for jobflow is expired or not available.");

    	inputPort = getInputPortDirect(INPUT_PORT_INDEX);
		outputPort = getOutputPort(OUTPUT_PORT_INDEX);
		
		hasInput = inputPort != null;
		hasOutput = outputPort != null;

		inputMapper = new CTLMapping("Input mapping", this);
		inputMapper.setTransformation(inputMapping);
		if (hasInput) {
			inputRecord = inputMapper.addInputMetadata(INPUT_RECORD_NAME,
					inputPort.getMetadata());
		}
		inputMapper.addOutputMetadata(RUN_CONF_RECORD_NAME,
				createRunConfMetadata());
		// These defaults come from the component attributes. A mapping that assigns the same
		// RunConf fields replaces them for each run of the mapping.
		inputMapper.setDefaultOutputValue(RUN_CONF_RECORD_NAME,
				RUN_ID_FIELD, runId);
		inputMapper.setDefaultOutputValue(RUN_CONF_RECORD_NAME,
				EXECUTION_GROUP_FIELD, executionGroup);
		inputMapper.setDefaultOutputValue(RUN_CONF_RECORD_NAME,
				KILL_DAEMON_CHILDREN_FIELD, killDaemonChildren);
		inputMapper.init(XML_INPUT_MAPPING_ATTRIBUTE, new CTLMapping.MissingRecordFieldMessage[] {
				CTLMapping.MissingRecordFieldMessage.newOutputFieldMessage(
						RUN_CONF_RECORD_NAME,
						"No such run configuration element: {0}") });
		
		outputMapper = new CTLMapping("Output mapping", this);
		outputMapper.setTransformation(outputMapping);
		// The same input record object is registered in both mappings, so the output mapping can
		// also read fields of the record that triggered the kill.
		outputMapper.addInputRecord(INPUT_RECORD_NAME, inputRecord);
		runStatusRecord = outputMapper.addInputMetadata("RunStatus",
				JobflowUtils.createRunStatusMetadata());
		if (hasOutput) {
			outputRecord = outputMapper.addOutputMetadata(
					OUTPUT_RECORD_NAME, outputPort.getMetadata());
		}
		outputMapper.init(XML_OUTPUT_MAPPING_ATTRIBUTE, new CTLMapping.MissingRecordFieldMessage[] {
				CTLMapping.MissingRecordFieldMessage.newInputFieldMessage(
						"RunStatus",
						"No such run status element: {0}") });
    }

    @Override
    public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		
		inputMapper.preExecute();
		outputMapper.preExecute();
    }

    @Override
    public Result execute() throws Exception {
		if (hasInput) {
			// readRecord is evaluated before runIt, so after an abort one more record may be read
			// but is not processed. Each processed record causes one independent kill request.
			while (inputPort.readRecord(inputRecord) != null && runIt) {
				executeKill();
				
				SynchronizeUtils.cloverYield();
			}
		} else {
			// With no input edge there is no port record to attach log messages to, so a token is
			// created from the tracker. createComponentTokenTracker returns this tracker type.
			if (tokenTracker instanceof FileOperationComponentTokenTracker) {
				inputRecord = ((FileOperationComponentTokenTracker) tokenTracker).createToken(INPUT_RECORD_NAME);
			}
			executeKill();
		}
	    broadcastEOF();
	    return runIt ? Result.FINISHED_OK : Result.ABORTED;
    }

	@Override
    public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		
		inputMapper.postExecute();
		outputMapper.postExecute();
    }

	/**
	 * A record produced by an input mapping run whose RunConf has no runId and no execution group
	 * ends the run with JetelRuntimeException. For example, runId 42 together with group "nightly"
	 * kills only run 42, because runId is checked first.
	 */
	private void executeKill() throws InterruptedException {
		inputMapper.execute();

		List<IAuthorityProxy.RunStatus> statuses;
		// These locals shadow the fields, so they hold the mapped RunConf values, not the raw
		// attributes.
		Long runId = readRunId();
		String executionGroup = readExecutionGroup();

		if (runId != null)
			statuses = killJob(runId);
		else if (executionGroup != null)
			statuses = killExecutionGroup(executionGroup);
		else
			throw new JetelRuntimeException("No job specified to be killed. RunId or ExecutionGroup has to be defined.");
		
		writeStatuses(statuses);
	}

	/**
	 * The caller has already checked that runId is non-null, so unboxing into the long parameter
	 * is sound here.
	 */
	private List<IAuthorityProxy.RunStatus> killJob(long runId) {
		tokenTracker.logMessage(inputRecord, Level.INFO, "job with runId=" + runId + " will be aborted", null);
    	
		// readKillDaemonChildren throws when the mapped flag is null, so a kill request is never
		// sent without an explicit value.
		return authorityProxy.killJob(runId, readKillDaemonChildren());
	}

	private List<IAuthorityProxy.RunStatus> killExecutionGroup(String executionGroup) {
		tokenTracker.logMessage(inputRecord, Level.INFO, "jobs from execution group '" + executionGroup + "' will be aborted", null);
		
		return authorityProxy.killExecutionGroup(executionGroup, readKillDaemonChildren());
	}

	/**
	 * An empty status list writes nothing and logs nothing. The record is populated before the
	 * mapping runs, because the mapping reads it as input.
	 */
	private void writeStatuses(List<IAuthorityProxy.RunStatus> statuses) throws InterruptedException {
    	for (IAuthorityProxy.RunStatus status : statuses) {
			JobflowUtils.populateRecordFromRunStatus(runStatusRecord, status);
			outputMapper.execute();
			
			// Without an output edge, each status is written to the component log instead of being
			// dropped.
			if (!hasOutput)
				LOG.info(status);
			else
				MiscUtils.sendRecordToPort(outputPort, outputRecord);
		}
    }

	private Long readRunId() {
		// The RunConf runId field is LONG, so the mapping output is cast to Long; null means no
		// run id was supplied.
		return (Long) inputMapper.getOutput(RUN_CONF_RECORD_NAME, RUN_ID_FIELD);
	}
	
	private String readExecutionGroup() {
		// The STRING field arrives as a CloverString and is converted to String for the null check
		// in executeKill.
		return CloverString.stringValue((CloverString) inputMapper.getOutput(RUN_CONF_RECORD_NAME, EXECUTION_GROUP_FIELD));
	}
	
	private Boolean readKillDaemonChildren() {
		// The attribute default is false, so null appears only when the input mapping assigns null
		// to this field.
		Boolean killDaemonChildren = (Boolean) inputMapper.getOutput(RUN_CONF_RECORD_NAME, KILL_DAEMON_CHILDREN_FIELD);
		if (killDaemonChildren != null)
			return killDaemonChildren;
		else
			throw new JetelRuntimeException("KillDaemonChildren attribute has to be spcecified.");
	}
    
	/**
	 * Field order matches the RUN_ID_INDEX, EXECUTION_GROUP_INDEX and KILL_DAEMON_CHILDREN_INDEX
	 * constants, 0 to 2. The mappings look fields up by name.
	 */
	public static DataRecordMetadata createRunConfMetadata() {
		DataRecordMetadata recordMetadata = new DataRecordMetadata(RUN_CONF_RECORD_NAME);
		recordMetadata.addField(RUN_ID_INDEX, new DataFieldMetadata(RUN_ID_FIELD, DataFieldType.LONG, null));
		recordMetadata.addField(EXECUTION_GROUP_INDEX, new DataFieldMetadata(EXECUTION_GROUP_FIELD, DataFieldType.STRING, null));
		recordMetadata.addField(KILL_DAEMON_CHILDREN_INDEX, new DataFieldMetadata(KILL_DAEMON_CHILDREN_FIELD, DataFieldType.BOOLEAN, null));
		return recordMetadata;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		
		// Accepts zero or one edge on each side. If a port count is wrong, mapping initialization
		// is skipped.
		if (!checkInputPorts(status, 0, 1) || !checkOutputPorts(status, 0, 1))
			return status;
		
		try {
			// Any failure, including a missing license or invalid CTL, becomes an ERROR entry
			// instead of an exception.
			initMappings();
		} catch (Exception e) {
			status.add("Graph executor cannot be initialized.", e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL);
		}

		// Each connected edge without its mapping gets a separate low-priority warning, tied to
		// that mapping's attribute.
		if (hasInput && StringUtils.isEmpty(inputMapping))
			status.add("Mapping is not defined, but there is an edge connected", ConfigurationStatus.Severity.WARNING, this, ConfigurationStatus.Priority.LOW, XML_INPUT_MAPPING_ATTRIBUTE);
		if (hasOutput && StringUtils.isEmpty(outputMapping))
			status.add("Mapping is not defined, but there is an edge connected", ConfigurationStatus.Severity.WARNING, this, ConfigurationStatus.Priority.LOW, XML_OUTPUT_MAPPING_ATTRIBUTE);
		
		return status;
	}
	
	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes componentXMLAttributes = new ComponentXMLAttributes(nodeXML, graph);
		KillGraph node = new KillGraph(componentXMLAttributes.getString(Node.XML_ID_ATTRIBUTE), graph);
		node.loadAttributesFromXML(componentXMLAttributes);
		return node;
	}
	
	/**
	 * Protected so subclasses reuse the same attribute reading. runId stays null when its
	 * attribute is absent, executionGroup and both mappings default to null, and
	 * killDaemonChildren defaults to false.
	 */
	protected void loadAttributesFromXML(ComponentXMLAttributes xmlAttributes) throws XMLConfigurationException {
		try {
			if (xmlAttributes.exists(XML_RUN_ID_ATTRIBUTE))
				setRunId(xmlAttributes.getLong(XML_RUN_ID_ATTRIBUTE));
			setExecutionGroup(xmlAttributes.getString(XML_EXECUTION_GROUP_ATTRIBUTE, null));
			setKillDaemonChildren(xmlAttributes.getBoolean(XML_KILL_EVEN_DAEMONS_ATTRIBUTE, false));
			setInputMapping(xmlAttributes.getStringEx(XML_INPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			setOutputMapping(xmlAttributes.getStringEx(XML_OUTPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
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

	public String getExecutionGroup() {
		return executionGroup;
	}

	public void setExecutionGroup(String executionGroup) {
		this.executionGroup = executionGroup;
	}

	public boolean isKillDaemonChildren() {
		return killDaemonChildren;
	}

	public void setKillDaemonChildren(boolean killDaemonChildren) {
		this.killDaemonChildren = killDaemonChildren;
	}

	public String getInputMapping() {
		return inputMapping;
	}

	public void setInputMapping(String inputMapping) {
		this.inputMapping = inputMapping;
	}

	public String getOutputMapping() {
		return outputMapping;
	}

	public void setOutputMapping(String outputMapping) {
		this.outputMapping = outputMapping;
	}
	
	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		// execute depends on this tracker type to create a log token when there is no input edge.
		return new FileOperationComponentTokenTracker(this);
	}
}
