// Stand-in of the engine (the host): a graph of nodes joined by edges, with its metadata and parameters.
package org.jetel.graph;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jetel.graph.dictionary.Dictionary;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.graph.runtime.LocalAuthorityProxy;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Keeps nodes by id in the order they were added, metadata by id, parameters, the dictionary, and
 * the run's result and first error. Nodes here belong straight to the graph with no phases,
 * whereas the engine groups nodes into phases that run one after another.
 */
public class TransformationGraph {

	private final String name;
	private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	private final Map<String, DataRecordMetadata> metadata = new HashMap<String, DataRecordMetadata>();
	private final Properties graphProperties = new Properties();
	private final Dictionary dictionary = new Dictionary();
	private GraphRuntimeContext runtimeContext = new GraphRuntimeContext();
	private IAuthorityProxy authorityProxy = new LocalAuthorityProxy(this);
	private final WatchDog watchDog = new WatchDog();

	private volatile Result result = Result.N_A;
	private String errorMessage;
	private Node errorNode;
	private Throwable errorException;

	public TransformationGraph(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addNode(Node node) {
		node.setGraph(this);
		nodes.put(node.getId(), node);
	}

	public Map<String, Node> getNodes() {
		return nodes;
	}

	/** Joins output port fromPort of from with input port toPort of to. */
	public void addEdge(Edge edge, Node from, int fromPort, Node to, int toPort) {
		edge.setPorts(fromPort, toPort);
		from.addOutputPort(fromPort, edge);
		to.addInputPort(toPort, edge);
	}

	public void addDataRecordMetadata(String id, DataRecordMetadata recordMetadata) {
		metadata.put(id, recordMetadata);
	}

	public DataRecordMetadata getDataRecordMetadata(String id) {
		return metadata.get(id);
	}

	public Properties getGraphProperties() {
		return graphProperties;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public GraphRuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	public void setRuntimeContext(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	public IAuthorityProxy getAuthorityProxy() {
		return authorityProxy;
	}

	public void setAuthorityProxy(IAuthorityProxy authorityProxy) {
		this.authorityProxy = authorityProxy;
	}

	public WatchDog getWatchDog() {
		return watchDog;
	}

	public URL getContextURL() {
		return runtimeContext.getContextURL();
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	/** Records the first failure of a run. */
	public synchronized void setError(Node node, String message, Throwable exception) {
		if (errorMessage == null) {
			this.errorNode = node;
			this.errorMessage = message;
			this.errorException = exception;
		}
		this.result = Result.ERROR;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Node getErrorNode() {
		return errorNode;
	}

	public Throwable getErrorException() {
		return errorException;
	}
}
