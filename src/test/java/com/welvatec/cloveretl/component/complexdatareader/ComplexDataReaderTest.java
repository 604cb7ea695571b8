/*
 * Tests the complex data reader by running orders.grf and groups.grf from resources. The graph
 * parameters are an absolute OUT path under target plus name/value pairs such as IN, CLASS, CODE
 * and POLICY. The tests cover sources read from a file and from a port field, transforms given as
 * a Java class and as CTL code, and the strict and lenient handling of bad or unmatched records.
 * PrefixInputMetadataSelector is also driven directly over an in-memory reader to check prefix
 * matching. The reader must also be left at the start of the record.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.jetel.component.AbstractDataTransform;
import org.jetel.data.DataRecord;
import org.jetel.data.parser.CharByteInputReader;
import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.jetel.metadata.DataRecordMetadata;
import org.junit.Test;

public class ComplexDataReaderTest {

	private static final String DIR = "src/test/resources/complexdatareader/";
	/**
	 * This is the expected output of groups.graf in both its Java and CTL forms. There is one line
	 * per detail, carrying its group's customer, and then a final "all" line whose quantity is the
	 * sum 2 + 1 + 3 = 6, with empty item and price.
	 */
	private static final String LINES = "Ann|tea|2|3.5\nAnn|cake|1|4.25\nCid|coffee|3|2.0\nall||6|\n";

	/**
	 * The nameValues array holds flat pairs: even indexes are names and odd indexes are values.
	 * For example, ("IN", "bad.txt", "POLICY", "lenient") sets two properties. An odd count would
	 * make nameValues[i + 1] throw.
	 */
	private static TransformationGraph run(String graph, String out, String... nameValues) throws Exception {
		Properties parameters = new Properties();
		parameters.setProperty("OUT", new File("target/" + out).getAbsolutePath());
		for (int i = 0; i < nameValues.length; i += 2) {
			parameters.setProperty(nameValues[i], nameValues[i + 1]);
		}
		return GraphRunner.run(DIR + graph, parameters);
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get("target/" + file)), StandardCharsets.UTF_8);
	}

	/**
	 * The orders graph writes header, detail and trailer records to the .h, .d and .t files, each
	 * line keeping its H, D or T prefix.
	 */
	private static void assertOrders(String out) throws Exception {
		assertEquals("H|1|Ann\nH|2|Bob\n", read(out + ".h"));
		assertEquals("D|1|tea|2|3.5\nD|2|cake|1|4.25\nD|1|coffee|3|2.0\n", read(out + ".d"));
		assertEquals("T|2\nT|1\n", read(out + ".t"));
	}

	@Test
	public void eachRecordGoesByItsPrefixToThePortOfItsMetadata() throws Exception {
		TransformationGraph graph = run("orders.grf", "cdr-file");

		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertOrders("cdr-file");
	}

	@Test
	public void eachPortFieldValueIsASource() throws Exception {
		// With this IN value, each value of field data arriving on input port 0 is read as a
		// separate source, and the three files must match the file-based run exactly.
		TransformationGraph graph = run("orders.grf", "cdr-port", "IN", "port:$0.data:discrete");

		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertOrders("cdr-port");
	}

	@Test
	public void aTransformChoosesTheNextMetadataAsJavaClassAndAsCode() throws Exception {
		// The same graph gets its transform once as a class name through CLASS and once as a CTL
		// file through CODE, and both runs must write LINES.
		TransformationGraph graph = run("groups.grf", "cdr-java", "CLASS", CountedGroups.class.getName());
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals(LINES, read("cdr-java"));

		graph = run("groups.grf", "cdr-code", "CODE", "groups.ctl");
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals(LINES, read("cdr-code"));
	}

	@Test
	public void aBadRecordFailsUnderStrictAndIsSkippedUnderLenient() throws Exception {
		// Under the default policy the graph fails at node READ, and the message quotes the
		// offending line, which has x where a number belongs. Under lenient, the run finishes with
		// both headers, no detail and one trailer written.
		TransformationGraph graph = run("orders.grf", "cdr-bad", "IN", "bad.txt");
		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("READ", graph.getErrorNode().getId());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("D|1|tea|x|3.5"));

		graph = run("orders.grf", "cdr-bad", "IN", "bad.txt", "POLICY", "lenient");
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals("H|1|Ann\nH|2|Bob\n", read("cdr-bad.h"));
		assertEquals("", read("cdr-bad.d"));
		assertEquals("T|2\n", read("cdr-bad.t"));
	}

	@Test
	public void aRecordNoPrefixMatchesFailsUnderStrictAndEndsTheReadingUnderLenient() throws Exception {
		// A line matching no prefix fails the strict run with this message. Under lenient, reading
		// stops there, so only the first header is written and no trailer.
		TransformationGraph graph = run("orders.grf", "cdr-unknown", "IN", "unknown.txt");
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("Unable to determine input metadata type"));

		graph = run("orders.grf", "cdr-unknown", "IN", "unknown.txt", "POLICY", "lenient");
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals("H|1|Ann\n", read("cdr-unknown.h"));
		assertEquals("", read("cdr-unknown.t"));
	}

	/**
	 * Three metadata d, dx and e sit at indexes 0, 1 and 2, and prefixes maps a metadata name to
	 * its prefix. After select(-1), the reader must still be at the first character, or at
	 * END_OF_INPUT for empty text, so selecting does not consume input.
	 */
	private static int select(String text, Properties prefixes) throws Exception {
		DataRecordMetadata[] metadata = { new DataRecordMetadata("d"), new DataRecordMetadata("dx"), new DataRecordMetadata("e") };
		PrefixInputMetadataSelector selector = new PrefixInputMetadataSelector();
		selector.init(prefixes, metadata);
		CharByteInputReader reader = CharByteInputReader.createInputReader(metadata, StandardCharsets.UTF_8, false, true);
		reader.setInputSource(Channels.newChannel(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
		selector.setInputReader(reader);
		int selected = selector.select(-1);
		assertEquals("the reader is back at the start", text.isEmpty() ? ICharByteInputReader.END_OF_INPUT : text.charAt(0), reader.readChar());
		return selected;
	}

	@Test
	public void theLongestPrefixStartingTheRecordWins() throws Exception {
		Properties prefixes = new Properties();
		prefixes.setProperty("d", "D");
		prefixes.setProperty("dx", "DX|");
		// "DX|1" starts with both "D" and "DX|", and the longer prefix wins, giving 1. "D|2"
		// matches only "D", giving 0. Bare "DX" is too short for "DX|", so "D" wins with 0. No
		// match, and empty input, give Integer.MAX_VALUE.
		assertEquals(1, select("DX|1\nD|2\n", prefixes));
		assertEquals(0, select("D|2\nDX|1\n", prefixes));
		assertEquals(0, select("DX", prefixes));
		assertEquals(Integer.MAX_VALUE, select("Q|3\n", prefixes));
		assertEquals(Integer.MAX_VALUE, select("", prefixes));
		// An empty prefix for e matches any non-empty record, so "Q|3" now gives 2. Empty input
		// still gives Integer.MAX_VALUE, and so does a null prefix set.
		prefixes.setProperty("e", "");
		assertEquals(2, select("Q|3\n", prefixes));
		assertEquals(Integer.MAX_VALUE, select("", prefixes));
		assertEquals(Integer.MAX_VALUE, select("D|2\n", null));
	}

	/** The Java form of groups.ctl. */
	public static class CountedGroups extends AbstractDataTransform implements InputRecordTransform {

		/**
		 * remaining counts the detail records still expected in the current group, and total sums
		 * qty over all details for the closing "all" record.
		 */
		private int remaining;
		private int total;

		@Override
		public boolean init(Properties properties, DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata) {
			return true;
		}

		@Override
		public int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) {
			return Integer.MAX_VALUE;
		}

		@Override
		public int nextState(int currentState, DataRecord[] inputRecords, DataRecord[] outputRecords) {
			// In state 0 a header was just read, and its count starts the group; any other state
			// counts one detail down. For a header with count 2, remaining becomes 2 and the
			// method returns 1; after the first detail it is 1 and returns 1; after the second it
			// is 0 and returns 0. A count of 0 goes straight back to 0.
			remaining = currentState == 0 ? (Integer) inputRecords[0].getField("count").getValue() : remaining - 1;
			return remaining > 0 ? 1 : 0;
		}

		@Override
		public int nextOutput(int currentState, int currentOutput, DataRecord[] inputRecords, DataRecord[] outputRecords) {
			// A header produces no output, and currentOutput > 0 means this input already produced
			// its one record. In state 2, the state finalState returns, the single summary with
			// the running total is written.
			if (currentState == 0 || currentOutput > 0) {
				return ComplexDataParser.METADATA_NONE;
			} else if (currentState == 2) {
				outputRecords[0].getField("customer").setValue("all");
				outputRecords[0].getField("qty").setValue(total);
				return 0;
			}
			// In state 1 the detail is in inputRecords[1], while inputRecords[0] still holds its
			// group's header, which supplies the customer. The detail's qty is added to total
			// before the record goes out on port 0.
			outputRecords[0].copyFieldsByName(inputRecords[1]);
			outputRecords[0].getField("customer").setValue(inputRecords[0].getField("customer"));
			total += (Integer) inputRecords[1].getField("qty").getValue();
			return 0;
		}

		@Override
		public int finalState(int currentState, DataRecord[] inputRecords, DataRecord[] outputRecords) {
			// This always returns 2, which leads into the branch of nextOutput that writes the
			// "all" summary.
			return 2;
		}
	}
}
