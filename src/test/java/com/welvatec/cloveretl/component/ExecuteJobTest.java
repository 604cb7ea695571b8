/*
 * Tests EXECUTE_GRAPH and EXECUTE_JOBFLOW, and checks that the kill and monitor components refuse
 * to initialize. run writes a parent graph into target/jobs holding the shared metadata, a RUN
 * node of the tested type with the given attributes and mappings, and any extra nodes. It then
 * runs that graph through GraphRunner, with parameters pointing at the child job folder, the
 * people input and two output files named after the graph. Tests compare the OK and error output
 * files, or the graph's result and error message, with the expected text.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.junit.Test;

/** EXECUTE_GRAPH and EXECUTE_JOBFLOW run the child jobs in src/test/resources/jobs from parent graphs written here. */
public class ExecuteJobTest {

	/**
	 * P matches the people input, OK describes RUN's port 0 output and ERR its port 1 output. The
	 * field order of OK and ERR fixes the column order of the expected lines.
	 */
	private static final String METADATA = "<Metadata id='P'><Field name='id' type='long'/><Field name='name' type='string'/></Metadata>"
			+ "<Metadata id='OK'><Field name='name' type='string'/><Field name='result' type='long'/>"
			+ "<Field name='greeting' type='string'/><Field name='status' type='string'/><Field name='count' type='long'/></Metadata>"
			+ "<Metadata id='ERR'><Field name='name' type='string'/><Field name='status' type='string'/>"
			+ "<Field name='message' type='string'/><Field name='component' type='string'/></Metadata>";
	/**
	 * READ, WRITE_OK and WRITE_ERR are optional fragments that a test appends. WRITE_ERR connects
	 * RUN's port 1, which the tests expect to turn a failed child into an error record instead of
	 * a failed parent.
	 */
	private static final String READ = "<Node id='READ' type='TEXT_READER' fileURL='${DATA}'/><Edge fromNode='READ:0' toNode='RUN:0' metadata='P'/>";
	private static final String WRITE_OK = "<Node id='OUT' type='TEXT_WRITER' fileURL='${OUT}'/><Edge fromNode='RUN:0' toNode='OUT:0' metadata='OK'/>";
	private static final String WRITE_ERR = "<Node id='ERR' type='TEXT_WRITER' fileURL='${ERR}'/><Edge fromNode='RUN:1' toNode='ERR:0' metadata='ERR'/>";
	/**
	 * Copies status, errMessage and errComponent of input record 1 into output record 1, which
	 * feeds the error port.
	 */
	private static final String ERROR_CODE = "$out.1.status = $in.1.status; $out.1.message = $in.1.errMessage;"
			+ " $out.1.component = $in.1.errComponent;";
	/**
	 * This error mapping leaves the name field unset, which is why the expected error lines start
	 * with '|'.
	 */
	private static final String ERROR_MAPPING = map("errorMapping", ERROR_CODE);

