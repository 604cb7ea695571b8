// Stand-in of the engine (the host): watches a graph run; here it only gives the thread manager.
package org.jetel.graph.runtime;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class WatchDog {

	private final IThreadManager threadManager = new IThreadManager() {
		@Override
		public Future<?> execute(Runnable runnable, ThreadGroup group) {
			FutureTask<Object> future = new FutureTask<Object>(runnable, null);
			Thread thread = new Thread(group, future, "worker");
			thread.setDaemon(true);
			thread.start();
			return future;
		}
	};

	public IThreadManager getThreadManager() {
		return threadManager;
	}
}
