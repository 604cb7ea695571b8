// Stand-in of the engine (the host): lets other threads run.
package org.jetel.util;

public class SynchronizeUtils {

	public static void cloverYield() {
		Thread.yield();
	}
}
