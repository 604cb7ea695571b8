/*
 * Tests the RELATIONAL_JOIN component, which joins master records on port 0 with slave records on
 * port 1 by comparing field k under an operator. run wires two readers, the join and a writer. Its
 * join argument ends the node's start tag, so it carries joinOperator, joinType and either a
 * transform class name or child code, and the node is closed after it. The expected lines list
 * each master with the slave labels its operator accepts, and a left outer join keeps an unmatched
 * master with an empty label.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.junit.Test;

public class RelationalJoinTest {

	private static TransformationGraph run(String master, String slave, String join) throws Exception {
		return TestGraphs.run("join",
				"<Metadata id='M' name='master' fieldDelimiter='|'><Field name='k' type='integer'/><Field name='name' type='string'/></Metadata>"
				+ "<Metadata id='S' name='slave' fieldDelimiter='|'><Field name='k' type='integer'/><Field name='label' type='string'/></Metadata>"
				+ "<Metadata id='O' name='out' fieldDelimiter='|'><Field name='k' type='integer'/><Field name='name' type='string'/>"
				+ "<Field name='label' type='string'/></Metadata>"
				+ "<Node id='R0' type='TEXT_READER' fileURL='${DATA}/" + master + "'/>"
				+ "<Node id='R1' type='TEXT_READER' fileURL='${DATA}/" + slave + "'/>"
				+ "<Node id='JOIN' type='RELATIONAL_JOIN' joinKey='$k#$k' " + join + "</Node>"
				+ "<Node id='W' type='TEXT_WRITER' fileURL='${OUT}'/>"
				+ "<Edge fromNode='R0:0' toNode='JOIN:0' metadata='M'/><Edge fromNode='R1:0' toNode='JOIN:1' metadata='S'/>"
				+ "<Edge fromNode='JOIN:0' toNode='W:0' metadata='O'/>");
	}

	private static List<String> leftOuter(String operator, String master, String slave) throws Exception {
		// '<' must be written as &lt; inside an XML attribute. The transform class is given by its
		// fully qualified name.
		return TestGraphs.lines(run(master, slave, "joinOperator='" + operator.replace("<", "&lt;") + "' joinType='LEFT_OUTER' transformClassName='"
				+ CopyByNameTransform.class.getName() + "'>"), "");
	}

	@Test
	public void notEqualInnerJoinWithCode() throws Exception {
		TransformationGraph graph = run("master.txt", "slave.txt", "joinOperator='!=' joinType='INNER'>"
				+ TestGraphs.code("function integer transform() {\n$out.0.* = $in.0.*;\n$out.0.label = $in.1.label;\nreturn ALL;\n}"));
		// With '!=', master 3 misses y, so y is the slave with key 3; masters 1 and 5 take all
		// three labels.
		assertEquals(Arrays.asList("1|a|x", "1|a|y", "1|a|z", "3|b|x", "3|b|z", "5|c|x", "5|c|y", "5|c|z"), TestGraphs.lines(graph, ""));
	}

	@Test
	public void eachOperatorWithAnUnmatchedLeftOuterMaster() throws Exception {
		assertEquals(Arrays.asList("1|a|y", "1|a|w", "3|b|", "5|c|y", "5|c|w"), leftOuter("!=", "master.txt", "slave_same.txt"));
		assertEquals(Arrays.asList("1|a|", "3|b|x", "5|c|x", "5|c|y", "5|c|z"), leftOuter(">", "master.txt", "slave.txt"));
		assertEquals(Arrays.asList("1|a|", "3|b|x", "3|b|y", "5|c|x", "5|c|y", "5|c|z"), leftOuter(">=", "master.txt", "slave.txt"));
		// '<' and '<=' use the descending files, while '>' and '>=' use the ascending ones, and
		// the output follows the master's order.
		assertEquals(Arrays.asList("5|c|", "3|b|z", "1|a|z", "1|a|y", "1|a|x"), leftOuter("<", "master_desc.txt", "slave_desc.txt"));
		assertEquals(Arrays.asList("5|c|", "3|b|z", "3|b|y", "1|a|z", "1|a|y", "1|a|x"), leftOuter("<=", "master_desc.txt", "slave_desc.txt"));
	}

	@Test
	public void inputSortedTheWrongWayFails() throws Exception {
		// No joinType is given here. A descending master under '>' and a descending slave under
		// '>=' are reported as master and slave sort errors.
		TransformationGraph graph = run("master_desc.txt", "slave.txt", "joinOperator='&gt;' transformClassName='"
				+ CopyByNameTransform.class.getName() + "'>");
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("Master data records sorted incorrectly"));
		graph = run("master.txt", "slave_desc.txt", "joinOperator='&gt;=' transformClassName='" + CopyByNameTransform.class.getName() + "'>");
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("Slave data records sorted incorrectly"));
	}
}
