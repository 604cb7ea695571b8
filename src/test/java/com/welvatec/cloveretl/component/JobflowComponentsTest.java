/*
 * run writes a graph into target/jobflow holding the shared dictionary, metadata P and the given
 * nodes. It runs that graph through GraphRunner with the DATA, OUT and LABEL parameters and an
 * optional map of dictionary values, then returns the finished graph. Tests check the graph's
 * result and error message, values left in its dictionary, lines in the OUT file, or, for SUCCESS,
 * messages caught by a log4j appender attached to the root logger. The expected values show the
 * people input as Ann, Bob and Cid with ids 1, 2 and 3.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.junit.Test;

/** FAIL, SUCCESS, GET_JOB_INPUT and SET_JOB_OUTPUT run from GraphRunner on graphs written here. */
public class JobflowComponentsTest {

	/**
	 * count and label are input entries with defaults 3 and ${LABEL}; total and "last name" are
	 * output entries. The expected values show mappings reaching "last name" as last_name.
	 */
	private static final String DICTIONARY = "<Dictionary>"
			+ "<Entry name='count' type='long' input='true' value='3'/>"
			+ "<Entry name='label' type='string' input='true' value='${LABEL}'/>"
			+ "<Entry name='total' type='long' output='true' value='0'/>"
			+ "<Entry name='last name' type='string' output='true'/></Dictionary>"
			+ "<Metadata id='P'><Field name='id' type='long'/><Field name='name' type='string'/></Metadata>";
	private static final String READ = "<Node id='READ' type='TEXT_READER' fileURL='${DATA}'/>";

	private static File out(String name) {
		return new File("target/jobflow/" + name + ".txt").getAbsoluteFile();
	}

	private static TransformationGraph run(String name, String nodes, Map<String, ?> dictionary) throws Exception {
		File graph = new File("target/jobflow/" + name + ".grf");
		graph.getParentFile().mkdirs();
		String xml = "<Graph name='" + name + "'>" + DICTIONARY + nodes + "</Graph>";
		Files.write(graph.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Properties parameters = new Properties();
		parameters.setProperty("DATA", new File("src/test/resources/jobflow/people.txt").getAbsolutePath());
		parameters.setProperty("OUT", out(name).getPath());
		parameters.setProperty("LABEL", "from -P");
		// dictionary may be null. A map entry replaces the declared input value, as count 5 does
		// in the GET_JOB_INPUT test.
		return GraphRunner.run(graph.getPath(), parameters, dictionary);
	}

	private static String mapping(String code) {
		return "<attr name='mapping'><![CDATA[" + code + "]]></attr>";
	}

	@Test
	public void failAbortsWithTheMappedMessageAfterStoringTheDictionary() throws Exception {
		// The mapping fills output record 0's errorMessage and record 1's last_name from input.
		// The expected "bad Ann #1" and the stored "Ann" show that FAIL stops at the first record
		// and stores the dictionary before aborting, and that the mapped message overrides the
		// errorMessage attribute.
		TransformationGraph graph = run("fail", READ + "<Node id='FAIL' type='FAIL' errorMessage='unused'>"
				+ mapping("//#CTL2\nfunction integer transform() {\n"
						+ "  $out.0.errorMessage = \"bad \" + $in.0.name + \" #\" + $in.0.id;\n"
						+ "  $out.1.last_name = $in.0.name;\n  return ALL;\n}")
				+ "</Node><Edge fromNode='READ:0' toNode='FAIL:0' metadata='P'/>", null);
		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("FAIL", graph.getErrorNode().getId());
		assertEquals("bad Ann #1", graph.getErrorMessage());
		assertEquals("Ann", graph.getDictionary().getValue("last name"));
	}

	@Test
	public void failWithoutInputUsesTheAttributeOrUserAbort() throws Exception {
		// Without input, FAIL uses its errorMessage attribute. With neither input nor attribute,
		// the message is "user abort".
		assertEquals("stop here", run("fail-attribute", "<Node id='F' type='FAIL' errorMessage='stop here'/>", null)
				.getErrorMessage());
		TransformationGraph graph = run("fail-bare", "<Node id='F' type='FAIL'/>", null);
		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("user abort", graph.getErrorMessage());
	}

	@Test
	public void successLogsOncePerRecordOrOnceWithoutInput() throws Exception {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// Keeps only messages from loggers named under the Success class. The list is synchronized
		// because the appender may be called from graph threads while the test thread reads it.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLoggerName().startsWith(Success.class.getName())) {
					messages.add(event.getRenderedMessage());
				}
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		};
		// The appender is removed in finally, so a failing assertion does not leave it collecting
		// messages in later tests.
		Logger.getRootLogger().addAppender(appender);
		try {
			// For Bob, id 2, the mapping sets an empty message, and the expected list has no entry
			// for him, so an empty message is not logged. The message attribute goes unused when a
			// mapping is present.
			TransformationGraph graph = run("success", READ + "<Node id='OK' type='SUCCESS' message='unused'>"
					+ mapping("if ($in.0.id != 2) $out.0.message = \"done \" + $in.0.name; else $out.0.message = \"\";")
					+ "</Node><Edge fromNode='READ:0' toNode='OK:0' metadata='P'/>", null);
			assertEquals(Result.FINISHED_OK, graph.getResult());
			assertEquals("[done Ann, done Cid]", messages.toString());
			messages.clear();
			assertEquals(Result.FINISHED_OK, run("success-alone", "<Node id='OK' type='SUCCESS' message='all good'/>",
					null).getResult());
			// Without input, SUCCESS logs its message attribute once, prefixed with "Message: ".
			assertEquals("[Message: all good]", messages.toString());
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
	}

	@Test
	public void getJobInputWritesOneRecordOfTheInputEntries() throws Exception {
		// count 5 from the map replaces the declared 3, giving id 10, and label takes the LABEL
		// parameter "from -P". GET has no input edge yet writes exactly one record.
		TransformationGraph graph = run("get", "<Node id='GET' type='GET_JOB_INPUT'>"
				+ mapping("$out.0.id = $in.0.count * 2;\n$out.0.name = $in.0.label;")
				+ "</Node><Node id='WRITE' type='TEXT_WRITER' fileURL='${OUT}'/>"
				+ "<Edge fromNode='GET:0' toNode='WRITE:0' metadata='P'/>", Collections.singletonMap("count", 5L));
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals("10|from -P\n", new String(Files.readAllBytes(out("get").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void setJobOutputAssignsOutputEntriesPerRecord() throws Exception {
		// The mapping reads $out.0.total back, so the entry accumulates 0 + 1 + 2 + 3 = 6 over the
		// three records, while last_name keeps the last record, Cid.
		TransformationGraph graph = run("set", READ + "<Node id='SET' type='SET_JOB_OUTPUT'>"
				+ mapping("$out.0.total = $out.0.total + $in.0.id;\n$out.0.last_name = $in.0.name;")
				+ "</Node><Edge fromNode='READ:0' toNode='SET:0' metadata='P'/>", null);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals(6L, graph.getDictionary().getValue("total"));
		assertEquals("Cid", graph.getDictionary().getValue("last name"));

		// count is only an input entry, so SET_JOB_OUTPUT refuses to write it and fails at
		// initialization, calling it an unknown field.
		graph = run("set-unknown", "<Node id='SET' type='SET_JOB_OUTPUT'>" + mapping("$out.0.count = 1;") + "</Node>", null);
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().endsWith(
				"SET: Component cannot be initialized. Dictionary mapping: unknown field $out.0.count (record dictionary)"));
	}
}
