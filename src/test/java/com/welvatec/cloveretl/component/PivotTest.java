/*
 * Tests the PIVOT and META_PIVOT components through reader, component and writer graphs that run
 * builds over files of the pivot folder. SALE describes sales rows, and YEAR describes one output
 * row per region with quarter columns and a note. PIVOT holds the attributes naming the field that
 * gives the output field name and the field that gives its value. Tests cover the built-in
 * transform, code that replaces the field index or value, conversion of text into typed fields,
 * the OnError functions at both language levels, META_PIVOT, and configuration errors reported in
 * the graph's error message.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.junit.Test;

public class PivotTest {

	private static final String SALE = "<Field name='region' type='string'/><Field name='quarter' type='string'/><Field name='amount' type='integer'/>";
	private static final String YEAR = "<Field name='region' type='string'/><Field name='Q1' type='integer'/><Field name='Q2' type='integer'/>"
			+ "<Field name='Q3' type='integer'/><Field name='Q4' type='integer'/><Field name='note' type='string'/>";
	private static final String PIVOT = "type='PIVOT' nameField='quarter' valueField='amount' ";

	/** Runs TEXT_READER -> the node -> TEXT_WRITER over a file of the pivot folder. */
	private static TransformationGraph run(String input, String inFields, String outFields, String node, String code) throws Exception {
		// When not null, code becomes the denormalize attribute in CDATA. Both metadata are
		// defined inline so each test can swap their fields.
		return TestGraphs.run("pivot",
				"<Metadata id='IN' name='in'>" + inFields + "</Metadata><Metadata id='OUT' name='out'>" + outFields + "</Metadata>"
				+ "<Node id='READ' type='TEXT_READER' fileURL='${DATA}/" + input + "'/>"
				+ "<Node id='NODE' " + node + ">" + (code == null ? "" : "<attr name='denormalize'><![CDATA[" + code + "]]></attr>") + "</Node>"
				+ "<Node id='WRITE' type='TEXT_WRITER' fileURL='${OUT}'/>"
				+ "<Edge fromNode='READ:0' toNode='NODE:0' metadata='IN'/><Edge fromNode='NODE:0' toNode='WRITE:0' metadata='OUT'/>");
	}

	private static List<String> lines(TransformationGraph graph) throws Exception {
		return TestGraphs.lines(graph, "");
	}

	private static void assertFails(TransformationGraph graph, String message) {
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains(message));
	}

	@Test
	public void pivotFillsNamedFieldsPerKeyGroup() throws Exception {
		// One line per region: a quarter with no sale stays empty, and note is always empty here.
		// For example, east has 10 in Q1 and 30 in Q3.
		assertEquals(Arrays.asList("east|10||30||", "north||5||7|", "west|1||||"),
				lines(run("sales.txt", SALE, YEAR, PIVOT + "key='region'", null)));
	}

	@Test
	public void codeOverridesOutputFieldIndexAndValue() throws Exception {
		// Without nameField and valueField, the code supplies both: output field idx + 1 gets the
		// amount times 100. Field 0 is region, and east's 10 and 30 land in Q1 and Q2 as 1000 and
		// 3000, so idx counts records within a group, not quarters.
		String code = "//#CTL2\n"
				+ "function integer getOutputFieldIndex(integer idx) { return idx + 1; }\n"
				+ "function integer getOutputFieldValue(integer idx) { return $in.0.amount * 100; }\n";
		assertEquals(Arrays.asList("east|1000|3000|||", "north|500|700|||", "west|100||||"),
				lines(run("sales.txt", SALE, YEAR, "type='PIVOT' key='region'", code)));
	}

	@Test
	public void nameWithoutOutputFieldFails() throws Exception {
		// Renaming Q4 to Q5 leaves one quarter name with no output field, and every code variant
		// must report it.
		String year = YEAR.replace("'Q4'", "'Q5'");
		// the built-in transform, and the name field beside code at both language levels
		for (String code : new String[] { null, "//#CTL2\nfunction integer transform() { return 0; }\n",
				"//#CTL1\nfunction integer transform() { return 0; }\n" }) {
			assertFails(run("sales.txt", SALE, year, PIVOT + "key='region'", code), "\"Q4\" doesn't exist in output metadata");
		}
	}

	@Test
	public void defaultTransformConvertsValuesToOutputTypes() throws Exception {
		String in = "<Field name='id' type='string'/><Field name='name' type='string'/><Field name='value' type='string'/>";
		String out = "<Field name='id' type='string'/><Field name='count' type='integer'/><Field name='price' type='decimal'/>"
				+ "<Field name='day' type='date' format='yyyy-MM-dd'/><Field name='flag' type='boolean'/>";
		String node = "type='PIVOT' key='id' nameField='name' valueField='value'";
		// Text values are converted to each field's type, with the decimal printed as 3.50. A
		// value x for count fails with a message naming the field, its type and the value.
		assertEquals(Arrays.asList("a|12|3.50|2024-01-02|true"), lines(run("values.txt", in, out, node, null)));
		assertFails(run("badvalue.txt", in, out, node, null), "count (integer) cannot be set to \"x\"");
	}

	@Test
	public void errorFunctionsHandleFailures() throws Exception {
		// older language level: append fails on the missing amount, appendOnError (not append again) handles it
		String tl = "//#CTL1\nstring note = \"\";\ninteger total = 0;\n"
				+ "function integer append() { total = total + $0.amount; return 0; }\n"
				+ "function integer appendOnError(string message, string stackTrace) { note = \"no amount in \" + $0.quarter; return 0; }\n"
				+ "function integer transform() { $out.0.note = note; return 0; }\n"
				+ "function void clean() { note = \"\"; }\n";
		assertEquals(Arrays.asList("east|10||||no amount in Q3", "north||5|||"),
				lines(run("gaps.txt", SALE, YEAR, PIVOT + "key='region'", tl)));
		// older language level: index 9 names no output field, transformOnError (not transform again) handles it
		tl = "//#CTL1\nfunction integer getOutputFieldIndex(integer idx) { return 9; }\n"
				+ "function integer transformOnError(string message, string stackTrace) { $out.0.note = \"no field 9\"; return 0; }\n";
		assertEquals(Arrays.asList("east|||||no field 9", "north|||||no field 9", "west|||||no field 9"),
				lines(run("sales.txt", SALE, YEAR, PIVOT + "key='region'", tl)));
		// interpreted: the value function fails on the missing amount, its OnError function gives the value
		String ctl = "//#CTL2\nfunction integer getOutputFieldValue(integer idx) { return $in.0.amount * 2; }\n"
				+ "function integer getOutputFieldValueOnError(string message, string stackTrace, integer idx) { return -idx; }\n";
		assertEquals(Arrays.asList("east|20||-1||", "north||10|||"), lines(run("gaps.txt", SALE, YEAR, PIVOT + "key='region'", ctl)));
	}

	@Test
	public void metaPivotGivesOneRecordPerFieldInTheFieldOfItsType() throws Exception {
		String in = "<Field name='name' type='string'/><Field name='age' type='integer'/><Field name='born' type='date' format='yyyy-MM-dd'/>"
				+ "<Field name='rich' type='boolean'/><Field name='pay' type='decimal'/><Field name='big' type='long'/>"
				+ "<Field name='score' type='number'/><Field name='raw' type='byte'/>";
		String out = "<Field name='fieldName' type='string'/><Field name='valueBoolean' type='boolean'/><Field name='valueByte' type='byte'/>"
				+ "<Field name='valueDate' type='date' format='yyyy-MM-dd'/><Field name='valueDecimal' type='decimal'/>"
				+ "<Field name='valueInteger' type='integer'/><Field name='valueLong' type='long'/><Field name='valueNumber' type='number'/>"
				+ "<Field name='valueString' type='string'/>";
		// Each input field becomes a record with its name, and its value goes in the output field
		// for its type while the others stay empty. For example, age, an integer, fills
		// valueInteger with 30.
		assertEquals(Arrays.asList("name||||||||ann", "age|||||30|||", "born|||2000-01-02|||||", "rich|true|||||||",
				"pay||||1.5||||", "big||||||9000000000||", "score|||||||2.5|", "raw||hi||||||"),
				lines(run("person.txt", in, out, "type='META_PIVOT'", null)));
		// Renaming valueByte leaves the byte type without a field, and typing valueLong as integer
		// gives a field the wrong type. Each failure is checked by a message fragment.
		assertFails(run("person.txt", in, out.replace("valueByte", "bytes"), "type='META_PIVOT'", null), "missing a required type");
		assertFails(run("person.txt", in, out.replace("'valueLong' type='long'", "'valueLong' type='integer'"), "type='META_PIVOT'", null),
				"does not conform");
	}
}