	private static File file(String name) {
		return new File("target/jobs/" + name).getAbsoluteFile();
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * CDATA lets quotes, < and & appear in the mapping code without XML escaping. Code containing
	 * ]]> would end the section early.
	 */
	private static String map(String name, String code) {
		return "<attr name='" + name + "'><![CDATA[" + code + "]]></attr>";
	}

	/** The parent graph: nodes, with a component RUN of the type whose attributes and mappings are given. */
	private static TransformationGraph run(String name, String type, String attributes, String mappings, String nodes) throws Exception {
		// Each test passes its own name, so graph and output files don't collide between tests.
		// Files.write replaces any file left by an earlier run.
		File graph = file(name + ".grf");
		graph.getParentFile().mkdirs();
		// Attributes go into RUN's start tag and mappings become its child elements, so both must
		// be well-formed XML using the single quotes used here.
		String xml = "<Graph name='" + name + "'>" + METADATA + "<Node id='RUN' type='" + type + "' " + attributes + ">"
				+ mappings + "</Node>" + nodes + "</Graph>";
		Files.write(graph.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Properties parameters = new Properties();
		parameters.setProperty("JOBS", new File("src/test/resources/jobs").getAbsolutePath());
		parameters.setProperty("DATA", new File("src/test/resources/jobflow/people.txt").getAbsolutePath());
		// file() returns absolute files, so OUT and ERR do not depend on where the graph file
		// lies.
		parameters.setProperty("OUT", file(name + ".txt").getPath());
		parameters.setProperty("ERR", file(name + "-err.txt").getPath());
		return GraphRunner.run(graph.getPath(), parameters);
	}

	@Test
	public void executeGraphRunsTheChildPerRecordAndRoutesFailuresToTheErrorPort() throws Exception {
		// For each input record the input mapping prefixes the child's NAME parameter with the
		// record's name. It sends id 2 to fail.grf and otherwise sets factor to the id. The
		// expected results 10 and 30 go with factors 1 and 3 for Ann and Cid.
		TransformationGraph graph = run("execute", "EXECUTE_GRAPH", "jobURL='${JOBS}/child.grf'",
				map("inputMapping", "$out.1.NAME = $in.0.name + \"/\" + $out.1.NAME;\n"
						+ "if ($in.0.id == 2) $out.0.jobURL = \"${JOBS}/fail.grf\"; else $out.2.factor = $in.0.id;")
				+ map("outputMapping", "$out.0.name = $in.0.name; $out.0.result = $in.2.result; $out.0.greeting = $in.2.greeting;"
						+ " $out.0.status = $in.1.status; $out.0.count = $in.3.WAIT_inRecords0;")
				+ map("errorMapping", "$out.1.name = $in.0.name; " + ERROR_CODE), READ + WRITE_OK + WRITE_ERR);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		// the child's parameter NAME is the default of $out.1.NAME
		assertEquals("Ann|10|hello Ann/nobody|FINISHED_OK|1\nCid|30|hello Cid/nobody|FINISHED_OK|1\n", read("execute.txt"));
		// Bob, id 2, ran fail.grf, so his record reaches the error port with component STOP. Its
		// message shows NAME arriving in the child as Bob/nobody.
		assertEquals("Bob|ERROR|no luck for Bob/nobody|STOP\n", read("execute-err.txt"));
	}

	@Test
	public void failedOrMissingChildWithoutErrorPortFailsTheComponent() throws Exception {
		TransformationGraph graph = run("no-error-port", "EXECUTE_GRAPH", "jobURL='${JOBS}/fail.grf'", "", "");
		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("RUN", graph.getErrorNode().getId());
		// With no error port, a failed child fails RUN itself. The message ends with the job file,
		// its result and the child's own error message.
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().endsWith("fail.grf ended with ERROR: no luck for nobody"));

		graph = run("missing", "EXECUTE_GRAPH", "jobURL='${JOBS}/none.grf'", "", "");
		assertEquals(Result.ERROR, graph.getResult());
		// A jobURL attribute naming a missing file fails the parent with "cannot be loaded".
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("none.grf cannot be loaded"));

		// given by the mapping, a missing job fails at run time
		graph = run("missing-mapped", "EXECUTE_GRAPH", "", map("inputMapping", "$out.0.jobURL = \"none.grf\";") + ERROR_MAPPING, WRITE_ERR);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertTrue(read("missing-mapped-err.txt"), read("missing-mapped-err.txt").startsWith("|ERROR|Cannot read graph"));
	}

	@Test
	public void synchronousRunPastTheTimeoutIsKilled() throws Exception {
		long start = System.currentTimeMillis();
		// The child gets DELAY 60000 while the timeout is 300ms. The run is expected on the error
		// port as TIMEOUT, and the elapsed-time check under 10 seconds shows the parent did not
		// wait out the delay.
		TransformationGraph graph = run("timeout", "EXECUTE_GRAPH", "jobURL='${JOBS}/child.grf' timeout='300ms'",
				map("inputMapping", "$out.1.DELAY = \"60000\";") + ERROR_MAPPING, WRITE_ERR);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals("|TIMEOUT|Job killed|\n", read("timeout-err.txt"));
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void asynchronousRunGivesItsRunIdAtOnce() throws Exception {
		// In ASYNCHRONOUS mode the record is produced while the child still runs. The test relies
		// on the child's DELAY of 2000 to keep the status at RUNNING.
		TransformationGraph graph = run("async", "EXECUTE_GRAPH", "jobURL='${JOBS}/child.grf' executionType='ASYNCHRONOUS' executionGroup='slow'",
				map("inputMapping", "$out.1.DELAY = \"2000\";")
						+ map("outputMapping", "$out.0.name = $in.1.executionGroup; $out.0.result = $in.1.runId; $out.0.status = $in.1.status;"),
				WRITE_OK);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		// Fields follow the OK metadata: name holds the execution group, result holds the runId,
		// greeting is empty, and status is field 3.
		String[] line = read("async.txt").split("\\|");
		assertEquals("slow", line[0]);
		assertEquals("RUNNING", line[3]);
		assertTrue(line[1], Long.parseLong(line[1]) > 0);
	}

	@Test
	public void executeJobflowPassesDictionaryThroughANestedRun() throws Exception {
		// factor 4 goes to flow.jbf, and result and graph_result are read back. The expected line
		// holds 50 and FINISHED_OK, with every other field empty.
		TransformationGraph graph = run("jobflow", "EXECUTE_JOBFLOW", "jobURL='${JOBS}/flow.jbf'",
				map("inputMapping", "$out.2.factor = 4;") + map("outputMapping", "$out.0.result = $in.2.result; $out.0.status = $in.3.graph_result;"),
				WRITE_OK);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals("|50||FINISHED_OK|\n", read("jobflow.txt"));
	}

	@Test
	public void killAndMonitorComponentsAreRefusedForWantOfALicence() throws Exception {
		// Each of the four types is expected to fail at initialization with a licence message. The
		// KILL types name the graph executor and the MONITOR types name the monitor.
		for (String type : new String[] { "KILL_GRAPH", "KILL_JOBFLOW", "MONITOR_GRAPH", "MONITOR_JOBFLOW" }) {
			TransformationGraph graph = run("licence", type, "runId='1'", "", "");
			assertEquals(Result.ERROR, graph.getResult());
			assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("RUN: " + (type.startsWith("KILL") ? "Graph executor" : "Monitor")
					+ " cannot be initialized."));
			assertTrue(graph.getErrorMessage(), graph.getErrorMessage().endsWith("license for jobflow is expired or not available."));
		}
	}
}
