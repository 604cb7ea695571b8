// Stand-in of the engine (the host): a mapping of named input records to named output records in transform-language code.
package org.jetel.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.TransformLangExecutor.FieldRef;
import org.jetel.ctl.TransformLangExecutorRuntimeException;
import org.jetel.ctl.data.TLType;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.Node;
import org.jetel.metadata.DataRecordMetadata;

/**
 * The code sees the records by the order they were added: $in.0, $in.1, ... and $out.0, $out.1, ... (a record
 * added with null metadata still takes its index). Code with function integer transform() runs that function
 * (its statements outside functions run once, at init); other code runs its statements.
 */
public class CTLMapping {

	/** A message for a field the code names that an input or output record does not have; {0} is the field. */
	public static final class MissingRecordFieldMessage {
		private final boolean output;
		private final String recordName;
		private final String message;

		private MissingRecordFieldMessage(boolean output, String recordName, String message) {
			this.output = output;
			this.recordName = recordName;
			this.message = message;
		}

		public static MissingRecordFieldMessage newInputFieldMessage(String recordName, String message) {
			return new MissingRecordFieldMessage(false, recordName, message);
		}

		public static MissingRecordFieldMessage newOutputFieldMessage(String recordName, String message) {
			return new MissingRecordFieldMessage(true, recordName, message);
		}
	}

	private final String name;
	private final Node component;
	private String code;
	private final List<String> inputNames = new ArrayList<String>();
	private final List<DataRecord> inputs = new ArrayList<DataRecord>();
	private final List<String> outputNames = new ArrayList<String>();
	private final List<DataRecord> outputs = new ArrayList<DataRecord>();
	private final List<DataRecord> defaultOutputs = new ArrayList<DataRecord>();
	private TransformLangExecutor executor;
	private CLVFFunctionDeclaration transformFunction;

	public CTLMapping(String name, Node component) {
		this.name = name;
		this.component = component;
	}

	public void setTransformation(String code) {
		this.code = code;
	}

	public DataRecord addInputMetadata(String name, DataRecordMetadata metadata) {
		DataRecord record = newRecord(metadata);
		addInputRecord(name, record);
		return record;
	}

	public void addInputRecord(String name, DataRecord record) {
		inputNames.add(name);
		inputs.add(record);
	}

	/** Returns the record the code writes; what is put into it before init is its default for every run. */
	public DataRecord addOutputMetadata(String name, DataRecordMetadata metadata) {
		DataRecord record = newRecord(metadata);
		outputNames.add(name);
		outputs.add(record);
		defaultOutputs.add(newRecord(metadata));
		return record;
	}

	public void setDefaultOutputValue(String recordName, String fieldName, Object value) {
		getOutputRecord(recordName).getField(fieldName).setValue(value);
	}

	public void init(String attributeName) throws ComponentNotReadyException {
		init(attributeName, new MissingRecordFieldMessage[0]);
	}

	/** Parses the code and checks every record and field it names. */
	public void init(String attributeName, MissingRecordFieldMessage[] messages) throws ComponentNotReadyException {
		executor = null;
		transformFunction = null;
		for (int i = 0; i < outputs.size(); i++) {
			if (outputs.get(i) != null) {
				defaultOutputs.get(i).copyFrom(outputs.get(i));
			}
		}
		if (code == null || code.trim().isEmpty()) {
			return;
		}
		try {
			executor = TransformLangExecutor.parseProgram(code);
		} catch (ComponentNotReadyException e) {
			throw new ComponentNotReadyException(component, attributeName, name + ": " + e.getMessage());
		}
		FieldRef unknown = executor.findUnknownField(metadata(inputs), metadata(outputs));
		if (unknown != null) {
			throw new ComponentNotReadyException(component, attributeName, name + ": " + message(unknown, messages));
		}
		transformFunction = executor.getFunction("transform", new TLType[0]);
		if (transformFunction != null) {
			try {
				executor.execute(array(inputs), array(outputs));
			} catch (TransformLangExecutorRuntimeException e) {
				throw new ComponentNotReadyException(component, attributeName, name + ": " + e.getMessage());
			}
		}
	}

	public void preExecute() {
	}

	public void postExecute() {
	}

	/** Resets the outputs to their defaults and runs the code; returns its result, or ALL when it has none. */
	public int execute() {
		for (int i = 0; i < outputs.size(); i++) {
			if (outputs.get(i) != null) {
				outputs.get(i).copyFrom(defaultOutputs.get(i));
			}
		}
		if (executor == null) {
			return TransformLangExecutor.ALL;
		}
		Object result = transformFunction != null ? executor.executeFunction(transformFunction, new Object[0],
				array(inputs), array(outputs)) : executor.execute(array(inputs), array(outputs));
		return result instanceof Integer ? (Integer) result : TransformLangExecutor.ALL;
	}

	public DataRecord getInputRecord(String name) {
		int index = inputNames.indexOf(name);
		return index >= 0 ? inputs.get(index) : null;
	}

	public DataRecord getOutputRecord(String name) {
		int index = outputNames.indexOf(name);
		return index >= 0 ? outputs.get(index) : null;
	}

	public DataRecord getDefaultOutputRecord(String name) {
		int index = outputNames.indexOf(name);
		return index >= 0 ? defaultOutputs.get(index) : null;
	}

	/** The value of an output field after the last run. */
	public Object getOutput(String recordName, String fieldName) {
		return getOutputRecord(recordName).getField(fieldName).getValue();
	}

	/** Whether the code assigned this field of an output record in the last run. */
	public boolean isOutputOverridden(DataRecord record, DataField field) {
		return executor != null && executor.isAssigned(field);
	}

	private static DataRecord newRecord(DataRecordMetadata metadata) {
		if (metadata == null) {
			return null;
		}
		DataRecord record = DataRecordFactory.newRecord(metadata);
		record.init();
		return record;
	}

	private static DataRecordMetadata[] metadata(List<DataRecord> records) {
		DataRecordMetadata[] metadata = new DataRecordMetadata[records.size()];
		for (int i = 0; i < metadata.length; i++) {
			metadata[i] = records.get(i) != null ? records.get(i).getMetadata() : null;
		}
		return metadata;
	}

	private static DataRecord[] array(List<DataRecord> records) {
		return records.toArray(new DataRecord[records.size()]);
	}

	private String message(FieldRef unknown, MissingRecordFieldMessage[] messages) {
		List<String> names = unknown.output ? outputNames : inputNames;
		String reference = "$" + (unknown.output ? "out." : "in.") + unknown.record;
		if (unknown.record >= names.size()) {
			return "unknown record " + reference;
		}
		String recordName = names.get(unknown.record);
		for (MissingRecordFieldMessage message : messages) {
			if (message.output == unknown.output && message.recordName.equals(recordName)) {
				return MessageFormat.format(message.message, unknown.field);
			}
		}
		return "unknown field " + reference + "." + unknown.field + " (record " + recordName + ")";
	}
}
