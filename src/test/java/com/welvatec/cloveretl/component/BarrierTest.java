/*
 * Runs the graph barrier.grf with chosen properties and checks which run ids reach each of its two
 * output files. The tests cover the default grouping into tuples, the partitioner, processor and
 * evaluator options, a custom success condition, invalid settings that must fail initialization,
 * and an input too short to complete a tuple. The run helper always sets both output paths, and
 * outputs() reduces the two files to one comparable string.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.junit.Test;

public class BarrierTest {

	/** Runs barrier.grf (two inputs of run statuses) with the given parameters, name then value. */
	private static TransformationGraph run(String... parameters) throws Exception {
		Properties properties = new Properties();
		// The directory is created first so the writers can create their files. Absolute paths
		// make the graph write into target/barrier.
		new File("target/barrier").mkdirs();
		properties.setProperty("OUT0", new File("target/barrier/passed.txt").getAbsolutePath());
		properties.setProperty("OUT1", new File("target/barrier/failed.txt").getAbsolutePath());
		// Parameters are read in name, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException. A pair is set after OUT0 and OUT1, so it could replace
		// them.
		for (int i = 0; i < parameters.length; i += 2) {
			properties.setProperty(parameters[i], parameters[i + 1]);
		}
		return GraphRunner.run("src/test/resources/barrier/barrier.grf", properties);
	}

	/** The run ids written to out 0 and to out 1: "passed / failed". */
	private static String outputs(String... parameters) throws Exception {
		TransformationGraph graph = run(parameters);
		// The graph's error message is the assertion message, so a failed run reports why it
		// failed.
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		return ids("target/barrier/passed.txt") + " / " + ids("target/barrier/failed.txt");
	}

	private static String ids(String file) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (String line : Files.readAllLines(new File(file).toPath())) {
			// An id is the text before a line's first '|'; a line without '|' makes indexOf return
			// -1 and substring throw. The ids are joined by single spaces, and an empty file gives
			// "", so " / 13" means nothing reached out 0.
			ids.append(ids.length() > 0 ? " " : "").append(line.substring(0, line.indexOf('|')));
		}
		return ids.toString();
	}

	@Test
	public void eachTupleGoesToOutZeroOnlyWhenAllItsRunsFinishedOk() throws Exception {
		// One record per tuple, holding the fields of the last port's record.
		assertEquals("11 / 12 13", outputs());
	}

	@Test
	public void partitionerProcessorAndEvaluatorChoices() throws Exception {
		assertEquals("11 12 / 13", outputs("EVAL", "OR"));
		assertEquals("1 11 / 2 12 3 13", outputs("PROC", "ALL"));
		assertEquals(" / 13", outputs("PART", "ALL"));
		// PART is given in lower case here, and the run still succeeds and routes every run id to
		// out 0.
		assertEquals("1 2 3 11 12 13 / ", outputs("PART", "all", "PROC", "ALL", "EVAL", "OR"));
	}

	@Test
	public void customSuccessCondition() throws Exception {
		assertEquals("11 13 / 12", outputs("COND", "$status != \"ABORTED\""));
	}

	@Test
	public void unknownAttributeValueOrBadConditionIsAConfigurationError() throws Exception {
		// Each case is a single name, value pair. Its value is the assertion message, so a failure
		// names the case that failed.
		String[][] cases = { { "PART", "EACH" }, { "PROC", "BOTH" }, { "EVAL", "XOR" }, { "COND", "$result == 0" },
				{ "COND", "substring($status, 0, 2) == \"OK\"" } };
		for (String[] parameter : cases) {
			TransformationGraph graph = run(parameter);
			assertEquals(parameter[1], Result.ERROR, graph.getResult());
			assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("BARRIER: Barrier cannot be initialized"));
		}
	}

	@Test
	public void tupleMissingARecordOfAPortFails() throws Exception {
		// Replacing IN1 with short.txt leaves the second input with too few records, and the
		// failure must be reported by the BARRIER node itself.
		TransformationGraph graph = run("IN1", "short.txt");
		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("BARRIER", graph.getErrorNode().getId());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("tuple is not complete"));
	}
}
