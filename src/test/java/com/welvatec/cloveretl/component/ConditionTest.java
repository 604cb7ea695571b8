package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.junit.Test;

public class ConditionTest {

	private static final File OUT0 = new File("target/condition/true.txt");
	private static final File OUT1 = new File("target/condition/false.txt");

	private static TransformationGraph run(String graphFile, String filter) throws Exception {
		OUT0.getParentFile().mkdirs();
		OUT1.delete();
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
			names.append(names.length() > 0 ? " " : "").append(line.substring(0, line.indexOf('|')));
		}
		return names.toString();
	}

	@Test
	public void recordsForWhichTheExpressionHoldsGoToOutZero() throws Exception {
		assertEquals("ann bob dan / cid", outputs("$qty > 2"));
	}

	@Test
	public void rejectedRecordsAreDroppedWithoutOutOne() throws Exception {
		TransformationGraph graph = run("condition-one-output.grf", "$qty > 2");
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals("ann bob dan", names(OUT0));
		assertFalse(OUT1.exists());
	}

	@Test
	public void expressionsOnStringsNumbersAndNull() throws Exception {
		assertEquals("bob dan / ann cid", outputs("$name == \"bob\" || $name >= \"d\""));
		// integer division, then precedence of * over +
		assertEquals("ann dan / bob cid", outputs("$qty / 4 == 2 || $qty * 2 + 1 == 7"));
		assertEquals("ann / bob cid dan", outputs("$amount == 12.5"));
		assertEquals("bob / ann cid dan", outputs("isnull($amount)"));
		assertEquals("dan / ann bob cid", outputs("$amount != null && $amount < 1"));
	}

	@Test
	public void expressionOutsideTheSubsetOrOnAnUnknownFieldIsAConfigurationError() throws Exception {
		String[] filters = { "substring($name, 0, 1) == \"a\"", "$name ~= \"a.*\"", "$price > 1" };
		for (String filter : filters) {
			TransformationGraph graph = run("condition.grf", filter);
			assertEquals(filter, Result.ERROR, graph.getResult());
			assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("CONDITION [filterExpression]"));
		}
	}
}
