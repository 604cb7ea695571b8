// Stand-in of the engine (the host): the graph of the component whose thread is running.
package org.jetel.graph;

public class ContextProvider {

	private static final ThreadLocal<Node> NODE = new ThreadLocal<Node>();

	static void registerNode(Node node) {
		NODE.set(node);
	}

	static void unregister() {
		NODE.remove();
	}

	/** The graph of the node running on this thread; null outside a node's thread. */
	public static TransformationGraph getGraph() {
		Node node = NODE.get();
		return node != null ? node.getGraph() : null;
	}
}
