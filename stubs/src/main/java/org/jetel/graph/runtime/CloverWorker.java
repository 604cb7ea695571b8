// Stand-in of the engine (the host): a piece of a component's work run on a thread of its own.
package org.jetel.graph.runtime;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.Node;

public abstract class CloverWorker implements Runnable {

	private final Node node;
	private final String name;
	private Thread thread;
	private volatile Exception exception;

	public CloverWorker(Node node, String name) {
		this.node = node;
		this.name = name;
	}

	public abstract void work() throws InterruptedException;

	/** Runs work(); a failure is kept for getException and thrown on to the thread's owner. */
	@Override
	public void run() {
		try {
			work();
		} catch (InterruptedException e) {
			exception = e;
			throw new JetelRuntimeException(e);
		} catch (RuntimeException e) {
			exception = e;
			throw e;
		} catch (Error e) {
			exception = new JetelRuntimeException(e);
			throw e;
		}
	}

	/** Starts the worker on a new thread; a failure is left to getException. */
	public Thread startWorker() {
		thread = new Thread(this, node.getId() + ":" + name);
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
			}
		});
		thread.start();
		return thread;
	}

	public Thread getThread() {
		return thread;
	}

	public Exception getException() {
		return exception;
	}
}
