/*
 * Starts a jobflow instead of a graph while keeping ExecuteGraph's mappings and run handling
 * unchanged, including the call to executeGraph. Only the component type and the reported job type
 * (JOBFLOW) differ.
 */
package com.welvatec.cloveretl.component;

import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * This component allows user to run other Jobflow from within the currently running Graph or Jobflow.
 * 
 */
public class ExecuteJobflow extends ExecuteGraph {

	public static final String COMPONENT_TYPE = "EXECUTE_JOBFLOW";

	public ExecuteJobflow(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	public JobType getExecutionJobType() {
		return JobType.JOBFLOW;
	}

	/**
	 * Same steps as ExecuteGraph.fromXML, but creates an ExecuteJobflow so that the overridden
	 * type and job type apply.
	 */
	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		ExecuteJobflow runner = null;
		ComponentXMLAttributes xmlAttributes = null;
		xmlAttributes = new ComponentXMLAttributes(nodeXML,graph);
		
		runner = new ExecuteJobflow(xmlAttributes.getString(XML_ID_ATTRIBUTE), graph);
		runner.loadAttributesFromXML(xmlAttributes);
		return runner;
	}

}
