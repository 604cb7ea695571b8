/*
 * Collects records from a clustered run onto one output port by handing the work to a delegate
 * chosen at pre-execution: the master gather when this graph is the primary worker, the slave
 * gather otherwise. Settings read from XML (merging type, merge key, null equality, data policy)
 * sit in fields and reach only the master delegate. Lifecycle calls are forwarded in order:
 * preExecute builds, prepares and starts the delegate, execute returns its run result, postExecute
 * finishes it and reset resets it. The delegate exists only after preExecute, so execute and reset
 * depend on that call having run first.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.cluster.ClusterComponentDelegate;
import com.welvatec.cloveretl.component.cluster.ClusterMasterGather;
import com.welvatec.cloveretl.component.cluster.ClusterSlaveGather;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.tracker.BasicComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class ClusterGather extends Node {

	public static final String COMPONENT_TYPE = "CLUSTER_GATHER";
	
	public static final String XML_MERGING_TYPE_ATTRIBUTE = "mergingType";
	public static final String XML_MERGEKEY_ATTRIBUTE = "mergeKey";
	private static final String EQUAL_NULL_ATTRIBUTE = "equalNULL";
	private static final String XML_DATA_POLICY_ATTRIBUTE = "dataPolicy";


	private ClusterComponentDelegate worker;

	private String mergingType;
	private String mergeKey;
	/**
	 * Defaults to true, and keeps that value when the XML omits the equalNULL attribute.
	 */
	private boolean equalNull = true;
	private String dataPolicy;

	public ClusterGather(String id) {
		super(id);
	}

	public void init() throws ComponentNotReadyException {
		// Returns early on a repeated call, so super.init runs once per node.
		if(isInitialized()) return;
		super.init();
	}

	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		// A new delegate is built on every preExecute, so the master or slave role is decided
		// again for each run.
		worker = createWorker(false);
		worker.prepare();
		worker.start();
	}

	public Result execute() throws Exception {
		return worker.run();
	}

	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		// The null check covers a postExecute reached when preExecute failed before the delegate
		// was assigned.
		if (worker!=null) {
			worker.finish();
		}
	}

	public synchronized void reset() throws ComponentNotReadyException {
		super.reset();
		worker.reset();
	}

	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		return new BasicComponentTokenTracker(this);
	}

	/**
	 * Only attributes present in the element are applied; absent ones leave the field defaults,
	 * which are null strings and equalNull true.
	 */
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		ClusterGather result;

		try {
			result = new ClusterGather(xattribs.getString(XML_ID_ATTRIBUTE));
			if (xattribs.exists(XML_MERGING_TYPE_ATTRIBUTE)) {
				result.setMergingType(xattribs.getString(XML_MERGING_TYPE_ATTRIBUTE));
			}
			if (xattribs.exists(XML_MERGEKEY_ATTRIBUTE)) {
				result.setMergeKey(xattribs.getString(XML_MERGEKEY_ATTRIBUTE));
			}
			if (xattribs.exists(EQUAL_NULL_ATTRIBUTE)) {
				result.setEqualNULL(xattribs.getBoolean(EQUAL_NULL_ATTRIBUTE));
			}
			if (xattribs.exists(XML_DATA_POLICY_ATTRIBUTE)) {
				result.setDataPolicy(xattribs.getString(XML_DATA_POLICY_ATTRIBUTE));
			}
		} catch (Exception ex) {
			// Any failure is rethrown with the component type and id as a prefix, for example
			// "CLUSTER_GATHER:G1:" followed by the cause's message; the default covers a missing
			// id.
			throw new XMLConfigurationException(COMPONENT_TYPE + ":" + xattribs.getString(XML_ID_ATTRIBUTE, " unknown ID ") + ":" + ex.getMessage(),ex);
		}

		return result;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		return status;
	}

	/**
	 * mockWorker true forces the master delegate whatever the graph role. Every caller passes
	 * false.
	 */
	private ClusterComponentDelegate createWorker(boolean mockWorker) {
		ClusterComponentDelegate result;

		// The slave branch receives none of the merge settings, because only the master merges the
		// streams.
		if (mockWorker || getGraph().getAuthorityProxy().isPrimaryWorker()) {
			result = new ClusterMasterGather();
			((ClusterMasterGather)result).setMergingType(mergingType);
			((ClusterMasterGather)result).setMergeKey(mergeKey);
			((ClusterMasterGather)result).setEqualNull(equalNull);
			((ClusterMasterGather)result).setDataPolicy(dataPolicy);
		} else {
			result = new ClusterSlaveGather();
		}
		// Binds the delegate to this node, whose ports and graph the delegate then uses.
		result.attach(this);

		return result;
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	public String getMergingType() {
		return mergingType;
	}

	public void setMergingType(String mergingType) {
		this.mergingType = mergingType;
	}

	public String getMergeKey() {
		return mergeKey;
	}

	public void setMergeKey(String mergeKey) {
		this.mergeKey = mergeKey;
	}

	public boolean isEqualNULL() {
		return equalNull;
	}

	public void setEqualNULL(boolean equalNull) {
		this.equalNull = equalNull;
	}

	public String getDataPolicy() {
		return dataPolicy;
	}

	public void setDataPolicy(String dataPolicy) {
		this.dataPolicy = dataPolicy;
	}
	

}
