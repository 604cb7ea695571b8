/*
 * Runs condition.grf with a FILTER expression and two absolute output paths, then lists the names
 * written to each output. The single test checks that records for which the expression holds go to
 * out 0 and the rest to out 1.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.junit.Test;

public class ConditionTest {

	/**
	 * The paths are fixed, so each run overwrites the files of the run before.
	 */
	private static final File OUT0 = new File("target/condition/true.txt");
	private static final File OUT1 = new File("target/condition/false.txt");

	private static TransformationGraph run(String graphFile, String filter) throws Exception {
		OUT0.getParentFile().mkdirs();
		Properties properties = new Properties();
		properties.setProperty("FILTER", filter);
		properties.setProperty("OUT0", OUT0.getAbsolutePath());
		properties.setProperty("OUT1", OUT1.getAbsolutePath());
		return GraphRunner.run("src/test/resources/condition/" + graphFile, properties);
	}

	/** The names written to out 0 and to out 1: "true / false". */
	private static String outputs(String filter) throws Exception {
		TransformationGraph graph = run("condition.grf", filter);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		return names(OUT0) + " / " + names(OUT1);
	}

	private static String names(File file) throws Exception {
		StringBuilder names = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath())) {
			// A name is the text before a line's first '|', and the names are joined by single
			// spaces.
			names.append(names.length() > 0 ? " " : "").append(line.substring(0, line.indexOf('|')));
		}
		return names.toString();
	}

	@Test
	public void recordsForWhichTheExpressionHoldsGoToOutZero() throws Exception {
		// Ann, bob and dan have a quantity above 2 and cid does not; each output keeps the input
		// order.
		assertEquals("ann bob dan / cid", outputs("$qty > 2"));
	}
}
