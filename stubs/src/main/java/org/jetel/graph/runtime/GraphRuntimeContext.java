// Stand-in of the engine (the host): the settings a graph runs with.
package org.jetel.graph.runtime;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.jetel.graph.JobType;
import org.jetel.graph.dictionary.DictionaryValuesContainer;

public class GraphRuntimeContext {

	private URL contextURL;
	private final Properties additionalProperties = new Properties();

	public URL getContextURL() {
		return contextURL;
	}

	public void setContextURL(URL contextURL) {
		this.contextURL = contextURL;
	}

	public void addAdditionalProperty(String key, String value) {
		additionalProperties.setProperty(key, value);
	}

	public Properties getAdditionalProperties() {
		return additionalProperties;
	}

	private final DictionaryValuesContainer dictionaryContent = new DictionaryValuesContainer();
	private String executionGroup;
	private boolean synchronousExecution = true;
	private JobType jobType = JobType.ETL_GRAPH;

	/** Input dictionary values of a job run by the authority proxy. */
	public DictionaryValuesContainer getDictionaryContent() {
		return dictionaryContent;
	}

	public String getExecutionGroup() {
		return executionGroup;
	}

	public void setExecutionGroup(String executionGroup) {
		this.executionGroup = executionGroup;
	}

	/** True (the default): the authority proxy returns from executeGraph when the run ends; false: at once. */
	public boolean isSynchronousExecution() {
		return synchronousExecution;
	}

	public void setSynchronousExecution(boolean synchronousExecution) {
		this.synchronousExecution = synchronousExecution;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	/** A copy with all the settings, additional properties and dictionary values. */
	public GraphRuntimeContext createCopy() {
		GraphRuntimeContext copy = new GraphRuntimeContext();
		copy.contextURL = contextURL;
		copy.additionalProperties.putAll(additionalProperties);
		for (Map.Entry<String, Serializable> value : dictionaryContent.getValues().entrySet()) {
			copy.dictionaryContent.setValue(value.getKey(), value.getValue());
		}
		copy.executionGroup = executionGroup;
		copy.synchronousExecution = synchronousExecution;
		copy.jobType = jobType;
		return copy;
	}
}
