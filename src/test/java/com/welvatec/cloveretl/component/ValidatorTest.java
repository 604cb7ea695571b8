/*
 * Tests the VALIDATOR component in two ways. Graphs built through TestGraphs.run read people.txt,
 * and valid records go to file ${OUT}0. When port 1 is connected, invalid records go to ${OUT}1
 * with an added error text. RecordValidator is also tested directly for how it splits conditions,
 * limits how many failures it reports, and rejects unknown fields.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.junit.Test;

import com.welvatec.cloveretl.component.validator.RecordValidator;

public class ValidatorTest {

	/**
	 * Both newlines and semicolons separate conditions, which makes three conditions here; the
	 * expected messages list each failing condition on its own.
	 */
	private static final String CONDITIONS = "<attr name='conditions'><![CDATA[$name != \"\"\n$age >= 0; $age < 150]]></attr>";

	/**
	 * The validator argument is the rest of the VALIDATOR node's opening tag, so callers pass ">"
	 * followed by attribute elements. With errorPort, writer W1 and an edge from port 1 are added;
	 * metadata E repeats P's fields and adds an error string.
	 */
	private static TransformationGraph run(String validator, boolean errorPort) throws Exception {
		return TestGraphs.run("validator",
				"<Metadata id='P' name='person' fieldDelimiter='|'><Field name='id' type='integer'/><Field name='name' type='string'/>"
				+ "<Field name='age' type='integer'/></Metadata>"
				+ "<Metadata id='E' name='invalid' fieldDelimiter='|'><Field name='id' type='integer'/><Field name='name' type='string'/>"
				+ "<Field name='age' type='integer'/><Field name='error' type='string'/></Metadata>"
				+ "<Node id='READ' type='TEXT_READER' fileURL='${DATA}/people.txt'/>"
				+ "<Node id='VALIDATE' type='VALIDATOR' " + validator + "</Node>"
				+ "<Node id='W0' type='TEXT_WRITER' fileURL='${OUT}0'/>"
				+ "<Edge fromNode='READ:0' toNode='VALIDATE:0' metadata='P'/><Edge fromNode='VALIDATE:0' toNode='W0:0' metadata='P'/>"
				+ (errorPort ? "<Node id='W1' type='TEXT_WRITER' fileURL='${OUT}1'/><Edge fromNode='VALIDATE:1' toNode='W1:0' metadata='E'/>" : ""));
	}

	@Test
	public void validRecordsToFirstPortInvalidWithMessageToSecond() throws Exception {
		// Only record 1 passes. Record 2 fails the empty-name check, and record 3 fails age >= 0.
		// Record 4 has a null age and fails both age conditions, each followed by its evaluation
		// error in parentheses. Failures are joined with "; ".
		TransformationGraph graph = run(">" + CONDITIONS, true);
		assertEquals(Arrays.asList("1|ann|30"), TestGraphs.lines(graph, "0"));
		assertEquals(Arrays.asList("2||40|Failed conditions: $name != \"\"", "3|cid|-5|Failed conditions: $age >= 0",
				"4|dan||Failed conditions: $age >= 0 (Line 1: cannot compare null with 0); $age < 150 (Line 1: cannot compare null with 150)"), TestGraphs.lines(graph, "1"));
	}

	@Test
	public void withoutErrorPortInvalidRecordsAreDropped() throws Exception {
		// With no port 1, the invalid records are not written anywhere, yet port 0 gets the same
		// single line and the graph still finishes OK, because lines asserts FINISHED_OK.
		assertEquals(Arrays.asList("1|ann|30"), TestGraphs.lines(run(">" + CONDITIONS, false), "0"));
	}

	@Test
	public void conditionsLimitAndMessage() throws Exception {
		DataRecordMetadata metadata = new DataRecordMetadata("p");
		metadata.addField(new DataFieldMetadata("name", DataFieldType.STRING, "|"));
		metadata.addField(new DataFieldMetadata("age", DataFieldType.INTEGER, "\n"));
		// validate takes an array holding one record per metadata given to the RecordValidator
		// constructor.
		DataRecord[] record = { DataRecordFactory.newRecord(metadata) };
		record[0].init();
		record[0].getField("name").setValue("a;b");
		record[0].getField("age").setValue(-1);
		RecordValidator validator = new RecordValidator(new DataRecordMetadata[] { metadata });
		validator.init();
		// With null conditions there is nothing to check, so the record passes.
		validator.setConditions(null);
		assertTrue(validator.validate(record));

		// A semicolon inside a string does not split; blank lines are no conditions.
		validator.setConditions("$name == \"a;b\"; $age > 0\n\n$age > 10\n");
		// For name "a;b" and age -1, the first condition holds and the other two fail, so the
		// message lists those two joined by "; ".
		assertFalse(validator.validate(record));
		assertEquals("Failed conditions: $age > 0; $age > 10", validator.getErrorMessage());
		// A limit of 1 stops the message after the first failing condition, but validate still
		// returns false.
		validator.setInvalidConditionsLimit(1);
		assertFalse(validator.validate(record));
		assertEquals("Failed conditions: $age > 0", validator.getErrorMessage());
		try {
			// An unknown field name is rejected when the conditions are set, before any record is
			// validated, and the exception message names that field.
			validator.setConditions("$agee > 0");
			fail();
		} catch (ComponentNotReadyException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("agee"));
		}
	}
}
