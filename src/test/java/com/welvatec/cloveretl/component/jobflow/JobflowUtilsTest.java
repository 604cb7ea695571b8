package com.welvatec.cloveretl.component.jobflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.jetel.data.DataRecord;
import org.jetel.data.primitive.DecimalFactory;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.graph.dictionary.DictionaryEntry;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.CloverString;
import org.junit.Test;

public class JobflowUtilsTest {

	@Test
	public void dictionaryRoundTripThroughARecord() {
		TransformationGraph graph = new TransformationGraph("g");
		Dictionary dictionary = graph.getDictionary();
		dictionary.addEntry(new DictionaryEntry("in", "long", true, false));
		dictionary.addEntry(new DictionaryEntry("run id", "string", false, true));
		dictionary.addEntry(new DictionaryEntry("amount", "decimal", true, true));
		dictionary.getEntry("run id").setValue("r-1");
		dictionary.getEntry("amount").setValue("2.50");

		DataRecordMetadata metadata = JobflowUtils.createMetadataFromDictionary(graph, false);
		assertEquals(2, metadata.getNumFields());
		assertEquals("run_id", metadata.getField(0).getName());
		assertEquals("run id", metadata.getField(0).getLabel());
		assertEquals(DataFieldType.DECIMAL, metadata.getField(1).getDataType());
		assertNull(JobflowUtils.createMetadataFromDictionary(new TransformationGraph("empty"), true));

		DataRecord record = new DataRecord(metadata);
		record.init();
		JobflowUtils.populateRecordFromDictionary(dictionary, record);
		assertEquals(new CloverString("r-1"), record.getField(0).getValue());
		assertEquals(DecimalFactory.getDecimal("2.5"), record.getField(1).getValue());

		record.getField(0).setValue("r-2");
		record.getField(1).setValue(7);
		JobflowUtils.populateDictionaryFromRecord(dictionary, record);
		assertEquals("r-2", dictionary.getValue("run id"));
		assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) dictionary.getValue("amount")));
		assertNull(dictionary.getValue("in"));

		JobflowUtils.populateDictionaryFromRecord(null, record);
		JobflowUtils.populateRecordFromDictionary(dictionary, null);
	}
}
