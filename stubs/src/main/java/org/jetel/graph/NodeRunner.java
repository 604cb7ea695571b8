// Stand-in of the engine (the host): runs a node's execute() on the node's thread and closes its ports after it.
package org.jetel.graph;

public class NodeRunner {

	public static void setThread(Node node, Thread thread) {
		node.setNodeThread(thread);
	}

	public static Result execute(Node node) throws Exception {
		ContextProvider.registerNode(node);
		node.setResultCode(Result.RUNNING);
		try {
			Result result = node.execute();
			node.setResultCode(result);
			return result;
		} catch (Exception | Error e) {
			node.setResultCode(Result.ERROR);
			throw e;
		} finally {
			ContextProvider.unregister();
		}
	}

	/** Sends EOF on every output port not closed yet and lets the writers of the input ports go on. */
	public static void closePorts(Node node) {
		for (OutputPort port : node.getOutPorts()) {
			try {
				if (!((Edge) port).isEofSent()) {
					port.eof();
				}
			} catch (InterruptedException | RuntimeException e) {
				// the graph is being aborted
			}
		}
		for (InputPort port : node.getInPorts()) {
			((Edge) port).readerFinished();
		}
	}
}
