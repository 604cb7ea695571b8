// Stand-in of the engine (the host): runs the workers of components on threads of their own.
package org.jetel.graph.runtime;

import java.util.concurrent.Future;

public interface IThreadManager {

	/** Starts the runnable on a new thread in the group (null: the caller's group); its failure comes back through the Future. */
	Future<?> execute(Runnable runnable, ThreadGroup group);
}
