// Stand-in of the engine (the host): the local, in-process authority proxy every graph has by default.
package org.jetel.graph.runtime;

import java.io.File;
import java.io.IOException;

import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.TransformationGraph;

public class LocalAuthorityProxy extends IAuthorityProxy {

	private final TransformationGraph graph;

	public LocalAuthorityProxy(TransformationGraph graph) {
		this.graph = graph;
	}

	@Override
	public File newTempFile(String label, String suffix, int allocationHint) throws TempFileCreationException {
		try {
			return File.createTempFile(label, suffix);
		} catch (IOException e) {
			throw new TempFileCreationException("Cannot create a temporary file " + label + "*" + suffix, e);
		}
	}
}
