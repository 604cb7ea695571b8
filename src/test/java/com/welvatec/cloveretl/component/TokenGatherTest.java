/*
 * Tests the TokenGather component in two ways. The first runs a graph file with no parameters and
 * expects it to end in ERROR with a message that mentions a license. The second builds a graph in
 * memory and writes thirty records across three input edges. It then drives the component through
 * init, preExecute, execute and postExecute on the test thread and reads each of two output edges
 * back. It repeats this for two output layouts and compares each output's sorted contents with
 * what was written.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.graph.Edge;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.junit.Test;

public class TokenGatherTest {

	@Test
	public void graphDoesNotRunWithoutALicence() throws Exception {
		// No parameters are passed. The test only requires that the graph ends in ERROR and that
		// the message carries both the GATHER node prefix and the word license.
		TransformationGraph graph = GraphRunner.run("src/test/resources/gather/gather.grf", new Properties());
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("ERROR GATHER: ") && graph.getErrorMessage().contains("license"));
	}

	/**
	 * Every field uses the "|" delimiter; a field named id is LONG and all others are STRING, so
	 * id holds a number in both layouts built below.
	 */
	private static DataRecordMetadata metadata(String name, String... fields) {
		DataRecordMetadata metadata = new DataRecordMetadata(name);
		for (String field : fields) {
			metadata.addField(new DataFieldMetadata(field, field.equals("id") ? DataFieldType.LONG : DataFieldType.STRING, "|"));
		}
		return metadata;
	}

	/** Behind the licence check: every record of every input reaches every output, byte copy or by field name. */
	@Test
	public void everyInputRecordReachesEveryOutput() throws Exception {
		DataRecordMetadata in = metadata("in", "id", "name");
		// The first output layout matches the input field for field. The second adds an extra
		// field and puts name before id, so the same checks also cover output whose layout differs
		// from the input's.
		for (DataRecordMetadata out : Arrays.asList(metadata("in", "id", "name"), metadata("out", "extra", "name", "id"))) {
			TransformationGraph graph = new TransformationGraph("gather");
			TokenGather gather = new TokenGather("GATHER", graph);
			// This node returns FINISHED_OK at once and does nothing else; it only stands at the
			// far end of every edge, so each edge has a node on both sides.
			Node ends = new Node("ENDS", graph) {
				@Override
				public String getType() {
					return "ENDS";
				}

				@Override
				protected Result execute() {
					return Result.FINISHED_OK;
				}
			};
			Edge[] inputs = { new Edge("in0", in), new Edge("in1", in), new Edge("in2", in) };
			Edge[] outputs = { new Edge("out0", out), new Edge("out1", out) };
			// Input edge i runs from port i of ENDS into port i of gather, and output edge i runs
			// back from gather port i to ENDS port i.
			for (int i = 0; i < inputs.length; i++) {
				graph.addEdge(inputs[i], ends, i, gather, i);
			}
			for (int i = 0; i < outputs.length; i++) {
				graph.addEdge(outputs[i], gather, i, ends, i);
			}
			DataRecord record = DataRecordFactory.newRecord(in);
			record.init();
			List<String> expected = new ArrayList<String>();
			// Records are dealt round-robin, so record i goes to input i % 3 and each input gets
			// ten (in0 gets ids 0, 3, ..., 27). Each expected entry has the form "id:name", for
			// example "5:n5".
			for (int i = 0; i < 30; i++) {
				record.getField("id").setValue(i);
				record.getField("name").setValue("n" + i);
				inputs[i % inputs.length].writeRecord(record);
				expected.add(i + ":n" + i);
			}
			// Every input is closed before gather runs on this same thread, so all thirty records
			// and the end of each input are already on the edges when execute reads them.
			for (Edge edge : inputs) {
				edge.eof();
			}
			// The lifecycle is called by hand in the order the component needs: init, then
			// preExecute, execute and postExecute.
			gather.init();
			gather.preExecute();
			assertEquals(Result.FINISHED_OK, gather.execute());
			gather.postExecute();
			for (Edge edge : outputs) {
				// The output edge is closed first so that readRecord returns null after the last
				// record and ends the loop below.
				edge.eof();
				DataRecord result = DataRecordFactory.newRecord(out);
				result.init();
				List<String> received = new ArrayList<String>();
				while (edge.readRecord(result) != null) {
					received.add(result.getField("id").getValue() + ":" + result.getField("name"));
				}
				// Records from three inputs may reach an output in any interleaving, so both lists
				// are sorted and only their contents are compared.
				Collections.sort(received);
				Collections.sort(expected);
				assertEquals(out.getName(), expected, received);
			}
		}
	}
}
