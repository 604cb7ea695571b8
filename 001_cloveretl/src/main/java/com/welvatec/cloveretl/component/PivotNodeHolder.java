package com.welvatec.cloveretl.component;

import org.jetel.component.AbstractDataTransform;
import org.jetel.component.normalize.RecordNormalize;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;

/**
 * Normalize transform of MetaPivot: each input record gives one output record per field, with fieldName set to
 * the field's name and the field's value in the value field of its type (valueString, valueDate, valueNumber,
 * valueInteger, valueLong, valueDecimal, valueBoolean or valueByte); the other value fields are null.
 */
public class PivotNodeHolder extends AbstractDataTransform implements RecordNormalize {

	private static final String FIELD_NAME = "fieldName";
	private static final String[] VALUE_FIELDS = { "valueBoolean", "valueByte", "valueDate", "valueDecimal",
			"valueInteger", "valueLong", "valueNumber", "valueString" };

	@Override
	public int count(DataRecord source) throws TransformException {
		return source.getNumFields();
	}

	@Override
	public void transform(DataRecord source, DataRecord target, int idx) throws TransformException {
		DataField field = source.getField(idx);
		target.getField(FIELD_NAME).setValue(field.getMetadata().getName());
		for (String valueField : VALUE_FIELDS) {
			target.getField(valueField).setNull(true);
		}
		target.getField(valueFieldName(field)).setValue(field.getValueDuplicate());
	}

	/**
	 * The output field that takes the value of this field: by its type, strings in valueString.
	 */
	private static String valueFieldName(DataField field) {
		switch (field.getMetadata().getDataType()) {
		case BOOLEAN:
			return "valueBoolean";
		case BYTE:
		case CBYTE:
			return "valueByte";
		case DATE:
			return "valueDate";
		case DECIMAL:
			return "valueDecimal";
		case INTEGER:
			return "valueInteger";
		case LONG:
			return "valueLong";
		case NUMBER:
			return "valueNumber";
		default:
			return "valueString";
		}
	}

	@Override
	public void clean() {
	}
}
