package com.welvatec.cloveretl.component.jobflow;

import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.graph.dictionary.DictionaryEntry;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Helpers shared by the job-flow components. The graph dictionary is exposed to mappings as a
 * record with one field per entry; the field's label holds the entry name, so the name can be
 * made a valid field name without losing the link to the entry.
 */
public final class JobflowUtils {

	private static final String DICTIONARY_METADATA_NAME = "Dictionary";

	private JobflowUtils() {
	}

	/**
	 * One field per dictionary entry marked as input (or as output when input is false), typed as
	 * the entry. Returns null when the graph has no such entry.
	 */
	public static DataRecordMetadata createMetadataFromDictionary(TransformationGraph graph, boolean input) {
		Dictionary dictionary = graph.getDictionary();
		DataRecordMetadata metadata = new DataRecordMetadata(DICTIONARY_METADATA_NAME);
		for (String name : dictionary.getKeys()) {
			DictionaryEntry entry = dictionary.getEntry(name);
			if (input ? entry.isInput() : entry.isOutput()) {
				DataFieldMetadata field = new DataFieldMetadata(toFieldName(name), DataFieldType.fromName(entry.getType()), null);
				field.setLabel(name);
				metadata.addField(field);
			}
		}
		return metadata.getNumFields() > 0 ? metadata : null;
	}

	/**
	 * Copies the value of each entry into the field labelled with its name. Fields without an
	 * entry keep their values. Does nothing when the dictionary or the record is null.
	 */
	public static void populateRecordFromDictionary(Dictionary dictionary, DataRecord record) {
		if (dictionary == null || record == null) {
			return;
		}
		for (DataField field : record) {
			String name = field.getMetadata().getLabelOrName();
			if (dictionary.getEntry(name) != null) {
				field.setValue(dictionary.getValue(name));
			}
		}
	}

	/**
	 * Stores each field value in the entry named by the field's label. Fields without an entry are
	 * skipped. Does nothing when the dictionary or the record is null.
	 */
	public static void populateDictionaryFromRecord(Dictionary dictionary, DataRecord record) {
		if (dictionary == null || record == null) {
			return;
		}
		for (DataField field : record) {
			DictionaryEntry entry = dictionary.getEntry(field.getMetadata().getLabelOrName());
			if (entry != null) {
				entry.setValue(field.getValueDuplicate());
			}
		}
	}

	/** Letters, digits and underscores only, not starting with a digit. */
	private static String toFieldName(String name) {
		String fieldName = name.replaceAll("[^A-Za-z0-9_]", "_");
		return fieldName.isEmpty() || Character.isDigit(fieldName.charAt(0)) ? "_" + fieldName : fieldName;
	}
}
