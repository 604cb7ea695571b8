package org.jetel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.junit.Test;

public class CTLMappingTest {

	private static DataRecordMetadata metadata() {
		DataRecordMetadata metadata = new DataRecordMetadata("rec");
		metadata.addField(new DataFieldMetadata("text", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("n", DataFieldType.LONG, null));
		return metadata;
	}

	private static CTLMapping mapping(String code) {
		CTLMapping mapping = new CTLMapping("Mapping", null);
		mapping.setTransformation(code);
		mapping.addInputMetadata("in", metadata());
		mapping.addOutputMetadata("out", metadata());
		mapping.setDefaultOutputValue("out", "text", "default");
		mapping.setDefaultOutputValue("out", "n", 7L);
		return mapping;
	}

	@Test
	public void outputsStartFromDefaultsAndOnlyAssignedFieldsAreOverridden() throws Exception {
		CTLMapping mapping = mapping("//#CTL2\nlong factor = 10L;\n"
				+ "function long scale(long x) { return x * factor; }\n"
				+ "function integer transform() {\n  if ($in.0.n > 1 && !isnull($in.0.text)) { $out.0.n = scale($in.0.n); }\n"
				+ "  else $out.0.text = \"small \" + $in.0.n;\n  return SKIP;\n}");
		mapping.init("mapping");
		DataRecord in = mapping.getInputRecord("in");
		DataRecord out = mapping.getOutputRecord("out");
		in.getField("n").setValue(5L);
		in.getField("text").setValue("x");
		assertEquals(-1, mapping.execute());
		assertEquals(50L, mapping.getOutput("out", "n"));
		assertEquals("default", mapping.getOutput("out", "text").toString());
		assertTrue(mapping.isOutputOverridden(out, out.getField("n")));
		assertFalse(mapping.isOutputOverridden(out, out.getField("text")));

		in.getField("n").setValue(1L);
		mapping.execute();
		assertEquals(7L, mapping.getOutput("out", "n"));
		assertEquals("small 1", mapping.getOutput("out", "text").toString());
		assertFalse(mapping.isOutputOverridden(out, out.getField("n")));
	}

	@Test
	public void statementsWithoutTransformAndNoCodeReturnAll() throws Exception {
		CTLMapping mapping = mapping("$out.0.* = $in.0.*;\nstring s = $in.0.text;\n$out.0.text = s + (2 + 3 * 4) % 5;");
		mapping.init("mapping");
		mapping.getInputRecord("in").getField("text").setValue("v");
		assertEquals(Integer.MAX_VALUE, mapping.execute());
		assertEquals("v4", mapping.getOutput("out", "text").toString());
		assertEquals(null, mapping.getOutput("out", "n"));

		mapping = mapping(null);
		mapping.init("mapping");
		assertEquals(Integer.MAX_VALUE, mapping.execute());
		assertEquals(7L, mapping.getOutput("out", "n"));
	}

	@Test
	public void initFailsOnSyntaxErrorsUnknownFieldsAndCodeOutsideTheSubset() {
		assertInitFails(mapping("$out.0.n = ($in.0.n + 1;"), "Line 1: ')' expected");
		assertInitFails(mapping("\n$out.0.size = 1;"), "unknown field $out.0.size (record out)");
		assertInitFails(mapping("$out.1.n = 1;"), "unknown record $out.1");
		assertInitFails(mapping("for (;;) {}"), "statement 'for' is not supported");
		assertInitFails(mapping("$out.0.text = upper($in.0.text);"), "function upper is not supported");
		CTLMapping mapping = mapping("$out.0.size = 1;");
		try {
			mapping.init("mapping", new CTLMapping.MissingRecordFieldMessage[] {
					CTLMapping.MissingRecordFieldMessage.newOutputFieldMessage("out", "No such entry: {0}") });
			fail();
		} catch (ComponentNotReadyException e) {
			assertEquals("Mapping: No such entry: size", e.getMessage());
		}
	}

	private static void assertInitFails(CTLMapping mapping, String message) {
		try {
			mapping.init("mapping");
			fail("init passed; expected " + message);
		} catch (ComponentNotReadyException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
