package com.welvatec.cloveretl.component.validator;

import java.util.ArrayList;
import java.util.List;

import org.jetel.ctl.TransformLangExecutor;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Checks records against conditions. Each condition is a boolean expression of the transform language over the
 * records ({@code $field} or {@code $in.0.field}); conditions are separated by line breaks or semicolons outside
 * string literals. A record is valid when every condition is true; a false, null or failing condition makes it
 * invalid, and the error message names the conditions that failed. Without conditions every record is valid.
 */
public class RecordValidator {

	private static final DataRecord[] NO_OUTPUTS = new DataRecord[0];

	private DataRecordMetadata[] metadata;
	private final List<String> conditionTexts = new ArrayList<String>();
	private final List<TransformLangExecutor> conditions = new ArrayList<TransformLangExecutor>();
	private int invalidConditionsLimit;
	private String errorMessage;

	public RecordValidator(DataRecordMetadata[] metadata) {
		this.metadata = metadata;
	}

	public void setMetadata(DataRecordMetadata[] metadata) {
		this.metadata = metadata;
	}

	/** Drops the conditions and the last error; setConditions follows. */
	public void init() {
		conditionTexts.clear();
		conditions.clear();
		invalidConditionsLimit = 0;
		errorMessage = null;
	}

	/** Parses the conditions; a null or blank text sets none. */
	public void setConditions(String text) throws ComponentNotReadyException {
		conditionTexts.clear();
		conditions.clear();
		for (String condition : split(text == null ? "" : text)) {
			TransformLangExecutor executor;
			try {
				executor = TransformLangExecutor.parseExpression(condition);
			} catch (ComponentNotReadyException e) {
				throw new ComponentNotReadyException("Invalid condition " + condition + ": " + e.getMessage(), e);
			}
			TransformLangExecutor.FieldRef unknown = executor.findUnknownField(metadata, new DataRecordMetadata[0]);
			if (unknown != null) {
				throw new ComponentNotReadyException("Invalid condition " + condition + ": unknown field " + unknown.field);
			}
			conditionTexts.add(condition);
			conditions.add(executor);
		}
	}

	/** After this many failed conditions a record is not checked further; 0 checks all. */
	public void setInvalidConditionsLimit(int limit) {
		this.invalidConditionsLimit = limit;
	}

	/** True when every condition holds for the records; otherwise getErrorMessage tells which failed. */
	public boolean validate(DataRecord[] records) {
		StringBuilder failed = new StringBuilder();
		int failures = 0;
		for (int i = 0; i < conditions.size() && (invalidConditionsLimit <= 0 || failures < invalidConditionsLimit); i++) {
			String reason = null;
			try {
				Object value = conditions.get(i).execute(records, NO_OUTPUTS);
				if (!Boolean.TRUE.equals(value)) {
					reason = "";
				}
			} catch (RuntimeException e) {
				reason = " (" + e.getMessage() + ")";
			}
			if (reason != null) {
				failed.append(failures++ == 0 ? "" : "; ").append(conditionTexts.get(i)).append(reason);
			}
		}
		errorMessage = failures == 0 ? null : "Failed conditions: " + failed;
		return failures == 0;
	}

	/** The conditions the last invalid record failed; null after a valid one. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** The non-blank conditions, split at line breaks and semicolons outside double-quoted strings. */
	private static List<String> split(String text) {
		List<String> result = new ArrayList<String>();
		StringBuilder condition = new StringBuilder();
		boolean inString = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!inString && (c == ';' || c == '\n' || c == '\r')) {
				addCondition(result, condition);
				continue;
			}
			if (c == '"') {
				inString = !inString;
			} else if (c == '\\' && inString && i + 1 < text.length()) {
				condition.append(c);
				c = text.charAt(++i);
			}
			condition.append(c);
		}
		addCondition(result, condition);
		return result;
	}

	private static void addCondition(List<String> result, StringBuilder condition) {
		if (condition.toString().trim().length() > 0) {
			result.add(condition.toString().trim());
		}
		condition.setLength(0);
	}
}
