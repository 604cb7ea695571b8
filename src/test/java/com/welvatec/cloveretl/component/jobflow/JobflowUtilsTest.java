/*
 * Tests JobflowUtils conversions between a graph's dictionary, its parameters, a RunStatus and
 * records, and the field layout TrackingMetadataToolkit builds for a job. It uses a dictionary
 * filled in memory and job child.grf, loaded from the resources jobs folder. It checks the error a
 * missing job gives, and how a status with an exception but no tracking fills both the status and
 * tracking records.
 */
package com.welvatec.cloveretl.component.jobflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jetel.data.DataRecord;
import org.jetel.data.primitive.DecimalFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.graph.dictionary.DictionaryEntry;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy.RunStatus;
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

		// Of the three entries, only "run id" and "amount", the ones whose last flag is true,
		// become fields, in dictionary order. The space in "run id" turns into "_", and the
		// decimal type maps to DECIMAL.
		DataRecordMetadata metadata = JobflowUtils.createMetadataFromDictionary(graph, false);
		assertEquals(2, metadata.getNumFields());
		assertEquals("run_id", metadata.getField(0).getName());
		assertEquals(DataFieldType.DECIMAL, metadata.getField(1).getDataType());
		// A graph with no dictionary entries gives null rather than empty metadata.
		assertNull(JobflowUtils.createMetadataFromDictionary(new TransformationGraph("empty"), true));

		DataRecord record = new DataRecord(metadata);
		record.init();
		// Fields are filled by position: field 0 gets the string as a CloverString, and field 1
		// must equal the decimal made from "2.5" after the dictionary held "2.50".
		JobflowUtils.populateRecordFromDictionary(dictionary, record);
		assertEquals(new CloverString("r-1"), record.getField(0).getValue());
		assertEquals(DecimalFactory.getDecimal("2.5"), record.getField(1).getValue());

		record.getField(0).setValue("r-2");
		record.getField(1).setValue(7);
		// Writing back puts a plain String into "run id" and a BigDecimal equal to 7 into
		// "amount", compared with compareTo so scale is not checked. "in" has no field, so it
		// stays null.
		JobflowUtils.populateDictionaryFromRecord(dictionary, record);
		assertEquals("r-2", dictionary.getValue("run id"));
		assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) dictionary.getValue("amount")));
		assertNull(dictionary.getValue("in"));
	}

	@Test
	public void parameterRunStatusAndTrackingRecordsOfALoadedJob() throws Exception {
		URL jobs = new File("src/test/resources/jobs").toURI().toURL();
		// The job name is resolved against the jobs folder URL, and the graph is loaded with a
		// fresh runtime context.
		TransformationGraph graph = JobflowUtils.createTransformationGraph(jobs, "child.grf", new GraphRuntimeContext());
		DataRecord parameters = new DataRecord(JobflowUtils.createMetadataFromGraphParameters(graph));
		parameters.init();
		JobflowUtils.populateRecordFromGraphParameters(graph, parameters);
		// Field 1 of the parameter record is the job's NAME parameter, holding the value the job
		// gives it, "nobody".
		assertEquals("NAME", parameters.getField(1).getMetadata().getName());
		assertEquals(new CloverString("nobody"), parameters.getField(1).getValue());

		DataRecord tracking = new DataRecord(TrackingMetadataToolkit.createMetadata(graph));
		tracking.init();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tracking.getNumFields(); i++) {
			names.add(tracking.getField(i).getMetadata().getName());
		}
		// The graph result and duration come first. Each node then follows with its result, and
		// outRecordsN and inRecordsN for its ports. The names show GET with only an output, SET
		// with only an input, and WAIT with both.
		assertEquals("[graph_result, graph_duration, GET_result, GET_outRecords0, WAIT_result, WAIT_inRecords0, WAIT_outRecords0,"
				+ " SET_result, SET_inRecords0]", names.toString());
		DataRecord runStatus = new DataRecord(JobflowUtils.createRunStatusMetadata());
		runStatus.init();
		RunStatus status = new RunStatus();
		JobflowUtils.populateRecordFromRunStatus(runStatus, status);
		// An untouched RunStatus fills the status field with N_A.
		assertEquals(new CloverString("N_A"), runStatus.getField("status").getValue());

		// a status with no tracking, as MonitorGraph makes from a failed status request
		status.runId = 7;
		// With an exception set, status becomes ERROR and errException starts with the exception's
		// toString. In the tracking record, graph_result is ERROR while per-node fields stay null.
		status.setException(new IllegalStateException("no answer"));
		JobflowUtils.populateRecordFromRunStatus(runStatus, status);
		JobflowUtils.populateTrackingRecordFromRunStatus(tracking, status);
		assertEquals(7L, runStatus.getField("runId").getValue());
		assertEquals(new CloverString("ERROR"), runStatus.getField("status").getValue());
		assertTrue(runStatus.getField("errException").getValue().toString().startsWith("java.lang.IllegalStateException: no answer"));
		assertEquals(new CloverString("ERROR"), tracking.getField("graph_result").getValue());
		assertNull(tracking.getField("GET_result").getValue());

		try {
			// A job file that cannot be read surfaces as ComponentNotReadyException, with this
			// prefix followed by the loader's message.
			JobflowUtils.createTransformationGraph(jobs, "none.grf", new GraphRuntimeContext());
			fail("a missing job was loaded");
		} catch (ComponentNotReadyException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Job none.grf cannot be loaded: Cannot read graph"));
		}
	}
}
