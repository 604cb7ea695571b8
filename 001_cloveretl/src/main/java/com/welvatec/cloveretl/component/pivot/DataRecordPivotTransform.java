/*
 * Pivot transform written directly in Java, with no CTL hooks. It follows the same flow: append
 * resolves an output field index and value per input record into pendingOutputs, transform copies
 * them into the output record, and clean resets the state. Field positions start at
 * Integer.MIN_VALUE to mean "parameter not given". After init, -1 means "given but missing from
 * the input metadata", and the two cases produce different error messages.
 */
package com.welvatec.cloveretl.component.pivot;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetel.component.denormalize.DataRecordDenormalize;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

public class DataRecordPivotTransform extends DataRecordDenormalize implements PivotTransform {

	protected int recordCount = 0;
	protected Map<Integer, Object> pendingOutputs = new HashMap<Integer, Object>();

	protected int valueFieldIndex = Integer.MIN_VALUE;
	protected int nameFieldIndex = Integer.MIN_VALUE;

	@Override
	public boolean init(Properties parameters, DataRecordMetadata sourceMetadata, DataRecordMetadata targetMetadata)
			throws ComponentNotReadyException {
		// The inherited init runs first, and its result is returned unchanged after the field
		// positions are resolved.
		boolean init = super.init(parameters, sourceMetadata, targetMetadata);

		if (parameters.containsKey("nameField"))
			nameFieldIndex = sourceMetadata.getFieldPosition(parameters.getProperty("nameField"));
		if (parameters.containsKey("valueField"))
			valueFieldIndex = sourceMetadata.getFieldPosition(parameters.getProperty("valueField"));

		return init;
	}

	@Override
	public Object getOutputFieldValue(DataRecord inRecord, int recordNo) throws TransformException {
		// Example: valueField "amount" missing from the input gives -1 and a message naming
		// amount; no valueField parameter leaves MIN_VALUE and the message "valueField not set".
		if (valueFieldIndex < 0) {
			throw new TransformException(
					valueFieldIndex == -1 ? "Field \"" + parameters.getProperty("valueField")
							+ "\" doesn't exist in input metadata!!!" : "valueField not set");
		}

		return inRecord.getField(valueFieldIndex).getValueDuplicate();
	}

	@Override
	public int getOutputFieldIndex(DataRecord inRecord, int recordNo) throws TransformException {
		// Same sentinel scheme as the value field. The name field's text is then looked up in the
		// target metadata, and an unknown name throws.
		if (nameFieldIndex < 0) {
			throw new TransformException(nameFieldIndex == -1 ? "Field \"" + parameters.getProperty("nameField")
					+ "\" doesn't exist in input metadata!!!" : "nameField not set");
		}

		String nameFieldValue = inRecord.getField(nameFieldIndex).toString();
		int index = targetMetadata.getFieldPosition(nameFieldValue);
		if (index == -1) {
			throw new TransformException("Field \"" + nameFieldValue + "\" doesn't exist in output metadata!!!");
		}

		return index;
	}

	@Override
	public int append(DataRecord inRecord) throws TransformException {

		int outputFieldIndex;
		try {
			outputFieldIndex = getOutputFieldIndex(inRecord, recordCount);
		} catch (Exception e) {
			outputFieldIndex = getOutputFieldIndexOnError(e, inRecord, recordCount);
		}
		Object outputFieldValue;
		try {
			outputFieldValue = getOutputFieldValue(inRecord, recordCount);
		} catch (Exception e) {
			outputFieldValue = getOutputFieldValueOnError(e, inRecord, recordCount);
		}

		// if same record index is filled twice, the older data is discarded here

		pendingOutputs.put(outputFieldIndex, outputFieldValue);

		recordCount++;
		return 0;
	}

	@Override
	public int transform(DataRecord outRecord) throws TransformException {

		for (Map.Entry<Integer, Object> entry : pendingOutputs.entrySet()) {
			try {
				outRecord.getField(entry.getKey()).setValue(entry.getValue());
			} catch (Exception e) {
				return transformOnError(e, outRecord);
			}
		}

		return 0;
	}

	@Override
	public void clean() {
		recordCount = 0;
		pendingOutputs.clear();
	}

	@Override
	public int getOutputFieldIndexOnError(Exception exception, DataRecord inRecord, int recordNo)
			throws TransformException {
		throw new TransformException("Method getOutputFieldIndex failed.", exception);
	}

	@Override
	public Object getOutputFieldValueOnError(Exception exception, DataRecord inRecord, int recordNo)
			throws TransformException {
		throw new TransformException("Method getOutputFieldValue failed.", exception);
	}

}
