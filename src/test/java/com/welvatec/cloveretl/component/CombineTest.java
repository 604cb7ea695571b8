/*
 * Runs a COMBINE node on two inputs, names on port 0 and scores on port 1, through TestGraphs.run,
 * and reads what it writes to its two outputs. The tests check how transform return codes choose
 * the outputs, how an input that runs out early is handled, the transformOnError path, and STOP.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.junit.Test;

public class CombineTest {

	/**
	 * combine is spliced in after the type attribute and before </Node>, so it must carry any
	 * further attributes, the '>' that closes the start tag, and any body such as
	 * TestGraphs.code(...).
	 */
	private static TransformationGraph run(String scores, String combine) throws Exception {
		return TestGraphs.run("combine",
				"<Metadata id='N' name='name' fieldDelimiter='|'><Field name='id' type='integer'/><Field name='name' type='string'/></Metadata>"
				+ "<Metadata id='S' name='score'><Field name='score' type='integer'/></Metadata>"
				+ "<Metadata id='O' name='out' fieldDelimiter='|'><Field name='name' type='string'/><Field name='score' type='integer'/></Metadata>"
				+ "<Node id='R0' type='TEXT_READER' fileURL='${DATA}/names.txt'/>"
				+ "<Node id='R1' type='TEXT_READER' fileURL='${DATA}/" + scores + "'/>"
				+ "<Node id='COMBINE' type='COMBINE' " + combine + "</Node>"
				+ "<Node id='W0' type='TEXT_WRITER' fileURL='${OUT}0'/><Node id='W1' type='TEXT_WRITER' fileURL='${OUT}1'/>"
				+ "<Edge fromNode='R0:0' toNode='COMBINE:0' metadata='N'/><Edge fromNode='R1:0' toNode='COMBINE:1' metadata='S'/>"
				+ "<Edge fromNode='COMBINE:0' toNode='W0:0' metadata='O'/><Edge fromNode='COMBINE:1' toNode='W1:0' metadata='O'/>");
	}

	@Test
	public void transformCodeWritesAllOnePortOrSkips() throws Exception {
		// SKIP writes nothing, ALL writes both ports, and 1 writes only port 1. Ann's score 10
		// reaches port 1 as 20, bob's 60 goes to both ports, and cid's negative score is skipped.
		TransformationGraph graph = run("scores.txt", ">" + TestGraphs.code("function integer transform() {\n"
				+ "$out.0.name = $in.0.name; $out.0.score = $in.1.score;\n"
				+ "$out.1.name = $in.0.name; $out.1.score = $in.1.score * 2;\n"
				+ "if ($in.1.score < 0) return SKIP;\n if ($in.1.score > 50) return ALL;\n return 1;\n}"));
		assertEquals(Arrays.asList("bob|60"), TestGraphs.lines(graph, "0"));
		assertEquals(Arrays.asList("ann|20", "bob|120"), TestGraphs.lines(graph, "1"));
	}

	@Test
	public void incompleteTuplesFailUnlessAllowed() throws Exception {
		String transform = "transformClass='" + CopyByNameTransform.class.getName() + "'";
		// short.txt holds fewer scores than there are names, and by default the missing score
		// fails the run with "incomplete tuple".
		TransformationGraph graph = run("short.txt", transform + ">");
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("incomplete tuple"));

		// The exhausted input takes part with a reset record.
		graph = run("short.txt", transform + " incompleteTuples='true'>");
		// CopyByNameTransform copies name from port 0 and score from port 1, so cid, who has no
		// score record, is written with an empty score.
		assertEquals(Arrays.asList("ann|10", "bob|60", "cid|"), TestGraphs.lines(graph, "0"));
		assertEquals(Arrays.asList("ann|10", "bob|60", "cid|"), TestGraphs.lines(graph, "1"));
	}

	@Test
	public void failedTransformGoesToTransformOnErrorAndStopCodeFails() throws Exception {
		// Integer division gives 600 / 11 = 54 for ann and 600 / 61 = 9 for bob. Cid's score of -1
		// makes the divisor 0, so transformOnError writes "error" with no score.
		TransformationGraph graph = run("scores.txt", ">" + TestGraphs.code("function integer transform() {\n"
				+ "$out.0.name = $in.0.name; $out.0.score = 600 / ($in.1.score + 1); return 0;\n}\n"
				+ "function integer transformOnError(string message, string cause) {\n $out.0.name = \"error\"; return 0;\n}"));
		assertEquals(Arrays.asList("ann|54", "bob|9", "error|"), TestGraphs.lines(graph, "0"));

		// STOP fails the whole graph, and the error is reported by the COMBINE node.
		graph = run("scores.txt", ">" + TestGraphs.code("function integer transform() { return STOP; }"));
		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("COMBINE", graph.getErrorNode().getId());
	}
}
