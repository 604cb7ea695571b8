// Stand-in of the engine (the host): the start; loads a graph file, checks and runs it.
package org.jetel.graph.runtime;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.NodeRunner;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.dictionary.DictionaryEntry;
import org.jetel.util.ExceptionUtils;

public class GraphRunner {

	private static final Logger log = Logger.getLogger(GraphRunner.class);

	/** Usage: GraphRunner [-P:NAME=value]... [-workers:N] graph.grf; with N workers, see runCluster. */
	public static void main(String[] args) {
		Properties parameters = new Properties();
		String graphFile = null;
		int workers = 1;
		for (String arg : args) {
			if (arg.startsWith("-P:") && arg.indexOf('=') > 3) {
				parameters.setProperty(arg.substring(3, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else if (arg.startsWith("-workers:")) {
				workers = Integer.parseInt(arg.substring("-workers:".length()));
			} else {
				graphFile = arg;
			}
		}
		if (graphFile == null) {
			System.err.println("Usage: GraphRunner [-P:NAME=value]... [-workers:N] graph.grf");
			System.exit(1);
		}
		TransformationGraph graph;
		try {
			graph = workers > 1 ? runCluster(graphFile, parameters, workers)[0] : run(graphFile, parameters);
		} catch (XMLConfigurationException e) {
			System.err.println("Graph " + graphFile + " cannot be loaded: " + ExceptionUtils.getMessage(e));
			System.exit(1);
			return;
		}
		System.out.println("Graph " + graph.getName() + " finished: " + graph.getResult());
		if (graph.getResult() != Result.FINISHED_OK) {
			Node node = graph.getErrorNode();
			System.out.println((node != null ? "Error in component " + node.getId() + " (" + node.getType() + "): " : "Error: ")
					+ graph.getErrorMessage());
		}
		for (String name : graph.getDictionary().getKeys()) {
			DictionaryEntry entry = graph.getDictionary().getEntry(name);
			if (entry.isOutput()) {
				System.out.println("Dictionary " + name + " = " + entry.getValue());
			}
		}
		System.exit(graph.getResult() == Result.FINISHED_OK ? 0 : 1);
	}

	/** Loads the graph file with the given parameters and runs it; the graph holds the result. */
	public static TransformationGraph run(String graphFile, Properties parameters) throws XMLConfigurationException {
		return run(graphFile, parameters, null);
	}

	/** As run, with values (objects, or text) for input dictionary entries of the graph. */
	public static TransformationGraph run(String graphFile, Properties parameters, Map<String, ?> dictionaryValues) throws XMLConfigurationException {
		TransformationGraph graph = load(graphFile, parameters, null);
		if (dictionaryValues != null) {
			for (Map.Entry<String, ?> value : dictionaryValues.entrySet()) {
				DictionaryEntry entry = graph.getDictionary().getEntry(value.getKey());
				if (entry == null || !entry.isInput()) {
					throw new XMLConfigurationException("Graph " + graphFile + " has no input dictionary entry " + value.getKey());
				}
				entry.setValue(value.getValue());
			}
		}
		executeGraph(graph);
		return graph;
	}

	/** Loads the graph file with the parameters, and WORKER_INDEX when workerIndex is not null (else 0, unless given). */
	private static TransformationGraph load(String graphFile, Properties parameters, String workerIndex) throws XMLConfigurationException {
		GraphRuntimeContext context = new GraphRuntimeContext();
		context.addAdditionalProperty(WORKER_INDEX, "0");
		for (String name : parameters.stringPropertyNames()) {
			context.addAdditionalProperty(name, parameters.getProperty(name));
		}
		if (workerIndex != null) {
			context.addAdditionalProperty(WORKER_INDEX, workerIndex);
		}
		try {
			return TransformationGraphXMLReaderWriter.loadGraph(new File(graphFile).getAbsoluteFile().toURI().toURL(), context);
		} catch (MalformedURLException e) {
			throw new XMLConfigurationException("Invalid graph file " + graphFile, e);
		}
	}

	/** The graph parameter that tells each copy of a cluster run its worker index. */
	public static final String WORKER_INDEX = "WORKER_INDEX";

	/**
	 * Runs N copies of the graph at once as the workers of a cluster, copy 0 the primary: their cluster
	 * record streams are in-memory pipes keyed by component id and worker index, and each copy has the
	 * parameter WORKER_INDEX. A copy that does not finish OK breaks every pipe, and the primary's result
	 * tells of it.
	 */
	public static TransformationGraph[] runCluster(String graphFile, Properties parameters, int workers) throws XMLConfigurationException {
		final ClusterPipes pipes = new ClusterPipes(workers);
		final TransformationGraph[] graphs = new TransformationGraph[workers];
		for (int i = 0; i < workers; i++) {
			graphs[i] = load(graphFile, parameters, String.valueOf(i));
			graphs[i].setAuthorityProxy(new LocalAuthorityProxy(graphs[i], pipes, i));
		}
		Thread[] threads = new Thread[workers];
		for (int i = 0; i < workers; i++) {
			final int worker = i;
			threads[i] = new Thread("worker" + i) {
				@Override
				public void run() {
					if (executeGraph(graphs[worker]) != Result.FINISHED_OK) {
						pipes.abort("Worker " + worker + " failed: " + graphs[worker].getErrorMessage());
					}
				}
			};
			threads[i].start();
		}
		try {
			for (Thread thread : threads) {
				thread.join();
			}
		} catch (InterruptedException e) {
			pipes.abort("Cluster run interrupted");
			graphs[0].setError(null, "Cluster run interrupted", e);
		}
		for (int i = 1; i < workers && graphs[0].getResult() == Result.FINISHED_OK; i++) {
			if (graphs[i].getResult() != Result.FINISHED_OK) {
				graphs[0].setError(graphs[i].getErrorNode(), "Worker " + i + " failed: " + graphs[i].getErrorMessage(), graphs[i].getErrorException());
			}
		}
		return graphs;
	}

	/** checkConfig, init, preExecute, execute (a thread per node), postExecute, free. */
	public static Result executeGraph(final TransformationGraph graph) {
		List<Node> nodes = new ArrayList<Node>(graph.getNodes().values());
		ConfigurationStatus status = new ConfigurationStatus();
		for (Node node : nodes) {
			try {
				node.checkConfig(status);
			} catch (RuntimeException e) {
				status.add(e, ConfigurationStatus.Severity.ERROR, node, ConfigurationStatus.Priority.NORMAL, null);
			}
		}
		StringBuilder errors = new StringBuilder();
		for (ConfigurationProblem problem : status) {
			log.info("Configuration problem: " + problem);
			if (problem.getSeverity() == ConfigurationStatus.Severity.ERROR) {
				errors.append(errors.length() > 0 ? "\n" : "").append(problem);
			}
		}
		if (errors.length() > 0) {
			graph.setError(null, "Graph configuration is invalid:\n" + errors, null);
			return graph.getResult();
		}
		graph.setResult(Result.RUNNING);
		try {
			for (Node node : nodes) {
				if (!runPhase(graph, node, "init")) {
					return graph.getResult();
				}
			}
			for (Node node : nodes) {
				if (!runPhase(graph, node, "preExecute")) {
					return graph.getResult();
				}
			}
			final List<Result> results = new ArrayList<Result>();
			List<Thread> threads = new ArrayList<Thread>();
			// Every component gets its own thread, and all of them start together, whatever their
			// phase. CloverETL instead runs a graph's phases one after another. The components of
			// each phase run at once, and a phase starts only after the one before it has
			// finished.
			for (final Node node : nodes) {
				Thread thread = new Thread(node.getId()) {
					@Override
					public void run() {
						Result result = runNode(graph, node);
						synchronized (results) {
							results.add(result);
						}
					}
				};
				NodeRunner.setThread(node, thread);
				threads.add(thread);
			}
			for (Thread thread : threads) {
				thread.start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			for (Node node : nodes) {
				runPhase(graph, node, "postExecute");
			}
			if (graph.getResult() != Result.ERROR) {
				graph.setResult(results.contains(Result.ABORTED) ? Result.ABORTED : Result.FINISHED_OK);
			}
		} catch (InterruptedException e) {
			graph.setError(null, "Graph run interrupted", e);
		} finally {
			for (Node node : nodes) {
				node.free();
			}
		}
		return graph.getResult();
	}

	private static boolean runPhase(TransformationGraph graph, Node node, String phase) {
		try {
			if (phase.equals("init")) {
				node.init();
			} else if (phase.equals("preExecute")) {
				node.preExecute();
			} else {
				node.postExecute();
			}
			return true;
		} catch (Exception e) {
			graph.setError(node, ExceptionUtils.getMessage(e), e);
			return false;
		}
	}

	private static Result runNode(TransformationGraph graph, Node node) {
		Result result;
		try {
			result = NodeRunner.execute(node);
			if (result == Result.ERROR) {
				fail(graph, node, "Component finished with an error", null);
			}
		} catch (Throwable e) {
			result = Result.ERROR;
			if (node.runIt() || graph.getResult() != Result.ERROR) {
				fail(graph, node, ExceptionUtils.getMessage(e), e);
			}
		} finally {
			NodeRunner.closePorts(node);
		}
		return result;
	}

	private static void fail(TransformationGraph graph, Node node, String message, Throwable e) {
		log.error("Component " + node.getId() + " failed: " + message, e);
		graph.setError(node, message, e);
		for (Node other : graph.getNodes().values()) {
			if (other != node) {
				other.abort();
			}
		}
	}
}
